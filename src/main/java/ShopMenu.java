/*
 * Sells items by text message, shown as BattleScreen phase 120, with progress held in state: 0
 * browses the group, 1 asks for confirmation, 2 and 3 wait, and 4 shows a result note. handleInput
 * moves from 0 to 1 to 2 and back again, tick moves from 2 to 3 and runs buy on its next call, and
 * paint draws the list and the text for the current state. Bought features and buy counts are held
 * in purchaseCounts, which is stored as record 1 of the store.
 */
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/** The SMS shop ("短信商城", BattleScreen phase 120) and the purchase records. */
public class ShopMenu {
    /**
     * These are group indices into itemGroups, and the private ALL (3) selects the full list.
     */
    public static final int ITEM_PACK_A = 0, ITEM_PACK_B = 1, SLOT_NONE = 2;
    private static final int ALL = 3;
    /** item ids per group: A when the party is wiped out, B the story gate, SLOT_NONE gold, ALL the map's shop */
    public static final byte[][] itemGroups = { { 2, 0 }, { 10 }, { 0 }, { 0, 2, 3, 10 } };
    /** by item id: name, description; id 0 is gold, the others are the features isUnlocked(id) tests */
    private static final String[][] ITEMS = { { "金币一万", "立即获得10000金钱。" }, null,
            { "双倍经验", "永久开启，战斗获得的经验翻倍。" }, { "九键御剑", "永久开启，在地图上按9键御剑飞行。" },
            null, null, null, null, null, null, { "完整剧情", "开启后续全部剧情，继续冒险。" } };
    /**
     * Prices are indexed by item id and shown in yuan; an id with no ITEMS entry has price 0.
     */
    private static final byte[] PRICES = { 2, 0, 4, 2, 0, 0, 0, 0, 0, 0, 4 };
    private static final String STORE = "sword_sms";
    /** per item id: [id*2] 1 = feature bought, [id*2+1] times bought */
    public byte[] purchaseCounts = new byte[22];
    private final BattleScreen engine;
    private int group = ALL;
    /**
     * back is the phase to return to, or -11 when none is recorded; cursor indexes the current
     * group, and state runs 0 to 4.
     */
    private byte back = -11, cursor, state;
    private String note;

    public ShopMenu(BattleScreen engine) {
        this.engine = engine;
    }

