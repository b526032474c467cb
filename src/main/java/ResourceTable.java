import javax.microedition.lcdui.Image;

// static game tables (from 2.dat), sprite caches and sprite file paths
public class ResourceTable {
    // sprite sheets 0..99: units, UI, battle effects (loadCharacterSprite/loadUnitSprite)
    public static Image[] images = new Image[100];
    public static short[][][] spriteModules = new short[100][][];
    public static short[][][][] spriteFrames = new short[100][][][];
    public static short[][][][] spriteAnims = new short[100][][][];
    // map NPC / effect sheets 0..126 (loadEffectSprite/loadAltEffectSprite)
    public static Image[] npcImages = new Image[127];
    public static short[][][] npcModules = new short[127][][];
    public static short[][][][] npcFrames = new short[127][][][];
    public static short[][][][] npcAnims = new short[127][][][];
    // map entity animation states {frame, ticks left, flip} per list (NPCs, triggers, warps)
    public static short[][][] entityAnimStates = new short[3][][];
    // overlay effect (sheet 101): {frame, ticks left, flip, tileX, tileY}
    public static short[] overlayAnim = new short[5];
    // .data/.png path prefixes: imagePaths[sheet - 70] for sheets 70..94
    public static final String[] imagePaths = new String[25];
    public static final String battlePathPrefix = "/data/unit/", npcPathPrefix = "/data/npc/";
    static {
        // E.g. imagePaths[0] is "/data/sprite/70" and imagePaths[24] is "/data/sprite/94".
        for (int i = 0; i < 25; i++) imagePaths[i] = new StringBuffer("/data/sprite/").append(70 + i).toString();
    }

    // 2.dat #5 skills: targets/durations/cost row/centred, power, names, descriptions, mana costs
    public static byte[][] eventTable;
    public static short[][] levelStats, manaCosts;
    public static String[] messages, skillTexts;
    // #6 items: sort key / exp per enemy level, category, icon frame, price, equipment records, names, descriptions
    public static byte[] expTable, itemCategories, itemIconFrames;
    public static short[] itemValues;
    public static byte[][] equipmentStats;
    public static String[] itemNames, itemDescriptions;
    // #7
    public static short[] indexTable;
    public static byte[] flags;
    public static byte[][] actionTable;
    // #8 world menu tab titles, entries per tab, bag tabs, ?
    public static String[] menuTitles, bagTabs, itemDescs;
    public static String[][] menuEntries;
    // #9 region names, character names, portrait offsets
    public static String[] regionNames, characterNames;
    public static byte[][] portraitOffsets;
    // #10 quests {title, description}
    public static String[][] mainQuests, allSideQuests;
    // #13
    public static String[] nameTable, descTable;
    public static byte[] timerTable;
    // #14 (the status-icon frames are its byte array, buffFrames below)
    public static byte[][] rewardTable;

    // quest state (record 9) and the list of started side quests
    public static byte mainQuestProgress;
    public static byte[] sideQuestFlags, sideQuestStates;
    public static String[][] sideQuests;
    public static final String[] questTabTitles = {"主线任务", "支线任务"};
    // status-icon frame per status id 0..12 (2.dat #14)
    public static byte[] buffFrames;

    /**
     * s needs at least 3 entries; it starts at frame 0 with that frame's tick count.
     */
    public static void initAnimation(short[] s, short[][] anim, int flip) {
        s[0] = 0;
        s[1] = anim[0][1];
        s[2] = (short) flip;
    }

    // one tick of a map entity animation; move type 3 plays once and holds the last frame
    public static void advanceAnimation(short[] s, short[][] anim, byte[] entity) {
        // The frame changes only when the ticks run out; a count of 0 or 1 still shows the frame
        // for one tick.
        if (--s[1] > 0) return;
        // Move type 3 stays on the last frame; any other type wraps to frame 0.
        if (++s[0] >= anim.length) s[0] = (short) (entity[8] == 3 ? anim.length - 1 : 0);
        s[1] = anim[s[0]][1];
    }

    // frame id of animation anim of sheet at tick t (looping)
    public static int getFrameValue(int t, int sheet, int anim) {
        short[][] a = spriteAnims[sheet][anim];
        int n = 0, i;
        // Durations below 1 count as 1. For ticks {2,3}, n = 5, and t = 7 becomes 2, which selects
        // frame 1.
        for (i = 0; i < a.length; i++) n += Math.max(a[i][1], 1);
        // A negative t stays negative after %, so the second loop stops at once and returns frame
        // 0.
        t %= n;
        for (i = 0; t >= Math.max(a[i][1], 1); i++) t -= Math.max(a[i][1], 1);
        return a[i][0];
    }
}
