/*
 * Gathers the engine helpers that BattleScreen builds on: random numbers and bit helpers,
 * key-driven cursor movement, reading resources out of the jar and the record store, drawing on a
 * fixed 240x320 screen, and laying out text with # markup. Instance state is shared between groups
 * of methods. Every reader and writer moves the one readPos. The cursor methods read keyState and
 * set layoutMode to 1 whenever the selection moves. The message box and the pop-up keep their own
 * state and grow one step per draw call. Some calls must come first: loadNumberImages before
 * drawNumber, showMessage before drawMessages, showPopup before drawPopup, and layoutText before
 * drawTextLines.
 */
import com.nokia.mid.ui.DirectGraphics;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// engine layer of BattleScreen: screen, text, input cursor, resources, record store, random
public abstract class GameView {

    /**
     * Shared Graphics used by every helper that takes no Graphics argument, so it must be set
     * before any of them draw; drawSprite and drawTransformedRegion use the Graphics passed to
     * them instead.
     */
    public static Graphics screenGraphics;
    /**
     * One generator shared by all callers; random wraps it so that n <= 0 returns 0 instead of
     * reaching nextInt, which rejects non-positive bounds.
     */
    private static final Random rnd = new Random();
    // Sprite transform for a 3-bit code: bits 0-1 rotation by 90 degrees, bit 2 mirror
    private static final int[] TRANS = {0, 5, 3, 6, 2, 7, 1, 4};
    // outline and fill colour of the text styles of drawOutlinedText
    private static final int[][] STYLES = {{0x1C4355, 0xB39D70}, {0x1C4355, 0xFFFFC5}, {0x1C4355, 0xFFDF57}, {0x4A1A00, 0xFF6060}, {0x4A1A00, 0xFFDF57}};
    // colours of the text markup #0..#6
    public final int[] colors = {0xFFFFFF, 0xFFFFC5, 0xFFDF57, 0xFF6060, 0x80FF80, 0x80C0FF, 0xB39D70};
    public DirectGraphics directGraphics;
    /**
     * Read by drawMessageBox, which reveals one more pop-up line only on ticks where frameTick % 4
     * == 0.
     */
    public short frameTick;
    /**
     * Pixel width of one wide ideograph in MainCanvas.font; it is computed when the object is
     * built, so that font must already exist by then.
     */
    public int cjkCharWidth = MainCanvas.font.stringWidth("\u56fd");
    public short charsPerLine;
    public short lineWidth;
    public byte lineMarginX;
    /**
     * Selection state moved by moveCursor, moveInGrid and scrollCursor; the saved trio is the
     * snapshot taken by saveCursor and put back by restoreCursor.
     */
    public byte cursorCol, cursorRow, pageOffset, savedCol, savedRow, savedPage;
    /**
     * Key code that the cursor methods react to: -1 moves back a row, -2 forward a row, -3 left a
     * column, -4 right a column; any other value moves nothing.
     */
    public int keyState;
    public int scrollPos;
    // 1 = the selection changed and the text must be laid out again; below 0 the scroll offset of the text box
    public short layoutMode = 1;
    /**
     * Mode passed to layoutText; clearTextLines puts it back to -1.
     */
    public byte textMode = -1;
    public String[] textLines;
    /**
     * Index of the first line drawTextPage shows; -1 means no text is laid out, and drawTextPage
     * then draws nothing.
     */
    public short linePos = -1;
    // item grid: rows per page, cells per row, cells per page; page slide animation
    public final byte gridCols = 3, gridRows = 4, gridSize = 12;
    /**
     * Set only by moveInGrid when the cursor leaves a page sideways: wrapStep is +1 after moving
     * left and -1 after moving right, wrapFlag becomes 1, and the saved row and page are the
     * cursor before the slide.
     */
    public int wrapStep;
    public byte wrapFlag, wrapSavedRow, wrapSavedPage;
    public int[] savedClip = new int[4];
    /**
     * The single position used by every read and write method; nested readers such as readByteCube
     * rely on each inner read leaving readPos just past its data, so two parses must not
     * interleave.
     */
    public int readPos, dataPos;
    /**
     * Null while closed; recordStoreOp opens it on first use and sets it back to null when it
     * closes it.
     */
    public RecordStore recordStore;
    // message box of showMessage: bannerFrame > 5 = open and waiting for a key, hasPendingList != 0 = yes/no question, scrollOff = frames left of a timed message
    public byte bannerFrame, hasPendingList;
    public short scrollOff;
    private String[] msgLines;
    private byte msgMode;
    // pop-up text of showPopup; popupMode counts up while it opens (>= 5 open)
    public String messageText;
    public String[] messageLines;
    public short messageProgress;
    public byte messageState, popupMode, popupState;
    /**
     * Digit sheet; it stays null until loadNumberImages runs, and drawNumber and drawIcon need it.
     */
    private Image numberImage;

