import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.rules.Timeout;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/** Base of the game tests: the real Sword in MicroEmulator's headless host, in this JVM (one per test class, see pom), driven by keys. */
public abstract class GameHarness {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LSOFT = -6, RSOFT = -7; // digits: press('5')
    public static MainCanvas canvas;
    public static BattleScreen view;
    @Rule public Timeout timeout = Timeout.seconds(300);

    /** Headless forces --rms memory: every JVM starts with an empty record store */
    @BeforeClass public static void startGame() {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "Sword", "--propertiesjad", "target/sword.jad"});
        waitCanvas();
    }

    /** ends the MIDlet as the game's exit does (also fine after it) and starts a new Sword in this JVM: the memory record store survives, the game's static fields keep their values */
    public static void restart() throws Exception {
        Thread loop = null;
        for (Thread t : Thread.getAllStackTraces().keySet())
            for (StackTraceElement e : t.getStackTrace()) if (e.getClassName().equals("MainCanvas") && e.getMethodName().equals("run")) loop = t;
        canvas.midlet.destroyApp(true);
        if (loop != null) loop.join(5000); // its last destroyApp must not hit the new MIDlet
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        waitCanvas();
    }

    private static void waitCanvas() {
        MainCanvas old = canvas;
        waitFor(() -> display() != null && display().getCurrent() instanceof MainCanvas && display().getCurrent() != old, 10000);
        canvas = (MainCanvas) display().getCurrent();
        view = canvas.view;
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess() == null ? null : MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** no music, title, new game, its guided first battle won: map 34 with the player standing still */
    public static void newGame() {
        startNewGame();
        prologue();
        waitFor(() -> canvas.state == 30 && map() != null && map().currentMap == 34 && view.phase == -10 && map().stepProgress >= map().pathLength, 60000);
        frames(10);
    }

    /** no music, title, new game (over a save: yes, erase it): up to the first command of the guided battle (map 34's opening script) */
    public static void startNewGame() {
        waitFor(() -> canvas.state == 9, 15000);
        press(RSOFT);
        waitFor(() -> canvas.state == 60, 30000);
        press('5');
        waitFor(() -> canvas.titleSprite != null && canvas.titleSprite.isDone(), 5000);
        while (view.cursorCol != 1) press(RIGHT); // 新游戏: with a save the cursor starts on 继续游戏
        press('5');
        if (canvas.state == 20) press(LSOFT); // 存储将消除，确定吗?
        waitFor(() -> view.phase == -70 && view.fightPhase == 1, 60000);
    }

    /** on the map with nothing up and the player standing */
    public static boolean mapReady() {
        return canvas.state == 30 && map() != null && view.phase == -10 && view.bannerFrame == 0 && view.linePos < 0 && MapScene.sceneState == 0 && map().stepProgress >= map().pathLength;
    }

    /** where a test of a class that shares one game starts: the map with nothing up. The map's texts and messages are closed with 5,
     *  questions and screens left with the right soft key; a game that doesn't get back there (a test failed in a fight, say) or hasn't begun is restarted into a new game. */
    public static void onMap() throws Exception {
        for (int i = 0; i < 20 && (canvas.state == 30 || canvas.state == 21) && !mapReady(); i++)
            if (view.bannerFrame > 5 || view.phase == -10 && view.linePos >= 0) press('5');
            else if (canvas.state == 30 && (view.bannerFrame == 0 || view.hasPendingList != 0) && MapScene.sceneState != 6) press(RSOFT); // a question: no
            else frames(5);
        if (mapReady()) return;
        if (canvas.state != 9) restart();
        newGame();
    }

    /** plays the guided battle: 5 pages its lines; once the guide is over, 0 (自动战斗) fights on; then the victory pages */
    public static void prologue() {
        for (int i = 0; i < 300 && (view.autoBattle == 1 || view.bannerFrame != 0); i++) {
            boolean hero = view.phase == -70 && view.fightPhase == 0 && view.bannerFrame == 0 && view.activeCreature.stats[23] == 1 && view.scriptIndex >= 13 && view.menuCursor == 0;
            if (hero && view.subState != 0) press(RSOFT); // a list a stray key opened: back to the command ring
            else if (hero) press('0');
            else if (view.fightPhase != 0 || view.bannerFrame > 5 || view.bannerFrame == 0 && view.phase != -70 && view.phase != -10) press('5');
            else frames(1);
        }
    }

    /** the map scene, null outside the world map */
    public static MapScene map() {
        return view.mapScene;
    }

    /** polls c every 20 ms; fails after ms with a screenshot in target/timeout.png */
    public static void waitFor(BooleanSupplier c, long ms) {
        for (long end = System.currentTimeMillis() + ms; !c.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end) {
                try { save("timeout.png"); } catch (AssertionError e) { }
                throw new AssertionError("timed out; " + status());
            }
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    public static String status() {
        return canvas == null ? "no canvas" : "canvas.state=" + canvas.state + " view.phase=" + view.phase + " lastKey=" + MainCanvas.lastKey;
    }

    /** the fight's monsters hit for next to nothing (attack and magic 1): the party lives through it */
    public static void harmless() {
        for (Creature e : view.enemies) e.stats[4] = e.stats[6] = 1;
    }

    /** waits until the game loop has begun n more frames (it stops on an exception: state 9999) */
    public static void frames(int n) {
        for (int i = 0; i < n; i++) {
            long f = canvas.frameStart;
            waitFor(() -> canvas.frameStart != f, 5000);
        }
    }

    /** lets the event thread run everything queued so far (keys go through its queue) */
    public static void sync() {
        CountDownLatch l = new CountDownLatch(1);
        display().getDisplay().callSerially(l::countDown);
        try {
            if (!l.await(5, TimeUnit.SECONDS)) throw new AssertionError("event thread stuck; " + status());
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** a tap: the loop handles keys while MainCanvas.keyHeld, so the key is released once the game cleared it or two frames went by, then 2 frames run */
    public static void press(int key) {
        hold(key, 0);
    }

    /** holds key down for at least n frames (walking repeats while held), then releases it */
    public static void hold(int key, int n) {
        display().keyPressed(key);
        sync();
        for (int i = 0; i < Math.max(n, 2) && (i < n || MainCanvas.keyHeld); i++) frames(1);
        if (display() != null) display().keyReleased(key); // not after the game's exit
        sync();
        frames(2);
    }

    /** lets 2 frames be painted, then saves the 240x320 screen as target/file (PNG) */
    public static void screenshot(String file) {
        frames(2);
        save(file);
    }

    private static void save(String file) {
        try {
            ImageIO.write((java.awt.image.RenderedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage(), "png", new File("target", file));
        } catch (Throwable e) { // a picture for people: its loss fails no test
            e.printStackTrace();
        }
    }

    /** whether text is up: canvas dialog (states 9, 20), menu labels, text box (lines joined), pop-up, bottom message, message banner, map tip */
    public static boolean shows(String text) {
        try {
            Field f = GameView.class.getDeclaredField("msgLines");
            f.setAccessible(true);
            Object[] up = {canvas.state == 9 || canvas.state == 20 ? canvas.message : null, view.menuLabels, view.textLines, view.messageText, view.message,
                view.bannerFrame != 0 ? f.get(view) : null, map() == null ? null : map().tipText};
            for (Object o : up)
                if (o != null && (o instanceof String ? (String) o : String.join(o == view.menuLabels ? "\n" : "", (String[]) o)).contains(text)) return true;
            return false;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
