package PribeNex;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The game community ("PribeNex"): the arena's data on its server, and the forum (BBS) page.
 * Requests go one at a time through HttpCommunicator; each answer is handed to the
 * InfoListener as notifyInfo(type) (1 upload, 2 own info, 3 opponent, 4 player list),
 * after getServerRespone() and the matching getter are set.
 *
 * JAD properties:
 *   PribeNex-Server  the server's URL, e.g. http://127.0.0.1:8077/ (unset: every request fails)
 *   PribeNex-Proxy   host:port of a WAP gateway to try when a direct connect fails (unset: none)
 *   PribeNex-User    this player's name, also his nickname (unset: an id made once and kept
 *                    in the record store "PribeNex"; the server names him "玩家<uid>")
 *
 * Wire format (the server is stubs/arena-server/ArenaServer.java):
 *   request: POST to PribeNex-Server, body op=OP&user=ID[&nick=NAME]&ARGS,
 *            names and values UTF-8 and %-encoded
 *   answer:  text/plain, UTF-8, lines split by '\n':
 *            line 1 the code: "0" done, "-1" failed (unknown user, no such player, nothing pending)
 *            line 2 a message for the user (may be empty)
 *            then one record a line, fields split by '|':
 *   op=user                       logs in (the server makes the player on first sight)
 *                                 -> uid|nickName|sex|score|win|lost|status   (status 1: a challenge pending)
 *   op=opp                        -> uid|nickName|sex|score|dataKey|dataValue  of the pending challenge
 *   op=list&type=T&count=N&page=P -> N rows uid|nickName|sex|score|dataKey|dataValue, best score first
 *   op=upload&score=&opp=&oppScore=&kind=&key=&value=&extra=   -> no record; opp != 0 counts a win
 *   op=challenge&opp=UID          -> no record; makes UID this player's pending challenge
 */
public final class PribeNex extends Canvas {
    private final Display display;
    private final Canvas gameCanvas;
    private final int leftSoftKey;
    private final int rightSoftKey;
    private final String server;
    private final HttpCommunicator communicator = new HttpCommunicator(0);
    private String serverResponse[] = {"", ""};
    private UserInfo userInfo;
    private OppUserInfo oppUserInfo;
    private PlayerInfo playersInfo[] = new PlayerInfo[0];

    // the forum page
    private boolean inForumBBS;
    private final int screenHeight;
    private final ImageElement banner = new ImageElement(false, -1, 0, 0);
    private Vector buttons = new Vector();
    private int focus;
    private String notice = "";

    /** gameId, areaId and extra named the game's board on the original community; unused here. */
    public PribeNex(MIDlet midlet, Display display, Canvas gameCanvas, int leftSoftKey, int rightSoftKey,
                      int width, int height, int gameId, int areaId, String extra) {
        this.display = display;
        this.gameCanvas = gameCanvas;
        this.leftSoftKey = leftSoftKey;
        this.rightSoftKey = rightSoftKey;
        setFullScreenMode(true);
        server = property(midlet, "PribeNex-Server");
        String proxy = property(midlet, "PribeNex-Proxy");
        // An empty property means no gateway; the proxy is static, so it is shared by every
        // communicator.
        HttpCommunicator.proxy = proxy.length() == 0 ? null : proxy;
        String user = property(midlet, "PribeNex-User");
        // Without PribeNex-User no nick is sent and the server picks the name; with it, the name
        // doubles as nick.
        if (user.length() == 0) {
            user = deviceId();
        } else {
            Theme.savedArgs.put("nick", user);
        }
        // Stored here once, so every later request carries the identity.
        Theme.savedArgs.put("user", user);
        Theme.screenWidth = width;
        screenHeight = height;
        ClientInfo.screenSize = width + "x" + height;
    }

    private static String property(MIDlet midlet, String name) {
        String s = midlet.getAppProperty(name);
        // A missing property becomes "", so callers only need to test length().
        return s == null ? "" : s.trim();
    }

