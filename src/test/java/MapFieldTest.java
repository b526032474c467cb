import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Beyond map 34, one game in order: the camera on the larger map 35, gates (and back, and one that refuses), the world map, the wandering monster. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapFieldTest extends MapHarness {
    @Test public void t1_gateToMap35() {
        at(34, 2, 4);
        go(RIGHT, 7, 4);
        go(DOWN, 7, 14); // the story trigger on the way
        while (ResourceTable.sideQuestFlags[0] != 1) { clear(); frames(1); } // its last step, after a wait: the side quest
        clear();
        go(DOWN, 7, 19);
        for (int i = 0; i < 5 && map().currentMap == 34; i++) press(DOWN); // off the edge at the gate
        waitFor(() -> map().currentMap == 35 && mapReady(), 10000); // mapReady: the map change is over
        assertEquals(7, map().playerTileX());
        assertEquals(0, map().playerTileY());
        assertEquals(2, map().facing);
    }

    @Test public void t2_cameraFollowsOnALargerMap() {
        at(35, 7, 0);
        assertEquals(0, map().cameraX);
        assertEquals(0, map().cameraY);
        go(DOWN, 7, 1);
        go(RIGHT, 22, 1);
        go(DOWN, 22, 30);
        assertEquals(-(22 * 16 + 8 - 120) / 4 * 4, map().cameraX, 16); // the player near the middle
        assertTrue(map().cameraY < -200);
        assertTrue(map().toScreenY(map().playerPixelY) > 100 && map().toScreenY(map().playerPixelY) < 220);
        screenshot("map-camera.png");
        go(UP, 22, 1);
        go(LEFT, 7, 1);
        assertEquals(0, map().cameraX);
    }

    @Test public void t3_gateBackToMap34() {
        at(35, 7, 1);
        go(UP, 7, 0);
        for (int i = 0; i < 5 && map().currentMap == 35; i++) press(UP);
        waitFor(() -> map().currentMap == 34 && mapReady(), 10000);
        assertEquals(7, map().playerTileX());
        assertEquals(19, map().playerTileY());
        assertEquals("facing up", 1, map().facing);
        for (int i = 0; i < 5 && map().currentMap == 34; i++) press(DOWN); // turns, then leaves
        waitFor(() -> map().currentMap == 35 && mapReady(), 10000);
    }

    @Test public void t4_gateThatRefuses() {
        at(35, 7, 0);
        go(DOWN, 7, 4);
        go(LEFT, 3, 4);
        for (int i = 0; i < 5 && map().currentMap == 35; i++) press(UP); // gate 1, walked on, to map 65 (flying)
        waitFor(() -> map().currentMap == 65 && mapReady(), 10000);
        go(UP, 7, 18); // zone 0: its script has not run
        press('5');
        assertTrue(shows("还不能去这里"));
        assertEquals(-1, map().pendingMapId);
        waitFor(() -> view.bannerFrame > 5, 3000);
        screenshot("map-refused.png");
        clear();
        assertEquals(65, map().currentMap);
        go(UP, 7, 10); // zone 1 is open: it flies down to map 35
        press('5');
        waitFor(() -> map().currentMap == 35 && map().pendingMapId == -1 && mapReady(), 10000);
        assertEquals(3, map().playerTileX());
        assertEquals(6, map().playerTileY());
        assertEquals("walking again", 0, map().layer);
    }

    @Test public void t5_worldMap() {
        at(35, 3, 6);
        press('0');
        waitFor(() -> view.phase == -12, 3000);
        assertEquals(35, view.symbolIndex);
        press('2');
        assertEquals(34, view.symbolIndex);
        press('2'); // nothing above
        assertEquals(34, view.symbolIndex);
        press('8');
        press('6');
        assertEquals(65, view.symbolIndex);
        screenshot("map-world.png");
        press(RSOFT);
        waitFor(() -> view.phase == -10, 3000);
        assertEquals(35, map().currentMap);
    }

    @Test public void t6_wanderingMonsterStartsABattle() {
        at(35, 3, 6);
        for (int i = 0; i < 60 && view.phase == -10; i++) // towards its home (7,12), where it roams, until it catches the player
            hold(map().playerTileY() < 10 ? DOWN : map().playerTileX() < 7 ? RIGHT : i % 2 == 0 ? DOWN : UP, 4);
        assertNotEquals("a battle", -10, view.phase);
        byte[][] enemies = view.enemyGroup; // from mapmon.dat B[35] = {1, 2, 0, 1}: ids 0..1, levels 1..2
        assertTrue(enemies.length >= 1 && enemies.length <= 2);
        for (byte[] e : enemies) {
            assertTrue(e[0] == 0 || e[0] == 1);
            assertTrue(e[1] >= 1 && e[1] <= 2);
        }
        screenshot("map-battle.png");
    }
}
