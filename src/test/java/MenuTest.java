import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The map menu (left soft key, BattleScreen phase 99): bag, equipment, beasts, fusion, catalog, quests, NPC shop, then rules (b*), back to title last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends MapHarness {
    /** back on the map with no message up */
    static void toMap() {
        // Closes any message box first, otherwise backs out with the right soft key, for at most
        // 12 tries.
        for (int i = 0; i < 12 && (view.phase != -10 || view.bannerFrame != 0); i++) if (view.bannerFrame != 0) dismiss(); else press(RSOFT);
        assertEquals(-10, view.phase);
    }

    /** opens the map menu and picks column col, row row */
    static void menu(int col, int row) {
        toMap();
        // Pressed repeatedly because the map's name banner swallows keys while it shows.
        for (int i = 0; i < 30 && view.phase != 99; i++) { press(LSOFT); frames(3); } // the map's name banner takes no keys
        assertEquals(99, view.phase);
        for (int i = 0; i < 8 && view.cursorCol != col; i++) press(view.cursorCol < col ? RIGHT : LEFT);
        for (int i = 0; i < 8 && view.cursorRow != row; i++) press(view.cursorRow < row ? DOWN : UP);
        press(SELECT);
    }

    /** closes the message box once it is open and waiting for a key */
    static void dismiss() {
        // bannerFrame above 5 means the box waits for a key; 0 means no box is up, and then
        // nothing is pressed.
        waitFor(() -> view.bannerFrame > 5 || view.bannerFrame == 0, 3000);
        if (view.bannerFrame != 0) press(SELECT);
    }

    /** receives items as from a chest, the message closed */
    static void give(int id, int n) {
        view.acquireItem(id, n);
        dismiss();
    }

    /** the grid cursor onto the slot of the open tab holding item id: bag slots, or the shop's list */
    static void cursorTo(int id, boolean shop) {
        // Steps right through the slots; the cap of 40 lets the assertion below report a missing
        // item.
        for (int i = 0; i < 40 && (shop ? view.shopTabItems[view.cursorCol][view.cursorRow] : view.bag[view.cursorCol][view.cursorRow][0]) != id; i++) press(RIGHT);
        assertEquals(id, shop ? view.shopTabItems[view.cursorCol][view.cursorRow] : view.bag[view.cursorCol][view.cursorRow][0]);
    }

    @Test public void a1_bag() {
        give(0, 5);
        Creature hero = view.actors[0]; // 凌云, the party's one member
        // Set to 1 so the heal below is visible.
        hero.stats[10] = 1;
        menu(1, 0);
        assertEquals(25, view.phase);
        press(RIGHT);
        assertEquals(1, view.cursorCol); // 武器 tab
        press(LEFT);
        press(SELECT); // into the grid
        cursorTo(0, false);
        screenshot("menu-bag.png");
        assertTrue(shows("恢复少量生命"));
        press(SELECT); // use: choose the hero
        assertEquals(46, view.phase);
        press(SELECT);
        assertTrue("healed: " + hero.stats[10], hero.stats[10] > 1);
        // 5 given minus 1 used leaves 4 in the stack.
        assertEquals(4, view.bag[0][view.cursorRow][1]);
        screenshot("menu-bag-used.png");
        toMap();
        // 4 already held plus 99 is over the stack limit of 99, so the item is refused.
        view.acquireItem(0, 99); // receiving more than 99
        assertTrue(shows("此道具数量已满"));
        screenshot("menu-bag-full.png");
    }

    @Test public void a2_equipment() {
        give(10, 1); // 铁剑, 凌云's weapon
        Creature hero = view.actors[0];
        int atk = hero.stats[4];
        menu(2, 0);
        assertEquals(35, view.phase);
        press(DOWN);
        press(DOWN); // 属性, 技能, 装备
        press(SELECT); // the slots, the weapon's first
        press(SELECT); // its list: 卸下装备, then 铁剑
        press(DOWN);
        screenshot("menu-equip-list.png");
        press(SELECT);
        // stats[18] holds the bag row of the equipped weapon; -1 means none is equipped.
        assertEquals(10, view.bag[1][hero.stats[18]][0]);
        assertEquals(atk + 4, hero.stats[4]);
        screenshot("menu-equip.png");
        press(SELECT);
        press(SELECT); // 卸下装备
        assertEquals(-1, hero.stats[18]);
        assertEquals(atk, hero.stats[4]);
        press(SELECT);
        press(DOWN);
        // The sword stays equipped because a7 expects the shop to refuse selling it.
        press(SELECT); // on again, for the shop
        assertEquals(10, view.bag[1][hero.stats[18]][0]);
        hero.learnSkill((byte) 5, (byte) 0); // 治愈术: three of the party, 5 mana
        // Mana is set to full so the cast cannot fail for lack of it.
        hero.stats[8] = hero.stats[9];
        menu(2, 0);
        press(DOWN);
        press(SELECT); // 技能
        // Moves up while off row 0, else right, until skill 5 is under the cursor; the cap of 6
        // keeps the loop bounded.
        for (int i = 0; i < 6 && hero.getSkillId() != 5; i++) press(hero.cursorRow != 0 ? UP : RIGHT);
        press(SELECT); // the party
        assertEquals(46, view.phase);
        int mana = hero.stats[8];
        press(SELECT);
        // The skill reaches several targets, but the 5 mana is paid once.
        assertEquals("one cast, one cost", mana - 5, hero.stats[8]);
    }

    @Test public void a3_beasts() {
        assertEquals(1, view.catchPet(0, 5, 1)); // as a capture in battle: the first joins the party
        view.catchPet(1, 5, 1);
        toMap();
        Creature first = view.beasts[0];
        assertEquals(first, view.party[2]);
        menu(3, 0);
        assertEquals(45, view.phase);
        assertEquals(first, view.activeBeast);
        press(SELECT); // 属性: attributes and growth
        screenshot("menu-beast-growth.png");
        press(RSOFT);
        press(DOWN);
        press(SELECT); // 技能
        screenshot("menu-beast-skills.png");
        press(RSOFT);
        press(DOWN);
        assertEquals("休战", view.hintTexts[2]);
        press(SELECT);
        assertEquals(0, first.inParty);
        assertTrue(shows("脱离战斗"));
        dismiss();
        assertEquals("参战", view.hintTexts[2]);
        press(DOWN); // 炼化
        // Both values are read before refining, because the beast is gone afterwards.
        int gold = view.gold, cost = first.getCost();
        press(SELECT);
        assertTrue(shows("确定炼化此妖兽吗"));
        screenshot("menu-beast-refine.png");
        waitFor(() -> view.bannerFrame >= 5, 3000); // a question stops at 5
        press(SELECT); // yes
        assertEquals(1, view.petCount);
        assertEquals(gold + cost, view.gold);
        dismiss();
        press(SELECT);
        // The last remaining beast cannot be refined.
        assertTrue(shows("请至少保留一个妖兽"));
    }

    @Test public void a4_fusion() {
        view.catchPet(19, 30, 1); // knows 火球 and 毒咒
        toMap();
        assertEquals(2, view.petCount);
        Creature main = view.beasts[0], second = view.beasts[1];
        // A lifespan of 7 is too short because fusion costs 7; with 50 the result has 50 - 7 = 43
        // (checked below).
        main.stats[25] = 7; // lifespan worn down
        menu(3, 1);
        assertEquals(102, view.phase);
        press(SELECT); // choose the main beast
        press(SELECT);
        assertTrue(shows("寿命上限大于"));
        dismiss();
        main.stats[25] = 50;
        press(SELECT); // main
        press(SELECT);
        press(DOWN);
        press(SELECT); // secondary: the result is shown
        assertTrue(shows("参战妖兽被融合后")); // it had joined the party when caught
        dismiss();
        screenshot("menu-fusion-result.png");
        int gold = view.gold, str = main.stats[0];
        press(SELECT);
        assertTrue(second.skillCount() > 0);
        press(SELECT); // inherit a skill
        assertTrue(shows("请选择要继承的技能"));
        dismiss();
        byte skill = second.skills[0][0];
        press(SELECT); // its first
        screenshot("menu-fusion-confirm.png");
        press(SELECT);
        assertTrue(shows("您的钱不够")); // 200 gold from refining: the SMS shop offers gold
        dismiss();
        assertEquals(120, view.phase);
        press(RSOFT);
        assertEquals(102, view.phase);
        // Enough gold now, after the refusal above.
        view.gold = gold = 5000;
        press(SELECT);
        assertTrue(shows("融合结束"));
        assertEquals(1, view.petCount);
        assertTrue(view.beasts[0].stats[0] > str);
        assertEquals(43, view.beasts[0].stats[25]);
        assertEquals(skill, view.beasts[0].skills[0][0]);
        assertTrue(view.gold < gold);
    }

    @Test public void a4b_beastIntoWeapon() {
        Creature beast = view.beasts[0];
        menu(3, 2); // 炼器
        assertEquals(115, view.phase);
        press(SELECT);
        cursorTo(10, false); // 铁剑, 3 fusions left
        byte[] sword = view.bag[1][view.cursorRow];
        // Attack is kept in two bytes as a base-100 pair, e.g. 1 and 25 give 125.
        int atk = sword[7] * 100 + sword[8];
        press(SELECT);
        press(SELECT); // then the beast
        press(SELECT);
        screenshot("menu-forge.png");
        press(SELECT);
        press(SELECT);
        assertTrue(shows("融合成功"));
        assertEquals(0, view.petCount);
        // One of the sword's 3 fusions is used up.
        assertEquals(2, sword[6]);
        assertEquals(beast.stats[16], sword[3]); // the beast's element
        // Integer division, e.g. strength 45 adds 2.
        assertEquals(atk + beast.stats[0] / 20, sword[7] * 100 + sword[8]); // a twentieth of its strength
    }

    @Test public void a5_catalog() {
        view.discovered[19] = 1; // seen in a battle
        menu(3, 3);
        assertEquals(21, view.phase);
        press(DOWN);
        frames(2);
        assertEquals(19, view.shownIndex); // the second entry, seen: its card
        screenshot("menu-catalog.png");
        press(SELECT);
        assertEquals(-1, view.selectedIndex);
        press(UP);
        frames(2);
        press(SELECT); // unseen
        assertEquals(1, view.selectedIndex);
        screenshot("menu-catalog-unseen.png");
        press(RIGHT); // next page of 8
        frames(2);
        assertEquals(1, view.cursorCol);
        // Pages hold 8 entries, so the second page starts at catalogOrder[8].
        assertEquals(view.catalogOrder[8], view.shownIndex);
        press(RSOFT);
        assertEquals(99, view.phase);
    }

    @Test public void a6_quests() {
        ResourceTable.mainQuestProgress = 2; // as the story's quest ops set them
        ResourceTable.sideQuestFlags[0] = 2;
        ResourceTable.sideQuestFlags[2] = 1;
        menu(0, 1);
        assertEquals(101, view.phase);
        assertEquals(1, view.cursorRow); // the newest main quest
        assertEquals(50, view.progressPercent);
        screenshot("menu-quests-main.png");
        press('2');
        assertEquals(0, view.cursorRow);
        press('6'); // side quests
        assertEquals(1, view.cursorCol);
        assertEquals(2, ResourceTable.sideQuestStates.length);
        assertEquals("寻找信物", ResourceTable.sideQuests[0][0]);
        assertEquals(2, ResourceTable.sideQuestStates[0]); // 完成
        press('8');
        assertEquals(1, view.cursorRow);
        screenshot("menu-quests-side.png");
        press('4');
        assertEquals(0, view.cursorCol);
        press(RSOFT);
        assertEquals(99, view.phase);
    }

    @Test public void a7_npcShop() {
        toMap();
        view.gold = 100;
        view.openScreen(2); // the 杂货铺 keeper's script
        assertTrue(shows("卖出"));
        press(SELECT); // 买入
        assertEquals(18, view.phase);
        screenshot("menu-shop-buy.png");
        press(RIGHT); // 小还丹, 20 each
        press(SELECT);
        press(RIGHT);
        press(RIGHT);
        screenshot("menu-shop-qty.png");
        press(SELECT); // 3 of them
        // 100 - 3 * 20 = 40.
        assertEquals(40, view.gold);
        assertTrue(shows("得到#2小还丹#03个"));
        dismiss();
        press(SELECT);
        // Up adds 10 to the quantity, so 13 * 20 = 260 is more than the 40 left.
        press(UP); // +10
        press(SELECT);
        assertTrue(shows("您的钱不够"));
        dismiss();
        press(RSOFT); // the SMS shop's offer
        assertEquals(18, view.phase);
        press(RSOFT);
        press(RSOFT);
        assertEquals(-10, view.phase);
        view.openScreen(0);
        press(DOWN);
        press(SELECT); // 卖出
        assertEquals(19, view.phase);
        press(UP); // to the tab row: the forge (炼器) leaves the grid selected
        press(RIGHT); // 武器
        assertEquals(1, view.cursorCol);
        press(SELECT);
        cursorTo(10, false);
        press(SELECT);
        assertTrue(shows("已经装备，不能卖出"));
        dismiss();
        press(RSOFT);
        press(LEFT); // 道具
        press(SELECT);
        cursorTo(3, false);
        press(SELECT);
        press(SELECT); // one 小还丹 for a tenth of its price
        assertTrue(shows("得到金钱#22"));
        // A tenth of 20 is 2, so 40 + 2 = 42.
        assertEquals(42, view.gold);
        // 3 bought minus 1 sold leaves 2.
        assertEquals(2, view.bag[0][view.cursorRow][1]);
        dismiss();
        press(RSOFT);
        press(RSOFT);
        assertEquals(-10, view.phase);
        view.openScreen(0);
        press(UP); // 离开
        press(SELECT);
        assertEquals(-10, view.phase);
        assertEquals(-1, map().pendingMenu); // its menu closed
        // Gold is reset so the mall purchase gives an exact 100 - 60 = 40.
        view.gold = 100;
        menu(4, 3); // 商城 on the menu: the mall lists
        assertEquals(22, view.phase);
        press(SELECT);
        cursorTo(1, true); // 止血草, 60
        press(SELECT);
        press(SELECT);
        assertTrue(shows("得到:止血草1个"));
        assertEquals(40, view.gold);
    }

    /**
     * Named z9 so it runs last: it leaves the game for the title, and map() is null afterwards.
     */
    @Test public void z9_backToTitle() {
        menu(4, 6);
        assertEquals(97, view.phase);
        screenshot("menu-title-ask.png");
        press(RSOFT); // no: back to the menu
        assertEquals(99, view.phase);
        for (int i = 0; i < 8 && view.cursorRow != 6; i++) press(DOWN);
        press(SELECT);
        assertEquals(97, view.phase);
        press(SELECT);
        waitFor(() -> canvas.state == 60, 10000);
        assertNull(map());
    }

    /** rules: a stack holds 99; each tab holds its slots (2 pages), then 背包已满 and nothing is added */
    @Test public void b1_bagCapacity() {
        toMap();
        // 98 fits; then 98 + 5 would pass 99, so the whole add is refused and the stack stays at
        // 99.
        assertEquals(1, view.addItemToBag(5, 98));
        assertEquals(-1, view.addItemToBag(5, 5));
        assertTrue(shows("此道具数量已满"));
        int slot = 0;
        while (view.bag[0][slot][0] != 5 || view.bag[0][slot][1] <= 0) slot++;
        assertEquals(99, view.bag[0][slot][1]);
        byte[][] weapons = view.bag[1];
        int free = 0;
        // Counts the free weapon slots, so exactly that many adds succeed and the next one fails.
        for (byte[] w : weapons) if (w[1] <= 0) free++;
        for (int i = 0; i < free; i++) assertEquals(1, view.addItemToBag(12, 1));
        assertEquals(-1, view.addItemToBag(12, 1));
        assertTrue(shows("背包已满"));
        int n = 0;
        for (byte[] w : view.bag[1]) if (w[1] > 0) n++;
        assertEquals(weapons.length, n);
        assertEquals(24, weapons.length); // 2 pages of 12
    }

    /** rules: fusion adds the secondary's base stats divided by 10, 15 or 20 by element, costs 7 of lifespan, leaves the main beast as it was */
    @Test public void b2_fusion() {
        view.catchPet(5, 20, 1);
        view.catchPet(6, 20, 1);
        toMap();
        Creature a = view.beasts[view.petCount - 2], b = view.beasts[view.petCount - 1];
        int rel = view.elementRelation(b.stats[16], a.stats[16]);
        // elementRelation picks the divisor, e.g. relation 1 divides by 10, so a secondary
        // strength of 30 adds 3.
        int div = new int[] {20, 10, 15}[rel];
        // Copied before fusing; fusePets must return a new creature and leave a untouched.
        short[] before = a.stats.clone();
        Creature f = view.fusePets(a, b);
        for (int k = 0; k < 4; k++) assertEquals(before[k] + b.stats[k] / div, f.stats[k]);
        assertEquals(before[25] - 7, f.stats[25]);
        assertArrayEquals(before, a.stats);
        assertEquals(2 * (f.stats[0] - before[0]), f.stats[4] - before[4]); // physical attack follows strength
    }
}
