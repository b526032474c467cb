package PribeNex;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/** Colours of the forum page, and the arguments every request carries. */
final class Theme {
    static int screenWidth = 240;
    static int focusedFill = 0x2f7fbf;
    static int normalFill = 0xd8e8f4;
    static int borderColor = 0x013b61;
    static int focusedTextColor = 0xffffff;
    static int textColor = 0x000000;
    static int highlightColor = 0xffc040;
    /** name -> value sent with every request (the player's identity: user, nick) */
    static Hashtable savedArgs = new Hashtable();

    static void fillBox(Graphics g, int x, int y, int w, int h, int fill) {
        g.setColor(fill);
        g.fillRoundRect(x, y, w, h, 3, 3);
    }
}