    /** This handset's player id: made once, then kept in the record store "PribeNex". */
    private static String deviceId() {
        // A new candidate such as "d" + millis + 0..65535 is made on every call, but it is kept
        // only when the store is empty.
        String id = "d" + System.currentTimeMillis() + (new Random().nextInt() & 0xffff);
        try {
            RecordStore rs = RecordStore.openRecordStore("PribeNex", true);
            // The first record added to a new store gets id 1, so record 1 is the saved id.
            if (rs.getNumRecords() > 0) {
                id = new String(rs.getRecord(1));
            } else {
                rs.addRecord(id.getBytes(), 0, id.length());
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    public void getUserInfoRemote(InfoListener listener) {
        // A null listener marks the forum page's own request; answer() then updates the page
        // instead.
        request(2, args("user"), listener);
    }

    public void getOppUserInfoRemote(InfoListener listener) {
        request(3, args("opp"), listener);
    }

    /** type 0: not logged in, 3: logged in (the server answers both alike); page is 1-based */
    public void getPlayersInfoRemote(int type, int count, int page, InfoListener listener) {
        Hashtable p = args("list");
        p.put("type", "" + type);
        p.put("count", "" + count);
        p.put("page", "" + page);
        request(4, p, listener);
    }

    /**
     * @param oppUid "0" when no fight was won (an upload from the menu)
     * @param dataKey "win&lost&sex", dataValue the team (hex), extra "id:text|id:text" awards
     * @return true once queued
     */
    public boolean uploadUserData(int score, String oppUid, int oppScore, int kind,
                                  String dataKey, String dataValue, String extra, InfoListener listener) {
        Hashtable p = args("upload");
        p.put("score", "" + score);
        p.put("opp", oppUid);
        p.put("oppScore", "" + oppScore);
        p.put("kind", "" + kind);
        p.put("key", dataKey);
        p.put("value", dataValue);
        p.put("extra", extra);
        request(1, p, listener);
        // Always true; a server or network failure arrives later as code "-1" through the
        // listener.
        return true;
    }

    /** {code, message} of the last answer: code "0" done, "-1" failed */
    public String[] getServerRespone() {
        return serverResponse;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    /** null until an op=opp answer; cleared by each own-info answer */
    public OppUserInfo getOppUserInfo() {
        return oppUserInfo;
    }

    /** never null; empty when the list could not be had */
    public PlayerInfo[] getPlayersInfo() {
        return playersInfo;
    }

    public boolean isInForumBBS() {
        return inForumBBS;
    }

    /** Shows the forum in place of the game canvas. Its only page is the player list: page is ignored. */
    public void enterPage(int page) {
        inForumBBS = true;
        notice = "";
        layout();
        display.setCurrent(this);
        loadPage();
    }

    private void loadPage() {
        getUserInfoRemote(null);
        getPlayersInfoRemote(3, 10, 1, null);
    }

    private static Hashtable args(String op) {
        Hashtable args = new Hashtable();
        args.put("op", op);
        return args;
    }

    /** Queues a request with args (op and its own) and this player's identity (Theme.savedArgs). */
    private void request(int type, Hashtable args, InfoListener listener) {
        // Copied after the op's own args, so a saved "user" or "nick" replaces any same-named arg.
        for (Enumeration e = Theme.savedArgs.keys(); e.hasMoreElements(); ) {
            String name = (String) e.nextElement();
            args.put(name, Theme.savedArgs.get(name));
        }
        StringBuffer body = new StringBuffer();
        // Hashtable order is unspecified, so the fields come in no fixed order; the server must
        // look them up by name.
        for (Enumeration e = args.keys(); e.hasMoreElements(); ) {
            String name = (String) e.nextElement();
            if (body.length() > 0) {
                body.append('&');
            }
            encode(name, body);
            body.append('=');
            encode((String) args.get(name), body);
        }
        // After encode() the body is plain ASCII, so the default charset of getBytes() cannot
        // change it.
        communicator.enqueue(new HttpRequest(server, body.toString().getBytes(), new Reply(this, type, listener)));
    }

    /**
     * Only RFC 3986 unreserved characters pass unchanged, and a space becomes "%20", not "+". For
     * example, "é" is "%C3%A9".
     */
    private static void encode(String s, StringBuffer out) {
        byte b[];
        try {
            b = s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            b = s.getBytes();
        }
        for (int i = 0; i < b.length; i++) {
            // Bytes are signed, so without the mask a byte of -61 would give a negative hex index;
            // masked it is 195, or "C3".
            int c = b[i] & 0xff;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '_' || c == '.' || c == '~') {
                out.append((char) c);
            } else {
                out.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
            }
        }
    }

    /** Takes in the answer to a request of the given type; body is null when the request failed. */
    final void answer(int type, byte body[], String error, InfoListener listener) {
        // These defaults stand when body is null: the failed code and the network error text.
        String code = "-1";
        String message = error;
        Vector records = new Vector();
        UserInfo user = null;
        OppUserInfo opp = null;
        PlayerInfo players[] = new PlayerInfo[0];
        try {
            if (body != null) {
                Vector lines = split(new String(body, "UTF-8"), '\n');
                code = ((String) lines.elementAt(0)).trim();
                message = lines.size() > 1 ? (String) lines.elementAt(1) : "";
                for (int i = 2; i < lines.size(); i++) {
                    // Blank lines are skipped, so a trailing '\n' does not produce an empty
                    // record.
                    if (((String) lines.elementAt(i)).length() > 0) {
                        records.addElement(split((String) lines.elementAt(i), '|'));
                    }
                }
            }
            if (type == 2 && code.equals("0")) {
                // A "0" answer with no record throws here; the catch turns it into a failure.
                Vector f = (Vector) records.elementAt(0);
                user = new UserInfo();
                user.nickName = (String) f.elementAt(1);
                user.sex = Integer.parseInt((String) f.elementAt(2));
                user.score = Integer.parseInt((String) f.elementAt(3));
                user.win = Integer.parseInt((String) f.elementAt(4));
                user.lost = Integer.parseInt((String) f.elementAt(5));
                user.status = Integer.parseInt((String) f.elementAt(6));
            } else if (type == 3 && code.equals("0")) {
                opp = (OppUserInfo) player(new OppUserInfo(), (Vector) records.elementAt(0));
            } else if (type == 4 && code.equals("0")) {
                players = new PlayerInfo[records.size()];
                for (int i = 0; i < players.length; i++) {
                    players[i] = player(new PlayerInfo(), (Vector) records.elementAt(i));
                }
            }
        } catch (Exception e) {
            // Any malformed answer, such as a missing field or a non-number, is reported as code
            // "-1" with the data-error text.
            e.printStackTrace();
            code = "-1";
            message = "数据有误";
        }
        // Each field is replaced even on failure: a failed list leaves an empty array, and a
        // failed own-info leaves null.
        if (type == 2) {
            userInfo = user;
            // A new own-info answer clears the opponent, so an earlier op=opp result is not read
            // afterwards.
            oppUserInfo = null;
        } else if (type == 3) {
            oppUserInfo = opp;
        } else if (type == 4) {
            playersInfo = players;
        }
        // A new array each time, and the message is never null.
        serverResponse = new String[] {code, message == null ? "" : message};
        if (listener != null) {
            // This runs on the RequestWorker thread, not the UI thread.
            listener.notifyInfo(type);
        } else {
            // the forum page's own request
            if (type == 5 || !code.equals("0")) {
                notice = serverResponse[1];
            }
            if (type == 5) {
                // After a challenge, own info and the list are fetched again; their answers lay
                // out the page.
                loadPage();
            } else {
                layout();
            }
            repaint();
        }
    }

    /**
     * A record needs at least 6 fields; fewer throw, and answer() catches it.
     */
    private static PlayerInfo player(PlayerInfo p, Vector f) {
        p.uid = Long.parseLong((String) f.elementAt(0));
        p.nickName = (String) f.elementAt(1);
        p.sex = Integer.parseInt((String) f.elementAt(2));
        p.score = Integer.parseInt((String) f.elementAt(3));
        p.dataKey = (String) f.elementAt(4);
        p.dataValue = (String) f.elementAt(5);
        return p;
    }

    /** s cut at each c; a '\r' before c is dropped */
    private static Vector split(String s, char c) {
        Vector v = new Vector();
        int start = 0;
        for (int i = s.indexOf(c); i >= 0; i = s.indexOf(c, start)) {
            // i > start keeps an empty piece from reaching back past its start, e.g. at i = 0.
            // "a\r\nb" split at '\n' gives ["a","b"].
            v.addElement(s.substring(start, i > start && s.charAt(i - 1) == '\r' ? i - 1 : i));
            start = i + 1;
        }
        // The tail after the last separator is always added, so "" gives [""] and "x|" gives
        // ["x",""].
        v.addElement(s.substring(start));
        return v;
    }

    /** Builds the page's buttons: a challenge button for each player in the list. */
    private void layout() {
        // The banner is drawn only while imageIndex is 0; it then holds its 1-based registry slot,
        // so the image is registered once.
        if (banner.imageIndex == 0) {
            // Font height plus 8 leaves 4 px above the text, which is drawn at y = 4, and 4 px
            // below it.
            Image img = Image.createImage(Theme.screenWidth, Log.font.getHeight() + 8);
            Graphics g = img.getGraphics();
            g.setColor(Theme.borderColor);
            g.fillRect(0, 0, img.getWidth(), img.getHeight());
            g.setColor(Theme.focusedTextColor);
            g.setFont(Log.font);
            g.drawString("斗兽场社区", img.getWidth() >> 1, 4, Graphics.TOP | Graphics.HCENTER);
            ImageRegistry.images.addElement(img);
            banner.imageIndex = ImageRegistry.images.size();
            banner.width = img.getWidth();
            banner.height = img.getHeight();
        }
        Vector widgets = new Vector();
        Vector items = new Vector();
        PlayerInfo players[] = playersInfo;
        for (int i = 0; i < players.length; i++) {
            addButton(widgets, "挑战 " + players[i].nickName + "  积分" + players[i].score);
            // Each row's pair op=challenge and opp=uid is tied to button i by parentId.
            items.addElement(new ButtonItem(i, "op", "challenge"));
            items.addElement(new ButtonItem(i, "opp", "" + players[i].uid));
        }
        for (int i = 0; i < widgets.size(); i++) {
            ((ButtonWidget) widgets.elementAt(i)).collectChildren(items);
        }
        // With no buttons, min gives -1 and max lifts it to 0, so callers must still check focus <
        // size().
        focus = Math.max(0, Math.min(focus, widgets.size() - 1));
        // A whole new Vector is swapped in; paint and keyPressed take a local reference, so each
        // sees one complete list.
        buttons = widgets;
    }

    private static void addButton(Vector widgets, String text) {
        int i = widgets.size();
        // The id and the parent are both the row index, matching the parentId of that row's items.
        ButtonWidget b = new ButtonWidget(i, i, 0, null);
        b.parent = i;
        b.setText(text);
        // Leaves a 6 px margin on each side.
        b.x = 6;
        b.width = Theme.screenWidth - 12;
        widgets.addElement(b);
    }

    protected void paint(Graphics g) {
        int w = Theme.screenWidth;
        int h = screenHeight;
        int fh = Log.font.getHeight();
        g.setColor(0xffffff);
        g.fillRect(0, 0, w, h);
        g.setFont(Log.font);
        banner.paint(0, focus, g);
        int y = banner.height + 4;
        g.setColor(Theme.textColor);
        UserInfo u = userInfo;
        g.drawString(u == null ? "未登录" : u.nickName + "  积分" + u.score + "  胜" + u.win + "  负" + u.lost,
                6, y, Graphics.TOP | Graphics.LEFT);
        y += fh + 4;
        Vector widgets = buttons;
        // Reserves two font lines plus 8 px for the notice and the soft-key labels.
        int bottom = h - 2 * fh - 8;
        // This scrolls so the focused row is the last one that fits, assuming rows are fh + 4
        // tall. Example: h=320, fh=16, banner 24 high: y=48, bottom=280, 11 rows fit, focus 15
        // gives first = 5.
        int first = Math.max(0, focus - (bottom - y) / (fh + 4) + 1);
        for (int i = first; i < widgets.size() && y + fh <= bottom; i++) {
            ButtonWidget b = (ButtonWidget) widgets.elementAt(i);
            b.paint(y, focus, g);
            y += b.height + 4;
        }
        g.setColor(Theme.textColor);
        g.drawString(notice, w >> 1, h - 2 * fh - 4, Graphics.TOP | Graphics.HCENTER);
        g.drawString("确定", 2, h - 2, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString("返回", w - 2, h - 2, Graphics.BOTTOM | Graphics.RIGHT);
    }

    protected void keyPressed(int key) {
        Vector widgets = buttons;
        // Checked before getGameAction, so the right soft key always leaves, whatever action it
        // maps to.
        if (key == rightSoftKey) {
            inForumBBS = false;
            display.setCurrent(gameCanvas);
            return;
        }
        int action = 0;
        try {
            action = getGameAction(key);
        } catch (IllegalArgumentException e) {
        }
        if (action == UP && focus > 0) {
            focus--;
        } else if (action == DOWN && focus < widgets.size() - 1) {
            focus++;
        } else if ((key == leftSoftKey || action == FIRE) && focus >= 0 && focus < widgets.size()) {
            RequestParams params = new RequestParams();
            params.type = 2;
            params.element = (ButtonWidget) widgets.elementAt(focus);
            params.fillParams();
            notice = "请稍候...";
            // Type 5 with a null listener: answer() shows the message and reloads the page.
            request(5, params.params, null);
        }
        repaint();
    }

    /** Carries what a request was for to its answer. */
    private static final class Reply implements ResponseHandler {
        private final PribeNex owner;
        private final int type;
        private final InfoListener listener;

        Reply(PribeNex owner, int type, InfoListener listener) {
            this.owner = owner;
            this.type = type;
            this.listener = listener;
        }

        public void onResponse(HttpRequest response) {
            owner.answer(type, response.getData(), null, listener);
        }

        public void onError(HttpRequest response) {
            Log.debug("PribeNex", response.getErrorDetail());
            // The detail is only logged; the user sees the fixed network-failure text.
            owner.answer(type, null, "网络连接失败", listener);
        }
    }
}
