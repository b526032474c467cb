import static org.junit.Assert.*;

import java.lang.reflect.Field;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Battles (issue 7), one game: each fight starts as MapScene's wandering monster starts it, then is played by keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest extends GameHarness {
    static final int ATTACK = 0, MAGIC = 1, ITEM = 2, DEFEND = 3, FLEE = 4;

    /** the fight MapScene.startGuardBattle starts ({monster id, level} each), up to the first command */
    static void fight(int... idLevel) {
        waitFor(() -> view.phase == -10 && MapScene.sceneState == 0, 15000);
        byte[][] e = new byte[idLevel.length / 2][];
        for (int i = 0; i < e.length; i++) e[i] = new byte[] {(byte) idLevel[2 * i], (byte) idLevel[2 * i + 1]};
        view.skillTable = e;
        view.prepareBattle();
        view.startRandomBattle();
        waitFor(() -> view.phase == -70, 20000);
        hero().stats[10] = hero().stats[11]; // rested (the inn)
    }

    static void choose(int command) {
        for (int i = 0; i < 8 && view.activeCreature.actionType != command; i++) press(view.activeCreature.actionType > command ? LEFT : RIGHT);
        assertEquals(command, view.activeCreature.actionType);
    }

    /** waits for the party's next command, or the end of the fight */
    static void round() {
        frames(3);
        waitFor(() -> view.phase == -70 && view.activeCreature.stats[23] == 1 || view.phase == -15 || view.phase == -10 || view.phase == 40 || view.phase == 120, 30000);
    }

    /** attacks the first monster until the fight is won, then goes through the victory pages back to the map */
    static void win() {
        for (int i = 0; i < 80 && view.phase != -10; i++) {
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
        for (int i = 0; i < 5 && view.bannerFrame != 0; i++) press('5'); // "发现了新的妖兽"
        assertEquals(-10, view.phase);
    }

    static Creature hero() {
        return view.party[1];
    }

    static Object field(String name) {
        return field(view, name);
    }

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

    @Test public void job01_encounterIntroFormationTurnOrder() {
        newGame();
        waitFor(() -> view.phase == -10 && MapScene.sceneState == 0, 15000);
        view.skillTable = new byte[][] {{0, 1}, {1, 1}};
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
        short[][] order = (short[][]) field("spawnPoints");
        for (int i = 1; i < order.length; i++) assertTrue(order[i - 1][2] >= order[i][2]);
        assertEquals(hero().stats[3], order[0][2]);
        round();
        win();
    }

    @Test public void job03_attackTargetDamage() {
        fight(0, 1, 1, 1);
        press('5');
        press(DOWN); // the second monster
        assertEquals(1, hero().targetIndex);
        screenshot("battle-target.png");
        press('5');
        round();
        for (int i = 0; i < 4 && view.phase == -70 && view.enemies[1].stats[10] == view.enemies[1].stats[11]; i++) { // a miss: again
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

    @Test public void job04_magicAndTooLittleMana() {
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
        assertEquals(mana - 5, hero().stats[8]);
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

    /** moves the bag cursor onto item id (attackTable[0] is the item tab) */
    static void pickItem(int id) {
        for (int i = 0; i < 24 && view.attackTable[0][view.cursorRow][0] != id; i++) press(i % 4 == 3 ? DOWN : RIGHT);
        assertEquals(id, view.attackTable[0][view.cursorRow][0]);
    }

    @Test public void job05_itemHealsRevivesOrIsRefused() {
        fight(0, 1);
        view.addItemToBag(0, 2);
        view.addItemToBag(7, 1);
        hero().stats[10] = 10;
        choose(ITEM);
        press('5');
        assertEquals("the bag", 2, view.subState);
        pickItem(0); // 金创药: 25% + 35 life
        screenshot("battle-item.png");
        press('5');
        press('5');
        round();
        assertTrue("healed: " + st(), hero().stats[10] > 10 + 20);
        choose(ITEM);
        press('5');
        pickItem(7); // 还魂丹 on the living hero
        press('5');
        press('5');
        assertTrue(shows("无须使用") || shows("无法使用"));
        press('5');
        press(RSOFT);
        press(RSOFT);
        win();
    }

    @Test public void job06_defendHalvesFleeFailsOrSucceeds() {
        hero().stats[10] = hero().stats[11];
        fight(0, 1);
        choose(DEFEND);
        press('5');
        assertEquals("defending", 7, hero().status);
        round();
        for (int i = 0; i < 12 && view.phase == -70; i++) {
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

    @Test public void job07_autoWith0AndBack() {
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

    @Test public void job08_captureRefusedByLevelThenCaught() {
        view.joinParty(2); // 紫萱 joins: 收妖
        fight(0, 3, 1, 1);
        Creature zi = view.party[0];
        assertEquals("紫萱", zi.name);
        assertSame("the faster one first", zi, view.activeCreature);
        choose(MAGIC);
        press('5');
        assertEquals(9, zi.getSkillId());
        press('5');
        press('5'); // on the level 3 monster
        assertTrue(shows("怪物的级别大于主角，不能捕获"));
        screenshot("battle-capture-level.png");
        press('5');
        int pets = view.petCount;
        view.enemies[1].stats[10] = 1; // beaten down: 98%
        press(DOWN);
        press('5');
        choose(DEFEND); // 凌云
        press('5');
        round();
        for (int i = 0; i < 8 && view.petCount == pets && view.phase == -70; i++) {
            if (view.activeCreature == zi) {
                view.enemies[1].stats[10] = 1; // beaten down: 98%
                choose(MAGIC);
                press('5');
                press('5');
                press(DOWN);
                press('5');
            } else {
                choose(DEFEND);
                press('5');
            }
            round();
        }
        assertEquals("captured", pets + 1, view.petCount);
        assertEquals("赤狐", view.beasts[pets].name);
        assertEquals(-1, view.enemies[1].status);
        win();
        for (int i = 0; i < 5 && view.bannerFrame != 0; i++) press('5');

    }

    @Test public void job11_victoryExpGoldLevelUpCatalog() {
        assertEquals(0, view.discovered[2]);
        hero().stats[22] = (short) (hero().getNeedCards() - 1);
        int level = hero().stats[17], str = hero().stats[0], gold = view.gold;
        fight(2, 1);
        hero().stats[3] = 99;
        for (int i = 0; i < 8 && view.phase == -70; i++) {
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
}

