import org.junit.Before;

/** Tests that start on the map (each from onMap), with the map tests' helpers: walking tile by tile, closing texts. */
public abstract class MapHarness extends GameHarness {
    /**
     * Each test starts from onMap. The ordered classes then rely on at() moving the player only
     * when the previous test left him elsewhere.
     */
    @Before public void fromMap() throws Exception {
        onMap();
    }

    /** where a test starts: the player on map m at (x, y), put there as the scripts' teleport does if the test before left him elsewhere */
    static void at(int m, int x, int y) {
        // Skips the teleport and its map load when the player already stands on the tile.
        if (map().currentMap == m && map().playerTileX() == x && map().playerTileY() == y) return;
        map().teleport(m, x, y, 1); // facing down
        waitFor(() -> map().currentMap == m && mapReady() && map().playerTileX() == x && map().playerTileY() == y, 10000);
    }

    static boolean idle() {
        return view.phase == -10 && map().stepProgress >= map().pathLength;
    }

    /** presses key (a direction) until the player stands on (x, y) */
    static void go(int key, int x, int y) {
        // Capped at 60 presses, so a blocked path fails the assertion below instead of hanging.
        for (int i = 0; i < 60 && (map().playerTileX() != x || map().playerTileY() != y); i++) {
            press(key);
            waitFor(MapHarness::idle, 3000);
        }
        // One number for both coordinates, e.g. (11, 4) gives 1104, so a failure shows the tile;
        // this holds while y stays below 100.
        org.junit.Assert.assertEquals("at " + x + "," + y, x * 100 + y, map().playerTileX() * 100 + map().playerTileY());
    }

    /** faces the tile in direction key and presses 5 */
    static void talk(int key) {
        press(key);
        press('5');
        frames(3);
    }

    /** pages texts and closes message boxes with 5 until the map is free */
    static void clear() {
        // Loops while a text is being paged, a message box is up or a scene runs, for at most 20
        // rounds.
        for (int i = 0; i < 20 && (view.linePos >= 0 || view.bannerFrame != 0 || MapScene.sceneState != 0); i++) {
            waitFor(() -> view.bannerFrame == 0 || view.bannerFrame > 5, 3000); // keys reach a message box once it is open
            press('5');
            frames(3);
        }
    }
}