    public static int random(int n) {
        return n > 0 ? rnd.nextInt(n) : 0;
    }

    /**
     * random(100) gives 0..99, so 0 percent is never true and 100 percent is always true.
     */
    public static boolean chance(int percent) {
        return random(100) < percent;
    }

    // lo..hi inclusive
    public static int randomRange(int lo, int hi) {
        // Example: lo 3 and hi 5 draw random(3), which is 0..2, giving 3..5. If hi < lo the span
        // is not positive, random returns 0, and the result is lo.
        return lo + random(hi - lo + 1);
    }

    public static void drawStringAt(Graphics g, String s, int x, int y, int anchor) {
        g.drawString(s, x, y, anchor);
    }

    public final int percentOf(int value, int percent) {
        // Integer division truncates toward zero: percentOf(7, 50) is 3 and percentOf(-7, 50) is
        // -3.
        return value * percent / 100;
    }

    public final int approach(int cur, int target, int step) {
        // Steps toward target without overshooting: approach(8, 10, 5) gives 10, and approach(10,
        // 3, 4) gives 6.
        return cur < target ? Math.min(cur + step, target) : Math.max(cur - step, target);
    }

    public final boolean testBit(int bits, int bit) {
        return (bits & 1 << bit) != 0;
    }

    // bits with bit set (v != 0) or cleared
    public final byte applyCounter(int bits, int bit, int v) {
        // Example: bits 0b0101, bit 1, v 1 gives 0b0111. The byte cast keeps only the low 8 bits,
        // so setting bit 7 yields a negative value.
        return (byte) (v != 0 ? bits | 1 << bit : bits & ~(1 << bit));
    }

    // ---- input cursor ----

    // moves cursorCol (left/right, keys bit 4) over cols and cursorRow (up/down, keys bit 0) over rows; wrap 1 = wrap around, keepRow 0 = a new column starts at row 0
    public final void moveCursor(int cols, int rows, int keys, int wrap, int keepRow) {
        int c = cursorCol, r = cursorRow;
        // A horizontal move wins: rows are looked at only when no usable left or right key is
        // pressed or horizontal moves are off.
        if ((keys & 16) != 0 && cols > 0 && (keyState == -3 || keyState == -4)) {
            c += keyState == -3 ? -1 : 1;
            // With cols 3 and c at -1, wrap 1 gives 2 and any other wrap clamps to 0; going past
            // the right edge likewise gives 0 or cols - 1.
            c = c < 0 ? (wrap == 1 ? cols - 1 : 0) : c >= cols ? (wrap == 1 ? 0 : cols - 1) : c;
            // The row resets only when the column really changed, so clamping at an edge keeps the
            // row.
            if (c != cursorCol && keepRow == 0) r = 0;
        } else if ((keys & 1) != 0 && rows > 0 && (keyState == -1 || keyState == -2)) {
            r += keyState == -1 ? -1 : 1;
            r = r < 0 ? (wrap == 1 ? rows - 1 : 0) : r >= rows ? (wrap == 1 ? 0 : rows - 1) : r;
        }
        // Marks a re-layout only on a real move, so a key held against a clamped edge does not
        // force one.
        if (c != cursorCol || r != cursorRow) layoutMode = 1;
        cursorCol = (byte) c;
        cursorRow = (byte) r;
    }

