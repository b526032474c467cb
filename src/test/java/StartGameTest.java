import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** From the title into the game: new game and continue reach the first map; the pause when the screen is hidden. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartGameTest extends GameHarness {
    /** answers the music question with no and gets past "按5键继续" to the title menu */
    static void title() {
        // State 9 is the music question; the right soft key answers no, and state 60 is the title.
        waitFor(() -> canvas.state == 9, 15000);
        press(RSOFT);
        waitFor(() -> canvas.state == 60, 30000);
        press('5');
        waitFor(() -> canvas.titleSprite != null && canvas.titleSprite.isDone(), 5000);
    }

    /**
     * State 30 is play. Both a new game and a continued game start on map 34.
     */
    static void firstMap() {
        waitFor(() -> canvas.state == 30 && map() != null, 60000);
        assertEquals(34, map().currentMap);
    }

    @Test public void t3_newGameContinueAndNewGameOverASave() throws Exception {
        title();
        // Holds only while no save exists, so t3 must run before anything saves.
        assertEquals("no save: the cursor starts on new game", 1, view.cursorCol);
        press('5');
        assertFalse("no question without a save", shows("存储将消除"));
        firstMap();
        screenshot("start-first-map.png");
        waitFor(() -> view.fightPhase == 1, 10000); // the guided battle
        prologue();
        // 777 marks the save, so a continued game can be told from a new one.
        view.gold = 777;
        view.phase = 100; // the save the system menu's confirmation starts: "存储中,请稍候", saved by the game loop
        // Phase leaves 100 once the game loop has written the save.
        waitFor(() -> view.phase != 100, 5000);

        // The save outlives the restart; only the erase below removes it.
        restart();
        title();
        assertEquals("a save: the cursor starts on continue", 0, view.cursorCol);
        press('5');
        firstMap();
        assertEquals("continued from the save", 777, view.gold);

        restart();
        title();
        // From continue (0) to new game (1).
        press(RIGHT);
        press('5');
        assertTrue(shows("存储将消除，确定吗?"));
        screenshot("start-erase-question.png");
        press(RSOFT); // no: back to the title, the save kept
        assertEquals(60, canvas.state);
        assertNull(map());
        press(RIGHT);
        press('5');
        press(LSOFT); // yes: the save is erased
        firstMap();
        assertEquals("a new game", 0, view.gold);
    }

    @Test public void t8_pauseWhenHiddenResumeWith0() throws Exception {
        // Name order runs t8 after t3; run alone, onMap gets into the game first.
        if (canvas.state != 30) onMap(); // in the game, as t3 leaves it
        display().setCurrent(new Form("call")); // the phone takes the screen: hideNotify, then pauseApp
        MIDletBridge.getMIDletAccess().pauseApp();
        display().setCurrent(canvas);
        // 98 is the pause screen.
        waitFor(() -> canvas.state == 98, 5000);
        screenshot("start-paused.png");
        press('5');
        assertEquals("only 0 resumes", 98, canvas.state);
        press('0');
        assertEquals(30, canvas.state);
        assertNotNull(map());
        screenshot("start-resumed.png");
    }
}