    public final void loadPets() {
        try {
            RecordStore rs = RecordStore.openRecordStore(STORE, true);
            // An empty store keeps the current array, and any exception leaves it unchanged too.
            if (rs.getNumRecords() > 0) purchaseCounts = rs.getRecord(1);
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    private void save() {
        try {
            RecordStore rs = RecordStore.openRecordStore(STORE, true);
            // In a new store the first added record gets id 1, so later saves overwrite that same
            // record.
            if (rs.getNumRecords() == 0) rs.addRecord(purchaseCounts, 0, 22);
            else rs.setRecord(1, purchaseCounts, 0, 22);
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public final void clearRecords() {
        purchaseCounts = new byte[22];
        save();
    }

    public final boolean isUnlocked(int id) {
        // Feature flags sit at even bytes, so for example id 3 reads byte 6.
        return purchaseCounts[id << 1] == 1;
    }

    /** opens the shop on a group; leaving returns to the phase that opened it */
    public final void selectGroup(int g) {
        group = g;
        cursor = state = 0;
        // The return phase is recorded only when entering from outside, so a reopen from inside
        // the shop does not overwrite it with 120.
        if (engine.phase != 120) back = engine.phase;
        engine.phase = 120;
    }

    public final void openShop() {
        selectGroup(ALL);
    }

    /** sends the purchase SMS; only a paid answer grants the item */
    private boolean buy(int id) {
        try {
            MessageConnection c = (MessageConnection) Connector.open("sms://10660000");
            try {
                TextMessage m = (TextMessage) c.newMessage(MessageConnection.TEXT_MESSAGE);
                m.setPayloadText("SW" + id);
                c.send(m);
            } finally {
                c.close();
            }
        } catch (Exception e) {
            // A failed open or send grants nothing; the inner finally still closes the connection.
            return false;
        }
        if (id == 0) {
            engine.gold += 10000;
            // the saved game (gold at byte 7 of record 2) gets it too: a wiped-out party continues from the save
            byte[] p = engine.recordStoreOp(2, null, 1);
            // The saved gold is changed only when the returned record has more than one byte.
            if (p.length > 1) {
                // Both the read and the write start at offset 7.
                engine.readPos = 7;
                int g = engine.readInt(p);
                engine.readPos = 7;
                engine.writeInt(p, g + 10000);
                engine.recordStoreOp(2, p, 2);
            }
            engine.recordStoreOp(0, null, 4);
        } else purchaseCounts[id << 1] = 1;
        // The count stops at 127, the byte maximum, so it never wraps negative.
        if (purchaseCounts[(id << 1) + 1] < 127) purchaseCounts[(id << 1) + 1]++;
        save();
        return true;
    }

    public final void tick() {
        if (state == 3) {
            note = buy(itemGroups[group][cursor]) ? "购买成功！" : "购买失败，未扣费。";
            state = 4;
        } else if (state == 2) {
            // Send happens one tick after confirmation; paint shows the waiting text in both state
            // 2 and state 3.
            state = 3;
        }
    }

    public final void paint() {
        Graphics g = GameView.screenGraphics;
        engine.canvas.drawFrame();
        g.setColor(16777157);
        g.drawString("短信商城", 120, 8, Graphics.TOP | Graphics.HCENTER);
        byte[] ids = itemGroups[group];
        for (int i = 0; i < ids.length; i++) {
            g.setColor(i == cursor ? 16773120 : 16777215);
            // Gold (id 0) always shows its price because it can be bought again; an unlocked
            // feature shows 已开通 instead.
            g.drawString(ITEMS[ids[i]][0] + (ids[i] != 0 && isUnlocked(ids[i]) ? "  已开通" : "  " + PRICES[ids[i]] + "元"),
                    24, 40 + i * 24, 20);
        }
        int id = ids[cursor];
        String s = state == 0 ? ITEMS[id][1] : state == 1 ? "发送一条短信购买" + ITEMS[id][0] + "，资费" + PRICES[id]
                + "元(不含通信费)，确认购买吗？" : state < 4 ? "正在发送短信，请稍候……" : note;
        StringBuffer[] lines = engine.canvas.wrapText(s, 216);
        g.setColor(16777215);
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i].toString(), 12, 200 + i * 20, 20);
        }
        // The bars stay hidden while the message is being sent.
        if (state != 2 && state != 3) {
            engine.drawTopBar();
            engine.drawSideBar();
        }
    }

    public final void handleInput() {
        byte[] ids = itemGroups[group];
        if (state == 0) {
            // Wraps around, so from cursor 0 in a four-item group the calculation (0+3)%4 gives 3.
            if (engine.keyState == -1) cursor = (byte) ((cursor + ids.length - 1) % ids.length);
            else if (engine.keyState == -2) cursor = (byte) ((cursor + 1) % ids.length);
            else if (engine.isConfirmKey()) {
                // Set first because state 4 shows note; if the item is not unlocked, tick replaces
                // the note with the buy result.
                note = "已开通，无需再次购买。";
                state = (byte) (ids[cursor] != 0 && isUnlocked(ids[cursor]) ? 4 : 1);
            } else if (engine.isRightSoftKey()) {
                // Leaving resets back, the group and the cursor, so the next openShop starts from
                // the top of the full list.
                engine.phase = back;
                back = -11;
                group = ALL;
                cursor = 0;
            }
        } else if (state == 1) {
            if (engine.isConfirmKey()) state = 2;
            else if (engine.isRightSoftKey()) state = 0;
        } else if (state == 4 && (engine.isConfirmKey() || engine.isRightSoftKey())) {
            state = 0;
        }
        // Flags are cleared after each call so that a key press acts only once.
        engine.clearInputFlags();
    }
}
