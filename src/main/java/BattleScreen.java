import com.nokia.mid.ui.DirectUtils;
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen extends GameView {

    public byte modeFlag = 0;
    public byte md = 30;
    public byte[] ds;
    private short[] isim;
    public MainCanvas canvas;
    public Image[] lb;
    public MapScene mb;
    public ForumArenaScreen mba;
    public byte hb = 1;
    public byte alpha = 0;
    public byte gameMode;
    public byte alpha2 = 0;
    public byte bok;
    public int is;
    public int gt;
    public short rl;
    public byte ani;
    public int dm = 0;
    public Creature[] hs;
    public byte ec;
    public byte ich;
    public byte di;
    public byte[][] gsl;
    public Creature banjia;
    public Creature[] banjias;
    public byte scene;
    public String[] dt;
    public byte[][][] wct;
    public byte[] saidou;
    public byte[][] wct2;
    public byte fc = -1;
    private String[] dtel;
    public short[][][] chs;
    public short[][][] chs2;
    private byte[][] ywcc;
    private byte[][] ywyt;
    private byte[][] dtel2;
    private String[] dt1;
    public byte np;
    public String caption;
    private boolean busy = false;
    public short cc;
    public short bonusPower;
    public short rl2;
    public short wj;
    public short sw;
    public byte at;
    public byte col;
    public byte num;
    public byte jl;
    public byte clbj;
    public byte tj = 0;
    public String[] dts;
    public StringBuffer cjz;
    private int[][] syss;
    private byte[] syafx = {-1};
    public final byte[] shds = {18, 19, 20, 21};
    public final byte[] dd = {10, 19, 20, 26};
    public final String[][] fst = {{"\u7269\u653b", "\u6cd5\u653b"}, {"\u7269\u9632", "\u751f\u547d"}, {"\u6cd5\u9632", "\u6cd5\u529b"}, {"\u751f\u547d", "\u6cd5\u529b"}};
    public final byte[][] sst = {{7, 9}, {3, 5}, {4, 6}, {5, 6}};
    public final String[] jds = {"\u5f3a\u58ee", "\u609f\u6027", "\u5065\u5eb7", "\u654f\u6377"};
    public final byte[] jdsj = {0, 1, 2, 3};
    public final String[] js = {"\u7269\u653b", "\u7269\u9632", "\u6cd5\u653b", "\u6cd5\u9632"};
    public final byte[] jsds = {4, 5, 6, 7};
    public final byte[] jnsj = {39, 40, 41, 42};
    private Image[] hp = new Image[2];
    public byte mgms = 0;
    public byte[][] wjda;
    private byte djwj = 0;
    public StringBuffer wjzz;
    public byte xdj = 0;
    public int ywt = 0;
    public boolean in = false;
    public boolean huise = false;
    private byte ye;
    public Image hzb = null;
    public byte jzkf = -1;
    public byte zd = 0;
    public byte jzsj;
    public String[] cn;
    private String[] texts;
    public static String[] pz;
    public byte[][] jlTable;
    private byte[][] jlTable2;
    public byte cbbc = -1;
    public byte hsIndex;
    public short jlValue;
    public short gj;
    public short sysl = 296;
    public byte costFlag;
    private final int[][] yss = {{15786446, 12602965, 8850454, 13899294, 12585492}, {13425395, 4572104, 232847, 579299, 50897}, {14873548, 13152581, 9337099, 14926344, 13676032}, {13823702, 8631895, 4684823, 7128359, 6403353}};
    public boolean debug = false;
    public final byte[][] kezhi = {{-47, 7}, {-16, 28}, {27, 25}, {22, -18}, {-27, -16}};
    public byte kzwd = -1;
    public byte tox;
    private boolean[] gre;
    private byte activeRow;
    private short[][] rt;
    public short tick = 0;
    public byte kzzd;
    public byte mzc = 0;
    public int goldDelta = 0;
    public Creature[] actors;
    public Creature[] raiders;
    public BattleSprite[] baffects;
    public Creature banji;
    private BattleSprite[] aicons;
    public BattleSprite baffecter;
    private BattleSprite[] spritePool = new BattleSprite[3];
    public Creature fps;
    public Creature[] gjs;
    public byte menuidx = 0;
    private byte prevMenu = -1;
    public byte menu_id;
    public boolean showNotice = false;
    public byte bsi = 0;
    public short xl = 120;
    public short yl = 160;
    public short bcx;
    public short xy2 = 50;
    public byte angle = 1;
    private Image[] iml = new Image[3];
    public byte jbui;
    public byte jbuia;
    public byte hx;
    public byte nm;
    public byte won = 0;
    public byte battleFlag;
    public byte szhm = 63;
    public boolean ps = false;
    public final byte[][] jls = {{7, 15, 10}, {7, 15, 10}, {20, 10, 15}};
    public Image pic;
    public Image hip;
    public Image zqz;
    public Image bsp;
    private byte[][] byteCache = (byte[][]) null;
    private short[][] shortCache = (short[][]) null;
    private byte cacheIndex = 0;
    private byte cacheCount = 0;
    public byte kzt;
    public byte selectedSlot;
    public static byte[][][] stageTables;
    public byte[] byk = new byte[3];
    public byte bys;
    public byte shxs;
    public byte xz;
    private byte yd;
    public final String[] effectNames = {"\u83b7\u53d6\u91d1\u5e01", "\u4f7f\u76ee\u6807\u6df7\u4e71", "\u4f7f\u76ee\u6807\u53d7\u5230\u989d\u5916\u4f24\u5bb3", "\u4f7f\u76ee\u6807\u53d7\u5230\u6301\u7eed\u70e7\u4f24", "\u4f7f\u76ee\u6807\u9b54\u5c01"};
    private byte effectIndex;
    private String[] qyyt;
    private String[] qyyt1;
    public byte[] itw;
    public short[][][] alj;
    public byte[][] ydzb;
    public int yys = 0;
    public int cq = 0;
    public int cq2 = 0;
    public boolean dhj;
    private byte[] hsm = null;
    private byte hsz = 0;
    private byte[][] tk;
    public byte[] lhl = {0, 19, 1, 20, 2, 21, 4, 23, 6, 25, 7, 26, 8, 27, 9, 28, 10, 29, 12, 31, 13, 32, 14, 33};
    public byte[] sjs;
    private byte dgs;
    private byte hmy = 8;
    private byte cjzb;
    private final String[] guideLines = {"\u5927\u80c6\u5c0f\u5996\u7adf\u6562\u8fdb\u5165\u8700\u5c71\u91cd\u5730\uff01\u770b\u4e07\u5251\u8bc0",
            "\u518d\u7ed9\u4f60\u4eec\u70b9\u5389\u5bb3\u7684\u62db\u6570\u770b\u770b\u3002\u4e07\u5343\u5251\u9b42\u9644\u4e8e\u6211\u4f53\uff01",
            "\u63d0\u793a\uff1a\u5251\u7075\u4e4b\u9b42\u6cd5\u672f\u53ef\u4ee5\u63d0\u9ad8\u6240\u6709\u62db\u6570\u7684\u66b4\u51fb\u7387",
            "\u8ba9\u4f60\u4eec\u770b\u770b\u8700\u5c71\u5251\u6cd5\u7684\u7cbe\u9ad3\uff0c\u5929\u7f61\u5251\u9635\uff01",
            "\u5929\u7f61\u5251\u9635\u662f\u4e00\u79cd\u5f3a\u5927\u7684\u6cd5\u672f\uff0c\u53ef\u653b\u51fb\u591a\u4e2a\u76ee\u6807\u3002",
            "\u63d0\u793a\uff1a\u73b0\u5728\u60a8\u53ef\u4ee5\u64cd\u4f5c\u4e86\u3002\u5c3d\u60c5\u65a9\u6740\u5996\u517d\u5427\u3002"};
    private final byte[][] guideSteps = {{0, 0}, {1, 0}, {2, 0}, {0, 1}, {1, 1}, {3, 2}, {2, 1}, {0, 2}, {1, 3}, {3, 4},
            {2, 2}, {0, 3}, {3, 5}};
    public byte stepCount;
    public byte stepIndex;
    public byte stepLimit;
    public byte stepMode;
    public byte stepFlag;
    public byte pendingIndex = -1;
    public byte pendingType;
    public String pendingText;
    public RecordScreen recordScreen;

    // fits as many whole characters as possible into the 240-pixel screen width and centres the line
    private void computeLineLayout() {
        this.charsPerLine = (short) (240 / this.charWidth - 1);
        this.lineWidth = (short) (this.charsPerLine * this.charWidth);
        this.lineMarginX = (byte) (240 - this.lineWidth >> 1);
    }

    public BattleScreen(MainCanvas canvas) {
        this.canvas = canvas;
        this.loadTexts();
        this.computeLineLayout();
        this.lb = new Image[2];
        this.lb[0] = this.canvas.loadImage("/data/ui/yes.png");
        this.lb[1] = this.canvas.loadImage("/data/ui/no.png");
    }

    public final void loadTexts() {
        this.texts = this.loadStrings("text");
    }

    public final void enterMainMenu() {
        try {
            this.texts[7] = new String(this.canvas.midlet.getAppProperty("GameCenterName").getBytes(), "UTF-8");
        } catch (UnsupportedEncodingException unsupportedencodingexception) {
            unsupportedencodingexception.printStackTrace();
        }
        this.dt = new String[]{this.texts[0], this.texts[1], this.texts[2], this.texts[3], this.texts[4], this.texts[6], this.texts[7], this.texts[5]};
        this.releaseMap();
        this.scrollOffset = 0;
        this.selectedIndex = this.canvas.hasSaveData ? (byte) 1 : (byte) 0;
        this.canvas.setScreen(6);
        this.canvas.refresh();
    }

    public final void releaseMap() {
        if (null != this.mb) {
            this.mb.dispose();
        }
        this.mb = null;
        this.actors = null;
        this.banjias = null;
    }

    private void setLoadProgress(int step) {
        this.canvas.state = 21;
        if (this.canvas.progress < step) {
            this.canvas.progress = (short) step;
        }
        this.canvas.flushRepaint();
    }

    public final void advanceLoad(int step) {
        this.canvas.progress--;
        this.canvas.flushRepaint();
    }

    public final void startGame() {
        this.prepareData(0, null, 3);
        this.recordScreen.clearRecords();
        this.loadResources();
    }

    public final void loadResources() {
        this.canvas.frameDelay = 60;
        System.gc();
        this.setLoadProgress(10);
        this.setLoadProgress(20);
        this.loadTables();
        this.setLoadProgress(30);
        this.loadConfig();
        System.gc();
        this.setLoadProgress(40);
        this.mb = new MapScene(this);
        this.setLoadProgress(80);
        System.gc();
        this.setupScene();
        this.jzsj = 1;
        this.mb.reset();
        this.setLoadProgress(90);
        this.prepareData(0, null, 4);
        this.initPlayerState();
        this.initPetState();
        this.initItemState();
        if (null == this.mba) {
            this.mba = new ForumArenaScreen(this, graphics);
        }
        this.mba.loadSavedScore();
        this.mba.loadBonusPoints();
        this.setLoadProgress(100);
    }

    public final void restartMap() {
        this.mb.restart();
        this.resetSide(0);
        this.resetSide(1);
        this.clearBattleState();
        this.prepareData(0, null, 4);
    }

    public final void update() {
        switch (this.hb) {
            case -127:
                this.mba.tickPhase();
                break;
            case -30: {
                long startTime = System.currentTimeMillis();
                this.initBattle();
                long usedTime = System.currentTimeMillis() - startTime;
                // keep the loading screen up for at least 1.5 seconds
                try {
                    if (usedTime < 1500L) {
                        Thread.sleep(1500L - usedTime);
                    }
                } catch (InterruptedException ex) {
                }
                this.rl = 1;
                this.canvas.progress = 14;
                for (int i = 0; i < 14; i++) {
                    this.advanceLoad(0);
                }
                this.beginBattle();
                break;
            }
            case -15:
                if (this.gameMode == -127) {
                    if (!this.mba.rewardSettled) {
                        this.mba.battleReward = this.mba.computeRatingDelta();
                        this.mba.hasImmortalPill = this.chance(30);
                        this.mba.savedScore += this.mba.battleReward;
                        this.mba.rankTier = this.mba.levelForScore(this.mba.savedScore + this.canvas.anniFrame);
                    }
                    this.mba.updateUploadState();
                    break;
                }
                if (this.alpha == 5) {
                    this.endBattle();
                }
                break;
            case -11:
                this.mb.reset();
                this.returnToMap();
                break;
            case -10:
                this.mb.update();
                break;
            case 45:
                if (this.ani == 1 && this.scene > 0) {
                    this.ani = 3;
                }
                break;
            case 100:
                if (this.rl == 1) {
                    this.restartMap();
                    this.rl = 0;
                    this.returnToMap();
                }
                break;
            case 120:
                this.recordScreen.tick();
                break;
            default:
                break;
        }
        this.frameTick = (short) (this.frameTick <= 10000 ? this.frameTick + 1 : 0);
        this.mba.update();
    }

    public final void paint(Graphics g) {
        BattleScreen.graphics = g;
        this.directGraphics = DirectUtils.getDirectGraphics(g);
        this.tickShake();
        switch (this.hb) {
            case -127:
                this.mba.drawDialog();
                break;
            case -70:
                if (this.menu_id == 1 && this.frameTick > 7) {
                    this.fps.actionType = 0;
                    this.executeAction();
                }
                switch (this.alpha) {
                    case 0:
                        this.drawBattleField();
                        this.drawActionMenu();
                        this.drawCommandIcons();
                        this.drawStatusBars();
                        this.drawTip(this.dtel[this.fps.actionType]);
                        break;
                    case 1:
                        this.drawBattleField();
                        this.drawStatusBars();
                        this.drawSkillList();
                        break;
                    case 2:
                        this.drawBattleField();
                        this.drawStatusBars();
                        this.drawItemList();
                        break;
                    default:
                        break;
                }
                break;
            case -30:
                if (this.rl == 0) {
                    this.canvas.clearScreen(13426904);
                    this.drawPanel(false, 10, 30, 220, 100);
                    g.setColor(16773120);
                    this.canvas.drawTextLines();
                    this.drawOutlinedText(1, "\u8f7d\u5165\u4e2d...", 235, 316, 40);
                    break;
                }
                this.drawBattleField();
                this.drawBattleIntro();
                break;
            case -16:
                this.drawSettlement();
                break;
            case -15:
                if (this.gameMode == -127) {
                    this.mba.paintBattle();
                    break;
                }
                this.drawActionPhase();
                break;
            case -12:
                this.drawSummary();
                break;
            case -11:
                if (this.rl < 4) {
                    this.directGraphics.setARGBColor(1345532723);
                    g.fillRect(0, 0, 240, 320);
                    this.rl++;
                }
                break;
            case -10:
                this.mb.paint(g);
                this.drawFade();
                this.rl++;
                break;
            case 18:
                this.drawTeamScreen();
                break;
            case 19:
                this.drawEquipScreen();
                break;
            case 21:
                this.drawPetScreen();
                break;
            case 22:
                this.drawShop();
                this.drawTitle("\u968f\u8eab\u5546\u5e97");
                break;
            case 25:
                this.drawEquipScreen();
                break;
            case 35:
                this.drawInventory();
                break;
            case 40:
                if (this.gameMode == -127) {
                    this.mba.paintLoading();
                    return;
                }
                this.canvas.drawFrame();
                if (this.canvas.textLines == null) {
                    String[] tips = {"\u591a\u878d\u5408\u5996\u517d\u624d\u80fd\u5feb\u901f\u63d0\u9ad8\u80fd\u529b\uff0c\u4ece\u800c\u907f\u514d\u6218\u6597\u6b7b\u4ea1\u3002",
                            "\u5996\u517d\u53ef\u4ee5\u901a\u8fc7\u878d\u5408\u589e\u5f3a\u80fd\u529b\uff0c\u4e3b\u89d2\u4eec\u5219\u9700\u8981\u66f4\u6362\u88c5\u5907\u3002",
                            "\u6b66\u5668\u53ef\u4ee5\u901a\u8fc7\u548c\u5996\u517d\u878d\u5408\u6765\u589e\u52a0\u5a01\u529b\uff0c\u878d\u7684\u8d8a\u591a\u5a01\u529b\u8d8a\u5927\u3002"};
                    byte index = (byte) this.random(tips.length);
                    this.canvas.textLines = this.canvas.wrapText(tips[index], 208);
                }
                this.canvas.drawTextLines();
                this.drawLoadingBar();
                break;
            case 41:
                this.canvas.drawFrame();
                this.drawMultilinePopup("\u4f60\u8981\u7ee7\u7eed\u6e38\u620f\u4e48\uff1f");
                this.drawMenu(120, 200, 24);
                break;
            case 45:
                this.drawInventory();
                break;
            case 46:
                this.drawFusion();
                break;
            case 47:
                if (MainCanvas.overlayDrawn == 0) {
                    MainCanvas.overlayDrawn = 1;
                    this.canvas.drawFrame();
                    this.canvas.paintScreen(g);
                    this.drawCancelKey();
                }
                break;
            case 97:
                this.drawMultilinePopup("\u786e\u5b9a\u8fd4\u56de\u4e3b\u83dc\u5355\uff1f");
                break;
            case 99:
                this.mb.paint(g);
                this.drawWorldMenu();
                break;
            case 100:
                this.rl = 1;
                this.drawMultilinePopup("\u5b58\u50a8\u4e2d,\u8bf7\u7a0d\u5019");
                break;
            case 101:
                this.drawSaveMenu();
                break;
            case 102:
                this.drawSettings();
                break;
            case 104:
                if (this.menu_id == 1 && this.frameTick > 6) {
                    this.autoChoose(1);
                }
                this.drawBattleField();
                this.drawSelection();
                this.drawUnitInfo();
                this.drawStatusBars();
                break;
            case 106:
                this.drawBattleField();
                if (this.frameTick > 4) {
                    this.setPhase(110);
                }
                break;
            case 107:
                this.drawBattleField();
                if (this.mzc == 1) {
                    this.applyBuffs(this.fps);
                }
                if (this.kzzd > 0 && this.frameTick > 6 || this.kzzd <= 0) {
                    if (this.hasPendingEvent()) {
                        this.setPhase(106);
                        break;
                    }
                    if (this.fps.actionType == 1 && this.fps.getSkillId() == 9 && this.getUnitAt(this.fps.targetSide, this.fps.targetSlot).state == 12) {
                        this.setPhase(106);
                        this.showMessage("\u5996\u517d\u5df2\u6b7b\u4ea1,\u6355\u83b7\u5931\u8d25", 1);
                        return;
                    }
                    this.setPhase(108);
                }
                break;
            case 108:
                this.drawBattleField();
                if (this.fps.actionType == 0) {
                    this.fps.playAttack(this.gjs[0], this.frameTick);
                    if (this.fps.getAttackPhase() == 0) {
                        this.fps.finishAttack();
                        this.setPhase(111);
                    }
                    break;
                }
                if (this.fps.isAnimationDone()) {
                    this.setPhase(111);
                    if (this.fps.actionType == 1) {
                        if (this.gjs.length > 0) {
                            this.showMessage(this.getSkillName(this.fps.getSkillId()), 1);
                        }
                        break;
                    }
                    if (this.fps.actionType == 2) {
                        this.showMessage(new StringBuffer().append("\u4f7f\u7528#2").append(this.getItemName(this.fps.itemId)).toString(), 1);
                    }
                }
                break;
            case 109:
                this.drawBattleField();
                this.fps.playReturn(this.gjs[0], this.frameTick);
                if (this.frameTick > this.fps.returnFrames.length - 1) {
                    this.routeAfterAction();
                }
                break;
            case 110:
                this.drawBattleField();
                if (this.frameTick > 4 && this.activeEffects == 0) {
                    Creature temp = null;
                    for (int i = 0; i < this.rt.length; i++) {
                        if ((temp = this.getTurnUnit(i)).state != -1 && temp.state != 12 && temp.attrs[10] <= 0) {
                            temp.state = 12;
                            boolean f = temp.getStatus(4) != null;
                            temp.clearStatuses();
                            if (f) {
                                this.applyStatusEffect(4, temp, 1, 0, 0);
                            }
                        }
                    }
                    if (this.hasPendingEvent()) {
                        this.setPhase(106);
                        break;
                    }
                    this.checkBattleEnd();
                }
                break;
            case 111:
                this.drawBattleField();
                if (this.fps.actionType == 0) {
                    if (this.fps.isAnimationDone()) {
                        this.processTurnActions();
                        this.setPhase(109);
                    }
                    break;
                }
                if (this.dhj) {
                    this.processTurnActions();
                    this.routeAfterAction();
                }
                break;
            case 112:
                this.drawBattleField();
                if (this.frameTick > 10) {
                    this.setPhase(110);
                }
                break;
            case 115:
                this.drawDetailScreen();
                break;
            case 120:
                this.recordScreen.paint();
                break;
            case 121:
                if (this.menu_id == 1 && this.frameTick > 6) {
                    this.autoChoose(1);
                }
                this.drawBattleField();
                this.drawSelection();
                this.drawUnitInfo();
                this.drawStatusBars();
                this.drawMultilinePopup("\u70bc\u5996\u58f6\u5bb9\u91cf\u5df2\u5230\u4e0a\u9650\uff0c\u662f\u5426\u82b1\u8d395000\u91d1\u5c06\u70bc\u5996\u58f6\u5bb9\u91cf\u6269\u5145\u81f3\u6700\u592710\u53ea\uff1f");
                this.drawConfirmKey();
                this.drawCancelKey();
                break;
            default:
                break;
        }
        this.drawMessages();
        if (this.menu_id == 1) {
            this.drawPanel(false, 120 - this.charWidth * 3, 290, this.charWidth * 6, 26);
            g.setColor(16777157);
            this.drawStringAt(g, "\u63090\u952e\u8fd4\u56de", 120, 312, 65);
        }
        if (this.showNotice) {
            this.drawMultilinePopup(this.mba.bbsNotice);
            this.drawConfirmKey();
            this.drawCancelKey();
        }
    }

    private void routeAfterAction() {
        if (this.hasPendingEvent()) {
            this.setPhase(106);
            return;
        }
        this.setPhase(110);
    }

    private void updateCostFlag() {
        this.costFlag = 0;
        if (this.hb == -70) {
            this.costFlag = 1;
            return;
        }
        if (this.hb == 104) {
            if (this.costOf(this.fps) < 0) {
                this.costFlag = -1;
                return;
            }
            this.costFlag = 1;
        }
    }

    private void applyGoldDelta() {
        if (this.goldDelta > 0) {
            this.dm += this.goldDelta;
            this.showMessage(new StringBuffer().append("\u83b7\u5f97\u91d1\u94b1#2").append(this.goldDelta).toString(), 1);
        } else if (this.goldDelta < 0) {
            this.dm += this.goldDelta;
            if (this.dm <= 0) {
                this.dm = 0;
            }
            this.showMessage(new StringBuffer().append("\u5931\u53bb\u91d1\u94b1#2").append(-this.goldDelta).toString(), 1);
        }
        this.goldDelta = 0;
    }

    private void drawTargetPanels(boolean highlightSelf, boolean highlightPartner) {
        this.drawSprite(87, 45, 120, 160, 0);
        if (this.kzt != -1) {
            Creature actor = this.banji;
            this.drawCharacterIcon(actor.portraitId, 26, 31, false);
            this.drawSprite(87, 59, 120, 160, 0);
            this.drawUnitGrid(actor, 104, 26, highlightSelf);
        }
        if (this.selectedSlot != -1) {
            if (this.alpha == 8) {
                return;
            }
            Creature partner = this.banjias[this.selectedSlot];
            this.drawCharacterIcon(partner.portraitId, 26, 121, false);
            this.drawSprite(87, 59, 120, 247, 0);
            this.drawUnitGrid(partner, 104, 113, highlightPartner);
        }
        this.resetClip();
    }

    private void setPhase(int phase) {
        switch (phase) {
            case 108:
                this.prepareAttack();
                if (this.fps.state == 7) {
                    this.setPhase(110);
                    return;
                }
                break;
            case -15:
                this.alpha = 0;
                this.selectedIndex = 0;
                this.menu_id = 0;
                this.resetActionState();
                break;
            case 110:
                this.applyGoldDelta();
                break;
            case 111:
                for (int i = 0; i < this.baffects.length; i++) {
                    if (this.baffects[i].state == 0) {
                        this.baffects[i].state = 1;
                    }
                }
                break;
            default:
                break;
        }
        this.hb = (byte) phase;
        this.frameTick = 0;
    }

    public final void playSound(int id) {
        MainCanvas.playSound(id);
    }

    public final void activate() {
        this.bok = 1;
    }

    public final void deactivate() {
        this.bok = -1;
    }
}
