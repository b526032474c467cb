/*
 * Draws an image element (kind 5) from ImageRegistry. It aligns the image horizontally on the
 * screen and vertically inside its row, and draws a focus or underline highlight when enabled.
 */
package PribeNex;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class ImageElement extends UiElement {
    ImageElement(boolean flag, int i, int j, int k) {
        super(flag, i, j, k, (byte) 5);
    }

    final void paint(int i, int j, Graphics g) {
        Image img = null;
        // imageIndex is 1-based
        if(imageIndex > 0 && imageIndex <= ImageRegistry.images.size()) {
            img = (Image) ImageRegistry.images.elementAt(imageIndex - 1);
        } else {
            img = ImageRegistry.defaultImage;
        }
        // 2: centred, 3: right-aligned
        switch (horizontalAlign) {
            case 2:
                // x is recomputed on each paint. Example: screen 240 and width 40 give a centred x
                // of 100, and 192 when right-aligned with the 8 px margin.
                x = (Theme.screenWidth - width) >> 1;
                break;
            case 3:
                x = (Theme.screenWidth - width - 8);
                break;
            default:
                break;
        }
        int actualHeight = height;
        // The row height is the gap between this element's row offset and the next one; the last
        // row uses the element's own height.
        if (index < ImageRegistry.rowOffsets.size() - 1) {
            actualHeight = ((Integer) ImageRegistry.rowOffsets.elementAt(index + 1)).intValue()
                    - ((Integer) ImageRegistry.rowOffsets.elementAt(index)).intValue();
        }
        // 2: middle, 3: bottom
        switch (verticalAlign) {
            case 2:
                // Example: a 60 px row with a 40 px image moves it down (60 - 40 - 2) >> 1 = 9 px.
                i += (actualHeight - height - 2) >> 1;
                break;
            case 3:
                i += (actualHeight - height);
                break;
            default:
                break;
        }
        if (hasHighlight) {
            g.setColor(Theme.highlightColor);
            // When focused, a filled box 1 px larger on each side is drawn behind the image;
            // otherwise a line is drawn 1 px under it.
            if (focusIndex == j) {
                g.fillRect(x - 1, i - 1, width + 2, height + 2);
            } else {
                g.drawLine(x, i + height + 1, x + width, i + height + 1);
            }
        }
        if(img != null) {
            g.drawImage(img, x, i, Graphics.TOP |Graphics.LEFT);
        } else {
            // With no image, a 40 x 40 outline marks the spot.
            g.drawRect(x, i, 40, 40);
        }
    }

    int imageIndex;
    int horizontalAlign;
    int verticalAlign;
}