    // moves cursorRow (absolute slot) in a grid of pages x rows x perRow cells; leaving a page sideways slides to the next page
    public final void moveInGrid(int pages, int rows, int perRow) {
        // Splits the absolute slot into page and cell: with rows 4 and perRow 3 the size is 12,
        // and slot 17 becomes page 1, cell 5, row 1, col 2.
        int size = rows * perRow, cell = cursorRow % size, page = cursorRow / size, col = cell % perRow, row = cell / perRow;
        if (keyState == -1 || keyState == -2) {
            // Adding rows - 1 steps back one row without going negative: row 0 going up becomes
            // rows - 1. Vertical moves wrap inside the page and never change it.
            row = (row + (keyState == -1 ? rows - 1 : 1)) % rows;
        } else if (keyState == -3 || keyState == -4) {
            int d = keyState == -3 ? -1 : 1;
            col += d;
            if (col < 0 || col >= perRow) {
                // The column wraps to the opposite edge; with one page the cursor stays on the
                // same page.
                col = col < 0 ? perRow - 1 : 0;
                if (pages > 1) {
                    wrapSavedRow = cursorRow;
                    wrapSavedPage = pageOffset;
                    // Adding pages keeps the modulo non-negative: with 3 pages, page 0 moving left
                    // becomes (0 + 3 - 1) % 3 = 2.
                    page = (page + pages + d) % pages;
                    wrapStep = -d;
                    wrapFlag = 1;
                }
            }
        } else {
            // Non-arrow keys leave the cursor, page and layoutMode untouched.
            return;
        }
        // Rebuilds the absolute slot: page 2, row 1, col 0 with size 12 and perRow 3 gives 27.
        cursorRow = (byte) (page * size + row * perRow + col);
        pageOffset = (byte) page;
        layoutMode = 1;
    }

    // vertical list of count entries showing visible rows from pageOffset
    public final void scrollCursor(int count, int visible) {
        // A count of 0 or less returns before the modulo, which would otherwise divide by zero.
        if (count <= 0 || (keyState != -1 && keyState != -2)) return;
        // Up from 0 with count 5 gives (0 + 4) % 5 = 4; the window then jumps so row 4 is visible,
        // which with visible 3 sets pageOffset to 2.
        cursorRow = (byte) ((cursorRow + (keyState == -1 ? count - 1 : 1)) % count);
        if (cursorRow < pageOffset) pageOffset = cursorRow;
        else if (cursorRow >= pageOffset + visible) pageOffset = (byte) (cursorRow - visible + 1);
        layoutMode = 1;
    }

    /**
     * Keeps the cursor and window non-negative and stops the window from starting below the
     * cursor; it does not cap cursorRow at the list length.
     */
    public final void clampCursor() {
        if (cursorRow < 0) cursorRow = 0;
        if (pageOffset > cursorRow) pageOffset = cursorRow;
        if (pageOffset < 0) pageOffset = 0;
    }

    public final void saveCursor() {
        savedCol = cursorCol;
        savedRow = cursorRow;
        savedPage = pageOffset;
    }

    public final void restoreCursor() {
        cursorCol = savedCol;
        cursorRow = savedRow;
        pageOffset = savedPage;
        // Sets layoutMode so the text of the restored selection is laid out again.
        layoutMode = 1;
    }

    // ---- resources ----

