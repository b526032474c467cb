import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** On map 34, one game in order: opening, walking, talking, inn, chest, save prompt, story trigger, key 9. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTownTest extends MapHarness {
    static Creature hero() {
        return view.party[1];
    }

    /**
     * The methods run in name order on one game, so later tests start where earlier ones stopped.
     */
    @Test public void t1_newGameOpensOnMap34() {
        assertEquals(34, map().currentMap);
        assertEquals(2, map().playerTileX());
        assertEquals(4, map().playerTileY());
        assertEquals("facing down", 2, map().facing);
        assertEquals(0, MapScene.sceneState);
        screenshot("map-opening.png");
    }

    @Test public void t2_walkingByKeysBlockedByWalls() {
        at(34, 2, 4);
        // The first press only turns the player; the hold then walks.
        press('6'); // turns right
        hold('6', 8);
        waitFor(MapHarness::idle, 3000); // the last step walked to its end
        // A hold of 8 frames is not a fixed number of steps, so only a lower bound is checked.
        assertTrue(map().playerTileX() >= 4);
        go(LEFT, 3, 4);
        hold(UP, 30); // the wall row 0
        // Row 0 is wall, so holding up stops one row below it.
        assertEquals(1, map().playerTileY());
        go(DOWN, 3, 2); // a short press may only turn: pressed until the step is done
        go(DOWN, 3, 4);
        go(LEFT, 2, 4);
    }

    @Test public void t3_villagerTalksPagedToTheEnd() {
        at(34, 2, 4);
        talk(DOWN);
        assertEquals(1, MapScene.sceneState);
        assertTrue(shows("听说山下的青石坡"));
        assertTrue(view.textLines.length > 2);
        screenshot("map-talk.png");
        int pages = 1;
        // Each press turns one page; the cap of 10 ends the loop if the text never closes.
        for (; view.linePos >= 0 && pages < 10; pages++) press('5');
        assertEquals(-1, view.linePos);
        assertEquals(0, MapScene.sceneState);
        assertTrue("several pages", pages > 2);
    }

    @Test public void t4_innHealsForItsCostOrRefuses() {
        hero().adjustX(-20);
        int hp = hero().stats[10];
        at(34, 2, 4);
        go(RIGHT, 11, 4);
        talk(UP);
        clear1Page();
        waitFor(() -> MapScene.sceneState == 20, 3000);
        assertEquals(510, map().healCost); // level 1: 1*1/10 + 510
        screenshot("map-inn.png");
        press(RSOFT); // no: the save prompt follows, nothing paid or healed
        assertEquals(16, MapScene.sceneState);
        press(RSOFT);
        assertEquals(hp, hero().stats[10]);
        // A new game starts with 0 gold, and refusing must not change it.
        assertEquals(0, view.gold);
        talk(UP);
        clear1Page();
        waitFor(() -> MapScene.sceneState == 20, 3000);
        press('5'); // yes with 0 gold
        waitFor(() -> shows("您的钱不够！"), 3000);
        assertEquals(hp, hero().stats[10]);
        assertEquals(120, view.phase); // the gold offer of the SMS shop
        // Keys only reach the box once bannerFrame is past 5.
        waitFor(() -> view.bannerFrame > 5, 3000);
        press('5');
        press(RSOFT);
        waitFor(() -> view.phase == -10, 3000);
        assertEquals(16, MapScene.sceneState); // then the save prompt
        press(RSOFT);
        assertEquals(0, MapScene.sceneState);
    }

    /** the innkeeper's line before the question */
    static void clear1Page() {
        for (int i = 0; i < 5 && view.linePos >= 0; i++) press('5');
    }

    @Test public void t5_chestGivesGoldOnce() {
        at(34, 11, 4);
        go(DOWN, 11, 11);
        go(LEFT, 10, 11);
        talk(DOWN);
        waitFor(() -> view.gold == 600, 3000); // item 40 = gold x10, count 60
        frames(10);
        screenshot("map-chest.png");
        clear();
        // The chest's entry turns -1 once it is opened, so the second talk below adds nothing.
        assertEquals(-1, map().hostiles[0][2]);
        talk(DOWN);
        clear();
        assertEquals(600, view.gold);
    }

    @Test public void t6_innWithGold() {
        // Set again here so this test does not need t5 to have run.
        view.gold = 600; // the chest's
        at(34, 10, 11);
        go(RIGHT, 11, 11);
        go(UP, 11, 4);
        int max = hero().stats[11];
        talk(UP);
        clear1Page();
        waitFor(() -> MapScene.sceneState == 20, 3000);
        press('5');
        waitFor(() -> shows("恢复完毕！"), 3000);
        // 600 - 510 = 90: the level 1 cost from t4.
        assertEquals(90, view.gold);
        assertEquals(max, hero().stats[10]);
        clear();
        press(RSOFT); // the save prompt after the stay
        assertEquals(0, MapScene.sceneState);
    }

    @Test public void t7_savePointAsksAndSaves() {
        at(34, 11, 4);
        go(RIGHT, 12, 4);
        go(DOWN, 12, 7);
        talk(DOWN);
        waitFor(() -> MapScene.sceneState == 16, 3000);
        screenshot("map-save.png");
        byte[] before = view.recordStoreOp(2, null, 1);
        // 1207 is the save point's tile (12, 7) packed as x * 100 + y, matching the record checked
        // after saving.
        assertNotEquals("not saved here yet", 1207, before[1] * 100 + before[2]);
        press('5');
        waitFor(() -> view.phase == -10 && MapScene.sceneState == 0, 5000);
        byte[] progress = view.recordStoreOp(2, null, 1);
        assertArrayEquals(new byte[] {34, 12, 7}, new byte[] {progress[0], progress[1], progress[2]});
    }

    @Test public void t8_storyTriggerAndQuestUpdates() {
        // Read before the trigger, so only the increase it makes is checked.
        int main = ResourceTable.mainQuestProgress;
        at(34, 12, 7);
        go(LEFT, 7, 7);
        go(DOWN, 7, 14);
        waitFor(() -> view.linePos >= 0, 3000);
        assertTrue(shows("师父交代"));
        clear1Page();
        waitFor(() -> shows("主线任务更新"), 3000);
        assertEquals(main + 1, ResourceTable.mainQuestProgress);
        waitFor(() -> view.bannerFrame > 5, 3000);
        screenshot("map-quest.png");
        press('5');
        waitFor(() -> shows("支线任务更新"), 5000);
        assertEquals(1, ResourceTable.sideQuestFlags[0]);
        clear();
        go(DOWN, 7, 15);
        // Stepping off and back onto the trigger tile must show no text.
        go(UP, 7, 14); // the trigger runs once
        assertEquals(-1, view.linePos);
        assertTrue("the story gave the flying sword", view.testBit(map().counterValue, 0));
    }

    @Test public void t9_key9StaysLocked() {
        // The flag is set directly so this test does not depend on t8.
        map().counterValue = view.applyCounter(map().counterValue, 0, 1); // the flying sword, as the story gives it
        at(34, 7, 14);
        press('9');
        frames(5);
        assertEquals("not flying", 0, map().layer);
        assertFalse(shows("功能未开启")); // the map's shop hints wait for pack B (ShopMenu.itemGroups[ITEM_PACK_B])
        // with pack B (the full story) paid at the story gate, key 9 says where to open it, and still does not fly
        org.microemu.cldc.sms.Connection.paid = true;
        go(UP, 7, 2);
        go(RIGHT, 12, 2);
        press(UP);
        waitFor(() -> view.linePos >= 0, 3000);
        clear1Page();
        waitFor(() -> view.phase == 120, 5000);
        press('5');
        press('5');
        waitFor(() -> view.shopMenu.isUnlocked(10), 5000);
        org.microemu.cldc.sms.Connection.paid = false;
        press('5');
        press(RSOFT);
        waitFor(() -> view.phase == -10, 3000);
        clear();
        press('9');
        waitFor(() -> shows("功能未开启，可去短信商城开启"), 3000);
        assertEquals("not flying", 0, map().layer);
        // Item 3 is the flying key, which stays locked; only pack B was bought.
        assertFalse(view.shopMenu.isUnlocked(3));
        waitFor(() -> view.bannerFrame > 5, 3000);
        screenshot("map-key9.png");
    }
}
