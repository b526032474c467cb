/*
 * Holds the settings for one request and builds its parameter table. fillParams fills params from
 * saved arguments, the button argument and, for button elements, the button's child items.
 */
package PribeNex;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

final class RequestParams {
    boolean enabled = false;
    byte type = 0;
    boolean visible = false;
    int size = 0;
    String title = "";
    String url = "";
    String label = "";
    int refKey = -1;
    String buttonArg = "";
    Vector keys;
    short version = 1;

    int width = 0;
    int scale = 1;
    int anchor = -1;
    int minWidth = -1;
    int parent = -1;
    int spacing = 0;
    int padding = 0;
    int borderWidth = 0;
    int margin = 0;
    int rowSpan = 0;
    int colSpan = 0;
    int weight = 1;
    int color = 0xff000000;
    int imageId = -1;
    int iconId = -1;

    UiElement element = null;
    Hashtable params = null;
    String action = "";
    String prefix = "";
    String suffix = "";

    /**
     * params is never cleared, so entries from earlier calls stay unless the same key is written
     * again; later puts overwrite earlier ones.
     */
    public final void fillParams() {
        if (params == null) {
            params = new Hashtable();
        }
        if (keys == null) {
            keys = new Vector();
        }
        for (Enumeration e = keys.elements(); e.hasMoreElements(); ) {
            String n = (String)e.nextElement();
            // A key with no saved argument is sent as an empty string.
            params.put(n,
                    Theme.savedArgs.containsKey(n) ? ((String) Theme.savedArgs.get(n)) : "");
        }
        if(!buttonArg.equals("")) {
            params.put("ba", buttonArg);
        }
        // Type 2 requires element to be a ButtonWidget whose collectChildren has already run;
        // otherwise children is null.
        if(type == 2 && element != null) {
            ButtonWidget button = (ButtonWidget) element;
            int i = 0;
            for(; i < button.children.size(); i++) {
                ButtonItem item = (ButtonItem)button.children.elementAt(i);
                Log.debug("mar", "Button request data = " + item.value);
                params.put(item.name, item.value);
            }
        }
    }
}