    public final byte[] loadResourceBytes(String path) {
        // Any failure, including a missing resource (getResourceAsStream gives null and the read
        // throws), ends in null.
        try {
            InputStream in = getClass().getResourceAsStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            // read returns -1 at end of stream, which ends the loop.
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    // entry n of the pack /data/<name> (records of u16 length + data), returned with its 2 length bytes
    public final byte[] loadResourceEntry(String name, int n) {
        // Skips n records by their own lengths; for n = 2 it reads length 0, skips it, reads
        // length 1, skips it, then reads record 2. Any failure returns null.
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/data/" + name));
            int len = in.readUnsignedShort();
            for (; n > 0; n--) {
                in.skipBytes(len);
                len = in.readUnsignedShort();
            }
            // The big-endian length is kept in front so that extractChunk can parse the records
            // from offset 2.
            byte[] b = new byte[len + 2];
            b[0] = (byte) (len >> 8);
            b[1] = (byte) len;
            in.readFully(b, 2, len);
            in.close();
            return b;
        } catch (Exception e) {
            return null;
        }
    }

    // payload of record n of a run of records (u16 length + data) starting at off
    private static byte[] record(byte[] b, int off, int n) {
        // n must be below the record count; a larger n indexes past b and throws.
        int len = (b[off] & 0xFF) << 8 | b[off + 1] & 0xFF;
        for (; n > 0; n--) {
            off += 2 + len;
            len = (b[off] & 0xFF) << 8 | b[off + 1] & 0xFF;
        }
        byte[] r = new byte[len];
        System.arraycopy(b, off + 2, r, 0, len);
        return r;
    }

    // per-map part index of a pack entry; reading restarts at 0
    public final byte[] extractChunk(byte[] entry, int index) {
        // A pack entry starts with its own 2-byte length, so its inner records begin at offset 2;
        // readPos is reset so the first read of the returned chunk starts at its byte 0.
        readPos = 0;
        return record(entry, 2, index);
    }

    // event scripts of a map: record map of /data/<name>.dat
    public final byte[] readScript(String name, int map) {
        // A missing file is not caught here: the null from loadResourceBytes makes record throw.
        return record(loadResourceBytes("/data/" + name + ".dat"), 0, map);
    }

    // text resource /data/text/<name>.txt: UTF-8, one entry per line
    public final String[] loadDoc(String name) {
        // If the file is missing, the exception is swallowed before any line is added, so the
        // result is an empty array.
        Vector v = new Vector();
        try {
            String s = new String(loadResourceBytes("/data/text/" + name + ".txt"), "UTF-8");
            // Splits on '\n' and drops a trailing '\r', so both line endings give the same
            // entries; a final newline adds no empty entry, but a blank line in between does.
            for (int i = 0, j; i < s.length(); i = j + 1) {
                j = s.indexOf('\n', i);
                if (j < 0) j = s.length();
                String line = s.substring(i, j);
                v.addElement(line.endsWith("\r") ? line.substring(0, line.length() - 1) : line);
            }
        } catch (Exception e) {
        }
        String[] r = new String[v.size()];
        v.copyInto(r);
        return r;
    }

    // ---- readers and writers at readPos (big-endian, counts u8, Var counts u16) ----

    public final byte readByte(byte[] b) {
        // Signed: a stored 0xFF comes back as -1.
        return b[readPos++];
    }

    private int readShort(byte[] b) {
        // Java evaluates the operands left to right, so the high byte is read first; the result is
        // sign-extended, for example bytes FF FE give -2.
        return (short) (b[readPos++] << 8 | b[readPos++] & 0xFF);
    }

    private int count(byte[] b, boolean var) {
        // A u8 count holds 0..255; with var set it is a u16 count of 0..65535.
        return var ? readShort(b) & 0xFFFF : b[readPos++] & 0xFF;
    }

    public final int readInt(byte[] b) {
        // The low half is masked so that its sign does not spill over: bytes 00 01 FF FF give
        // 0x0001FFFF, which is 131071.
        return readShort(b) << 16 | readShort(b) & 0xFFFF;
    }

    public final void writeByte(byte[] b, int v) {
        // Writes at readPos into b, moving the same position the readers use.
        b[readPos++] = (byte) v;
    }

    public final void writeInt(byte[] b, int v) {
        // Writes four bytes, high byte first, the same layout readInt reads, and moves readPos by
        // 4.
        for (int i = 24; i >= 0; i -= 8) writeByte(b, v >> i);
    }

    // unsigned little-endian number made of all bytes of b
    public final long readLittleEndian(byte[] b) {
        // Bytes {0x34, 0x12} give 0x1234; with more than 8 bytes the high bytes are shifted out.
        long v = 0;
        for (int i = b.length - 1; i >= 0; i--) v = v << 8 | b[i] & 0xFF;
        return v;
    }

    // len UTF-16BE characters at off
    public final String readString(byte[] b, int off, int len) {
        // The count is taken as unsigned, so a stored byte of -56 means 200 characters. This
        // method does not move readPos.
        char[] c = new char[len & 0xFF];
        for (int i = 0; i < c.length; i++) c[i] = (char) ((b[off + 2 * i] & 0xFF) << 8 | b[off + 2 * i + 1] & 0xFF);
        return new String(c);
    }

    public final byte[] readByteArray(byte[] b) {
        // Layout: a u8 length, then that many raw bytes.
        byte[] r = new byte[count(b, false)];
        System.arraycopy(b, readPos, r, 0, r.length);
        readPos += r.length;
        return r;
    }

    public final byte[][] readByteMatrix(byte[] b) {
        byte[][] r = new byte[count(b, false)][];
        for (int i = 0; i < r.length; i++) r[i] = readByteArray(b);
        return r;
    }

    public final byte[][][] readByteCube(byte[] b) {
        byte[][][] r = new byte[count(b, false)][][];
        for (int i = 0; i < r.length; i++) r[i] = readByteMatrix(b);
        return r;
    }

    private short[] shorts(byte[] b, boolean var) {
        // Each element is a signed 16-bit value; with var set, every nesting level uses u16
        // counts.
        short[] r = new short[count(b, var)];
        for (int i = 0; i < r.length; i++) r[i] = (short) readShort(b);
        return r;
    }

    private short[][] shortMatrix(byte[] b, boolean var) {
        short[][] r = new short[count(b, var)][];
        for (int i = 0; i < r.length; i++) r[i] = shorts(b, var);
        return r;
    }

    private short[][][] shortCube(byte[] b, boolean var) {
        short[][][] r = new short[count(b, var)][][];
        for (int i = 0; i < r.length; i++) r[i] = shortMatrix(b, var);
        return r;
    }

    public final short[] readShortArray(byte[] b) {
        return shorts(b, false);
    }

    public final short[][] readShortMatrix(byte[] b) {
        return shortMatrix(b, false);
    }

    public final short[][][] readShortCube(byte[] b) {
        return shortCube(b, false);
    }

    public final short[][] readShortMatrixVar(byte[] b) {
        return shortMatrix(b, true);
    }

    public final short[][][] readShortCubeVar(byte[] b) {
        return shortCube(b, true);
    }

    public final String[] readStringArray(byte[] b) {
        String[] r = new String[count(b, false)];
        for (int i = 0; i < r.length; i++) {
            // Each string is a u8 character count followed by two bytes per character, so readPos
            // moves by 1 + 2 * len.
            int len = b[readPos] & 0xFF;
            r[i] = readString(b, readPos + 1, len);
            readPos += 1 + 2 * len;
        }
        return r;
    }

    public final String[][] readStringMatrix(byte[] b) {
        String[][] r = new String[count(b, false)][];
        for (int i = 0; i < r.length; i++) r[i] = readStringArray(b);
        return r;
    }

    public final short[] bytesToShorts(byte[] b) {
        // An odd-length input drops its last byte; shortsToBytes is the inverse and writes the
        // high byte first.
        short[] r = new short[b.length / 2];
        for (int i = 0; i < r.length; i++) r[i] = (short) (b[2 * i] << 8 | b[2 * i + 1] & 0xFF);
        return r;
    }

    public final byte[] shortsToBytes(short[] s) {
        byte[] r = new byte[s.length * 2];
        for (int i = 0; i < s.length; i++) {
            r[2 * i] = (byte) (s[i] >> 8);
            r[2 * i + 1] = (byte) s[i];
        }
        return r;
    }

    // record store "sword": mode 0 open, 1 read (absent: {-1}), 2 write, 3 delete everything, 4 close
    public final byte[] recordStoreOp(int id, byte[] data, int mode) {
        try {
            // Modes 3 and 4 close any open store and return null; mode 3 also deletes the whole
            // store.
            if (mode >= 3) {
                if (recordStore != null) recordStore.closeRecordStore();
                recordStore = null;
                if (mode == 3) RecordStore.deleteRecordStore("sword");
                return null;
            }
            if (recordStore == null) {
                recordStore = RecordStore.openRecordStore("sword", true);
                // records 1..85 must exist to be set; a new store holds the defaults: 76 map flags (1), 152 map shorts (8), else absent
                for (int i = recordStore.getNextRecordID(); i <= 85; i++) {
                    // New ids are added only until id 85, so a store that has already issued ids
                    // past 85 gets nothing added.
                    byte[] d = i == 1 ? new byte[76] : i == 8 ? new byte[304] : new byte[]{-1};
                    recordStore.addRecord(d, 0, d.length);
                }
            }
            // Only mode 1 returns stored data; mode 0, mode 2 and any exception, such as an
            // unknown id, all give {-1}, which matches the default of an absent record.
            if (mode == 1) return recordStore.getRecord(id);
            if (mode == 2) recordStore.setRecord(id, data, 0, data.length);
        } catch (Exception e) {
        }
        return new byte[]{-1};
    }

    // ---- drawing ----

    public final void resetClip() {
        screenGraphics.setClip(0, 0, 240, 320);
    }

    public final void resetTranslate() {
        // Translating by minus the current offset puts the origin back at 0,0.
        screenGraphics.translate(-screenGraphics.getTranslateX(), -screenGraphics.getTranslateY());
    }

    public final void clearScreen(int rgb) {
        screenGraphics.setColor(rgb);
        screenGraphics.fillRect(0, 0, 240, 320);
    }

    public final void drawTransformedRegion(Image img, short sx, short sy, short w, short h, int x, int y, int anchor, int transform, Graphics g) {
        // Only the low 3 bits pick one of the eight TRANS entries.
        g.drawRegion(img, sx, sy, w, h, TRANS[transform & 7], x, y, anchor);
    }

    // frame of a sprite: parts [module, dx, dy, transform] of modules [x, y, w, h]; flip 1 mirrors it about x
    public final void drawSprite(Graphics g, Image img, short[][] modules, short[][][] frames, int frame, int x, int y, int flip) {
        short[][] parts = frames[frame];
        for (int i = 0; i < parts.length; i++) {
            short[] p = parts[i], m = modules[p[0]];
            // Odd codes rotate by 90 or 270 degrees, so the module height becomes the drawn width.
            int t = p[3], w = (t & 1) == 0 ? m[2] : m[3];
            // Mirroring reverses the rotation and toggles the mirror bit: t 0 becomes 4 and t 1
            // becomes 7.
            if (flip == 1) t = (4 - t & 3) | (~t & 4);
            // A mirrored part is placed at x - dx - w so that its left edge reflects about x;
            // anchor 20 is the top-left corner.
            g.drawRegion(img, m[0], m[1], m[2], m[3], TRANS[t & 7], flip == 1 ? x - p[1] - w : x + p[1], y + p[2], 20);
        }
    }

    /**
     * Four one-pixel offset copies in the outline colour form the border, then the fill colour is
     * drawn on top.
     */
    public final void drawBorderedText(int outline, int fill, String s, int x, int y, int anchor) {
        Graphics g = screenGraphics;
        g.setColor(outline);
        g.drawString(s, x - 1, y, anchor);
        g.drawString(s, x + 1, y, anchor);
        g.drawString(s, x, y - 1, anchor);
        g.drawString(s, x, y + 1, anchor);
        g.setColor(fill);
        g.drawString(s, x, y, anchor);
    }

    // style 0 normal, 1 highlighted, 2 gold, 3 warning, 4 caption
    public final void drawOutlinedText(int style, String s, int x, int y, int anchor) {
        drawBorderedText(STYLES[style][0], STYLES[style][1], s, x, y, anchor);
    }

    public final void drawPanel(boolean highlighted, int x, int y, int w, int h) {
        Graphics g = screenGraphics;
        g.setColor(0x50756E);
        g.fillRect(x, y, w, h);
        g.setColor(0x082303);
        g.drawRect(x, y, w - 1, h - 1);
        // The inner border is gold when highlighted and green otherwise.
        g.setColor(highlighted ? 0xFFDF57 : 0x74C7A9);
        g.drawRect(x + 1, y + 1, w - 3, h - 3);
    }

    public final void drawBar(int x, int y, int w, int h) {
        Graphics g = screenGraphics;
        g.setColor(0x082303);
        g.fillRect(x, y, w, h);
        g.setColor(0x74C7A9);
        g.drawLine(x, y, x + w - 1, y);
        g.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
    }

    // frame of an unselected list row
    public final void drawFrameEdge(int x, int y, int w, int h) {
        screenGraphics.setColor(0x2F4E3A);
        screenGraphics.fillRect(x, y, w, h);
        screenGraphics.setColor(0x74C7A9);
        screenGraphics.drawRect(x, y, w - 1, h - 1);
    }

    public final void drawTitle(String s) {
        // Anchor 17 is the top edge centred horizontally, placed at x 120, the middle of the
        // 240-pixel screen.
        drawOutlinedText(4, s, 120, 6, 17);
    }

    // one-line hint above the soft keys
    public final void showCenteredBanner(String s) {
        // Anchor 33 is the bottom edge centred horizontally, at the last pixel row.
        drawOutlinedText(1, s, 120, 319, 33);
    }

    // digits of /data/ui/num.png: one row per colour set, 12 cells 0-9, '/', '-'
    public final void loadNumberImages() {
        byte[] b = loadResourceBytes("/data/ui/num.png");
        // The image data starts after the first two bytes of the file.
        numberImage = Image.createImage(b, 2, b.length - 2);
    }

    private void drawGlyph(int cell, int x, int y, int set) {
        // The cell size comes from the sheet: 12 columns and 9 rows, so set is 0..8.
        int w = numberImage.getWidth() / 12, h = numberImage.getHeight() / 9;
        screenGraphics.drawRegion(numberImage, cell * w, set * h, w, h, 0, x, y, 20);
    }

    // value in colour set; align 1 = x is the right edge, 0 = the left edge
    public final void drawNumber(int value, int x, int y, int align, int set) {
        String s = String.valueOf(value);
        int w = numberImage.getWidth() / 12;
        // Right-aligning 125 with 8-pixel cells starts drawing at x - 24; a minus sign uses cell
        // 11.
        if (align == 1) x -= s.length() * w;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            drawGlyph(c == '-' ? 11 : c - '0', x + i * w, y, set);
        }
    }

