package PribeNex;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/** The images of the forum page; ImageElement.imageIndex is 1-based into images. */
final class ImageRegistry {
    /**
     * Index 1 is elementAt(0), so a freshly added image's index is images.size() right after
     * addElement.
     */
    static Vector images = new Vector();
    /** drawn for an imageIndex out of range; null draws a 40x40 frame */
    static Image defaultImage;
    /** Integer y offsets of the page's rows */
    static Vector rowOffsets = new Vector();
}
