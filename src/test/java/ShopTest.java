import static org.junit.Assert.*;

import java.lang.reflect.Field;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The SMS shop, billing unpaid: each offer opens, lists its items with prices, refuses the purchase and returns; the gates hold. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest extends MapHarness {
    /** a private field of the shop (cursor, group, note) */
    static Object shop(String name) {
        try {
            Field f = ShopMenu.class.getDeclaredField(name);
            f.setAccessible(true);
            // Static fields such as PRICES are read with no instance.
            return f.get(java.lang.reflect.Modifier.isStatic(f.getModifiers()) ? null : view.shopMenu);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int price(int id) {
        // PRICES is indexed by item id.
        return ((byte[]) shop("PRICES"))[id];
    }

    /** confirms the purchase of the item under the cursor (question, then the SMS) and waits for the answer */
    static void buy() {
        press('5');
        assertEquals("the price question", 1, (byte) shop("state"));
        press('5');
        // State 1 is the price question, 4 the billing's answer.
        waitFor(() -> (byte) shop("state") == 4, 5000);
    }

    /** walks into the north-east corner of map 34, the story gate; its line, then the offer */
    static void storyGate() {
        // The moves assume the new game's starting tile.
        hold(UP, 12);
        hold(RIGHT, 50);
        waitFor(() -> view.linePos >= 0, 5000);
        assertTrue(shows("开启完整剧情后才能继续"));
        press('5');
        waitFor(() -> view.phase == 120, 5000);
    }

    /** from map 34 down to map 35 (past the quest line) until the wandering monster starts a battle */
    static void battleOn35() {
        if (map().currentMap == 34) {
            while (map().playerTileX() != 7) hold(map().playerTileX() < 7 ? RIGHT : LEFT, 1);
            for (int k = 0; k < 30 && map().currentMap != 35; k++) {
                hold(DOWN, 10);
                // Closes the story texts met on the way down past the trigger.
                if (map().currentMap != 35 && (MapScene.sceneState != 0 || view.bannerFrame != 0)) press('5');
            }
        }
        // Walks back and forth around row 16 until the wandering monster starts a fight (phase
        // -70).
        for (int k = 0; k < 30 && view.phase == -10; k++) hold(map().playerTileY() < 16 ? DOWN : UP, 8);
        waitFor(() -> view.phase == -70, 15000);
    }

    @Test public void t1_storyGateOffersPackBRefusedUnpaidAndHolds() {
        storyGate(); // from a new game's place
        assertEquals(ShopMenu.ITEM_PACK_B, shop("group"));
        assertArrayEquals(new byte[] {10}, ShopMenu.itemGroups[ShopMenu.ITEM_PACK_B]);
        assertEquals(4, price(10));
        screenshot("shop-story-offer.png");
        buy();
        assertEquals("购买失败，未扣费。", shop("note"));
        screenshot("shop-refused.png");
        press('5');
        press(RSOFT);
        assertEquals("back on the map", -10, view.phase);
        // The gate puts the player back onto column 11.
        assertEquals(11, map().playerTileX()); // walked back out of the gate
        frames(10);
        assertFalse(view.shopMenu.isUnlocked(10));
        assertFalse("the story does not go on", shows("山路畅通"));
        hold(RIGHT, 10);
        waitFor(() -> view.linePos >= 0, 5000);
        assertTrue("the gate asks again", shows("开启完整剧情后才能继续"));
        press('5');
        waitFor(() -> view.phase == 120, 5000);
        press(RSOFT);
        assertEquals(-10, view.phase);
    }

    @Test public void t2_goldShortOffersGoldRefusedUnpaid() {
        view.gold = 0;
        press(LSOFT); // world menu, 系统 / 商城: the portable shop
        for (int i = 0; i < 4; i++) press(RIGHT);
        for (int i = 0; i < 3; i++) press(DOWN);
        press('5');
        assertEquals(22, view.phase);
        press('5');
        press('5');
        press('5'); // buy one 小还丹 without money
        assertTrue(shows("您的钱不够"));
        assertEquals(120, view.phase);
        // The gold offer uses the SLOT_NONE group, which lists item 0 at price 2.
        assertEquals(ShopMenu.SLOT_NONE, shop("group"));
        press('5'); // the message
        assertEquals(0, ShopMenu.itemGroups[ShopMenu.SLOT_NONE][0]);
        assertEquals(2, price(0));
        buy();
        assertEquals("购买失败，未扣费。", shop("note"));
        assertEquals("no gold without payment", 0, view.gold);
        press(RSOFT);
        press(RSOFT);
        assertEquals("back in the portable shop", 22, view.phase);
        for (int k = 0; k < 5 && view.phase != -10; k++) press(RSOFT);
        assertEquals(-10, view.phase);
    }

    @Test public void t3_gatesRefuseWhileNothingBought() {
        map().counterValue = view.applyCounter(map().counterValue, 0, 1); // the story's flying-sword flag (script op 63)
        press('9');
        frames(10);
        assertEquals("no flying without 九键御剑", 0, map().layer);
        press(RSOFT);
        assertEquals("no shop key on the map before the full story is bought", -10, view.phase);
        battleOn35();
        int exp = 0;
        // Summed before the fight: expTable at each living enemy's stats[17], doubled for
        // stats[13] == 4. The game must add no further doubling.
        for (Creature e : view.enemies) if (e.status != -1) exp += ResourceTable.expTable[e.stats[17]] * (e.stats[13] == 4 ? 2 : 1);
        Creature hero = null;
        // The first living party member, whose expGain is checked.
        for (Creature c : view.party) if (hero == null && c.inParty == 1 && c.status != -1) hero = c;
        final Creature h = hero;
        frames(1); // the frame that began the fight is over
        // Healed before the enemies are made harmless, so the hero survives to the victory.
        view.healParty(); // rested (the inn): the hero lives to the victory and gets his share
        harmless();
        for (Creature e : view.enemies) e.stats[10] = 1; // a sure win: this test is about the experience, not the fight
        while (view.phase != -15) press('5'); // misses are rolls: on until won, within the test's time limit
        waitFor(() -> h.expGain != 0, 10000);
        assertEquals("experience not doubled", exp, h.expGain);
        for (int k = 0; k < 100 && view.phase != -10; k++) press('5');
        assertEquals(-10, view.phase);
    }

    @Test public void t4_wipeOutOffersPackARefusedUnpaidThenLoseScreen() {
        // Starts from where t3 left the player, on map 35.
        for (int k = 0; k < 5 && view.bannerFrame != 0; k++) press('5');
        while (map().playerTileX() != 7) hold(map().playerTileX() < 7 ? RIGHT : LEFT, 1);
        // Leaving for map 34 and coming back brings the monster back.
        for (int k = 0; k < 20 && map().currentMap != 34; k++) hold(UP, 10); // back to map 34 and down again: the monster is back
        waitFor(() -> map().currentMap == 34 && MapScene.sceneState == 0, 10000);
        battleOn35();
        // The party at 1 hp against 9999 makes a sure wipe-out, which is what brings the pack A
        // offer.
        for (Creature c : view.party) if (c.status != -1) c.stats[10] = 1;
        for (Creature c : view.enemies) c.stats[10] = c.stats[11] = 9999;
        for (int k = 0; k < 100 && view.phase != 120; k++) press('5');
        assertEquals("the offer after the party is wiped out", 120, view.phase);
        assertEquals(ShopMenu.ITEM_PACK_A, shop("group"));
        if ((byte) shop("state") == 1) press(RSOFT); // a last '5' may have reached the shop's question
        byte[] a = ShopMenu.itemGroups[ShopMenu.ITEM_PACK_A];
        assertArrayEquals(new byte[] {2, 0}, a);
        press(DOWN);
        assertEquals(1, (byte) shop("cursor"));
        press(DOWN);
        // With two items, down from the last wraps to the first.
        assertEquals("wraps", 0, (byte) shop("cursor"));
        assertEquals(4, price(2));
        screenshot("shop-wipe-offer.png");
        buy();
        assertEquals("购买失败，未扣费。", shop("note"));
        assertFalse(view.shopMenu.isUnlocked(2));
        press(RSOFT);
        press(RSOFT);
        assertEquals("back to the lose screen", 40, view.phase);
    }
}
