package PribeNex;

import javax.microedition.lcdui.Graphics;

public abstract class UiElement {
    /**
     * Position in this array is the tag index. For example, 2 "button" matches ButtonWidget's kind
     * 2, and 5 "pic" matches ImageElement's kind 5.
     */
    static final String tagNames[] = {
            "text", "txtinput", "button", "savearg", "newline", "pic",
            "title", "bg", "info", "location", "prover",
            "ver", "vsturl", "cmd", "retid", "subretid", "nm",
            "partline", "blank", "cache"
    };
    /**
     * k is not used.
     */
    protected UiElement(boolean highlight, int focus, int tagIndex, int k, byte type) {
        try {
            hasHighlight = highlight;
            focusIndex = focus;
            index = tagIndex;
            kind = type;
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }

    /**
     * y is the screen row to draw at. An element draws as focused when the passed focusIndex
     * equals its own.
     */
    abstract void paint(int y, int focusIndex, Graphics graphics);

    boolean hasHighlight;
    int focusIndex = -1; //not focusable
    // Tag's index
    int index;
    // Horizontal start position of tag
    int x;
    // Vertical start position of tag
    int y;
    // Width of tag
    int width;
    // Height of tag
    int height;
    // Type of tag
    byte kind;

}
