import static org.junit.Assert.*;

import org.junit.Test;

/** Saving from the map menu (存档) into the record store, and continuing from the title. */
public class SaveTest extends GameHarness {
    @Test public void saveAndContinue() throws Exception {
        newGame();
        // In a new game's bag these land in the first slots of tabs 0 and 1, as asserted after the
        // restart.
        MenuTest.give(3, 7);
        MenuTest.give(10, 1);
        view.catchPet(2, 6, 1);
        MenuTest.toMap();
        view.gold = 1234;
        ResourceTable.mainQuestProgress = 2;
        ResourceTable.sideQuestFlags[1] = 2;
        hold(RIGHT, 8); // walk a little
        waitFor(MapHarness::idle, 3000); // the last step walked to its end: its tile is the one saved
        MenuTest.toMap();
        int x = map().playerTileX(), y = map().playerTileY(), map = map().currentMap;
        int level = view.actors[0].stats[17];
        MenuTest.menu(4, 4);
        assertEquals(16, MapScene.sceneState); // 是否保存当前进度？
        press(SELECT);
        screenshot("save-saving.png");
        waitFor(() -> view.phase != 100, 10000);
        screenshot("save-done.png");
        // Bytes 0 to 2 hold map, x and y; gold is a 4-byte big-endian int at offset 7, e.g. 1234
        // is 00 00 04 D2.
        byte[] r = view.recordStoreOp(2, null, 1); // progress: map, x, y, facing, frame, previous map and gate, gold
        assertArrayEquals(new byte[] {(byte) map, (byte) x, (byte) y}, java.util.Arrays.copyOf(r, 3));
        assertEquals(1234, new java.io.DataInputStream(new java.io.ByteArrayInputStream(r, 7, 4)).readInt());
        assertEquals(1, view.recordStoreOp(5, null, 1)[0]); // one beast

        // the game's statics are wiped as at a new start of the phone
        view.gold = 0;
        ResourceTable.mainQuestProgress = 0;
        // Cleared so that every value asserted after the restart must come from the record store.
        ResourceTable.sideQuestFlags = null;
        restart();
        waitFor(() -> canvas.state == 9, 10000);
        press(LSOFT);
        waitFor(() -> canvas.state == 60, 30000);
        // Pressed every 3 frames until the title (state 60) gives way.
        for (int i = 0; i < 20 && canvas.state == 60; i++) { press(SELECT); frames(3); } // 继续游戏
        waitFor(() -> map() != null && canvas.state == 30 && view.phase == -10, 30000);
        screenshot("save-continued.png");
        assertEquals(map, map().currentMap);
        assertEquals(x, map().playerTileX());
        assertEquals(y, map().playerTileY());
        assertEquals(1234, view.gold);
        assertEquals(level, view.actors[0].stats[17]);
        assertEquals(1, view.petCount);
        assertEquals(2, view.beasts[0].spriteId);
        assertEquals(view.beasts[0], view.party[2]);
        assertEquals(3, view.bag[0][0][0]);
        assertEquals(7, view.bag[0][0][1]);
        assertEquals(10, view.bag[1][0][0]);
        assertEquals(2, ResourceTable.mainQuestProgress);
        assertEquals(2, ResourceTable.sideQuestFlags[1]);
    }
}