    // the '/' of a colour set, drawn after a right-aligned number
    public final void drawIcon(int x, int y, int set) {
        drawGlyph(10, x, y, set);
    }

    // ---- text layout: markup #0..#6 colour, #回 new line, #中 centred line ----

    private String[] wrap(String text, int width) {
        Vector v = new Vector();
        StringBuffer line = new StringBuffer();
        int w = 0;
        char colour = '0';
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A '#' that is the last character falls through to the plain-text branch and is drawn
            // as a character.
            if (c == '#' && i + 1 < text.length()) {
                char k = text.charAt(++i);
                // '#回' breaks the line. Other codes are kept with zero width, and '#中' is kept
                // without changing the colour.
                if (k != '\u56de') {
                    line.append('#').append(k);
                    if (k != '\u4e2d') colour = k;
                    continue;
                }
            } else if (w == 0 || w + MainCanvas.font.charWidth(c) <= width) {
                line.append(c);
                w += MainCanvas.font.charWidth(c);
                continue;
            } else {
                // Stepping back means the overflowing character is looked at again on the new
                // line.
                i--;
            }
            v.addElement(line.toString());
            // The new line starts with the active colour code, because drawLine begins in whatever
            // colour is set; after '#0' no prefix is needed.
            line = new StringBuffer(colour == '0' ? "" : "#" + colour);
            w = 0;
        }
        if (line.length() > 0) v.addElement(line.toString());
        String[] r = new String[v.size()];
        v.copyInto(r);
        return r;
    }

    // one laid-out line in the current colour; markup switches colours
    private void drawLine(String s, int x, int y) {
        Graphics g = screenGraphics;
        // Centring ignores x: the width skips each '#' and its code, and a 100-pixel line starts
        // at 120 - 50 = 70.
        if (s.indexOf("#\u4e2d") >= 0) {
            int w = 0;
            for (int i = 0; i < s.length(); i++) {
                if (s.charAt(i) == '#') i++;
                else w += MainCanvas.font.charWidth(s.charAt(i));
            }
            x = 120 - w / 2;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '#' && i + 1 < s.length()) {
                c = s.charAt(++i);
                // Codes outside 0..6, such as 中, are consumed without drawing anything.
                if (c >= '0' && c <= '6') g.setColor(colors[c - '0']);
            } else {
                g.drawChar(c, x, y, 20);
                x += MainCanvas.font.charWidth(c);
            }
        }
    }

    // lays text out in lines of width pixels into textLines; mode is kept in textMode (-1 = none)
    public final void layoutText(String text, int width, int mode) {
        textLines = wrap(text, width);
        linePos = 0;
        layoutMode = 0;
        textMode = (byte) mode;
    }

    public final void clearTextLines() {
        textLines = null;
        linePos = -1;
        textMode = -1;
    }

    private void drawLines(int from, int x, int y, int n) {
        // Lines are 20 pixels apart, and drawing stops at the last line. drawTextLines does not
        // check for null, so layoutText must have run first.
        for (int i = 0; i < n && from + i < textLines.length; i++) drawLine(textLines[from + i], x, y + i * 20);
    }

    public final void drawTextLines(int x, int y, int n) {
        drawLines(0, x, y, n);
    }

    // n lines from linePos
    public final void drawTextPage(int x, int y, int n) {
        if (textLines != null && linePos >= 0) drawLines(linePos, x, y, n);
    }

    public final void drawMultilinePopup(String text) {
        String[] l = wrap(text, 200);
        // The box is centred on y 160: 3 lines give h 72 and y 124.
        int h = l.length * 20 + 12, y = 160 - h / 2;
        drawPanel(true, 10, y, 220, h);
        screenGraphics.setColor(colors[1]);
        for (int i = 0; i < l.length; i++) drawLine(l[i], 20, y + 6 + i * 20);
    }

    // message box: mode 0 waits for a key, 1 shows briefly, 2 shows a while or until a key, 3 yes/no question (open while hasPendingList != 0)
    public final void showMessage(String text, int mode) {
        msgLines = wrap(text, 200);
        msgMode = (byte) mode;
        bannerFrame = 1;
        hasPendingList = (byte) (mode == 3 ? 1 : 0);
        // The countdown for mode 1 is 15 and for mode 2 is 40; modes 0 and 3 never decrement it.
        scrollOff = (short) (mode == 1 ? 15 : mode == 2 ? 40 : 1);
    }

    public final void drawMessages() {
        // Thanks to short-circuiting, scrollOff is decremented only for modes 1 and 2. Mode 1 is
        // drawn on 14 calls and closes on the 15th, since the decrement happens before the test. A
        // question closes once hasPendingList is 0.
        if (bannerFrame == 0 || msgMode == 3 && hasPendingList == 0 || msgMode != 0 && msgMode != 3 && --scrollOff <= 0) {
            bannerFrame = 0;
            scrollOff = 0;
            return;
        }
        // The box height opens in fifths: on frame 1 it is 1/5 of the full height, and text
        // appears only from frame 5.
        int h = (msgLines.length * 20 + 12) * Math.min(bannerFrame, 5) / 5, y = 160 - h / 2;
        drawPanel(true, 10, y, 220, h);
        if (bannerFrame >= 5) {
            screenGraphics.setColor(colors[1]);
            for (int i = 0; i < msgLines.length; i++) drawLine(msgLines[i], 20, y + 6 + i * 20);
        }
        // Modes 1 and 2 stop counting at 5, while modes 0 and 3 go on to 6.
        if (bannerFrame < 5 || msgMode % 2 == 0 && bannerFrame < 6) bannerFrame++;
    }

    public final void showPopup(String text) {
        messageText = text;
        messageLines = wrap(text, 200);
        messageProgress = 0;
        messageState = 0;
    }

    public final void closeMessage() {
        // With messageText null, drawPopup draws nothing until the next showPopup.
        messageText = null;
        messageLines = null;
        messageProgress = 0;
    }

    // pop-up box at y showing the lines of showPopup one more every 4 frames
    public final void drawMessageBox(String text, int y) {
        // Only text's nullness matters here; the lines come from messageLines, so showPopup must
        // have set them or the next line throws.
        if (text == null) return;
        drawPanel(true, 10, y, 220, messageLines.length * 20 + 12);
        screenGraphics.setColor(colors[1]);
        for (int i = 0; i < messageLines.length && i < messageProgress; i++) drawLine(messageLines[i], 20, y + 6 + i * 20);
        // One more line is revealed on each tick where frameTick % 4 == 0, until every line shows.
        if (messageProgress < messageLines.length && frameTick % 4 == 0) messageProgress++;
    }

    public final void drawPopup() {
        if (messageText == null) return;
        // This is 160 minus half the box height: 2 lines give a height of 52 and y 134.
        drawMessageBox(messageText, 160 - messageLines.length * 10 - 6);
        // Counts up to 5 and then stays there.
        if (popupMode < 5) popupMode++;
    }
}
