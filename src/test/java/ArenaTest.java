import static org.junit.Assert.*;

import PribeNex.PlayerInfo;
import PribeNex.PribeNex;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.Headless;

/** The arena (斗兽场) and the forum against the community server stand-in (stubs/arena-server, started as the README says on a free
 *  loopback port; the game reads a test JAD whose PribeNex-Server points at it and whose PribeNex-User names the player):
 *  bob uploads his score and team, then alice, a second identity, plays against him. In order, on one server. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ArenaTest extends GameHarness {
    static final String JAD = "target/arena-test.jad";
    static Process server;
    static int port;

    /** shadows GameHarness.startGame: server first, then the game as player "alice" */
    @BeforeClass public static void startGame() {
        try {
            // Binding port 0 on loopback picks a free port. The socket is closed at once so the
            // server can bind it.
            try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) { port = s.getLocalPort(); }
            // Launches the stub as a single source file with this JVM. Its output is appended to a
            // log.
            server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/arena-server/ArenaServer.java", "" + port)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/arena-server.log"))).start();
            // Written after the port is known, because the JAD embeds it.
            player("alice");
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        // Waits up to 30 s until the server accepts connections.
        waitFor(() -> { try (Socket c = new Socket(InetAddress.getLoopbackAddress(), port)) { return true; } catch (IOException e) { return false; } }, 30000);
        System.setProperty("java.awt.headless", "true");
        // The emulator runs headless with a 240x320 screen, reading the test JAD.
        Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "Sword", "--propertiesjad", JAD});
        waitFor(() -> display() != null && display().getCurrent() instanceof MainCanvas, 10000);
        canvas = (MainCanvas) display().getCurrent();
        view = canvas.view;
    }

    @AfterClass public static void stopServer() {
        server.destroy();
    }

    /** the JAD the next start or restart() reads: the build's, with the server on port and PribeNex-User name */
    static void player(String name) throws IOException {
        String jad = new String(Files.readAllBytes(Paths.get("target/sword.jad")), "UTF-8")
            .replaceAll("PribeNex-Server: .*", "PribeNex-Server: http://127.0.0.1:" + port + "/\nPribeNex-User: " + name);
        Files.write(Paths.get(JAD), jad.getBytes("UTF-8"));
    }

    /** from the start (music question) to the title menu */
    static void toTitle() {
        // State 9 is the music question; the left soft key answers it.
        waitFor(() -> canvas.state == 9, 10000);
        press(LSOFT);
        waitFor(() -> canvas.state == 60, 30000);
    }

    /** from the start to the world map: music question, title menu, the game's start */
    static void toMap() {
        toTitle();
        // Presses select at most 20 times, stopping once the title menu (state 60) is left.
        for (int i = 0; i < 20 && canvas.state == 60; i++) press(SELECT);
        waitFor(() -> map() != null && canvas.state != 21, 30000);
        frames(20);
        prologue(); // a new game's guided battle
    }

    /** closes the message box (showMessage) if one is up */
    static void dismiss() {
        frames(8);
        // At most 5 presses, so a box that never closes cannot hang the test.
        for (int i = 0; i < 5 && view.bannerFrame != 0; i++) { press(SELECT); frames(8); }
    }

    /** where a test in the arena starts: its list, opened from the map and loaded */
    static void list() {
        MenuTest.menu(4, 0);
        waitList();
    }

    static ForumArenaScreen arena() {
        return view.arenaScreen;
    }

    static PribeNex forum() {
        return arena().forumClient;
    }

    static void waitForum(boolean shown) {
        // Both must agree: the displayed screen, and the client's own forum flag.
        waitFor(() -> display().getCurrent() == (shown ? forum() : canvas) && forum().isInForumBBS() == shown, 10000);
        if (!shown) {
            // Coming back from the forum leaves the canvas paused in state 98. Pressing 0 resumes
            // it.
            assertEquals(98, canvas.state); // paused while hidden: 0 resumes
            press('0');
        }
    }

    /** the arena list up and loaded */
    static void waitList() {
        waitFor(() -> arena().phase == 0 && arena().playersLoaded && view.phase == -127, 15000);
    }

    static PlayerInfo row(String nick) {
        for (PlayerInfo p : arena().playerList) if (p.nickName.equals(nick)) return p;
        throw new AssertionError(nick + " not listed");
    }

    /** in the list: picks bob, then 挑战 and the first beast for the first slot; the setup screen is up */
    static void challengeBob() {
        dismiss();
        // At most 5 rows down looking for bob. There are two players.
        for (int i = 0; i < 5 && !arena().playerList[view.cursorRow].nickName.equals("bob"); i++) press(DOWN);
        press(SELECT);
        press(DOWN);
        press(SELECT);
        assertEquals(3, arena().phase);
        press(SELECT);
        assertEquals(45, view.phase); // the beast picker
        press(LSOFT);
        assertEquals(1, arena().selectedCount);
    }

    /** the left soft key starts the fight; waits for the first command */
    static void fight() {
        press(LSOFT);
        waitFor(() -> view.phase == -70 && view.actionKey == -127, 15000);
        frames(10);
    }

    /** attacks with the command ring's current command until the fight ends in phase end */
    static void attackUntil(int end) {
        for (int i = 0; i < 20 && view.phase != end; i++) {
            waitFor(() -> view.phase == end || view.phase == -70 && view.subState == 0, 15000);
            if (view.phase != end) { press(SELECT); press(SELECT); frames(30); }
        }
        assertEquals(end, view.phase);
    }

    @Test public void a_forumFromTitle() {
        toTitle();
        for (int i = 0; i < 8 && view.cursorCol != 5; i++) press(RIGHT);
        assertEquals("论坛PK", view.menuLabels[5]);
        press(SELECT);
        waitForum(true);
        screenshot("arena-forum-title.png");
        press(RSOFT);
        waitForum(false);
        assertEquals(60, canvas.state);
    }

    @Test public void b_uploadScoreAndAchievement() throws Exception {
        // The JAD is rewritten before restart() so the new start reads bob as the user.
        player("bob");
        restart();
        toMap();
        // A caught beast gives bob a team to upload.
        view.catchPet(0, 5, 1);
        dismiss();
        MenuTest.menu(4, 2);
        assertTrue(arena().dialogText.contains("是否立刻上传您的积分"));
        press(LSOFT);
        waitFor(() -> arena().uploadSucceeded && arena().uploadResult == 2, 5000);
        screenshot("arena-upload.png");
        press(LSOFT);
        assertTrue(shows("在斗兽场比武能获得更多积分"));
        dismiss();
        arena().rewardCoins = 5000; // as the map script at the end of the story does (op 59)
        arena().pendingState = 1;
        int gold = view.gold;
        MenuTest.menu(4, 2);
        assertTrue(arena().dialogText.contains("恭喜您获得最终成就“控妖仙师”"));
        press(LSOFT);
        waitFor(() -> arena().uploadSucceeded && arena().uploadResult == 2, 5000);
        assertEquals(gold + 5000, view.gold);
        // After the achievement upload, the pending state moves to 4, so the menu asks about the
        // score again.
        assertEquals(4, arena().pendingState); // uploaded: the menu offers the score again
        press(LSOFT);
        dismiss();
        MenuTest.menu(4, 2);
        assertTrue(arena().dialogText.contains("是否立刻上传您的积分"));
        press(RSOFT);
    }

    @Test public void c_forumFromMenu() throws Exception {
        player("alice");
        restart();
        toMap();
        view.catchPet(0, 5, 1);
        dismiss();
        view.catchPet(1, 5, 1);
        dismiss();
        MenuTest.menu(4, 1);
        waitForum(true);
        // Both bob and alice are on the server by now.
        waitFor(() -> forum().getPlayersInfo().length == 2, 5000);
        screenshot("arena-forum-menu.png");
        press(RSOFT);
        waitForum(false);
        // Back on the menu entry that opened the forum: column 4, row 1.
        waitFor(() -> view.phase == 99 && arena().phase == 0, 5000); // own info fetched on return: nothing pending
        assertEquals(4, view.cursorCol);
        assertEquals(1, view.cursorRow);
    }

    @Test public void d_playerListRefresh() {
        list();
        assertEquals("bob", arena().playerList[0].nickName); // best score first
        assertEquals(0, row("alice").score);
        screenshot("arena-list.png");
        press(RSOFT);
        dismiss();
        MenuTest.menu(4, 2);
        press(LSOFT);
        waitFor(() -> arena().uploadResult == 2, 5000);
        press(LSOFT);
        dismiss();
        list();
        // Reopening keeps the cached list. Only 0 reloads it from the server.
        assertEquals(0, row("alice").score); // the list already loaded
        press('0');
        waitList();
        assertTrue(row("alice").score > 0);
    }

    @Test public void e_playerDetails() {
        list();
        for (int i = 0; i < 5 && !arena().playerList[view.cursorRow].nickName.equals("bob"); i++) press(DOWN);
        press(SELECT);
        press(SELECT);
        assertEquals(2, arena().phase);
        assertEquals("bob", arena().opponentName);
        assertEquals("0", arena().winRecord);
        assertEquals("0", arena().lossRecord);
        assertEquals(1, arena().petStats[arena().selectedIndex][2]); // his one beast, in the list
        screenshot("arena-details.png");
        press(RSOFT);
        press(RSOFT);
        assertEquals(0, arena().phase);
    }

    @Test public void f_chooseBeastsWithinRank() {
        list();
        challengeBob();
        assertNotNull(arena().teamPets[0]);
        assertEquals(1, arena().maxSelect); // rank below 10: one beast
        press(RIGHT);
        press(SELECT);
        assertTrue(shows("您现在的排行榜等级不足10级，不能控制更多的妖兽参战。"));
        frames(6);
        screenshot("arena-setup.png");
        dismiss();
        assertNull(arena().teamPets[1]);
    }

    @Test public void g_fightWinUpload() {
        // The reward is computed before the fight from the challenger's level: level * 10 + 100.
        int gold = view.gold, coins = arena().levelForScore(arena().challenger.score) * 10 + 100;
        assertFalse(view.findSlotWithCount(9, 1));
        list();
        challengeBob();
        fight();
        // Each enemy's life is set to 1.
        for (Creature c : view.enemies) c.stats[10] = 1; // shortcut: one hit ends it
        attackUntil(-15);
        waitFor(() -> arena().ratingDone, 5000);
        arena().hasImmortalPill = true; // the 30% chance, made sure
        screenshot("arena-win.png");
        press(SELECT);
        press(SELECT);
        waitFor(() -> view.phase == -127 && arena().phase == 0, 5000);
        assertEquals(gold + coins, view.gold);
        assertTrue(view.findSlotWithCount(9, 1)); // 仙寿丹
        press('0');
        waitList();
        // After alice's win, her first field and bob's second are 1.
        assertEquals("1&0&0", row("alice").dataKey);
        assertEquals("0&1&0", row("bob").dataKey);
    }

    @Test public void h_fightLose() {
        int gold = view.gold;
        list();
        challengeBob();
        fight();
        for (Creature c : view.party) c.stats[10] = 1;
        for (Creature c : view.enemies) c.stats[10] = 30000;
        attackUntil(40);
        screenshot("arena-lose.png");
        press(RSOFT);
        waitList();
        assertEquals(gold, view.gold);
        // The loss leaves bob's record as it was after g.
        assertEquals("0&1&0", row("bob").dataKey);
    }

    @Test public void i_flee() {
        list();
        challengeBob();
        fight();
        for (int i = 0; i < 8 && view.activeCreature.actionType != 4; i++) press(RIGHT);
        press(SELECT);
        assertTrue(view.awaitingInput);
        assertTrue(arena().bbsNotice.startsWith("逃跑将视为放弃挑战"));
        screenshot("arena-flee.png");
        press(SELECT);
        // Fleeing ends the arena fight on the map.
        waitFor(() -> view.actionKey == -10 && map() != null, 5000);
        screenshot("arena-fled.png");
    }

    @Test public void j_forumChallengeTakenUpOnReturn() {
        dismiss();
        MenuTest.menu(4, 1);
        waitForum(true);
        // Her win puts her first on the forum list.
        waitFor(() -> forum().getPlayersInfo()[0].nickName.equals("alice"), 5000); // she has won: first
        press(DOWN);
        press(LSOFT);
        waitFor(() -> forum().getUserInfo() != null && forum().getUserInfo().status == 1, 5000);
        screenshot("arena-forum-challenge.png");
        press(RSOFT);
        waitForum(false);
        waitFor(() -> view.awaitingInput, 5000);
        assertEquals("您对bob发起的挑战还未结束，是否立刻开始？", arena().bbsNotice);
        press(SELECT);
        assertEquals(3, arena().phase);
        assertEquals("bob", arena().challenger.nickName);
        screenshot("arena-forum-setup.png");
    }

    @Test public void k_serverDown() throws Exception {
        list();
        // The server is killed and waited for before the reload. k runs after every test that
        // needs it.
        server.destroy();
        server.waitFor();
        press('0');
        waitFor(() -> shows("网络繁忙"), 15000);
        screenshot("arena-busy.png");
    }

    /** the rules the arena rests on: beasts allowed per rank, rating points for a win, levels and titles by score */
    @Test public void l_rules() {
        ForumArenaScreen a = arena();
        a.maxSelect = 1;
        // {rank, beasts allowed}: below 10 gives 1, 10..19 gives 2, 20 and up gives 3.
        int[][] tierMax = {{9, 1}, {10, 2}, {19, 2}, {20, 3}, {60, 3}};
        for (int[] t : tierMax) {
            a.rankTier = (byte) t[0];
            a.updateTierThreshold();
            assertEquals("rank " + t[0], t[1], a.maxSelect);
        }
        assertEquals(1, a.levelForScore(0));
        assertEquals(1, a.levelForScore(a.experienceForLevel((byte) 2) - 1));
        assertEquals(2, a.levelForScore(a.experienceForLevel((byte) 2)));
        assertEquals(60, a.levelForScore(1000000));
        a.challenger = new PlayerInfo();
        a.challenger.score = a.experienceForLevel((byte) 12); // level 12
        // Integer division: rank 2 against level 12 is a gap of 10, so 10 / (10 / 5 + 1) * 10 = 10
        // / 3 * 10 = 30.
        int[][] tierDelta = {{10, 170}, {14, 178}, {7, 50}, {2, 30}, {30, 20}, {60, 0}}; // gap < 5: 150 + 2 * tier; else 10 / (gap / 5 + 1) * 10
        for (int[] t : tierDelta) {
            a.rankTier = (byte) t[0];
            assertEquals("rank " + t[0], t[1], a.computeRatingDelta());
        }
        assertEquals("元道道玄", a.titleForScore(0));
        assertEquals("都天真人", a.titleForScore(a.experienceForLevel((byte) 15)));
        assertEquals("玄天妙法天尊", a.titleForScore(1000000));
    }
}
