/*
 * Runs most of the game's screens from one object: update() and paint(Graphics) switch on the byte
 * phase, and onKeyPressed routes each key by the same value, so moving to a screen means setting
 * phase (in battle through setPhase, whose entry side effects matter). A fight flows from the
 * command ring (phase -70) to target picking (104), then a sorted turn queue, then the per-turn
 * phases 107 to 112, whose event and spawn rules produce hits, statuses and effect sprites, and
 * ends in victory (-15) or defeat (40). Around it sit the bag, shops, status, fusion, quest log,
 * world map and catalog screens, plus saving and loading of heroes, pets, bag and quests through
 * recordStoreOp. State is shared through public fields with MapScene, ForumArenaScreen and
 * ShopMenu, and actionKey -127 marks an arena fight throughout. loadAllData must fill
 * ResourceTable and the shop tables before the screens that read them run, and loadResources must
 * create mapScene before clearBattleState writes to it.
 */
import com.nokia.mid.ui.DirectUtils;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen extends GameView {

    public byte modeFlag = 0;
    public byte md = 30;
    /**
     * Item ids stocked by the open NPC shop; loadItemPage sets them from shopStock, and the shop
     * grid indexes them by cursorRow.
     */
    public byte[] itemIds;
    /**
     * Prices parallel to itemIds, copied from ResourceTable.itemValues each time a shop page
     * opens.
     */
    private short[] itemPrices;
    public MainCanvas canvas;
    /**
     * Index 0 is drawn by drawTopBar in the bottom-left corner and index 1 by drawSideBar in the
     * bottom-right, as the two soft-key labels.
     */
    public Image[] buttonImages;
    public MapScene mapScene;
    /**
     * Created lazily by loadResources or the menu openers; update() calls its checkBattleState
     * every frame, so it must exist once the game loop runs.
     */
    public ForumArenaScreen arenaScreen;
    /**
     * Selects the screen: update, paint and onKeyPressed all switch on it. Battle values go
     * through setPhase so that the entry side effects and the frameTick reset happen.
     */
    public byte phase = 1;
    /**
     * Step inside a phase: the command, skill or item menu in battle (0, 1, 2), the victory page
     * counter, or the fusion step.
     */
    public byte subState = 0;
    /**
     * Holds the phase to come back to when a sub-screen opens from the menu or the map, -10 for
     * the map, and -127 while an arena fight is on; many branches test it for that arena value.
     */
    public byte actionKey;
    /**
     * Phase saved by initPartySelection (25 for bag use, 35 for the status screen) so resetFusion
     * and handleSkillInput know where the target picker came from.
     */
    public byte returnPhase = 0;
    /**
     * 1 for a fight started by activate (fleeing and capture allowed, experience scaled by zone
     * level); -1 after prepareBattle or gainExp (no capture, flat experience).
     */
    public byte battleMode;
    public int panelX;
    public int panelY;
    /**
     * General frame counter of the current screen: it drives blinking, the loading wait and the
     * victory pages; tickDelay wraps it above 10000.
     */
    public short actionDelay;
    /**
     * setState sets it to 1; update turns it into 3 on phase 45 once levelCounter is positive, and
     * enterBattle clears it.
     */
    public byte cursorState;
    /**
     * Player money; pay, askPay, addGold and the shop screens change it, and applyGoldDelta clamps
     * battle losses at zero.
     */
    public int gold = 0;
    /**
     * The two heroes, built with sprite ids 35 and 36; bag slots name their owner by this index,
     * and initState maps actors[0] to party[1] and actors[1] to party[0].
     */
    public Creature[] actors;
    /**
     * Most pets the beast list may hold: loadData sets 5 and the phase 121 purchase raises it to
     * 10.
     */
    public byte captureLimit;
    /**
     * Number of filled entries at the front of beasts; removeBeast shifts the array so that slots
     * 0..petCount-1 stay filled.
     */
    public byte petCount;
    public byte enemyGroupSize;
    /**
     * Enemy rows for the next fight: rows of three values go through Creature.setID with a tier,
     * two-value rows through assign; the row count also picks the enemyPositions layout.
     */
    public byte[][] enemyGroup;
    /**
     * Creature shown on the status screen, chosen by cyclePet; null when the list has no usable
     * entry.
     */
    public Creature activeBeast;
    /**
     * Pet storage of ten slots packed from index 0; the pet with inParty 1 also sits in party[2].
     */
    public Creature[] beasts;
    public byte levelCounter;
    public String[] menuLabels;
    /**
     * Bag by group and slot: group 0 consumables, 1 weapons, 2 armour, 3 accessories. Each slot
     * starts {item id, count, owner}, owner -1 when nobody wears it. Weapon slots add element (3),
     * effect chance (4), bound hero id (5), fusions left (6) and two attack values split into
     * hundreds and remainder (7..10).
     */
    public byte[][][] bag;
    /**
     * Pages per bag group; each page holds gridSize slots, so bag[g] has bagPages[g] * gridSize
     * entries.
     */
    public byte[] bagPages;
    /**
     * Item ids per tab of the pocket shop (phase 22), read from data file 11.
     */
    public byte[][] shopTabItems;
    /**
     * -1 while no popup menu is up; otherwise the highlighted menuLabels entry, or the equipment
     * slot 0..3 on the equip tab.
     */
    public byte selectedIndex = -1;
    /**
     * Banner texts for the seven battle commands, indexed by the active creature's actionType.
     */
    private String[] cursorLabels;
    /**
     * Enemy screen positions indexed [group size][slot][x, y]; partyPositions does the same by the
     * number of party members in the fight.
     */
    public short[][][] enemyPositions;
    public short[][][] partyPositions;
    /**
     * Element pairs {attacker, defender}: the first five rows count as relation 0, later rows as
     * relation 1, and a pair that is not listed as relation 2.
     */
    private byte[][] elementPairs;
    /**
     * Item ids per NPC shop index; shopNames holds the matching titles.
     */
    private byte[][] shopStock;
    /**
     * Drop row per monster id: [0] a percent chance with [1] the item and [2] the highest count,
     * or -1 followed by items that always drop once.
     */
    private byte[][] encounterTable;
    private String[] shopNames;
    /**
     * Quest completion shown on the quest log, 0..100.
     */
    public byte progressPercent;
    public String categoryName;
    /**
     * In bag and shop screens: false while the tab row has focus, true while the item grid has
     * focus.
     */
    private boolean catalogReady = false;
    /**
     * Left x of the grid drawn next; cameraY is its top y and cellWidth and cellHeight the spacing
     * between cells.
     */
    public short bonusPower;
    public short cameraY;
    public short cellWidth;
    public short cellHeight;
    public short panelWidth;
    /**
     * Bag group chosen by selectSlot: 1 weapon, 2 armour, 3 accessory; columnCount is the slot
     * index given to it, -1 for an empty equipment slot.
     */
    public byte rowCount;
    public byte columnCount;
    public byte selectedItemId;
    /**
     * Group and slot found by the last bag search; foundIndex is -1 when the search failed.
     */
    public byte foundBag;
    public byte foundIndex;
    /**
     * Amount in the buy or sell popup, kept within 1..max by adjustQuantity.
     */
    public byte quantity = 0;
    /**
     * Tab titles on the status screen; refreshTabs rebuilds them for heroes, pets and arena
     * fights.
     */
    public String[] hintTexts;
    public StringBuffer infoBuffer;
    /**
     * Rows drawn on the status header: {HP, max HP}, {MP, max MP}, {exp, exp needed}, {stats[25]};
     * filled by buildStatPositions.
     */
    private int[][] fusionNames;
    /**
     * Pick list of the equip tab: entry 0 is -1, meaning take the item off, and the rest are bag
     * slot indices.
     */
    private byte[] actionCodes = {-1};
    /**
     * Stat indices holding the bag slot equipped in equipment slots 0..3.
     */
    public final byte[] attrIds = {18, 19, 20, 21};
    /**
     * Item icon ids drawn in front of the four equipment slots.
     */
    public final byte[] levelThresholds = {10, 19, 20, 26};
    public final String[][] attributeNames = {{"\u7269\u653b", "\u6cd5\u653b"}, {"\u7269\u9632", "\u751f\u547d"}, {"\u6cd5\u9632", "\u6cd5\u529b"}, {"\u751f\u547d", "\u6cd5\u529b"}};
    /**
     * Bag fields compared for each equipment slot on the equip tab, paired with attributeNames.
     */
    public final byte[][] attrBonuses = {{7, 9}, {3, 5}, {4, 6}, {5, 6}};
    public final String[] baseAttributeNames = {"\u5f3a\u58ee", "\u609f\u6027", "\u5065\u5eb7", "\u654f\u6377"};
    /**
     * Stat indices of the four base attributes named in baseAttributeNames.
     */
    public final byte[] attributeIndices = {0, 1, 2, 3};
    public final String[] attackTypeNames = {"\u7269\u653b", "\u7269\u9632", "\u6cd5\u653b", "\u6cd5\u9632"};
    /**
     * Stat indices 4..7, listed with attackTypeNames on the attribute tab.
     */
    public final byte[] elementIds = {4, 5, 6, 7};
    /**
     * Stat indices of each base attribute's growth, shown in brackets on the attribute tab.
     */
    public final byte[] growthIds = {39, 40, 41, 42};
    /**
     * Lazily loaded images: [0] the map position marker and [1] the up arrow of the level-up and
     * fusion pages.
     */
    private Image[] images = new Image[2];
    /**
     * 1 when the NPC shop page was opened from the battle command menu, so leaving it returns to
     * phase -70 instead of the map.
     */
    public byte pendingFlag = 0;
    /**
     * Drops of the finished battle as {item id, count}, compacted by showItem and handed out one
     * per step by showExp.
     */
    public byte[][] loot;
    /**
     * Frames before the level-up page moves on by itself; showNextLevelUp sets 20.
     */
    private byte levelUpDelay = 0;
    /**
     * Skill lines learnt by the current hero, laid out on the level-up page.
     */
    public StringBuffer sysLog;
    /**
     * 1 when victory was entered through gainExp with a fixed amount instead of a fight.
     */
    public byte openLevel = 0;
    /**
     * The fixed experience amount given by gainExp.
     */
    public int mainType = 0;
    /**
     * Result of exp(): whether any member's experience reached its next level.
     */
    public boolean leveledUp = false;
    /**
     * Set by exp() when a defeated monster is marked in discovered for the first time; closeBattle
     * reports it and clears it.
     */
    public boolean newMonsterFound = false;
    /**
     * Set to 1 on winning; closeBattle then removes the map guard of a random battle.
     */
    private byte exitOption;
    public Image combatBgImage = null;
    /**
     * Index in beasts of the pet captured in this fight, or -1; victory step 4 tries to put it in
     * the party.
     */
    public byte addProgress = -1;
    /**
     * Rolling index of pick(); each call advances it before reading.
     */
    public byte optionIndex = 0;
    /**
     * Step of the map-name banner: 1..5 open, 6..19 show, 20..24 close, 0 off.
     */
    public byte cityTextAnimation;
    public String[] mapNames;
    private String[] texts;
    /**
     * Monster names by id, loaded from the monname text.
     */
    public static String[] sysStateDescribes;
    /**
     * World map rows per map id: [0] x, [1] y, then the neighbour for up, down, left and right (-1
     * none) when the row has at least six values.
     */
    public byte[][] cityPos;
    /**
     * Map ids grouped by region; enterMap finds the region that contains the current map.
     */
    private byte[][] cityRoutes;
    /**
     * Region index on the world map, -1 when the current map is in no region.
     */
    public byte selectedCity = -1;
    /**
     * Map id highlighted on the world map.
     */
    public byte symbolIndex;
    /**
     * Scroll offset of the world map, eased toward the highlighted city each frame.
     */
    public short cityTransitX;
    public short cityTransitY;
    public short mapHeight = 296;
    /**
     * Which side shows HP gauges: 1 allies, -1 enemies, 0 none; set by updateCostFlag each battle
     * frame.
     */
    public byte gaugeSide;
    /**
     * Five line colours per stat bar type 0..3, top to bottom.
     */
    private final int[][] roundAniColor = {{15786446, 12602965, 8850454, 13899294, 12585492}, {13425395, 4572104, 232847, 579299, 50897}, {14873548, 13152581, 9337099, 14926344, 13676032}, {13823702, 8631895, 4684823, 7128359, 6403353}};
    public boolean isDebugMode = false;
    /**
     * Offsets of the five orbit sprites drawn by drawEffect around the second party member.
     */
    public final byte[][] UNIT_LABEL_OFFSETS = {{-47, 7}, {-16, 28}, {27, 25}, {22, -18}, {-27, -16}};
    /**
     * Enemy index last confirmed as a target; executeAction reuses it as the default for
     * single-target actions against enemies.
     */
    public byte lastCaptured = -1;
    /**
     * menuIndex of a member whose flight failed; selectNextUnit(-1) does not step back to it or
     * before it.
     */
    public byte charge;
    /**
     * Command availability for the ring, indexed by actionType; magic (1) and fleeing (4) can be
     * switched off.
     */
    private boolean[] commandEnabled;
    /**
     * Position in turnQueue of the unit now acting.
     */
    private byte activeIndex;
    /**
     * Rows {side, index, priority} for every slot of both sides, sorted by priority before the
     * turns run.
     */
    private short[][] turnQueue;
    /**
     * Round counter: advanceTurn increments it whenever the queue runs out, and runScript waits on
     * its value.
     */
    public short mapTimer = 0;
    /**
     * Number of over-time effects applied at the start of a turn; phase 107 waits some frames when
     * it is positive.
     */
    public byte energy;
    /**
     * 1 while phase 107 still has to apply the active creature's over-time effects; applyBuffs
     * clears it so they run once.
     */
    public byte focusRow = 0;
    /**
     * Gold won or lost during the action, applied once by applyGoldDelta when phase 110 starts.
     */
    public int moraleChange = 0;
    /**
     * Fighters on the player side: [0] and [1] the heroes, [2] the pet in the fight; empty
     * Creature objects fill free slots.
     */
    public Creature[] party;
    public Creature[] enemies;
    /**
     * Pool of twenty effect sprites for the running action; activeFlag -1 free, 0 waiting, 1
     * playing.
     */
    public BattleSprite[] effectSprites;
    /**
     * Result of fusePets on the fusion screens; the main beast is replaced by it only when
     * commitFusion is paid.
     */
    public Creature activeFighter;
    /**
     * Sprites 0..2 show the element relation picked by focusIndex on the target panel; sprite 3 is
     * the guard animation.
     */
    private BattleSprite[] enemySprites;
    public BattleSprite castAnimation;
    private BattleSprite[] dialogZones = new BattleSprite[3];
    /**
     * Unit whose command or action is in progress.
     */
    public Creature activeCreature;
    /**
     * Units marked as targets of the current action, allies before enemies; rebuilt by
     * rebuildTurnOrder.
     */
    public Creature[] reserveUnits;
    /**
     * Party index of the member choosing a command.
     */
    public byte menuIndex = 0;
    /**
     * Sprite id drawn last by drawCharacterIcon; the previous one is unloaded when another id
     * arrives with isLocalUnit set.
     */
    private byte cachedSprite = -1;
    /**
     * 1 while auto battle is on: paint forces normal attacks and key 0 switches it off.
     */
    public byte menuCursor;
    /**
     * True while the arena forfeit question is on screen.
     */
    public boolean awaitingInput = false;
    /**
     * Element relation (0, 1, 2) that picks which enemySprites icon the target panel shows.
     */
    public byte focusIndex = 0;
    /**
     * Origin of the battle HUD sprites and numbers.
     */
    public short battleX = 120;
    public short battleY = 160;
    /**
     * Vertical slide offset of the battle HUD; drawBattleView eases it to 0.
     */
    public short cameraX;
    public short cameraStep = 50;
    /**
     * 1 while the HUD still slides in; drawBattleView clears it once cameraX reaches 0.
     */
    public byte difficulty = 1;
    /**
     * Head portraits: 0 and 1 for the heroes, 2 for anyone else.
     */
    private Image[] effectImages = new Image[3];
    /**
     * minLevel and levelFlag remember the buff and debuff slot shown on the active unit's HUD,
     * unitBuffSlot and defense the same for the target panel; -1 shows nothing.
     */
    public byte minLevel;
    public byte levelFlag;
    public byte unitBuffSlot;
    public byte defense;
    /**
     * won and battleFlag nudge the side or vertical arrows one pixel in the pressed direction for
     * one frame.
     */
    public byte won = 0;
    public byte battleFlag;
    /**
     * Bitmask of world-menu columns that are open, tested with testBit before a column acts.
     */
    public byte alphaLimit = 63;
    /**
     * Set by a critical hit so the next hit number uses colour set 4.
     */
    public boolean paused = false;
    /**
     * Multipliers per element relation in tenths: row 0 scales magic damage, row 2 divides the
     * partner's stats in fusion.
     */
    public final byte[][] damageTable = {{7, 15, 10}, {7, 15, 10}, {20, 10, 15}};
    public Image backdrop;
    public Image buffIcon;
    public Image magicIcon;
    public Image itemIcon;
    /**
     * Command ring icon positions built by initRing; ringOffsets holds each icon's start offset
     * for the turning animation.
     */
    private byte[][] graphTable = null;
    private short[][] ringOffsets = null;
    /**
     * Frames left in the ring animation, counted from -4 toward 0.
     */
    private byte animState = 0;
    private byte animIndex = 0;
    /**
     * mainIndex and chosenIndex are the main and partner picks on the fusion screens; on weapon
     * fusion mainIndex holds the weapon's item id instead.
     */
    public byte mainIndex;
    public byte chosenIndex;
    public static byte[][][] animInstructions;
    /**
     * Party indices listed on the target picker (phase 46), partySize of them.
     */
    public byte[] partyOrder = new byte[3];
    public byte partySize;
    /**
     * How many consecutive rows from selectedIndex an action on the target picker affects.
     */
    public byte targetCount;
    /**
     * Counts frames after an item is used on the picker; at 12 the picker closes if the stack ran
     * out.
     */
    public byte cursorMode;
    /**
     * Step of a staged confirm: in fusion, 1 asks about inheriting a skill and 2 asks to pay.
     */
    private byte confirmStage;
    public final String[] effectNames = {"\u83b7\u53d6\u91d1\u5e01", "\u4f7f\u76ee\u6807\u6df7\u4e71", "\u4f7f\u76ee\u6807\u53d7\u5230\u989d\u5916\u4f24\u5bb3", "\u4f7f\u76ee\u6807\u53d7\u5230\u6301\u7eed\u70e7\u4f24", "\u4f7f\u76ee\u6807\u9b54\u5c01"};
    /**
     * Effect chance of a weapon fusion: the weapon's field 4 plus 3.
     */
    private byte lastEvent;
    /**
     * Hint texts per fusion step; infoTexts[2] is rebuilt with an element suggestion.
     */
    private String[] infoTexts;
    /**
     * Banner hints of the status screen.
     */
    private String[] descList;
    /**
     * Pairs {sprite offset from 88, action} per effect id, read by spawnEffects.
     */
    public byte[] levelBytes;
    /**
     * Effect spawn rows {effect, dx, dy, tick} per action rule index actionId * 3 + actionParam.
     */
    public short[][][] spawnRules;
    /**
     * Per action rule, triples {tick, action type, parameter} run by applyEventRules.
     */
    public byte[][] eventRules;
    /**
     * Frames since the action started; event and spawn rules fire when their tick equals it.
     */
    public int eventCounter = 0;
    /**
     * actionId and actionParam pick the rule row: actionId * 3 + actionParam, so each action has
     * three level rows.
     */
    public int actionId = 0;
    public int actionParam = 0;
    /**
     * True once no effect sprite is still playing; phase 111 waits for it.
     */
    public boolean effectsIdle;
    private byte[] catalogIndexes = null;
    private byte catalogCount = 0;
    private byte[][] catalogData;
    /**
     * Monster ids in catalog order; its length sets catalogSize.
     */
    public byte[] catalogOrder = {0, 19, 1, 20, 2, 21, 4, 23, 6, 25, 7, 26, 8, 27, 9, 28, 10, 29, 12, 31, 13, 32, 14, 33};
    /**
     * Seen flags per monster id, saved as record 7.
     */
    public byte[] discovered;
    private byte catalogSize;
    /**
     * Catalog rows per page.
     */
    private byte pageSize = 8;
    /**
     * Number of catalog pages, computed by enterCatalog.
     */
    private byte hintIndex;
    /**
     * Script texts shown by runScript, chosen by the second value of a script step.
     */
    private final String[] guideLines = {"\u5927\u80c6\u5c0f\u5996\u7adf\u6562\u8fdb\u5165\u8700\u5c71\u91cd\u5730\uff01\u770b\u4e07\u5251\u8bc0",
            "\u518d\u7ed9\u4f60\u4eec\u70b9\u5389\u5bb3\u7684\u62db\u6570\u770b\u770b\u3002\u4e07\u5343\u5251\u9b42\u9644\u4e8e\u6211\u4f53\uff01",
            "\u63d0\u793a\uff1a\u5251\u7075\u4e4b\u9b42\u6cd5\u672f\u53ef\u4ee5\u63d0\u9ad8\u6240\u6709\u62db\u6570\u7684\u66b4\u51fb\u7387",
            "\u8ba9\u4f60\u4eec\u770b\u770b\u8700\u5c71\u5251\u6cd5\u7684\u7cbe\u9ad3\uff0c\u5929\u7f61\u5251\u9635\uff01",
            "\u5929\u7f61\u5251\u9635\u662f\u4e00\u79cd\u5f3a\u5927\u7684\u6cd5\u672f\uff0c\u53ef\u653b\u51fb\u591a\u4e2a\u76ee\u6807\u3002",
            "\u63d0\u793a\uff1a\u73b0\u5728\u60a8\u53ef\u4ee5\u64cd\u4f5c\u4e86\u3002\u5c3d\u60c5\u65a9\u6740\u5996\u517d\u5427\u3002"};
    /**
     * Script steps {type, argument}: 0 waits for a round number, 1 shows a guide line in the
     * message box, 2 casts a skill picked by its grid cell, 3 shows a guide line as a popup.
     */
    private final byte[][] positionPairs = {{0, 0}, {1, 0}, {2, 0}, {0, 1}, {1, 1}, {3, 2}, {2, 1}, {0, 2}, {1, 3}, {3, 4},
            {2, 2}, {0, 3}, {3, 5}};
    /**
     * scriptIndex is the running step; scriptPhase 0 means the step has not opened its text yet.
     */
    public byte scriptIndex;
    public byte scriptPhase;
    /**
     * 1 while a script message box is open and 2 while a script popup is open; onKeyPressed then
     * sends keys to them during auto battle.
     */
    public byte fightPhase;
    /**
     * Set to 1 by advanceScript so runScript runs the next step in the same frame.
     */
    public byte battleStage;
    /**
     * 1 turns on the scripted battle set up by initFormation(0).
     */
    public byte autoBattle;
    /**
     * Portrait row beside the script message: sprite 75 plus this value, -1 for none; flag picks
     * its frame.
     */
    public byte highlightRow = -1;
    public byte flag;
    /**
     * Speaker name drawn on the script message box, null for none.
     */
    public String message;
    public ShopMenu shopMenu;
    // victory screens: step, then index of the party member or loot entry shown
    public byte stepIndex;
    // status screens: index of the shown creature, tab, its place among / number of fighters, tab state (-1 tabs, 0 in the tab, 1 picking)
    public byte shownIndex, statusTab, fighterPlace, fighterCount, pendingAction = -1;
    // element (stats[16]) names and tier (stats[13]: 怪 妖 魔 仙, 4 the marked monster) colours
    public final String[] elementNames = {"金", "木", "水", "火", "土"};
    public final int[] elementColors = {colors[6], colors[3], colors[4], colors[5], colors[2]};
    // screen effects of the battle rules: frames left, -1 off
    public byte blackoutTimer = -1, shakeTimer = -1, flashTimer = -1;
    // floating hit numbers {value, x, y, frames left, colour set, rise, drift}; activeEffects = how many are up
    private short[][] hitNumbers = new short[8][7];
    public byte activeEffects;
    // set by the victory and status screens when their content changes
    public byte repaintFlag, repaintTimer;

    // fits as many whole characters as possible into the 240-pixel screen width and centres the line
    private void computeLineLayout() {
        // Example: with cjkCharWidth 12, 240 / 12 - 1 gives 19 characters, lineWidth 228 and a
        // margin of (240 - 228) >> 1 = 6; the subtraction binds before the shift.
        this.charsPerLine = (short) (240 / this.cjkCharWidth - 1);
        this.lineWidth = (short) (this.charsPerLine * this.cjkCharWidth);
        this.lineMarginX = (byte) (240 - this.lineWidth >> 1);
    }

    /**
     * Texts and the line layout must be ready before any screen lays out text, so both run first.
     */
    public BattleScreen(MainCanvas canvas) {
        this.canvas = canvas;
        this.loadTexts();
        this.computeLineLayout();
        this.buttonImages = new Image[2];
        this.buttonImages[0] = this.canvas.loadImage("/data/ui/yes.png");
        this.buttonImages[1] = this.canvas.loadImage("/data/ui/no.png");
    }

    public final void loadTexts() {
        this.texts = this.loadDoc("text");
    }

    /**
     * Builds the title menu; texts[7] is replaced by the application property GameCenterName,
     * re-decoded as UTF-8 from its default-encoding bytes.
     */
    public final void enterMainMenu() {
        try {
            this.texts[7] = new String(this.canvas.midlet.getAppProperty("GameCenterName").getBytes(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Menu order is texts 0..4, then 6, 7 and 5.
        this.menuLabels = new String[]{this.texts[0], this.texts[1], this.texts[2], this.texts[3], this.texts[4], this.texts[6], this.texts[7], this.texts[5]};
        // Leaving for the title drops the map scene, party and pets so a new or loaded game
        // rebuilds them.
        this.releaseMap();
        this.cursorRow = 0;
        // cursorCol starts at 1 when the canvas reports save data, otherwise at 0.
        this.cursorCol = this.canvas.hasSaveData ? (byte) 1 : (byte) 0;
        this.canvas.sendSound(6);
        this.canvas.startIntro();
    }

    public final void releaseMap() {
        if (null != this.mapScene) {
            this.mapScene.clearEntities();
        }
        this.mapScene = null;
        this.party = null;
        this.beasts = null;
    }

    /**
     * Shows the loading screen (canvas state 21) and repaints at once; progress only moves
     * forward, so a smaller step leaves it as it is.
     */
    private void setLoadProgress(int step) {
        this.canvas.state = 21;
        if (this.canvas.progress < step) {
            this.canvas.progress = (short) step;
        }
        this.canvas.flushRepaint();
    }

    /**
     * Lowers the progress by one and repaints; the step argument is not read. Phase -30 calls it
     * 14 times after setting progress to 14 so the stripes run back.
     */
    public final void advanceLoad(int step) {
        this.canvas.progress--;
        this.canvas.flushRepaint();
    }

    /**
     * A new game wipes the store (operation 3) and ShopMenu records first, so loadResources finds
     * empty records and builds fresh heroes, pets and bag.
     */
    public final void startGame() {
        this.recordStoreOp(0, null, 3);
        this.shopMenu.clearRecords();
        this.loadResources();
    }

    /**
     * Loads everything a running game needs in a fixed order, repainting the progress after each
     * stage. mapScene must exist before clearBattleState, which writes its guardIndex; the init*
     * calls then fill heroes, pets and bag only when their records are empty.
     */
    public final void loadResources() {
        this.canvas.frameDelay = 60;
        System.gc();
        this.setLoadProgress(10);
        this.setLoadProgress(20);
        this.loadStockData();
        this.setLoadProgress(30);
        this.loadConfig();
        System.gc();
        this.setLoadProgress(40);
        this.mapScene = new MapScene(this);
        this.setLoadProgress(80);
        System.gc();
        // Needs mapScene, created just above.
        this.clearBattleState();
        this.cityTextAnimation = 1;
        this.mapScene.createBackBuffer();
        this.setLoadProgress(90);
        this.recordStoreOp(0, null, 4);
        this.initPlayerState();
        this.initPetState();
        this.initItemState();
        // The arena screen is created once and kept across games; its score and bonus are reloaded
        // every time.
        if (null == this.arenaScreen) {
            this.arenaScreen = new ForumArenaScreen(this, screenGraphics);
        }
        this.arenaScreen.loadSavedScore();
        this.arenaScreen.loadBonusPoints();
        this.setLoadProgress(100);
    }

    /**
     * Saves the map, then both sides (pets, bag and seen monsters; heroes and quests), and clears
     * the battle leftovers.
     */
    public final void restartMap() {
        this.mapScene.saveAll();
        this.resetSide(0);
        this.resetSide(1);
        this.clearBattleState();
        this.recordStoreOp(0, null, 4);
    }

    // the item and skill icons the bag, shop, status and battle menus draw
    private void loadConfig() {
        ensureItemIcon();
        ensureMagicIcon();
    }

    // heroes, pets and bag of a new game (startGame cleared the store); a continued game keeps what reloadData loaded
    private void initPlayerState() {
        // A record whose first byte is -1 is empty, so new heroes are built; otherwise reloadData
        // already loaded them.
        if (recordStoreOp(6, null, 1)[0] == -1) loadData(1);
    }

    private void initPetState() {
        if (recordStoreOp(5, null, 1)[0] == -1) loadData(0);
    }

    private void initItemState() {
        if (recordStoreOp(4, null, 1)[0] == -1) loadMonsterTable();
    }

    // saves side 0 (pets, bag and seen monsters) or 1 (heroes and quests)
    private void resetSide(int side) {
        saveData(side);
        if (side == 0) {
            saveMonsterTable();
        } else {
            saveStockState();
        }
    }

    /**
     * Per-frame logic, dispatched on phase; drawing happens in paint. frameTick advances
     * afterwards and the arena state is checked every frame.
     */
    public final void update() {
        switch (this.phase) {
            case -127:
                this.arenaScreen.tickPhase();
                break;
            case -30: {
                // The load runs in the update thread; the screen is held until at least 1.5
                // seconds have passed, e.g. a 400 ms load sleeps 1100 ms more.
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
                // actionDelay 1 switches the phase -30 paint from the tips page to the stripe
                // background.
                this.actionDelay = 1;
                this.canvas.progress = 14;
                for (int i = 0; i < 14; i++) {
                    this.advanceLoad(0);
                }
                this.enterMainState();
                break;
            }
            // Victory in the arena computes the rating once (guarded by ratingDone): adds the
            // reward to the saved score, rolls a 30 percent item chance and recomputes the rank.
            case -15:
                if (this.actionKey == -127) {
                    if (!this.arenaScreen.ratingDone) {
                        this.arenaScreen.battleReward = this.arenaScreen.computeRatingDelta();
                        this.arenaScreen.hasImmortalPill = this.chance(30);
                        this.arenaScreen.savedScore += this.arenaScreen.battleReward;
                        this.arenaScreen.rankTier = this.arenaScreen.levelForScore(this.arenaScreen.savedScore + this.canvas.reservedValue);
                    }
                    this.arenaScreen.updateUploadState();
                    break;
                }
                // Victory step 5 is reached after all pages, so the fight closes.
                if (this.subState == 5) {
                    this.closeBattle();
                }
                break;
            // Entered from closeBattle: the back buffer is rebuilt before returning to the map.
            case -11:
                this.mapScene.createBackBuffer();
                this.returnToMap();
                break;
            case -10:
                this.mapScene.update();
                break;
            case 45:
                if (this.cursorState == 1 && this.levelCounter > 0) {
                    this.cursorState = 3;
                }
                break;
            // paint for phase 100 sets actionDelay 1 after drawing the saving notice once, so the
            // save runs on the next update with the notice already on screen.
            case 100:
                if (this.actionDelay == 1) {
                    this.restartMap();
                    this.actionDelay = 0;
                    this.returnToMap();
                }
                break;
            case 120:
                this.shopMenu.tick();
                break;
            default:
                break;
        }
        // Counts up to 10001 and wraps to 0.
        this.frameTick = (short) (this.frameTick <= 10000 ? this.frameTick + 1 : 0);
        this.arenaScreen.checkBattleState();
    }

    /**
     * Draws the current phase. screenGraphics and directGraphics are stored for all helpers, and
     * tickShake runs first so a shake offset moves the whole frame.
     */
    public final void paint(Graphics g) {
        BattleScreen.screenGraphics = g;
        this.directGraphics = DirectUtils.getDirectGraphics(g);
        this.tickShake();
        switch (this.phase) {
            case -127:
                this.arenaScreen.render();
                break;
            // Command phase: auto battle (menuCursor 1) turns the command into a normal attack
            // after 7 frames without input.
            case -70:
                if (this.menuCursor == 1 && this.frameTick > 7) {
                    this.activeCreature.actionType = 0;
                    this.executeAction();
                }
                switch (this.subState) {
                    case 0:
                        this.renderFrame();
                        this.animateRing();
                        this.showCastEffect();
                        this.drawBattleView();
                        // Banner with the name of the command under the ring.
                        this.showCenteredBanner(this.cursorLabels[this.activeCreature.actionType]);
                        break;
                    case 1:
                        this.renderFrame();
                        this.drawBattleView();
                        this.drawSkillMenu();
                        break;
                    case 2:
                        this.renderFrame();
                        this.drawBattleView();
                        this.drawItemMenu();
                        break;
                    default:
                        break;
                }
                break;
            case -30:
                // actionDelay 0 is the tips page shown before the load; after the load it shows
                // the stripes.
                if (this.actionDelay == 0) {
                    this.canvas.fillScreen(13426904);
                    this.drawPanel(false, 10, 30, 220, 100);
                    g.setColor(16773120);
                    this.canvas.drawTextLines();
                    this.drawOutlinedText(1, "\u8f7d\u5165\u4e2d...", 235, 316, 40);
                    break;
                }
                this.renderFrame();
                this.drawLoadingBackground();
                break;
            case -16:
                this.drawLevelUp();
                break;
            case -15:
                if (this.actionKey == -127) {
                    this.arenaScreen.drawWinScreen();
                    break;
                }
                this.showExp();
                break;
            case -12:
                this.drawMap();
                break;
            case -11:
                if (this.actionDelay < 4) {
                    this.directGraphics.setARGBColor(1345532723);
                    g.fillRect(0, 0, 240, 320);
                    this.actionDelay++;
                }
                break;
            case -10:
                this.mapScene.paint(g);
                this.animateCityName();
                this.actionDelay++;
                break;
            case 18:
                this.drawShopPanel();
                break;
            case 19:
                this.paintBackpack();
                break;
            case 21:
                this.paintCatalog();
                break;
            case 22:
                this.drawBattleMenu();
                this.drawTitle("\u968f\u8eab\u5546\u5e97");
                break;
            case 25:
                this.paintBackpack();
                break;
            case 35:
                this.drawStatusPanel();
                break;
            case 40:
                if (this.actionKey == -127) {
                    this.arenaScreen.drawLoseScreen();
                    // The arena draws its own defeat screen and skips the shared overlays below.
                    return;
                }
                this.canvas.drawFrame();
                // A tip is chosen once per defeat screen; textLines is cleared by checkBattleEnd
                // when the defeat starts.
                if (this.canvas.textLines == null) {
                    String[] tips = {"\u591a\u878d\u5408\u5996\u517d\u624d\u80fd\u5feb\u901f\u63d0\u9ad8\u80fd\u529b\uff0c\u4ece\u800c\u907f\u514d\u6218\u6597\u6b7b\u4ea1\u3002",
                            "\u5996\u517d\u53ef\u4ee5\u901a\u8fc7\u878d\u5408\u589e\u5f3a\u80fd\u529b\uff0c\u4e3b\u89d2\u4eec\u5219\u9700\u8981\u66f4\u6362\u88c5\u5907\u3002",
                            "\u6b66\u5668\u53ef\u4ee5\u901a\u8fc7\u548c\u5996\u517d\u878d\u5408\u6765\u589e\u52a0\u5a01\u529b\uff0c\u878d\u7684\u8d8a\u591a\u5a01\u529b\u8d8a\u5927\u3002"};
                    byte index = (byte) this.random(tips.length);
                    this.canvas.textLines = this.canvas.wrapText(tips[index], 208);
                }
                this.canvas.drawTextLines();
                this.drawPressToContinue();
                break;
            case 41:
                this.canvas.drawFrame();
                this.drawMultilinePopup("\u4f60\u8981\u7ee7\u7eed\u6e38\u620f\u4e48\uff1f");
                this.drawMenu(120, 200, 24);
                break;
            case 45:
                this.drawStatusPanel();
                break;
            case 46:
                this.drawBeastList();
                break;
            case 47:
                // drawLatch makes the help page draw once until a key clears it.
                if (MainCanvas.drawLatch == 0) {
                    MainCanvas.drawLatch = 1;
                    this.canvas.drawFrame();
                    this.canvas.drawPageFooter(g);
                    this.drawSideBar();
                }
                break;
            case 97:
                this.drawMultilinePopup("\u786e\u5b9a\u8fd4\u56de\u4e3b\u83dc\u5355\uff1f");
                break;
            case 99:
                this.mapScene.paint(g);
                this.drawDetailPage();
                break;
            case 100:
                // Marks that the notice has been drawn; update saves on its next call.
                this.actionDelay = 1;
                this.drawMultilinePopup("\u5b58\u50a8\u4e2d,\u8bf7\u7a0d\u5019");
                break;
            case 101:
                this.drawRecordList();
                break;
            case 102:
                this.drawFusionScreen();
                break;
            case 104:
                // Target phase under auto battle: after 6 frames the selection is confirmed by
                // moving to the next member.
                if (this.menuCursor == 1 && this.frameTick > 6) {
                    this.selectNextUnit(1);
                }
                this.renderFrame();
                this.showCastEffectOnTargets();
                this.drawUnitInfo();
                this.drawBattleView();
                break;
            case 106:
                this.renderFrame();
                if (this.frameTick > 4) {
                    this.setPhase(110);
                }
                break;
            // Start of a unit's action: over-time effects once, a wait of 6 frames when any were
            // shown, then a check of the capture target before playing the action.
            case 107:
                this.renderFrame();
                if (this.focusRow == 1) {
                    this.applyBuffs(this.activeCreature);
                }
                if (this.energy > 0 && this.frameTick > 6 || this.energy <= 0) {
                    // A pending flag from Creature means the death check of phase 106 must run
                    // first.
                    if (this.takeCreatureFlag()) {
                        this.setPhase(106);
                        break;
                    }
                    // Capture (skill 9) fails at once if its target has already fallen (status
                    // 12).
                    if (this.activeCreature.actionType == 1 && this.activeCreature.getSkillId() == 9 && this.getUnitByIndex(this.activeCreature.targetSide, this.activeCreature.targetIndex).status == 12) {
                        this.setPhase(106);
                        this.showMessage("\u5996\u517d\u5df2\u6b7b\u4ea1,\u6355\u83b7\u5931\u8d25", 1);
                        return;
                    }
                    this.setPhase(108);
                }
                break;
            // Plays the action: a normal attack runs its approach animation toward the first
            // target until the attack phase returns to 0; skills and items wait for their
            // animation and show their name.
            case 108:
                this.renderFrame();
                if (this.activeCreature.actionType == 0) {
                    this.activeCreature.playAttack(this.reserveUnits[0], this.frameTick);
                    if (this.activeCreature.getAttackPhase() == 0) {
                        this.activeCreature.finishAttack();
                        this.setPhase(111);
                    }
                    break;
                }
                if (this.activeCreature.isAnimationDone()) {
                    this.setPhase(111);
                    if (this.activeCreature.actionType == 1) {
                        // The skill name is shown only when the skill has targets.
                        if (this.reserveUnits.length > 0) {
                            this.showMessage(this.getSkillName(this.activeCreature.getSkillId()), 1);
                        }
                        break;
                    }
                    if (this.activeCreature.actionType == 2) {
                        this.showMessage(new StringBuffer().append("\u4f7f\u7528#2").append(this.getItemName(this.activeCreature.itemId)).toString(), 1);
                    }
                }
                break;
            case 109:
                this.renderFrame();
                // A normal attack walks back over returnFrames frames before the turn moves on.
                this.activeCreature.playReturn(this.reserveUnits[0], this.frameTick);
                if (this.frameTick > this.activeCreature.returnFrames.length - 1) {
                    this.routeAfterAction();
                }
                break;
            // After an action: once the hit numbers are gone, every unit at zero HP becomes status
            // 12; a unit holding status 4 gets it back for one round after its statuses are
            // cleared, so advanceTurn can revive it.
            case 110:
                this.renderFrame();
                if (this.frameTick > 4 && this.activeEffects == 0) {
                    Creature unit = null;
                    for (int i = 0; i < this.turnQueue.length; i++) {
                        if ((unit = this.getTurnUnit(i)).status != -1 && unit.status != 12 && unit.stats[10] <= 0) {
                            unit.status = 12;
                            boolean canRevive = unit.getStatus(4) != null;
                            unit.clearStatuses();
                            if (canRevive) {
                                this.applyStatusEffect(4, unit, 1, 0, 0);
                            }
                        }
                    }
                    // Pending Creature events go through phase 106 first, which returns here after
                    // 4 frames.
                    if (this.takeCreatureFlag()) {
                        this.setPhase(106);
                        break;
                    }
                    this.checkBattleEnd();
                }
                break;
            // Effects phase: a normal attack resolves when its animation ends and walks back
            // (109); other actions resolve once every effect sprite has finished.
            case 111:
                this.renderFrame();
                if (this.activeCreature.actionType == 0) {
                    if (this.activeCreature.isAnimationDone()) {
                        this.processTurnActions();
                        this.setPhase(109);
                    }
                    break;
                }
                if (this.effectsIdle) {
                    this.processTurnActions();
                    this.routeAfterAction();
                }
                break;
            // Revival effect started by advanceTurn: shown for 10 frames, then the death and end
            // check.
            case 112:
                this.renderFrame();
                if (this.frameTick > 10) {
                    this.setPhase(110);
                }
                break;
            case 115:
                this.paintFusionPanel();
                break;
            case 120:
                this.shopMenu.paint();
                break;
            case 121:
                if (this.menuCursor == 1 && this.frameTick > 6) {
                    this.selectNextUnit(1);
                }
                this.renderFrame();
                this.showCastEffectOnTargets();
                this.drawUnitInfo();
                this.drawBattleView();
                this.drawMultilinePopup("\u70bc\u5996\u58f6\u5bb9\u91cf\u5df2\u5230\u4e0a\u9650\uff0c\u662f\u5426\u82b1\u8d395000\u91d1\u5c06\u70bc\u5996\u58f6\u5bb9\u91cf\u6269\u5145\u81f3\u6700\u592710\u53ea\uff1f");
                this.drawTopBar();
                this.drawSideBar();
                break;
            default:
                break;
        }
        this.drawMessages();
        // Auto battle shows a hint for key 0 above everything else.
        if (this.menuCursor == 1) {
            this.drawPanel(false, 120 - this.cjkCharWidth * 3, 290, this.cjkCharWidth * 6, 26);
            g.setColor(16777157);
            this.drawStringAt(g, "\u63090\u952e\u8fd4\u56de", 120, 312, 65);
        }
        // The arena forfeit question covers the screen until answered.
        if (this.awaitingInput) {
            this.drawMultilinePopup(this.arenaScreen.bbsNotice);
            this.drawTopBar();
            this.drawSideBar();
        }
    }

    /**
     * Consumes the Creature pending flag: with events pending the turn goes through phase 106,
     * otherwise straight to the death check.
     */
    private void routeAfterAction() {
        if (this.takeCreatureFlag()) {
            this.setPhase(106);
            return;
        }
        this.setPhase(110);
    }

    /**
     * In the command phase allies show gauges; in target picking the gauges follow the side the
     * action aims at, so a negative direction shows enemy gauges.
     */
    private void updateCostFlag() {
        this.gaugeSide = 0;
        if (this.phase == -70) {
            this.gaugeSide = 1;
            return;
        }
        if (this.phase == 104) {
            if (this.getMoveDirection(this.activeCreature) < 0) {
                this.gaugeSide = -1;
                return;
            }
            this.gaugeSide = 1;
        }
    }

    /**
     * Applies moraleChange once per action with a message; a loss cannot take gold below zero. For
     * example 30 gold and a loss of 50 leave 0.
     */
    private void applyGoldDelta() {
        if (this.moraleChange > 0) {
            this.gold += this.moraleChange;
            this.showMessage(new StringBuffer().append("\u83b7\u5f97\u91d1\u94b1#2").append(this.moraleChange).toString(), 1);
        } else if (this.moraleChange < 0) {
            this.gold += this.moraleChange;
            if (this.gold <= 0) {
                this.gold = 0;
            }
            this.showMessage(new StringBuffer().append("\u5931\u53bb\u91d1\u94b1#2").append(-this.moraleChange).toString(), 1);
        }
        this.moraleChange = 0;
    }

    /**
     * Fusion skill panels: the fused result on top, the partner below, each with its portrait and
     * skill grid; highlightSelf and highlightPartner choose which grid shows the cursor.
     */
    private void drawTargetPanels(boolean highlightSelf, boolean highlightPartner) {
        this.drawSprite(87, 45, 120, 160, 0);
        if (this.mainIndex != -1) {
            Creature actor = this.activeFighter;
            this.drawCharacterIcon(actor.spriteId, 26, 31, false);
            this.drawSprite(87, 59, 120, 160, 0);
            this.drawSkillGrid(actor, 104, 26, highlightSelf);
        }
        if (this.chosenIndex != -1) {
            if (this.subState == 8) {
                return;
            }
            Creature partner = this.beasts[this.chosenIndex];
            this.drawCharacterIcon(partner.spriteId, 26, 121, false);
            this.drawSprite(87, 59, 120, 247, 0);
            this.drawSkillGrid(partner, 104, 113, highlightPartner);
        }
        this.resetClip();
    }

    // the victory screens start at their first step
    private void resetActionState() {
        stepIndex = 0;
    }

    /**
     * Phase change with side effects of the target phase: 108 starts the action and skips to 110
     * when beginTurn set status 7 (defend); -15 resets the victory pages; 110 applies the gold
     * change; 111 starts every waiting effect sprite. frameTick is reset in every case.
     */
    private void setPhase(int phase) {
        switch (phase) {
            case 108:
                this.beginTurn();
                // beginTurn sets status 7 for the defend command, which has nothing to animate.
                if (this.activeCreature.status == 7) {
                    this.setPhase(110);
                    return;
                }
                break;
            case -15:
                this.subState = 0;
                this.selectedIndex = 0;
                this.menuCursor = 0;
                this.resetActionState();
                break;
            case 110:
                this.applyGoldDelta();
                break;
            case 111:
                for (int i = 0; i < this.effectSprites.length; i++) {
                    // Sprites set up while waiting (0) start playing; free ones (-1) stay free.
                    if (this.effectSprites[i].activeFlag == 0) {
                        this.effectSprites[i].activeFlag = 1;
                    }
                }
                break;
            default:
                break;
        }
        this.phase = (byte) phase;
        this.frameTick = 0;
    }

    public final void playSound(int id) {
        canvas.sendSound(id);
    }

    /**
     * 1 allows fleeing and capture and scales experience by zone level.
     */
    public final void activate() {
        this.battleMode = 1;
    }

    /**
     * -1 blocks capture and fleeing and gives flat experience.
     */
    public final void prepareBattle() {
        this.battleMode = -1;
    }

    // a wandering or zone monster: fleeing and capture allowed
    public final void startRandomBattle() {
        activate();
        enterBattle();
    }

    // MapScene's choice dialog: 12 once an entry is confirmed
    public byte optionState;

    // an NPC shop n: its 买入/卖出/离开 menu over the map
    public final void openScreen(int shop) {
        openShopPage(shop);
        mapScene.pendingMenu = 0;
    }

    /**
     * Buy entry of the NPC shop menu: closes the menu and shows the buy grid.
     */
    public final void selectFirstOption() {
        mapScene.pendingMenu = -1;
        resetToIdle();
    }

    /**
     * Sell entry: closes the menu and shows the bag in sell mode.
     */
    public final void selectSecondOption() {
        mapScene.pendingMenu = -1;
        enterSellMode();
    }

    // left soft key on the map: the world menu
    public final void openMainMenu() {
        MapScene.sceneState = 99;
        mapScene.loadTip();
        canvas.updateSoundStatus();
        cursorCol = cursorRow = pageOffset = 0;
        selectedIndex = -1;
        layoutMode = 1;
        phase = 99;
    }

    // whether the unit id (Creature.spriteId) fights in the party
    public final boolean hasMember(int id) {
        for (int i = 0; i < party.length; i++) {
            if (party[i] != null && party[i].status != -1 && party[i].spriteId == id) {
                return true;
            }
        }
        return false;
    }

    // the inn: the party back to full HP and MP
    public final void healParty() {
        // Creature.revive restores every member present in the party, living or fallen.
        for (int i = 0; i < party.length; i++) {
            if (party[i] != null && party[i].status != -1) {
                party[i].revive();
            }
        }
    }

    /**
     * Takes cost only when the player can afford it; returns false and changes nothing otherwise.
     */
    public final boolean pay(int cost) {
        if (!canAfford(cost)) {
            return false;
        }
        gold -= cost;
        return true;
    }

    // pays cost with a message; 1 if paid
    public final byte askPay(int cost) {
        if (!canAfford(cost)) {
            showMessage("\u60a8\u7684\u94b1\u4e0d\u591f\uff01", 0);
            return 0;
        }
        // addGold with the negative cost shows the loss message and returns 1.
        return addGold(-cost);
    }

    // end of the story: saves if asked and goes back to the title
    public final void startEnding(boolean save) {
        // Saving here runs restartMap (map, heroes, pets, bag, quests) before canvas state 61.
        if (save) {
            restartMap();
        }
        canvas.state = 61;
    }

    // map event animation: black for eventAnimDelay frames, then fading in over eventAnimFrame frames; guards wait meanwhile
    public byte overlayActive;
    public short eventAnimFrame = -1, eventAnimDelay = -1;

    /**
     * fade and hold set eventAnimFrame and eventAnimDelay; drawOverlay plays them each frame.
     */
    public final void startEventAnimation(int fade, int hold) {
        eventAnimFrame = (short) fade;
        eventAnimDelay = (short) hold;
        overlayActive = 1;
    }

    /**
     * Hold phase paints opaque black; fade phase paints black with alpha min(255, frame * 32) <<
     * 24, so frame 7 gives 224 and frame 0 is fully transparent; after both the overlay turns
     * itself off.
     */
    public final void drawOverlay() {
        if (overlayActive == 0) {
            return;
        }
        if (eventAnimDelay >= 0) {
            screenGraphics.setColor(0);
            eventAnimDelay--;
        } else if (eventAnimFrame >= 0) {
            directGraphics.setARGBColor(Math.min(255, eventAnimFrame * 32) << 24);
            eventAnimFrame--;
        } else {
            overlayActive = 0;
            return;
        }
        screenGraphics.fillRect(0, 0, 240, 320);
    }

    // a new map: no overlay, shake or offset left over
    public final void resetGraphics() {
        // Also resets the graphics offset and clip that a shake may have left.
        overlayActive = 0;
        eventAnimFrame = eventAnimDelay = shakeTimer = -1;
        resetTranslate();
        resetClip();
    }


    /**
     * Prepares a fight: loads spawn and event tables, frees map and old battle graphics, places
     * party and enemies on their formation positions and loads their sprites. enemyGroup must be
     * set before; an arena fight (actionKey -127) copies the arena teams instead of building
     * enemies here.
     */
    public final void initBattle() {
        this.cursorLabels = new String[] { "普通攻击", "魔法攻击", "道具", "防御:自己受到的伤害减半", "逃跑",
                "自动战斗,快捷键0", "商城" };

        loadSpawnData();
        unloadAllEffects();

        // Map tiles and module images are dropped to make room for the battle sprites.
        this.mapScene.moduleTiles = null;
        this.mapScene.moduleImages = null;
        releaseBattleResources();

        this.mapScene.releaseBackBuffer();
        initImages();
        this.canvas.progress = 1;

        this.lastCaptured = -1;

        // Sorting the bag first keeps bag positions and hero equipment links in step during the
        // fight.
        sortItemSlots();
        resetAllMarkers();

        this.pendingFlag = 0;
        this.exitOption = 0;

        this.addProgress = -1;

        this.charge = 0;
        this.mapTimer = 0;

        System.gc();
        loadBattleAssets();
        this.subState = 0;

        resetActionDelay();

        if (this.actionKey != -127) {
            // An arena fight keeps the enemies built by the arena screen.
            this.enemies = new Creature[3];
        }

        this.castAnimation = new BattleSprite();
        this.castAnimation.init(72, 0, 0, 0, 0);

        this.enemySprites = new BattleSprite[4];

        for (byte i = 0; i < this.enemySprites.length; i++) {
            this.enemySprites[i] = new BattleSprite();
            this.enemySprites[i].init(71, i, 0, 0, 0);
        }

        // Slot 3 is replaced by the guard animation (sprite 89, action 1) after the loop set up
        // all four.
        this.enemySprites[3] = new BattleSprite();
        this.enemySprites[3].init(89, 1, 0, 0, 0);
        if (this.actionKey == -127) {
            this.arenaScreen.copyTeamToGame();
        }

        // The member count picks the formation row; e.g. two members in the fight use
        // partyPositions[2][0] and [2][1].
        byte partyCount = 0;

        for (byte i = 0; i < this.party.length; i++) {
            if (this.party[i] != null && this.party[i].inParty == 1) {
                partyCount++;
            }
        }

        byte slot = 0;

        for (byte i = 0; i < this.party.length; i++) {
            if (this.party[i] != null && this.party[i].inParty == 1) {
                this.party[i].setPosition(this.partyPositions[partyCount][slot][0], this.partyPositions[partyCount][slot][1]);
                slot++;
                // slotIndex keeps the party array index even when earlier slots are empty, since
                // targeting uses it.
                this.party[i].slotIndex = i;

                this.party[i].recalcStats();
                this.party[i].refresh();
            }
        }

        if (this.actionKey == -127) {
            this.arenaScreen.applyPetStats();
        } else if (this.enemyGroup[0].length == 3) {
            int length = this.enemyGroup.length;

            for (byte i = 0; i < this.enemies.length; i++) {
                this.enemies[i] = new Creature();

                // Slots past the group size stay as fresh creatures without status 0.
                if (i < length) {
                    this.enemies[i].status = 0;
                    this.enemies[i].setID(this.enemyGroup[i][0], this.enemyGroup[i][1], this.enemyGroup[i][2],
                            -1);
                    this.enemies[i].setPosition(this.enemyPositions[length][i][0], this.enemyPositions[length][i][1]);
                    this.enemies[i].slotIndex = i;
                }
            }
        } else {
            int length = this.enemyGroup.length;

            for (byte i = 0; i < this.enemies.length; i++) {
                this.enemies[i] = new Creature();

                if (i < length) {
                    this.enemies[i].status = 0;
                    this.enemies[i].assign(this.enemyGroup[i][0], this.enemyGroup[i][1], -1);
                    this.enemies[i].setPosition(this.enemyPositions[length][i][0], this.enemyPositions[length][i][1]);

                    // rewardFlag from the map marks every enemy active for this fight and is
                    // cleared afterwards.
                    if (this.mapScene.rewardFlag) {
                        this.enemies[i].setActive(true);
                    }
                    this.enemies[i].slotIndex = i;
                }
            }

            this.mapScene.rewardFlag = false;
        }

        this.effectSprites = new BattleSprite[20];

        for (byte i = 0; i < this.effectSprites.length; i++) {
            this.effectSprites[i] = new BattleSprite();
        }
        this.canvas.sendSound(5);
    }

    /**
     * NPC shop menu: three entries, then the stock of the shop index is loaded.
     */
    public final void openShopPage(int index) {
        this.menuLabels = new String[] { "买入", "卖出", "离开" };
        this.selectedIndex = 0;
        loadItemPage(index);
    }

    private void loadItemPage(int index) {
        this.categoryName = this.shopNames[index];
        // mapScene.mode keeps the shop index; confirmAction allows only one item per purchase from
        // shops 0 and 1.
        this.mapScene.mode = (byte) index;
        this.itemIds = this.shopStock[index];
        this.itemPrices = new short[this.itemIds.length];

        for (byte i = 0; i < this.itemPrices.length; i++) {
            this.itemPrices[i] = getItemValue(this.itemIds[i]);
        }
    }

    /**
     * Buy grid (phase 18) with the cursor on the first item.
     */
    public final void resetToIdle() {
        this.selectedIndex = -1;
        this.layoutMode = 1;
        this.phase = 18;
        this.cursorRow = 0;
        this.pageOffset = 0;
        this.confirmStage = 0;
    }

    /**
     * Sell view (phase 19) of the sorted bag.
     */
    public final void enterSellMode() {
        this.selectedIndex = -1;
        this.layoutMode = 1;
        sortItemSlots();
        this.phase = 19;
        this.cursorRow = 0;
        this.pageOffset = 0;
        this.confirmStage = 0;
    }

    /**
     * World menu (phase 99) input. A confirm acts only when the column's bit is set in alphaLimit;
     * the right soft key leaves to the map; anything else moves the cursor over the column titles
     * and entries.
     */
    public final void handleInput() {
        if (isConfirmKey() && testBit(this.alphaLimit, this.cursorCol)) {
            clearInputFlags();

            switch (this.cursorCol) {
                case 0:
                    switch (this.cursorRow) {
                        case 0:
                            enterMap(true);
                            break;
                        case 1:
                            openRecordScreen(0);
                            break;
                        case 2:
                            // Help page; it falls through into default, which does nothing.
                            this.phase = 47;
                            help();
                            this.canvas.pageIndex = 0;
                            this.canvas.tick = 0;
                            MainCanvas.drawLatch = 0;

                        default:
                            break;
                    }

                    break;
                case 1:
                    switch (this.cursorRow) {
                        case 0:
                            startItemUse();
                            break;
                        default:
                            break;
                    }
                    break;
                case 2:
                    setState((byte) 35);
                    break;
                case 3:
                    switch (this.cursorRow) {
                        case 0:
                            // Each pet screen needs at least one pet.
                            if (this.petCount == 0) {
                                showMessage("没有妖兽", 0);
                                return;
                            }
                            setState((byte) 45);
                            break;
                        case 1:
                            if (this.petCount == 0) {
                                showMessage("没有妖兽", 0);
                                return;
                            }
                            resetFusionState();
                            break;
                        case 2:
                            if (this.petCount == 0) {
                                showMessage("没有妖兽", 0);
                                return;
                            }
                            resetCatalog();
                            break;
                        case 3:
                            // Falls through into default, which does nothing.
                            enterCatalog();

                        default:
                            break;
                    }
                    break;
                case 4:
                    // Rows are shifted by 3, so row 0 is case -3 (arena team), row 1 case -2
                    // (forum page), row 2 case -1 (result dialog), row 3 case 0 (pocket shop), row
                    // 4 the map, row 5 sound and row 6 the quit question.
                    switch (this.cursorRow - 3) {
                        case -3:
                            openTeamMenu(true);
                            break;
                        case -1:
                            // Pending states 1 and 3 show result dialog 1, any other state dialog
                            // 2.
                            if (this.arenaScreen.pendingState != 1 && this.arenaScreen.pendingState != 3) {
                                this.arenaScreen.showResultDialog((byte) 2);
                                break;
                            }
                            this.arenaScreen.showResultDialog((byte) 1);
                            break;

                        case -2:
                            openBattleMenu(true);
                            break;

                        case 0:
                            startAttack();
                            break;
                        case 3:
                            this.phase = 97;
                            break;
                        case 1:
                            // Sends the map scene to state 16 and returns to the map phase.
                            MapScene.sceneState = 16;
                            this.phase = -10;
                            this.actionKey = 99;
                            break;
                        case 2:
                            this.canvas.toggleSound();

                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        } else if (isRightSoftKey()) {
            clearInputFlags();
            this.menuLabels = null;
            finishLeaving();
        } else {
            // Moves over the column titles and the entries of the selected column.
            moveCursor(ResourceTable.menuTitles.length, ResourceTable.menuEntries[this.cursorCol].length, 17, 1, 0);
        }
        updateCursorKeys();
    }

    /**
     * Opens the forum page; from the menu it also remembers the phase to return to and keeps the
     * world menu underneath.
     */
    public final void openBattleMenu(boolean fromMenu) {
        if (null == this.arenaScreen) {
            this.arenaScreen = new ForumArenaScreen(this, this.screenGraphics);
        }

        this.arenaScreen.ensureForumClient();
        this.arenaScreen.forumClient.enterPage(10);

        if (fromMenu) {
            this.cursorCol = 4;
            this.cursorRow = 1;
            this.actionKey = this.phase;
            this.phase = 99;
            this.arenaScreen.forumMode = 1; // the forum is up (checkBattleState may not run before hideNotify pauses the game)
        } else {
            this.cursorCol = 0;
        }
    }

    /**
     * Shows the arena screen (phase -127) and remembers the phase to return to.
     */
    public final void openTeamMenu(boolean fromBattle) {
        if (null == this.arenaScreen) {
            this.arenaScreen = new ForumArenaScreen(this, this.screenGraphics);
        }

        this.arenaScreen.ensureForumClient();
        this.arenaScreen.refreshPlayerInfo();
        this.actionKey = this.phase;
        this.phase = -127;
    }

    /**
     * Quest log (phase 101) on the main (0) or side (1) list.
     */
    public final void openRecordScreen(int index) {
        saveCursor();
        this.actionKey = this.phase;
        this.phase = 101;
        this.layoutMode = 1;
        this.actionDelay = 0;
        updateSelection(index);
    }

    /**
     * Loads the main quests once, builds the side list when asked, puts the cursor on the last
     * reached main quest and computes progressPercent.
     */
    public final void updateSelection(int index) {
        if (ResourceTable.mainQuests == null) {
            byte[] data = loadDat(10);
            this.readPos = 2;
            ResourceTable.mainQuests = readStringMatrix(data);
        }

        if (index == 1) {
            buildStockList();
        }

        this.layoutMode = 1;

        this.cursorCol = (byte) index;

        if (this.cursorCol == 0) {
            // Cursor goes to the current main quest but stays inside the list.
            this.pageOffset = this.cursorRow = (byte) Math.min(ResourceTable.mainQuestProgress - 1,
                    ResourceTable.mainQuests.length - 1);
        } else {
            this.pageOffset = this.cursorRow = 0;
        }

        if (index == 0) {
            // Main progress counts reached quests: 11 quests with progress 6 give 5 * 100 / 10 =
            // 50 percent, capped at 100.
            this.progressPercent = (byte) (Math.max(0, ResourceTable.mainQuestProgress - 1) * 100
                    / (ResourceTable.mainQuests.length - 1));

            if (this.progressPercent > 100) {
                this.progressPercent = 100;
            }
        } else {
            this.progressPercent = 0;

            for (int i = 0; i < ResourceTable.sideQuestFlags.length; i++) {
                if (ResourceTable.sideQuestFlags[i] == 2) {
                    this.progressPercent++;
                }
            }

            // Side progress is completed flags (value 2) over all side quests minus two; e.g. 6 of
            // 22 gives 6 * 100 / 20 = 30.
            this.progressPercent = (byte) (this.progressPercent * 100 / (ResourceTable.allSideQuests.length - 2));
        }
    }

    /**
     * Leaves a menu page back to the world menu, its last column selected and any dialog text
     * dropped.
     */
    public final void exitBattle() {
        this.bannerFrame = 0;
        this.canvas.stopSound();
        this.mapScene.loadTip();
        this.returnPhase = 0;
        this.subState = 0;
        this.phase = 99;
        this.cursorCol = 4;
        this.cursorRow = 0;
        clearTextLines();
        this.canvas.updateSoundStatus();
        this.selectedIndex = -1;
    }

    /**
     * Closes a sub-screen back to the world menu: restores the saved cursor and unloads monster
     * and portrait sprites the screen loaded.
     */
    public final void closeShop() {
        this.subState = 0;
        this.selectedIndex = -1;
        clearTextLines();
        this.phase = 99;
        restoreCursor();
        loadAllMonsters();
        initImages();
        ResourceTable.sideQuests = null;
    }

    /**
     * NPC buy grid: item icons in gridSize cells, the cursor, an amount popup while selectedIndex
     * is set, gold and the description of the item under the cursor.
     */
    private void drawShopPanel() {
        this.canvas.drawFrame();
        this.panelX = 120;
        this.panelY = 160;
        this.canvas.drawPanelAlt(1, 206, 235, 94);
        drawSprite(87, 62, this.panelX, this.panelY, 0);
        this.screenGraphics.setColor(16777157);
        drawStringAt(this.screenGraphics, this.categoryName, 120, 2, 17);

        int spriteId0 = 0;
        int spriteId1 = 0;

        this.bonusPower = (short) 35;
        this.cameraY = (short) 64;
        this.cellWidth = (short) 45;
        this.cellHeight = (short) 39;

        for (byte index = 0; index < this.gridSize; index++) {
            // gridRows is the number of cells per row here, so index 5 with 4 per row lands in
            // column 1 of row 1.
            int col = index % this.gridRows;
            int px = col * this.cellWidth + this.bonusPower;
            int py = index / this.gridRows * this.cellHeight + this.cameraY;

            drawSprite(87, 10, px, py, 0);

            if (index < this.itemIds.length) {
                drawItemIcon(this.itemIds[index], px + 3, py + 3);
            }
            if (index == this.cursorRow) {
                drawSelectedItem(0, px, py);
            }
        }

        if (this.selectedIndex >= 0) {
            drawSprite(87, 37, this.panelX, this.panelY, 0);
            this.canvas.drawPanel(65, 105, 110, 70);

            // Weapon and armour shops label the amount; others draw the arrow sprite instead.
            if ((this.categoryName.indexOf("武器") != -1) || (this.categoryName.indexOf("防具") != -1)) {
                this.screenGraphics.setColor(16777215);
                drawStringAt(this.screenGraphics, "数量：" + String.valueOf(this.quantity), 120, 114, 17);
            } else {
                drawSprite(87, 11, this.panelX, this.panelY - 20, 0);
                this.screenGraphics.setColor(16777215);
                drawStringAt(this.screenGraphics, String.valueOf(this.quantity), 120, 114, 17);
            }
            drawStringAt(this.screenGraphics, "售价:" + this.quantity * this.itemPrices[this.cursorRow], 120, 139, 17);
        }
        drawStringAt(this.screenGraphics, String.valueOf(this.gold), 110, 300, 20);

        if (this.cursorRow < this.itemIds.length) {
            short textWidth = this.lineWidth;
            // layoutMode 1 asks for a new layout of the description; drawScrollingText then
            // decrements it as the scroll offset.
            if (this.layoutMode == 1) {
                StringBuffer sb = new StringBuffer();
                sb.append(getItemName(this.itemIds[this.cursorRow]));
                sb.append(":");
                sb.append(this.itemPrices[this.cursorRow]);
                sb.append("#回");
                sb.append(getItemDescription(this.itemIds[this.cursorRow]));
                layoutText(sb.toString(), textWidth, 0);
            }
            drawScrollingText(240 - textWidth >> 1, 213, 83, 3);
        }
        drawTopBar();
        drawSideBar();
    }

    /**
     * Advances the cursor animation of zone index and draws its current frame at x, y.
     */
    public final void drawSelectedItem(int index, int x, int y) {
        this.dialogZones[index].advanceFrame();
        drawSprite(this.dialogZones[index].spriteId,
                ResourceTable.spriteAnims[this.dialogZones[index].spriteId][this.dialogZones[index].action][this.dialogZones[index].frame][0], x, y, 0);
    }

    /**
     * Count held of an item id in its bag group, 0 when absent; confirmAction caps purchases at 99
     * minus this.
     */
    public final byte findSlotValue(int id) {
        byte category = getItemCategory(id);

        for (int i = 0; i < this.bag[category].length; i++) {
            if (this.bag[category][i][0] == id) {
                return this.bag[category][i][1];
            }
        }
        return 0;
    }

    /**
     * Category 3 stays 3, categories above 10 (armour parts) map to group 2, and others are their
     * own group.
     */
    private byte getItemCategory(int id) {
        if (ResourceTable.itemCategories[id] == 3) {
            return 3;
        }
        if (ResourceTable.itemCategories[id] > 10) {
            return 2;
        }
        return ResourceTable.itemCategories[id];
    }

    /**
     * Equipment slot of an item: category 1 is slot 0, category 3 slot 3, and categories 11 and 12
     * slots 1 and 2; -1 for anything else.
     */
    private byte getEquipIndex(int id) {
        if (ResourceTable.itemCategories[id] == 1) {
            return 0;
        }
        if (ResourceTable.itemCategories[id] == 3) {
            return 3;
        }

        if (ResourceTable.itemCategories[id] > 10) {
            return (byte) (ResourceTable.itemCategories[id] - 10);
        }
        return -1;
    }

    // Bubble-sorts each group: empty slots to the back, filled ones by descending table value.
    private void sortItemSlots() {
        // Each pass moves empty slots (count 0 or less) back and, among filled ones, a higher
        // expTable value forward.
        for (byte group = 0; group < this.bag.length; group++) {
            for (byte len = (byte) (this.bag[group].length - 1); len >= 0; len--) {
                for (byte pos = 0; pos < len; pos++) {
                    if (this.bag[group][pos][1] <= 0) {
                        byte[] swap = this.bag[group][pos];
                        this.bag[group][pos] = this.bag[group][pos + 1];
                        this.bag[group][pos + 1] = swap;
                    } else if (this.bag[group][pos + 1][1] > 0
                            && ResourceTable.expTable[this.bag[group][pos + 1][0]] > ResourceTable.expTable[this.bag[group][pos][0]]) {
                        byte[] swap = this.bag[group][pos];
                        this.bag[group][pos] = this.bag[group][pos + 1];
                        this.bag[group][pos + 1] = swap;
                    }
                }
            }
        }
        // Sorting moves equipped slots, so each hero's slot index is rewritten right after.
        linkSlotsToHeroes();
    }

    /**
     * For every worn item in groups 1..3, stores its new bag position in the owner's stats[18 +
     * slot].
     */
    private void linkSlotsToHeroes() {
        int count = 0;

        for (byte group = 1; group <= 3; group++) {
            for (byte pos = (byte) (this.bag[group].length - 1); pos >= 0; pos--) {
                if (this.bag[group][pos][1] > 0 && this.bag[group][pos][2] != -1) {
                    int index = 18 + getEquipIndex(this.bag[group][pos][0]);
                    this.actors[this.bag[group][pos][2]].stats[index] = (short) pos;
                }
            }
        }
    }

    /**
     * Takes all four equipment slots off the creature.
     */
    private void applyAllSlots(Creature creature) {
        for (byte i = 0; i < 4; i++) {
            equipSkill(creature, i, (byte) -1);
        }
    }

    // Collects the unequipped slots of the given kind; the list starts with a -1 entry.
    private void buildPickList(int kind, int target) {
        // Builds actionCodes for the equip tab: -1, then every unworn slot of the kind's group
        // whose item fits that slot; weapons must also be bound to the target hero id. For
        // example, free swords at slots 2 and 5 give {-1, 2, 5}.
        byte[] indices = new byte[this.bag[1].length];
        byte[] ids = new byte[this.bag[1].length];
        byte[] entry = null;
        byte count = 0;
        int group = 0;

        if (kind == 0) {
            group = 1;
        } else if (kind == 1 || kind == 2) {
            group = 2;
        } else {
            group = 3;
        }

        if (kind == 0) {
            for (byte i = 0; i < this.bag[1].length; i++) {
                if ((entry = this.bag[1][i])[1] > 0 && entry[2] == -1 && entry[5] == target
                        && getEquipIndex(entry[0]) == kind) {
                    ids[count] = entry[0];
                    indices[count++] = i;
                }
            }
        } else {
            for (byte i = 0; i < this.bag[group].length; i++) {
                if ((entry = this.bag[group][i])[1] > 0 && entry[2] == -1 && getEquipIndex(entry[0]) == kind) {
                    ids[count] = entry[0];
                    indices[count++] = i;
                }
            }
        }
        this.actionCodes = new byte[count + 1];
        this.actionCodes[0] = -1;
        System.arraycopy(indices, 0, this.actionCodes, 1, count);
    }

    /**
     * Opens the pocket shop (phase 22) on its first tab.
     */
    public final void startAttack() {
        saveCursor();
        this.cursorCol = 0;
        this.cursorRow = 0;
        this.pageOffset = 0;
        this.phase = 22;
        this.selectedIndex = -1;
        this.layoutMode = 1;
        this.confirmStage = 0;
    }

    /**
     * Opens the bag for use (phase 25) on the consumables tab after sorting.
     */
    public final void startItemUse() {
        saveCursor();
        this.cursorCol = 0;
        this.cursorRow = 0;
        this.pageOffset = 0;
        this.phase = 25;
        sortItemSlots();
        this.selectedIndex = -1;
        this.layoutMode = 1;
        this.confirmStage = 0;
        this.wrapStep = 0;
    }

    /**
     * Input of the sell view (19) and the bag (25). While the tab row has focus, confirm or down
     * enters the grid, left and right change tab, and the right soft key leaves. In the grid, up
     * from the first row or the right soft key returns to the tabs.
     */
    public final void handleConfirm() {
        clearInputFlags();

        if (!this.catalogReady) {
            if (isConfirmKey() || this.keyState == -2) {
                this.catalogReady = true;
                this.layoutMode = 1;
                return;
            }

            if (this.keyState == -3 || this.keyState == -4) {
                moveCursor(ResourceTable.bagTabs.length, 0, 17, 1, 0);
                this.pageOffset = 0;
                return;
            }

            if (isRightSoftKey()) {
                if (this.phase == 19) {
                    finishLeaving();
                    return;
                }

                if (this.phase == 25) {
                    closeShop();
                    return;
                }
            }
        } else if (this.selectedIndex == -1) {
            if (!isConfirmKey()) {
                if (isRightSoftKey() || (this.keyState == -1 && this.cursorRow % this.gridSize < this.gridRows)) {
                    this.catalogReady = false;
                    this.confirmStage = 0;
                    return;
                }
                moveInGrid(this.bagPages[this.cursorCol], this.gridCols, this.gridRows);
                return;
            }

            // Only filled slots with a selling value of at least 1 react to confirm.
            if (currentSlot()[1] > 0 && getSellPrice() > 0) {
                if (this.phase == 25) {
                    if (this.cursorCol == 0) {
                        if (this.confirmStage == 0) {
                            // First confirm on a consumable opens the target picker; the picker
                            // uses the item.
                            initPartySelection();
                            return;
                        }

                        // In stage 1 the item is spent and the player moves to map 2 at tile 15,
                        // 14; the current map and tile are kept in menuSlots.
                        if (this.confirmStage == 1) {
                            currentSlot()[1]--;
                            this.catalogReady = false;
                            this.confirmStage = 0;
                            finishLeaving();
                            this.mapScene.menuSlots[0] = this.mapScene.currentMap;
                            this.mapScene.menuSlots[1] = this.mapScene.playerTileX();
                            this.mapScene.menuSlots[2] = this.mapScene.playerTileY();
                            this.mapScene.teleport(2, 15, 14, 2);
                            return;
                        }
                    }
                } else if (this.phase == 19) {
                    // Consumables can always be sold; equipment only when nobody wears it.
                    if (this.cursorCol == 0 || currentSlot()[2] == -1) {
                        openActionMenu();
                        return;
                    }
                    showMessage("已经装备，不能卖出", 0);
                    return;
                }
            }
        } else if (this.phase == 19) {
            confirmAction();
        }
    }

    /**
     * Pocket shop (phase 22): tab row, item grid through drawItemGrid, description, gold and the
     * amount popup.
     */
    private void drawBattleMenu() {
        this.panelX = 120;
        this.panelY = 160;
        this.canvas.drawFrame();
        this.canvas.drawPanelAlt(13, 29, 214, 177);
        this.canvas.drawPanelAlt(13, 56, 214, 123);
        this.canvas.drawPanelAlt(13, 205, 214, 88);
        int slotA = 0;
        int slotB = 0;
        int slotC = 0;

        drawSprite(87, 35, this.panelX, this.panelY, 0);

        for (int index = 0; index < ResourceTable.bagTabs.length; index++) {
            if (index == this.cursorCol) {
                // Tab x is 43 + 51 * index, so tab 2 sits at 145.
                drawSprite(87, 38, 43 + this.cursorCol * 51, 45, 0);

                if (!this.catalogReady) {
                    drawVerticalArrows(42 + this.cursorCol * 51, 45,
                            18 + Math.abs(this.frameTick) % 4 / 2);
                }
            }

            drawOutlinedText((index == this.cursorCol) ? 1 : 0, ResourceTable.bagTabs[index], 43 + 51 * index,
                    37, 17);
        }

        this.panelWidth = (short) 204;
        this.bonusPower = (short) 35;
        this.cameraY = (short) 64;
        this.cellWidth = (short) 45;
        this.cellHeight = (short) 39;
        drawItemGrid(this.cursorRow, this.pageOffset, this.gridSize, true);

        // Description only while the grid has focus and the cursor is on an item.
        if (this.catalogReady && this.cursorRow < this.shopTabItems[this.cursorCol].length) {
            if (this.layoutMode == 1) {
                StringBuffer sb = new StringBuffer();
                sb.append(getItemName(this.shopTabItems[this.cursorCol][this.cursorRow]));
                sb.append(":");
                sb.append(getItemDescription(this.shopTabItems[this.cursorCol][this.cursorRow]));
                layoutText(sb.toString(), 204, 0);
            }
            drawScrollingText(18, 210, 82, 4);
        }
        drawStringAt(this.screenGraphics, String.valueOf(this.gold), 30, 185, 20);

        if (!this.catalogReady) {
            drawSprite(87, 37, this.panelX, this.panelY, 0);
        }
        if (this.selectedIndex >= 0) {
            drawSprite(87, 37, this.panelX, this.panelY, 0);
            this.canvas.drawPanel(65, 105, 110, 70);

            if (this.cursorCol == 0 || this.cursorCol == 3) {
                drawSprite(87, 11, this.panelX, this.panelY - 20, 0);
            }
            this.screenGraphics.setColor(16777215);

            if (this.cursorCol == 1 || this.cursorCol == 2) {
                drawStringAt(this.screenGraphics, "数量:" + String.valueOf(this.quantity), 120, 114, 17);
            } else {
                drawStringAt(this.screenGraphics, String.valueOf(this.quantity), 120, 114, 17);
            }
            // Price is item value times amount; e.g. value 120 and amount 3 show 360.
            drawStringAt(this.screenGraphics, "售价：" + getItemValue(this.shopTabItems[this.cursorCol][this.cursorRow]) * this.quantity, 120, 139, 17);
        }
        drawTopBar();
        drawSideBar();
    }

    /**
     * Input of the pocket shop: the same tab and grid handling as handleConfirm, but the grid
     * moves over one page and confirm opens the amount popup on any stocked cell.
     */
    public final void handleCancel() {
        if (!this.catalogReady) {
            if (isConfirmKey() || this.keyState == -2) {
                this.catalogReady = true;
                this.layoutMode = 1;
                return;
            }

            if (this.keyState == -3 || this.keyState == -4) {
                moveCursor(ResourceTable.bagTabs.length, 0, 17, 1, 0);
                this.pageOffset = 0;
                return;
            }

            if (isRightSoftKey()) {
                closeShop();
                return;
            }
        } else if (this.selectedIndex == -1) {
            if (!isConfirmKey()) {
                if (isRightSoftKey() || (this.keyState == -1 && this.cursorRow % this.gridSize < this.gridRows)) {
                    this.catalogReady = false;
                    this.confirmStage = 0;
                    return;
                }
                moveInGrid(1, this.gridCols, this.gridRows);
                return;
            }

            if (this.cursorRow < this.shopTabItems[this.cursorCol].length) {
                openActionMenu();
                return;
            }
        } else {
            confirmAction();
        }
    }


    /**
     * Bag view used by phases 19, 25 and 115: tabs, the item grid with a page slide, the
     * description of the selected item, page number, gold and the hint for the mode.
     */
    private void paintBackpack() {
        int startX = 0;
        int startY = 0;
        int step = 0;
        this.panelX = 120;
        this.panelY = 160;
        this.canvas.drawFrame();

        this.canvas.drawPanelAlt(13, 29, 214, 177);
        this.canvas.drawPanelAlt(13, 56, 214, 123);
        this.canvas.drawPanelAlt(13, 205, 214, 88);

        drawTitle("我  的  背  包");

        this.drawSprite(87, 35, this.panelX, this.panelY, 0);
        for (int i = 0; i < ResourceTable.bagTabs.length; i++) {
            if (i == this.cursorCol) {
                this.drawSprite(87, 38, 43 + this.cursorCol * 51, 45, 0);
                if (!this.catalogReady) {
                    drawVerticalArrows(42 + this.cursorCol * 51, 45, 18 + Math.abs(this.frameTick) % 4 / 2);
                }
            }
            drawOutlinedText(i == this.cursorCol ? 1 : 0, ResourceTable.bagTabs[i], 43 + 51 * i, 37, 17);
        }
        this.panelWidth = 204;
        this.bonusPower = 35;
        this.cameraY = 64;
        this.cellWidth = 45;
        this.cellHeight = 39;
        // Slide: the old page is drawn at the offset wrapStep and the new page one panel width
        // beside it. Each frame wrapStep grows by panelWidth shifted right by an increasing
        // wrapFlag, at least 1, so the slide starts fast and slows; it stops once it passes a full
        // panel width.
        if (this.wrapStep != 0) {
            // Slide the previous page out while the current one slides in.
            this.screenGraphics.setClip((240 - this.panelWidth) / 2, 0, this.panelWidth, 320);
            this.screenGraphics.translate(0 + this.wrapStep, 0);
            this.drawItemGrid(this.wrapSavedRow, this.wrapSavedPage, this.gridSize, false);
            if (this.wrapStep > 0) {
                this.screenGraphics.translate(-this.panelWidth, 0);
            } else if (this.wrapStep < 0) {
                this.screenGraphics.translate(this.panelWidth, 0);
            }
            this.drawItemGrid(this.cursorRow, this.pageOffset, this.gridSize, false);
            if (this.wrapStep > 0) {
                this.wrapStep += Math.max(1, this.panelWidth >> this.wrapFlag++);
            } else if (this.wrapStep < 0) {
                this.wrapStep -= Math.max(1, this.panelWidth >> this.wrapFlag++);
            }
            if (this.wrapStep > this.panelWidth || this.wrapStep < -this.panelWidth) {
                this.wrapStep = 0;
            }
        } else {
            this.drawItemGrid(this.cursorRow, this.pageOffset, this.gridSize, true);
        }

        this.resetTranslate();
        this.resetClip();
        // Description only for a filled slot while the grid has focus.
        if (this.catalogReady && this.currentSlot()[1] > 0) {
            if (this.layoutMode == 1) {
                StringBuffer buffer;
                (buffer = new StringBuffer()).append(this.getCurrentItemName());
                buffer.append(":");
                buffer.append(this.describeItem(this.cursorCol, this.cursorRow));
                layoutText(buffer.toString(), 204, 0);
            }
            this.drawScrollingText(18, 210, 82, 4);
        }
        // Page shown 1-based, e.g. pageOffset 0 of 2 pages draws 1/2.
        this.drawStringAt(this.screenGraphics, this.pageOffset + 1 + "/" + this.bagPages[this.cursorCol], 190, 185, 17);
        this.drawStringAt(this.screenGraphics, String.valueOf(this.gold), 30, 185, 20);

        if (!this.catalogReady) {
            this.drawSprite(87, 37, this.panelX, this.panelY, 0);
            showCenteredBanner("按5键查看详细信息，按方向键选择");
        } else {

            if (this.phase == 25) {
                if (this.cursorCol == 0) {
                    showCenteredBanner("按方向键选择，按5键使用");
                }
            } else if (this.phase == 115) {
                showCenteredBanner("按方向键选择");
            } else {
                showCenteredBanner("按方向键选择，按5键售出");
            }
            this.drawVerticalArrows(120, 110, 102);
        }
        if (this.selectedIndex >= 0) {
            this.drawSprite(87, 37, this.panelX, this.panelY, 0);
            if (this.phase == 25) {
                this.drawMenu(120, 106, 24);
            } else {
                this.drawSprite(87, 37, this.panelX, this.panelY, 0);
                this.canvas.drawPanel(65, 105, 110, 70);
                if ((this.cursorCol == 0 || this.cursorCol == 3)) {
                    this.drawSprite(87, 11, this.panelX, this.panelY - 20, 0);
                    this.screenGraphics.setColor(16777215);
                    this.drawStringAt(this.screenGraphics, String.valueOf(this.quantity), 120, 114, 17);
                } else {
                    this.screenGraphics.setColor(16777215);
                    this.drawStringAt(this.screenGraphics, "数量：" + String.valueOf(this.quantity), 120, 114, 17);
                }
                this.drawStringAt(this.screenGraphics, "售价：" + this.quantity * this.getSellPrice(), 120, 139, 17);
            }
        }
        this.drawTopBar();
        this.drawSideBar();
    }

    /**
     * Draws count cells of page page: slot numbers start at page * count. The pocket shop reads
     * shop items, other phases the bag: consumables show their count and worn equipment a mark.
     */
    private void drawItemGrid(final int selected, final int page, final int count, final boolean showCursor) {
        this.screenGraphics.setColor(16777215);
        byte slot = (byte) (page * count);
        for (byte cell = 0; cell < count; ++cell, ++slot) {
            final int x = cell % this.gridRows * this.cellWidth + this.bonusPower;
            final int y = this.cameraY + cell / this.gridRows * this.cellHeight;
            this.drawSprite(87, 10, x, y, 0);
            if (this.phase == 22) {
                if (slot < this.shopTabItems[this.cursorCol].length) {
                    this.drawItemIcon(this.shopTabItems[this.cursorCol][slot], x + 3, y + 3);
                }
            } else if (this.bag[this.cursorCol][slot][1] > 0) {
                this.drawItemIcon(this.bag[this.cursorCol][slot][0], x + 3, y + 3);
                if (this.cursorCol == 0) {
                    this.drawNumber(this.bag[this.cursorCol][slot][1], x + 26, y + 15, 1, 0);
                } else if (this.bag[this.cursorCol][slot][2] != -1) {
                    this.drawMapIcon(2, x + 15, y + 13);
                }
            }
        }
        if (this.catalogReady && showCursor) {
            // The cursor cell is the row inside the page, e.g. row 13 with 8 per page is cell 5.
            final int cell = selected % count;
            this.drawSelectedItem(0, cell % this.gridRows * this.cellWidth + this.bonusPower, this.cameraY + cell / this.gridRows * this.cellHeight);
        }
    }

    /**
     * Bag slot under the cursor: group cursorCol, index cursorRow.
     */
    private byte[] currentSlot() {
        return this.bag[this.cursorCol][this.cursorRow];
    }

    /**
     * Selling value is a tenth of the item value with integer division: 350 gives 35, 9 gives 0.
     */
    private short getSellPrice() {
        return (short) (ResourceTable.itemValues[this.currentSlot()[0]] / 10);
    }

    /**
     * Description of bag slot idx in group cat; weapons list fusions left, physical and magic
     * attack and, with an element set, the element and the effect chance of a normal attack.
     */
    private String describeItem(int cat, int idx) {
        if (idx == -1) {
            return "";
        } else if (cat == 1) {
            final StringBuffer stringBuffer = new StringBuffer();
            // Field 6 is the number of fusions left.
            final short fuseCount = this.attrVal(idx, 6);
            stringBuffer.append(" (可融合");
            stringBuffer.append(fuseCount);
            stringBuffer.append("次)#回");
            final short physicalAttack;
            if ((physicalAttack = this.attrVal(idx, 7)) > 0) {
                stringBuffer.append("物攻:");
                stringBuffer.append(physicalAttack);
            }
            final short magicAttack;
            if ((magicAttack = this.attrVal(idx, 9)) > 0) {
                stringBuffer.append("法攻:");
                stringBuffer.append(magicAttack);
            }
            final short element;
            // Field 3 is -1 until a fusion gives the weapon an element; it also indexes
            // effectNames.
            if ((element = this.attrVal(idx, 3)) >= 0) {
                stringBuffer.append("#回");
                stringBuffer.append(elementNames[element]);
                stringBuffer.append(":普通攻击有");
                stringBuffer.append(this.attrVal(idx, 4));
                stringBuffer.append("%的几率");
                stringBuffer.append(this.effectNames[element]);
            }
            return stringBuffer.toString();
        } else {
            return ResourceTable.itemDescriptions[this.bag[cat][idx][0]];
        }
    }

    private String getCurrentItemName() {
        return ResourceTable.itemNames[this.currentSlot()[0]];
    }

    public final String getItemName(final int itemId) {
        if (itemId == -1) {
            return "无";
        }
        return ResourceTable.itemNames[itemId];
    }

    /**
     * Maps equipment slot 0 to bag group 1, slot 3 to group 3 and slots 1 and 2 to group 2, then
     * reads the item id of itemIndex there, or -1 for an empty slot.
     */
    public final void selectSlot(final int slot, final int itemIndex) {
        this.columnCount = (byte) itemIndex;
        if (slot == 0) {
            this.rowCount = 1;
        } else if (slot == 3) {
            this.rowCount = 3;
        } else {
            this.rowCount = 2;
        }
        if (itemIndex == -1) {
            this.selectedItemId = -1;
        } else {
            this.selectedItemId = this.bag[this.rowCount][itemIndex][0];
        }
    }

    private String getItemDescription(final int itemId) {
        if (itemId == -1) {
            return "";
        }
        return ResourceTable.itemDescriptions[itemId];
    }

    public final short getItemValue(final int itemId) {
        return ResourceTable.itemValues[itemId];
    }

    /**
     * First slot of the item id holding at least minCount; on failure foundIndex is -1 and
     * foundBag is left unchanged.
     */
    public final boolean findSlotWithCount(final int itemId, final int minCount) {
        final byte itemCategory = this.getItemCategory(itemId);
        for (int length = this.bag[itemCategory].length, i = 0; i < length; ++i) {
            if (this.bag[itemCategory][i][0] == itemId && this.bag[itemCategory][i][1] >= minCount) {
                this.foundIndex = (byte) i;
                this.foundBag = itemCategory;
                return true;
            }
        }
        this.foundIndex = -1;
        return false;
    }

    /**
     * Whether any weapon slot with this item id is worn.
     */
    public final boolean hasEquipped(final int itemId) {
        for (int length = this.bag[1].length, i = 0; i < length; ++i) {
            if (this.bag[1][i][0] == itemId && this.bag[1][i][2] != -1) {
                return true;
            }
        }
        return false;
    }

    /**
     * First slot of the item's group whose count is 0 or less; foundIndex -1 when the group is
     * full.
     */
    private boolean findEmptySlot(final int itemId) {
        final byte itemCategory = this.getItemCategory(itemId);
        for (int i = 0; i < this.bag[itemCategory].length; ++i) {
            if (this.bag[itemCategory][i][1] <= 0) {
                this.foundIndex = (byte) i;
                this.foundBag = itemCategory;
                return true;
            }
        }
        this.foundIndex = -1;
        return false;
    }

    /**
     * Adds or removes gold with a message; it returns 1 in both cases and does not clamp.
     */
    public final byte addGold(int amount) {
        if (amount >= 0) {
            this.gold += amount;
            this.showMessage("得到金钱#2" + amount, 0);
            return 1;
        }
        this.gold += amount;
        this.showMessage("失去金钱#2" + -amount, 0);
        return 1;
    }

    public final boolean canAfford(int amount) {
        if (this.gold >= amount) {
            return true;
        }
        return false;
    }

    /**
     * Item id 40 is money: count * 10 gold, so count 5 gives 50.
     */
    public final byte acquireItem(int id, int count) {
        // gold
        if (id == 40) {
            int amount = count * 10;
            this.showMessage("得到金钱#2" + amount, 2);
            this.gold = this.gold + amount;
            return 1;
        }

        // Any result other than 1 from addItemToBag reports a full stack and returns -1.
        if (this.addItemToBag(id, count) == 1) {
            this.showMessage("获得#2" + this.getItemName(id) + "#0" + count + "个", 2);
            return 1;
        } else {
            this.showMessage("此道具数量已满", 2);
            return -1;
        }

    }

    /**
     * Consumables stack on their existing slot, or take a free slot when none exists. Equipment
     * always takes a free slot, built from ResourceTable.equipmentStats[itemId - 10]. Returns 1
     * when stored, -1 when the bag group is full or the stack reached 99.
     */
    public final byte addItemToBag(final int itemId, final int count) {
        this.foundBag = this.getItemCategory(itemId);
        if (this.foundBag == 0) {
            this.findSlotWithCount(itemId, 1);
            if (this.foundIndex != -1) {
                this.bag[this.foundBag][this.foundIndex][1] += count;
                // The stack is clamped at 99 and the call reports -1; e.g. 95 plus 10 leaves 99.
                if (this.bag[this.foundBag][this.foundIndex][1] > 99) {
                    this.bag[this.foundBag][this.foundIndex][1] = 99;
                    this.showMessage("此道具数量已满", 1);
                    return -1;
                }
            } else {
                this.findEmptySlot(itemId);
                if (this.foundIndex == -1) {
                    this.showMessage("背包已满", 1);
                    return -1;
                }
                this.bag[this.foundBag][this.foundIndex][0] = (byte) itemId;
                this.bag[this.foundBag][this.foundIndex][1] = (byte) count;
            }
        } else {
            this.findEmptySlot(itemId);
            if (this.foundIndex == -1) {
                this.showMessage("背包已满", 1);
                return -1;
            }
            final byte[] baseStats = ResourceTable.equipmentStats[itemId - 10];
            byte[] slot = null;
            // Equipment slots carry a header before the copied base stats.
            if (this.foundBag == 1) {
                // Weapons keep five header bytes (id, count, owner, element, effect chance) before
                // the base stats; field 3 starts at -1, meaning no element.
                System.arraycopy(baseStats, 0, slot = new byte[baseStats.length + 5], 5, baseStats.length);
                slot[3] = -1;
            } else {
                slot = new byte[baseStats.length + 3];
                System.arraycopy(baseStats, 0, slot, 3, baseStats.length);
            }
            slot[2] = -1;
            slot[1] = 1;
            slot[0] = (byte) itemId;
            this.bag[this.foundBag][this.foundIndex] = slot;
        }
        return 1;
    }

    /**
     * Consumables lose amount when at least that many are held (-1 otherwise); for equipment
     * amount is the slot index, which becomes an empty two-byte slot.
     */
    public final int removeItem(final int itemId, final int amount) {
        this.foundBag = this.getItemCategory(itemId);
        if (this.foundBag == 0) {
            this.findSlotWithCount(itemId, 1);
            if (this.foundIndex == -1) {
                return -1;
            }
            if (this.bag[this.foundBag][this.foundIndex][1] < amount) {
                return -1;
            }
            this.bag[this.foundBag][this.foundIndex][1] -= amount;
        } else {
            // for equipment the second argument is the slot index
            this.bag[this.foundBag][amount] = new byte[2];
        }
        return 0;
    }

    /**
     * Popup over a grid with the amount starting at 1.
     */
    public final void openActionMenu() {
        this.menuLabels = new String[]{"使用", "返回"};
        this.selectedIndex = 0;
        this.quantity = 1;
    }

    /**
     * Amount popup of the three trading screens. max is the highest amount: one piece of a weapon
     * or armour shop, the room left up to 99 for stackables, or the held count when selling.
     * Confirm trades, the right soft key closes, other keys change the amount.
     */
    public final void confirmAction() {
        byte max = 0;
        if (this.phase == 18) {
            if (this.mapScene.mode == 0 || this.mapScene.mode == 1) {
                max = 1;
            } else {
                max = (byte) (99 - this.findSlotValue(this.itemIds[this.cursorRow]));
            }
        } else if (this.phase == 19) {
            max = this.currentSlot()[1];
        } else if (this.phase == 22) {
            if (this.cursorCol == 1 || this.cursorCol == 2) {
                max = 1;
            } else {
                max = (byte) (99 - this.findSlotValue(this.shopTabItems[this.cursorCol][this.cursorRow]));
            }
        }
        if (this.isConfirmKey()) {
            if (this.phase == 18) {
                if (this.gold >= this.itemPrices[this.cursorRow] * this.quantity) {
                    this.selectedIndex = -1;
                    this.showMessage("得到#2" + this.getItemName(this.itemIds[this.cursorRow]) + "#0" + this.quantity + "个", 0);
                    // Gold is taken only when the item fits in the bag.
                    if (this.addItemToBag(this.itemIds[this.cursorRow], this.quantity) != -1) {
                        this.gold -= this.itemPrices[this.cursorRow] * this.quantity;
                    }

                    this.selectedIndex = -1;
                } else {
                    this.showInsufficientFunds();
                }
            } else if (this.phase == 19) {
                // Selling pays getSellPrice times the amount and lowers the stack.
                this.showMessage("得到金钱#2" + this.getSellPrice() * this.quantity, 0);
                this.gold += this.getSellPrice() * this.quantity;
                this.currentSlot()[1] -= this.quantity;
                this.selectedIndex = -1;
            } else if (this.phase == 22) {

                if (this.gold >= this.getItemValue(this.shopTabItems[this.cursorCol][this.cursorRow]) * this.quantity) {
                    this.selectedIndex = -1;
                    this.showMessage("得到:" + this.getItemName(this.shopTabItems[this.cursorCol][this.cursorRow]) + this.quantity + "个", 0);
                    if (this.addItemToBag(this.shopTabItems[this.cursorCol][this.cursorRow], this.quantity) != -1) {
                        this.gold -= this.getItemValue(this.shopTabItems[this.cursorCol][this.cursorRow]) * this.quantity;
                    }
                    this.selectedIndex = -1;
                } else {
                    this.showInsufficientFunds();
                }
            }
        } else {
            if (this.isRightSoftKey()) {
                this.selectedIndex = -1;
            } else {
                this.adjustQuantity(max);
            }
        }
    }

    /**
     * Reports missing gold and sends ShopMenu the SLOT_NONE group.
     */
    private void showInsufficientFunds() {
        this.showMessage("您的钱不够！", 0);
        this.shopMenu.selectGroup(ShopMenu.SLOT_NONE);
    }

    /**
     * Down and up step by 10 and clamp to 1..max; left and right step by 1 and wrap. With max 5,
     * right at 5 gives 1 and left at 1 gives 5.
     */
    private void adjustQuantity(byte max) {
        if (this.keyState == -2) {
            this.quantity -= (byte) 10;
            if (this.quantity < 1) {
                this.quantity = 1;
            }
        } else if (this.keyState == -1) {
            this.quantity += (byte) 10;
            if (this.quantity > max) {
                this.quantity = max;
            }
        } else if (this.keyState == -3) {
            --this.quantity;
            if (this.quantity < 1) {
                this.quantity = max;
            }
        } else if (this.keyState == -4) {
            ++this.quantity;
            if (this.quantity > max) {
                this.quantity = 1;
            }
        }

    }

    /**
     * Status screen of a hero or a pet (phase 35 party, 45 pets): name with place among fighters
     * or list index, tabs, HP, MP and exp bars, lifespan, then the selected tab's content and
     * hint.
     */
    public final void drawStatusPanel() {
        int x1 = 0;
        int y1 = 0;
        int x2 = 0;
        int y2 = 0;
        int x3 = 0;
        int y3 = 0;
        int x4 = 0;
        int y4 = 0;

        this.canvas.drawFrame();

        this.canvas.drawPanelAlt(9, 102, 222, 109);
        this.canvas.drawPanelAlt(9, 211, 222, 85);

        this.drawSprite(87, 8, 120, 160, 0);
        // Heroes (kind 0) use one colour; pets use the colour of their tier in stats[13].
        if (this.activeBeast.kind == 0) {
            this.screenGraphics.setColor(16777157);
        } else {
            this.screenGraphics.setColor(elementColors[this.activeBeast.stats[13]]);
        }
        this.infoBuffer = new StringBuffer();
        if (this.phase == 35) {
            this.infoBuffer.append(this.fighterPlace);
            this.infoBuffer.append("/");
            this.infoBuffer.append(this.fighterCount);
        } else if (this.phase == 45) {
            this.infoBuffer.append(this.shownIndex + 1);
            this.infoBuffer.append("/");
            this.infoBuffer.append(this.petCount);
        }

        this.drawStringAt(this.screenGraphics, this.activeBeast.name, 147 - this.cjkCharWidth, 9, 17);
        this.screenGraphics.setColor(65490);
        this.drawStringAt(this.screenGraphics, this.infoBuffer.toString(), 147 + this.cjkCharWidth * 2, 9, 17);
        if (this.pendingAction == -1) {
            this.drawVerticalArrows(147, 19, 72);
        }

        this.screenGraphics.setColor(16777157);
        for (byte i = 0; i < this.hintTexts.length; ++i) {
            if (i == this.statusTab) {
                this.drawSprite(87, 38, 35, 122 + i * 24, 0);
            }
            this.drawOutlinedText(i == this.statusTab ? 1 : 0, this.hintTexts[i], 35, 122 + i * 24 - 8, 17);
        }

        if (this.pendingAction == -1) {
            this.drawArrowPair(35, 157, 42, true, true);
            showCenteredBanner(descList[0]);
        }

        this.screenGraphics.setColor(65490);
        // stats[17] is the level.
        this.drawStringAt(this.screenGraphics, this.activeBeast.stats[17] + "级", 33, 55, 17);
        this.drawStringAt(this.screenGraphics, this.elementNameOf(this.activeBeast), 33, 75, 17);
        this.drawCharacterIcon(this.activeBeast.spriteId, 11, 8, true);

        int barX = 0;
        int barY = 0;
        for (byte i = 0; i < 3; ++i) {
            // Bar types 0..2 give HP, MP and exp their colours.
            this.drawStatBar(105, 38 + i * 16 - 1, 100, this.fusionNames[i][1], this.fusionNames[i][0], i);
            this.drawNumber(this.fusionNames[i][0], 145, 38 + i * 16 - 2, 1, 0);
            this.drawNumber(this.fusionNames[i][1], 187, 38 + i * 16 - 2, 1, 0);
            this.drawIcon(146, 38 + i * 16 - 2, 0);
        }
        this.drawNumber(this.fusionNames[3][0], 145, 84, 1, 0);

        if (this.statusTab == 0) {
            this.drawAttributes();
            if (this.pendingAction != -1) {
                if (this.activeBeast.kind == 0) {
                    showCenteredBanner(descList[1]);
                } else {
                    showCenteredBanner(descList[2]);
                }

            }
        } else if (this.statusTab == 1) {
            this.drawPetDetails();
            if (this.pendingAction == 0) {

                if (this.activeBeast.cursorRow == 2) {
                    showCenteredBanner(activeBeast.describeTalent(activeBeast.cursorCol));
                } else {
                    showCenteredBanner(getSkillDescription(activeBeast.getSkillId(), activeBeast.getSkillLevel()));
                }
            }
        } else if (this.statusTab == 2) {
            if (this.activeBeast.kind == 0) {
                this.drawEquipDetails();
            }
        }

        this.drawTopBar();
        this.drawSideBar();
        if (this.actionKey == -127) {
            this.arenaScreen.drawBottomBar();
        }
    }

    /**
     * Draws a signed change: positive with + in blue, negative in red, zero not at all.
     */
    public final void drawDelta(final int delta, final int x, final int y, final int anchor) {
        if (delta > 0) {
            this.screenGraphics.setColor(255);
            this.drawStringAt(this.screenGraphics, "+" + delta, x, y, anchor);
        } else if (delta < 0) {
            this.screenGraphics.setColor(16711680);
            this.drawStringAt(this.screenGraphics, String.valueOf(delta), x, y, anchor);
        }
    }

    /**
     * Equip tab: the four slots with their items (pendingAction -1 or 0), or the pick list of
     * replacements with the change each would make to the slot's two attributes (pendingAction 1).
     */
    private void drawEquipDetails() {
        int x1 = 0;
        if (this.pendingAction == 0) {
            // selectSlot sets rowCount, columnCount and selectedItemId for the description below.
            this.selectSlot(this.selectedIndex, this.activeBeast.stats[this.attrIds[this.selectedIndex]]);
        } else if (this.pendingAction == 1) {
            this.selectSlot(this.selectedIndex, this.actionCodes[this.cursorRow]);
        }
        if (this.pendingAction == 0 || this.pendingAction == 1) {
            if (this.layoutMode == 1) {
                layoutText(describeItem(this.rowCount, this.columnCount), 208, 0);
            }
            this.drawFooter();
        }
        this.drawSprite(87, 70, 120, 160, 0);
        this.screenGraphics.setColor(16777157);
        int y1 = 0;
        int x2 = 0;
        if (this.pendingAction == -1 || this.pendingAction == 0) {
            if (this.pendingAction == 0) {
                this.drawSprite(87, 29, 106, 122 + this.selectedIndex * 23, 0);
            }
            for (byte slot = 0; slot < this.attrIds.length; ++slot) {
                this.drawSprite(87, 10, 76, 109 + slot * 23, 0);
                this.selectSlot(slot, this.activeBeast.stats[this.attrIds[slot]]);
                this.drawItemIcon(this.levelThresholds[slot], 79, 112 + slot * 23);
                this.drawStringAt(this.screenGraphics, this.getItemName(this.selectedItemId), 114, 113 + slot * 23, 20);
            }
            return;
        }
        if (this.pendingAction == 1) {
            this.drawPanelFrame();
            int y2 = 0;
            int x3 = 0;
            int y3 = 0;
            int x4 = 0;

            // stats[18 + slot] is the bag index worn, -1 for none; attrVal and armorAttrVal return
            // 0 for -1.
            final short equipped = this.activeBeast.stats[18 + this.selectedIndex];
            final short candidate = (short) this.actionCodes[this.cursorRow];
            final short firstBefore;
            final short firstAfter;
            final short secondBefore;
            final short secondAfter;
            if (this.selectedIndex == 0) {
                firstBefore = this.attrVal(equipped, this.attrBonuses[this.selectedIndex][0]);
                firstAfter = this.attrVal(candidate, this.attrBonuses[this.selectedIndex][0]);
                secondBefore = this.attrVal(equipped, this.attrBonuses[this.selectedIndex][1]);
                secondAfter = this.attrVal(candidate, this.attrBonuses[this.selectedIndex][1]);
            } else {
                firstBefore = this.armorAttrVal(this.selectedIndex, equipped, this.attrBonuses[this.selectedIndex][0]);
                firstAfter = this.armorAttrVal(this.selectedIndex, candidate, this.attrBonuses[this.selectedIndex][0]);
                secondBefore = this.armorAttrVal(this.selectedIndex, equipped, this.attrBonuses[this.selectedIndex][1]);
                secondAfter = this.armorAttrVal(this.selectedIndex, candidate, this.attrBonuses[this.selectedIndex][1]);
            }
            this.screenGraphics.setColor(16777157);
            this.drawStringAt(this.screenGraphics, this.attributeNames[this.selectedIndex][0], 36, 119, 20);
            // Example: a sword worn with physical attack 120 against a candidate with 150 shows
            // +30.
            this.drawDelta(firstAfter - firstBefore, 16 + this.cjkCharWidth * 2 + 20, 119, 20);
            this.screenGraphics.setColor(16777157);
            this.drawStringAt(this.screenGraphics, this.attributeNames[this.selectedIndex][1], 36, 139, 20);
            this.drawDelta(secondAfter - secondBefore, 16 + this.cjkCharWidth * 2 + 20, 139, 20);

            this.screenGraphics.setColor(16777157);
            int length = this.actionCodes.length;
            int y4 = 0;
            int x5 = 0;
            int y5 = 0;
            this.drawArrowPair(145, 155, 40, this.cursorRow > 0, this.cursorRow < length - 1);
            byte row = this.pageOffset;
            byte line = 0;
            // Four rows from pageOffset; row 0 is the take-off entry.
            for (; row < length && line < 4; row++, line++) {
                if (row == this.cursorRow) {
                    this.drawSprite(87, 29, 107, 119 + line * 22, 0);
                }
                if (row == 0) {
                    this.drawStringAt(this.screenGraphics, "卸下装备", 145, 108 + line * 22 + 4, 17);
                } else {
                    this.selectSlot(this.selectedIndex, this.actionCodes[row]);
                    this.drawStringAt(this.screenGraphics, this.getItemName(this.selectedItemId), 145, 108 + line * 22 + 4, 17);
                }
            }

        }
    }


    // 属性辅助方法
    private short attrVal(int index, int idx) {
        // Reads field idx of weapon slot index; fields 7 and 9 hold hundreds with the remainder in
        // 8 and 10, so 1 and 25 read as 125.
        if (index == -1)
            return 0;
        if (idx == 9) {
            // 整数部分*100+小数部分
            return (short) (bag[1][index][9] * 100 + bag[1][index][10]);
        } else if (idx == 7) {
            // 整数部分*100+小数部分
            return (short) (bag[1][index][7] * 100 + bag[1][index][8]);
        }
        return (short) bag[1][index][idx];
    }

    /**
     * Reads field idx of an armour (type 1 or 2, group 2) or accessory (type 3, group 3) slot;
     * fields 5 and 6 are returned ten times larger, e.g. 4 reads as 40.
     */
    private short armorAttrVal(int type, int index, int idx) {
        if (index == -1)
            return 0;
        int attrType = type;
        if (type == 2 || type == 1) {
            attrType = 2;
        } else if (type == 3) {
            attrType = 3;
        }
        if (idx == 5 || idx == 6) {
            // 第5、6项按十倍返回
            return (short) (bag[attrType][index][idx] * 10);
        }
        return (short) bag[attrType][index][idx];
    }

    //绘制宠池界面
    private void drawPetDetails() {
        // Skill tab: a grid of three per row; pets also show a talent row at y 177, reached with
        // cursorRow 2.
        drawSprite(87, 9, 120, 160, 0);
        if (pendingAction == -1 || pendingAction == 0) {
            int ii, jj;
            ii = jj = 0;
            cellWidth = 42;
            cellHeight = 28;
            bonusPower = 82;
            cameraY = 114;
            for (int i = 0; i < activeBeast.skills[0].length; i++) {
                int cellX = (i % 3) * cellWidth + bonusPower;
                int cellY = (i / 3) * cellHeight + cameraY;
                drawSlotIcon(activeBeast.skills[0][i], cellX, cellY);
            }
            if (activeBeast.kind == 1) {
                for (int i = 0; i < activeBeast.tag.length; i++) {
                    int cellX = (i) * cellWidth + bonusPower;
                    drawSlotIcon(activeBeast.getSkillAt(i), cellX, 177);
                }
            }
            if (pendingAction == 0) {
                if (activeBeast.cursorRow == 2) {
                    // The talent row sits 7 pixels lower, so the cursor moves with it.
                    cameraY += 7;
                }
                drawSelectedItem(0, (bonusPower - 2) + activeBeast.cursorCol * cellWidth, (cameraY - 2) + activeBeast.cursorRow * cellHeight);
            }
        }

        if (pendingAction == 0) {// 选中格子时绘制信息
            if (activeBeast.cursorRow == 2) {
                if (layoutMode == 1) {
                    String s = activeBeast.describeTalent(activeBeast.cursorCol);
                    layoutText(s, 208, 0);
                }
                drawFooter();
                return;
            }
            if (activeBeast.getSkillId() >= 0) {
                if (layoutMode == 1) {
                    StringBuffer temp;
                    (temp = new StringBuffer()).append("#2");
                    temp.append(getSkillName(activeBeast.getSkillId()));
                    temp.append("(");
                    temp.append(activeBeast.getSkillLevel() + 1);
                    temp.append("级)：");
                    temp.append("#回#1");
                    temp.append(getSkillDescription(activeBeast.getSkillId(), activeBeast.getSkillLevel()));
                    temp.append("#回法力消耗：");
                    temp.append(getManaCost(activeBeast));
                    layoutText(temp.toString(), 208, 0);
                }
                drawFooter();
            }
        }
    }

    private void drawFooter() {
        drawScrollingText(14, 218, 76, 3);
    }

    /**
     * Outside a tab the four combat stats and the attack type are shown; inside it, base
     * attributes with their growth.
     */
    private void drawAttributes() {
        if (pendingAction == -1) {
            int y = 0, m = 0;
            String[] typeLabels = {"物攻型", "法攻型"};
            // 绘制文本
            screenGraphics.setColor(0xFFFFC5);
            for (byte i = 0; i < attackTypeNames.length; i++) {
                drawStringAt(screenGraphics, "" + attackTypeNames[i] + "：", 65, 128 + m * 19, 20);
                drawStringAt(screenGraphics, "" + activeBeast.stats[elementIds[i]], cjkCharWidth * 3 + 65, 128 + m * 19, 20);
                m++;
            }
            // 绘制文本
            drawStringAt(screenGraphics, typeLabels[activeBeast.stats[14]], 65, 109, 20);
        } else {
            int y = 0, m = 0;
            String typeStr = "属性    (成长)";
            // 绘制文本
            drawPanelFrame();
            screenGraphics.setColor(0xFFFFC5);
            //基础属性(成长)
            byte i = 0;
            for (i = 0; i < baseAttributeNames.length; i++) {
                drawStringAt(screenGraphics, "" + baseAttributeNames[i] + "：", 20, 128 + m * 19, 20);
                // Example: an attribute of 25 with growth 3 draws 25(+3).
                drawStringAt(screenGraphics, "" + activeBeast.stats[attributeIndices[i]] + "(+" + activeBeast.stats[growthIds[i]] + ")", 20 + cjkCharWidth * 3, 128 + m * 19, 20);
                m++;
            }
            // 绘制文本
            drawStringAt(screenGraphics, typeStr, 20, 109, 20);
        }
    }

    private void drawPanelFrame() {
        canvas.drawPanelAlt(9, 102, 222, 109);
    }

    // UI: 宠物选择
    public final void cyclePet(int dir, Creature[] list) {

        // Moves shownIndex by dir through list, wrapping and skipping empty entries; dir 0 starts
        // again from index 0. With three slots, shownIndex 2 and dir 1 it goes to 0. After
        // list.length tries without a creature the screen has none: statusTab -1 and activeBeast
        // null.
        if (dir == 0) {
            shownIndex = -1;
            dir = 1;
        }
        byte attempts = 0;
        do {
            shownIndex = (byte) ((shownIndex + list.length + dir) % list.length);
            if (++attempts > list.length) {
                statusTab = -1;
                activeBeast = null;
                return;
            }
        } while (null == list[shownIndex] || list[shownIndex].spriteId == -1);
        activeBeast = list[shownIndex];
        refreshTabs();
        if (statusTab >= hintTexts.length)
            statusTab = 0;
    }

    /**
     * Rebuilds tab titles for the shown creature, its stat rows, and its place among party
     * fighters, e.g. the second of three fighters shows 2/3.
     */
    private void refreshTabs() {
        if (activeBeast == null) {
            return;
        }

        if (activeBeast.kind == 0) {
            hintTexts = new String[]{"属性", "技能", "装备"};
        } else {
            if (phase == 35) {
                hintTexts = new String[]{"属性", "技能", "参战"};
            } else if (phase == 45) {
                hintTexts = new String[]{"属性", "技能", "参战", "炼化"};
            }
            // The third tab toggles fighting, so its title shows the action that will happen.
            if (activeBeast.inParty == 1) {
                hintTexts[2] = "休战";
            } else {
                hintTexts[2] = "参战";
            }
            // In an arena fight pets only show attributes and skills.
            if (actionKey == -127) {
                hintTexts = new String[]{"属性", "技能"};
            }
        }
        buildStatPositions();
        fighterPlace = 0;
        fighterCount = 0;
        byte i = 0;
        for (i = 0; i < 3; i++) {
            if (party[i] != null && party[i].inParty == 1)
                fighterCount++;
        }
        for (i = 0; i < 3; i++) {
            if (party[i] != null && party[i].inParty == 1) {
                fighterPlace++;
                if (party[i] == activeBeast) {
                    break;
                }
            }
        }
    }

    private void buildStatPositions() {
        if (activeBeast != null)
            fusionNames = new int[][]{{activeBeast.stats[10], activeBeast.stats[11]},
                    {activeBeast.stats[8], activeBeast.stats[9]},
                    {activeBeast.stats[22], activeBeast.getExpNeeded()},
                    {activeBeast.stats[25]}};
    }

    // UI: 融合宠物
    public final Creature fusePets(Creature pet1, Creature pet2) {
        // Clones the main beast, adds each base stat of the partner divided by damageTable[2] for
        // the element relation (20, 10 or 15), takes 7 from lifespan stats[25] and recalculates. A
        // partner stat of 60 with relation 1 adds 6.
        Creature fused = clone(pet1);
        byte divisor = damageTable[2][elementRelation(pet2.stats[16], pet1.stats[16])];
        fused.stats[0] += pet2.stats[0] / divisor;
        fused.stats[1] += pet2.stats[1] / divisor;
        fused.stats[2] += pet2.stats[2] / divisor;
        fused.stats[3] += pet2.stats[3] / divisor;
        fused.stats[25] -= 7;
        fused.recalcStats();
        return fused;
    }

    // 出战
    private void togglePetInBattle(Creature beast, boolean byPlayer) {

        // Party slot 2 holds the pet in the fight; the player's choice replaces a fighting pet,
        // while a pet added by the game joins only when the slot is free.
        if (beast.inParty == 0)// 非参战转成参战,
        {
            if (party[2] != null && party[2].inParty == 1) {
                if (byPlayer) {
                    showMessage(new StringBuffer().append("#2").append(party[2].name).append("#0脱离战斗,#2").append(beast.name).append("#0加入战斗").toString(), 0);
                    party[2].inParty = 0;
                    party[2] = new Creature();
                    beast.inParty = 1;
                    party[2] = beast;

                }
            } else if (party[2] == null || party[2].inParty == 0) {
                beast.inParty = 1;
                party[2] = beast;
                if (byPlayer) {
                    showMessage(new StringBuffer().append("#2").append(beast.name).append("#0加入战斗").toString(), 0);
                } else {
                    showMessage(new StringBuffer().append("获得#2").append(beast.name).append("#0,自动加入战斗").toString(), 0);
                }
            }
        } else {
            // Taking the fighter out leaves an empty Creature in slot 2.
            party[2] = new Creature();
            beast.inParty = 0;
            showMessage(new StringBuffer().append("#2").append(beast.name).append("#0脱离战斗").toString(), 0);
        }

        if (byPlayer) {// 只有点击参战时刷新
            if (phase == 35) {
                cyclePet(0, party);
            } else {

                refreshTabs();
            }
        }
    }

    /**
     * Input of the status screens over pool. With no tab open (pendingAction -1), left and right
     * change creature, up and down change tab and confirm opens the tab or runs its action; inside
     * a tab the keys act there, 7 and 9 change creature, and the right soft key closes the tab.
     */
    private void handleMenuInput(Creature[] pool) {
        // Keeps the screen repainting for the next 120 frames.
        repaintTimer = 120;
        layoutMode = 1;
        clearInputFlags();
        resetMarkers();
        if (actionKey == -127) {
            arenaScreen.handleSelectKey(keyState);
        }
        if (pendingAction == -1) {// 基本状态
            // With no tabs (statusTab -1) only the right soft key does anything.
            if (!isRightSoftKey() && statusTab == -1)
                return;
            if (isConfirmKey()) {// 选中
                if (phase == 35 || phase == 45) {
                    if (statusTab == 0) {// 属性
                        pendingAction = 0;
                    } else if (statusTab == 1) {// 技能
                        pendingAction = 0;
                    } else if (activeBeast.kind != 1) {// 装备
                        if (statusTab == 2) {

                            pendingAction = 0;
                            selectedIndex = 0;
                        }
                    } else if (statusTab == 2) {
                        if (phase == 35 || phase == 45) {// 休战参战
                            togglePetInBattle(activeBeast, true);
                        }
                    } else if (statusTab == 3) {// 炼化按钮
                        // 提示后是否炼化
                        if (hasPendingList == 0) {
                            // The last pet cannot be refined.
                            if (petCount <= 1) {
                                showMessage("请至少保留一个妖兽", 0);
                            } else {
                                showMessage(new StringBuffer().append("确定炼化此妖兽吗?得到#2").append(activeBeast.getCost()).append("#0金，炼化后此妖消失。").toString(), 3);
                            }
                        } else {
                            gold += activeBeast.getCost();
                            removeBeast(shownIndex);
                            refreshTabs();
                            hasPendingList = 0;
                            shownIndex = 0;
                        }
                    }
                }
            } else if (keyState == -3) {// 切换宠物
                cyclePet(-1, pool);
            } else if (keyState == -4) {
                cyclePet(1, pool);
            } else if (keyState == -1) {// 切换tab过程
                statusTab--;
                if (statusTab < 0)
                    statusTab = (byte) (hintTexts.length - 1);
            } else if (keyState == -2) {
                statusTab++;
                if (statusTab >= hintTexts.length)
                    statusTab = 0;
            } else if (isRightSoftKey()) {
                // Leaving the status screen during an arena fight returns to the arena screen in
                // its phase 3.
                if (actionKey == -127) {
                    phase = actionKey;
                    arenaScreen.phase = 3;
                    layoutMode = 1;
                    actionKey = -10;
                    mapScene.drawn = 0;
                } else if (phase == 35 || phase == 45) {
                    mapScene.drawn = 0;
                    closeShop();
                }
            }
        } else {// 选中属性
            if (isConfirmKey()) {
                switch (statusTab) {
                    case 0:
                        pendingAction = -1;
                        break;
                    case 1:// 技能
                        if (pendingAction == 0) {
                            if (activeBeast.cursorRow == 2) {
                                pendingAction--;
                                return;
                            }
                            if (phase == 35) {
                                if (activeBeast.isAlive()) {
                                    byte skillId = activeBeast.getSkillId();
                                    // Out of battle only skills 1, 5, 6 and 10 can be used.
                                    if (skillId != 1 && skillId != 10 && skillId != 5 && skillId != 6) {
                                        showMessage("无法使用", 0);
                                        return;
                                    }
                                    // The cost is negated for the check, so a table value of -20
                                    // needs at least 20 MP.
                                    if (activeBeast.stats[8] < -getManaCost(activeBeast)) {
                                        showMessage("法力值不够", 0);
                                    } else {
                                        initPartySelection();
                                    }
                                } else {
                                    showMessage("已经死亡", 0);
                                }
                            }
                        }
                        break;
                    case 2:// 装备
                        if (activeBeast.kind == 0) {
                            if (pendingAction == 0) {
                                //记录选中的装备
                                buildPickList(selectedIndex, activeBeast.getId());
                                pendingAction = 1;
                                layoutMode = 1;
                                pageOffset = 0;
                                cursorRow = 0;
                            } else if (pendingAction == 1) {
                                pendingAction = 0;
                                layoutMode = 1;
                                // Puts the picked bag slot (or -1) on the selected slot.
                                equipSkill(activeBeast,//精灵
                                        selectedIndex,//装备位置
                                        actionCodes[cursorRow]);
                                refreshTabs();
                            }
                        }
                        break;
                }
            } else {
                if (keyState == 55) {
                    cyclePet(-1, pool);
                    return;
                } else if (keyState == 57) {
                    cyclePet(1, pool);
                    return;
                } else if (isRightSoftKey()) {
                    pendingAction--;
                } else {

                    switch (statusTab) {
                        case 0:
                            break;
                        case 1:// 技能
                            if (pendingAction == 0)// 选择时移动
                            {
                                moveSkillCursor(activeBeast);
                            }
                            break;
                        case 2:// 装备
                            if (activeBeast.kind == 0) {

                                if (pendingAction == 0) {// 选择装备位置时移动
                                    if (keyState == -2) {
                                        layoutMode = 1;
                                        selectedIndex++;
                                        if (selectedIndex >= 4) {
                                            selectedIndex = 0;
                                            return;
                                        }

                                    } else if (keyState == -1) {
                                        layoutMode = 1;
                                        selectedIndex--;
                                        if (selectedIndex < 0) {
                                            selectedIndex = 3;
                                            return;
                                        }
                                    }
                                } else// 选择装备
                                {
                                    scrollCursor(actionCodes.length, 4);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Equips bag slot equipIndex (or -1 to take it off) on equipment slot itemSlot of beast,
     * freeing the slot worn before, then copies the item's bonuses into stats 31..38 and
     * recalculates.
     */
    private void equipSkill(Creature beast, int itemSlot, byte equipIndex) {
        int bagGroup = 0;
        if (itemSlot == 0)
            bagGroup = 1;
        else if (itemSlot == 3)
            bagGroup = 3;
        else
            bagGroup = 2;
        if (equipIndex == -1) {// 表示要卸载下来
            if (beast.stats[18 + itemSlot] != -1) {
                // The old slot's owner field goes back to -1 so it can be picked or sold again.
                bag[bagGroup][beast.stats[18 + itemSlot]][2] = -1;
            }
            beast.stats[18 + itemSlot] = -1;
        } else {
            if (beast.stats[18 + itemSlot] != -1) {// 之前有装备
                bag[bagGroup][beast.stats[18 + itemSlot]][2] = -1;
            }
            beast.stats[18 + itemSlot] = equipIndex;
            bag[bagGroup][equipIndex][2] = beast.getId();
        }
        if (equipIndex != -1) {
            switch (itemSlot) {
                case 0:
                    // Weapon: physical and magic attack from split fields 7/8 and 9/10.
                    beast.stats[31] = attrVal(equipIndex, 7);
                    beast.stats[33] = attrVal(equipIndex, 9);
                    break;
                case 1:
                    beast.stats[32] = armorAttrVal(2, equipIndex, 3);
                    beast.stats[35] = armorAttrVal(2, equipIndex, 5);
                    break;
                case 2:
                    beast.stats[34] = armorAttrVal(2, equipIndex, 4);
                    beast.stats[36] = armorAttrVal(2, equipIndex, 6);
                    break;
                case 3:
                    beast.stats[37] = armorAttrVal(3, equipIndex, 5);
                    beast.stats[38] = armorAttrVal(3, equipIndex, 6);
                    break;
            }
        } else {
            switch (itemSlot) {
                case 0:
                    beast.stats[31] = 0;
                    beast.stats[33] = 0;
                    break;
                case 1:
                    beast.stats[32] = 0;
                    beast.stats[35] = 0;
                    break;
                case 2:
                    beast.stats[34] = 0;
                    beast.stats[36] = 0;
                    break;
                case 3:
                    beast.stats[37] = 0;
                    beast.stats[38] = 0;
                    break;
            }
        }

        beast.recalcStats();
    }

    public final void resetActionDelay() {
        actionDelay = 0;
    }

    /**
     * Start of a round's commands: the first usable member gets the ring and the HUD slides in.
     */
    public final void enterMainState() {
        phase = -70;
        selectNextUnit(0);
        updateParty();
        layoutMode = 1;
        startSlideIn();
    }

    // 进入精灵选择
    public final void setState(byte state) {
        phase = state;
        saveCursor();
        cursorRow = 0;
        pageOffset = 0;
        cursorCol = 0;
        statusTab = 0;
        if (phase == 35) {
            // Hero equipment links are refreshed before the party is shown.
            linkSlotsToHeroes();
            shownIndex = 0;
            cyclePet(0, party);
        } else if (phase == 45)
        {
            cyclePet(0, beasts);
        }
        cursorState = 1;
        selectedIndex = -1;
    }

    public final void resetKeyState() {
        clearInputFlags();
        moveMenuCursor();
    }

    public final void clearInputFlags() {
        MainCanvas.keyHeld = false;
        MainCanvas.repaintRequested = false;
    }

    /**
     * Continue prompt (phase 41): entry 0 returns to the title, entry 1 reloads the game; the
     * right soft key also returns to the title and other keys move the selection.
     */
    public final void handleBackKey(int keyCode) {
        if (isConfirmKey())// 左键
        {
            if (selectedIndex == 0)
            {
                selectedIndex = -1;
                canvas.initTitle();
                enterMainMenu();
            } else if (selectedIndex == 1) {
                party = null;
                canvas.enterGame(2);
            }
        } else if (isRightSoftKey())// 右键
        {
            selectedIndex = -1;
            canvas.initTitle();
            enterMainMenu();
        } else {
            keyState = keyCode;
            resetKeyState();
        }
        clearInputFlags();
    }

    /**
     * Central key handler. Overlays are checked first (arena challenge question, auto battle off,
     * open banner, pending question); each that takes the key returns, otherwise the key goes to
     * the handler of the current phase.
     */
    public final void onKeyPressed(int keyCode) {
        scrollPos = -1;
        keyState = keyCode;

        // Arena challenge question: confirm starts the challenge when an opponent is known, the
        // right soft key (-7) cancels back to the world menu.
        if ((awaitingInput) && arenaScreen.forumMode == 2) {
            if (isConfirmKey() && null != arenaScreen.opponentInfo) {
                arenaScreen.startChallenge();
                awaitingInput = false;
                arenaScreen.bbsNotice = "";
                arenaScreen.forumMode = 3;
            } else if (keyCode == -7) {
                awaitingInput = false;
                arenaScreen.bbsNotice = "";
                arenaScreen.forumMode = 0;
                arenaScreen.opponentInfo = null;
                phase = 99;
            }
            clearInputFlags();
            return;
        }

        if (menuCursor == 1 && keyCode == 48) {
            menuCursor = 0;
            clearInputFlags(); // one switch per press: phase -70 would read this 0 as "auto on" again
            return;
        }

        // An open banner consumes every key; confirm closes it and lets map states 17 and 11
        // continue.
        if (bannerFrame > 5) {
            if (isConfirmKey()) {

                clearInputFlags();
                MainCanvas.drawLatch = 0;
                bannerFrame = 0;
                if (mapScene != null) {
                    if (MapScene.sceneState == 17) {
                        MapScene.sceneState = 16;
                    } else if (MapScene.sceneState == 11) {
                        MapScene.sceneState = 0;
                    }
                }
                return;
            } else {
                clearInputFlags();
                return;
            }
        }
        if (hasPendingList != 0 && isRightSoftKey()) {
            hasPendingList = 0;
            bannerFrame = 0;
            clearInputFlags();
            return;
        }

        switch (phase) {
            case 18:
                handleActionKey(keyCode);
                break;

            case 19:
                handleConfirm();
                break;

            case 22:
                handleCancel();
                break;
            case 25:
                handleConfirm();
                break;
            case 35:
                handleMenuInput(party);
                break;
            case -70:
                // Scripted battle: while a script text or popup is open, keys only page or close
                // it.
                if (autoBattle == 1) {
                    if (fightPhase == 1) {
                        scrollDownList();
                        return;
                    }
                    if (fightPhase == 2) {
                        scrollUpList();
                        return;
                    }
                }
                // Under auto battle only key 0 is handled.
                if (menuCursor == 1) {
                    if (keyCode != 48) {
                        return;
                    }
                }

                switch (subState) {
                    case 0:
                        handleBattleInput();
                        layoutMode = 1;
                        break;
                    case 1:
                        confirmSkill();
                        break;
                    case 2:
                        confirmItem();
                        break;
                    default:
                        break;
                }
                break;
            case 97:
                if (isConfirmKey()) {
                    canvas.state = 61;
                } else if (isRightSoftKey()) {
                    exitBattle();
                }
                break;
            case 40:// 显示是否保存数据

                // Defeat: the arena handles its own exit; otherwise any key shows the continue
                // prompt with the second entry selected.
                if (actionKey == -127) {
                    arenaScreen.handleExitKey(keyCode);
                    return;
                }
                clearInputFlags();
                phase = 41;
                menuLabels = new String[]{"否", "是"};
                selectedIndex = 1;
                break;
            case 41:
                handleBackKey(keyCode);
                break;
            case 45:
                handleMenuInput(beasts);
                break;
            case -15:
                if (actionKey == -127) {
                    arenaScreen.handleUploadKey(keyCode);
                    break;
                }
                handleVictoryKey();
                break;
            case 101:// 宠物列表
                handleListInput();
                break;
            case 102:
                handleFusionInput();
                break;
            case 47:
                canvas.movePage();
                if (isRightSoftKey())
                {
                    this.phase = 99;
                }
                break;
            case -16:
                handleLevelUpKey();
                break;
            case 121:// 炼化
                // Capacity purchase: 5000 gold raises the pet limit to 10, then target picking
                // resumes.
                if (isConfirmKey()) {// 确定
                    if (gold >= 5000) {
                        showMessage("炼妖壶容量成功扩充至最多10只。", 0);
                        captureLimit = 10;
                        gold = gold - 5000;
                        resetMarkers();
                        phase = 104;
                    } else {
                        showInsufficientFunds();
                    }
                } else if (isRightSoftKey()) {
                    phase = 104;
                }
                break;
            case -12:
                handleNavKey();
                break;
            case 99:
                handleInput();
                break;
            case 104:
                if (menuCursor == 1) {
                    if (keyCode != 48) {
                        return;
                    }
                }
                onSelect();
                break;
            case 21:
                updateCatalog();
                break;
            case 120:
                shopMenu.handleInput();
                break;
            case -127:
                arenaScreen.handleKey(keyCode);
                break;
            case -10:
                mapScene.keyPressed(keyCode);
                break;
            case 46:
                handleSkillInput();
                break;
            case 115:
                updateFusion();
                break;
            default:
                break;
        }
        // On the map the input flags stay set so MapScene can read held keys, unless the key was a
        // confirm.
        if (phase != -10 || (phase == -10 && isConfirmKey())) {
            clearInputFlags();
        }
    }

    /**
     * NPC buy grid input: confirm on a stocked cell opens the amount popup, the right soft key
     * leaves, other keys move the cursor; with the popup open keys go to confirmAction.
     */
    private void handleActionKey(int keyCode) {
        clearInputFlags();
        if (selectedIndex == -1) {
            if (isConfirmKey()) {
                if (cursorRow < itemIds.length) {
                    openActionMenu();
                }
            } else if (isRightSoftKey()) {
                // A shop opened from the battle command menu returns to the command phase.
                if (pendingFlag == 1) {
                    phase = -70;
                    pendingFlag = 0;
                } else {
                    finishLeaving();
                }
            } else {// 方向事件
                moveInGrid(1, gridCols, gridRows);
            }
        } else {
            confirmAction();
        }
    }


    // ---- loot helpers ----

    /**
     * Add an item to the loot list (coalescing same-id entries).
     */
    public final void addItem(int id, int count) {
        // Entries fill from the front, so a matching id always lies before the first empty entry;
        // a full list drops the item.
        for (byte i = 0; i < loot.length; i++) {
            if (loot[i][1] == 0) {
                loot[i][1] = (byte)count;
                loot[i][0] = (byte)id;
                return;
            }
            if (loot[i][0] == id) {
                loot[i][1] += (byte)count;
                return;
            }
        }
    }

    /**
     * Collect the drops of the defeated enemies into the loot list.
     */
    public final void showItem() {
        // Up to eight drop kinds; enemies with status -1 were never in the fight and drop nothing.
        loot = new byte[8][2];
        for (byte k = 0; k < enemies.length; k++) {
            if (enemies[k].status == -1) continue;
            short monsterId = (short)enemies[k].spriteId;
            if (encounterTable[monsterId].length <= 0) continue;
            if (encounterTable[monsterId][0] != -1) {
                // Chance roll, then one item or a random count up to [2].
                if (chance(encounterTable[monsterId][0])) {
                    if (encounterTable[monsterId][2] == 1)
                        addItem(encounterTable[monsterId][1], 1);
                    else
                        addItem(encounterTable[monsterId][1], randomRange(1, encounterTable[monsterId][2]));
                }
            } else {
                for (byte t = 1; t < encounterTable[monsterId].length; t++)
                    addItem(encounterTable[monsterId][t], 1);
            }
        }
        // Counts the filled entries at the front and copies them into an exact-size array.
        byte nItems = 0;
        for (byte i2 = 0; i2 < loot.length && loot[i2][1] > 0; i2++)
            nItems++;
        byte[][] tmp = loot;
        loot = new byte[nItems][2];
        for (byte i2 = 0; i2 < nItems; i2++) {
            loot[i2][0] = tmp[i2][0];
            loot[i2][1] = tmp[i2][1];
        }
    }

    // ---- helpers ----

    public final void joinParty(int flag) {
        // Party changes of the story: flag 0 takes the second hero out of slot 0, flag 1 takes the
        // hero in slot 1 out (actors[0]'s equipment comes off), flag 2 puts both heroes back.
        // Afterwards every fallen member stands up with half of stats[11].
        if (flag == 0) {
            actors[1].inParty = 0;
            party[0] = null;
            party[0] = new Creature();
            applyAllSlots(actors[1]);
        } else if (flag == 1) {
            party[1].inParty = 0;
            party[1] = null;
            party[1] = new Creature();
            applyAllSlots(actors[0]);
        } else if (flag == 2) {
            party[0] = null;
            party[1] = null;
            party[0] = actors[1];
            party[1] = actors[0];
            actors[0].inParty = 1;
            actors[1].inParty = 1;
        }
        for (int i = 0; i < party.length; i++)
            if (party[i].status == 12) {
                party[i].status = 0;
                party[i].stats[10] = (short)(party[i].stats[11] / 2);
            }
    }

    public final void initFormation(int mode) {
        // Mode 0 sets up the scripted battle: auto script on and actors[0] at level 40 with five
        // skills; other modes give the starting heroes of levels 1 and 3.
        if (mode == 0) {
            autoBattle = 1;
            actors[0].setID(35, 40, 0, 1);
            byte firstSkills[][] = {{0, 1, 3, 2, 4, -1}, {2, 2, 2, 2, 2, 2}};
            actors[0].skills = firstSkills;
        } else {
            autoBattle = 0;
            actors[0].setID(35, 1, 0, 1);
            actors[1].setID(36, 3, 0, 1);
            byte firstSkills[][] = {{0, -1, -1, -1, -1, -1}, {0, 0, 0, 0, 0, 0}};
            byte secondSkills[][] = {{9,7, -1, -1, -1, -1}, {0, 0, 0, 0, 0, 0}};
            actors[0].skills = firstSkills;
            actors[1].skills = secondSkills;
        }
    }

    /**
     * which 0 saves the pet count and each pet into a 1100-byte record 5; which 1 saves both
     * heroes into a 250-byte record 6. Unused bytes stay zero.
     */
    public final void saveData(int which) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            if (which == 0) {
                bos.write(petCount);
                for (int i = 0; i < petCount; i++)
                    writePlayer(bos, beasts[i]);
                byte[] tmp = new byte[1100];
                System.arraycopy(bos.toByteArray(), 0, tmp, 0, bos.toByteArray().length);
                recordStoreOp(5, tmp, 2);
            } else {
                bos.write(2);
                for (int i = 0; i < 2; i++)
                    writePlayer(bos, actors[i]);
                byte[] tmp = new byte[250];
                System.arraycopy(bos.toByteArray(), 0, tmp, 0, bos.toByteArray().length);
                recordStoreOp(6, tmp, 2);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Loads pets (record 5) or heroes (record 6); an empty record, first byte -1, creates
     * defaults. party is created with three empty Creatures when missing, then the fighting pet or
     * the heroes are put into it.
     */
    public final void loadData(int which) {
        if (party == null) {
            party = new Creature[3];
            for (int i = 0; i < 3; i++)
                party[i] = new Creature();
        }
        byte data[] = recordStoreOp(5 + which, null, 1);
        if (which == 0) {
            captureLimit = 5;
            beasts = new Creature[10];
            if (data[0] == -1) {
                petCount = 0;
            } else {
                ByteArrayInputStream bis = new ByteArrayInputStream(data);
                petCount = (byte)bis.read();
                for (int i = 0; i < petCount; i++) {
                    beasts[i] = new Creature();
                    readPlayer(bis, beasts[i]);
                }
            }
            refreshMonster();
        } else {
            actors = new Creature[2];
            if (data[0] == -1) {
                // Only the first hero starts in the party; levels 1 and 2.
                byte[] inPartyFlags = {1, 0};
                byte levels[] = {1, 2};
                for (byte i = 0; i < 2; i++) {
                    actors[i] = new Creature();
                    actors[i].setID(35 + i, levels[i], 0, 1);
                    actors[i].kind = 0;
                    actors[i].inParty = inPartyFlags[i];
                }
                actors[0].setBasicProp();
                actors[1].setBasicProp();
            } else {
                ByteArrayInputStream bis = new ByteArrayInputStream(data);
                // Skips the hero count byte, which is always 2.
                bis.read();
                for (int i = 0; i < 2; i++) {
                    actors[i] = new Creature();
                    readPlayer(bis, actors[i]);
                }
            }
            initState();
        }
    }

    /**
     * Hero 0 fights from party slot 1 and hero 1 from slot 0.
     */
    public final void initState() {
        if (actors[0].inParty == 1) party[1] = actors[0];
        if (actors[1].inParty == 1) party[0] = actors[1];
    }

    /**
     * The first pet marked as fighting takes party slot 2.
     */
    public final void refreshMonster() {
        for (byte i = 0; i < petCount; i++) {
            if (beasts[i].inParty == 1) { party[2] = beasts[i]; return; }
        }
    }

    /**
     * Saves the bag table and the seen-monster flags to the record store.
     */
    private void saveMonsterTable() {
        // Record 4 layout: for each group its page count, then for every slot its length followed
        // by its bytes, in a 1200-byte buffer.
        int us = 0;
        int idx = 0;
        byte[] data = new byte[1200];
        for (int i = 0; i < bag.length; i++) {
            data[idx++] = bagPages[i];
            int count = bagPages[i] * gridSize;
            for (int j = 0; j < count; j++) {
                data[idx++] = (byte)bag[i][j].length;
                for (byte k = 0; k < (byte)bag[i][j].length; k++) {
                    data[idx++] = bag[i][j][k];
                }
            }
        }
        recordStoreOp(4, data, 2);
        recordStoreOp(7, discovered, 2);
    }

    /**
     * Rebuilds the bag from record 4, or gives four groups of two empty pages; seen flags come
     * from record 7, or 35 zeros.
     */
    private void loadMonsterTable() {
        byte[] data = recordStoreOp(4, null, 1);
        if (data[0] == -1) {
            bagPages = new byte[]{2, 2, 2, 2};
            bag = new byte[4][][];
            for (int i = 0; i < bag.length; i++) {
                int slotCount = bagPages[i] * gridSize;
                bag[i] = new byte[slotCount][];
                for (byte j = 0; j < slotCount; j++) {
                    bag[i][j] = new byte[2];
                }
            }
        } else {
            bagPages = new byte[4];
            bag = new byte[4][][];
            int idx = 0;
            int slotCount = 0;
            for (int i = 0; i < 4; i++) {
                bagPages[i] = data[idx++];
                slotCount = bagPages[i] * gridSize;
                bag[i] = new byte[slotCount][];
                for (int j = 0; j < slotCount; j++) {
                    bag[i][j] = new byte[(byte)data[idx++]];
                    for (byte k = 0; k < bag[i][j].length; k++) {
                        bag[i][j][k] = data[idx++];
                    }
                }
            }
        }
        discovered = recordStoreOp(7, null, 1);
        if (discovered[0] == -1)
            discovered = new byte[35];
    }

    /** diagonal stripes whose offset follows the canvas progress */
    private void drawLoadingBackground() {
        screenGraphics.setColor(204,224,216);
        int aj=0;
        int ar=0;
        int x1=-canvas.progress*60+240+200,y1=320;
        while (y1>-20) {
            screenGraphics.fillTriangle(x1, y1, x1, y1+20, x1-200, y1+10);
            screenGraphics.fillRect(x1, y1, 240-x1, 20);
            x1 += 50;
            y1 -= 20;
        }
    }
    /** progress bar with an animated marker */
    public final void drawStar(int value,int max){
        int aj=0,aj2=0,ww=0;
        int w=220;
        int barType=3;
        drawStatBar(10,287,w,max,value,barType);

        if (ResourceTable.npcImages[46] != null) {
            this.drawSprite(screenGraphics, ResourceTable.npcImages[46], ResourceTable.npcModules[46], ResourceTable.npcFrames[46],
                    frameTick % 6 / 3, 10 + value * w / max, 291 + frameTick % 4 / 2, 0);
        }
        frameTick++;
    }
    /**
     * Lays out the help text for the paged help screen.
     */
    public final void help(){
        String[] doc = loadDoc("help");
        layoutText(doc[0],lineWidth,1);

    }
    public final void about(){
        String[] doc = loadDoc("about");
        layoutText(doc[0],lineWidth,1);

    }

    /** draws the centred menu, highlighting the selected entry */
    public final void drawMenu(int x, int y, int interval) {
        int halfWidth = 0;
        for (int i = 0; i < menuLabels.length; i++) {
            halfWidth = Math.max(halfWidth, menuLabels[i].length());
        }
        halfWidth = (halfWidth * cjkCharWidth >> 1) + 5 + 5;

        for (int i = 0; i < menuLabels.length; i++) {
            drawPanel(i == selectedIndex, x - halfWidth, y + interval * i, halfWidth << 1, 26);
            if (i == selectedIndex) screenGraphics.setColor(16777215);
            else screenGraphics.setColor(9744052);
            drawStringAt(screenGraphics, menuLabels[i], x, y + 4 + interval * i, 17);
        }
    }

    // ---- experience / reward / update ----

    private int nextExp(int level) {
        return level * level * 30;
    }

    /**
     * Victory pages driven by subState: 0 announces the win and returns held items to the bag; 1
     * hands out loot one entry per step, then experience; 2 shows experience and levels; 3 shows a
     * hero's raised attributes and skill; 4 adds a captured pet. A step advances only on frames
     * where scrollOff is 0.
     */
    private void showExp() {
        if (subState == 0) {
            if (stepIndex == 0) {
                showMessage("\u6218\u6597\u80dc\u5229", 2);
                stepIndex = 1;
                for (int i = 0; i < party.length; i++) {
                    // A member holding an item id gives it back to the bag.
                    if (party[i].itemId != -1) {
                        addItemToBag(party[i].itemId, 1);
                    }
                }
            }
            if (scrollOff == 0) {
                nextState();
                showItem();
            }
        }
        else if (subState == 1) {
            // Each loot entry is handed out on its own step, so its message shows before the next.
            if (stepIndex < loot.length) {
                if (scrollOff == 0) {
                    acquireItem(loot[stepIndex][0], loot[stepIndex][1]);
                    stepIndex++;
                }
            }
            else if (stepIndex == loot.length) {
                if (scrollOff == 0) {
                    leveledUp = exp();
                    stepIndex++;
                }
            }
            else {
                if (scrollOff == 0) {
                    // A gainExp reward without a level up closes at once; otherwise the experience
                    // page follows.
                    if (openLevel == 1) {
                        if (leveledUp) {
                            nextState();
                        } else {
                            closeBattle();
                        }
                    } else {
                        nextState();
                    }
                }
            }
        }
        else if (subState == 2) {
            drawPanel(false, 0, 0, 240, 320);
            byte row = 0;
            for (byte slot = 0; slot < party.length; slot++) {
                if (party[slot] == null || party[slot].status == -1) continue;
                drawHead(false, 60, 8, 10, slot, row);
                drawOutlinedText(1, party[slot].name, 64, 17 + row * 60, 20);
                if (party[slot].expGain > 0) {
                    drawOutlinedText(0, "+" + party[slot].expGain, 162, 17 + row * 60, 17);
                }
                // A raised level blinks for 15 frames, then stays shown.
                if (party[slot].level < party[slot].stats[17]) {
                    if (actionDelay < 15) {
                        if (actionDelay % 2 == 0) {
                            drawNumber(party[slot].stats[17], 64, 40 + row * 60, 0, 2);
                        }
                    } else {
                        drawNumber(party[slot].stats[17], 64, 40 + row * 60, 0, 2);
                    }
                } else {
                    drawNumber(party[slot].level, 64, 40 + row * 60, 0, 2);
                }
                drawOutlinedText(0, "\u7ea7", 93, 37 + row * 60, 20);
                drawStatBar(120, 40 + row * 60, 60,
                        nextExp(party[slot].stats[17]), party[slot].stats[22], 3);
                party[slot].advanceFrame();
                row++;
            }
            if (actionDelay > 15) {
                drawPressToContinue();
            }
            // A longer frame delay while this page is up.
            MainCanvas.setSleep(80);
        }
        else if (subState == 3) {
            if (images[1] == null)
                images[1] = canvas.loadImage("/data/ui/up.png");
            drawPanel(false, 0, 0, 240, 320);
            drawHead(false, 0, 8, 10, stepIndex, 0);
            drawPanel(false, 66, 140);
            drawPanel(false, 231, 41);
            screenGraphics.setColor(16777157);
            if (party[stepIndex].stats[17] > party[stepIndex].level) {
                drawOutlinedText(1, party[stepIndex].name + "\u5c5e\u6027\u63d0\u5347", 119, 20, 17);
                panelX = 50;
                panelY = 105;
                int gg = 0;
                for (byte attr = 0; attr < baseAttributeNames.length; attr++) {
                    drawOutlinedText(1, baseAttributeNames[attr], panelX, panelY + attr * 25, 20);
                    screenGraphics.drawImage(images[1], panelX + 57 + 15, panelY + 1 + attr * 25, 20);
                    drawNumber(party[stepIndex].levelGain[attr], panelX + 55 + 15, panelY + 2 + attr * 25, 1, 2);
                    drawNumber(party[stepIndex].stats[attributeIndices[attr]], panelX + 100 + 20, panelY + 2 + attr * 25, 1, 1);
                }
            }
            if (party[stepIndex].stats[17] > party[stepIndex].level) {
                String skillText = "";
                // Skills come at odd levels; no skill at that level draws nothing more this frame.
                if (party[stepIndex].stats[17] % 2 == 1) {
                    if (party[stepIndex].getNewSkillLevel() == -1) return;
                    if (party[stepIndex].getNewSkillLevel() == 0) {
                        skillText = getSkillName(party[stepIndex].getNewSkill())
                                + "\u5347\u5230" + (party[stepIndex].getNewSkillLevel() + 1) + "\u7ea7";
                    } else {
                        skillText = "\u5b66\u4f1a" + getSkillName(party[stepIndex].getNewSkill());
                    }
                }
                drawOutlinedText(1, skillText, 120, 253, 17);
            }
            drawPressToContinue();
        }
        else if (subState == 4) {
            // The captured pet joins the party only if slot 2 is free.
            if (addProgress != -1) {
                togglePetInBattle(beasts[addProgress], false);
            }
            nextState();
        }
        actionDelay++;
    }

    /** blinking "press 5 to continue" hint */
    private void drawPressToContinue() {
        // Shown in 4 of every 6 frames.
        if (actionDelay % 6 < 4) {
            screenGraphics.setColor(16777157);
            drawStringAt(screenGraphics, "\u63095\u952e\u7ee7\u7eed", 120, 315, 33);
        }
    }

    /**
     * Victory keys: after 15 frames the experience page moves on to the first hero who leveled;
     * each confirm on the attribute page moves to the next.
     */
    private void handleVictoryKey() {
        if (subState == 0) {
            return;
        }
        if (subState == 1) {
            return;
        }
        if (subState == 2) {
            if (isConfirmKey() && actionDelay > 15) {
                nextState();
                stepIndex = -1;
                nextLeveledHero();
                return;
            }
        } else if (subState == 3 && isConfirmKey()) {
            nextLeveledHero();
        }
    }

    /**
     * Level-up pages (phase -16) for each member, starting with the first present one.
     */
    public final void startLevelUp() {
        stepIndex = -1;
        phase = -16;
        showNextLevelUp();
    }

    /**
     * Makes the stored level match stats[17] for every member once all pages are shown.
     */
    public final void syncLevels() {
        for (int i = 0; i < party.length; i++) {
            party[i].level = (byte) party[i].stats[17];
        }
    }

    /**
     * Level-up page of member stepIndex with the learnt-skill text; it moves on by itself after 20
     * frames.
     */
    private void drawLevelUp() {
        drawPanel(false, 0, 0, 240, 320);
        drawHead(false, 0, 8, 10, stepIndex, 0);
        drawBar(3, 250, 233, 65);
        drawPanel(false, -3, 95, 246, 110);
        screenGraphics.setColor(16777215);
        drawStringAt(screenGraphics, party[stepIndex].name + "\u5347\u5230\u4e86"
                        + party[stepIndex].stats[17] + "\u7ea7",
                64, 20, 20);
        drawTextPage(lineMarginX, 110, 10);
        levelUpDelay--;
        if (levelUpDelay <= 0) {
            showNextLevelUp();
        }
    }

    private void handleLevelUpKey() {
        // Confirm only works once the countdown ran out.
        if (isConfirmKey() && levelUpDelay == 0) {
            showNextLevelUp();
        }
    }

    /**
     * Next member present; after the last, levels are synced and ShopMenu (phase 120) takes over.
     * Heroes list the skills learnt at each odd level between old and new level, e.g. level 3 to 6
     * checks level 5.
     */
    public final void showNextLevelUp() {
        levelUpDelay = 20;
        stepIndex++;
        while (stepIndex < party.length && party[stepIndex].status == -1) {
            stepIndex++;
        }
        if (stepIndex >= party.length) {
            syncLevels();
            repaintFlag = 1;
            phase = 120;
            return;
        }
        sysLog = new StringBuffer();
        if (party[stepIndex].kind == 0) {
            for (int i = party[stepIndex].level + 1; i <= party[stepIndex].stats[17]; i++) {
                if (i % 2 != 1) continue;
                byte skillId = party[stepIndex].getSkillLearntAt(i);
                if (skillId == -1) continue;
                byte skillLevel = party[stepIndex].getSkillLevelAt(i);
                String skillName = getSkillName(skillId);
                party[stepIndex].learnSkill(skillId, skillLevel);
                if (skillLevel == 0) {
                    sysLog.append("#\u4e2d\u5b66\u4f1a" + skillName + "#\u56de");
                } else {
                    sysLog.append("#\u4e2d" + skillName + "\u5347\u5230" + (skillLevel + 1) + "\u7ea7#\u56de");
                }
            }
        }
        // The trailing space keeps the buffer non-empty, so the text is always laid out.
        sysLog.append(" ");
        if (sysLog.length() > 0) {
            layoutText(sysLog.toString(), lineWidth, 0);
        }
    }

    /**
     * Grants amount experience without a fight: victory starts at step 1 with no loot, so the
     * first step goes straight to experience.
     */
    public final void gainExp(int amount) {
        scrollOff = 0;
        openLevel = 1;
        mainType = amount;
        leveledUp = false;
        loot = new byte[0][];
        battleMode = -1;
        setPhase(-15);
        subState = 1;
    }

    /**
     * Row of the victory list: panel band, frame and portrait, spacing pixels per row.
     */
    private void drawHead(boolean highlight, int spacing, int y, int x, int slot, int row) {
        int offsetY = row * spacing;
        drawPanel(highlight, offsetY, 41);
        drawCityPanel(highlight, offsetY + 6);
        drawCharacterIcon(party[slot].spriteId, x, y + offsetY + 6, false);
    }

    /**
     * Next victory page with its counters reset.
     */
    private void nextState() {
        subState++;
        actionDelay = 0;
        stepIndex = 0;
        repaintFlag = 1;
    }

    /**
     * Experience for one member: none from level 40; flat in a battleMode -1 fight; otherwise
     * reduced by levels above the zone's average guard level. With base 100 and zone 10, level 12
     * gets 80 and level 17 (difference over 5 counts as 7) gets 30.
     */
    private int getExp(int slot, int baseExp) {
        if (party[slot].stats[17] >= 40) return 0;
        if (battleMode == -1) return baseExp;
        // The shift binds after the addition: the average of the two guard levels, or 1 without a
        // guard range.
        int e = mapScene.guardRange == null ? 1 : mapScene.guardRange[0] + mapScene.guardRange[1] >> 1;
        int w = party[slot].stats[17] - e;
        if (w > 5) w = 7;
        else if (w < 0) w = 0;
        w = baseExp * (10 - w) / 10;
        return w;
    }

    /**
     * Sums the experience of the present enemies, doubled for tier 4 and doubled again when
     * ShopMenu has unlocked 2, or takes the fixed gainExp amount; marks new monsters; gives each
     * living fighter its share. Returns whether any living member reached its next level.
     */
    private boolean exp() {
        int exp = 0;
        newMonsterFound = false;
        if (openLevel == 0) {
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i].status != -1) {
                    if (enemies[i].stats[13] == 4) exp += ResourceTable.expTable[enemies[i].stats[17]] * 2;
                    else exp += ResourceTable.expTable[enemies[i].stats[17]];
                    if (discovered[enemies[i].spriteId] == 0) {
                        newMonsterFound = true;
                        discovered[enemies[i].spriteId] = 1;
                    }
                }
            }
            if (shopMenu.isUnlocked(2)) exp *= 2;
        } else {
            exp = mainType;
            showMessage("\u83b7\u5f97\u7ecf\u9a8c#2" + exp, 2);
        }
        for (int i = 0; i < party.length; i++) {
            // Members out of the fight or fallen get nothing.
            if (party[i].inParty != 1 || !party[i].isAlive()) party[i].expGain = 0;
            else party[i].expGain = getExp(i, exp);
        }
        boolean anyLevelUp = false;
        for (byte i = 0; i < party.length; i++) {
            party[i].level = (byte)party[i].stats[17];
            if (party[i].isAlive()) {
                // Attributes are remembered before adding experience so the level-up page can show
                // the gain.
                party[i].rememberAttributes();
                party[i].addExp(party[i].expGain);
                if (party[i].stats[22] >= party[i].getExpNeeded()) {
                    anyLevelUp = true;
                }
            }
        }
        return anyLevelUp;
    }

    /**
     * Moves to the next living hero whose levelUp raised the level; after the last one the victory
     * goes to step 4.
     */
    private void nextLeveledHero() {
        stepIndex++;
        loot = new byte[1][];
        while (stepIndex < party.length) {
            if (party[stepIndex] != null && party[stepIndex].isAlive()
                    && party[stepIndex].kind == 0) {
                party[stepIndex].levelUp();
                if (party[stepIndex].level < party[stepIndex].stats[17]) break;
            }
            stepIndex++;
        }
        if (stepIndex >= party.length) {
            nextState();
            stepIndex = -1;
        }
    }

    /**
     * Leaves a finished fight for the map: reports a new catalog entry once, removes the guard
     * after a won random battle, frees battle data and reloads map graphics; phase -11 then
     * rebuilds the back buffer.
     */
    public final void closeBattle() {
        if (newMonsterFound) {
            showMessage("#\u4e2d\u53d1\u73b0\u4e86\u65b0\u7684\u5996\u517d#\u56de#\u4e2d\u5996\u517d\u56fe\u9274\u66f4\u65b0\u5566#\u56de", 0);
            newMonsterFound = false; // shown once: leaving the arena's setup comes here too
        }
        if (battleMode == 1) {
            // A random battle that was not won keeps its guard, which waits 50 frames.
            if (exitOption == 1) {
                mapScene.removeGuard();
            } else {
                mapScene.textDelay = 50;
            }
        }
        enemies = null;
        activeCreature = null;
        cursorLabels = null;
        exitOption = 0;
        selectedIndex = -1;
        MapScene.sceneState = 0;
        loadAllMonsters();
        System.gc();
        mapScene.loadModule();
        mapScene.loadMapSprites();
        phase = -11;
        canvas.frameDelay = 60;
    }


	/**
	 * Frees battle sprites and the background; effect and target lists go with them.
	 */
	private void releaseBattleResources() {
		this.combatBgImage = null;
		this.resetActionDelay();
		unloadSprite(88);
		unloadSprite(89);
		unloadSprite(90);
		unloadSprite(91);
		unloadSprite(71);
		unloadSprite(72);
		this.castAnimation = null;
		this.enemySprites = null;
		this.effectSprites = null;
		this.reserveUnits = null;
	}

	private void setBattleBgName() {
		// Battle background per map module: module 4 uses bg2.png, module 7 bg1.png, the rest
		// bg0.png.
		final byte[] backgroundID = { 0, 0, 0, 0, 2, 0, 0, 1, 0, 0 };
		String name = "/data/battle/bg" + backgroundID[this.mapScene.currentModule] + ".png";
		combatBgImage = canvas.loadImage(name);
	}

	/**
	 * Continue: loads ShopMenu pets, bag, pets and heroes from the store, then the common resource
	 * load, whose init steps find filled records and keep them.
	 */
	public final void reloadData() {
		this.shopMenu.loadPets();
		loadMonsterTable();
		loadData(0);
		loadData(1);
		loadResources();
	}

	/**
	 * Monster name by id.
	 */
	public final String getName(int i) {
		return (sysStateDescribes[i]);
	}

	public final boolean isPetNumFull() {
		if (petCount >= captureLimit) {
			this.showMessage("炼妖壶已满，不能再增加妖兽", 0);
			return true;
		}
		return false;
	}

	/**
	 * Adds a pet of id, level and tier when there is room, with a message; -1 when full.
	 */
	public final byte catchPet(int id, int lv, int tier) {
		if (isPetNumFull()) {
			return -1;
		}
		String name = "获得妖兽#2" + getName(id);
		this.showMessage(name, 0);
		addPet(id, lv, tier);
		return 1;
	}

	/**
	 * 增加队员
	 */
	private void addPet(int id, int lv, int tier) {
		// The new pet takes the next packed slot and joins the fight only if slot 2 is free.
		Creature pet = new Creature();
		pet.setID(id, lv, tier, 1);

		beasts[petCount++] = pet;

		this.togglePetInBattle(pet, false);
	}

	/**
	 * 克隆
	 */
	public final Creature clone(Creature old) {
		// Deep copy through writePlayer and readPlayer, so arrays of the copy are separate.
		Creature copy = new Creature();
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		this.writePlayer(os, old);
		byte[] data = os.toByteArray();
		ByteArrayInputStream is = new ByteArrayInputStream(data);
		readPlayer(is, copy);
		return copy;
	}

	/**
	 * Keeps a copy of a captured monster: message with tier and arena points (tier 3 gives 5,
	 * others tier + 1).
	 */
	private byte bonusPet(Creature oldPlayer) {
		Creature newPlayer = null;
		if (isPetNumFull()) {
			return -1;
		} else {
			newPlayer = clone(oldPlayer);
			newPlayer.status = 0;
			addBonusPet(newPlayer);
			this.arenaScreen.computeBonus(newPlayer.stats[13]);
			String message;
			String[] tierNames = { "#6怪#0", "#3妖#0", "#4魔#0", "#5仙#0" };
			message = "获得" + tierNames[newPlayer.stats[13]] + "档次妖兽#2" + newPlayer.name + "#0,获得积分:"
					+ ((newPlayer.stats[13] == 3) ? 5 : newPlayer.stats[13] + 1);
			showMessage(message, 0);
		}
		return 1;
	}

	/**
	 * 增加队员
	 */
	private void addBonusPet(Creature pet) {
		// addProgress remembers the slot so victory step 4 can put the pet in the party.
		this.addProgress = petCount;

		beasts[petCount] = pet;
		// The copy now belongs to the player side (stats[23] 1).
		beasts[petCount].stats[23] = 1;
		beasts[petCount].facing = 0;
		petCount++;
	}

	/**
	 * Starts the load of a fight: phase -30 shows a battle tip, and the next update runs
	 * initBattle.
	 */
	public final void enterBattle() {
		this.exitOption = 0;
		this.charge = 0;
		this.mapTimer = 0;
		this.subState = 0;
		this.returnPhase = 0;
		MapScene.sceneState = 15;
		this.cursorState = 0;
		canvas.textLines = canvas.wrapText(pick("battletips"), 208);
		System.gc();// 回收垃圾
		phase = -30;

		this.actionDelay = 0;
	}

	/**
	 * Cycles through the lines of a text file: optionIndex is advanced before reading, so with
	 * three lines calls return 1, 2, 0, 1 and so on.
	 */
	public final String pick(String path) {
		String[] entries = loadDoc(path);
		this.optionIndex++;
		this.optionIndex %= entries.length;
		return entries[optionIndex];
	}

	/**
	 * Back to the map from a menu: quest texts dropped, canvas state 30, phase -10.
	 */
	public final void finishLeaving() {
		ResourceTable.mainQuests = null;
		this.clearTextLines();
		this.canvas.state = 30;
		phase = -10;
		if (MapScene.sceneState == 99) {
			MapScene.sceneState = 0;
		}
	}

	/**
	 * Back to the map after a fight or a map page. Coming from phase -11 restarts the map's music;
	 * otherwise the stored back track resumes.
	 */
	public final void returnToMap() {
		ResourceTable.mainQuests = null;
		releaseBattleResources();
		mapScene.loadMapSprites();
		this.clearBattleState();
		this.cursorState = 0;
		canvas.sound.resumeBackTrack = true;
		if (phase == -11) {
			this.mapScene.playMapMusic();
		} else {
			canvas.sendSound(this.canvas.sound.backTrack);
		}
		this.canvas.state = 30;
		phase = -10;
		actionKey = -10;
		this.mapScene.drawn = 0;
	}

	/**
	 * Clears the battle leftovers; mapScene must already exist.
	 */
	private void clearBattleState() {
		this.catalogReady = false;
		this.lastEvent = 0;
		this.mapScene.guardIndex = -1;
		MapScene.sceneState = 0;
		exitOption = 0;
		charge = 0;
		mapTimer = 0;
		subState = 0;
		returnPhase = 0;
		this.clearTextLines();
	}

	/**
	 * Creature layout: skills[0], skills[1], tag, kind, inParty, spriteId, status, then the stats
	 * as bytes; readPlayer reads it back in the same order.
	 */
	public final void writePlayer(ByteArrayOutputStream dos, Creature player) {
		try {
			for (int i = 0; i < 2; i++)
				dos.write(player.skills[i]);
			dos.write(player.tag);
			dos.write(player.kind);
			dos.write(player.inParty);
			dos.write(player.spriteId);
			dos.write(player.status);
			dos.write(shortsToBytes(player.stats));
			return;
		} catch (Exception _ex) {
			return;
		}
	}

	/**
	 * Reads into the arrays the Creature already owns, so their sizes must match the written ones;
	 * stats are read as 86 bytes, then recalculated.
	 */
	public final void readPlayer(ByteArrayInputStream dis, Creature player) {
		try {
			for (int i = 0; i < 2; i++)
				dis.read(player.skills[i]);

			dis.read(player.tag);
			player.kind = (byte) dis.read();
			player.inParty = (byte) dis.read();
			player.spriteId = (byte) dis.read();
			player.status = (byte) dis.read();
			byte[] data = new byte[86];
			dis.read(data);
			player.stats = bytesToShorts(data);
			player.recalcStats();
			return;
		} catch (Exception _ex) {
		}
	}

	/**
	 * Entry idx of the 2.dat resource file.
	 */
	public final byte[] loadDat(int idx) {
		return loadResourceEntry("2.dat", idx);
	}

	public final void drawCityPanel(boolean highlight, int offsetY) {
		drawSprite(87, 4, 8, 6 + offsetY, 0);

	}

	/**
	 * Full-width band at offsetY: dark frame, light top line and body; fillInterior adds a yellow
	 * outline.
	 */
	public final void drawPanel(boolean fillInterior, int offsetY, int height) {
		// draw panel background and borders
		screenGraphics.setColor(0x082303);
		screenGraphics.fillRect(3, 14 + offsetY, 234, height + 4);
		screenGraphics.setColor(0x74C7A9);
		screenGraphics.fillRect(4, 15 + offsetY, 232, 1);
		screenGraphics.setColor(0x50756E);
		screenGraphics.fillRect(4, 16 + offsetY, 232, height);
		if (fillInterior) {
			screenGraphics.setColor(0xFFDF57);
			screenGraphics.drawRect(3, 14 + offsetY, 234, height + 3);
		}
	}

	/**
	 * Map name banner: steps 1..5 open the bar from a thin line to 40 pixels high, 6..19 show the
	 * name, 20..24 close it, and from 25 the banner is off. Each row is {x, y, width, height}.
	 */
	public final void animateCityName() {
		if (this.cityTextAnimation > 0 && this.phase == -10 && this.mapNames != null) {
			final int showFrames[][] = { {}, // step 0: unused
					{ 0, 159, 60, 2 }, { 0, 159, 60, 2 }, { 0, 159, 120, 2 }, { 0, 158, 240, 4 },
					{ 0, 152, 240, 20 }, { 0, 144, 240, 40 } };
			final int hideFrames[][] = { { 0, 144, 240, 40 }, { 0, 152, 240, 25 }, { 0, 158, 240, 4 },
					{ 120, 159, 120, 2 }, { 180, 159, 60, 2 } };

			if (this.cityTextAnimation < 6) // open the bar
			{
				drawBar(showFrames[this.cityTextAnimation][0], showFrames[this.cityTextAnimation][1],
						showFrames[this.cityTextAnimation][2], showFrames[this.cityTextAnimation][3]);
			} else if (this.cityTextAnimation >= 20) // close the bar
			{
				drawBar(hideFrames[cityTextAnimation - 20][0], hideFrames[cityTextAnimation - 20][1],
						hideFrames[cityTextAnimation - 20][2], hideFrames[cityTextAnimation - 20][3]);
			} else {
				drawBar(showFrames[6][0], showFrames[6][1], showFrames[6][2], showFrames[6][3]);
				drawBorderedText(0x1C4355, 0xC6F6D2, this.mapNames[this.mapScene.currentMap], 120, 152,
						Graphics.TOP | Graphics.HCENTER);
			}
			this.cityTextAnimation++;
		}
		if (this.cityTextAnimation >= 25) {
			this.cityTextAnimation = 0;
		}
	}

	// 读取相关文本方法，将文本存储到互相对应的数组中
	public final void loadAllData() {
		loadTexts();
		byte[] data = loadDat(4);
		// 初始位置
		readPos = 2;
		animInstructions = readByteCube(data);
		data = loadDat(5);
		// 初始位置
		readPos = 2;
		ResourceTable.eventTable = readByteMatrix(data);
		ResourceTable.levelStats = readShortMatrix(data);
		ResourceTable.messages = readStringArray(data);
		ResourceTable.skillTexts = readStringArray(data);
		ResourceTable.manaCosts = readShortMatrix(data);
		data = loadDat(6);
		readPos = 2;
		ResourceTable.expTable = readByteArray(data);
		ResourceTable.itemCategories = readByteArray(data);
		ResourceTable.itemIconFrames = readByteArray(data);
		ResourceTable.itemValues = readShortArray(data);
		ResourceTable.equipmentStats = readByteMatrix(data);
		ResourceTable.itemNames = readStringArray(data);
		ResourceTable.itemDescriptions = readStringArray(data);
		infoTexts = readStringArray(data);
		descList = readStringArray(data);
		data = loadDat(7);
		readPos = 2;
		ResourceTable.indexTable = readShortArray(data);
		ResourceTable.flags = readByteArray(data);
		ResourceTable.actionTable = readByteMatrix(data);
		data = loadDat(8);
		readPos = 2;
		ResourceTable.menuTitles = readStringArray(data);
		ResourceTable.menuEntries = readStringMatrix(data);
		ResourceTable.bagTabs = readStringArray(data);
		ResourceTable.itemDescs = readStringArray(data);
		data = loadDat(9);
		// 初始位置
		readPos = 2;
		ResourceTable.regionNames = readStringArray(data);
		ResourceTable.characterNames = readStringArray(data);
		ResourceTable.portraitOffsets = readByteMatrix(data);
		data = loadDat(10);
		// 初始位置
		readPos = 2;
		ResourceTable.mainQuests = readStringMatrix(data);
		ResourceTable.allSideQuests = readStringMatrix(data);
		data = loadDat(11);
		// 初始位置
		readPos = 2;
		elementPairs = readByteMatrix(data);
		shopStock = readByteMatrix(data);
		shopNames = readStringArray(data);
		shopTabItems = readByteMatrix(data);
		data = loadDat(13);
		// 初始位置
		readPos = 2;
		ResourceTable.nameTable = readStringArray(data);
		ResourceTable.descTable = readStringArray(data);
		ResourceTable.timerTable = readByteArray(data);
		data = loadDat(3);
		// 初始位置
		readPos = 2;
		cityRoutes = readByteMatrix(data);
		cityPos = readByteMatrix(data);
		shopMenu = new ShopMenu(this);
		shopMenu.loadPets();
		mapNames = loadDoc("cityname");
		sysStateDescribes = loadDoc("monname");
	}

	/**
	 * Bottom-left soft-key image.
	 */
	public final void drawTopBar() {
		screenGraphics.drawImage(buttonImages[0], 0, 320, Graphics.BOTTOM | Graphics.LEFT);
	}

	/**
	 * Bottom-right soft-key image.
	 */
	public final void drawSideBar() {
		screenGraphics.drawImage(buttonImages[1], 240, 320, Graphics.RIGHT | Graphics.BOTTOM);
	}

	/**
	 * Box of a city on the world map: filled darker with a light outline, yellow when selected.
	 */
	private void drawSelectBox(boolean isSelect, int pointX, int pointY, int w, int h) {
		if (isSelect) {
			screenGraphics.setColor(0x644605);
		} else {
			screenGraphics.setColor(0x1E525C);
		}
		screenGraphics.fillRect(pointX - 1, pointY - 1, w + 2, h + 2);
		if (isSelect) {
			screenGraphics.setColor(0xFFDE00);
		} else {
			screenGraphics.setColor(0x9AFFFD);
		}
		screenGraphics.drawRect(pointX, pointY, w, h);
	}

	/**
	 * Player marker centred on a box.
	 */
	private void drawHead(int pointX, int pointY, int w, int h) {
		if (images[0] == null) {
			images[0] = canvas.loadImage("/data/ui/head.png");
		}
		screenGraphics.drawImage(images[0], pointX + (w >> 1), pointY + (h >> 1), Graphics.HCENTER | Graphics.VCENTER);
	}

	/**
	 * World map (phase -12): region and map name in the header, then the cities of the region,
	 * scrolled so the highlighted one eases toward the middle. Outside any region only an
	 * unknown-area text is shown.
	 */
	private void drawMap() {
		canvas.drawFrame();
		canvas.drawPanel(0, 0, 240, 27 + 3);
		canvas.drawPanel(0, 27, 240, 272);
		drawSprite(87, 0, 120, 160, 0);
		drawSideBar();

		screenGraphics.setColor(0xFFFFC5);
		if (this.selectedCity == -1) {
			drawStringAt(screenGraphics, "未知区域", 120, 150, Graphics.TOP | Graphics.HCENTER);
			return;
		} else if (selectedCity != -1) {
			drawStringAt(screenGraphics, ResourceTable.regionNames[this.selectedCity] + " - " + this.mapNames[this.symbolIndex],
					120, 5, Graphics.HCENTER | Graphics.TOP);
		}
		screenGraphics.setClip(3, 31, 234, 264);
		int value;
		byte cityWidth = 12;
		byte cityHeight = 6;
		// 计算偏移量
		short target = (short) (120 - cityPos[this.symbolIndex][0] * cityWidth - 25);
		this.cityTransitX = (short) approach(this.cityTransitX, target, 20);
		target = (short) (this.mapHeight / 2 - cityPos[this.symbolIndex][1] * cityHeight - 25);
		this.cityTransitY = (short) approach(this.cityTransitY, target, 15);
		for (byte i = 0; i < cityRoutes[this.selectedCity].length; i++) {
			value = cityRoutes[this.selectedCity][i];
			if (cityPos[value].length > 0) {
				drawCity(false, cityWidth, cityHeight, (byte) 5, value);
			}
		}
		drawCity(true, cityWidth, cityHeight, (byte) 5, this.symbolIndex);

		resetClip();

		this.showCenteredBanner("按2,4,6,8键移动地图");

	}

	/**
	 * City box 6 * cityWidth by 6 * cityHeight (72 by 36) with its name in lines of charsPerRow
	 * characters, 16 pixels apart; e.g. characters 5..9 go on the second line.
	 */
	private void drawCity(boolean isCheck, byte cityWidth, byte cityHeight, byte charsPerRow, int value) {
		byte nameLength;
		drawSelectBox(isCheck, cityPos[value][0] * cityWidth - 1 + this.cityTransitX,
				cityPos[value][1] * cityHeight - 1 + this.cityTransitY, (cityWidth << 1) + (cityWidth << 2),
				(cityHeight << 1) + (cityHeight << 2));
		nameLength = (byte) mapNames[value].length();
		// 城市名按每行 charsPerRow 个字分行显示
		for (byte k = 0; k < nameLength; k += charsPerRow) {
			drawStringAt(screenGraphics, mapNames[value].substring(k, Math.min(nameLength, k + charsPerRow)),
					cityPos[value][0] * cityWidth + 3 * cityWidth + this.cityTransitX,
					cityPos[value][1] * cityHeight + this.cityTransitY + ((k << 4) / (charsPerRow)),
					Graphics.TOP | Graphics.HCENTER);
		}

		// The marker over the current map blinks, shown 5 of every 7 frames.
		if (isCheck && frameTick % 7 < 5) {
			drawHead(cityPos[this.mapScene.currentMap][0] * cityWidth - 1 + this.cityTransitX,
					cityPos[this.mapScene.currentMap][1] * cityHeight - 1 + this.cityTransitY,
					(cityWidth << 1) + (cityWidth << 2), (cityHeight << 1) + (cityHeight << 2));
		}
	}

	/**
	 * World map input: the right soft key or key 0 leaves, directions jump to the neighbour stored
	 * in cityPos[..][2..5] when there is one.
	 */
	public final void handleNavKey() {
		this.clearInputFlags();
		if (isRightSoftKey()) {
			if (actionKey == -10) {
				returnToMap();
			} else {
				closeShop();
			}
			return;
		}
		if (this.keyState == 48) {
			this.returnToMap();
			return;
		}

		final byte direction[] = { -1, -2, -3, -4 };
		for (byte i = 0; i < direction.length; i++) {
			if (this.keyState == direction[i]
					&& (this.cityPos[this.symbolIndex].length >= 6 && this.cityPos[this.symbolIndex][i + 2] != -1)) {
				this.symbolIndex = this.cityPos[this.symbolIndex][i + 2];
				return;
			}
		}
	}

	/**
	 * Opens the world map on the region of the current map; the scroll starts from a 5-pixel
	 * scale, and drawMap eases it to the 12-pixel one.
	 */
	public final void enterMap(boolean saveValue) {
		if (saveValue) {
			this.saveCursor();
		}
		actionKey = phase;
		phase = -12;
		this.selectedCity = -1;
		this.symbolIndex = 0;
		for (byte i = 0; i < cityRoutes.length; i++) {
			byte v = 0;
			while (v < cityRoutes[i].length) {
				if (this.mapScene.currentMap == cityRoutes[i][v]) {
					this.selectedCity = i;

					this.symbolIndex = this.mapScene.currentMap;
					byte cityWidth = 5;
					byte cityHeight = 5;
					// 计算偏移量
					this.cityTransitX = (short) (120 - cityPos[this.symbolIndex][0] * cityWidth - 15);
					this.cityTransitY = (short) (this.mapHeight - cityPos[this.symbolIndex][1] * cityHeight - 15);
					break;
				}
				v++;
			}
		}
	}

	/**
	 * Keys -5, -6 and 53 (the 5 key) confirm.
	 */
	public final boolean isConfirmKey() {
		if (this.keyState != -6 && this.keyState != 53 && this.keyState != -5) {
			return false;
		}
		return true;
	}

	public final boolean isRightSoftKey() {
		if (this.keyState == -7) {
			return true;
		}
		return false;
	}

	/**
	 * One battle frame: background, screen effects, then the two sides (the acting side drawn
	 * first so the other side is in front; player side first when no one acts), effects and hit
	 * numbers, and the next animation frame of every unit.
	 */
	public final void renderFrame() {
		updateCostFlag();
		drawBackground();
		tickBlackout();
		tickFade();
		tickDelay();
		if (this.activeCreature == null) {
			drawEnemies();
			drawAllies();
		} else {
			if (this.activeCreature.stats[23] == 1) {
				drawEnemies();
				drawAllies();
			} else {
				drawAllies();
				drawEnemies();
			}
		}
		updateActionEffects();
		updateEffects();
		this.resetClip();
		advanceAllFrames();
	}

	public final void tickDelay() {
		this.actionDelay++; // update count
		if (this.actionDelay > 10000) {
			this.actionDelay = 0;
		}
	}

	// starts a screen effect of a battle rule for frames frames: 1 flash, 3 shake, 4 blackout
	public final void setEffectTimer(int type, int frames) {
		if (type == 1) {
			flashTimer = (byte) frames;
		} else if (type == 3) {
			shakeTimer = (byte) frames;
		} else if (type == 4) {
			blackoutTimer = (byte) frames;
		}
	}

	private void tickShake() {
		resetTranslate();
		if (shakeTimer >= 0) {
			// Random jitter of up to 3 pixels each way on both axes.
			screenGraphics.translate(random(7) - 3, random(7) - 3);
			shakeTimer--;
		}
	}

	// the background goes dark behind the units
	private void tickBlackout() {
		if (blackoutTimer >= 0) {
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, 240, 272);
			blackoutTimer--;
		}
	}

	// the background flashes white every other frame
	private void tickFade() {
		// Counts down each frame and fills only on even values, e.g. 3 fills at 2 and 0.
		if (flashTimer >= 0 && flashTimer-- % 2 == 0) {
			screenGraphics.setColor(16777215);
			screenGraphics.fillRect(0, 0, 240, 272);
		}
	}

	// a hit number rising from x,y by rise pixels a frame and drifting to the side of its unit; value -1 is a miss (set 5) or no effect
	private void spawnEffect(int value, int x, int y, int rise, int set, int side) {
		// Takes the first free entry for 12 frames; with all eight busy the number is not shown.
		for (int i = 0; i < hitNumbers.length; i++) {
			short[] h = hitNumbers[i];
			if (h[3] <= 0) {
				h[0] = (short) value;
				h[1] = (short) x;
				h[2] = (short) y;
				h[3] = 12;
				h[4] = (short) set;
				h[5] = (short) rise;
				h[6] = (short) side;
				return;
			}
		}
	}

	/**
	 * Draws and moves every live hit number; sets 5 and above draw a text, the rest the value in
	 * their colour set. activeEffects counts them so phase 110 can wait.
	 */
	private void updateEffects() {
		activeEffects = 0;
		for (int i = 0; i < hitNumbers.length; i++) {
			short[] h = hitNumbers[i];
			if (h[3] > 0) {
				if (h[4] >= 5) {
					drawOutlinedText(3, h[4] == 5 ? "\u95ea\u907f" : "\u65e0\u6548", h[1], h[2], 33);
				} else {
					drawNumber(h[0], h[1] - 10, h[2], 0, h[4]);
				}
				h[1] += h[6];
				h[2] -= h[5];
				h[3]--;
				activeEffects++;
			}
		}
	}

	public final void drawBackground() {
		screenGraphics.drawImage(combatBgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		drawPanel(false, 0, 272, 240, 48);
	}

	/*
	 * centerX x轴值 y y轴值 max 最大值 value 绘制部分
	 */
	private void drawGauge(int centerX, int y, int max, int value) {
		int inset = 1;// 背景条
		int width = 28;
		int fillWidth = width * value / max;
		int left = centerX - 15;
		// 阴影
		screenGraphics.setColor(0x202020);
		screenGraphics.fillRect(left, y + 1, 30, 2);
		screenGraphics.fillRect(left + inset, y + 0, 28, 4);

		// 上部背景
		screenGraphics.setColor(0x730E1F);
		screenGraphics.fillRect(left + inset, y + 1, 28, 1);

		// 下部背景
		screenGraphics.setColor(0x630112);
		screenGraphics.fillRect(left + inset, y + 2, 28, 1);

		// 上部数值
		screenGraphics.setColor(0xF91A3F);
		screenGraphics.fillRect(left + inset, y + 1, fillWidth, 1);

		// 下部数值
		screenGraphics.setColor(0xB20D29);
		screenGraphics.fillRect(left + inset, y + 2, fillWidth, 1);

	}

	// 角色条
	public final void drawStatBar(int x, int y, int width, int max, int value, int type) {
		if (max == 0) {
			return;
		}
		if (value > max) {
			value = max;
		}
		int fillWidth = width * value / max;
		screenGraphics.setColor(0x335A56);
		screenGraphics.fillRect(x, y, width, 1);// 上面第一条线
		screenGraphics.setColor(0x2C452A);
		screenGraphics.fillRect(x, y + 1, width, 1);
		screenGraphics.setColor(0x2F544A);
		screenGraphics.fillRect(x, y + 7, width, 1);
		screenGraphics.setColor(0x2D413F);
		screenGraphics.fillRect(x, y + 2, width, 5);// 背景长条
		y += 2;

		for (byte j = 0; j < 5; j++) {
			screenGraphics.setColor(roundAniColor[type][j]);
			screenGraphics.fillRect(x, y + j, fillWidth, 1);
		}
		this.drawSprite(87, 22, x, y - 2, 0x00);
		this.drawSprite(87, 22, x + width, y - 2, 0x01);
	}

	/**
	 * Target panel: relation icon, name, level, element, HP bar and status markers of the unit the
	 * action aims at.
	 */
	private void drawUnitInfo() {
		this.drawSprite(71, 0, this.battleX, this.battleY, 0x00);
		this.enemySprites[this.focusIndex].advanceFrame();
		this.drawSprite(enemySprites[this.focusIndex].spriteId,
				ResourceTable.spriteAnims[enemySprites[this.focusIndex].spriteId][enemySprites[this.focusIndex].action][enemySprites[this.focusIndex].frame][0],
				120, 160, enemySprites[this.focusIndex].flipFlag);
		Creature unit = resolveUnit(activeCreature);
		screenGraphics.setColor(elementColors[unit.stats[13]]);
		this.drawStringAt(screenGraphics, unit.name, 2, 0, Graphics.LEFT | Graphics.TOP);
		this.drawStringAt(screenGraphics, unit.stats[17] + "级", 2 + (cjkCharWidth << 2), 0, Graphics.LEFT | Graphics.TOP);
		this.drawStringAt(screenGraphics, elementNameOf(unit), 213, 0, Graphics.LEFT | Graphics.TOP);
		this.panelX = 155;
		this.panelY = 5;
		this.drawStatBar(this.panelX - 18, this.panelY, 50, unit.stats[11], unit.stats[10], 0);
		this.drawUnitMarkers(unit);
	}

	/**
	 * Allies with status -1 are missing and skipped; the orbit and guard effects go behind and in
	 * front of the sprite.
	 */
	private void drawAllies() {
		for (int i = 0; i < party.length; i++) {
			if (party[i].status != -1) {
				party[i].stepAnim();
				drawShadow(party[i]);
				drawEffect(i, false);
				drawSprite(party[i].spriteId,
						ResourceTable.spriteAnims[party[i].spriteId][party[i].animRow][party[i].animCol][0],
						party[i].screenX, party[i].screenY, party[i].facing);
				drawEffect(i, true);
				drawGuard(i);
				if (gaugeSide == 1 && party[i].isAlive()) {
					drawGauge(party[i].screenX, party[i].screenY, party[i].stats[11],
							party[i].stats[10]);
				}
				if (this.isDebugMode) {
					drawDebugInfo(party[i]);
				}
			}
		}
	}

	/**
	 * Shadow ellipse under a targeted unit.
	 */
	private void drawShadow(Creature unit) {
		if (unit.targeted) {
			screenGraphics.setColor(0x222222);
			screenGraphics.fillArc(unit.screenX - 17, unit.screenY - 4, 16 << 1, 3 << 1, 0, 360);
		}
	}

	// 环绕特效：front 为 false 时画在人物后面，为 true 时画在前面
	private void drawEffect(int index, boolean front) {
		// Only the second party member, while targeted and holding status 15, shows the orbiting
		// sprites; the back pass also advances canvas.tick.
		if (index == 1 && party[index].targeted && party[index].getStatus(15) != null) {
			if (!front) {
				drawSprite(88, 62 + canvas.tick % 8 / 4, party[index].screenX, party[index].screenY,
						0);
			}
			if (!front) {
				canvas.tick++;
			}
			byte[][] offsets = this.UNIT_LABEL_OFFSETS;
			for (int j = offsets.length - 1; j >= 0; j--) {
				if (front) {
					if (party[index].screenY <= offsets[j][1]) {
						drawSprite(88, 61, party[index].screenX + offsets[j][0],
								party[index].screenY + offsets[j][1], 0);
					}
				} else if (party[index].screenY > offsets[j][1]) {
					drawSprite(88, 61, party[index].screenX + offsets[j][0],
							party[index].screenY + offsets[j][1], 0);
				}
			}
		}
	}

	/**
	 * Guard animation on the first party member while targeted and holding status 10.
	 */
	private void drawGuard(int index) {
		if (index == 0 && party[index].targeted && party[index].getStatus(10) != null) {
			enemySprites[3].advanceFrame();
			drawSprite(enemySprites[3].spriteId,
					ResourceTable.spriteAnims[enemySprites[3].spriteId][enemySprites[3].action][enemySprites[3].frame][0],
					party[index].screenX, party[index].screenY, 0);
		}
	}

	private void drawEnemies() {
		for (int i = 0; i < enemies.length; i++) {
			if (enemies[i].status != -1) {
				enemies[i].stepAnim();
				drawShadow(enemies[i]);
				drawSprite(enemies[i].spriteId,
						ResourceTable.spriteAnims[enemies[i].spriteId][enemies[i].animRow][enemies[i].animCol][0],
						enemies[i].screenX, enemies[i].screenY, enemies[i].facing);
				if (gaugeSide == -1 && enemies[i].isAlive()) {
					drawGauge(enemies[i].screenX, enemies[i].screenY, enemies[i].stats[11],
							enemies[i].stats[10]);
				}
				if (this.isDebugMode) {
					drawDebugInfo(enemies[i]);
				}
			}
		}
	}

	/**
	 * Next animation frame for every present unit.
	 */
	public final void advanceAllFrames() {
		for (int i = party.length - 1; i >= 0; i--) {
			if (party[i].status != -1) {
				party[i].advanceFrame();
			}
		}
		for (int i = enemies.length - 1; i >= 0; i--) {
			if (enemies[i].status != -1) {
				enemies[i].advanceFrame();
			}
		}
	}


	private void drawDebugInfo(Creature creature) {
		screenGraphics.setColor(16777215);
		drawStringAt(screenGraphics, new StringBuffer().append(creature.status).append("_").append(creature.animRow).toString(),
				creature.posX, creature.posY, 20);
		screenGraphics.setColor(16711680);
		for (int i = 0; i < 2; i++) {
			if (creature.buffs[i][0] > 0) {
				drawStringAt(screenGraphics, new StringBuffer().append(creature.buffs[i][6]).append("").toString(),
						creature.posX + i * 16, creature.posY - 8, 20);
			}
		}
		screenGraphics.setColor(0);
		for (int i = 0; i < 2; i++) {
			if (creature.debuffs[i][0] > 0) {
				drawStringAt(screenGraphics, new StringBuffer().append(creature.debuffs[i][6]).append("").toString(),
						creature.posX + i * 16, creature.posY - 16, 20);
			}
		}
	}

	/**
	 * Cast sprite 15 pixels beside the active unit on the side it faces, flipped to face it.
	 */
	public final void showCastEffect() {
		castAnimation.advanceFrame();
		drawSprite(castAnimation.spriteId,
				ResourceTable.spriteAnims[castAnimation.spriteId][castAnimation.action][castAnimation.frame][0],
				activeCreature.posX + (activeCreature.facing == 0 ? -15 : 15), activeCreature.posY - 25,
				activeCreature.facing ^ 1);
	}

	/**
	 * Cast sprite beside every targeted unit on both sides.
	 */
	public final void showCastEffectOnTargets() {
		castAnimation.advanceFrame();
		for (int i = 0; i < enemies.length; i++) {
			Creature creature;
			if ((creature = enemies[i]).targeted) {
				drawSprite(castAnimation.spriteId,
						ResourceTable.spriteAnims[castAnimation.spriteId][castAnimation.action][castAnimation.frame][0],
						creature.posX + (creature.facing == 0 ? -15 : 15), creature.posY - 25, creature.facing ^ 1);
			}
		}
		for (int i = 0; i < party.length; i++) {
			Creature creature;
			if ((creature = party[i]).targeted) {
				drawSprite(castAnimation.spriteId,
						ResourceTable.spriteAnims[castAnimation.spriteId][castAnimation.action][castAnimation.frame][0],
						creature.posX + (creature.facing == 0 ? -15 : 15), creature.posY - 25, creature.facing ^ 1);
			}
		}
	}

	/**
	 * Skill menu of the active unit: grid of three per row, name and level of the skill under the
	 * cursor, its description and mana cost.
	 */
	public final void drawSkillMenu() {
		panelX = 120;
		panelY = 160;
		canvas.drawPanel(50, 60, 140, 169);
		canvas.drawPanel(50, 131, 140, 31);
		drawSprite(87, 7, panelX, panelY, 0);
		cellWidth = 39;
		cellHeight = 33;
		bonusPower = 69;
		cameraY = 69;
		for (int slot = 0; slot < activeCreature.skills[0].length; slot++) {
			int cellX = slot % 3 * cellWidth + bonusPower;
			int cellY = slot / 3 * cellHeight + cameraY;
			drawSlotIcon(activeCreature.skills[0][slot], cellX, cellY);
		}
		if (activeCreature.getSkillId() >= 0) {
			screenGraphics.setColor(colors[2]);
			drawStringAt(screenGraphics, new StringBuffer().append(getSkillName(activeCreature.getSkillId())).append(" ")
					.append(activeCreature.getSkillLevel() + 1).append("\u7ea7").toString(), panelX, 136, 17);
			// rebuild the description text only when the selection changed
			if (layoutMode == 1) {
				StringBuffer buffer;
				(buffer = new StringBuffer())
						.append(getSkillDescription(activeCreature.getSkillId(), activeCreature.getSkillLevel()));
				buffer.append("#\u56de\u6cd5\u529b\u6d88\u8017\uff1a");
				buffer.append(getManaCost(activeCreature));
				layoutText(buffer.toString(), 130, 0);
			}
			drawScrollingText(58, 164, 64, 3);
		}
		drawSelectedItem(0, bonusPower - 2 + activeCreature.cursorCol * cellWidth,
				cameraY - 2 + activeCreature.cursorRow * cellHeight);
	}

	/**
	 * Skill grid of three per row, 33 by 31 pixels a cell, with an optional cursor.
	 */
	public final void drawSkillGrid(Creature creature, int x, int y, boolean showCursor) {
		for (int slot = 0; slot < creature.skills[0].length; slot++) {
			drawSlotIcon(creature.skills[0][slot], x + slot % 3 * 33, y + slot / 3 * 31);
		}
		if (showCursor) {
			drawSelectedItem(0, x - 2 + creature.cursorCol * 33, y - 2 + creature.cursorRow * 31);
		}
	}

	private void drawSkillDescription(Creature creature, int x, int y) {
		if (creature.getSkillId() >= 0) {
			if (layoutMode == 1) {
				StringBuffer buffer;
				(buffer = new StringBuffer()).append("#2");
				buffer.append(getSkillName(creature.getSkillId()));
				buffer.append("(");
				buffer.append(creature.getSkillLevel() + 1);
				buffer.append("\u7ea7)\uff1a#1");
				buffer.append(getSkillDescription(creature.getSkillId(), creature.getSkillLevel()));
				layoutText(buffer.toString(), 206, 0);
			}
			drawScrollingText(x, y, 70, 3);
		}
	}

	private String getSkillName(int skillId) {
		return ResourceTable.messages[skillId];
	}

	/**
	 * Skill text with markers: the part before 'a', then the level part between markers[level] and
	 * markers[level + 1], then the part after 'a' up to 'b'. "Deals a% damage.b10c20d30e" at level
	 * 1 becomes "Deals 20% damage."; text without 'a' is cut at 'b'. Ids -1 and -2 give an empty
	 * string.
	 */
	public final String getSkillDescription(int skillId, int level) {
		if (skillId != -1 && skillId != -2) {
			// the text is split by the markers 'a' to 'e'; the part between the level markers is level specific
			int insertPos = ResourceTable.skillTexts[skillId].indexOf(97);
			int textEnd = ResourceTable.skillTexts[skillId].indexOf(98);
			if (insertPos == -1) {
				return ResourceTable.skillTexts[skillId].substring(0, textEnd);
			}
			char[] markers = {'b', 'c', 'd', 'e'};
			int levelStart = ResourceTable.skillTexts[skillId].indexOf(markers[level]);
			int levelEnd = ResourceTable.skillTexts[skillId].indexOf(markers[level + 1]);
			StringBuffer buffer;
			(buffer = new StringBuffer()).append(ResourceTable.skillTexts[skillId].substring(0, insertPos));
			buffer.append(ResourceTable.skillTexts[skillId].substring(levelStart + 1, levelEnd));
			buffer.append(ResourceTable.skillTexts[skillId].substring(insertPos + 1, textEnd));
			return buffer.toString();
		}
		return "";
	}

	/**
	 * Text page clipped to height; when there are more lines than fit it scrolls up one pixel a
	 * frame through layoutMode and starts again after textLines * 20 - 5 pixels, e.g. below -95
	 * for five lines.
	 */
	public final void drawScrollingText(int x, int y, int height, int visibleLines) {
		if (textMode == -1) {
			return;
		}
		screenGraphics.setClip(0, y - 4, 240, height);
		if (textLines.length <= visibleLines) {
			drawTextLines(x, y, 10);
		} else {
			layoutMode--;
			if (layoutMode < -textLines.length * 20 + 5) {
				layoutMode = 0;
			}
			drawTextLines(x, y + 5 + layoutMode, 10);
		}
		resetClip();
	}

	/**
	 * Skill menu input: confirm uses the selected skill when mana allows and skill 4 only under
	 * status 15; the right soft key returns to the ring; other keys move the cursor.
	 */
	public final void confirmSkill() {
		if (isConfirmKey()) {
			if (activeCreature.getSkillId() >= 0) {
				if (activeCreature.stats[8] < -getManaCost(activeCreature)) {
					showMessage("\u6cd5\u529b\u503c\u4e0d\u591f\uff01", 0);
					return;
				}
				if (activeCreature.getSkillId() == 4 && activeCreature.getStatus(15) == null) {
					showMessage("\u5728#2\u5251\u7075\u4e4b\u9b42#0\u72b6\u6001\u4e0b\u624d\u80fd\u4f7f\u7528\uff01", 0);
					return;
				}
				executeAction();
				return;
			}
		} else {
			if (isRightSoftKey()) {
				subState = 0;
				return;
			}
			moveSkillCursor(activeCreature);
		}
	}

	/**
	 * Cost row from eventTable[skill][6], column by skill level.
	 */
	private short getManaCost(Creature creature) {
		return ResourceTable.manaCosts[ResourceTable.eventTable[creature.getSkillId()][6]][creature.getSkillLevel()];
	}

	/**
	 * Cursor over a skill grid of three columns, wrapping; rows 0..1, plus the talent row 2 for
	 * pets on status screens.
	 */
	private void moveSkillCursor(Creature creature) {
		int maxRow = 1;
		if ((phase == 35 || phase == 45) && creature.kind == 1) {
			maxRow = 2;
		}
		if (keyState == -1) {
			layoutMode = 1;
			creature.cursorRow--;
			if (creature.cursorRow < 0) {
				creature.cursorRow = (byte) maxRow;
				return;
			}
		} else if (keyState == -2) {
			layoutMode = 1;
			creature.cursorRow++;
			if (creature.cursorRow > maxRow) {
				creature.cursorRow = 0;
				return;
			}
		} else if (keyState == -3) {
			layoutMode = 1;
			creature.cursorCol--;
			if (creature.cursorCol < 0) {
				creature.cursorCol = 2;
				return;
			}
		} else if (keyState == -4) {
			layoutMode = 1;
			creature.cursorCol++;
			if (creature.cursorCol > 2) {
				creature.cursorCol = 0;
			}
		}
	}

	/**
	 * Battle item menu input: only item ids below 9, and id 35, can be used in a fight.
	 */
	public final void confirmItem() {
		if (isConfirmKey()) {
			if (currentSlot()[1] > 0) {
				byte itemId;
				if ((itemId = currentSlot()[0]) >= 9 && itemId != 35) {
					return;
				}
				activeCreature.itemId = itemId;
				executeAction();
				return;
			}
		} else {
			if (isRightSoftKey()) {
				subState = 0;
				return;
			}
			moveInGrid(bagPages[cursorCol], gridCols, gridRows);
		}
	}

	/**
	 * Battle item menu: always the consumables tab with the grid focused; pages slide as in
	 * paintBackpack.
	 */
	public final void drawItemMenu() {
		panelX = 120;
		panelY = 160;
		canvas.drawPanel(52, 60, 136, 90);
		canvas.drawPanel(52, 148, 136, 83);
		drawSprite(87, 39, panelX, panelY, 0);
		cursorCol = 0;
		panelWidth = 120;
		bonusPower = 61;
		cameraY = 63;
		cellWidth = 30;
		cellHeight = 28;
		catalogReady = true;
		if (wrapStep != 0) {
			// slide between the previous and the current page
			screenGraphics.setClip((240 - panelWidth) / 2, 0, panelWidth, 320);
			screenGraphics.translate(0 + wrapStep, 0);
			drawItemGrid(wrapSavedRow, wrapSavedPage, gridSize, false);
			if (wrapStep > 0) {
				screenGraphics.translate(-panelWidth, 0);
			} else if (wrapStep < 0) {
				screenGraphics.translate(panelWidth, 0);
			}
			drawItemGrid(cursorRow, pageOffset, gridSize, false);
			if (wrapStep > 0) {
				wrapStep += Math.max(1, panelWidth >> wrapFlag++);
			} else if (wrapStep < 0) {
				wrapStep -= Math.max(1, panelWidth >> wrapFlag++);
			}
			if (wrapStep > panelWidth || wrapStep < -panelWidth) {
				wrapStep = 0;
			}
			resetTranslate();
			resetClip();
		} else {
			drawItemGrid(cursorRow, pageOffset, gridSize, true);
		}
		if (currentSlot()[1] > 0) {
			screenGraphics.setColor(colors[2]);
			drawStringAt(screenGraphics, getCurrentItemName(), panelX, 150, 17);
			if (layoutMode == 1) {
				layoutText(describeItem(cursorCol, cursorRow), 134, 0);
			}
			drawScrollingText(53, 170, 62, 3);
		}
		drawVerticalArrows(120, 105, 55);
	}

	/**
	 * Magnitude of the skill's level value from levelStats, e.g. -40 gives 40.
	 */
	public final short getAbsValue(Creature creature) {
		short value = ResourceTable.levelStats[creature.getSkillId()][creature.getSkillLevel()];
		if (value < 0) {
			return (short) -value;
		} else {
			return value;
		}
	}

	/**
	 * Rounds of the skill's status, from eventTable[skill][level + 3].
	 */
	public final short getSkillRange(Creature creature) {
		return (short) ResourceTable.eventTable[creature.getSkillId()][creature.getSkillLevel() + 3];
	}

	/**
	 * Reach of the action: the sign picks the side (negative the opposing side), the size the
	 * number of targets and 10 every unit. A normal attack hits one opposing unit; items and
	 * defending act on one unit of the own side.
	 */
	public final byte getMoveDirection(Creature creature) {
		switch (creature.actionType) {
		case 0:
			return -1;
		case 1:
			return ResourceTable.eventTable[creature.getSkillId()][creature.getSkillLevel()];
		case 2:
			return 1;
		case 3:
			return 1;
		default:
			return -1;
		}
	}

	/**
	 * Enters target picking (phase 104): the side follows the direction sign, then a default
	 * target is picked and the units in reach are marked. targetMode 0 allows any present unit, 1
	 * only living ones, 2 only fallen ones.
	 */
	public final void executeAction() {
		resetMarkers();
		frameTick = 0;
		phase = 104;
		byte direction = this.getMoveDirection(this.activeCreature);
		if (direction < 0) {
			this.activeCreature.targetSide = (byte) -this.activeCreature.stats[23];
		} else {
			this.activeCreature.targetSide = (byte) this.activeCreature.stats[23];
		}
		this.activeCreature.targetMode = 1;
		if (this.activeCreature.actionType == 2) {
			// Items 7 and 8 and skill 6 may aim at fallen units.
			if (this.activeCreature.itemId == 7 || this.activeCreature.itemId == 8) {
				this.activeCreature.targetMode = 0;
			}
		} else if (this.activeCreature.actionType == 1 && this.activeCreature.getSkillId() == 6) {
			this.activeCreature.targetMode = 0;
		}
		// Single-target actions against enemies start on the last enemy picked when it still
		// lives.
		if (lastCaptured != -1 && this.activeCreature.targetSide == -1 && this.enemies[lastCaptured].isAlive()
				&& Math.abs(this.getMoveDirection(this.activeCreature)) == 1) {
			this.activeCreature.targetIndex = (short) lastCaptured;
		} else {
			this.activeCreature.targetIndex = this.findUnitIndex(this.activeCreature.targetSide, 0,
					this.activeCreature.targetMode);
		}
		markTargetsInRange();
		updateHudHp();
	}

	/**
	 * Attacks and skills show the element relation between the active unit and its target; items
	 * show the neutral icon.
	 */
	private void updateHudHp() {
		Creature creature;
		if (this.activeCreature.actionType == 0) {
			creature = this.resolveUnit(this.activeCreature);
			classifyCell(this.activeCreature.stats[16], creature.stats[16]);
			return;
		}
		if (this.activeCreature.actionType == 1) {
			creature = this.resolveUnit(this.activeCreature);
			classifyCell(this.activeCreature.stats[16], creature.stats[16]);
			return;
		}
		setFocusIndex(2);
	}

	/**
	 * Target picking input. Confirm checks capture (skill 9), revive (skill 6) and items, spends
	 * an item, remembers an enemy target and passes to the next member. The right soft key returns
	 * to the ring; up and down move the target unless the action hits every unit.
	 */
	public final void onSelect() {
		resetMarkers();
		if (this.isConfirmKey()) {
			if (this.activeCreature.actionType == 1) {
				if (this.activeCreature.getSkillId() == 9) {
					// Capture is blocked in battleMode -1 fights and for monsters above the
					// caster's level; a full pet list below 10 offers the capacity purchase (phase
					// 121).
					if (this.battleMode == -1) {
						showMessage("不能捕获", 0);
						return;
					} else if (this.resolveUnit(this.activeCreature).stats[17] > this.activeCreature.stats[17]) {
						showMessage("怪物的级别大于主角，不能捕获", 0);
						return;
					} else if (petCount >= captureLimit && captureLimit < 10) {
						phase = 121;
						return;
					}
				} else if (this.activeCreature.getSkillId() == 6
						&& this.resolveUnit(this.activeCreature).stats[10] > 0) {
					showMessage("无法使用", 1);
					return;
				}
			} else if (this.activeCreature.actionType == 2) {
				if (!canUseItem(this.activeCreature.itemId, this.resolveUnit(this.activeCreature))) {
					return;
				}
				// The item is spent when chosen; going back on the ring returns it.
				this.removeItem(activeCreature.itemId, 1);
			}
			if (this.activeCreature.targetSide == (byte) -1) {
				lastCaptured = (byte) this.activeCreature.targetIndex;
			}
			this.selectNextUnit(1);
		} else {
			byte direction;
			if (this.isRightSoftKey()) {
				setAllActive(false);
				this.activeCreature = party[menuIndex];
				this.phase = -70;
				openCommandMenu();
				return;
			}
			direction = this.getMoveDirection(this.activeCreature);
			if (direction == 10) {
				return;
			}

			short previousTarget = this.activeCreature.targetIndex;
			if (keyState == -1) {
				short prevIndex;
				if ((prevIndex = this.findUnitIndexBackward(this.activeCreature.targetSide,
						this.activeCreature.targetIndex - 1, this.activeCreature.targetMode)) != -1) {
					this.activeCreature.targetIndex = prevIndex;
				}
			} else if (keyState == -2) {
				// Down moves only if a selectable unit lies after the last unit of the current
				// marked group.
				int lastTargeted = 0;
				for (int index = this.activeCreature.targetIndex; index < (this.activeCreature.targetSide == 1
						? this.party
						: this.enemies).length; index++) {
					if (this.getUnitByIndex(this.activeCreature.targetSide, index).targeted) {
						lastTargeted = index;
					}
				}
				short nextTarget;
				if ((nextTarget = this.findUnitIndex(this.activeCreature.targetSide, lastTargeted + 1,
						this.activeCreature.targetMode)) != -1) {
					this.activeCreature.targetIndex = this.findUnitIndex(this.activeCreature.targetSide,
							this.activeCreature.targetIndex + 1, this.activeCreature.targetMode);
				}
			}
			if (previousTarget != this.activeCreature.targetIndex) {
				this.setAllActive(false);
				this.markTargetsInRange();
				this.updateHudHp();
			}
		}
	}

	/**
	 * Moves to the next (step 1) or previous (step -1) member able to choose a command, skipping
	 * missing, fallen and confused (status 9) members; step 0 starts from the first. Past the last
	 * member the turns run.
	 */
	public final void selectNextUnit(int step) {
		// Going back stops at a member whose flight failed.
		if (step == -1 && this.charge >= this.menuIndex) {
			return;
		}
		if (step == 0) {
			this.menuIndex = -1;
			step = 1;
		}
		int next;
		for (next = this.menuIndex + step; next < this.party.length && next >= 0
				&& (this.party[next] == null || !this.party[next].isAlive()
						|| this.party[next].getStatus(9) != null); next += step) {
		}
		if (next < this.party.length && next >= 0) {
			this.menuIndex = (byte) next;
		}
		if (next >= this.party.length) {
			buildTurnQueue();
			return;
		}
		this.setAllActive(false);
		this.activeCreature = this.party[this.menuIndex];
		this.phase = -70;
		resetMarkers();
		openCommandMenu();
	}

	/**
	 * Resets the command ring for the new member: magic off while sealed (status 8), fleeing only
	 * in battleMode 1 fights; a confused member is passed over.
	 */
	private void openCommandMenu() {
		resetAllMarkers();
		this.canvas.frameDelay = 60;
		this.effectImages = new Image[3];
		this.frameTick = 0;
		this.subState = 0;
		this.commandEnabled = new boolean[]{true, true, true, true, true, true, true};
		if (this.activeCreature.getStatus(8) != null) {
			this.commandEnabled[1] = false;
		}
		if (this.battleMode == 1) {
			this.commandEnabled[4] = true;
		} else {
			this.commandEnabled[4] = false;
		}
		if (this.activeCreature.getStatus(9) != null) {
			selectNextUnit(1);
		}
		resetRing();
	}

	/**
	 * Unit of queue row index, by its side and slot.
	 */
	public final Creature getTurnUnit(int index) {
		return this.getUnitByIndex(this.turnQueue[index][0], this.turnQueue[index][1]);
	}

	/**
	 * Lists every slot of both sides with priority stats[3], plus 40 for item use, sorts highest
	 * first and starts the first turn. An ally with 30 using an item (70) acts before an enemy
	 * with 50.
	 */
	private void buildTurnQueue() {
		this.charge = 0;
		this.activeIndex = 0;
		this.turnQueue = new short[this.party.length + this.enemies.length][3];

		for (byte index = 0; index < this.party.length; index++) {
			this.turnQueue[index][0] = 1;
			this.turnQueue[index][1] = (short) index;
		}
		byte enemyIndex = 0;
		byte slot = (byte) this.party.length;
		while (slot < this.turnQueue.length) {
			this.turnQueue[slot][0] = -1;
			this.turnQueue[slot][1] = (short) enemyIndex;
			slot++;
			enemyIndex++;
		}

		for (int index = 0; index < this.turnQueue.length; index++) {
			this.turnQueue[index][2] = this.getTurnUnit(index).stats[3];
			if (this.getTurnUnit(index).actionType == 2) { // item
				this.turnQueue[index][2] += 40;
			}
		}
		// sort by turn priority, highest first
		short[] tmp;
		for (byte end = (byte) this.turnQueue.length; end > 0; --end) {
			for (byte j = 0; j < end - 1; ++j) {
				if (this.turnQueue[j + 1][2] > this.turnQueue[j][2]) {
					tmp = this.turnQueue[j];
					this.turnQueue[j] = this.turnQueue[j + 1];
					this.turnQueue[j + 1] = tmp;
				}
			}
		}
		this.advanceTurn(-1);
	}

	/**
	 * Starts the next unit after position from that lives and is not fleeing. A fallen unit
	 * holding status 4 revives instead with half of stats[11] through adjustX and plays the effect
	 * in phase 112. An empty rest of the queue ends the round.
	 */
	private void advanceTurn(int from) {
		byte index;

		for (index = (byte) (from + 1); index < this.turnQueue.length; index++) {
			if (this.getTurnUnit(index).isAlive() && this.getTurnUnit(index).actionType != 4) {
				this.activeIndex = index;
				this.activeCreature = this.getTurnUnit(this.activeIndex);
				this.startUnitTurn();
				break;
			}
			if (this.getTurnUnit(index).status == 12) {
				this.activeIndex = index;
				if (this.getTurnUnit(index).getStatus(4) != null) {
					this.activeCreature = this.getTurnUnit(index);
					this.effectSprites[0].init(88, 15, activeCreature.posX,
							activeCreature.posY, this.activeCreature.facing);
					resetUnitState(activeCreature);
					activeCreature.adjustX(activeCreature.stats[11] / 2);
					this.effectSprites[0].activeFlag = 1;
					setPhase(112);
					break;
				}
			}
		}

		if (index >= this.turnQueue.length) {
			this.mapTimer++;
			selectNextUnit(0);
		}
	}

	/**
	 * Picks a random living unit on the side opposing creature, sets it as the target and returns
	 * it.
	 */
	private Creature clearUnitAction(Creature creature) {
		Creature[] pool;
		if (creature.stats[23] == 1) {
			pool = this.enemies;
		} else {
			pool = this.party;
		}
		int count = 0;
		for (int i = 0; i < pool.length; ++i) {
			if (pool[i].isAlive()) {
				count++;
			}
		}
		int pick = this.random(count);
		for (int i = 0; i < pool.length; ++i) {
			if (pool[i].isAlive()) {
				if (pick <= 0) {
					creature.targetIndex = (short) pool[i].slotIndex;
					creature.targetSide = (byte) pool[i].stats[23];
					return pool[i];
				}
				--pick;
			}
		}
		creature.targetIndex = (short) pool[count].slotIndex;
		creature.targetSide = (byte) pool[count].stats[23];
		return pool[count];
	}

	/**
	 * Random target on either side other than the creature itself and not fallen or missing; used
	 * while confused.
	 */
	private Creature pickRandomTarget(Creature creature) {
		int index = this.random((int) this.turnQueue.length);
		Creature candidate;
		do {
			candidate = this.getTurnUnit(index);
			++index;
			if (index >= this.turnQueue.length) {
				index = 0;
			}
		} while (candidate.status == -1 || candidate.status == 12 || candidate == creature);
		creature.targetIndex = (short) candidate.slotIndex;
		creature.targetSide = (byte) candidate.stats[23];
		return candidate;
	}

	/**
	 * Target side from the direction sign: positive its own side, otherwise the other.
	 */
	private void setDirection(Creature creature) {
		if (this.getMoveDirection(creature) > 0) {
			creature.targetSide = (byte) creature.stats[23];
		} else {
			creature.targetSide = (byte) -creature.stats[23];
		}
	}

	/**
	 * Starts the active unit's action. Enemies choose: confused attack anyone, sealed attack,
	 * getAttackChance gives a plain attack, otherwise chooseAction. Player units keep their
	 * command, but confusion and sealing override it and a single target that has fallen is
	 * replaced. Then targets are collected and marked hostile (9) or helped (10), and phase 107
	 * starts.
	 */
	public final void startUnitTurn() {
		this.canvas.frameDelay = 90;
		setAllStates(0);
		this.setAllActive(false);
		if (this.activeCreature.stats[23] == -1) {
			clearUnitAction(activeCreature);
			if (this.activeCreature.getStatus(9) != null) {
				pickRandomTarget(activeCreature);
				this.activeCreature.actionType = 0;
			} else if (this.activeCreature.getStatus(8) != null) {
				this.activeCreature.actionType = 0;
			} else if (chance(this.activeCreature.getAttackChance())) {
				this.activeCreature.actionType = 0;
			} else {
				chooseAction();
			}
			this.activeCreature.targetMode = 1;
			if (this.activeCreature.actionType == 1 && this.activeCreature.getSkillId() == 6) {
				this.activeCreature.targetMode = (byte) 2;
			}
			markTargetsInRange();
		} else {
			byte targetStatus;
			if (this.activeCreature.getStatus(9) != null) {
				pickRandomTarget(this.activeCreature);
				this.activeCreature.actionType = 0;
			} else if (this.activeCreature.actionType == 1 && this.activeCreature.getStatus(8) != null) {
				clearUnitAction(this.activeCreature);
				this.activeCreature.actionType = 0;
			} else if (Math.abs(this.getMoveDirection(this.activeCreature)) == 1
					&& ((targetStatus = this.getUnitByIndex(this.activeCreature.targetSide,
							this.activeCreature.targetIndex).status) == 12 || targetStatus == -1)
					&& (this.activeCreature.actionType != 2
							|| this.activeCreature.itemId != 7 && this.activeCreature.itemId != 8)
					&& (this.activeCreature.actionType != 1 || this.activeCreature.getSkillId() != 9
							&& this.activeCreature.getSkillId() != 6)) {
				if (this.activeCreature.targetSide == 1) {
					this.activeCreature.targetIndex = (short) this.activeCreature.slotIndex;
					this.activeCreature.targetSide = (byte) this.activeCreature.stats[23];
				} else {
					clearUnitAction(this.activeCreature);
				}
			}
			markTargetsInRange();
		}
		rebuildTurnOrder();
		switch (this.getMoveDirection(this.activeCreature)) {
		case 1:
		case 2:
		case 3:
		case 10:
			this.setTurnState(10);
			break;
		case -1:
		case -2:
		case -3:
			this.setTurnState(9);
			break;
		default:
			break;
		}
		this.actionDelay = (short) 0;
		this.frameTick = 0;
		this.setAllActive(false);
		resetTurnValues();
		this.effectImages = new Image[3];
		this.phase = 107;
		this.focusRow = 1;
	}


    public static final byte PHASE_BATTLE_TURN = 1;
    private static final byte PHASE_BATTLE_END = 40;
    private static final byte PHASE_PICK_TARGET = 46;

    public static final byte ATK_AUTO = 0;

    /**
     * Enemy choice by priority: revive a fallen ally (55 percent), heal an ally below a quarter of
     * its HP, help an ally below 80 percent that is not trapped (66 percent each), an attack skill
     * on a random player unit (66 percent), a skill on the first living player unit not defeated;
     * otherwise a normal attack. enemies here is the acting enemy's own side.
     */
    private void chooseAction() {
        activeCreature.targetIndex = findUnitIndex(activeCreature.targetSide, 0, activeCreature.targetMode);
        activeCreature.actionType = 1;

        byte[] commands;
        if ((commands = activeCreature.getSkillCommands())[0] != -1) {
            if (chance(55)) {
                for (byte i = 0; i < enemies.length; i++) {
                    if (enemies[i].status == 12) {
                        activeCreature.actionChoice = commands[0];
                        setDirection(activeCreature);
                        activeCreature.targetIndex = (short)(enemies[i].slotIndex);
                        return;
                    }
                }
            }
        }
        if (commands[1] != -1) {
            if (chance(66)) {
                for (byte i = 0; i < enemies.length; i++) {
                    if (enemies[i].isAlive() && enemies[i].stats[10] < enemies[i].stats[11] / 4) {
                        activeCreature.actionChoice = commands[1];
                        setDirection(activeCreature);
                        activeCreature.targetIndex = (short)(enemies[i].slotIndex);
                        return;
                    }
                }
            }
        }
        if (commands[2] != -1) {
            if (chance(66)) {
                for (byte i = 0; i < enemies.length; i++) {
                    if (enemies[i].isAlive() && enemies[i].stats[10] < enemies[i].stats[11] * 4 / 5 && !enemies[i].isTrapped()) {
                        activeCreature.actionChoice = commands[2];
                        setDirection(activeCreature);
                        activeCreature.targetIndex = (short)(enemies[i].slotIndex);
                        return;
                    }
                }
            }
        }
        if (commands[3] != -1) {
            if (chance(66)) {
                clearUnitAction(activeCreature);
                activeCreature.actionChoice = commands[3];
                return;
            }
        }
        if (commands[4] != -1) {
            for (byte i = 0; i < party.length; i++) {
                if (party[i].isAlive() && !party[i].isDefeated()) {
                    activeCreature.actionChoice = commands[4];
                    setDirection(activeCreature);
                    activeCreature.targetIndex = (short)(party[i].slotIndex);
                    return;
                }
            }
        }
        clearUnitAction(activeCreature);
        activeCreature.actionType = 0;

    }

    /**
     * Marks |direction| units from targetIndex on the target side, skipping unusable ones; a reach
     * of 10 marks only the active unit.
     */
    private void markTargetsInRange() {
        int i = 0;
        int dirCode;

        // a range of 10 covers every unit
        if ((Math.abs(dirCode = getMoveDirection(activeCreature))) == 10) {
            activeCreature.targeted = true;
            return;
        }
        int n = activeCreature.targetIndex;
        while (i < Math.abs(dirCode)) {
            if ((n = findUnitIndex(activeCreature.targetSide, n, activeCreature.targetMode)) == -1) {
                return;
            }
            getUnitByIndex(activeCreature.targetSide, n).targeted = true;
            i++;
            n++;
        }
    }

    /**
     * Picks the rule row and the pose for the action: normal attacks use row 19, 20 or 21 by hero
     * name, skills their id and level, items row 10, defending row 19 with status 7. All effect
     * sprites are freed and the tick counter restarts.
     */
    public final void beginTurn() {
        // Set action parameter and unit animation
        switch (activeCreature.actionType) {
            case 0:
                if (activeCreature.name.equals(ResourceTable.characterNames[0])) {
                    actionId = 19;
                } else if (activeCreature.name.equals(ResourceTable.characterNames[1])) {
                    actionId = 20;
                } else {
                    actionId = 21;
                }
                activeCreature.setFacing(1);
                actionParam = 0;
                break;
            case 1:
                actionId = activeCreature.getSkillId();
                actionParam = activeCreature.getSkillLevel();
                activeCreature.setFacing(2);
                break;
            case 2:
                activeCreature.setFacing(2);
                actionId = 10;
                break;
            case 3:
                actionId = 19;
                activeCreature.status = 7;
                break;
        }
        for (int i = 0; i < effectSprites.length; i++) {
            effectSprites[i].activeFlag = -1;
        }
        eventCounter = 0;
    }

    /**
     * After a death check: every party slot fallen or missing is a defeat (phase 40), every enemy
     * slot fallen or missing a victory (phase -15); otherwise the next unit acts. Any fallen
     * member turns auto battle off.
     */
    private void checkBattleEnd() {
        setTurnState(0);
        actionDelay = 0;
        int i = 0;
        for (int j = 0; j < party.length; ++j) {
            if (party[j].status == 12) {
                menuCursor = 0;
            }
            if ((party[j].status == 12) || (party[j].status == -1)) {
                ++i;
            }
        }
        if (i >= party.length) {
            phase = PHASE_BATTLE_END;
            canvas.textLines = null;
            actionDelay = 0;
            if (actionKey != -127) {
                shopMenu.selectGroup(ShopMenu.ITEM_PACK_A);
            }
            return;
        }
        int j = 0;
        for (int k = 0; k < enemies.length; ++k) {
            if ((enemies[k].status == 12) || (enemies[k].status == -1)) {
                ++j;
            }
        }
        if (j >= enemies.length) {
            this.setPhase(-15);
            if (actionKey == -127) {
                // Arena reward: ten coins per level of the challenger's score plus 100.
                arenaScreen.rewardCoins = (short) (arenaScreen.levelForScore(arenaScreen.challenger.score) * 10 + 100);
            }
            exitOption = 1;
            return;
        }
        advanceTurn(activeIndex);
    }

    // =======================================================
    // 单位信息和状态变化相关的函数
    // =======================================================

    public final void adjustMorale(int amount, int sign) {
        if (sign == 1) {
            moraleChange += amount;
            return;
        }
        moraleChange -= amount;
    }

    /**
     * Applies status buffType for rounds turns. Debuffs are blocked with a no-effect mark on a
     * fallen target in a battleMode -1 fight (except types 12 and 13) and on targets with status
     * 0; heroes wearing accessory 27 ignore confusion (9). Types 14 to 16 also add value to
     * statBonus.
     */
    private void applyStatusEffect(int buffType, Creature target, int rounds, int value, int debuff) {

        if ((debuff == 1) && (canCapture(target)) && ((buffType != 13) && (buffType != 12))) {
            showHitEffect(target, -1, 6);
            return;
        }
        if ((debuff == 1) && (target.getStatus(0) != null)) {
            showHitEffect(target, -1, 6);
            return;
        }
        if ((target.kind == 0) && (buffType == 9) && (matchesFusionRecord(target, 27))) {
            showMessage("免疫混乱效果", 1);
            showHitEffect(target, -1, 6);
            return;
        }
        target.applyEffect(buffType, rounds, value, debuff);

        switch (buffType) {
            case 8:  //魔封
                if (target.kind == 0) {
                    showMessage(new StringBuffer().append(target.name).append("\u88ab#2\u9b54\u5c01#0\u4e86").toString(), 1);
                }
                break;
            case 9:  //混乱
                if (target.kind == 0) {
                    showMessage(new StringBuffer().append(target.name).append("\u88ab#2\u6df7\u4e71#0\u4e86").toString(), 1);
                }
                break;
            case 14:
                target.statBonus[6] += value;
                target.recalcStats();
                break;
            case 15:
                target.statBonus[4] += value;
                break;
            case 16:
                target.statBonus[5] += value;
                break;
        }
    }

    /**
     * Runs both buff and both debuff entries of creature once per turn.
     */
    public final void applyBuffs(Creature creature) {
        energy = 0;
        for (int i = 0; i < 2; i++) {
            applyBuffEffect(creature, creature.buffs[i]);
        }
        for (int i = 0; i < 2; i++) {
            applyBuffEffect(creature, creature.debuffs[i]);
        }
        focusRow = 0;
    }

    /**
     * Over-time entries: type 12 changes MP and type 13 HP by state[5], with a hit number. Every
     * active entry loses a round and is removed at zero.
     */
    private void applyBuffEffect(Creature creature, short[] state) {
        if (state[0] <= 0) {
            return;
        }
        switch (state[6]) {
            case 12:
                ++energy;
                creature.adjustY(state[5]);
                showHitEffect(activeCreature, state[5], 2);
                break;
            case 13:
                ++energy;
                creature.adjustX(state[5]);
                showHitEffect(activeCreature, state[5], (state[5] > 0 ? 3 : 1));
                break;
        }
        state[4]--;  //减轮数
        if (state[4] <= 0) { //轮数用完，状态效果失效
            creature.removeEffect(state);
        }
    }

    /**
     * Resolves the action on every unit in states 7, 9 or 10: mana is paid, skill effects are
     * applied, then each target's pending HP and MP change is applied and finally the actor's own.
     */
    private void processTurnActions() {
        blackoutTimer = -1;
        shakeTimer = -1;
        flashTimer = -1;
        if (activeCreature.actionType == 1) {
            activeCreature.adjustY(getManaCost(activeCreature));
        }
        int dmgValue = 0;
        for (int i = 0; i < reserveUnits.length; ++i) {
            Creature unit = reserveUnits[i];
            if ((unit.status != 9) && (unit.status != 10) && (unit.status != 7)) {
                continue;
            }

            switch (activeCreature.actionType) {
                case 0:
                    applyBattleItem(activeCreature, unit);
                    break;
                case 1:
                    switch (activeCreature.getSkillId()) {
                        case 1:
                            // Healing skills 1, 5 and 10 add a percent of the target's stats[11];
                            // e.g. 30 percent of 200 adds 60.
                            dmgValue = percentOf(unit.stats[11], getAbsValue(activeCreature));
                            showHitEffect(unit, dmgValue, 3);
                            unit.pendingMove += dmgValue;
                            break;
                        case 3:
                            applyStatusEffect(15, unit, getSkillRange(activeCreature), getAbsValue(activeCreature), 0);
                            break;
                        case 5:
                            dmgValue = (short) percentOf(unit.stats[11], getAbsValue(activeCreature));
                            showHitEffect(unit, dmgValue, 3);
                            unit.pendingMove += dmgValue;
                            break;
                        case 6:
                            if (unit.stats[10] == 0) {
                                resetUnitState(unit);
                                unit.stats[10] = (short) percentOf(unit.stats[11], getAbsValue(activeCreature));
                            }
                            break;
                        case 7: {
                            // Damage over time (13) of a percent of the magic damage, stored
                            // negative.
                            dmgValue = -percentOf(computeMagicDamage(activeCreature, unit), getAbsValue(activeCreature));
                            applyStatusEffect(13, unit, getSkillRange(activeCreature), dmgValue, 1);
                        }
                        break;
                        case 8:
                            applyStatusEffect(10, unit, getSkillRange(activeCreature), dmgValue, 1);
                            break;
                        case 10:
                            dmgValue = percentOf(unit.stats[11], getAbsValue(activeCreature));
                            showHitEffect(unit, dmgValue, 3);
                            unit.pendingMove += dmgValue;
                            break;
                        case 11:
                            applyStatusEffect(9, unit, getSkillRange(activeCreature), 0, 1);
                            break;
                        case 12:
                            applyStatusEffect(0, unit, 3, 0, 0);
                            break;
                        case 13: {
                            dmgValue = -percentOf(computeMagicDamage(activeCreature, unit), getAbsValue(activeCreature));
                            applyStatusEffect(8, unit, 3, dmgValue, 1);
                        }
                        break;
                        case 14:
                            applyStatusEffect(3, unit, getSkillRange(activeCreature), getAbsValue(activeCreature), 0);
                            break;
                        case 15:
                            applyStatusEffect(4, unit, getSkillRange(activeCreature), 0, 0);
                            break;
                        case 17: {
                            dmgValue = -percentOf(computeMagicDamage(activeCreature, unit), getAbsValue(activeCreature));
                            applyStatusEffect(13, unit, 3, dmgValue, 1);
                        }
                        break;
                    }
                    break;
                case 2:
                    applySkillEffect(activeCreature.itemId, unit, true);
                    activeCreature.itemId = -1;
                    break;
            }

            if (activeCreature != reserveUnits[i]) {
                // a third party member of kind 1 takes over up to half of the pushback
                if ((party[2] != null) && (party[2].kind == 1) && (unit.getStatus(10) != null) && (party[2].stats[10] > 1) && (unit.pendingMove < 0)) {
                    int shared = -Math.min(party[2].stats[10] - 1, (-unit.pendingMove / 2));
                    party[2].adjustX(shared);
                    reserveUnits[i].adjustX(unit.pendingMove - shared);
                } else {
                    reserveUnits[i].adjustX(unit.pendingMove);
                }
                reserveUnits[i].adjustY(unit.pendingParam);
            }
        }
        activeCreature.adjustX(activeCreature.pendingMove);
        activeCreature.adjustY(activeCreature.pendingParam);
        // In the scripted battle the hero in slot 1 is restored after every action.
        if (autoBattle == 1) {
            party[1].revive();
        }
    }

    /**
     * Item effects by id: 0..2 restore HP by a percent of stats[11] plus a flat amount, 3..5 MP by
     * a percent of stats[9], 6 both, 7 and 8 revive, 9 adds lifespan, 35 full revive. Item 0 on
     * 200 max HP gives 50 + 35 = 85.
     */
    public final void applySkillEffect(int skillType, Creature target, boolean isPositive) {
        switch (skillType) {
            case 0:
                applyAttribute(target, 25, 35, isPositive);
                return;
            case 1:
                applyAttribute(target, 55, 40, isPositive);
                return;
            case 2:
                applyAttribute(target, 100, 0, isPositive);
                return;
            case 3:
                applyHpBonus(target, 30, 40, isPositive);
                return;
            case 4:
                applyHpBonus(target, 55, 50, isPositive);
                return;
            case 5:
                applyHpBonus(target, 100, 0, isPositive);
                return;
            case 6:
                applyHpBonus(target, 70, 0, isPositive);
                applyAttribute(target, 70, 0, isPositive);
                return;
            case 7:
                resetUnitState(target);
                applyAttribute(target, 50, 0, isPositive);
                return;
            case 8:
                resetUnitState(target);
                applyAttribute(target, 100, 0, isPositive);
                return;
            case 9:
                target.addLifespan(25);
                showMessage("寿命增加#225", 0);
                return;
            case 35:
                target.revive();
                break;
        }
    }

    /**
     * Clears the unit's state; outside the target picker it also faces forward and gets a random
     * target.
     */
    private void resetUnitState(Creature creature) {
        creature.resetState();
        if (phase != PHASE_PICK_TARGET) {
            creature.setFacing(0);
            clearUnitAction(creature);
        }
    }

    private void setAllStates(int status) {
        setEnemyState(status);
        setPartyState(status);
    }

    private void setAllActive(boolean isActive) {
        setEnemiesActive(isActive);
        setPartyActive(isActive);
    }

    private void setEnemiesActive(boolean isActive) {
        for (int i = 0; i < enemies.length; ++i) {
            if (enemies[i].status != -1) {
                enemies[i].targeted = isActive;
            }
        }
    }

    private void resetTurnValues() {
        for (int i = 0; i < party.length; ++i) {
            if (party[i].status != -1) {
                party[i].pendingMove = 0;
                party[i].pendingParam = 0;
            }
        }
        for (int i = 0; i < enemies.length; ++i) {
            if (enemies[i].status != -1) {
                enemies[i].pendingMove = 0;
                enemies[i].pendingParam = 0;
            }
        }
    }

    private void setPartyActive(boolean isActive) {
        for (int i = 0; i < party.length; ++i) {
            if (party[i].status != -1) {
                party[i].targeted = isActive;
            }
        }
    }

    /**
     * Collects the marked units into reserveUnits, allies before enemies.
     */
    private void rebuildTurnOrder() {
        int count = 0;
        for (int i = 0; i < party.length; ++i) {
            if (party[i].targeted) {
                ++count;
            }
        }
        for (int i = 0; i < enemies.length; ++i) {
            if (enemies[i].targeted) {
                ++count;
            }
        }

        reserveUnits = new Creature[count];
        int n = 0;
        for (int i = 0; i < party.length; ++i) {
            if (party[i].targeted) {
                reserveUnits[n++] = party[i];
            }
        }
        for (int i = 0; i < enemies.length; ++i) {
            if (enemies[i].targeted) {
                reserveUnits[n++] = enemies[i];
            }
        }
    }

    /**
     * Status 9 marks living targets as hit (defenders 7), 10 as helped, 0 returns them to idle and
     * turns those with no HP left into 12.
     */
    private void setTurnState(int status) {
        for (int i = 0; i < reserveUnits.length; ++i) {
            if (status == 9) {
                if (reserveUnits[i].isAlive()) {
                    if (reserveUnits[i].actionType == 3) {
                        reserveUnits[i].status = 7;
                    } else {
                        reserveUnits[i].status = 9;
                    }
                }
            } else if (status == 10) {
                if (reserveUnits[i].status != -1) {
                    reserveUnits[i].status = 10;
                }
            } else if (status == 0) {
                // units without HP left are marked 12
                if (reserveUnits[i].status != -1) {
                    if (reserveUnits[i].stats[10] <= 0) {
                        reserveUnits[i].status = 12;
                    } else {
                        reserveUnits[i].status = 0;
                    }
                }
            } else {
                reserveUnits[i].status = (byte) status;
            }
        }
    }

    private void setEnemyState(int status) {
        for (int i = 0; i < enemies.length; ++i) {
            if (enemies[i].isAlive()) {
                enemies[i].status = (byte) status;
            }
        }
    }

    private void setPartyState(int status) {
        for (int i = 0; i < party.length; ++i) {
            if (party[i].isAlive()) {
                party[i].status = (byte) status;
            }
        }
    }

    // =======================================================
    // 计算位置或索引的函数
    // =======================================================
    public final Creature resolveUnit(Creature creature) {
        return (creature.targetSide == 1 ? party : enemies)[creature.targetIndex];
    }

    /**
     * First unit from start on the side that fits targetMode, or -1.
     */
    private short findUnitIndex(int side, int start, int targetMode) {
        Creature[] group = (side == 1 ? party : enemies);  //判斷某個單位是否是我方還是敵方
        for (short i = (short) start; i < group.length; ++i) {
            switch (targetMode) {
                case 0:
                    if (group[i].status != -1) {
                        return i;
                    }
                    continue;
                case 1:
                    if (group[i].isAlive()) {
                        return i;
                    }
                    continue;
                case 2:
                    if (group[i].status == 12) {
                        return i;
                    }
                    continue;
            }
        }
        return -1;
    }

    /**
     * Same as findUnitIndex, searching down from start.
     */
    private short findUnitIndexBackward(int side, int start, int targetMode) {
        Creature[] group = (side == 1 ? party : enemies);
        for (short i = (short) start; i >= 0; --i) {
            switch (targetMode) {
                case 0:
                    if (group[i].status != -1) {
                        return i;
                    }
                    continue;
                case 1:
                    if (group[i].isAlive()) {
                        return i;
                    }
                    continue;
                case 2:
                    if (group[i].status == 12) {
                        return i;
                    }
                    continue;
            }
        }
        return -1;
    }

    // =======================================================
    // 有关图片加载或者动画加载的函数
    // =======================================================
    public final Creature getUnitByIndex(int side, int index) {
        return (side == 1) ? party[index] : enemies[index];
    }

    /**
     * Loads sprite spriteId once from imagePaths[spriteId - 70]: modules, frames, animations and
     * image.
     */
    public final void loadCharacterSprite(int spriteId) {
        if (ResourceTable.images[spriteId] != null) {
            return;	//如果已經加載過，則直接返回去，不繼續執行了
        }
        byte[] binData = loadResourceBytes(new StringBuffer().append(ResourceTable.imagePaths[spriteId - 70]).append(".data").toString());
        readPos = 0;
        ResourceTable.spriteModules[spriteId] = readShortMatrixVar(binData);
        ResourceTable.spriteFrames[spriteId] = readShortCubeVar(binData);
        ResourceTable.spriteAnims[spriteId] = readShortCubeVar(binData);
        ResourceTable.images[spriteId] = canvas.loadImage(new StringBuffer().append(ResourceTable.imagePaths[spriteId - 70]).append(".png").toString());
    }

    /**
     * Loads a unit sprite once: monsters (19 and above, except the heroes 35 and 36) come from
     * file spriteId - 19 and use animation rows 6..11 in place of 0..5; others from file spriteId.
     */
    public final void loadUnitSprite(int spriteId) {
        if (ResourceTable.images[spriteId] != null) {
            return;
        }
        int i = 0;
        if ((spriteId >= 19) && (spriteId != 35) && (spriteId != 36)) {
            byte[] binData = loadResourceBytes(new StringBuffer().append(ResourceTable.battlePathPrefix).append(spriteId - 19).append(".data").toString());
            readPos = 0;
            ResourceTable.spriteModules[spriteId] = readShortMatrixVar(binData);
            ResourceTable.spriteFrames[spriteId] = readShortCubeVar(binData);
            ResourceTable.spriteAnims[spriteId] = readShortCubeVar(binData);
            ResourceTable.images[spriteId] = canvas.loadImage(new StringBuffer().append(ResourceTable.battlePathPrefix).append(spriteId - 19).append(".png").toString());
            for (int j = 0; j < 6; ++j) {
                ResourceTable.spriteAnims[spriteId][j] = ResourceTable.spriteAnims[spriteId][j + 6];
            }
            return;
        } else {
            byte[] binData = loadResourceBytes(new StringBuffer().append(ResourceTable.battlePathPrefix).append(spriteId).append(".data").toString());
            readPos = 0;
            ResourceTable.spriteModules[spriteId] = readShortMatrixVar(binData);
            ResourceTable.spriteFrames[spriteId] = readShortCubeVar(binData);
            ResourceTable.spriteAnims[spriteId] = readShortCubeVar(binData);
            ResourceTable.images[spriteId] = canvas.loadImage(new StringBuffer().append(ResourceTable.battlePathPrefix).append(spriteId).append(".png").toString());
        }
    }

    /**
     * Loads effect sprite effectId once into the effect tables.
     */
    public final void loadEffectSprite(int effectId) {
        if (ResourceTable.npcImages[effectId] != null) {
            return;
        }
        byte[] binData = loadResourceBytes(new StringBuffer().append(ResourceTable.npcPathPrefix).append(effectId).append(".data").toString());
        readPos = 0;
        ResourceTable.npcModules[effectId] = readShortMatrixVar(binData);
        ResourceTable.npcFrames[effectId] = readShortCubeVar(binData);
        ResourceTable.npcAnims[effectId] = readShortCubeVar(binData);
        ResourceTable.npcImages[effectId] = canvas.loadImage(new StringBuffer().append(ResourceTable.npcPathPrefix).append(effectId).append(".png").toString());
    }

    /**
     * Loads effect file effectId into slot slotId, replacing what is there.
     */
    public final void loadEffectSpriteAt(int slotId, int effectId) {
        byte[] binData = loadResourceBytes(new StringBuffer().append(ResourceTable.npcPathPrefix).append(effectId).append(".data").toString());
        readPos = 0;
        ResourceTable.npcModules[slotId] = readShortMatrixVar(binData);
        ResourceTable.npcFrames[slotId] = readShortCubeVar(binData);
        ResourceTable.npcAnims[slotId] = readShortCubeVar(binData);
        ResourceTable.npcImages[slotId] = canvas.loadImage(new StringBuffer().append(ResourceTable.npcPathPrefix).append(effectId).append(".png").toString());
    }

    /**
     * Loads a battle file effectId - 80 into effect slot effectId once.
     */
    public final void loadAltEffectSprite(int effectId) {
        if (ResourceTable.npcImages[effectId] != null) {
            return;
        }
        byte[] binData = loadResourceBytes(new StringBuffer().append(ResourceTable.battlePathPrefix).append(effectId - 80).append(".data").toString());
        readPos = 0;
        ResourceTable.npcModules[effectId] = readShortMatrixVar(binData);
        ResourceTable.npcFrames[effectId] = readShortCubeVar(binData);
        ResourceTable.npcAnims[effectId] = readShortCubeVar(binData);
        ResourceTable.npcImages[effectId] = canvas.loadImage(new StringBuffer().append(ResourceTable.battlePathPrefix).append(effectId - 80).append(".png").toString());
    }

    public final void unloadSprite(int spriteId) {
        if (ResourceTable.images[spriteId] != null) {
            ResourceTable.images[spriteId] = null;
            ResourceTable.spriteModules[spriteId] = null;
            ResourceTable.spriteFrames[spriteId] = null;
            ResourceTable.spriteAnims[spriteId] = null;
        }
    }

    public final void unloadEffectSprite(int effectId) {
        if (ResourceTable.npcImages[effectId] != null) {
            ResourceTable.npcModules[effectId] = null;
            ResourceTable.npcFrames[effectId] = null;
            ResourceTable.npcAnims[effectId] = null;
            ResourceTable.npcImages[effectId] = null;
        }
    }

    /**
     * Frees effect slots 0..99 and 101..126.
     */
    public final void unloadAllEffects() {
        for (byte i = 0; i < 100;  ++i) {
            unloadEffectSprite(i);
        }
        for (byte i = 101; i < 127;  ++i) {
            unloadEffectSprite(i);
        }
    }

    //有关画动画的函数
    public final void drawSprite(int spriteId, int frameIndex, int x, int y, int flip) {
        this.drawSprite(this.screenGraphics, ResourceTable.images[spriteId], ResourceTable.spriteModules[spriteId], ResourceTable.spriteFrames[spriteId], frameIndex, x, y, flip);
    }

    /**
     * Panel with corner sprites 30..33.
     */
    public final void drawSelectionBox(int x, int y, int width, int height) {
        canvas.drawPanel(x, y, width, height);
        drawSprite(87, 30, x, y, 0);
        drawSprite(87, 31, x + width, y, 0);
        drawSprite(87, 32, x, y + height, 0);
        drawSprite(87, 33, x + width, y + height, 0);
    }

    /**
     * Sprites of the enemies, party members, effects (88..91), HUD (71), cast (72) and the
     * background.
     */
    private void loadBattleAssets() {
        for (int i = 0; i < enemyGroup.length; i++) {
            loadUnitSprite(enemyGroup[i][0]);
        }
        for (int i = 0; i < party.length; ++i) {
            if ((party[i] != null) && (party[i].status != -1)) {
                loadUnitSprite(party[i].spriteId);
            }
        }
        loadCharacterSprite(88);
        loadCharacterSprite(89);
        loadCharacterSprite(90);
        loadCharacterSprite(91);
        loadCharacterSprite(71);
        loadCharacterSprite(72);
        setBattleBgName();
    }

    /**
     * Portrait in a 40 by 40 clip: heroes use head images, others the first frame of their unit
     * sprite offset by portraitOffsets. With isLocalUnit a change of id frees the previous
     * portrait.
     */
    public final void drawCharacterIcon(int spriteId, int x, int y, boolean isLocalUnit) {
        if (cachedSprite != spriteId) { //如果请求的动画的ID不为缓存中ID的话
            if ((cachedSprite != -1) && (isLocalUnit)) {
                if ((cachedSprite >= 35) && (cachedSprite <= 36)) {
                    effectImages[cachedSprite - 35] = null;
                } else {
                    unloadSprite(cachedSprite);
                }
            }
            cachedSprite = (byte) spriteId;
        }

        screenGraphics.setClip(x, y, 40, 40);
        if ((spriteId >= 35) && (spriteId <= 36)) {
            loadHeadImage(spriteId - 35);
            byte[][] headOffsets = {{32, 34}, {27, 30}};
            directGraphics.drawImage(effectImages[spriteId - 35], x - headOffsets[spriteId - 35][0], y - headOffsets[spriteId - 35][1], 20, 8192);
        } else {
            loadUnitSprite(spriteId);
            drawSprite(spriteId, ResourceTable.spriteAnims[spriteId][0][0][0], x + ResourceTable.portraitOffsets[spriteId][0] + 40, y - ResourceTable.portraitOffsets[spriteId][1], 1);
        }
        resetClip();
    }

    /**
     * Three cursor animations of sprite 87 and the number images.
     */
    public final void initEffectSlots() {
        loadCharacterSprite(87);
        for (int i = 0; i < 3; ++i) {
            dialogZones[i] = new BattleSprite();
            dialogZones[i].init(87, i, 0, 0, 0);
        }
        loadNumberImages();
    }

    
    /**
     * Sets focusIndex to the element relation of attacker and defender, as elementRelation
     * computes it.
     */
    private  final void classifyCell(int attacker, int defender)
    {        
        for(int idx=0; idx<elementPairs.length; ++idx) {
            if(attacker==elementPairs[idx][0] && defender==elementPairs[idx][1]) {
                if(idx<5) {
                    setFocusIndex(0);
                } else {
                    setFocusIndex(1);
                }
                return;
            }
        }
        setFocusIndex(2);
    }
    
    private void setFocusIndex(int value)
    {
        focusIndex = (byte) value;
    }
    
    /**
     * Command ring input: left and right turn the ring, the right soft key goes back to the
     * previous member and returns an item it had chosen, key 0 turns on auto battle. Confirm runs
     * the command under the ring.
     */
    public final void handleBattleInput() {
        rotateRing();
        if(!isConfirmKey()) {
            if(isRightSoftKey()) {
                selectNextUnit(-1);
                if(activeCreature.actionType==2) {
                    if(activeCreature.itemId!=-1) {
                        addItemToBag(activeCreature.itemId, 1);
                        activeCreature.itemId=-1;
                    }
                } else if(awaitingInput) {
                    awaitingInput=false;
                }
            } else if(keyState==48) menuCursor=1;
        } else if(awaitingInput) {
            // Accepting the arena forfeit closes the fight and restores the backed-up team.
            setPhase(-15);
            closeBattle();
            
            arenaScreen.phase=0;
            actionKey=-10;
            mapScene.drawn=0;
            awaitingInput=false;
            if(null!=arenaScreen.backupPets) {
                arenaScreen.restoreTeam();
            }
        } else {
            switch(activeCreature.actionType) {
            default: break;
            case 0: executeAction(); break;
            case 1:
                // Magic is refused while sealed.
                if(!commandEnabled[activeCreature.actionType]) {
                    showMessage("\u88ab#2\u5c01\u9b54#0\uff0c\u4e0d\u80fd\u4f7f\u7528\u6cd5\u672f", 0);
                } else {
                    subState=1;
                }
                break;
            case 2: subState=2;break;
            case 3:
                // Defending aims at the unit itself and ends its choice.
                activeCreature.targetIndex = (short) activeCreature.slotIndex;
                selectNextUnit(1);
                break;
            case 4:
                if(actionKey==-127 && !awaitingInput) {
                    awaitingInput=true;
                    arenaScreen.bbsNotice="\u9003\u8dd1\u5c06\u89c6\u4e3a\u653e\u5f03\u6311\u6218\uff0c\u662f\u5426\u653e\u5f03\u6311\u6218\uff1f";
                } else if(!commandEnabled[activeCreature.actionType]) {
                    showMessage("\u4e0d\u80fd\u9003\u8dd1",0);
                } else {
                    // Fleeing succeeds 60 percent of the time; on failure this member's turn is
                    // spent and charge stops going back to it.
                    if(chance(60)) {
                        setPhase(-15);
                        closeBattle();
                        showMessage("\u9003\u8dd1\u6210\u529f",0);
                    } else {
                        showMessage("\u9003\u8dd1\u5931\u8d25",0);
                        selectNextUnit(1);
                        charge=menuIndex;
                    }
                }
                break;
            case 5:
                menuCursor=1;
                break;
            // Opens the NPC shop page 2 over the fight; leaving it returns to the command phase.
            case 6:
                resetToIdle();
                loadItemPage(2);
                pendingFlag=1;
                break;
            }
        }
    }
    public final void startSlideIn(){ difficulty=1; cameraX=cameraStep;}
    /**
     * Battle HUD of the active unit: HP and MP orbs, level, numbers, status markers and portrait,
     * sliding in from 50 pixels below. Runs the script step each frame during the scripted battle.
     */
    public final void drawBattleView(){
        if(difficulty==1) {
            cameraX =(short) approach(cameraX, 0, 20);
            
            resetTranslate();
            screenGraphics.translate(0, cameraX);
            
            if(cameraX==0) difficulty=0;
        }
        
        drawPanel(false, 0, 271, 240, 49);
        
        drawSprite(71, 0, battleX, battleY, 0);
        // Orb fill clip: at 60 of 120 HP the top moves 13 pixels down; below half HP the orb
        // blinks.
        if(activeCreature.stats[10]>activeCreature.stats[11]>>1) {
            screenGraphics.setClip(0,0,240,battleY+147-activeCreature.stats[10]*27/activeCreature.stats[11]);
        } else if((frameTick%4)<2) {
            screenGraphics.setClip(0,0,240,battleY+147-activeCreature.stats[10]*27/activeCreature.stats[11]);
        }
        drawSprite(71, 1, battleX, battleY, 0);
        screenGraphics.setClip(0,0,240,battleY+147-activeCreature.stats[8]*27/activeCreature.stats[9]);
        drawSprite(71, 2, battleX, battleY, 0);
       
        resetClip();
        screenGraphics.setColor(16777215);
        drawStringAt(screenGraphics, activeCreature.name, 137,317, 33);
        drawNumber(activeCreature.stats[17], 97,276, 1, 0);
        int iconX;
        int iconY;
        int textX=0;
        int textY=0;
        int amountX=0;
        int amountY=0;
        iconX=-56+battleX;
        iconY=129+battleY;
        drawIcon(iconX, iconY, 8);
        iconX=-56+battleX;
        iconY=143+battleY;
        drawIcon(iconX, iconY, 7);
        drawNumber(activeCreature.stats[10],-56+battleX,129+battleY,1,8);
        drawNumber(activeCreature.stats[11],-18+battleX,129+battleY,1,8);
        drawNumber(activeCreature.stats[8],-56+battleX,143+battleY,1,7);
        drawNumber(activeCreature.stats[9],-18+battleX,143+battleY,1,7);
        drawActiveMarkers();
        if(autoBattle==1) {
            runScript();
        }

        
        int portrait;
        if(activeCreature.name.equals(ResourceTable.characterNames[0])) portrait=0;
        else if(activeCreature.name.equals(ResourceTable.characterNames[1])) portrait=1;
        else portrait=2;
        loadHeadImage(portrait);
        screenGraphics.drawImage(effectImages[portrait], 240, 320,40);
    }
    
    /**
     * Loads head image index on first use.
     */
    private void loadHeadImage(int index)
    {
        if(effectImages[index]==null) {
            effectImages[index]=canvas.loadImage("/data/head/"+index+".png");
        }
    }
    
    private void resetAllMarkers()
    {
        minLevel=-1;
        levelFlag=-1;
        unitBuffSlot=-1;
        defense=-1;
    }
    private void resetMarkers()
    {
        unitBuffSlot=-1;
        defense=-1;
    }
    /**
     * Alternates between status slots 0 and 1 every 4 frames and keeps showing the last slot found
     * active.
     */
    private void drawUnitMarkers(Creature unit)
    {
        final int posX = 140, posY = 18;
        byte slot=(byte)((frameTick%8)>>2);
        if(unit.buffs[slot][0]>0) unitBuffSlot=slot;
        if(unitBuffSlot!=-1) {
            drawStatusIcon(unit.buffs[unitBuffSlot][6], unit.buffs[unitBuffSlot][5],  posX, posY);
        }
        
        if(unit.debuffs[slot][0]>0) defense=slot;
        if(defense!=-1) {
            drawStatusIcon(unit.debuffs[defense][6], unit.debuffs[defense][5],  posX+15, posY);
        }
    }
    private void drawActiveMarkers()
    {
        final int posX = 115, posY = 275;
        byte slot=(byte)((frameTick%8)>>2);
        if(activeCreature.buffs[slot][0]>0) minLevel=slot;
        if(minLevel!=-1) {
            drawStatusIcon(activeCreature.buffs[minLevel][6], activeCreature.buffs[minLevel][5], posX, posY);
        }
        if(activeCreature.debuffs[slot][0]>0) levelFlag=slot;
        if(levelFlag!=-1) {
            drawStatusIcon(activeCreature.debuffs[levelFlag][6], activeCreature.debuffs[levelFlag][5], posX+18, posY);
        }
    }
    /**
     * Remembers the direction pressed so the arrows are nudged once.
     */
    public final void updateCursorKeys()
    {
        if(keyState==-3) {
            won=-1;
        } else if(keyState==-4) {
            won=1;
        } else if(keyState==-1) {
            battleFlag=-1;
        } else if(keyState==-2) {
            battleFlag=1;
        }
    }
    
    /**
     * Quest log page: five rows from pageOffset, finished quests marked, and the text of the quest
     * under the cursor.
     */
    private  void drawRecordList(){
        canvas.drawFrame();
        canvas.drawPanel(0,0, 240,30);        
        
        canvas.drawPanel(0,27, 240, 272);           
        canvas.drawPanelAlt(13, 164, 215, 116);
        
        panelX=120;
        panelY=160;
        int spriteX=0;
        int spriteY=0;
        
        drawSprite(87,0,panelX,panelY,0);
        drawSprite(87,6,panelX,panelY,0);
        
        final int itemH=24;
        for(byte row=0; row<5; ++row) {
            drawFrameEdge(12,36+row*itemH,214,20);
        }
        
        resetClip();
        screenGraphics.setColor(16777157);        
        drawStringAt(screenGraphics, ResourceTable.questTabTitles[cursorCol], 120,5, 17);
        drawStringAt(screenGraphics, progressPercent+"%", 220,5, 24);
              
        drawVerticalArrows(120,14,102);
        
        String[][] names = cursorCol==0 ? ResourceTable.mainQuests:ResourceTable.sideQuests;
        // The main list shows quests up to the current progress, the side list the unlocked side
        // quests.
        int count = cursorCol==0 ? (int) ResourceTable.mainQuestProgress:ResourceTable.sideQuestStates.length;
        if(cursorCol==0 && count >= ResourceTable.mainQuests.length) {            
            count = ResourceTable.mainQuests.length;
            if(cursorRow >= (ResourceTable.mainQuests.length)) {
                cursorRow = (byte) ((ResourceTable.mainQuests.length)-1);
            }
        }
        String done="[\u5b8c\u6210]";
        int idx = pageOffset;
        int slot = 0;
        while(pageOffset >= 0 && idx < count && idx < pageOffset+5)
        {
            spriteY = panelY+itemH*slot;
            if(idx==cursorRow) {               
                drawSprite(87, 1, panelX, spriteY-5, 0);
                screenGraphics.setColor(16777157);
            } else {
                screenGraphics.setColor(0xB39D70);
            }
            
            if(cursorCol==0) {
                // Main quests before the current one are finished.
                if(idx<ResourceTable.mainQuestProgress-1) {
                    drawStringAt(screenGraphics, done,20,44+itemH*slot-8, 20);
                }
            } else {
                if(ResourceTable.sideQuestStates[idx]==2) {                
                    drawStringAt(screenGraphics, done,20,44+itemH*slot-8, 20);
                }                
            }
            drawStringAt(screenGraphics, names[idx][0], panelX, 44+itemH*slot-8,
                              17);
            
            ++idx;
            ++slot;
        }        
        
        drawArrowPair(120, 95, 58, cursorRow>0, cursorRow<(count-1));        
        if(count>0) {
            if(layoutMode==1) layoutText(names[cursorRow][1], 204,0);
            drawScrollingText(18,173, 110, 5);
        }                           
        drawSideBar();
        
        showCenteredBanner("\u63092,8\u952e\u9009\u62e9\u4efb\u52a1\uff0c\u63094,6\u952e\u66f4\u6362\u4efb\u52a1\u7c7b\u578b");
    }
    
    
    private  void loadStockData() {
        loadStockState();
    }
    
    /**
     * Keeps only side quests with a flag above 0, with their states; state 2 is finished.
     */
    private  void buildStockList(){
        String[][] names=new String[ResourceTable.allSideQuests.length][2];
        byte[] states=new byte[names.length];
        
        int count=0;        
        for(int idx=0; idx<names.length; ++idx) {
            if(ResourceTable.sideQuestFlags[idx]>0) {
                names[count] = ResourceTable.allSideQuests[idx];
                states[count] = ResourceTable.sideQuestFlags[idx];
                ++count;
            }
        }
        ResourceTable.sideQuests = names;
        ResourceTable.sideQuestStates = new byte[count];
        System.arraycopy(states, 0, ResourceTable.sideQuestStates, 0, count);
    }

    /**
     * Record 9: byte 0 main quest progress, the rest side quest flags; an empty record starts
     * everything at 0.
     */
    private void loadStockState() {
        byte[] data;
        if((data=recordStoreOp(9, null, 1))[0]==-1) {
            ResourceTable.sideQuestFlags=new byte[ResourceTable.allSideQuests.length];
            ResourceTable.mainQuestProgress=0;
        } else {
            ResourceTable.sideQuestFlags=new byte[data.length-1];
            System.arraycopy(data, 1, ResourceTable.sideQuestFlags, 0, data.length-1);
            ResourceTable.mainQuestProgress=data[0];
        }
    }
    
    public final void saveStockState() {
        byte[] data = new byte[ResourceTable.sideQuestFlags.length+1];
        data[0]=ResourceTable.mainQuestProgress;
        System.arraycopy(ResourceTable.sideQuestFlags, 0, data, 1, data.length-1);
        recordStoreOp(9, data, 2);
    }
    
    /**
     * Quest log input: keys 1 and 3 switch to the main or side list (or leave when already there),
     * left and right toggle, up and down scroll.
     */
    public final void handleListInput()
    {
        clearInputFlags();
        if(!isConfirmKey()) {           
            if(isRightSoftKey()) {
                if(actionKey==-10) {
                    finishLeaving();
                } else {
                    closeShop();
                }
            } else if(keyState==49 || keyState==51) {                
                if(keyState==51 && cursorCol==0) {
                    updateSelection(1);
                } else if(keyState==49 && cursorCol==1) {
                    updateSelection(0);
                } else {
                    finishLeaving();
                }
            } else {
                layoutMode=1;
                int count = (cursorCol==0 ? (int) ResourceTable.mainQuestProgress:ResourceTable.sideQuestStates.length);
                if(keyState==-3 || keyState==-4) {
                    updateSelection(cursorCol^1);
                } else {
                    scrollCursor(count, 5);
                }
            }
        }
        updateCursorKeys();
    }
    
    /**
     * World menu column panel with its entries; a locked column is clipped to its header with a
     * locked text.
     */
    private  void drawDetailPage(){
        int itemX;
        int itemY;
        
        int listY=0;       
        int detailW = 150;        
        int height = ResourceTable.menuEntries[cursorCol].length*24+8+5;
        
        int centerX=0;
        int bottomY=0;
        
        int x1=0;
        int y1=0;
        int x2=0;
        int y2=0;
        
       if(!testBit(alphaLimit, cursorCol)) {
            screenGraphics.setClip(0,0, 240, 62);
        }
        canvas.drawPanel(45,38,detailW,25);
        canvas.drawPanel(45,60,detailW,height);
        screenGraphics.setColor(0x27403B);
        screenGraphics.fillRect(47,62,detailW-4,height-4);
        
        drawSprite(87,3, 120,60+height, 0);
        drawSprite(87,2, 120,160,0);
        
        drawVerticalArrows(120, 20, 75);
        
        screenGraphics.setColor(0x00FFD2);
        if(!testBit(alphaLimit,cursorCol)) {
            drawStringAt(screenGraphics, "\u5c1a\u672a\u5f00\u542f", 120,41, 17);
        } else {
            drawStringAt(screenGraphics, ResourceTable.menuTitles[cursorCol], 120,41, 17);
        }
        for(int row=0; row<ResourceTable.menuEntries[cursorCol].length; ++row) {
            y1 = 80+row*24;
            
            if(row==cursorRow) {                
                drawSprite(87, 5, 120,y1,0);              
                screenGraphics.setColor(16777157);
            } else {
                drawFrameEdge(62,y1-9,detailW-34,20);
                screenGraphics.setColor(0xB39D70);
            }
            drawStringAt(screenGraphics, ResourceTable.menuEntries[cursorCol][row], 120,y1-8, 
                              17);
        }
        
        drawSelectedItem(1, 46+cursorCol*31,8);
        
        mapScene.drawTip();
        drawTopBar();
        drawSideBar();
    }
    /**
     * Side arrows, one pixel further out on the side just pressed; the nudge is cleared after
     * drawing.
     */
    private void drawVerticalArrows(int x, int y, int half){
        if(won<0) {
            drawSprite(87, 20, x-half-3-1,y,0);
        } else {
            drawSprite(87, 20, x-half-3,y,0);
        }
        if(won>0) {
            drawSprite(87, 20, x+half+4+1,y, 1);
        } else {
            drawSprite(87, 20, x+half+4,y,1);
        }
        won=0;
    }
    public final void drawArrowPair(int x, int y, int half, boolean top, boolean bottom){
        if(top) {
            if(battleFlag<0) {                
                drawSprite(87, 27, x,y-half-3, 0);
            } else {
                drawSprite(87, 27, x,y-half-3,0);
            }
        }
        if(bottom) {
            if(battleFlag>0) {
                drawSprite(87, 28, x,y+half+4,0);
            } else {
                drawSprite(87, 28, x,y+half+4,0);
            }
            battleFlag=0;
        }
    }

/**
 * Reads and clears the static Creature.pendingCount; true when it was positive.
 */
private boolean takeCreatureFlag()
    {
        byte pending = Creature.pendingCount;
        Creature.pendingCount = 0;
        if(pending>0) return true;
        return false;
    }
    /**
     * Hit number over the unit; 0 shows as 1 and the spot is jittered.
     */
    public final void showHitEffect(Creature unit, int value, int effect) {
        if(value == 0) {
            value = 1;
        }
        spawnEffect(value,
                unit.screenX+random(3)-random(3), unit.screenY-30+random(1),
                2, effect, unit.stats[23]);
    }
    
    /**
     * Physical hit: status 1 blocks it, missesTarget dodges it. Base damage is split over hits,
     * may be critical, and 25 percent of the time doubles for units with stats[27] 1. Reflect
     * (status 3) sends back a percent of the damage, at least 1.
     */
    public final int attackWithCrit(Creature unit, Creature target, int effect, int hits) {
        if(target.getStatus(1)!=null)
        {
            showHitEffect(target, -1, 6);
            return 0;
        } else if(missesTarget(unit, target))
        {
            showHitEffect(target, -1, 5);
            return 0;
        }

        int base = basePhysicalDamage(unit, target);
        // Multi-hit attacks deal base/hits per hit
        if(hits>1) base /= hits;
        int damage = applyCriticalBonus(unit, target, base);

        if(paused) {
            effect = 4;
            paused = false;
        }

        // Double strike: 25% chance of two hits at 70% damage each
        if(unit.stats[27] ==1 && chance(25)) {
            showMessage("2\u8fde\u51fb", 1);
            // Two hits of 70 percent each: 50 becomes 35 twice, 70 in all.
            int half = (damage * 7 / 10);
            showHitEffect(target, half, effect);
            showHitEffect(target, half, effect);
            return (half<<1);
        }

        showHitEffect(target, damage, effect);

        // Reflect status returns part of the damage to the attacker
        short[] reflect = target.getStatus(3);
        if(reflect != null) {
            showMessage("\u4f24\u5bb3\u53cd\u5f39", 1);
            int reflected = Math.max(1,percentOf(damage, reflect[5]));
            unit.pendingMove -= reflected;
            showHitEffect(unit, reflected, 1);
        }
        return damage;
    }

    /** Physical damage before critical and multi-hit adjustments. */
    private int basePhysicalDamage(Creature unit, Creature target)
    {
        // Attack squared over 80 percent of defence: 40 attack against 50 defence gives 1600 / 40
        // = 40, plus random(3). Arena fights use 70 percent.
        int value = unit.stats[4] *unit.stats[4] /
                ( target.stats[5]*8/10 );
        if(actionKey ==-127) value = percentOf(value,70);
        int total = value + random(3);
        // Targets in status 7 take 30% less damage
        if(target.status ==7) total = total* 7/10;
        return total;
    }

    /**    
     * Magic attack on a target, scaled by the element relation.
     */
    public final int attackDamage(Creature unit, Creature target, int effect, int hits) {
        // Magic hit: status 0 blocks it, then hit roll, magic damage split over hits, critical
        // check, and element scaling.
        if(target.getStatus(0)!=null)
        {
            showHitEffect(target, -1, 6);
            return 0;
        } else if(missesTarget(unit, target))
        {
            showHitEffect(target, -1, 5);
            return 0;
        }

        int magic = computeMagicDamage(unit, target);
        if(hits>1) magic /= hits;
        int damage = applyCriticalBonus(unit, target, magic);

        if(paused && effect== 1) {
            effect = 4;
            paused = false;
        }

        // damageTable row 0 in tenths: relation 0 is 70 percent, 1 is 150, 2 is 100.
        int scaled=scaledDamage(activeCreature.stats[16], target.stats[16], damage,0);
        showHitEffect(target, scaled, effect);
        
        return scaled;
    }
    
    private int computeMagicDamage(Creature unit, Creature target)
    {
        // Magic squared over 70 percent of magic defence; skills hitting two or more opposing
        // units deal 70 percent.
        int magic = unit.stats[6] *unit.stats[6] /
                 ( target.stats[7]*7/10);
        if(actionKey ==-127) magic = percentOf(magic, 70);
        byte direction = ResourceTable.eventTable[unit.getSkillId()][unit.getSkillLevel()];
        if(direction<=-2)
        {            
            magic = magic*7/10;
        }
        int damage = magic + random(3);
        if(target.status ==7) damage = damage*7/10;
        return damage;
    }
    public final boolean isCriticalHit(Creature unit, Creature target)
    {
        // Skill 4 always strikes critically; otherwise the roll uses stats[12], stats[26] and
        // statBonus[4].
        if(unit.actionType ==1 && unit.getSkillId()==4) return true;
        return chance(unit.stats[12] +unit.stats[26]+unit.statBonus[4]);
    }
    
    public final int applyCriticalBonus(Creature unit, Creature target, int damage)
    {
        if(isCriticalHit(unit, target))
        {
            paused = true;
            // A critical adds half: 40 becomes 60.
            damage=damage*3/2;
        }
        return damage;
    }
    
    public final boolean missesTarget(Creature unit, Creature target) {
        // Hit chance: level difference plus 100 for heroes or 94 for others, plus statBonus[5],
        // minus stats[30]. A hero of level 10 against level 12 hits 98 percent.
        if(!chance(unit.stats[17]-target.stats[17]+
                ((unit.kind==0)?100:94)+unit.statBonus[5]-target.stats[30]))
        {
            return true;
        }
        return false;
    }
    
    /**
     * 0 for the first five listed pairs, 1 for later ones, 2 when the pair is not listed.
     */
    public final int elementRelation(int attacker, int defender) {
        for(int idx=0; idx<elementPairs.length; ++idx) {
            if(attacker==elementPairs[idx][0] && defender==elementPairs[idx][1]) {
                if(idx<5) return 0;
                else return 1;
            }
        }
        return 2;
    }
    
    private final int scaledDamage(int attacker, int defender, int value, int row) {
        return value*damageTable[row][elementRelation(attacker, defender)]/10;
    }
    
    public final String elementNameOf(Creature unit) {        
        return elementNames[unit.stats[16]];
    }
    public final void ensureItemIcon(){
        if(itemIcon==null) {
            itemIcon=canvas.loadImage("/data/ui/item.png");
        }
    }
    public final void ensureMagicIcon(){
        if(magicIcon==null) {
            magicIcon=canvas.loadImage("/data/ui/magic.png");
        }
    }
    public final void ensureMapIcon(){
        if(backdrop==null) {
            backdrop=canvas.loadImage("/data/ui/map.png");
        }
    }
    public final void ensureBuffIcon(){
        if(buffIcon==null) {
            buffIcon=canvas.loadImage("/data/battle/buff.png");
        }
    }
    /**
     * Skill cell: -2 is a red cross, -1 empty, any other code a frame of the magic icon strip.
     */
    private  void drawSlotIcon(int code, int x, int y)
    {
        if(code==-2) {
            screenGraphics.setColor(0xff0000);
            screenGraphics.drawLine(x+1,y+1,x+22,y+22);
            screenGraphics.drawLine(x+22,y+1,x+1,y+22);
            return;
        } else if(code==-1) return;
        drawClippedFrame(magicIcon, code, x+2,y+2, 20);
    }
    public final void updateParty() {
        for(int idx=0; idx<party.length; ++idx) {
            if(party[idx]!=null) party[idx].advanceFrame();
        }
    }
    /**
     * Status icon: types above 13 show nothing; type 13 uses frame 7 for positive values and 3
     * otherwise.
     */
    private  void drawStatusIcon(int id, int value, int x,int y)
    {
        if(buffIcon==null) ensureBuffIcon();
        if(id<=13) {
            byte frame;
            if(id==13) {
                if(value>0) frame=7;
                else frame=3;
            } else {
                frame=ResourceTable.buffFrames[id];
            }
            drawClippedFrame(buffIcon,frame,x,y,15);
        }
    }
    private  void drawItemIcon(int index, int x, int y)
    {
        drawClippedFrame(itemIcon, ResourceTable.itemIconFrames[index],x+1, y+1, 20);
    }
    
    private  void drawMapIcon(int frame,int x,int y)
    {
        if(backdrop==null) ensureMapIcon();
        drawClippedFrame(backdrop,frame, x,y,13);
    }

    /**
     * Draws frame frame of a horizontal strip of size-pixel frames, restoring the clip after.
     */
    private  void drawClippedFrame(Image image, int frame, int x, int y, int size)
    {
        savedClip[0] =screenGraphics.getClipX();
        savedClip[1] =screenGraphics.getClipY();
        savedClip[2] =screenGraphics.getClipWidth();
        savedClip[3] =screenGraphics.getClipHeight();
        int w=size;
        int h=size;
        screenGraphics.clipRect(x,y,w,h);
        screenGraphics.drawImage(image, x-frame*size,y,20);
        screenGraphics.setClip(savedClip[0] , savedClip[1], 
                savedClip[2],savedClip[3]);
    }
    /**
     * Command ring: seven icons that ease from their offsets while animState counts up; the front
     * icon glows when still.
     */
    private void animateRing(){                
        int length=graphTable.length;
        int positionX=0, positionY=0;
        
        if(animState>0) {
            --animState;
        } else if(animState<0) {
            ++animState;
        }
        animIndex=activeCreature.actionType;
        final int maxAnim=3;
    
        for(int idx=0; idx<length; ++idx) {
            short pOffsetX;
            short pOffsetY;
            if(animState==0) {
                pOffsetX=0;
                pOffsetY=0;
            } else {
                pOffsetX = (short) (ringOffsets[idx][0]*animState/maxAnim);
                pOffsetY = (short) (ringOffsets[idx][1]*animState/maxAnim);
            }
            drawSprite(71,15+animIndex,  120+graphTable[idx][0]+pOffsetX,150+graphTable[idx][1]+pOffsetY, 0);
            if(animState==0 && idx==0) {
                drawSprite(71,30+(frameTick%6), 120+graphTable[idx][0]+pOffsetX,150+graphTable[idx][1]+pOffsetY, 0);
            }
            if(++animIndex > length-1) animIndex=0;
        }
        drawSprite(71,22,   120,150,  0);
        drawSprite(71,23+activeCreature.actionType,   120,150,  0);        
    }


    /**
     * Ring positions scaled to 90 percent once, e.g. {0, -50} becomes {0, -45}.
     */
    private void initRing() {
        if(null == graphTable) {
            graphTable = new byte[][] {
                { 0, -50 }, { 39, -31 }, { 48, 12 }, { 21, 45 }, { -21, 45 }, { -48, 12 }, { -39, -31 }
            };
            for (int i = 0; i < graphTable.length; i++) {
                graphTable[i][0] = (byte) (graphTable[i][0] * 9 / 10);
                graphTable[i][1] = (byte) (graphTable[i][1] * 9 / 10);
            }
            ringOffsets = new short[graphTable.length][2];
        }
    }

    /**
     * Left and right set each icon's start offset toward its neighbour and wrap the command from 0
     * to 6.
     */
    private void rotateRing() {
        int size = graphTable.length;
        if (keyState == -3) {
            for (byte i = (byte) (size - 1); i > -1; i--) {
                ringOffsets[i][0] = (short) (graphTable[i][0] - 3 * graphTable[i - 1 < 0 ? size - 1 : i - 1][0] / 4);
                ringOffsets[i][1] = (short) (graphTable[i][1] - 3 * graphTable[i - 1 < 0 ? size - 1 : i - 1][1] / 4);
            }
            animState = -4;
            activeCreature.actionType--;
            if (activeCreature.actionType < 0) {
                activeCreature.actionType = (byte) (size - 1);
            }
            animIndex = activeCreature.actionType;
        } else if (keyState == -4) {
            for (byte i = (byte) (size - 1); i > -1; i--) {
                ringOffsets[i][0] = (short) (graphTable[i][0] - 3 * graphTable[i + 1 > size - 1 ? 0
                        : i + 1][0] / 4);
                ringOffsets[i][1] = (short) (graphTable[i][1] - 3 * graphTable[i + 1 > size - 1 ? 0
                        : i + 1][1] / 4);
            }
            animState = -4;
            activeCreature.actionType++;
            if (activeCreature.actionType > size - 1) {
                activeCreature.actionType = 0;
            }
            animIndex = activeCreature.actionType;
        }
    }

    private void resetRing() {
        initRing();
        int size = graphTable.length;
        for (byte i = (byte) (size - 1); i > -1; i--) {
            ringOffsets[i][0] = (short) (graphTable[i][0] - (3 * graphTable[i - 1 < 0 ? size - 1 : i - 1][0] >> 2));
            ringOffsets[i][1] = (short) (graphTable[i][1] - (3 * graphTable[i - 1 < 0 ? size - 1 : i - 1][1] >> 2));
        }
        animState = -4;
    }

    /**
     * Moves the popup menu selection with wrap.
     */
    private void moveMenuCursor() {
        if (keyState == -2) {
            layoutMode = 1;
            selectedIndex++;
            if (selectedIndex >= menuLabels.length)
                selectedIndex = 0;
        }
        else if (keyState == -1) {
            layoutMode = 1;
            selectedIndex--;
            if (selectedIndex < 0)
                selectedIndex = (byte) (menuLabels.length - 1);
        }
    }

    /**
     * Adds a percent of stats[11] plus amount through adjustX, with an optional hit number.
     */
    public final void applyAttribute(Creature unit, int percent, int amount, boolean showHit) {
        amount = amount + percentOf(unit.stats[11], percent);
        if (showHit) {
            unit.adjustX(amount);
            showHitEffect(unit, amount, 3);
        } else {
            unit.adjustX(amount);
        }
    }

    /**
     * Adds a percent of stats[9] plus amount through adjustY, with an optional hit number.
     */
    public final void applyHpBonus(Creature unit, int percent, int amount, boolean showHit) {
        amount = amount + percentOf(unit.stats[9], percent);
        if (showHit) {
            unit.adjustY(amount);
            showHitEffect(unit, amount, 2);
        } else {
            unit.adjustY(amount);
        }
    }

    /**
     * Picker row: portrait band plus HP and MP bars and numbers of party slot slot.
     */
    public final void drawFusionSlots(boolean active, int spacing, int headY, int headX, int slot, int row) {
        drawHead(active, spacing, headY, headX, slot, row);
        int textY = 19 + spacing * row;
        int startX = 138;

        // each row: current value, maximum value
        int[][] stats = {
            {
                party[slot].stats[10], party[slot].stats[11]
            },
            {
                party[slot].stats[8], party[slot].stats[9]
            }
        };
        for (int i = 0; i < stats.length; i++) {
            drawStatBar(startX, textY + i * 18 + 8,
                        70, stats[i][1], stats[i][0], i);
            drawNumber(stats[i][0], 165, textY + i * 18, 1, 0);
            drawNumber(stats[i][1], 200, textY + i * 18, 1, 0);
            drawIcon(166, textY + i * 18, 0);
        }
    }

    /**
     * Target picker: members in the fight; rows within targetCount from selectedIndex are
     * highlighted, e.g. three members, selection 2 and one target light only row 2.
     */
    private void drawBeastList() {
        drawPanel(false, 0, 0, 240, 320);

        Creature creature;

        for (byte i = 0; i < partySize; i++) {
            creature = party[partyOrder[i]];
            drawFusionSlots((i + partySize - selectedIndex) % partySize < targetCount, 50, 8, 10, partyOrder[i], i);
            drawOutlinedText(1, creature.name, 59, 15 + i * 50, 20);
            drawOutlinedText(1, elementNameOf(creature), 59, 35 + i * 50, 20);
            drawNumber(creature.stats[17], 79, 38 + i * 50, 0, 2);
            drawOutlinedText(0, "级", 102, 35 + i * 50, 20);
            creature.advanceFrame();
        }
        if (cursorMode > 0) {
            cursorMode++;
            if (cursorMode > 12) {
                cursorMode = 0;
                if (currentSlot()[1] <= 0) {
                    resetFusion();
                }
            }
        }
        drawTopBar();
        drawSideBar();
    }

    /**
     * Picker input: an item from the bag is checked and used on the selected member; a skill from
     * the status screen checks mana and targets, then acts on targetCount members and pays the
     * mana.
     */
    private void handleSkillInput() {
        if (cursorMode == 0)
            if (isConfirmKey()) {
                if (returnPhase == 25) {
                    if (canUseItem(currentSlot()[0], party[partyOrder[selectedIndex % partySize]])) {
                        applySkillEffect(currentSlot()[0], party[partyOrder[selectedIndex % partySize]], false);
                        currentSlot()[1] -= 1;
                        cursorMode = 1;
                    }
                }
                else if (returnPhase == 35) {
                    if (activeBeast.stats[8] < -getManaCost(activeBeast)) {
                        showMessage("法力值不够", 0);
                        return;
                    }

                    byte skillId = activeBeast.getSkillId();
                    byte result = 0;

                    for (int i = selectedIndex; i < selectedIndex + targetCount; i++) {
                        result += checkItemTarget(skillId, party[partyOrder[i % partySize]]);
                    }

                    if (targetCount == 1) {
                        switch (result) {
                        case 1:
                            showMessage("无须使用!", 0);
                            return;

                        case 2:
                            showMessage("无法使用!", 0);
                            return;
                        }
                    }

                    for (int i = selectedIndex; i < selectedIndex + targetCount; i++) {
                        applyItemEffect(activeBeast, party[partyOrder[i % partySize]]);
                    }
                    activeBeast.adjustY(getManaCost(activeBeast));
                    return;
                }

            }
            else if (isRightSoftKey()) {
                resetFusion();
            }
            else if (keyState == -2) {
                selectedIndex++;
                if (selectedIndex >= partySize)
                    selectedIndex = 0;
            }
            else if (keyState == -1) {
                selectedIndex--;
                if (selectedIndex < 0)
                    selectedIndex = (byte) (partySize - 1);
            }
    }

    /**
     * Lists the members in the fight and opens the picker (phase 46), remembering the phase to
     * return to; skill 5 acts on three members.
     */
    public final void initPartySelection() {
        partySize = 0;
        for (byte i = 0; i < party.length; i++) {
            if (party[i].spriteId != -1 && party[i].inParty == 1) {
                partyOrder[partySize++] = i;
            }
        }
        selectedIndex = 0;
        cursorMode = 0;
        returnPhase = phase;
        targetCount = 1;
        if (returnPhase == 35) {
            // skill 5 acts on three party members at once
            if (activeBeast.getSkillId() == 5) {
                targetCount = 3;
            }
        }
        phase = PHASE_PICK_TARGET;
    }

    /**
     * Item check on a unit: 0 usable, 1 not needed, 2 not possible; HP items on full HP, MP items
     * on full MP, revive items on healthy units, item 9 on heroes, items 31..34 always refused.
     */
    public final byte checkSkillTarget(int itemId, Creature unit) {
        if (itemId >= 0 && itemId <= 2) {
            if (unit.isLifeFull()) {
                return 1;
            }
            if (unit.isDead())
                return 2;
            return 0;
        }

        if (itemId >= 3 && itemId <= 5) {
            if (unit.isManaFull()) {
                return 1;
            }
            if (unit.isDead())
                return 2;
            return 0;
        }

        if (itemId == 6) {
            if (unit.isLifeFull() && unit.isManaFull()) {
                return 1;
            }
            if (unit.isDead())
                return 2;
            return 0;
        }

        if (itemId >= 7 && itemId <= 8) {
            if (unit.isStatusNormal())
                return 1;
            return 0;
        }

        if (itemId == 9) {
            if (unit.kind == 0) {
                return 2;
            }
            return 0;
        }

        if (itemId >= 31 && itemId <= 34) {
            return 2;
        }

        return 0;
    }

    /**
     * Shows the reason and returns false when the item cannot be used.
     */
    public final boolean canUseItem(int itemId, Creature unit) {
        byte result;
        if ((result = checkSkillTarget(itemId, unit)) == 1) {
            showMessage("无须使用！", 0);
            return false;
        }

        if (result == 2) {
            showMessage("无法使用！", 0);
            return false;
        }
        return true;
    }

    /**
     * Skill check like checkSkillTarget: healing skills refuse full or fallen units, skill 6
     * healthy ones.
     */
    public final byte checkItemTarget(int skillId, Creature unit) {
        if (skillId == 10 || skillId == 1 || skillId == 5) {
            if (unit.isLifeFull())
                return 1;
            if (unit.isDead()) {
                return 2;
            }
            return 0;
        }

        if (skillId == 6) {
            if (unit.isStatusNormal())
                return 1;
            return 0;
        }

        return 0;
    }

    /**
     * Out-of-battle skills: 6 revives with a percent of stats[11], 1 and 10 heal by it, 5 heals
     * only units with HP left.
     */
    public final void applyItemEffect(Creature source, Creature target) {
        int value = 0;
        switch (source.getSkillId()) {
        case 6:
            resetUnitState(target);
            applyAttribute(target, 0, (short) percentOf(target.stats[11], getAbsValue(source)), false);
            break;

        case 1:
            applyAttribute(target, value, percentOf(target.stats[11], getAbsValue(source)), false);
            break;

        case 10:
            applyAttribute(target, value, percentOf(target.stats[11], getAbsValue(source)), false);
            break;

        case 5:
            if (target.stats[10] > 0)
                applyAttribute(target, 0, (short) percentOf(target.stats[11], getAbsValue(source)), false);
            break;

        default:
            break;
        }
    }

    /**
     * Closes the picker back to the screen that opened it; on the status screen the skill tab
     * stays open.
     */
    public final void resetFusion() {
        buildStatPositions();
        loadAllMonsters();
        initImages();
        phase = returnPhase;
        cursorMode = 0;
        selectedIndex = -1;
        layoutMode = 1;
        if (phase == 35) {
            pendingAction = 0;
        }
    }

    /**
     * Pet list with up to nine rows and the details of the pet under the cursor.
     */
    public final void drawBeastDetail() {
        canvas.drawFrame();
        canvas.drawPanelAlt(1, 23, 110, 276);
        canvas.drawPanelAlt(109, 0, 130, 299);
        drawSprite(87, 72, 120, 160, 0);

        screenGraphics.setColor(0xffffc5);
        drawStringAt(screenGraphics, "妖兽列表", 58, 3, 17);

        if(0 == this.petCount) {
            return;
        }
        drawArrowPair(58, 158, 120, cursorRow > 0, cursorRow < petCount - 1);

        byte y = 0;
        byte startIndex = pageOffset;

        while (startIndex < petCount && y <= 8) {
            if(startIndex == cursorRow){
                drawSprite(87, 29, 8, 45 + y * 24, 0);
            }
            if (beasts[startIndex] != null) {
                screenGraphics.setColor(elementColors[beasts[startIndex].stats[13]]);
                drawStringAt(screenGraphics, new StringBuffer().append(startIndex + 1).append(" ")
                        .append(beasts[startIndex].name).toString(), 58, 38 + y * 24,
                        17);
            }
            startIndex++;
            y++;
        }

        drawCharacterIcon(beasts[cursorRow].spriteId, 113, 3, true);
        screenGraphics.setColor(0xffffc5);
        drawStringAt(screenGraphics, elementNameOf(beasts[cursorRow]), 184, 10, 17);
        drawStringAt(screenGraphics, new StringBuffer().append(beasts[cursorRow].stats[17]).append("级").toString(), 184, 30, 17);
        drawStringAt(screenGraphics, new StringBuffer().append("寿命：").append(beasts[cursorRow].stats[25]).toString(), 130, 52, 20);
        for (byte z = 0; z < baseAttributeNames.length; z++) {
            drawStringAt(screenGraphics, new StringBuffer().append(baseAttributeNames[z]).append("：").toString(), 130,
                         76 + z * 24, 20);
            drawStringAt(screenGraphics, String.valueOf(beasts[cursorRow].stats[attributeIndices[z]]), 130 + cjkCharWidth * 3,
                         76 + z * 24, 20);
        }
        drawTopBar();
        drawSideBar();
    }

    /**
     * Pet fusion (phase 102): steps 0 and 2 ask for the main and partner pet, 1 and 3 list pets, 4
     * previews the result, 5 to 7 handle skill inheritance and the payment question.
     */
    private void drawFusionScreen() {
        canvas.drawFrame();
        canvas.drawPanelAlt(0, 203, 239, 98);
        switch (subState) {
        case 0:
        case 2:
            drawSprite(87, 42 + 3, 120, 160, 0);

            screenGraphics.setColor(0xffffc5);
            drawStringAt(screenGraphics, "主融合怪", 77, 42, 20);
            drawStringAt(screenGraphics, "被融合怪", 77, 91 + 42, 20);

            if(subState == 0) {
                drawSelectedItem(2, 24, 32);
            } else if(subState == 2) {
                drawCharacterIcon(beasts[mainIndex].spriteId, 26, 32 + 2, false);
                drawSelectedItem(2, 24, 32 + 18 + 70);
            }

            drawArrows(47, 56 + 32, 7,
                        7, 7);

            drawFusionInfo(subState, 0);
            break;

        case 4:
        {
            drawSprite(87, 42 + 3, 120, 160, 0);
            drawCharacterIcon(beasts[mainIndex].spriteId, 26, 32 + 2, false);
            drawCharacterIcon(beasts[chosenIndex].spriteId, 26, 121, false);

            short nameX = 80;
            short arrowX = 168;
            short newValueX = 227;

            panelY = 31;
            short lifeOffset = 96;
            short lifeY = (short) (panelY + 1 + lifeOffset);
            if (images[1] == null) {
                images[1] = canvas.loadImage("/data/ui/up.png");
            }
            screenGraphics.setColor(0xffffc5);
            for (byte m = 0; m < baseAttributeNames.length; m++) {
                drawStringAt(screenGraphics, baseAttributeNames[m], nameX, panelY + m * 24, 20);
                screenGraphics.drawImage(images[1], arrowX, panelY + 1 + m * 24, 20);
                drawNumber(beasts[mainIndex].stats[attributeIndices[m]], arrowX - 3, panelY + 2 + m * 24, 1, 2);
                drawNumber(activeFighter.stats[attributeIndices[m]], newValueX, panelY + 2 + m * 24, 1, 1);
            }

            drawStringAt(screenGraphics, "寿命", nameX, panelY + lifeOffset, 20);
            directGraphics.drawImage(images[1], arrowX, lifeY, 20, 0x4000);

            // fusion costs the main beast 7 points of lifespan
            drawNumber(beasts[mainIndex].stats[25], arrowX - 3, lifeY + 1, 1, 2);
            // The preview shows lifespan minus 7, as fusePets takes.
            drawNumber(beasts[mainIndex].stats[25] - 7, newValueX, lifeY + 1, 1, 1);
            drawFusionInfo(subState, 0);

            if (confirmStage == 1) {
                drawMultilinePopup(new StringBuffer().append("是否要继承").append(beasts[chosenIndex].name)
                                        .append("的技能？").toString());
                break;
            }
            if (confirmStage == 2) {
                drawMultilinePopup(new StringBuffer()
                                        .append("是否完成这次融合？需要花费金币")
                                        .append(fusionCost(activeFighter)).toString());
            }
            break;
        }

        case 3:
            drawBeastDetail();
            break;

        case 1:
            drawBeastDetail();
            break;

        case 5:
            drawTargetPanels(false, true);
            drawSkillDescription(beasts[chosenIndex], cjkCharWidth, 208);
            break;

        case 6:
            drawTargetPanels(true, false);
            drawSkillDescription(activeFighter, cjkCharWidth, 208);
            break;

        case 7:
            drawTargetPanels(false, false);
            drawMultilinePopup(new StringBuffer()
                                    .append("是否完成这次融合？需要花费金币")
                                    .append(fusionCost(activeFighter)).toString());
            break;

        default:
            break;
        }
        drawTopBar();
        drawSideBar();
    }

    /**
     * Fusion input by step. The list steps need lifespan above 7 for the main pet and a different
     * partner; 4 asks about inheriting a skill, 5 picks it, 6 picks one to replace when no slot is
     * free, 7 confirms; the right soft key steps back.
     */
    private void handleFusionInput() {
        layoutMode = 1;

        switch (subState) {
        default:
            break;

        case 5:
            if (isConfirmKey()) {
                if(beasts[chosenIndex].getSkillId() < 0) {
                    return;
                }
                // No free slot: the next step picks the skill to replace.
                if (beasts[mainIndex].freeSkillSlots() == 0) {
                    layoutMode = 1;
                    subState++;
                    showMessage("请选择要替换的技能", 0);
                    return;
                }
                activeFighter.learnSkill(beasts[chosenIndex].getSkillId(),
                                    beasts[chosenIndex].getSkillLevel());
                subState = 7;
            } else if (isRightSoftKey()) {
                subState--;
                confirmStage = 0;
            } else {
                moveSkillCursor(beasts[chosenIndex]);
            }
            break;

        case 6:
            if (isConfirmKey()) {
                if(activeFighter.getSkillId() < 0) {
                    return;
                }
                int targ = activeFighter.cursorCol + activeFighter.cursorRow * 3;
                int src = beasts[chosenIndex].cursorCol + beasts[chosenIndex].cursorRow * 3;
                activeFighter.skills[0][targ] = beasts[chosenIndex].skills[0][src];
                activeFighter.skills[1][targ] = beasts[chosenIndex].skills[1][src];
                subState++;
            } else if (isRightSoftKey()) {
                subState--;
            } else {
                moveSkillCursor(activeFighter);
            }
            break;

        case 7:
            if (isConfirmKey())
                commitFusion();
            else
            if (isRightSoftKey()) {
                subState = 5;
                // Going back restores the result's skills from the main pet.
                for (int k = 0; k < activeFighter.skills.length; k++)
                    System.arraycopy(beasts[mainIndex].skills[k], 0, activeFighter.skills[k], 0, activeFighter.skills[k].length);

            }
            break;

        case 4:
            if (confirmStage == 0) {
                if (isConfirmKey()) {
                    if (beasts[chosenIndex].skillCount() > 0)
                        confirmStage++;
                    else
                        confirmStage = 2;
                } else
                if (isRightSoftKey())
                    subState--;
            }
            else
            if (confirmStage == 1) {
                if (isConfirmKey()) {
                    layoutMode = 1;
                    subState++;
                    showMessage("请选择要继承的技能", 0);
                    layoutMode = 1;
                    confirmStage = 0;
                } else
                if (isRightSoftKey())
                    confirmStage++;
            }
            else if (confirmStage == 2) {
                if (isConfirmKey())
                    commitFusion();
                else
                if (isRightSoftKey())
                    confirmStage = 0;
            }
            break;

        case 0:
            if (isConfirmKey()) {
                subState++;
                pageOffset = 0;
                cursorRow = 0;
            } else
            if (isRightSoftKey()) {
                closeShop();
            }
            break;

        case 2:
            if (isConfirmKey()) {
                subState++;
                pageOffset = 0;
                cursorRow = 0;
            } else
            if (isRightSoftKey())
                subState--;
            break;

        case 1:
        case 3:
            if (isConfirmKey()) {
                if (subState == 1) {
                    if (petCount > 0) {
                        if (beasts[cursorRow].stats[25] <= 7) {
                            showMessage("寿命上限大于#27#0才能融合，请使用#2仙寿丹#0增加妖兽寿命", 0);
                            return;
                        }
                        mainIndex = cursorRow;
                        beasts[mainIndex].refresh();
                    }
                } else if(subState == 3){
                    chosenIndex = cursorRow;
                    beasts[chosenIndex].refresh();
                    if(chosenIndex == mainIndex){
                        showMessage("已经被选中，请选择其他怪", 0);
                        return ;
                    }
                    if(beasts[chosenIndex].inParty == 1){
                        showMessage("参战妖兽被融合后，请记得选择其他妖兽参战哦。", 0);
                    }
                    activeFighter = fusePets(beasts[mainIndex], beasts[chosenIndex]);
                    if(null == activeFighter){
                        return ;
                    }
                }
                subState++;
                confirmStage = 0;
            } else if (isRightSoftKey()) {
                subState--;
            } else {
                scrollCursor(petCount, 7);
            }
            break;
        }
    }

    /**
     * Pays fusionCost, puts the result in the main pet's place, removes the partner and closes.
     */
    private void commitFusion() {
        String s = new StringBuffer().append("#中#2").append(beasts[chosenIndex].name)
                                 .append("#0融入#2").append(activeFighter.name).append(" #0").toString();
        if (gold < fusionCost(activeFighter)) {
            showInsufficientFunds();
        } else {
            gold -= fusionCost(activeFighter);
            beasts[mainIndex] = activeFighter;
            activeFighter = null;
            removeBeast(chosenIndex);
            closeShop();
            showMessage(new StringBuffer().append(s)
                                     .append("#回#中属性增强，融合结束#回").toString(), 0);
        }
    }

    /**
     * Price: (17 + tier) * level + (level / 4 + 1) * (40 * tier + 140); tier 1 at level 10 costs
     * 180 + 3 * 180 = 720.
     */
    private int fusionCost(Creature creature) {
        return (17 + creature.stats[13]) * creature.stats[17] + (creature.stats[17] / 4 + 1) * (40 * creature.stats[13] + 140);
    }

    /**
     * Removes a pet, shifts the rest down and rebuilds the party slots from heroes and the
     * fighting pet.
     */
    private void removeBeast(int removeIndex) {
        beasts[removeIndex].inParty = 0;

        beasts[removeIndex] = null;
        for (int i = removeIndex; i < petCount - 1; i++) {
            beasts[i] = beasts[i + 1];
        }
        beasts[petCount - 1] = null;
        petCount--;

        for (int k = 0; k < 3; k++) {
            party[k] = new Creature();
        }

        refreshMonster();
        initState();

        if (phase == 35) {
            cyclePet(0, party);
        } else if (phase == 45) {
            cyclePet(0, beasts);
        }
    }

    /**
     * Opens pet fusion on its first step.
     */
    private void resetFusionState() {
        loadAllMonsters();
        initImages();
        phase = 102;
        saveCursor();
        cursorRow = 0;
        pageOffset = 0;
        cursorCol = 0;
        subState = 0;
        mainIndex = -1;
        chosenIndex = -1;
        layoutMode = 1;
    }


    /**
     * Weapon fusion (phase 115): choose a weapon, then a pet, then preview the weapon's new
     * element, effect chance and attack bonuses (a twentieth of the pet's stats).
     */
    private void paintFusionPanel() {
        canvas.drawFrame();
        canvas.drawPanelAlt(0, 203, 240, 98);
        int x = 0, y = 0, width = 0, height = 0, len = 0, ox = 0;
        switch (subState) {
            case 0 :
            case 2 :
                drawSprite(87, 45, 120, 160, 0);
                drawArrows(47, 88, 7, 7, 7);
                screenGraphics.setColor(0xffffc5);
                drawStringAt(screenGraphics, "被融合怪", 77, 133, 20);
                if(subState == 0) {
                    drawStringAt(screenGraphics, "武器", 77, 42, 20);
                    drawSelectedItem(2, 24, 32);
                } else if(subState == 2) {
                    drawItemIcon(mainIndex, 35, 44);
                    drawStringAt(screenGraphics, getItemName(mainIndex), 77, 42, 20);
                    drawSelectedItem(2, 24, 120);
                }
                drawFusionInfo(subState, 1);
                break;
            case 1 :
                paintBackpack();
                break;
            case 3 :
                drawBeastDetail();
                break;
            case 4 :
                int ii = 0, tmpColor = 0;
                drawSprite(87, 45, 120, 160, 0);
                drawCharacterIcon(beasts[chosenIndex].spriteId, 26, 122, false);
                drawItemIcon(bag[foundBag][foundIndex][0], 33, 44);

                screenGraphics.setColor(0xffffc5);
                drawStringAt(screenGraphics, getItemName(mainIndex), 72, 32, 20);
                drawStringAt(screenGraphics, "可融合次数:" + bag[foundBag][foundIndex][6], 72, 52, 20);
                drawStringAt(screenGraphics, "物理伤害:+" + (beasts[chosenIndex].stats[0] / 20), 72, 72, 20);
                drawStringAt(screenGraphics, "法力伤害:+" + (beasts[chosenIndex].stats[1] / 20), 72, 92, 20);
                drawStringAt(screenGraphics, elementNameOf(beasts[chosenIndex]) + "：普通攻击", 72, 112, 20);
                drawStringAt(screenGraphics, "有" + lastEvent + "%的几率", 72, 132, 20);
                drawStringAt(screenGraphics, effectNames[beasts[chosenIndex].stats[16]], 72, 152, 20);
                drawFusionInfo(subState, 1);
                if(confirmStage == 1)
                    drawMultilinePopup("是否完成这次融合?");
                break;
            default:
                break;
        }
        drawTopBar();
        drawSideBar();
    }

    // Three stacked triangles; the one matching the current tick is drawn brighter.
    public final void drawArrows(int x, int y, int a, int b, int c) {
        for(int ii = 0; ii < 3; ii++) {
            if(3 - ii == Math.abs(((frameTick%8)/2)))
                screenGraphics.setColor(0x00ff00);
            else
                screenGraphics.setColor(0x009900);
            screenGraphics.fillTriangle(x, y+c*ii, x-a, y+b+c*ii, x+a, y+b+c*ii);
        }
    }

    /**
     * Weapon fusion input: the weapon needs fusions left, the effect chance becomes field 4 plus
     * 3, and the final confirm fuses and removes the pet.
     */
    private void updateFusion() {
        layoutMode = 1;
        switch (subState) {
            case 0 :
                if(isConfirmKey()) {
                    subState++;
                    cursorCol = 1;
                    pageOffset = 0;
                    cursorRow = 0;
                } else if(isRightSoftKey())
                    closeShop();
                break;
            case 1 :
                if(isConfirmKey()) {
                    if(bag[cursorCol][cursorRow][1] <= 0)
                        return;
                    if(bag[cursorCol][cursorRow][6] <= 0) {
                        showMessage("可融合次数为0，不能再融合", 0);
                        return;
                    } else {
                        foundBag = cursorCol;
                        foundIndex = cursorRow;
                        mainIndex = bag[foundBag][foundIndex][0];
                        subState++;
                    }
                } else if(isRightSoftKey())
                    subState--;
                else
                    moveInGrid(bagPages[cursorCol], gridCols, gridRows);
                break;
            case 2 :
                if(isConfirmKey()) {
                    subState++;
                    pageOffset = 0;
                    cursorRow = 0;
                } else if(isRightSoftKey())
                    subState--;
                break;
            case 3 :
                if(isConfirmKey()) {
                    chosenIndex = cursorRow;
                    beasts[chosenIndex].refresh();
                    lastEvent = (byte)(bag[foundBag][foundIndex][4] + 3);
                    subState++;
                    confirmStage = 0;

                } else if(isRightSoftKey())
                    subState--;
                else
                    scrollCursor(petCount, 7);
                break;
            case 4 :
                if(confirmStage == 0) {
                    if(isConfirmKey())
                        confirmStage++;
                    else if(isRightSoftKey())
                        subState--;
                    break;
                }
                if(confirmStage == 1) {
                    if(isConfirmKey() == true) {
                        pickFusionSource(foundIndex, chosenIndex);
                        removeBeast(chosenIndex);
                        showMessage("融合成功", 0);

                        closeShop();
                    } else if(isRightSoftKey() == true) {
                        confirmStage--;
                    }
                }
                break;
        }
    }

    /**
     * Gives the weapon the pet's element and the chance, spends a fusion and adds a twentieth of
     * the pet's stats 0 and 1 to the attacks, stored split: 125 plus 3 is stored as 1 and 28. A
     * worn weapon is equipped again so its owner's bonuses update.
     */
    private void pickFusionSource(int slot, int beastIndex) {
        int bonus = 0x0, current = 0x0;
        bag[1][slot][3] = (byte)beasts[beastIndex].stats[16];
        bag[1][slot][4] = lastEvent;
        bag[1][slot][6]--;

        // Bonus values are stored split into hundreds and remainder.
        bonus = beasts[beastIndex].stats[0] / 20;
        current = attrVal(slot, 7);
        bonus += current;
        bag[1][slot][7] = (byte)(bonus / 100);
        bag[1][slot][8] = (byte)(bonus % 100);

        bonus = beasts[beastIndex].stats[1] / 20;
        current = attrVal(slot, 9);
        bonus += current;
        bag[1][slot][9] = (byte)(bonus / 100);
        bag[1][slot][10] = (byte)(bonus % 100);
        if(bag[1][slot][2] != -1) {
            equipSkill(actors[bag[1][slot][2]], 0, (byte)slot);
        }

    }

    /**
     * Opens weapon fusion (phase 0x73, 115) on the weapon tab.
     */
    public final void resetCatalog() {
        loadAllMonsters();
        initImages();
        saveCursor();
        cursorCol = 1;
        cursorRow = 0;
        pageOffset = 0;
        phase = (byte)0x73;
        sortItemSlots();
        selectedIndex = -1;
        catalogReady = true;
        layoutMode = 1;
    }

    /**
     * Whether the accessory in stats[21] is item record.
     */
    private boolean matchesFusionRecord(Creature creature, int record) {
        if(creature.stats[21] == -1)
            return false;
        if(bag[3][creature.stats[21]][0] == record)
            return true;
        return false;
    }

    /**
     * Weapon effect on a normal attack with the weapon's chance: 0 gold, 1 confusion, 2 100 extra
     * damage on the first target, 3 burning for 45 percent of physical damage, 4 seal; unarmed
     * units or status 1 do nothing.
     */
    private void applyBattleItem(Creature user, Creature target) {
        if(user.status == 1)
            return;
        if(user.stats[18] == -1)
            return;
        byte effect = (byte)bag[1][user.stats[18]][3];
        byte effectChance = bag[1][user.stats[18]][4];
        if(effect != -1 && chance(effectChance)) {
            switch (effect) {
                case 0 :
                    adjustMorale(randomRange(3, 20), 1);
                    break;
                case 1 :
                    applyStatusEffect(9, target, 2, 0, 1);
                    break;
                case 2 :
                    if(reserveUnits[0].isAlive()) {
                        reserveUnits[0].adjustX(-100);
                        showHitEffect(reserveUnits[0], 100, 4);
                    }
                    break;
                case 3 :
                    applyStatusEffect(13, target, 2, -basePhysicalDamage(activeCreature, target) * 45 / 100, 1);
                    break;
                case 4 :
                    applyStatusEffect(8, target, 2, 0, 1);
                    break;
            }
        }
    }

    /**
     * Frees portrait sprites 75..82 and the head images.
     */
    public final void initImages() {
        for(int ii = 75; ii < 83; ii++) {
            unloadSprite(ii);
        }
        effectImages = new Image[3];
    }

    /**
     * Frees unit sprites 0..36.
     */
    private void loadAllMonsters() {
        for(byte ii = 0; ii <= 36; ii++) {
            unloadSprite(ii);
        }
    }

    /**
     * Fusion hint under the screen; weapon fusion uses the rows 5 further on. Row 2 suggests a
     * partner element: element 0 suggests 4.
     */
    public final void drawFusionInfo(int row, int mode) {
        int width = 0;
        if(layoutMode == 1) {
            if(mode == 1)
                row += 4 + 1;
            if(row == 2) {
                short majorElement = beasts[mainIndex].stats[16];
                byte[] suggested = {4, 2, 0, 1, 3};
                infoTexts[row] = "主妖兽属性为" + elementNames[majorElement] + "，建议辅妖兽为" + elementNames[suggested[majorElement]] + "属性从而获得更多的属性加成。";
            }
            layoutText(infoTexts[row], 224, 0);
        }
        drawScrollingText(8, 206, 90, 4);
    }

    /**
     * True only for a fallen target in a battleMode -1 fight.
     */
    public final boolean canCapture(Creature target) {
        if(battleMode == -1) {
            if(target.isDead())
                return true;
        }
        return false;
    }
    /**
     * Reads battle tables from data 14 in file order.
     */
    public final void loadSpawnData() {
        byte[] tempResource;
        tempResource = loadDat(14);

        readPos = 2;
        levelBytes = readByteArray(tempResource);
        spawnRules = readShortCube(tempResource);
        eventRules = readByteMatrix(tempResource);
        ResourceTable.buffFrames = readByteArray(tempResource);
        ResourceTable.rewardTable = readByteMatrix(tempResource);
        enemyPositions = readShortCube(tempResource);
        partyPositions = readShortCube(tempResource);
        encounterTable = readByteMatrix(tempResource);
    }

    // Each rule is a triple: trigger tick, action type, parameter.
    private void applyEventRules() {
        int damage = 0;
        for(int i = 0, j = 0, index = actionId * 3 + actionParam; i < eventRules[index].length; i += 3) {
            if(eventCounter == eventRules[index][i]) {
                switch (eventRules[index][i + 1]) {
                    case 0 : {
                        for(j = 0; j < reserveUnits.length; j++) {
                            if(reserveUnits[j].actionType == 3) {
                                reserveUnits[j].setMode(1);
                                continue;
                            } else if(reserveUnits[j].status == 9) {
                                if(activeCreature.actionType == 1) {
                                    if(activeCreature.getSkillId() == 9) {
                                        reserveUnits[j].animRow = 5;
                                        if(eventRules[index][i + 2] == 1) {
                                            reserveUnits[j].screenX += 3;
                                            reserveUnits[j].screenY -= 3;
                                        } else {
                                            reserveUnits[j].screenX += 2;
                                            reserveUnits[j].screenY -= 2;
                                        }
                                        continue;
                                    }
                                }
                                reserveUnits[j].setMode(0);
                            }
                        }
                        break;
                    }
                    case 1 : {
                        for(j = 0; j < reserveUnits.length; j++) {
                            if(reserveUnits[j].status == 7 || reserveUnits[j].status == 9) {
                                if(activeCreature.actionType == 1 && activeCreature.getSkillId() == 9) {
                                    // Capture chance grows as the target's health drops.
                                    int captureChance = 100
                                            - reserveUnits[j].stats[17]
                                            - reserveUnits[j].stats[10] * 100 / reserveUnits[j].stats[11] / 2;
                                    if(matchesFusionRecord(activeCreature, 26))
                                        captureChance += 50;
                                    if(chance(captureChance) && bonusPet(reserveUnits[j]) == 1) {
                                        reserveUnits[j].status = -1;
                                    } else {
                                        reserveUnits[j].onCaptureFail();
                                        if(petCount >= captureLimit) {
                                            showMessage("炼妖壶已满，不能再捕获妖兽", 0);
                                        } else
                                            showMessage("捕获失败。妖兽血越少，捕获成功率越高。", 0);
                                    }
                                } else {
                                    switch (activeCreature.actionType) {
                                        case 0 : {
                                            damage = attackWithCrit(activeCreature, reserveUnits[j], 1, eventRules[index][i + 2]);
                                            reserveUnits[j].pendingMove -= damage;
                                            break;
                                        }
                                        case 1 : {
                                            damage = attackDamage(activeCreature, reserveUnits[j], 1, eventRules[index][i + 2]);
                                            reserveUnits[j].pendingMove -= damage;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    }
                    case 2 : {
                        setEffectTimer(1, eventRules[index][i + 2]);
                        break;
                    }
                    case 3 : {

                        setEffectTimer(4, eventRules[index][i + 2]);
                        break;
                    }
                    case 4 : {
                        setEffectTimer(3, eventRules[index][i + 2]);
                        break;
                    }
                }
            }
        }
    }

    /**
     * During the action phases: spawns and plays effect sprites, applies event rules, draws the
     * effects at the centre or on each target, and sets effectsIdle.
     */
    private void updateActionEffects() {
        if(phase == 111 || phase == 109) {
            spawnEffects();
            applyEventRules();
            if(ResourceTable.eventTable[actionId][7] == 1)
                drawEffects(120, 150);
            else
                for(int ii = 0; ii < reserveUnits.length; ii++)
                    drawEffects(reserveUnits[ii].posX, reserveUnits[ii].posY);
            effectsIdle = true;
            for(int ii = 0; ii < effectSprites.length; ii++) {
                if(effectSprites[ii].activeFlag == 1) {
                    if(effectsIdle)
                        effectsIdle = false;
                    effectSprites[ii].advance();
                }
            }
        }
    }

    private void drawEffects(int x, int y) {
        BattleSprite sprite = null;
        {
            for(int i = 0; i < effectSprites.length; i++) {
                if(effectSprites[i].activeFlag == 1) {
                    sprite = effectSprites[i];
                    if(sprite.activeFlag == 1) {
                        drawSprite(sprite.spriteId, ResourceTable.spriteAnims[sprite.spriteId][sprite.action][sprite.frame][0], sprite.offsetX + x,
                                sprite.offsetY + y, sprite.flipFlag ^ 1);
                    }
                }
            }
        }
    }

    /**
     * Starts each spawn row whose tick is now in a free sprite, facing like the first target, then
     * advances the tick.
     */
    private void spawnEffects() {
        if(reserveUnits.length <= 0)
            return;
        int i = 0, j = 0, counter = eventCounter;
        int ruleIndex = actionId * 3 + actionParam;
        for(i = 0; i < spawnRules[ruleIndex].length; i++) {
            if(spawnRules[ruleIndex][i][3] == counter) {
                for(j = 0; j < 20; j++) {
                    if(effectSprites[j].activeFlag == -1) {
                        effectSprites[j].init(levelBytes[spawnRules[ruleIndex][i][0] * 2 + 0] + 88,
                                levelBytes[spawnRules[ruleIndex][i][0] * 2 + 1], spawnRules[ruleIndex][i][1],
                                spawnRules[ruleIndex][i][2], reserveUnits[0].facing);
                        effectSprites[j].activeFlag = 1;
                        break;
                    }
                }
            }
        }
        eventCounter++;
    }

    /**
     * Rows of catalogData containing target, collected from last to first.
     */
    public final void buildCatalogIndex(int target) {
        int i = 0;
        catalogIndexes = new byte[catalogData.length];
        catalogCount = 0;
        for(byte row = (byte)(catalogData.length - 1); row >= 0; row--) {
            for(byte col = (byte)(catalogData[row].length - 1); col >= 0; col--) {
                if(catalogData[row][col] == target) {
                    catalogIndexes[catalogCount++] = row;
                }

            }
        }
    }

    /**
     * Reads the catalog table; the first matrix in the file is skipped.
     */
    public final void loadCatalogData() {
        byte[] res;
        res = loadResourceBytes("/data/mapmon.dat");
        readPos = 0;
        readByteMatrix(res);
        catalogData = readByteMatrix(res);
    }

    /**
     * Catalog: eight names per page with unknown monsters hidden; details and portrait of a seen
     * monster.
     */
    private void paintCatalog() {
        canvas.drawFrame();
        canvas.drawPanel(0, 0, 240, 320);
        canvas.drawPanel(0, 25, 240, 276);
        drawSprite(87, 63, 120, 160, 0);
        screenGraphics.setColor(0xffffc5);
        drawStringAt(screenGraphics, "妖兽图鉴", 120, 4, 17);
        int k = 0;
        int ii = 0, jj = 0;
        pageOffset = (byte)(cursorCol * pageSize + cursorRow);
        shownIndex = catalogOrder[pageOffset];

        for(ii = 0; ii < pageSize && (k = cursorCol * pageSize + ii) < catalogSize; ii++) {
            int cardW = 88;
            if(ii == cursorRow) {
                drawSprite(87, 64, 63, 58 + 26 * ii, 0);
                screenGraphics.setColor(0xffffc5);
            } else {
                drawFrameEdge(19, 58 + 26 * ii - 20 / 2, cardW, 20);
                screenGraphics.setColor(11771248);
            }
            drawStringAt(screenGraphics, discovered[catalogOrder[k]] == 0 ? "未知" : sysStateDescribes[catalogOrder[k]], 63,
                    58 + ii * 26 - 8 - 1, 17);
        }
        screenGraphics.setColor(0xffffc5);

        int state = 0;
        if(discovered[shownIndex] == 1) {
            drawStringAt(screenGraphics, "编号：" + (pageOffset + 1), 127, 90, 20);
            drawStringAt(screenGraphics, "属性：" + elementNames[ResourceTable.flags[shownIndex] % 10], 127, 110, 20);
            drawStringAt(screenGraphics, "技能：", 127, 130, 20);
            for(k = 0; k < ResourceTable.actionTable[shownIndex].length; k++) {
                drawStringAt(screenGraphics, getSkillName(ResourceTable.actionTable[shownIndex][k]), 127, 90 + (k + 3) * 20, 20);
            }
            drawCharacterIcon(shownIndex, 127, 47, true);

        } else
            drawStringAt(screenGraphics, "尚未发现", 127, 90, 20);
        screenGraphics.setColor(0xffffc5);
        drawStringAt(screenGraphics, (pageOffset + 1) + "/" + catalogSize, 63, 320 - 37 - 6, 33);
        drawSideBar();
    }

    /**
     * Catalog input: moves over pages and rows, keeps the row inside the last page, confirm on an
     * unseen monster lists where it appears, -7 leaves.
     */
    public final void updateCatalog() {
        moveCursor(hintIndex, pageSize, 17, 1, 0);
        if(cursorCol * pageSize + cursorRow >= catalogSize) {
            cursorRow = (byte)(catalogSize % pageSize - 1);
            return;
        } else if(isConfirmKey()) {
            if(discovered[shownIndex] == 0) {
                selectedIndex = 1;
                buildCatalogIndex(shownIndex);
            }

        }

        else if(keyState == -7) {
            leaveCatalog();
            closeShop();
        }
    }

    /**
     * Opens the catalog: 24 entries make 3 pages of 8.
     */
    public final void enterCatalog() {
        saveCursor();
        loadCatalogData();
        catalogSize = (byte)catalogOrder.length;
        hintIndex = (byte)(catalogSize % pageSize == 0 ? catalogSize / pageSize : catalogSize / pageSize + 1);
        selectedIndex = -1;
        phase = 21;
        cursorRow = 0;
        cursorCol = 0;
        pageOffset = 0;
        shownIndex = 0;
    }

    public final void leaveCatalog() {
        catalogIndexes = null;
        catalogData = null;
    }

    // Runs script steps; a step that completes sets battleStage so the next one runs in the same call.
    private void runScript() {
        do {
            battleStage = 0;
            if(scriptIndex >= positionPairs.length)
                return;
            switch (positionPairs[scriptIndex][0]) {
                case 0 :
                    if(phase == -70) {
                        if(mapTimer == positionPairs[scriptIndex][1])
                            advanceScript();
                    }
                    break;
                case 1 :
                    if(scriptPhase == 0) {
                        fightPhase = 1;
                        message = null;
                        layoutText(guideLines[positionPairs[scriptIndex][1]], lineWidth - 35 - 44, 0);
                        scriptPhase = 1;
                    } else {
                        drawMessage();
                        if(linePos == -1) {
                            fightPhase = 0;
                            advanceScript();
                        }
                    }
                    break;
                case 2 :
                    if(activeCreature == null)
                        break;
                    activeCreature.actionType = 1;
                    subState = 1;
                    switch (positionPairs[scriptIndex][1]) {
                        case 0 :
                            activeCreature.cursorCol = 0;
                            activeCreature.cursorRow = 1;
                            break;
                        case 1 :
                            activeCreature.cursorCol = 2;
                            activeCreature.cursorRow = 0;
                            break;
                        case 2 :
                            activeCreature.cursorCol = 1;
                            activeCreature.cursorRow = 1;
                            break;
                    }
                    executeAction();
                    onKeyPressed(53);
                    onKeyPressed(53);
                    advanceScript();
                    break;
                case 3 :
                    if(scriptPhase == 0) {
                        popupMode = 3;
                        fightPhase = 2;
                        showPopup(guideLines[positionPairs[scriptIndex][1]]);
                        scriptPhase = 1;

                    } else {
                        if(popupMode != 0) {
                            drawPopup();
                        }
                        if(popupMode == 0) {
                            fightPhase = 0;
                            advanceScript();
                        }
                    }
                    break;
            }
        } while (battleStage == 1);
    }

    /**
     * Next script step, run in the same frame.
     */
    public final void advanceScript() {
        battleStage = 1;
        scriptPhase = 0;
        scriptIndex++;
    }

    /**
     * Script message box with speaker name and portrait.
     */
    public final void drawMessage() {
        if(linePos >= 0) {
            drawBottomBar(0, 320);
            if(null != message) {
                int ha = 0;

                if(highlightRow != -1) {
                    loadCharacterSprite(75 + highlightRow);
                    drawSprite(75 + highlightRow, flag, 240, 320 - 52, 0);
                }

                drawSprite(87, 43, Math.max(2, message.length()) * cjkCharWidth + 20, 320 - 52, 0);
                screenGraphics.setClip(0, 0, 35, 320);
                drawSprite(87, 42, 0, 320 - 52, 0);
                screenGraphics.setClip(0, 0, 240, 320);
                screenGraphics.setColor(0xffffc5);
                drawStringAt(screenGraphics, message, 10, 249, 20);

            }
        }
    }

    public final void drawBottomBar(int left, int bottom) {
        drawSelectionBox(left, bottom - 52, 240, 52);
        drawTextPage(lineMarginX, bottom - 52 + 5, 2);
    }

    /**
     * Confirm shows the next two lines or closes the text.
     */
    private void scrollDownList() {
        if(isConfirmKey() == true) {
            if(linePos + 2 >= textLines.length) {
                message = null;
                clearTextLines();
            } else
                linePos += 2;
            clearInputFlags();
        }
    }

    /**
     * Confirm closes the script popup.
     */
    private void scrollUpList() {
        if(isConfirmKey() == true) {
            messageState = -1;
            closeMessage();
            popupMode = 0;
            clearInputFlags();
        }
    }

    /**
     * Gives every fighter sprite 45, optionally facing forward.
     */
    public final void refreshMonsters(boolean resetFacing) {
        for(int i = 0; i < party.length; i++) {
            if(party[i].inParty == 1) {
                party[i].setSpriteId(45);
                if(resetFacing)
                    party[i].setFacing(0);
            }
        }
    }
}
