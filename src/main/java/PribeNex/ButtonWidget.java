/*
 * A focusable button (kind 2) that is drawn as a rounded, filled box with centred text. It also
 * gathers from a list the ButtonItem entries whose parentId matches its own parent id.
 */
package PribeNex;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

final class ButtonWidget extends UiElement {
    private String m_Text;
    Vector children;
    int parent = -1;

    /**
     * The height is one font line and the width starts at 48 px; setText can only widen it.
     */
    ButtonWidget(int i, int j, int k, ClientInfo clientinfo) {
        super(true, i, j, k, (byte) 2);
        height = Log.font.getHeight();
        width = 48;
    }

    final void setText(String s) {
        m_Text = s;
        // Widens the box to fit the text and never shrinks it, so a short label keeps the 48 px
        // minimum.
        int i = Log.font.stringWidth(m_Text);
        if(width < i) {
            width = i;
        }
    }

    /**
     * Replaces any earlier children list; with parent left at -1, only items whose parentId is -1
     * match.
     */
    final void collectChildren(Vector vector) {
        children = new Vector();
        for (int i = 0; i < vector.size(); i++) {
            if(((ButtonItem)vector.elementAt(i)).parentId == parent) {
                children.addElement((ButtonItem)vector.elementAt(i));
            }
        }
    }

    /**
     * i is the y position to draw at, and the button shows as focused when its focusIndex equals
     * focusButton.
     */
    final void paint(int i, int focusButton, Graphics g) {
        if (focusIndex == focusButton) {
            Theme.fillBox(g, x, i, width, height, Theme.focusedFill);
            g.setColor(0x013b61);
            g.drawRoundRect(x, i, width, height, 3, 3);
            g.setColor(Theme.focusedTextColor);
        } else {
            Theme.fillBox(g, x, i, width, height, Theme.normalFill);
            g.setColor(Theme.borderColor);
            g.setColor(0x013b61);
            g.drawRoundRect(x, i, width, height, 3, 3);
            g.setColor(Theme.textColor);
        }
        if (m_Text != null) {
            // Anchor 0x11 is HCENTER | TOP, so the text is centred on x + width / 2, one pixel
            // below the top edge.
            g.drawString(m_Text, x + (width >> 1), i + 1, 0x11);
        }
    }
}
