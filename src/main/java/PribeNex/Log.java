package PribeNex;

import javax.microedition.lcdui.Font;

final class Log {
    /** the font the forum page is drawn with */
    static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

    /**
     * Goes to standard output only; the user sees nothing.
     */
    static void debug(String tag, String msg) {
        System.out.println(tag + ": " + msg);
    }
}
