// Stands in for the Nokia UI API (com.nokia.mid.ui), which no registry serves.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/** Only the members the game calls, done with plain MIDP 2.0 Graphics. */
public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 0x2000;
    public static final int FLIP_VERTICAL = 0x4000;

    private final Graphics g;

    public DirectGraphics(Graphics g) {
        this.g = g;
    }

    /** Draws img flipped as manipulation says; the anchor applies to the flipped image. */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        boolean h = (manipulation & FLIP_HORIZONTAL) != 0;
        boolean v = (manipulation & FLIP_VERTICAL) != 0;
        // Rotations are ignored here; Nokia's also rotates by 90, 180 or 270.
        int t = h && v ? Sprite.TRANS_ROT180
              : h ? Sprite.TRANS_MIRROR
              : v ? Sprite.TRANS_MIRROR_ROT180
              : Sprite.TRANS_NONE;
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), t, x, y, anchor);
    }

    /** Plain MIDP fills can't blend, so the alpha byte is dropped: the colour is drawn opaque. */
    public void setARGBColor(int argb) {
        g.setColor(argb & 0xFFFFFF);
    }
}
