import static org.junit.Assert.*;

import java.lang.reflect.Field;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runners.MethodSorters;

/** Battles, one game: each fight starts as MapScene's wandering monster starts it, then is played by keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest extends GameHarness {
    /**
     * Command values as actionType holds them, in ring order, so choose() can step left or right.
     */
    static final int ATTACK = 0, MAGIC = 1, ITEM = 2, DEFEND = 3, FLEE = 4;
    @Rule public TestName test = new TestName();

    /** each test from the map with nothing up; a00 begins the game itself */
    @Before public void fromMap() throws Exception {
        // a00 starts the game itself; every other test needs the map with nothing open.
        if (!test.getMethodName().startsWith("a00")) onMap();
    }

    /** the fight MapScene.startGuardBattle starts ({monster id, level} each), up to the first command */
    static void fight(int... idLevel) {
        waitFor(() -> view.phase == -10 && MapScene.sceneState == 0, 15000);
        // The arguments come in {id, level} pairs: fight(0, 1, 1, 1) is two level-1 monsters.
        byte[][] e = new byte[idLevel.length / 2][];
        for (int i = 0; i < e.length; i++) e[i] = new byte[] {(byte) idLevel[2 * i], (byte) idLevel[2 * i + 1]};
        view.enemyGroup = e;
        view.prepareBattle();
        view.startRandomBattle();
        waitFor(() -> view.phase == -70, 20000);
        // One more frame so the first unit to act has been chosen.
        frames(1); // the frame that began the fight is over: its first unit chosen
        view.healParty(); // rested (the inn): life and mana
    }

    static void choose(int command) {
        // Steps toward the command, at most 8 presses, left when the current command is higher.
        for (int i = 0; i < 8 && view.activeCreature.actionType != command; i++) press(view.activeCreature.actionType > command ? LEFT : RIGHT);
        assertEquals(command, view.activeCreature.actionType);
    }

    /** waits for the party's next command, or the end of the fight */
    static void round() {
        frames(3);
        // stats[23] == 1 marks a party unit. Monsters have -1.
        waitFor(() -> view.phase == -70 && view.activeCreature.stats[23] == 1 || view.phase == -15 || view.phase == -10 || view.phase == 40 || view.phase == 120, 30000);
    }

    /** a sure win (each monster down to 1 life): attacks the first monster until the fight is won, then goes through the victory pages back to the map */
    static void win() {
        // Math.min keeps a life already below 1.
        if (view.enemies != null) for (Creature e : view.enemies) e.stats[10] = (short) Math.min(e.stats[10], 1); // a party of a new game could lose
        while (view.phase != -10) { // misses are rolls: on until won, within the test's time limit
            if (view.bannerFrame != 0) {
                press('5');
            } else if (view.phase == -70) {
                if (view.activeCreature.actionType != ATTACK) choose(ATTACK);
                press('5');
                press('5');
                round();
            } else {
                press('5');
                frames(5);
            }
        }
        // Up to 5 presses for the new-beast message.
        for (int i = 0; i < 5 && view.bannerFrame != 0; i++) press('5'); // "发现了新的妖兽"
        assertEquals(-10, view.phase);
    }

    static Creature hero() {
        // party[1] is the hero. party[0] is where joinParty puts a companion.
        return view.party[1];
    }

    static Object field(String name) {
        return field(view, name);
    }

    /**
     * getDeclaredField sees only fields declared on o's own class, not inherited ones.
     */
    static Object field(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static String st() {
        StringBuilder b = new StringBuilder(status());
        for (Creature c : view.party) b.append(" P[").append(c.name).append(' ').append(c.stats[10]).append('/').append(c.stats[11]).append(" mp").append(c.stats[8]).append(" st").append(c.status).append(" lv").append(c.stats[17]).append(']');
        if (view.enemies != null) for (Creature c : view.enemies) b.append(" E[").append(c.name).append(' ').append(c.stats[10]).append('/').append(c.stats[11]).append(" st").append(c.status).append(']');
        return b.toString();
    }

    /** a new game opens with map 34's guided battle: the hero at level 40 casts by the guide, the lines wait for 5 */
    @Test public void a00_newGameGuidedFirstBattle() {
        startNewGame();
        assertEquals(40, hero().stats[17]);
        waitFor(() -> shows("看万剑诀"), 5000);
        screenshot("battle-guide.png");
        boolean last = false;
        for (int i = 0; i < 400 && view.scriptIndex < 13; i++) {
            last |= shows("提示：现在您可以操作了。");
            // Keys only while a fight step waits. Otherwise frames pass on their own.
            if (view.fightPhase != 0) press('5');
            else frames(1);
        }
        assertTrue(last);
        assertTrue("the guide's 万剑诀 and 天罡剑阵 hit both", view.enemies[0].stats[10] < 600 && view.enemies[1].stats[10] < 600);
        assertNotNull("剑灵之魂 still on", hero().getStatus(15));
        frames(20);
        assertSame("the player's turn", hero(), view.activeCreature);
        assertEquals(-70, view.phase);
        prologue();
        waitFor(() -> view.phase == -10 && MapScene.sceneState == 0, 15000);
        assertEquals("back to level 1", 1, hero().stats[17]);
        assertEquals(3, view.actors[1].stats[17]);
        assertEquals(34, map().currentMap);
    }

    @Test public void a01_encounterIntroFormationTurnOrder() {
        view.enemyGroup = new byte[][] {{0, 1}, {1, 1}};
        view.prepareBattle();
        view.startRandomBattle();
        assertTrue("a battle tip during the intro", String.join("", canvas.textLines).contains("战斗中按0键") || String.join("", canvas.textLines).contains("妖兽生命越少"));
        waitFor(() -> view.phase == -70, 20000);
        screenshot("battle-start.png");
        assertEquals("青狼", view.enemies[0].name);
        assertEquals("赤狐", view.enemies[1].name);
        assertEquals("two monsters: places of row 2", 60, view.enemies[0].posX);
        assertEquals(130, view.enemies[0].posY);
        assertEquals(210, view.enemies[1].posY);
        assertEquals("the lone hero: the place of row 1", 180, hero().posX);
        assertSame(hero(), view.activeCreature);
        press('5');
        press('5'); // the turns: fastest (agility, stats[3]) first
        short[][] order = (short[][]) field("turnQueue");
        // turnQueue column 2 is the speed, descending, with the hero's agility first.
        for (int i = 1; i < order.length; i++) assertTrue(order[i - 1][2] >= order[i][2]);
        assertEquals(hero().stats[3], order[0][2]);
        round();
        win();
    }

    @Test public void a03_attackTargetDamage() {
        fight(0, 1, 1, 1);
        press('5');
        press(DOWN); // the second monster
        assertEquals(1, hero().targetIndex);
        screenshot("battle-target.png");
        press('5');
        round();
        // Repeats while the second monster is at full life, since a miss leaves it untouched.
        while (view.phase == -70 && view.enemies[1].stats[10] == view.enemies[1].stats[11]) { // a miss: again
            if (view.activeCreature.actionType != ATTACK) choose(ATTACK);
            press('5');
            press(DOWN);
            press('5');
            round();
        }
        assertTrue("the second monster took the damage", view.enemies[1].stats[10] < view.enemies[1].stats[11]);
        assertEquals("the first monster untouched", view.enemies[0].stats[11], view.enemies[0].stats[10]);
        win();
    }

    @Test public void a04_magicAndTooLittleMana() {
        fight(0, 1, 1, 1);
        choose(MAGIC);
        press('5');
        assertEquals("the skill list", 1, view.subState);
        screenshot("battle-magic.png");
        assertEquals(0, hero().getSkillId()); // 御剑术, 5 mana
        int mana = hero().stats[8];
        press('5');
        press('5');
        round();
        // 御剑术 costs exactly 5 mana.
        assertEquals(mana - 5, hero().stats[8]);
        // The first cast may already have ended the fight.
        if (view.phase == -70) {
            hero().stats[8] = 4;
            choose(MAGIC);
            press('5');
            press('5');
            assertTrue(shows("法力值不够"));
            screenshot("battle-nomana.png");
            press('5');
            press(RSOFT);
            assertEquals(0, view.subState);
        }
        win();
    }

    /** moves the bag cursor onto item id (bag[0] is the item tab) */
    static void pickItem(int id) {
        // Walks the grid right three cells, then down, at most 24 presses.
        for (int i = 0; i < 24 && view.bag[0][view.cursorRow][0] != id; i++) press(i % 4 == 3 ? DOWN : RIGHT);
        assertEquals(id, view.bag[0][view.cursorRow][0]);
    }

    @Test public void a05_itemHealsRevivesOrIsRefused() {
        fight(0, 1);
        view.addItemToBag(0, 2);
        view.addItemToBag(7, 1);
        hero().stats[10] = 10;
        harmless(); // the heal is what is read
        choose(ITEM);
        press('5');
        assertEquals("the bag", 2, view.subState);
        pickItem(0); // 金创药: 25% + 35 life
        screenshot("battle-item.png");
        press('5');
        press('5');
        round();
        // Any heal of at least 35 passes the more-than-20 margin.
        assertTrue("healed: " + st(), hero().stats[10] > 10 + 20);
        choose(ITEM);
        press('5');
        pickItem(7); // 还魂丹 on the living hero
        press('5');
        press('5');
        assertTrue(shows("无须使用") || shows("无法使用"));
        // Phase 104 is target choice; the refusal leaves the hero there.
        assertEquals("refused: the hero still chooses a target", 104, view.phase);
        press('5');
        press(RSOFT);
        press(RSOFT);
        win();
    }

    @Test public void a06_defendHalvesFleeFailsOrSucceeds() {
        hero().stats[10] = hero().stats[11];
        fight(0, 1);
        choose(DEFEND);
        press('5');
        assertEquals("defending", 7, hero().status);
        round();
        while (view.phase == -70) { // fleeing is a roll
            choose(FLEE);
            press('5');
            if (shows("逃跑成功")) break;
            press('5');
            round();
        }
        assertTrue(shows("逃跑成功"));
        screenshot("battle-fled.png");
        press('5');
        waitFor(() -> view.phase == -10, 10000);
    }

    @Test public void a07_autoWith0AndBack() {
        fight(0, 1);
        int hp = view.enemies[0].stats[10];
        press('0');
        assertEquals(1, view.menuCursor);
        screenshot("battle-auto.png");
        waitFor(() -> view.enemies[0].stats[10] < hp || view.phase == -15, 20000); // it attacks by itself
        waitFor(() -> view.phase == -70 && view.activeCreature.stats[23] == 1 || view.phase == -15, 20000);
        press('0');
        assertEquals(0, view.menuCursor);
        if (view.phase == -70) {
            frames(20);
            assertEquals("manual: waits for a command", -70, view.phase);
        }
        win();
    }

    @Test public void a08_captureRefusedByLevelThenCaught() {
        view.joinParty(2); // 紫萱 joins: 收妖
        fight(0, 4, 1, 1);
        harmless(); // the level 4 青狼 too: nobody falls while she tries
        Creature zi = view.party[0];
        assertEquals("紫萱", zi.name);
        assertSame("the faster one first", zi, view.activeCreature);
        choose(MAGIC);
        press('5');
        assertEquals(9, zi.getSkillId());
        press('5');
        press('5'); // on the level 4 monster
        assertTrue(shows("怪物的级别大于主角，不能捕获"));
        screenshot("battle-capture-level.png");
        press('5');
        int pets = view.petCount;
        // Life 1 raises the catch chance to 98%.
        view.enemies[1].stats[10] = 1; // beaten down: 98%
        press(DOWN);
        press('5');
        choose(DEFEND); // 凌云
        press('5');
        round();
        while (view.petCount == pets && view.phase == -70) { // the capture is a roll: tries until it shows, within the test's time limit
            for (Creature c : view.party) if (c.isAlive()) c.stats[10] = c.stats[11];
            // A banner past frame 5 is the failed-catch message waiting for a key.
            if (view.bannerFrame > 5) ok(); // 捕获失败
            else if (view.activeCreature == zi) {
                view.enemies[1].stats[10] = 1; // beaten down: 98%
                choose(MAGIC);
                press('5');
                press('5');
                // After a failed try the target stays on index 1, so DOWN is pressed only if it
                // moved.
                if (zi.targetIndex != 1) press(DOWN); // after a failed try it stays on the 赤狐
                press('5');
            } else {
                choose(DEFEND);
                press('5');
            }
            round();
        }
        assertEquals("captured", pets + 1, view.petCount);
        if (view.bannerFrame != 0) ok();
        assertEquals("赤狐", view.beasts[pets].name);
        assertEquals(-1, view.enemies[1].status);
        win();
        for (int i = 0; i < 5 && view.bannerFrame != 0; i++) press('5');

    }

    /** 收妖 into a full pot: 5000 gold expand it to 10 (without them the SMS offer); the target killed first: 妖兽已死亡 */
    @Test public void a08b_captureFullPotDeadTarget() {
        view.joinParty(2);
        // Fills the pot to 5 beasts.
        for (int i = view.petCount; i < 5; i++) (view.beasts[i] = new Creature()).setID(1, 1, 0, 1);
        view.petCount = 5;
        fight(1, 1, 0, 1); // the 青狼 keeps the fight going
        hero().stats[3] = 99; // the hero acts first
        view.enemies[0].stats[10] = 1;
        view.enemies[0].stats[30] = 0; // no evasion: the hero's attack hits
        choose(MAGIC);
        press('5');
        press('5');
        press('5');
        assertEquals("the pot is full", 121, view.phase);
        screenshot("battle-pot-full.png");
        // One short of the 5000 the expansion costs.
        view.gold = 4999;
        press('5');
        assertTrue(shows("您的钱不够！"));
        assertEquals(120, view.phase);
        waitFor(() -> view.bannerFrame > 5, 3000);
        press('5');
        press(RSOFT);
        assertEquals(121, view.phase);
        view.gold = 5000;
        press('5');
        assertEquals(10, view.captureLimit);
        // Paying 5000 from 5000 leaves 0 and raises the limit to 10.
        assertEquals(0, view.gold);
        assertEquals(104, view.phase);
        ok();
        press('5');
        for (int i = 0; i < 3 && view.phase == -70 && view.activeCreature.stats[23] == 1; i++) {
            choose(view.activeCreature == hero() ? ATTACK : DEFEND);
            press('5');
            if (view.phase == 104) press('5');
        }
        frames(3);
        waitFor(() -> shows("妖兽已死亡,捕获失败") || view.phase == -15, 30000);
        assertTrue("killed by the hero before 紫萱's turn", shows("妖兽已死亡,捕获失败"));
        assertEquals(5, view.petCount);
        win();
    }

    /** the party members still to command defend; the round runs */
    static void defendAll() {
        for (int i = 0; i < 3 && view.phase == -70 && view.activeCreature.stats[23] == 1; i++) {
            choose(DEFEND);
            press('5');
        }
        round();
    }

    @Test public void a09_poisonIconTicksAndEnds() {
        view.joinParty(2);
        Creature zi = view.party[0];
        zi.learnSkill((byte) 7, (byte) 0); // 毒咒: life lost at the start of each of 3 turns
        fight(0, 5);
        harmless(); // the party lives through the 3 turns
        choose(MAGIC);
        press('5');
        for (int i = 0; i < 5 && zi.getSkillId() != 7; i++) press(RIGHT);
        press('5');
        press('5');
        defendAll();
        Creature m = view.enemies[0];
        assertNotNull("poisoned", m.getStatus(13));
        // The poison value is negative: life lost per turn.
        int v = -m.getStatus(13)[5];
        assertTrue(v > 0);
        choose(ATTACK);
        press('5'); // the target's panel: its status icon
        screenshot("battle-status.png");
        press(RSOFT);
        for (int i = 0; i < 4 && m.getStatus(13) != null; i++) {
            for (Creature c : view.party) if (c.isAlive()) c.stats[10] = c.stats[11];
            defendAll();
        }
        assertNull("ended", m.getStatus(13));
        // Three ticks of v, and defending kept every other hit off.
        assertEquals("3 turns lost life, nothing else hit", m.stats[11] - 3 * v, m.stats[10]);
        win();
    }

    static void status(int type, Creature c, int rounds, int value, int debuff) {
        try {
            java.lang.reflect.Method a = BattleScreen.class.getDeclaredMethod("applyStatusEffect", int.class, Creature.class, int.class, int.class, int.class);
            a.setAccessible(true);
            a.invoke(view, type, c, rounds, value, debuff);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** the status rules: bonus replaced not stacked and taken back at the end, life per turn, 护体 blocks debuffs, seal, confusion */
    @Test public void rules_statuses() {
        view.joinParty(2);
        fight(0, 3);
        Creature c = new Creature(), zi = view.party[0];
        c.setID(0, 1, 0, -1);
        status(15, c, 2, 10, 0); // 剑灵之魂: crit bonus
        status(15, c, 2, 20, 0);
        status(13, c, 1, -5, 1); // 毒咒
        // The second 剑灵之魂 replaces the first: 20, not 10 + 20.
        assertEquals(20, c.statBonus[4]);
        int hp = c.stats[10];
        view.applyBuffs(c);
        // A one-round poison ticks once, then ends.
        assertEquals(hp - 5, c.stats[10]);
        assertNull(c.getStatus(13));
        view.applyBuffs(c);
        assertNull(c.getStatus(15));
        assertEquals(0, c.statBonus[4]);
        status(0, c, 3, 0, 0); // 护体
        status(9, c, 2, 0, 1);
        // 护体 blocks the debuff, so confusion never lands.
        assertNull(c.getStatus(9));
        // Attack damage on the 护体 unit is 0.
        assertEquals(0, view.attackDamage(hero(), c, 1, 1));
        assertSame(zi, view.activeCreature);
        status(8, hero(), 2, 0, 1); // sealed: no magic
        status(9, zi, 2, 0, 1); // confused: no command, a normal attack
        choose(DEFEND);
        press('5');
        choose(MAGIC);
        press('5');
        assertTrue(shows("不能使用法术"));
        waitFor(() -> view.bannerFrame > 5, 5000); // the message box waits for a key
        press('5');
        defendAll();
        assertEquals(ATTACK, zi.actionType);
        assertSame("skipped", hero(), view.activeCreature);
        defendAll();
        assertSame(zi, view.activeCreature);
        win();
    }

    @Test public void a10_monstersChooseActionsAndTargets() {
        fight(3, 3, 3, 3); // 水蛭精: AI slots "any" 火球, "debuff" 毒咒, else (40%) a normal attack
        harmless(); // what they choose, not what it does
        boolean fire = false, curse = false;
        while (view.phase == -70 && !(fire && curse)) { // the AI's choices are rolls
            for (Creature c : view.party) c.stats[10] = c.stats[11];
            while (view.phase == -70 && view.activeCreature.stats[23] == 1) {
                choose(DEFEND);
                press('5');
            }
            for (int t = 0; t < 2; t++) { // each monster's turn, as startUnitTurn leaves it
                waitFor(() -> view.phase == 107 && view.activeCreature.stats[23] == -1 || view.phase == -70 || view.phase < -70, 20000);
                if (view.phase != 107) break;
                Creature m = view.activeCreature, p = view.party[m.targetIndex];
                assertEquals("monsters aim at the party", 1, m.targetSide);
                assertTrue("at a living one", p.isAlive());
                if (m.actionType == 1) {
                    fire |= m.getSkillId() == 18;
                    curse |= m.getSkillId() == 7;
                    assertTrue(m.getSkillId() == 18 || m.getSkillId() == 7);
                    if (m.getSkillId() == 7) assertFalse("毒咒 on one not cursed yet", p.isDefeated());
                }
                waitFor(() -> view.phase != 107, 5000);
            }
            round();
        }
        assertTrue("火球 (any) and 毒咒 (debuff) cast", fire && curse);
        win();
    }

    @Test public void a11_victoryExpGoldLevelUpCatalog() {
        assertEquals(0, view.discovered[2]);
        hero().stats[22] = (short) (hero().getExpNeeded() - 1);
        int level = hero().stats[17], str = hero().stats[0], gold = view.gold;
        fight(2, 1);
        hero().stats[3] = 99;
        harmless(); // the hero lives to the victory and gets his share
        while (view.phase == -70) { // misses are rolls: on until won, within the test's time limit
            press('5');
            press('5');
            round();
        }
        assertEquals(-15, view.phase);
        screenshot("battle-victory.png");
        for (int i = 0; i < 60 && view.phase != -10; i++) {
            press('5');
            frames(5);
        }
        assertEquals(level + 1, hero().stats[17]);
        assertTrue(hero().stats[0] > str);
        assertTrue("石魈 drops gold or 石魈's item", view.gold >= gold);
        assertEquals(1, view.discovered[2]);
        assertTrue(shows("发现了新的妖兽"));
        press('5');
    }

    @Test public void a12_defeatRevivalOfferUnpaidThenContinue() {
        MenuTest.menu(4, 4); // 存档
        press(SELECT);
        waitFor(() -> view.phase != 100, 10000);
        MenuTest.toMap();
        int level = hero().stats[17], x = map().playerTileX();
        fight(2, 30);
        // Units with status -1 are skipped; the others are set to 1 life.
        for (Creature c : view.party) if (c.status != -1) c.stats[10] = 1;
        while (view.phase == -70) { // misses: again
            while (view.phase == -70 && view.activeCreature.stats[23] == 1) {
                choose(DEFEND);
                press('5');
            }
            round();
        }
        assertEquals("the paid revival offer", 120, view.phase);
        // The defeat opens the shop on the revival pack.
        assertEquals(ShopMenu.ITEM_PACK_A, field(view.shopMenu, "group"));
        press(RSOFT); // not bought
        assertEquals("the defeat screen", 40, view.phase);
        assertTrue("not revived", hero().stats[10] <= 0);
        screenshot("battle-defeat.png");
        assertTrue("a tip", String.join("", canvas.textLines).contains("融合"));
        press('5');
        assertEquals(41, view.phase);
        assertArrayEquals(new String[] {"否", "是"}, view.menuLabels);
        assertEquals("是: continue", 1, view.selectedIndex);
        screenshot("battle-defeat-continue.png");
        press('5');
        waitFor(() -> canvas.state == 30 && map() != null && view.phase == -10, 60000);
        assertEquals("the saved game", level, hero().stats[17]);
        assertEquals(x, map().playerTileX());
        assertTrue(hero().stats[10] > 0);
    }

    /** a unit as the game makes one (Creature.setID), tier 0 */
    static Creature unit(int id, int level, int side) {
        Creature c = new Creature();
        c.setID(id, level, 0, side);
        return c;
    }

    /** closes the message banner once it takes keys */
    static void ok() {
        waitFor(() -> view.bannerFrame > 5, 5000);
        press('5');
    }

    static void between(int lo, int hi, int v) {
        assertTrue(v + " not in " + lo + ".." + hi, v >= lo && v <= hi);
    }

    @Test public void rules_damageCritMiss() {
        Creature a = unit(35, 5, 1), t = unit(0, 5, -1);
        a.stats[12] = a.stats[26] = t.stats[30] = 0; // no crit; no evasion: a hero hits at 100 - 0 %
        // Integer division: attack 20 against defence 10 gives 400 / 8 = 50.
        int v = a.stats[4] * a.stats[4] / (t.stats[5] * 8 / 10); // attack² / (defence · 8/10), + 0..2
        for (int i = 0; i < 10; i++) between(v, v + 2, view.attackWithCrit(a, t, 1, 1));
        // Rate plus bonus is 100, so every hit crits.
        a.stats[12] = a.stats[26] = 50; // rate + bonus 100: a sure crit, 3/2
        for (int i = 0; i < 10; i++) between(v * 3 / 2, (v + 2) * 3 / 2, view.attackWithCrit(a, t, 1, 1));
        t.status = 7; // defending: 7/10
        // Each factor truncates in turn: v = 50 gives 35, then 52.
        between(v * 7 / 10 * 3 / 2, (v + 2) * 7 / 10 * 3 / 2, view.attackWithCrit(a, t, 1, 1));
        t.stats[30] = 100; // evasion 100: always a miss
        for (int i = 0; i < 10; i++) assertEquals(0, view.attackWithCrit(a, t, 1, 1));
    }

    @Test public void rules_elementsOnlyForMagic() {
        Creature a = unit(35, 5, 1), old = view.activeCreature; // 凌云: metal
        a.stats[12] = a.stats[26] = 0;
        a.actionType = MAGIC; // 御剑术 level 0: one target
        view.activeCreature = a; // the element relation is the active unit's
        // A divisor of 7 is 7/10 of magic defence 10. A divisor of 8 is 8/10 of defence 10.
        int m = a.stats[6] * a.stats[6] / 7, v = a.stats[4] * a.stats[4] / 8; // magic / attack against defences 10
        Creature t = null;
        for (int k = 0; k < 3; k++) { // wood (metal overcomes it): 15/10, fire (overcomes metal): 7/10, earth (neither)
            t = unit(k, 5, -1);
            t.stats[30] = 0;
            t.stats[7] = t.stats[5] = 10;
            int s = new int[] {15, 7, 10}[k];
            between(m * s / 10, (m + 2) * s / 10, view.attackDamage(a, t, 1, 1));
            between(v, v + 2, view.attackWithCrit(a, t, 1, 1)); // normal attacks: no element
        }
        // Two targets cut each hit to 7/10; the last element's target is reused.
        a.skills[1][0] = 2; // 御剑术 level 2 hits two: 7/10
        between(m * 7 / 10, m * 7 / 10 + 2, view.attackDamage(a, t, 1, 1));
        view.activeCreature = old;
    }

    @Test public void rules_captureChanceFullHp() {
        view.joinParty(2);
        fight(0, 1);
        Creature zi = view.party[0], m = view.enemies[0];
        int pets = view.petCount;
        for (int i = 0; i < 3 && view.phase == -70 && view.activeCreature.stats[23] == 1; i++) {
            if (view.activeCreature == zi) {
                choose(MAGIC);
                press('5');
                press('5');
                press('5'); // 收妖 on the monster: its level passed the check
                // Set after the cast, so the level check passed on the old level. Level 1 is
                // restored afterwards.
                m.stats[17] = 50; // 100 - level 50 - 100 % HP / 2 = 0: never caught
            } else {
                choose(DEFEND);
                press('5');
            }
        }
        waitFor(() -> shows("捕获失败"), 20000);
        assertEquals(pets, view.petCount);
        m.stats[17] = 1;
        ok();
        round();
        win();
    }

    @Test public void rules_storyFightNoFleeNoCaptureItemFirst() {
        view.joinParty(2);
        view.enemyGroup = new byte[][] {{0, 1, 0}};
        view.enterBattle(); // as MapScene's script starts a fight
        view.prepareBattle();
        waitFor(() -> view.phase == -70, 20000);
        Creature zi = view.party[0], m = view.enemies[0];
        // Faster than both party members, but an item's +40 still puts the hero first.
        m.stats[3] = (short) (Math.max(zi.stats[3], hero().stats[3]) + 10); // faster than both, slower than an item's +40
        view.addItemToBag(0, 1);
        hero().stats[10] = (short) (hero().stats[11] / 2); // hurt: 金创药 applies
        choose(FLEE);
        press('5');
        assertTrue(shows("不能逃跑"));
        ok();
        for (int i = 0; i < 3 && view.phase == -70 && view.activeCreature.stats[23] == 1; i++) {
            if (view.activeCreature == zi) {
                choose(MAGIC);
                press('5');
                press('5');
                press('5');
                assertTrue(shows("不能捕获"));
                ok();
                press(RSOFT);
            } else if (view.activeCreature == hero()) {
                choose(ITEM);
                press('5');
                pickItem(0);
                press('5');
                press('5');
                continue;
            }
            choose(DEFEND);
            press('5');
        }
        // Nothing runs after this test, so the fight can stay open.
        assertSame("an item goes first", hero(), view.getTurnUnit(0)); // the last test: the fight is left unfinished
    }
}
