import static org.junit.Assert.*;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;

/** The start and the title screen, in order in one game: the logo, the music question, the loading bar, then the title's entries. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest extends GameHarness {
    /** URLs the game asked the phone to open (MicroEmulator's headless host reports platformRequest as an info message) */
    static final List<String> opened = new CopyOnWriteArrayList<>();
    static { Message.addListener((level, title, text, t) -> { if (text.contains("URL: ")) opened.add(text.substring(text.indexOf("URL: ") + 5)); }); }

    static int sub() throws Exception { // the title's page: 0 menu, 3 help, 4 about, 6 more, 7 promotions
        // subState is private, so it is read by reflection.
        java.lang.reflect.Field f = MainCanvas.class.getDeclaredField("subState");
        f.setAccessible(true);
        return f.getInt(canvas);
    }

    /** each test from the title's menu once it is up: a page an earlier test left open is closed with the right soft key */
    @Before public void titleMenu() throws Exception {
        // Only on the title, and at most three presses, so a page that ignores the key can't loop
        // forever.
        for (int i = 0; i < 3 && canvas.state == 60 && sub() != 0; i++) press(RSOFT);
    }

    /** on the title menu with entry i selected, moving with right */
    static void select(int i) {
        while (view.cursorCol != i) press(RIGHT);
    }

    @Test public void t1_logoMusicQuestionLoadingTitle() {
        // Waits for a drawn frame of the logo.
        waitFor(() -> canvas.state == 0 && canvas.animFrame > 0, 5000);
        screenshot("start-logo.png");
        waitFor(() -> canvas.state == 9, 10000);
        assertTrue(shows("是否开始音乐?"));
        screenshot("start-music.png");
        Set<Integer> seen = ConcurrentHashMap.newKeySet(); // loading (state 10) may be brief: sample every state until the title
        // Spins with no sleep so a brief state is caught; the 30 s cap ends the thread if the
        // title never comes.
        Thread sampler = new Thread(() -> { for (long end = System.currentTimeMillis() + 30000; canvas.state != 60 && System.currentTimeMillis() < end; ) seen.add(canvas.state); });
        sampler.start();
        // Yes to music: t4 expects it to be playing.
        press(LSOFT);
        waitFor(() -> canvas.state == 60, 30000);
        assertTrue("loading bar shown", seen.contains(10));
        assertEquals(8, view.menuLabels.length);
        assertEquals("More Games", view.menuLabels[6]); // the JAD's GameCenterName
        screenshot("start-title.png");
    }

    @Test public void t2_titleMenuLeftRight() {
        // Relies on t1 leaving the game on the title's prompt.
        press('5'); // "按5键继续", then the title animation runs
        waitFor(() -> canvas.titleSprite.isDone(), 5000);
        assertEquals("no save: the cursor starts on new game", 1, view.cursorCol);
        press(RIGHT);
        assertEquals(2, view.cursorCol);
        screenshot("start-menu-sound.png");
        press(LEFT);
        press(LEFT);
        press(LEFT);
        // Cursor 2, then three lefts: 1, 0, then a wrap to 7.
        assertEquals("wraps to exit", 7, view.cursorCol);
        assertEquals("退出", view.menuLabels[view.cursorCol]);
        screenshot("start-menu-exit.png");
        press(RIGHT);
        assertEquals(0, view.cursorCol);
        byte phase = view.phase;
        view.phase = -125; // 2 stays a digit: its release ends the hold
        // Straight to the canvas rather than press(), to check that the held flag clears on
        // release.
        canvas.keyPressed('2');
        canvas.keyReleased('2');
        assertFalse(MainCanvas.keyHeld);
        view.phase = phase;
    }

    @Test public void t4_soundEntryTogglesMusic() {
        select(2);
        assertTrue("music on (answered yes)", canvas.sound.isPlaying());
        press('5');
        // The label is rewritten in place in the shared table; the next press flips it back.
        assertEquals("声音：关", ResourceTable.menuEntries[4][5]);
        assertFalse(canvas.sound.isPlaying());
        screenshot("start-sound-off.png");
        press('5');
        assertEquals("声音：开", ResourceTable.menuEntries[4][5]);
        assertTrue(canvas.sound.isPlaying());
    }

    @Test public void t5_helpAndAboutPagedAndBack() throws Exception {
        select(3);
        press('5');
        assertEquals(3, sub());
        assertTrue(shows("操作"));
        screenshot("start-help.png");
        assertTrue("help has pages", canvas.pageCount > 1);
        press(DOWN);
        assertEquals(1, canvas.pageIndex);
        screenshot("start-help-2.png");
        press(UP);
        assertEquals(0, canvas.pageIndex);
        press(LEFT);
        assertEquals("wraps to the last page", canvas.pageCount - 1, canvas.pageIndex);
        press(RSOFT);
        assertEquals(0, sub());
        select(4);
        press('5');
        assertEquals(4, sub());
        assertTrue(shows("版本"));
        screenshot("start-about.png");
        press(RIGHT);
        // Right also turns a page; with a single page the index stays 0.
        assertEquals(canvas.pageCount > 1 ? 1 : 0, canvas.pageIndex);
        press(RSOFT);
        assertEquals(0, sub());
        assertEquals(60, canvas.state);
    }

    @Test public void t6_promotionsPage() throws Exception {
        // The right soft key on the title menu opens the promotions page (7).
        press(RSOFT);
        assertEquals(7, sub());
        assertEquals(0, canvas.promoIndex);
        screenshot("start-promo.png");
        press(RIGHT);
        press(RIGHT);
        assertEquals(2, canvas.promoIndex);
        press(RIGHT);
        // Three promotions: a third right wraps from 2 to 0.
        assertEquals(0, canvas.promoIndex);
        press(LEFT);
        assertEquals(2, canvas.promoIndex);
        // Cleared first so only the URL of this press is checked.
        opened.clear();
        press(LSOFT);
        waitFor(() -> !opened.isEmpty(), 5000);
        assertEquals("http://127.0.0.1:8080/tj3", opened.get(0));
        press(RSOFT);
        assertEquals(0, sub());
        assertEquals(60, canvas.state);
    }

    @Test public void t7_moreGamesAndExit() throws Exception {
        select(6);
        press('5');
        assertEquals(6, sub());
        screenshot("start-more.png");
        opened.clear();
        press(LSOFT);
        waitFor(() -> !opened.isEmpty(), 5000);
        assertEquals("http://127.0.0.1:8080/more", opened.get(0));
        press(RSOFT);
        assertEquals(0, sub());
        select(7);
        // keyPressed only: the exit may end the game before a release could be sent.
        display().keyPressed('5');
        waitFor(() -> canvas.quit, 5000);
        if (display() != null) display().keyReleased('5'); // the game may be gone already
        // the game loop ends and the MIDlet is gone
        waitFor(() -> display() == null || display().getCurrent() != canvas, 5000);
    }
}
