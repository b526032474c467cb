import static org.junit.Assert.*;

import org.junit.Test;

/** loadAllData reads the generated 2.dat into the tables the game reads (the world menu's columns, the quests, the items). */
public class DataTest extends GameHarness {
    @Test public void loadAllDataFillsTheMenuQuestAndItemTables() {
        waitFor(() -> canvas.state == 9, 15000);
        press(LSOFT);
        waitFor(() -> canvas.state == 60, 30000);
        ResourceTable.menuEntries = null;
        view.loadAllData();
        assertArrayEquals(new String[] {"地图", "物品", "队伍", "妖兽", "系统"}, ResourceTable.menuTitles);
        assertEquals(5, ResourceTable.menuEntries.length);
        assertEquals("返回主菜单", ResourceTable.menuEntries[4][6]);
        assertEquals("青石坡除妖", ResourceTable.mainQuests[1][0]);
        assertEquals(4, ResourceTable.bagTabs.length); // the bag's tabs
        assertEquals(ResourceTable.itemNames.length, ResourceTable.itemValues.length); // item names and prices
        assertNotNull(view.shopMenu);
    }
}
