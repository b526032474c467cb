/*
 * A MIDlet whose first startApp builds, shows and starts MainCanvas; pauseApp pauses it, and
 * destroyApp sets quit and pauses it before calling notifyDestroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Sword extends MIDlet {
    private MainCanvas canvas;

    protected void startApp() {
        if (canvas == null) {
            canvas = new MainCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
            canvas.start();
        }
    }

    protected void pauseApp() {
        canvas.pause();
    }

    public void destroyApp(boolean unconditional) {
        if (canvas != null) {
            canvas.quit = true;
            canvas.pause();
        }
        notifyDestroyed();
    }

    /** opens the game centre's address (JAD GameCenterUrl); i = 0 is the only entry */
    public final void wap(int i) {
        wap(getAppProperty("GameCenterUrl"));
    }

    public final void wap(String url) {
        try {
            // A true result means the platform requires the MIDlet to exit before opening the
            // address.
            if (platformRequest(url)) {
                destroyApp(true);
            }
        } catch (Exception e) {
        }
    }
}
