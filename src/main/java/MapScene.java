/*
 * Runs the overworld scene: it loads a map's tiles, collision grid and entity lists, moves the
 * player, NPCs and roaming guards, interprets each map's event scripts, and paints everything
 * through a scrolling back buffer. The constructor reads the saved progress and data tables, then
 * loadMapEntities, loadMap, loadMapSprites, loadGuards and loadScripts build the current map.
 * changeMap repeats that sequence after storing the old map's entities. update advances one tick
 * (movement, scripts, NPCs, guards) and paint draws one frame, while keyPressed routes input. The
 * static sceneState byte is the shared mode switch deciding which keys are accepted, which prompts
 * are drawn and when a map change runs. Per-map entity blobs, script positions and completion
 * masks live in mapScripts, mapFlags and mapTiles, and saveAll writes them to the record store.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapScene {
	
	/**
	 * Graphics of backBuffer; drawTiles paints tiles into it and, when the camera crosses a tile
	 * boundary, shifts the old pixels with copyArea so only the newly exposed strip is repainted.
	 */
	public Graphics backGraphics;
	/** 地图图层的后台缓冲区 */
	public Image backBuffer;
	/** 地图宽度 */
	public short mapWidth;
	/** 地图高度 */
	public short mapHeight;

	/** 后台缓冲区左上角对应的图块坐标 */
	public short cameraTileX;
	public short cameraTileY;
	
	/** 地图的像素宽度，mapWidth*16 */
	public short mapPixelWidth;
	/** 地图的像素高度，mapHeight*16 */
	public short mapPixelHeight;
	
	/**
	 * Pixel position at which the back buffer is blitted: when the camera offset is non-negative
	 * (map smaller than the screen on that axis) it is the offset itself, otherwise cameraX % 16,
	 * which keeps the dividend's sign in Java and so lies between -15 and 0.
	 */
	public int viewOffsetX = 0;
	public int viewOffsetY = 0;
	
	/** 地图相对屏幕的偏移 */
	public int cameraX;
	public int cameraY;
	
	/**
	 * Static and refreshed from the Graphics passed to paint each frame; used for operations plain
	 * Graphics lacks here, such as horizontally flipped images in drawLoading and ARGB fills in
	 * drawTransitions.
	 */
	public static DirectGraphics directGraphics;
	public static Graphics screenGraphics;

	/** 玩家当前的动作（1--上, 2--下, 3--左, 4--右，其余为按键值取反） */
	public byte lastAction;

	/** 当前脚底提示的按键索引 */
	public byte stepTrigger = -1;
	/**
	 * Pixel position where command 42 last matched; once the player moves off it, the step hint in
	 * stepTrigger is cleared.
	 */
	private short lastX;
	private short lastY;

	/** 地图可滚动的X、Y坐标范围 */
	public short scrollMinX;
	public short scrollMaxX;
	public short scrollMinY;
	public short scrollMaxY;
	
	/** 玩家在地图上的像素级位置 */
	public int playerPixelX;
	public int playerPixelY;
	
	/** 当前检测的网格坐标 */
	public byte tileX;
	public byte tileY;
	
	/** 玩家面朝的方向 */
	public byte facing;
	/**
	 * Standing frame for the current layer and facing, taken from frameRows; updateMovement adds
	 * per-tick offsets from frameOffsets to it to get spriteFrame.
	 */
	public byte baseFrame;
	public byte spriteFrame;
	
	/**
	 * Return point used by command 57: [0] is a map id (-1 when none), [1] and [2] are tile
	 * coordinates; only [1] and [2] are kept in the saved progress record.
	 */
	public byte[] menuSlots = new byte[3];
	
	/** 当前地图场景状态 */
	public static byte sceneState;
	/**
	 * While non-negative, keyPressed sends every key to handleMenuKey and does nothing else with
	 * it.
	 */
	public byte pendingMenu = -1;

	/** 上一个地图ID */
	public byte savedMapId = -1;
	/**
	 * Gate index through which the player left the previous map; enterGate hands it back when a
	 * gate's target gate is -1.
	 */
	public byte savedOrigin;
	/**
	 * Index of the last thing the player hit; it points into npcs (talking, sceneState 2),
	 * hostiles (chest opening) or gates (sceneState 5), depending on which method set it.
	 */
	public byte hitIndex;
	/**
	 * Pixels added to the player position on each movement tick; zero while turning or blocked.
	 */
	public byte moveDx;
	public byte moveDy;
	/**
	 * Number of ticks in the current step. A step is finished once stepProgress reaches it;
	 * updateMovement then sets stepProgress to 100, the idle value that most checks compare with
	 * pathLength.
	 */
	public byte pathLength = 4;
	public byte stepProgress = 100;
	public boolean cutsceneActive;
	/**
	 * Movement mode that indexes frameRows, frameOffsets and moveTable: 0 walking, 1 pushing an
	 * entity, 3 the mode toggled by key 57 and drawn above every entity; the tables' row 2 drives
	 * NPC walking.
	 */
	public byte layer = 0;
	/**
	 * Per layer, the frame delta for each tick of a step; its length is the tick count of a step,
	 * as startMove copies it into pathLength.
	 */
	public byte[][] frameOffsets;
	public byte[][] frameRows;
	/**
	 * moveTable[layer][direction] holds the {dx, dy} pixels per tick; player code indexes it by
	 * facing 1..4, NPC code by direction 0..3 plus one.
	 */
	public byte[][][] moveTable;
	/**
	 * One-tile offsets indexed by 0-based direction; player code subtracts one from facing, NPC
	 * directions are already 0-based.
	 */
	public byte[] stepDx;
	public byte[] stepDy;
	/**
	 * Per action: offsets [4..5] and [0..1] probe one side of the player, [6..7] and [2..3] the
	 * other, and [8] and [9] are the directions to slide toward each side; tryMove uses it to slip
	 * round corners.
	 */
	public byte[][] doorTable;
	/**
	 * Pixel offset of a pushed entity relative to the player for each action; checkMove divides it
	 * by 16 to move the entity's tile and doubles it to probe the tile beyond.
	 */
	public byte[][] tileOffsets;
	/**
	 * Per map: 1 when mapScripts holds entity state that saveAll has yet to write to record 10 +
	 * map; storeMapState sets it and saveAll clears it.
	 */
	public byte[] mapLoaded;
	/**
	 * Two shorts per map: [2m] becomes positive once the map's entities were stored, which makes
	 * loading take them from mapScripts; [2m + 1] is a bit mask with bit i set when script i of
	 * that map has run to its end.
	 */
	public short[] mapTiles;
	/**
	 * Gate rows: tile x and y, direction (the action needed to use it and, turned round, the
	 * facing on arrival), target gate or -1 to go back, target map, and 1 when stepping on the
	 * tile triggers it or 0 when walking off the map edge does.
	 */
	public byte[][] gates;
	/**
	 * Chest rows used by drawChest and interact: tile x and y, state (1 closed, 2 opening, -1
	 * emptied), and the two arguments passed to acquireItem.
	 */
	public byte[][] hostiles;
	/**
	 * Entity rows shared by npcs, triggers and warps: [0],[1] tile, [2] sprite id, [3] 2 for
	 * alternate sprites, [4] 1 or 2 drawn and 1 or 3 blocking, [5] 1-based dialog number, [6]
	 * emote or push counter, [7] animation index whose sign picks the movement type, [8]
	 * behaviour, [9] 1 when the row is saved per map.
	 */
	public byte[][] npcs;
	public byte[][] triggers;
	public byte[][] warps;
	/**
	 * Per NPC: direction 0..3, step index (100 idle, above 100 a pause counting down) and ticks
	 * per step; loadMapEntities fills them with 1, 100 and 4.
	 */
	public byte[][] npcStates;
	/**
	 * Per NPC movement data: (direction, count) pairs for path walking, or a {minX, minY, maxX,
	 * maxY} box for wandering; null when the NPC stands still.
	 */
	public byte[][] npcPaths;
	/**
	 * Maps a script entity number (1-based inside scripts) to a byte whose top two bits choose
	 * npcs, triggers or warps and whose low six bits index that list.
	 */
	public byte[] npcTypes;
	public boolean showPlayer = true;
	public byte previousMap;
	public byte currentMap = 0;
	/**
	 * Set to 1 by finishCommand so runScripts' do-while goes straight on to the same script's next
	 * command in this tick; commands that must wait leave it 0.
	 */
	public byte pendingScript = 0;
	
	/** 脚本的数量 */
	public int scriptCount;

	/** 脚本数据 */
	public byte[][] scriptCode;
	/**
	 * Read offset of each script in scriptCode; it is the same array stored in
	 * mapFlags[currentMap], so advancing a script also changes what encodeMapFlags saves.
	 */
	public short[] scriptPos;
	
	/**
	 * Per map array of script positions, null for maps never entered; saved as record 3.
	 */
	public short[][] mapFlags;

	/**
	 * Scratch shared by several commands: the label byte count in command 8, an entity or speaker
	 * number elsewhere, and the askPay result in command 36.
	 */
	public byte auxValue;
	public byte optionCount;
	/**
	 * Command 12 state: waitIndex is the offset of the current (direction, count) pair, waitCount
	 * the steps already taken for it.
	 */
	public byte waitIndex;
	public byte waitCount;
	
	public BattleScreen engine;
	
	/**
	 * Per map entity bytes in serializeEntities format, read from record 10 + map when an entry is
	 * null.
	 */
	public byte[][] mapScripts = new byte[76][];

	private Image[] arrowImages = new Image[2];
	public byte tileFrame;
	/**
	 * Flag bits changed by command 63; bit 0, together with startFlag 0, enables the key 57 mode
	 * switch and its hint text.
	 */
	public byte counterValue;
	public byte pendingMap = 0;
	private byte gateIndex = 0;
	/** 进入地图的方式（-2 通过出入口，-1 传送） */
	public byte arrivalMode = -2;
	/**
	 * Per script flag set once a waiting command has done its one-time start action; finishCommand
	 * clears it and changeMap replaces the whole array.
	 */
	public byte[] triggerFlags = new byte[16];
	public byte savedState = 0;
	private byte loopIndex;
	private byte tmpByte;
	/**
	 * Lets command 56 pass once per map entry; changeMap resets it.
	 */
	private byte seenFlag = 0;
	/**
	 * Countdowns for command 73, indexed by that command's first argument.
	 */
	private short[] counters = new short[8];
	/**
	 * Sprite choice for effect slot 0, set by command 39 and saved with the progress; any non-zero
	 * value blocks the key 57 mode switch.
	 */
	private byte startFlag = 0;

	public byte delayFrames;
	/** 当前帧编号，用于动画顺序 */
	public short frameCounter = 0;
	public byte spriteIndex;
	public byte animStep;
	/**
	 * 0 makes drawTiles repaint the whole back buffer; createBackBuffer and changeMap reset it.
	 */
	public byte drawn = 0;
	private byte zoneIndex = -1;
	/**
	 * Frames spent inside the current map 65 zone, capped at 5 by drawZones; -1 while outside
	 * every zone.
	 */
	private byte zoneHits = -1;

	/**
	 * Map 65 zones as {left, top, right, bottom} in screen tiles; drawZones compares them with the
	 * player's on-screen tile, not the map tile.
	 */
	private byte[][] zoneBounds = { { 6, 16, 10, 18 }, { 6, 8, 9, 11 },
			{ 1, 12, 4, 14 }, { 11, 11, 13, 13 }, { 6, 2, 9, 3 } };

	/**
	 * Right edge x of the scrolling tip text; drawTip moves it 2 pixels left per frame and stops
	 * drawing once it is negative.
	 */
	public short tipX = -1;
	public String tipText = null;

	public short healCost = 500;
	public Image loadingImage;
	/**
	 * -1 when idle; otherwise counts overlay animation frames, incremented by drawScene, with
	 * command 64 acting at 9 and at 16.
	 */
	public byte overlayState = -1;
	/**
	 * Standing frame per facing 1..4 (index 0 unused); left and right share frame 13 and differ by
	 * flipping.
	 */
	private final byte[] attackFrames = { 0, 14, 12, 13, 13 };
	/**
	 * First layer-3 player frame per facing; drawPlayer alternates it with the next frame.
	 */
	private final byte[] attackOffsets = { 0, 0, 2, 4, 6 };
	/** 特效队列 */
	public Vector effects = new Vector();
	/**
	 * Screen position computed by the latest isOnScreen call.
	 */
	private int screenX;
	private int screenY;
	/** 是否禁止输入(用于地图执行命令) */
	private boolean inputLocked = false;
	// 主角行走动画交替的状态（0或1）
	private byte idleToggle = 0;
	
	/**
	 * Counts blocked attempts in tryMove; a corner slide starts only on the second consecutive
	 * one.
	 */
	public byte blockCount = 0;
	/**
	 * Result of the last checkMove made by tryMove; -1 means the step started. Command 38 treats
	 * any other value as a blocked try and switches axis.
	 */
	public byte pathDirection = 0;
	
	/**
	 * Dialog strings of the current map, indexed by an NPC's [5] minus one; dialogSpeakers is
	 * indexed by list index.
	 */
	public String[] dialogTexts;
	public String[] dialogSpeakers;
	
	/**
	 * Tile types of the current module as {image index, source x, source y, width, height}, read
	 * by drawLayer.
	 */
	public short[][] moduleTiles = (short[][]) null;
	/**
	 * Background and foreground tile lists as (x, y, code) triples; the foreground is drawn after
	 * the entities so it covers them.
	 */
	public short[] backEffects = null;
	public short[] frontEffects = null;
	/**
	 * Per tile collision code (tile code >> 3), -1 where free; indexed [x][y].
	 */
	public short[][] collisionGrid = (short[][]) null;
	public Image[] moduleImages = null;
	public byte[][] moduleAssets;
	public byte currentModule;
	public byte[] mapModuleIds = null;
	/**
	 * Index of the NPC that carries the player for command 23, -1 when none; advanceNpcPath resets
	 * it when that path ends.
	 */
	public byte followNpc = -1;
	/** 屏幕渐变效果（0=无，1=逐渐变暗，2=逐渐变亮，3=全黑） */
	public byte fadeMode = 0;
	/**
	 * Height of the fade bars in steps of 4 pixels, from 0 to 8.
	 */
	public byte fadeStep;
	/** 屏幕转场效果计时器 */
	public byte shakeTicks = -1;
	/** 屏幕转场的样式 */
	public byte shakeDir;
	/**
	 * Auto-travel routes: movePaths[route][segment] is {map id, x0, y0, x1, y1, ...} in tiles.
	 */
	public byte[][][] movePaths;
	public byte pathIndex = 0;
	public byte pathOffset = 0;
	/**
	 * Route being auto-travelled, -1 when none; while set, keyPressed ignores every key.
	 */
	public byte pendingMapId = -1;
	
	/**
	 * Six shorts per roaming guard: state (0 wandering, positive chasing, negative removed), pixel
	 * x and y, target x and y (target x -1 for none), and an emote timer.
	 */
	public short[] guardStates;
	/**
	 * Home tile pairs of the guards on this map; guardRange holds the level range at [0] and [1]
	 * and enemy ids from [2] on.
	 */
	public byte[] guardPath;
	public byte[] guardRange;
	//      游荡范围  警戒距离  追击距离  速度
	public final byte[][] guardTiers={{30,33,70,1},{33,35,70,3},{25,50,70,4}};
	/**
	 * Offset into guardStates of the one guard drawn with sprite 93; meeting that guard sets
	 * rewardFlag.
	 */
	private byte guardMarker;
	/** 与带标记的巡逻怪接触时置位 */
	public boolean rewardFlag = false;
	/**
	 * Current tier values, copied from guardTiers by loadGuards.
	 */
	private byte guardOffset=24;
	private byte sightRadius=33;
	private byte chaseRadius=70;
	private byte chaseStep=3;
	/**
	 * Ticks during which guards stand still; showDialog sets 50, command 68 sets 20, and
	 * updateGuards counts it down.
	 */
	public byte textDelay;
	/** shop page last opened (BattleScreen loadItemPage); pages 0 and 1 sell one at a time */
	public byte mode;
	/**
	 * Guard number (state offset / 6) last found in chase range; removeGuard marks that guard
	 * removed.
	 */
	public byte guardIndex=-1;
	/** 巡逻怪的强度档位，按主角等级与本图怪物等级比较选出 */
	private byte tier=1;
	/** 当前播放的全屏特效 */
	private BattleSprite activeEffect;
	/** 当前全屏特效的编号，-1表示没有 */
	private byte pendingAction = -1;

	/**
	 * 创建地图后台缓冲区
	 */
	public final void createBackBuffer() {
		// Zero makes the next drawTiles paint the whole new buffer.
		this.drawn = 0;
		// 16 x 21 tiles, one column and one row more than the 240 x 320 screen, so a view shifted
		// by up to 15 pixels is still covered.
		backBuffer = Image.createImage(256, 336);
		backGraphics = backBuffer.getGraphics();
	}

	/**
	 * 释放后台缓冲区
	 */
	public final void releaseBackBuffer() {
		backBuffer = null;
	}

	/** back from an arena battle: reload what the battle released, free roaming again */
	public final void clearState() {
		loadModule();
		loadMapSprites();
		sceneState = 0;
	}

	/**
	 * 清空各地图保存的实体数据
	 */
	public final void resetMapScripts() {
		mapScripts = (byte[][]) null;
		mapScripts = new byte[76][];
	}

	public MapScene(BattleScreen battle) {
		// Keeps the guards still for the first 50 ticks.
		textDelay=50;
		engine = battle;

		// Table file 12: reading starts after a 2-byte header, and the reads must follow the
		// file's order because readPos is one shared cursor.
		byte[] tableData = engine.loadDat(12);
		engine.readPos = 2;
		frameOffsets = engine.readByteMatrix(tableData);
		frameRows = engine.readByteMatrix(tableData);
		moveTable = engine.readByteCube(tableData);
		stepDx = engine.readByteArray(tableData);
		stepDy = engine.readByteArray(tableData);
		doorTable = engine.readByteMatrix(tableData);
		tileOffsets = engine.readByteMatrix(tableData);

		// -1 means no previous map, so selectModule always loads a module the first time.
		this.previousMap = -1;
		
		// Must come before the map loading below, because it sets currentMap and the player
		// position.
		loadProgress();
		
		// Per-map markers and completion masks from record 8, then the per-map flags from record
		// 1; maps flagged 1 get their entity blobs loaded now.
		mapTiles = battle.bytesToShorts(battle.recordStoreOp(8, null, 1));
		mapLoaded = battle.recordStoreOp(1, null, 1);
		for (int i = 0; i < mapLoaded.length; i++) {
			if (this.mapLoaded[i] == 1 && null == mapScripts[i])
				mapScripts[i] = battle.recordStoreOp(10 + i, null, 1);
		}
		// Order matters: entities before sprites and scripts, and module tables before loadMap,
		// whose selectModule reads mapModuleIds.
		loadMapEntities();
		loadModuleTables();

		loadMap();
		loadMapSprites();
		loadGuards();
		loadScripts();
		
		loadDialogs();

		arrowImages[0] = engine.canvas.loadImage("/data/ui/left.png");
		arrowImages[1] = engine.canvas.loadImage("/data/ui/right.png");
	}

	/**
	 * Reads file 15 from offset 2: module id per map, image ids per module, then the auto-travel
	 * routes.
	 */
	private void loadModuleTables() {
		byte[] tableData = engine.loadDat(15);
		engine.readPos = 2;
		mapModuleIds = engine.readByteArray(tableData);
		moduleAssets = engine.readByteMatrix(tableData);
		movePaths = engine.readByteCube(tableData);
	}
	
	public final void loadProgress() {
		engine.recordStoreOp(2, null, 0);
		byte[] progressData;
		// A first byte of -1 means no saved progress: a default record is built and written,
		// together with an empty set of map flags.
		if ((progressData = engine.recordStoreOp(2, null, 1))[0] == -1) {
			progressData = new byte[30];
			engine.readPos = 0;
	
			// Defaults in the order the reads below expect: map 34, tile (2, 4), facing 2, base
			// frame 6, saved map 1, saved origin 0, gold 0, then the remaining settings.
			engine.writeByte(progressData, 34);
			engine.writeByte(progressData, 2);
			engine.writeByte(progressData, 4);
			engine.writeByte(progressData,  2);
			engine.writeByte(progressData, 6);
			engine.writeByte(progressData, 1);
			engine.writeByte(progressData, 0);
			engine.writeInt(progressData, 0);
			engine.writeByte(progressData, 30);
			engine.writeByte(progressData, 5);
			engine.writeByte(progressData, -1);
			engine.writeByte(progressData, -1);
			engine.writeByte(progressData, 0);
			engine.writeByte(progressData, 0);
			engine.writeByte(progressData,  63);
			engine.writeByte(progressData, 0);
			engine.writeByte(progressData, 0);
			engine.recordStoreOp(2, progressData, 2);
			// Every entry null, so each map gets fresh script positions when first entered.
			mapFlags = new short[78][];
			engine.recordStoreOp(3, encodeMapFlags(mapFlags), 2);
		} else {
			mapFlags = loadMapFlags();
		}
		// Fields are read in the exact order saveProgress writes them; with the defaults the
		// player starts at pixel (32, 64).
		engine.readPos = 0;
		currentMap = engine.readByte(progressData);
		playerPixelX = engine.readByte(progressData) * 16;
		playerPixelY = engine.readByte(progressData) * 16;
		facing = engine.readByte(progressData);
		baseFrame = engine.readByte(progressData);
		savedMapId = engine.readByte(progressData);
		savedOrigin = engine.readByte(progressData);
		// Recomputes baseFrame from layer and facing, replacing the byte just read.
		updateBaseFrame();
		engine.gold = engine.readInt(progressData);
		engine.md = engine.readByte(progressData);
		engine.captureLimit = engine.readByte(progressData);
		menuSlots[1] = engine.readByte(progressData);
		menuSlots[2] = engine.readByte(progressData);
		tileFrame = engine.readByte(progressData);
		startFlag = engine.readByte(progressData);
		engine.alphaLimit = engine.readByte(progressData);
		counterValue = engine.readByte(progressData);
		engine.autoBattle = engine.readByte(progressData);
	}

	public final void saveProgress() {
		byte[] progressData = new byte[30];
		engine.readPos = 0;
		engine.writeByte(progressData, this.currentMap);
		// Only tile coordinates are stored, so a position between tiles is rounded down on reload.
		engine.writeByte(progressData, playerTileX());
		engine.writeByte(progressData, playerTileY());
		engine.writeByte(progressData, this.facing);
		engine.writeByte(progressData, this.baseFrame);
		engine.writeByte(progressData, this.savedMapId);
		engine.writeByte(progressData, this.savedOrigin);
		engine.writeInt(progressData, engine.gold);
		engine.writeByte(progressData, engine.md);
		engine.writeByte(progressData, engine.captureLimit);
		engine.writeByte(progressData, this.menuSlots[1]);
		engine.writeByte(progressData, this.menuSlots[2]);
		engine.writeByte(progressData, this.tileFrame);
		engine.writeByte(progressData, startFlag);
		engine.writeByte(progressData, engine.alphaLimit);
		engine.writeByte(progressData, this.counterValue);
		engine.writeByte(progressData, engine.autoBattle);
		engine.recordStoreOp(2, progressData, 2);
	}
	
	public final void saveAll() {
		this.engine.clearInputFlags();
		saveProgress();
		// Captures the live entities of the current map before the flagged blobs are written.
		storeMapState();
		// Half the length of mapTiles gives one entry per map.
		for (int i = 0; i < this.mapTiles.length / 2; i++) {
			if (this.mapLoaded[i] == 1) {
				this.mapLoaded[i] = 0;
				this.engine.recordStoreOp(10 + i, this.mapScripts[i],
						2);
			}
		}
		// After writing, the cached blobs are dropped; loadMapEntities and the constructor read
		// them back from their records.
		resetMapScripts();
		this.engine.recordStoreOp(8, this.engine
				.shortsToBytes(this.mapTiles), 2);
		// Script positions of every map, in encodeMapFlags format.
		this.engine.recordStoreOp(3, encodeMapFlags(this.mapFlags), 2);
		this.engine.recordStoreOp(1, this.mapLoaded, 2);
	}

	public final void loadMapSprites() {
		// List types 0, 1 and 2 are the first index of ResourceTable.entityAnimStates that
		// drawEntity uses for npcs, triggers and warps.
		initEntityAnimations(npcs, 0);
		initEntityAnimations(triggers, 1);
		initEntityAnimations(warps, 2);
		// Slot 0 is the player sprite chosen by startFlag; 100 is the chest sheet, 84 the emote
		// sheet, and 86 and 93 the guard sprites.
		this.engine.loadEffectSpriteAt(0, this.startFlag);
		this.engine.loadEffectSprite(100);
		this.engine.loadCharacterSprite(84);
		this.engine.loadCharacterSprite(86);
		this.engine.loadCharacterSprite(93);
	}

	private void unloadUnusedSprites() {
		// Marks sprite slots still referenced after a map change and unloads the rest; slots 0 and
		// 5, the player's and layer 3's, are always kept.
		byte[] usedFrames = new byte[ResourceTable.npcImages.length];
		usedFrames[0] = 1;
		usedFrames[5] = 1;
		if (this.npcs != null) {
			for (int i = this.npcs.length - 1; i >= 0; i--) {
				usedFrames[this.npcs[i][2]] = 1;
			}
		}
		if (this.triggers != null) {
			for (int i = this.triggers.length - 1; i >= 0; i--) {
				usedFrames[this.triggers[i][2]] = 1;
			}
		}
		if (this.warps != null) {
			for (int i = this.warps.length - 1; i >= 0; i--) {
				usedFrames[this.warps[i][2]] = 1;
			}
		}
		for (int i = usedFrames.length - 1; i >= 0; i--)
			if (usedFrames[i] == 0)
				this.engine.unloadEffectSprite(i);
	}

	private void initEntityAnimations(byte[][] eventList, int listType) {
		// One three-short animation state per entity, replaced on every call.
		ResourceTable.entityAnimStates[listType] = new short[eventList.length][3];
		if (eventList != null) {
			for (int i = eventList.length - 1; i >= 0; i--) {
				// Only visible entities ([4] 1 or 2) get a sprite loaded and an animation set up.
				if ((eventList[i][4] == 1) || (eventList[i][4] == 2)) {
					if (eventList[i][3] == 2) {
						this.engine.loadAltEffectSprite(eventList[i][2]);
					} else {
						this.engine.loadEffectSprite(eventList[i][2]);
					}
					// A non-negative [7] gives movement type 0 and a negative one type 1; its
					// absolute value picks the animation.
					int moveType = eventList[i][7] >= 0 ? 0 : 1;
					ResourceTable.initAnimation(
						ResourceTable.entityAnimStates[listType][i],
						ResourceTable.npcAnims[(eventList[i][2])][Math
							.abs(eventList[i][7])], moveType);
				}
			}
		}
	}

	public final void loadScripts() {
		// One script file per map; a one-byte result means the map has no scripts.
		byte[] scriptData = this.engine.readScript("ev",
				this.currentMap);
		int reader = 0;

		if (scriptData.length == 1) {
			this.scriptCount = 0;
			return;
		}

		// Layout: script count, then for each script a 2-byte big-endian length followed by its
		// code.
		this.scriptCount = scriptData[reader++];

		// First visit: zeroed positions, registered in mapFlags so they get saved, and the
		// completion mask cleared.
		if (this.mapTiles[this.currentMap * 2] <= 0) {
			this.scriptPos = new short[this.scriptCount];
			this.mapFlags[this.currentMap] = this.scriptPos;
			this.mapTiles[this.currentMap * 2 + 1] = 0;
		} else {
			// Return visit: every script whose completion bit is set gets position 24224, and the
			// stored positions are reused.
			for (int i = 0; i < this.mapFlags[this.currentMap].length; i++) {
				if ((this.mapTiles[this.currentMap * 2 + 1] & (1 << i)) != 0)
					this.mapFlags[this.currentMap][i] = 24224;
			}
			this.scriptPos = this.mapFlags[this.currentMap];
		}

		this.scriptCode = new byte[this.scriptCount][];

		int scriptLength = 0;
		for (int i = 0; i < this.scriptCount; i++) {
			scriptLength = (short) (scriptData[reader++] << 8 | scriptData[reader++] & 0xFF);
			// A script whose stored position is not below its length gets no code array, so
			// runScripts skips it; its bytes are still stepped over.
			if (this.scriptPos[i] < scriptLength) {
				this.scriptCode[i] = new byte[scriptLength];
				System.arraycopy(scriptData, reader, this.scriptCode[i], 0,
						this.scriptCode[i].length);
			}
			reader += scriptLength;
		}
	}

	public final void loadMapEntities() {
		byte[] mapEntityData = null;
		// readPos walks the static chunk and dataPos the saved blob; both restart at 0 for each
		// map.
		this.engine.readPos = 0;
		this.engine.dataPos = 0;
		mapEntityData = this.engine.loadDat(0);
		// The current map's chunk; its lists follow as npcTypes, npcs, triggers, warps, hostiles,
		// gates, the same order serializeEntities writes the saved parts in.
		mapEntityData = this.engine.extractChunk(mapEntityData, this.currentMap);

		this.npcTypes = readByteList(mapEntityData,
				this.npcTypes);

		// This map's saved blob, read from record 10 + map when not cached.
		if (null == this.mapScripts[this.currentMap]) {
			this.mapScripts[this.currentMap] = this.engine
					.recordStoreOp(10 + this.currentMap, null,
							1);
		}

		this.npcs = readEntityList(mapEntityData,
				this.npcs);
		// Movement state starts idle (step 100) in direction 1 with 4 ticks per step.
		this.npcStates = new byte[this.npcs.length][3];
		for (int i = this.npcStates.length - 1; i >= 0; i--) {
			this.npcStates[i][0] = 1;
			this.npcStates[i][1] = 100;
			this.npcStates[i][2] = 4;
		}
		this.triggers = readEntityList(mapEntityData,
				this.triggers);
		this.warps = readEntityList(mapEntityData,
				this.warps);
		this.hostiles = readRecordList(mapEntityData,
				this.hostiles);
		this.gates = readRecordList(mapEntityData,
				this.gates);
		// No paths on load; script commands assign them.
		this.npcPaths = new byte[this.npcs.length][];
	}

	public final byte[] readByteList(byte[] mapBytes, byte[] list) {
		// Length-prefixed byte list read at the shared readPos.
		list = new byte[mapBytes[this.engine.readPos++]];
		for (int i = 0; i < list.length; i++)
			list[i] = mapBytes[this.engine.readPos++];

		return list;
	}

	public final byte[][] readEntityList(byte[] mapBytes, byte[][] list) {
		// Count byte, then each entry's length byte and bytes.
		list = new byte[mapBytes[this.engine.readPos++]][];
		for (int i = 0; i < list.length; i++) {
			list[i] = new byte[mapBytes[this.engine.readPos++]];
			for (int j = 0; j < list[i].length; j++)
				list[i][j] = mapBytes[this.engine.readPos++];
			// Entities whose [3] is 2 get 80 added to their sprite id; initEntityAnimations loads
			// those through loadAltEffectSprite.
			if (list[i][3] == 2)
				list[i][2] += 80;
		}
		// 已保存过的地图，用保存的数据覆盖需要保存的实体
		if (this.mapTiles[this.currentMap * 2] > 0)
			for (int i = 0; i < list.length; i++)
				if (list[i][9] == 1) {
					// Each replaced row reads as many bytes as its static row has, in list order,
					// matching writeSavedEntries, which writes no lengths.
					for (int j = 0; j < list[i].length; j++)
						list[i][j] = this.mapScripts[this.currentMap][this.engine.dataPos++];
				}
		return list;
	}

	public final byte[][] readRecordList(byte[] mapBytes, byte[][] list) {
		// Chests and gates are stored whole: a stored map reads them from the blob with count and
		// length bytes, otherwise from the static chunk.
		if (this.mapTiles[this.currentMap * 2] > 0) {
			byte[] savedData = this.mapScripts[this.currentMap];
			list = new byte[savedData[this.engine.dataPos++]][];
			for (int i = 0; i < list.length; i++) {
				list[i] = new byte[savedData[this.engine.dataPos++]];
				for (int j = 0; j < list[i].length; j++)
					list[i][j] = savedData[this.engine.dataPos++];
			}
		} else {
			list = new byte[mapBytes[this.engine.readPos++]][];
			for (int i = 0; i < list.length; i++) {
				list[i] = new byte[mapBytes[this.engine.readPos++]];
				for (int j = 0; j < list[i].length; j++)
					list[i][j] = mapBytes[this.engine.readPos++];
			}
		}
		return list;
	}
	
	private void storeMapState() {
		// Serialises the live lists of the current map, marks the map stored and its blob pending;
		// it must run before currentMap changes.
		this.mapScripts[this.currentMap] = null;
		this.mapScripts[this.currentMap] = serializeEntities();
		this.mapTiles[this.currentMap * 2] = 1;
		this.mapLoaded[this.currentMap] = 1;
	}
	
	public final void loadMap() {
		loadMapData(this.currentMap);
		initCamera();
	}
	
	private void initCamera() {
		// Camera offset that puts the player's tile at the screen centre, clamped at map edges; 15
		// x 20 tiles fill the 240 x 320 screen.
		this.cameraX = cameraForTile(playerTileX(), this.mapWidth, 15, 8, 240, 16);
		this.cameraY = cameraForTile(playerTileY(), this.mapHeight, 20, 10, 320, 16);

		this.mapPixelWidth = ((short) (this.mapWidth * 16));
		this.mapPixelHeight = ((short) (this.mapHeight * 16));

		// The camera scrolls only while the player's pixel position lies between these bounds; 112
		// is half the screen width less half a tile. For a 40-tile map, scrollMaxX = 640 - 120 - 8
		// = 512.
		this.scrollMinX = 112;
		this.scrollMaxX = ((short) (this.mapPixelWidth - 240 / 2 - 8));

		// 152 is half the screen height less half a tile.
		this.scrollMinY = 152;
		this.scrollMaxY = ((short) (this.mapPixelHeight - 320 / 2
				+ -8));
	}
	
	private void followCamera() {
		// Same as initCamera but from pixel positions, so the camera tracks a player between
		// tiles; used by auto-travel and by command 23's carried player.
		this.cameraX = cameraForPixel(this.playerPixelX, this.mapWidth, 15, 8, 240, 16);
		this.cameraY = cameraForPixel(this.playerPixelY, this.mapHeight, 20, 10, 320, 16);
		clampCamera();
	}
	
	public final byte enterGate(byte[][] gateList) {
		// Returns the gate to arrive at on the new map. A target of -1 swaps currentMap with
		// savedMapId and returns savedOrigin, bringing the player back through the gate they left
		// by; otherwise the current map and gate are remembered and the gate's target map and gate
		// are used.
		if (gateList[this.hitIndex][3] == -1) {
			byte mapId = this.currentMap;
			this.currentMap = this.savedMapId;
			this.savedMapId = mapId;

			mapId = this.savedOrigin;
			this.savedOrigin = this.hitIndex;
			return mapId;
		}
		this.savedMapId = this.currentMap;
		this.savedOrigin = this.hitIndex;

		this.currentMap = gateList[this.hitIndex][4];
		return gateList[this.hitIndex][3];
	}
	
	public final void clearKeys() {
		MainCanvas.repaintRequested = false;
		MainCanvas.keyHeld = false;
	}
	
	public final void setLoadingProgress(int step) {
		// Only shown during a map change (sceneState 6); flushRepaint lets paint draw the new
		// progress value before loading continues.
		if (sceneState == 6) {
			this.engine.canvas.progress = ((short) (byte) step);
			this.engine.canvas.flushRepaint();
		}
	}

	public final void changeMap() {
		this.cutsceneActive = false;
		this.engine.resetGraphics();

		setLoadingProgress(0);

		// Stores the old map's entities under its own id before currentMap moves.
		storeMapState();

		this.previousMap = this.currentMap;

		// Gate arrival lets enterGate pick the new map and gate; other modes take pendingMap, set
		// by teleport.
		if (this.arrivalMode == -2)
			this.gateIndex = enterGate(this.gates);
		else {
			this.currentMap = this.pendingMap;
		}

		// Reads the new map's lists, including its gates, so gateIndex now refers to them.
		loadMapEntities();

		unloadUnusedSprites();

		// A teleport (-1) has already set the position and facing.
		if (this.arrivalMode != -1)
			placeAtGate(this.gateIndex, this.gates);
		updateBaseFrame();

		loadMap();

		setLoadingProgress(1);
		loadMapSprites();

		loadGuards();

		setLoadingProgress(2);

		loadScripts();

		setLoadingProgress(3);

		// Arriving on a step-on gate ([5] 1) leaves the player standing on its trigger tile, so
		// one step is taken in the facing direction.
		if (((this.arrivalMode == -2) || (this.arrivalMode == -3))
				&& (this.gates[this.gateIndex][5] == 1)) {
			this.lastAction = this.facing;
			performAction();
		}

		// Back to the default arrival mode; the buffer is repainted in full and the per-script
		// flags start fresh.
		this.arrivalMode = -2;
		this.drawn = 0;
		this.engine.cityTextAnimation = 1;

		this.seenFlag = 0;
		this.engine.actionDelay = 0;
		this.triggerFlags = new byte[16];
		clearKeys();
		this.engine.recordStoreOp(0, null, 4);

		loadDialogs();

		setLoadingProgress(4);
		playMapMusic();
		setLoadingProgress(5);
		
		setLoadingProgress(6);

		setLoadingProgress(7);

		setLoadingProgress(8);
		// Frees the scene, so update stops calling changeMap.
		sceneState = 0;
	}

	public final void playMapMusic() {
		// Track per module id: modules 0 to 3 share track 0, modules 4 to 9 get tracks 1 to 6.
		byte[] musicList = { 0, 0, 0, 0, 1, 2, 3, 4, 5, 6 };

		this.engine.canvas.sendSound(musicList[this.currentModule]);
	}

	public final void placeAtGate(byte gateNo, byte[][] gateList) {
		// A non-zero gate direction is turned round for the arrival facing: 1 gives 2, 2 gives 1,
		// 3 gives 4 and 4 gives 3, as in (3 - 1) / 2 * 2 + 1 + 3 % 2 = 4.
		if (gateList[gateNo][2] != 0) {
			this.facing = ((byte) ((gateList[gateNo][2] - 1) / 2 * 2 + 1 + gateList[gateNo][2] % 2));
		}

		this.playerPixelX = (gateList[gateNo][0] * 16);
		this.playerPixelY = (gateList[gateNo][1] * 16);
	}

	public final int cameraForTile(int tilePos, int mapDim, int screenTiles, int edgeTiles, int viewPort, int tileSize) {
		// Maps no larger than the screen are centred: a 10-tile wide map gives (240 - 160) >> 1 =
		// 40.
		if (mapDim <= screenTiles)
			return viewPort - tileSize * mapDim >> 1;
		// Near the low edge the map starts at the screen edge.
		if (tilePos + 1 <= edgeTiles)
			return 0;
		// Near the high edge the map's end meets the screen's end.
		if (tilePos >= mapDim - edgeTiles)
			return viewPort - mapDim * tileSize;
		// Otherwise the tile's centre goes to the screen centre: for a 30-tile map and tile 12,
		// 120 - 192 - 8 = -80.
		return viewPort / 2 - tilePos * tileSize - tileSize / 2;
	}

	public final int cameraForPixel(int pixelPos, int mapDim, int screenTiles, int edgeTiles, int viewPort, int tileSize) {
		if (mapDim <= screenTiles)
			return viewPort - tileSize * mapDim >> 1;
		// Same cases in pixels; the low-edge test compares the position plus one tile with
		// edgeTiles tiles.
		if (pixelPos + tileSize < edgeTiles * tileSize)
			return 0;
		if (pixelPos >= (mapDim - edgeTiles) * tileSize)
			return viewPort - mapDim * tileSize;
		return viewPort / 2 - pixelPos - tileSize / 2;
	}

	public final void finishCommand(int scriptIndex) {
		// Ends a command: clears the scratch values and started flag, tells runScripts to continue
		// with the next command, and frees the scene.
		this.auxValue = 0;
		this.optionCount = 0;
		this.triggerFlags[scriptIndex] = 0;
		this.pendingScript = 1;
		sceneState = 0;
	}

	public final void runScripts() {
		// Auto-travel moves first, so scripts react to the updated position.
		updateAutoPath();
		// Scripts run in index order each tick; one without code or already at its end is skipped.
		for (int scriptIdx = 0; scriptIdx < this.scriptCount; scriptIdx++) {
			if (this.scriptCode[scriptIdx] != null && this.scriptPos[scriptIdx] < this.scriptCode[scriptIdx]
					.length) {
				do {
					// Cleared each round; only finishCommand sets it again.
					this.pendingScript = 0;

					// Reaching the end sets this script's completion bit; (currentMap << 1) + 1 is
					// the same slot as currentMap * 2 + 1.
					if (this.scriptPos[scriptIdx] >= this.scriptCode[scriptIdx].length) {
						this.mapTiles[(this.currentMap << 1) + 1] |= 1 << scriptIdx;
						break;
					}

					// The byte at the position is the opcode; scriptArg(i, k) reads the k-th byte
					// after it.
					switch (this.scriptCode[scriptIdx][this.scriptPos[scriptIdx]]) {
					// -1: starts an event animation once, then waits until both its frame and
					// delay counters are negative.
					case -1:
						if (this.triggerFlags[scriptIdx] == 0) {
							this.engine.startEventAnimation(scriptArg(scriptIdx, 2), scriptArg(scriptIdx, 3));
							this.triggerFlags[scriptIdx] = 1;
						} else if ((this.engine.eventAnimFrame < 0)
								&& (this.engine.eventAnimDelay < 0)) {
							this.scriptPos[scriptIdx] += 4;
							finishCommand(scriptIdx);
						}
						break;

					// 1: gives an NPC the 4-byte box that canWander checks.
					case 1: {
						byte npcIndex = entityIndex(scriptArg(scriptIdx, 2) - 1);

						byte[] pathData = { scriptArg(scriptIdx, 3),
								scriptArg(scriptIdx, 4), scriptArg(scriptIdx, 5),
								scriptArg(scriptIdx, 6) };

						this.npcPaths[npcIndex] = pathData;
						this.scriptPos[scriptIdx] += 7;
						finishCommand(scriptIdx);
						break;
					}

					// 2: waits until the player talks (sceneState 2) to the given NPC while it is
					// visible.
					case 2:
						if (sceneState == 2) {
							byte npcIndex = entityIndex(scriptArg(scriptIdx, 2) - 1);
							if ((this.hitIndex == npcIndex)
									&& (this.npcs[npcIndex][4] != 0)) {
								this.scriptPos[scriptIdx] += 3;
								this.pendingScript = 1;
								this.savedState = 1;
							}
						}
						break;

					// 3: opens screen arg2 * arg3 and waits until the engine phase is back at -10,
					// the phase in which drawHud draws the map markers.
					case 3:
						if (this.triggerFlags[scriptIdx] == 0) {
							this.triggerFlags[scriptIdx] = 1;
							this.engine.openScreen(scriptArg(scriptIdx, 2)
									* scriptArg(scriptIdx, 3));
						} else if (this.engine.phase == -10) {
							this.scriptPos[scriptIdx] += 4;
							finishCommand(scriptIdx);
						}
						break;

					// 4: waits until script arg3 of map arg2 has completed.
					case 4:
						if ((this.mapTiles[(scriptArg(scriptIdx, 2) << 1) + 1] & 1 << scriptArg(
								scriptIdx, 3)) != 0) {
							this.scriptPos[scriptIdx] += 4;
							this.pendingScript = 1;
						}
						break;

					// 5: shop checks. Behaviour 1 marks this script finished when isUnlocked(10)
					// holds and continues otherwise; 2 selects a pack; 3 continues only when
					// unlocked and else restarts the script.
					case 5: {
						byte behavior = scriptArg(scriptIdx, 2);
						if (behavior == 1) {
							if (this.engine.shopMenu.isUnlocked(10)) {
								this.mapTiles[this.currentMap * 2 + 1] |= 1 << scriptIdx;
								if (this.mapFlags[this.currentMap] != null) {
									this.mapFlags[this.currentMap][scriptIdx] = 24224;
								}
							} else {
								this.scriptPos[scriptIdx] += 3;
								finishCommand(scriptIdx);
							}
						} else if (behavior == 2) {
							this.engine.shopMenu.selectGroup(ShopMenu.ITEM_PACK_B);
							this.scriptPos[scriptIdx] += 3;
							finishCommand(scriptIdx);
						} else if (behavior == 3) {
							if (this.engine.shopMenu.isUnlocked(10)) {
								this.scriptPos[scriptIdx] += 3;
								finishCommand(scriptIdx);
							} else {
								this.scriptPos[scriptIdx] = 0;
								sceneState = 0;
							}
						}
						break;
					}

					// 6: waits for the player (entity 0) or an entity to stand on tile (arg3,
					// arg4); a pushable entity must also have finished its push.
					case 6: {
						byte entityNo = scriptArg(scriptIdx, 2);

						if (entityNo == 0) {
							if ((this.playerPixelX == scriptArg(scriptIdx, 3) * 16)
									&& (this.playerPixelY == scriptArg(scriptIdx, 4) * 16)
									&& !this.cutsceneActive) {
								clearKeys();
								this.scriptPos[scriptIdx] += 5;
								finishCommand(scriptIdx);
							}
						} else {
							byte[] entity = entityData(entityNo - 1);
							if ((entity[0] == scriptArg(scriptIdx, 3))
									&& (entity[1] == scriptArg(scriptIdx, 4))) {
								if (entity[8] == 1) {
									if (entity[6] == 0) {
										this.scriptPos[scriptIdx] += 5;
										finishCommand(scriptIdx);
									}
								} else {
									this.scriptPos[scriptIdx] += 5;
									finishCommand(scriptIdx);
								}
							}
						}
						break;
					}

					// 7: battle. arg1 is the byte length of the enemy list, three bytes per enemy;
					// with arg1 6, two enemies are read from offsets 2 to 7 and the position moves
					// on by 8.
					case 7:
						this.engine.enemyGroupSize = ((byte) (scriptArg(scriptIdx, 1) / 3));
						this.engine.enemyGroup = new byte[this.engine.enemyGroupSize][3];
						this.loopIndex = 0;
						while (this.loopIndex < this.engine.enemyGroupSize) {
							this.engine.enemyGroup[this.loopIndex][0] = scriptArg(scriptIdx,
									2 + this.loopIndex * 3);
							this.engine.enemyGroup[this.loopIndex][1] = scriptArg(scriptIdx,
									3 + this.loopIndex * 3);
							this.engine.enemyGroup[this.loopIndex][2] = scriptArg(scriptIdx,
									4 + this.loopIndex * 3);
							this.loopIndex = ((byte) (this.loopIndex + 1));
						}
						this.scriptPos[scriptIdx] += 2 + scriptArg(scriptIdx, 1);
						this.engine.enterBattle();
						this.engine.prepareBattle();
						break;

					// 8: choice menu. The first tick reads the labels, each a length byte then two
					// bytes per character; later ticks wait for optionState 12, set by
					// handleOptionKey.
					case 8:
						if (this.triggerFlags[scriptIdx] == 0) {
							this.optionCount = scriptArg(scriptIdx, 1);

							this.engine.menuLabels = new String[this.optionCount];

							for (int i = 0; i < this.optionCount; i++) {
								this.engine.menuLabels[i] = this.engine.readString(
										this.scriptCode[scriptIdx],
										this.scriptPos[scriptIdx] + 2 + this.auxValue
												+ 1, scriptArg(scriptIdx,
												2 + this.auxValue));

								// auxValue sums the label entries: labels of 3 and 2 characters
								// give 7 + 5 = 12.
								this.auxValue += (scriptArg(scriptIdx, 2 + this.auxValue) << 1) + 1;
							}

							this.engine.selectedIndex = 0;
							this.engine.optionState = 0;
							this.triggerFlags[scriptIdx] = 1;
							sceneState = 11;
						} else if (this.engine.optionState == 12) {
							// The jump table follows the labels: with auxValue 12 it starts at
							// offset 14, and option 1 reads offsets 16 and 17. The position
							// becomes pos + 14 + 4 + jump, so jumps count from the end of the
							// command.
							this.auxValue += 2;
							short jumpOffset = (short) ((scriptArg(scriptIdx,
									this.auxValue + (this.engine.selectedIndex << 1)) & 0xFF) << 8 | scriptArg(
									scriptIdx, this.auxValue + (this.engine.selectedIndex << 1) + 1)
									& 0xFF);

							this.scriptPos[scriptIdx] += this.auxValue
									+ (this.optionCount << 1) + jumpOffset;
							this.engine.selectedIndex = -1;
							finishCommand(scriptIdx);
						}
						break;

					// 9: gives an item and waits for the popup to close; arg1 is the argument byte
					// count.
					case 9:
						if (this.triggerFlags[scriptIdx] == 0) {
							this.engine.acquireItem(scriptArg(scriptIdx, 2),
									scriptArg(scriptIdx, 3));
							this.triggerFlags[scriptIdx] = 1;

							sceneState = 11;
						} else if (this.engine.popupState == 0) {
							this.scriptPos[scriptIdx] += scriptArg(scriptIdx, 1) + 2;
							finishCommand(scriptIdx);
						}
						break;

					// 10: marks script arg3 of map arg2 completed and, when that map has
					// positions, sets its position to 24224 as loadScripts does.
					case 10:
						this.loopIndex = scriptArg(scriptIdx, 2);
						this.tmpByte = scriptArg(scriptIdx, 3);

						this.mapTiles[this.loopIndex * 2 + 1] |= 1 << this.tmpByte;
						if (this.mapFlags[this.loopIndex] != null) {
							this.mapFlags[this.loopIndex][this.tmpByte] = 24224;
						}

						this.scriptPos[scriptIdx] += 4;
						finishCommand(scriptIdx);
						break;

					// 11: sets an NPC's dialog number; +1 because [5] is 1-based and 0 means no
					// dialog.
					case 11:
						this.loopIndex = ((byte) (scriptArg(scriptIdx, 2) - 1));
						this.tmpByte = ((byte) (scriptArg(scriptIdx, 3) + 1));

						this.npcs[entityIndex(this.loopIndex)][5] = this.tmpByte;

						this.scriptPos[scriptIdx] += 4;
						finishCommand(scriptIdx);
						break;

					// 12: walks the player along (direction, count) pairs whose byte length is
					// arg1. Each step waits for the previous one to end, and the 0-based direction
					// plus one is the action.
					case 12:
						if (this.triggerFlags[scriptIdx] == 0) {
							this.waitIndex = 0;
							this.waitCount = 0;
							this.triggerFlags[scriptIdx] = 1;
						}
						if (this.waitIndex < scriptArg(scriptIdx, 1)) {
							sceneState = 10;
							if (this.stepProgress >= this.pathLength) {
								if (this.waitCount < scriptArg(scriptIdx,
										2 + this.waitIndex + 1)) {
									this.waitCount = ((byte) (this.waitCount + 1));
									this.lastAction = ((byte) (scriptArg(scriptIdx,
											2 + this.waitIndex) + 1));
									performAction();
									// A gate hit during the walk skips the rest of the command
									// without finishCommand, so the map change goes ahead.
									if (sceneState == 5)
										this.scriptPos[scriptIdx] += scriptArg(scriptIdx, 1)
												+ 2;
								} else {
									this.waitIndex += 2;
									this.waitCount = 0;
								}
							}

						} else {
							this.scriptPos[scriptIdx] += scriptArg(scriptIdx, 1) + 2;
							finishCommand(scriptIdx);
						}
						break;

					// 14: dialog. Speaker 0 means no name line; otherwise the name comes from
					// dialogSpeakers by list index. The text length counts characters, and the
					// position skips two bytes per character.
					case 14:
						if (this.triggerFlags[scriptIdx] == 0) {
							// Layer 3 is left first, putting the player back on a whole tile.
							if (this.layer == 3) {
								this.layer = 0;
								snapToTile();
							}
							this.auxValue = scriptArg(scriptIdx, 2);
							if (this.auxValue == 0) {
								this.engine.message = null;
							} else {
								this.engine.message = this.dialogSpeakers[entityIndex(this.auxValue - 1)];
								if (this.engine.message.equals("路人")) {
									this.engine.message = null;
								}
							}

							String textContent = this.engine.readString(
									this.scriptCode[scriptIdx],
									this.scriptPos[scriptIdx] + 4,
									scriptArg(scriptIdx, 3));
							showDialog(textContent);

							this.triggerFlags[scriptIdx] = 1;

						} else if (this.engine.linePos == -1) {
							this.scriptPos[scriptIdx] += (scriptArg(scriptIdx, 3) << 1) + 4;
							finishCommand(scriptIdx);
						}
						break;

					case 16: {
						// 16: the position is advanced before joinParty runs.
						byte partyMode = scriptArg(scriptIdx, 2);

						this.scriptPos[scriptIdx] += 3;
						finishCommand(scriptIdx);

						this.engine.joinParty(partyMode - 1);
						break;
					}

					case 18: {
						// 18: counts living actors in the first captureLimit slots whose stats[13]
						// reaches arg3; fewer than arg2 aborts this script and steps linked script
						// arg4.
						byte memberCount = 0;
						for (int i = this.engine.captureLimit - 1; i >= 0; i--)
							if ((this.engine.actors[i] != null)
									&& (this.engine.actors[i].isAlive())
									&& (this.engine.actors[i].stats[13] >= scriptArg(scriptIdx, 3))) {
								memberCount = (byte) (memberCount + 1);
							}
						if (memberCount >= scriptArg(scriptIdx, 2)) {
							this.scriptPos[scriptIdx] += 5;
							finishCommand(scriptIdx);
						} else
							abortScript(scriptIdx, scriptArg(scriptIdx, 4));
						break;
					}

					case 19:
						// 19: rewinds the script to its first command and frees the scene; no
						// completion bit is set.
						this.scriptPos[scriptIdx] = 0;

						sceneState = 0;

						break;

					case 21:
						this.engine.removeItem(scriptArg(scriptIdx, 2),
								scriptArg(scriptIdx, 3));
						this.scriptPos[scriptIdx] += 4;
						finishCommand(scriptIdx);
						break;

					case 22: {
						// 22: copies arg1 - 2 path bytes of (direction, count) pairs for an NPC
						// and sets its ticks per step from arg3.
						byte[] pathBytes = new byte[scriptArg(scriptIdx, 1) - 2];
						byte npcIdx = entityIndex(scriptArg(scriptIdx, 2) - 1);

						System.arraycopy(this.scriptCode[scriptIdx],
								this.scriptPos[scriptIdx] + 4, pathBytes, 0,
								pathBytes.length);

						this.npcPaths[npcIdx] = pathBytes;

						this.npcStates[npcIdx][2] = scriptArg(scriptIdx, 3);

						this.scriptPos[scriptIdx] += scriptArg(scriptIdx, 1) + 2;
						finishCommand(scriptIdx);
						break;
					}

					case 23:
						// 23: like 22 with one more argument. With arg2 0 the player is carried
						// with the NPC and the command waits until advanceNpcPath clears followNpc
						// at the path's end; otherwise it goes on at once.
						if (this.triggerFlags[scriptIdx] == 0) {
							byte[] pathBytes = new byte[scriptArg(scriptIdx, 1) - 3];
							byte waitForArrival = scriptArg(scriptIdx, 2);
							this.followNpc = entityIndex(scriptArg(scriptIdx, 3) - 1);

							System.arraycopy(this.scriptCode[scriptIdx],
									this.scriptPos[scriptIdx] + 5, pathBytes, 0,
									pathBytes.length);

							this.npcPaths[this.followNpc] = pathBytes;
							this.npcStates[this.followNpc][2] = scriptArg(
									scriptIdx, 4);
							if (waitForArrival == 0) {
								this.triggerFlags[scriptIdx] = 1;
								sceneState = 10;
								if (this.layer == 3) {
									snapToTile();
									this.layer = 0;
								}
							} else {
								this.followNpc = -1;
								this.scriptPos[scriptIdx] += scriptArg(scriptIdx, 1) + 2;
								finishCommand(scriptIdx);
							}
						} else if (this.followNpc == -1) {
							this.scriptPos[scriptIdx] += scriptArg(scriptIdx, 1) + 2;
							finishCommand(scriptIdx);
						}
						break;

					case 24:
						// 24: updates alphaLimit through applyCounter.
						this.engine.alphaLimit = this.engine.applyCounter(this.engine.alphaLimit,
								scriptArg(scriptIdx, 2), scriptArg(scriptIdx, 3));

						this.scriptPos[scriptIdx] += 4;
						finishCommand(scriptIdx);
						break;

					case 25: {
						// 25: pans the camera toward the centred view of the player or an entity
						// at 4, 8 or 16 pixels per tick, ending when both axes are closer than the
						// speed. An x gap of 20 at speed 8 moves 8, then 8, then ends with 4 left.
						byte targetType = scriptArg(scriptIdx, 2);
						byte[] speedTable = { 4, 8, 16 };
						byte speed = speedTable[scriptArg(scriptIdx, 3)];
						byte targetX;
						byte targetY;
						if (targetType == 0) {
							targetX = (byte) (this.playerPixelX / 16);
							targetY = (byte) (this.playerPixelY / 16);
						} else {
							byte[] targetInfo = entityData(targetType - 1);
							targetX = targetInfo[0];
							targetY = targetInfo[1];
						}
						sceneState = 10;
						int deltaX = cameraForTile(targetX, this.mapWidth, 15, 8, 240, 16)
								- this.cameraX;
						int deltaY = cameraForTile(targetY, this.mapHeight, 20, 10, 320, 16)
								- this.cameraY;
						if ((Math.abs(deltaY) < speed) && (Math.abs(deltaX) < speed)) {
							this.scriptPos[scriptIdx] += 4;
							finishCommand(scriptIdx);
						} else {
							if (Math.abs(deltaX) >= speed)
								this.cameraX += deltaX / Math.abs(deltaX) * speed;
							if (Math.abs(deltaY) >= speed)
								this.cameraY += deltaY / Math.abs(deltaY) * speed;
						}
						break;
					}

					case 27: {
						// 27: waits until the player's pixel position is within arg3 pixels, on
						// both axes, of the NPC's drawn position.
						byte npcIdx = entityIndex(scriptArg(scriptIdx, 2) - 1);
						int offsetX = stepOffsetX(this.npcStates[npcIdx][0],
								this.npcStates[npcIdx][1], this.npcStates[npcIdx][2]);
						int npcPixelX = (this.npcs[npcIdx][0] << 4) + offsetX;

						int offsetY = stepOffsetY(this.npcStates[npcIdx][0],
								this.npcStates[npcIdx][1], this.npcStates[npcIdx][2]);
						int npcPixelY = (this.npcs[npcIdx][1] << 4) + offsetY;
						if (isNear(npcPixelX, npcPixelY, this.playerPixelX,
								this.playerPixelY,
								scriptArg(scriptIdx, 3))){
							this.scriptPos[scriptIdx] += 4;
							finishCommand(scriptIdx);
						}
						break;
					}

					case 29:
						// 29: message. arg2 0 shows a message box (sceneState 19, closed with key
						// 0); otherwise a popup in mode 3. It waits until popupMode and popupState
						// are both 0.
						if (this.triggerFlags[scriptIdx] == 0) {
							this.triggerFlags[scriptIdx] = 1;
							String messageText = this.engine.readString(
									this.scriptCode[scriptIdx],
									this.scriptPos[scriptIdx] + 4,
									scriptArg(scriptIdx, 3));

							sceneState = scriptArg(scriptIdx, 2) == 0 ? (byte) 19
									: (byte) 21;

							if (sceneState == 19) {
								this.engine.popupState = -1;
								this.engine.showPopup(messageText);
							} else if (sceneState == 21) {
								this.engine.popupMode = 3;
								this.engine.popupState = 0;
								this.engine.showPopup(messageText);
							}
							clearKeys();
						} else if ((this.engine.popupMode == 0) && (this.engine.popupState == 0)) {
							this.scriptPos[scriptIdx] += (scriptArg(scriptIdx, 3) << 1) + 4;
							finishCommand(scriptIdx);
						}
						break;

					case 31:
						// 31: screen transition; drawTransitions sets shakeTicks back to -1 when
						// done.
						if (this.triggerFlags[scriptIdx] == 0) {
							startTransition(scriptArg(scriptIdx, 2));
							this.triggerFlags[scriptIdx] = 1;

						} else if (this.shakeTicks == -1) {
							this.scriptPos[scriptIdx] += 3;
							finishCommand(scriptIdx);
						}
						break;

					case 32:
						this.engine.healParty();
						this.scriptPos[scriptIdx] += 3;
						finishCommand(scriptIdx);
						break;

					case 33:
						// 33: sets an entity's behaviour [8], visibility [4] and animation [7],
						// loads its sprite if it is now visible and restarts its animation; entity
						// 0 only advances.
						this.auxValue = scriptArg(scriptIdx, 2);
						if (this.auxValue != 0) {
							this.auxValue -= 1;
							byte[] entity = entityData(this.auxValue);
							entity[8] = scriptArg(scriptIdx, 3);
							entity[4] = scriptArg(scriptIdx, 4);
							entity[7] = scriptArg(scriptIdx, 5);
							if ((entity[4] == 1)
									|| (entity[4] == 2)) {
								if (entity[3] == 2) {
									this.engine.loadAltEffectSprite(entity[2]);
								} else {
									this.engine.loadEffectSprite(entity[2]);
								}
							}
							resetEntityAnimation(this.auxValue);
						}
						this.scriptPos[scriptIdx] += 6;
						finishCommand(scriptIdx);
						break;

					case 36:
						// 36: asks to pay arg2 * arg3; paying continues, refusing rewinds the
						// script.
						if (this.triggerFlags[scriptIdx] == 0) {
							this.auxValue = this.engine.askPay(scriptArg(scriptIdx, 2)
									* scriptArg(scriptIdx, 3));
							this.triggerFlags[scriptIdx] = 1;

							sceneState = 11;
						} else if (this.engine.popupState == 0)
							if (this.auxValue == 1) {
								this.scriptPos[scriptIdx] += scriptArg(scriptIdx, 1) + 2;
								finishCommand(scriptIdx);
							} else {
								sceneState = 0;
								this.scriptPos[scriptIdx] = 0;
							}
						break;

					case 37:
						// 37: waits until the player stands idle inside the tile box (arg2, arg3)
						// to (arg4, arg5) outside a cutscene.
						if (this.stepProgress >= this.pathLength 
								&& !this.cutsceneActive && playerTileX() >= scriptArg(scriptIdx, 2)
								&& playerTileX() <= scriptArg(scriptIdx, 4)
								&& playerTileY() >= scriptArg(scriptIdx, 3)
								&& playerTileY() <= scriptArg(scriptIdx, 5)) {
							clearKeys();
							this.scriptPos[scriptIdx] += 6;
							finishCommand(scriptIdx);
						}
						break;

					case 55:
						this.engine.initFormation(scriptArg(scriptIdx, 2));
						this.scriptPos[scriptIdx] += 3;
						finishCommand(scriptIdx);
						break;
					case 38:
						// 38: walks the player to tile (arg2, arg3) one step at a time along the
						// axis with the larger gap. From (7, 4) toward (4, 3), dx 3 and dy 1
						// choose action 3, left.
						if ((playerTileX() == scriptArg(scriptIdx, 2))
								&& (playerTileY() == scriptArg(scriptIdx, 3))) {
							if (this.stepProgress >= this.pathLength) {
								this.scriptPos[scriptIdx] += 4;
								finishCommand(scriptIdx);
							}
						} else {
							sceneState = 10;
							if (this.stepProgress >= this.pathLength) {
								int deltaX = playerTileX() - scriptArg(scriptIdx, 2);

								int deltaY = playerTileY() - scriptArg(scriptIdx, 3);
								if (Math.abs(deltaX) > Math.abs(deltaY))
									this.lastAction = (deltaX > 0 ? (byte) 3
											: (byte) 4);
								else {
									this.lastAction = (deltaY > 0 ? (byte) 1
											: (byte) 2);
								}

								// After a blocked try the other axis is preferred, letting the
								// player work round an obstacle.
								if (this.pathDirection != -1)
									if ((this.lastAction == 3)
											|| (this.lastAction == 4)) {
										if (deltaY > 0)
											this.lastAction = 1;
										else if (deltaY < 0)
											this.lastAction = 2;
										else if (deltaX > 0)
											this.lastAction = 3;
										else if (deltaX < 0)
											this.lastAction = 4;
									} else if (deltaX > 0) {
										this.lastAction = 3;
									} else if (deltaX < 0) {
										this.lastAction = 4;
									} else if (deltaY > 0)
										this.lastAction = 1;
									else if (deltaY < 0) {
										this.lastAction = 2;
									}
								performAction();
							}
						}
						break;

					case 39:
						// 39: swaps sprite slot 0 and records the choice in startFlag, which is
						// saved.
						this.startFlag = scriptArg(scriptIdx, 2);

						this.engine.unloadEffectSprite(0);

						this.engine.loadEffectSpriteAt(0, scriptArg(scriptIdx, 2));

						this.scriptPos[scriptIdx] += 3;
						finishCommand(scriptIdx);
						break;

					case 40:
						// 40: continues when findSlotWithCount passes, otherwise aborts with
						// linked script arg4.
						if (this.engine.findSlotWithCount(scriptArg(scriptIdx, 2),
								scriptArg(scriptIdx, 3))) {
							this.scriptPos[scriptIdx] += 5;
							finishCommand(scriptIdx);
						} else {
							abortScript(scriptIdx, scriptArg(scriptIdx, 4));
						}
						break;

					case 41:
						// 41: teleports. arg6 0 ends the script for good by moving to its end and
						// setting its completion bit; otherwise it rewinds and pendingScript 0
						// ends this tick's loop.
						finishCommand(scriptIdx);
						teleport(scriptArg(scriptIdx, 2), scriptArg(scriptIdx, 3),
								scriptArg(scriptIdx, 4), scriptArg(scriptIdx, 5));

						if (scriptArg(scriptIdx, 6) == 0) {
							this.scriptPos[scriptIdx] = ((short) this.scriptCode[scriptIdx].length);
							this.mapTiles[this.currentMap * 2 + 1] |= 1 << scriptIdx;
						} else {
							this.scriptPos[scriptIdx] = 0;
							this.pendingScript = 0;
						}
						break;

					case 42:
						// 42: while the player stands on tile (arg2, arg3) the hint shows key
						// arg4; pressing the key with code arg4 + 48 (51 for 3) continues.
						if ((this.playerPixelX == scriptArg(scriptIdx, 2) * 16)
								&& (this.playerPixelY == scriptArg(scriptIdx, 3) * 16)) {
							this.lastX = ((short) this.playerPixelX);
							this.lastY = ((short) this.playerPixelY);
							this.stepTrigger = scriptArg(scriptIdx, 4);
							if (this.stepTrigger + 48 == MainCanvas.lastKey) {
								this.stepTrigger = -1;
								this.scriptPos[scriptIdx] += 5;
								finishCommand(scriptIdx);
							}
						} else if ((this.lastX != this.playerPixelX)
								|| (this.lastY != this.playerPixelY))
							this.stepTrigger = -1;
						break;

					case 43:
						// 43: dialog with a character name and highlighted row; like 14 but with
						// one more argument before the text.
						if (this.triggerFlags[scriptIdx] == 0) {
							if (this.layer == 3) {
								this.layer = 0;
								snapToTile();
							}

							this.engine.highlightRow = scriptArg(scriptIdx, 2);
							this.engine.message = ResourceTable.characterNames[this.engine.highlightRow];

							this.engine.flag = scriptArg(scriptIdx, 3);
							String textContent = this.engine.readString(
									this.scriptCode[scriptIdx],
									this.scriptPos[scriptIdx] + 5,
									scriptArg(scriptIdx, 4));
							showDialog(textContent);

							this.triggerFlags[scriptIdx] = 1;
						} else if (this.engine.linePos == -1) {
							this.engine.highlightRow = -1;
							this.scriptPos[scriptIdx] += (scriptArg(scriptIdx, 4) << 1) + 5;
							finishCommand(scriptIdx);
						}
						break;

					case 44:
						if (this.engine.hasMember(scriptArg(scriptIdx, 2))) {
							this.scriptPos[scriptIdx] += 4;
							finishCommand(scriptIdx);
						} else {
							abortScript(scriptIdx, scriptArg(scriptIdx, 3));
						}
						break;

					case 45:
						// 45: starts a step in layer arg2.
						startMove(scriptArg(scriptIdx, 2));

						clearKeys();

						this.scriptPos[scriptIdx] += 3;
						finishCommand(scriptIdx);
						break;
					case 46:
						// 46: arg2 1 enters layer 3 as a cutscene, 0 leaves it; it waits for the
						// current step to end and for sceneState 0 before continuing.
						if ((this.triggerFlags[scriptIdx] == 0)
								&& (this.stepProgress >= this.pathLength)) {
							
							this.auxValue = scriptArg(scriptIdx, 2);
							
							if (sceneState == 0) {
								if ((this.layer == 0) && (1 == auxValue)) {
									this.cutsceneActive = true;
									setMoveMode(3);
								} else if ((3 == this.layer) && (0 == auxValue)) {
									this.cutsceneActive = false;
									this.setMoveMode(0);
								}
							}

							this.triggerFlags[scriptIdx] = 1;
						} else if (sceneState == 0) {
							this.scriptPos[scriptIdx] += 3;
							finishCommand(scriptIdx);
						}
						break;

					case 47:
						startAutoPath(scriptArg(scriptIdx, 2));

						this.scriptPos[scriptIdx] += 3;
						finishCommand(scriptIdx);
						break;

					case 48:
						// 48: waits for the player on tile (arg2, arg3) facing arg4 + 1.
						if ((playerTileX() == scriptArg(scriptIdx, 2))
								&& (playerTileY() == scriptArg(scriptIdx, 3))
								&& (this.facing == scriptArg(scriptIdx, 4) + 1)) {
							this.scriptPos[scriptIdx] += 5;
							finishCommand(scriptIdx);
						}
						break;

					case 49: {
						// 49: clears completion bit arg3 of map arg2 (the XOR runs only when the
						// bit is set) and rewinds that script.
						byte mapId = scriptArg(scriptIdx, 2);
						byte scriptNo = scriptArg(scriptIdx, 3);

						if ((this.mapTiles[mapId * 2 + 1] & 1 << scriptNo) != 0) {
							this.mapTiles[mapId * 2 + 1] ^= 1 << scriptNo;
						}
						if (this.mapFlags[mapId] != null) {
							this.mapFlags[mapId][scriptNo] = 0;
						}
						this.scriptPos[scriptIdx] += 4;
						finishCommand(scriptIdx);
						break;
					}

					case 50:
						if (this.engine.partySize < this.engine.captureLimit) {

							this.scriptPos[scriptIdx] += 3;
							finishCommand(scriptIdx);
						} else {
							abortScript(scriptIdx, scriptArg(scriptIdx, 2));
						}
						break;

					case 51:
						if (playerTileX() == scriptArg(scriptIdx, 2)
								&& playerTileY() == scriptArg(scriptIdx, 3)
								&& this.facing == scriptArg(scriptIdx, 4) + 1
								&& this.layer == scriptArg(scriptIdx, 5)) {
							this.scriptPos[scriptIdx] += 6;
							finishCommand(scriptIdx);
						}
						break;

					case 52:
						setFadeMode(scriptArg(scriptIdx, 2));
						this.scriptPos[scriptIdx] += 3;
						finishCommand(scriptIdx);
						break;

					case 53:
						this.showPlayer = (scriptArg(scriptIdx, 2) != 0);
						this.scriptPos[scriptIdx] += 3;
						finishCommand(scriptIdx);
						break;

					case 54:
						addEmote(scriptArg(scriptIdx, 2), scriptArg(scriptIdx, 3));
						this.scriptPos[scriptIdx] += 4;
						finishCommand(scriptIdx);
						break;

					case 56:
						// 56: continues only on the first pass since entering the map.
						if ((this.seenFlag == 0)) {
							this.seenFlag = 1;
							this.scriptPos[scriptIdx] += 3;
							finishCommand(scriptIdx);
						}
						break;

					case 57:
						// 57: arg2 0 waits until a return point is stored; otherwise it teleports
						// there facing direction 1, clears the point and rewinds the script.
						if (scriptArg(scriptIdx, 2) == 0) {
							if (this.menuSlots[0] >= 0) {
								this.scriptPos[scriptIdx] += 4;
								finishCommand(scriptIdx);
							}
						} else {
							finishCommand(scriptIdx);
							teleport(this.menuSlots[0], this.menuSlots[1],
									this.menuSlots[2], 0);

							this.menuSlots[0] = -1;
							this.scriptPos[scriptIdx] = 0;
							this.pendingScript = 0;
						}
						break;

					case 58:
						if (this.triggerFlags[scriptIdx] == 0) {
							this.engine.catchPet(scriptArg(scriptIdx, 2),
									scriptArg(scriptIdx, 3),
									scriptArg(scriptIdx, 4));
							this.triggerFlags[scriptIdx] = 1;

							sceneState = 11;
						} else if (this.engine.popupState == 0) {
							this.scriptPos[scriptIdx] += scriptArg(scriptIdx, 1) + 2;
							finishCommand(scriptIdx);
						}
						break;

					case 59:
						// 59: value 0 starts the ending; 1 and 2 show an arena result worth 5000
						// or 100 coins.
						if (this.scriptCode[scriptIdx][this.scriptPos[scriptIdx] + 2] == 0) {
							this.engine.startEnding(true);
						} else if (this.scriptCode[scriptIdx][this.scriptPos[scriptIdx] + 2] == 1) {
							this.engine.arenaScreen.rewardCoins = 5000;
							this.engine.arenaScreen.pendingState = 1;
							this.engine.arenaScreen
									.showResultDialog(this.scriptCode[scriptIdx][this.scriptPos[scriptIdx] + 2]);
						} else if (this.scriptCode[scriptIdx][this.scriptPos[scriptIdx] + 2] == 2) {
							this.engine.arenaScreen.rewardCoins = 100;
							this.engine.arenaScreen
									.showResultDialog(this.scriptCode[scriptIdx][this.scriptPos[scriptIdx] + 2]);
						}
						this.scriptPos[scriptIdx] += 3;
						finishCommand(scriptIdx);
						break;

					case 60: {
						// 60: sets an NPC's emote [6], which drawEffects draws while positive.
						byte npcIndex = scriptArg(scriptIdx, 2);
						byte msgIndex = scriptArg(scriptIdx, 3);
						if (npcIndex != 0) {
							this.npcs[entityIndex(npcIndex - 1)][6] = msgIndex;
						}
						this.scriptPos[scriptIdx] += 4;
						finishCommand(scriptIdx);

						break;
					}

					case 61:
						// 61: turns the player (entity 0) to direction arg3 + 1, or sets an NPC's
						// direction.
						this.loopIndex = ((byte) (scriptArg(scriptIdx, 2) - 1));
						this.tmpByte = scriptArg(scriptIdx, 3);
						if (this.loopIndex == -1) {
							if (this.facing != this.tmpByte + 1) {
								turn(this.tmpByte + 1);
							}
						} else {
							this.npcStates[entityIndex(this.loopIndex)][0] = this.tmpByte;
						}

						this.scriptPos[scriptIdx] += 4;
						finishCommand(scriptIdx);
						break;

					case 62:
						// 62: full-screen effect with text; waits until handleEffectKey clears
						// pendingAction.
						if (this.triggerFlags[scriptIdx] == 0) {
							startEffect(0, this.engine.readString(
									this.scriptCode[scriptIdx],
									this.scriptPos[scriptIdx] + 4,
									this.scriptCode[scriptIdx][this.scriptPos[scriptIdx]
											+ 3]));

							this.triggerFlags[scriptIdx] = 1;
						} else if (this.pendingAction == -1) {
							this.scriptPos[scriptIdx] += (this.scriptCode[scriptIdx][this.scriptPos[scriptIdx]
									+ 3] << 1) + 4;
							finishCommand(scriptIdx);
						}
						break;

					case 63:

						this.counterValue = this.engine.applyCounter(
								this.counterValue, scriptArg(scriptIdx, 2), 1);
						this.scriptPos[scriptIdx] += 3;
						finishCommand(scriptIdx);
						break;

					case 64:
						// 64: moves the player or an entity with the overlay animation. Frame 0
						// hides it and plays sprite 101 on its tile, frame 9 moves the animation
						// to (arg3, arg4), frame 16 places it there. arg5 0 jumps straight to 16.
						this.auxValue = ((byte) (scriptArg(scriptIdx, 2) - 1));
						if (scriptArg(scriptIdx, 5) == 0) {
							this.overlayState = 16;
						}
						if (this.overlayState == -1) {
							this.overlayState = 0;
							if (this.auxValue == -1) {
								this.showPlayer = false;
								ResourceTable.overlayAnim[3] = ((short) playerTileX());
								ResourceTable.overlayAnim[4] = ((short) playerTileY());
							} else {
								byte[] entity = entityData(this.auxValue);
								ResourceTable.overlayAnim[3] = ((short) entity[0]);
								ResourceTable.overlayAnim[4] = ((short) entity[1]);
								// Moved far off the map, so neither isOnScreen nor findAtTile
								// matches it while the animation stands in.
								entity[0] = -100;
								entity[1] = -100;
							}
							this.engine.loadEffectSprite(101);
							ResourceTable.initAnimation(ResourceTable.overlayAnim,
									ResourceTable.npcAnims[101][0],
									0);
						} else if (this.overlayState == 9) {
							ResourceTable.overlayAnim[3] = ((short) scriptArg(scriptIdx, 3));
							ResourceTable.overlayAnim[4] = ((short) scriptArg(scriptIdx, 4));
						} else if (this.overlayState == 16) {
							this.overlayState = -1;
							this.engine.unloadEffectSprite(101);
							if (this.auxValue == -1) {
								this.showPlayer = true;
								this.playerPixelX = scriptArg(scriptIdx, 3) * 16;
								this.playerPixelY = scriptArg(scriptIdx, 4) * 16;
								updateBaseFrame();
								this.stepProgress = 100;
							} else {
								byte[] entity = entityData(this.auxValue);
								entity[0] = scriptArg(scriptIdx, 3);
								entity[1] = scriptArg(scriptIdx, 4);
							}
							this.scriptPos[scriptIdx] += 6;
							finishCommand(scriptIdx);
						}
						break;
					case 65:
						// 65: pays arg2 * arg3, or shows a message and rewinds the script.
						if (this.engine.pay(scriptArg(scriptIdx, 2)
								* scriptArg(scriptIdx, 3))) {
							this.scriptPos[scriptIdx] += 4;
							finishCommand(scriptIdx);
						} else {
							this.engine.showMessage("你的钱不够",
									0);

							this.scriptPos[scriptIdx] = 0;
							this.pendingScript = 0;
						}
						break;

					case 66: {
						// 66: services. 0 asks to save (sceneState 16); 1 asks to heal when any
						// present party member is not healthy, else asks to save; 2 heals.
						byte subCommand = scriptArg(scriptIdx, 2);
						this.scriptPos[scriptIdx] += 3;
						finishCommand(scriptIdx);
						switch (subCommand) {
						case 0:
							this.engine.actionKey = this.engine.phase;
							sceneState = 16;
							break;
						case 1:
							this.engine.actionKey = this.engine.phase;
							boolean needsHeal = false;
							for (byte i = 0; i < this.engine.party.length; i++) {
								if ((this.engine.party[i].spriteId != -1)
										&& (!this.engine.party[i].isHealthy())) {
									needsHeal = true;
									break;
								}
							}
							if (needsHeal) {
								int levelSum = 0;
								for (int i = 0; i < this.engine.party.length; i++) {
									if (this.engine.party[i].inParty == 1) {
										levelSum += this.engine.party[i].stats[17];
									}
								}
								// Cost grows with the square of the summed levels: levels 5 and 7
								// give 12 * 12 / 10 + 510 = 524.
								this.healCost = ((short) (levelSum * levelSum
										/ 10 + 510));
								sceneState = 20;
							} else {
								sceneState = 16;
							}
							// Rewinds the script so the service can be used again.
							this.scriptPos[scriptIdx] = 0;
							break;
						case 2:
							this.engine.healParty();
						}
						break;
					}
					case 67:
						ResourceTable.mainQuestProgress++;

						this.scriptPos[scriptIdx] += 3;
						this.engine.showMessage("主线任务更新，按#21键#0查看",
								0);
						finishCommand(scriptIdx);
						break;
					case 68:
						// 68: pauses arg2 ticks with the scene locked (sceneState 10), then
						// restores the earlier state and holds guards for 20 ticks.
						if (this.triggerFlags[scriptIdx] == 0) {
							this.delayFrames = scriptArg(scriptIdx, 2);
							this.triggerFlags[scriptIdx] = 1;
							this.savedState = sceneState;
							sceneState = 10;
						} else {
							delayFrames = ((byte) (this.delayFrames - 1));
							if (this.delayFrames <= 0) {
								this.scriptPos[scriptIdx] += 3;
								finishCommand(scriptIdx);
								sceneState = this.savedState;
								this.textDelay = 20;
							}
						}
						break;
					case 69:
						// 69: arg2 0 locks the movement keys, other values unlock them.
						if (scriptArg(scriptIdx, 2) == 0) {
							this.inputLocked = true;
						} else {
							this.inputLocked = false;
						}
						this.scriptPos[scriptIdx] += 3;
						finishCommand(scriptIdx);
						break;

					case 70: {
						// 70: sets a side quest state; state 2 shows the completion text with the
						// quest's name.
						byte questState = scriptArg(scriptIdx, 3);
						byte questIndex = scriptArg(scriptIdx, 2);

						ResourceTable.sideQuestFlags[questIndex] = questState;

						this.scriptPos[scriptIdx] += 4;
						finishCommand(scriptIdx);
						if (questState == 2) {
							this.engine.showMessage("#2"+ ResourceTable.allSideQuests[questIndex][0]+ "#0任务完成",
									0);
						} else {
							this.engine.showMessage("支线任务更新，按#23键#0查看", 0);
						}

						break;
					}

					case 71:
						this.engine.gainExp(scriptArg(scriptIdx, 2));
						this.scriptPos[scriptIdx] += 3;
						finishCommand(scriptIdx);
						break;
					case 73: {
						// 73: countdown. A positive arg3 * arg4 loads counter arg2 and continues;
						// a zero product waits, decrementing the counter each tick, until it
						// reaches 0.
						byte counterIndex = scriptArg(scriptIdx, 2);
						int result = scriptArg(scriptIdx, 3) * scriptArg(scriptIdx, 4);

						this.counters[counterIndex] -= 1;
						if (this.counters[counterIndex] < 0) {
							this.counters[counterIndex] = 0;
						}

						if (result > 0) {
							this.counters[counterIndex] = ((short) result);

							this.scriptPos[scriptIdx] += 5;
							finishCommand(scriptIdx);
						} else if (this.counters[counterIndex] <= 0) {
							this.scriptPos[scriptIdx] += 5;
							finishCommand(scriptIdx);
						}
						break;
					}
					default:
						break;
					}
				}while (this.pendingScript == 1);
			}
		}
	}

	private byte scriptArg(int scriptIndex, int offset) {
		// Byte at the given offset after the current command's opcode in this script.
		return this.scriptCode[scriptIndex][this.scriptPos[scriptIndex] + offset];
	}

	private void abortScript(int scriptIndex, byte linkedScript) {
		// Rewinds this script and frees the scene; a non-negative linked script skips its current
		// 3-byte command.
		if (linkedScript >= 0) {
			this.scriptPos[linkedScript] += 3;
		}
		this.scriptPos[scriptIndex] = 0;
		sceneState = 0;
	}
	
	private void resetEntityAnimation(int entityNo) {
		byte listType = entityListType(entityNo);
		byte listIndex = entityIndex(entityNo);
		byte[] entity = entityData(entityNo);
		int movementType = entity[7] >= 0 ? 0 : 1;
		ResourceTable.initAnimation(ResourceTable.entityAnimStates[listType][listIndex],
				ResourceTable.npcAnims[(entity[2])][Math.abs(entity[7])],
				movementType);
	}

	// 高2位为列表类型（0 NPC，1 触发点，2 传送点），低6位为列表内索引
	private byte[] entityData(int entityNo) {
		// For example byte 69 (binary 01000101) gives type 1 and index 5, so triggers[5].
		int listType = (this.npcTypes[entityNo] & 0xFF) >> 6;
		int listIndex = this.npcTypes[entityNo] & 0x3F;
		if (listType == 0)
			return this.npcs[listIndex];
		if (listType == 1)
			return this.triggers[listIndex];
		if (listType == 2)
			return this.warps[listIndex];
		return null;
	}

	private byte entityListType(int entityNo) {
		return (byte) ((this.npcTypes[entityNo] & 0xFF) >> 6);
	}

	private byte entityIndex(int entityNo) {
		return (byte) (this.npcTypes[entityNo] & 0x3F);
	}
	
	public final void teleport(int targetMap, int targetX, int targetY,
			int targetDir) {
		// Sets arrival position and facing now and requests a map change; update runs changeMap
		// once it sees sceneState 6, and arrivalMode -1 keeps changeMap from moving the player to
		// a gate.
		this.playerPixelX = (targetX * 16);
		this.playerPixelY = (targetY * 16);
		this.facing = ((byte) (targetDir + 1));
		sceneState = 6;
		this.pendingMap = ((byte) targetMap);
		this.arrivalMode = -1;
		this.stepProgress = 100;
	}
	
	public final void update() {
		// Save and heal prompts (16, 20) and state 17 freeze the scene.
		if ((sceneState == 16)
				|| (sceneState == 17)
				|| (sceneState == 20)) {
			return;
		}
		
		updateMovement();
		runScripts();

		// A gate hit (state 5) waits for the current step to end before the map changes.
		if ((sceneState == 5) && (this.stepProgress >= this.pathLength)) {
			sceneState = 6;
		}

		if (sceneState == 6) {
			changeMap();
			return;
		}

		if (sceneState == 2) {

			// A talk request shows the NPC's dialog if it is visible and has one; showDialog moves
			// sceneState to 1, so this runs once per request.
			if ((this.npcs[this.hitIndex][4] != 0) 
					&& (this.npcs[this.hitIndex][5] > 0)) {
				this.engine.message = this.dialogSpeakers[this.hitIndex];
				if (this.engine.message.equals("路人")) {
					this.engine.message = null;
				}
				showDialog(this.dialogTexts[this.npcs[this.hitIndex][5] - 1]);
			} else {
				sceneState = 0;
			}

		}

		if (null != this.npcs) {
			for (int i = this.npcs.length - 1; i >= 0; i--) {
				updateEntity(i, this.npcs, 0);
			}
		}

		updateGuards();
	}
	
	public final void updateEntity(int entityIndex, byte[][] entityList, int listType) {
		if ((entityList[entityIndex][4] == 1)
				|| (entityList[entityIndex][4] == 2)) {
			// Behaviour [8]: 2 follows a path, 4 follows a path and carries the player when it is
			// the followed NPC, 5 wanders; others stay put.
			switch (entityList[entityIndex][8]) {
			case 2:
				advanceNpcPath(entityIndex);
				return;
			case 4:
				advanceNpcPath(entityIndex);
				if ((this.followNpc != -1)
						&& (entityIndex == this.followNpc)) {
					// The player's pixel position becomes the NPC's tile plus its in-step offset,
					// then the camera follows.
					this.playerPixelX = (this.npcs[this.followNpc][0] * 16 + stepOffsetX(
							this.npcStates[this.followNpc][0],
							this.npcStates[this.followNpc][1],
							this.npcStates[this.followNpc][2]));

					this.playerPixelY = (this.npcs[this.followNpc][1] * 16 + stepOffsetY(
							this.npcStates[this.followNpc][0], this.npcStates[this.followNpc][1],
							this.npcStates[this.followNpc][2]));

					followCamera();
					return;
				}
				break;
			case 5:
				wanderNpc(entityIndex);
				break;
			default:
				break;
			}
		}
	}
	
	public final void openChest() {
		// State 2 starts drawChest's opening animation; sceneState 10 holds input until drawChest
		// sets it back to 0.
		this.hostiles[this.hitIndex][2] = 2;

		sceneState = 10;
		this.animStep = 0;
	}

	public final void drawSprite(int spriteId, int frameIndex,
			int screenX, int screenY, int direction) {
		this.engine
				.drawSprite(screenGraphics, ResourceTable.npcImages[spriteId], ResourceTable.npcModules[spriteId],
						ResourceTable.npcFrames[spriteId], frameIndex, screenX, screenY,
						direction);
	}

	// 被推动的实体：推动过程中跟随主角位置绘制
	public final void drawPushedEntity(int entityIndex, byte[][] entityList,
			int listType) {
		// A counter of 0 means no push is running and the entity sits on its tile. Otherwise it is
		// drawn beside the player, offset by tileOffsets for the current action, and the counter
		// runs up to pathLength and back to 0, ending with the player's step.
		if (this.npcs[entityIndex][6] == 0) {
			this.spriteIndex = entityList[entityIndex][2];
			drawSprite(this.spriteIndex,
					ResourceTable.npcAnims[this.spriteIndex][Math.abs(entityList[entityIndex][7])][ResourceTable.entityAnimStates[listType][entityIndex][0]][0],
					tileCenterX(entityList[entityIndex][0]), tileBottomY(entityList[entityIndex][1]),
					ResourceTable.entityAnimStates[listType][entityIndex][2]);
			return;
		}
		this.spriteIndex = entityList[entityIndex][2];
		drawSprite(this.spriteIndex,
				ResourceTable.npcAnims[this.spriteIndex][Math.abs(entityList[entityIndex][7])][ResourceTable.entityAnimStates[listType][entityIndex][0]][0],
				toScreenX(this.playerPixelX) + 8 + this.tileOffsets[this.lastAction][0],
				toScreenY(this.playerPixelY) + 16 + this.tileOffsets[this.lastAction][1],
				ResourceTable.entityAnimStates[listType][entityIndex][2]);
		entityList[entityIndex][6]++;
		if (entityList[entityIndex][6] >= this.pathLength) {
			entityList[entityIndex][6] = 0;
		}
	}
	
	public final void drawEntity(int entityIndex, byte[][] entityList,
			int listType) {
		// Off-screen entities are skipped. Behaviours 0 and 3 stand, 1 is pushable, 2 and 5 walk,
		// 4 follows a path with smooth offsets.
		if (isOnScreen(entityList[entityIndex]))
			if ((entityList[entityIndex][4] == 1)
					|| (entityList[entityIndex][4] == 2)) {
				switch (entityList[entityIndex][8]) {
				case 0:
					drawStaticEntity(entityIndex, entityList, listType);

					break;
				case 1:
					drawPushedEntity(entityIndex, entityList, listType);

					break;
				case 2:
				case 5:
					drawWalkingEntity(entityIndex, entityList, listType);

					break;
				case 3:
					drawStaticEntity(entityIndex, entityList, listType);

					break;
				case 4:
					drawMovingEntity(entityIndex, entityList, listType);
					break;
				default:
					break;
				}

				ResourceTable.advanceAnimation(ResourceTable.entityAnimStates[listType][entityIndex],
						ResourceTable.npcAnims[(entityList[entityIndex][2])][Math
								.abs(entityList[entityIndex][7])],
						entityList[entityIndex]);
			}
	}

	public final void drawStepHint() {
		if (this.stepTrigger != -1) {
			// Shows frame 61 for 6 of every 8 frames and 62 for the rest, above the player's head.
			this.engine.drawSprite(87, 61 + (this.engine.frameTick % 8 < 6 ? 0 : 1),
					toScreenX(this.playerPixelX) + 8, toScreenY(this.playerPixelY) - 16 - 10, 0);
		}
	}

	public final void drawChest(int chestIndex, byte[][] chestList) {
		switch (chestList[chestIndex][2]) {
		case -1:
			drawSprite(100, 2, tileCenterX(chestList[chestIndex][0]), tileBottomY(chestList[chestIndex][1]), 0);
			return;
		case 1:
			drawSprite(100, 0, tileCenterX(chestList[chestIndex][0]), tileBottomY(chestList[chestIndex][1]), 0);
			return;
		case 2:
			drawSprite(100, ResourceTable.npcAnims[100][2][this.animStep][0],
					tileCenterX(chestList[chestIndex][0]), tileBottomY(chestList[chestIndex][1]), 0);
			// Advances every second frame, so the six-frame animation takes about 12 frames.
			if (this.frameCounter % 2 == 0) {
				this.animStep++;
			}
			if (this.animStep >= 6) {
				this.animStep = 0;
				// acquireItem returning 1 empties the chest; otherwise it stays closed and can be
				// opened again.
				if (this.engine.acquireItem(this.hostiles[this.hitIndex][3],
						this.hostiles[this.hitIndex][4]) == 1) {
					chestList[chestIndex][2] = -1;
				} else {
					chestList[chestIndex][2] = 1;
				}
				sceneState = 0;
			}
			break;
		default:
			break;
		}
	}

	public final void drawStaticEntity(int entityIndex, byte[][] entityList,
			int listType) {
		if (entityList[entityIndex][4] == 4)
			return;
		this.spriteIndex = entityList[entityIndex][2];
		int frame = ResourceTable.npcAnims[this.spriteIndex][Math
				.abs(entityList[entityIndex][7])][ResourceTable.entityAnimStates[listType][entityIndex][0]][0];
		int drawX = tileCenterX(entityList[entityIndex][0]);
		int drawY = tileBottomY(entityList[entityIndex][1]);
		int direction = ResourceTable.entityAnimStates[listType][entityIndex][2];
		drawSprite(this.spriteIndex, frame, drawX, drawY, direction);
	}

	private void wanderNpc(int npcIndex) {
		if (this.npcPaths[npcIndex] != null) {
			// Wandering always uses 8 ticks per step.
			this.npcStates[npcIndex][2] = ((byte) 8);
			// Steps in progress count up; values above 100 are a pause counting down to 100.
			if (this.npcStates[npcIndex][1] < 100) {
				this.npcStates[npcIndex][1] = ((byte) (this.npcStates[npcIndex][1] + 1));
			} else if (this.npcStates[npcIndex][1] > 100) {
				this.npcStates[npcIndex][1] = ((byte) (this.npcStates[npcIndex][1] - 1));
				return;
			}
			// A finished step, or the idle value 100, picks the next move; nothing happens while
			// the player is within one tile.
			if (this.npcStates[npcIndex][1] >= this.npcStates[npcIndex][2]) {
				this.npcStates[npcIndex][1] = 100;
				if ((Math.abs(this.playerPixelX / 16 - this.npcs[npcIndex][0]) <= 1)
						&& (Math.abs(this.playerPixelY / 16 - this.npcs[npcIndex][1]) <= 1)) {
					return;
				}
				int randomPick;
				// A pick below 30 pauses: 108 counts down to 100 over 8 ticks.
				if ((randomPick = BattleScreen.random(100)) < 30) {
					this.npcStates[npcIndex][1] = ((byte) 108);

					return;
				}
				// Below 94 it keeps its direction if the box allows; the tile coordinates move at
				// once and stepOffset slides the sprite in from the old tile.
				if ((randomPick < 94)
						&& (canWander(npcIndex, this.npcStates[npcIndex][0]))) {
					this.npcStates[npcIndex][1] = 0;
					this.npcs[npcIndex][0] += this.stepDx[this.npcStates[npcIndex][0]];
					this.npcs[npcIndex][1] += this.stepDy[this.npcStates[npcIndex][0]];
					return;
				}

				// Otherwise it tries the other directions once each from a random start, skipping
				// the current one; if none fits it stays.
				byte[] beenTo = { 0, 0, 0, 0 };
				beenTo[this.npcStates[npcIndex][0]] = -1;
				int direction = BattleScreen.random(4);
				int tries = 0;
				while (tries < 4) {
					if (beenTo[direction] != -1) {
						if (canWander(npcIndex, direction)) {
							this.npcStates[npcIndex][0] = ((byte) direction);
							this.npcStates[npcIndex][1] = 0;
							this.npcs[npcIndex][0] += this.stepDx[direction];
							this.npcs[npcIndex][1] += this.stepDy[direction];
							return;
						}
						beenTo[direction] = -1;
					}
					tries++;
					direction = (direction + 1) % 4;
				}
			}
		}
	}

	private boolean canWander(int npcIndex, int direction) {
		// True when the tile one step in the given direction lies inside the NPC's box.
		int checkX = this.npcs[npcIndex][0] + this.stepDx[direction];
		int checkY = this.npcs[npcIndex][1] + this.stepDy[direction];
		if ((checkX < this.npcPaths[npcIndex][0])
				|| (checkX > this.npcPaths[npcIndex][2])
				|| (checkY < this.npcPaths[npcIndex][1])
				|| (checkY > this.npcPaths[npcIndex][3])) {
			return false;
		}
		return true;
	}
	
	private byte[] advanceNpcPath(int entityIndex) {
		// Path bytes are (direction, count) pairs. When a step ends the head count drops by one;
		// while it stays non-negative the NPC steps that way again. Below zero the pair is dropped
		// and the next one starts with a step, or, with none left, the path ends and a carried
		// player is released.
		if (this.npcPaths[entityIndex] != null) {
			// The idle value 100 is not incremented, so an idle NPC given a path starts its first
			// step this tick.
			if (this.npcStates[entityIndex][1] != 100) {
				this.npcStates[entityIndex][1] = ((byte) (this.npcStates[entityIndex][1] + 1));
			}
			if (this.npcStates[entityIndex][1] >= this.npcStates[entityIndex][2]) {
				this.npcStates[entityIndex][1] = 100;
				this.npcPaths[entityIndex][1] = ((byte) (this.npcPaths[entityIndex][1] - 1));
				if (this.npcPaths[entityIndex][1] < 0) {
					if (this.npcPaths[entityIndex].length >= 4) {
						byte[] newPath = new byte[this.npcPaths[entityIndex].length - 2];
						System.arraycopy(this.npcPaths[entityIndex], 2, newPath, 0,
								newPath.length);
						this.npcPaths[entityIndex] = newPath;

						this.npcPaths[entityIndex][1] = ((byte) (this.npcPaths[entityIndex][1] - 1));
						this.npcStates[entityIndex][1] = 0;
						this.npcStates[entityIndex][0] = this.npcPaths[entityIndex][0];

						this.npcs[entityIndex][0] += this.stepDx[this.npcPaths[entityIndex][0]];
						this.npcs[entityIndex][1] += this.stepDy[this.npcPaths[entityIndex][0]];
					} else {
						this.npcPaths[entityIndex] = null;
						this.npcStates[entityIndex][1] = 100;
						if (this.followNpc != -1) {
							this.followNpc = -1;
							sceneState = 0;
						}
					}
				} else {
					this.npcStates[entityIndex][1] = 0;
					this.npcStates[entityIndex][0] = this.npcPaths[entityIndex][0];

					this.npcs[entityIndex][0] += this.stepDx[this.npcPaths[entityIndex][0]];
					this.npcs[entityIndex][1] += this.stepDy[this.npcPaths[entityIndex][0]];
				}
			}
		}

		return this.npcPaths[entityIndex];
	}

	public final void drawMovingEntity(int entityIndex, byte[][] entityList,
			int listType) {
		this.spriteIndex = entityList[entityIndex][2];
		int frame = ResourceTable.npcAnims[this.spriteIndex][Math
				.abs(entityList[entityIndex][7])][ResourceTable.entityAnimStates[listType][entityIndex][0]][0];
		int drawX = tileCenterX(entityList[entityIndex][0])
				+ stepOffsetX(this.npcStates[entityIndex][0], this.npcStates[entityIndex][1],
						this.npcStates[entityIndex][2]);

		int drawY = tileBottomY(entityList[entityIndex][1])
				+ stepOffsetY(this.npcStates[entityIndex][0], this.npcStates[entityIndex][1],
						this.npcStates[entityIndex][2]);
		drawSprite(this.spriteIndex, frame, drawX, drawY,
				ResourceTable.entityAnimStates[listType][entityIndex][2]);
	}

	public final void drawWalkingEntity(int entityIndex, byte[][] entityList,
			int listType) {
		// Idle NPCs use the standing frame for direction + 1; direction 2 is drawn flipped,
		// matching the player's facing 3.
		if (this.npcStates[entityIndex][1] >= 100) {
			this.spriteIndex = entityList[entityIndex][2];
			drawSprite(this.spriteIndex, this.attackFrames[this.npcStates[entityIndex][0] + 1],
					tileCenterX(entityList[entityIndex][0]), tileBottomY(entityList[entityIndex][1]),
					this.npcStates[entityIndex][0] == 2 ? 1 : 0);
			return;
		}
		drawSprite(entityList[entityIndex][2],
				walkFrame(this.npcStates[entityIndex][0], this.npcStates[entityIndex][1]),
				tileCenterX(entityList[entityIndex][0])
						+ stepOffsetX(this.npcStates[entityIndex][0], this.npcStates[entityIndex][1],
								this.npcStates[entityIndex][2]),
				tileBottomY(entityList[entityIndex][1])
						+ stepOffsetY(this.npcStates[entityIndex][0], this.npcStates[entityIndex][1],
								this.npcStates[entityIndex][2]),
				this.npcStates[entityIndex][0] == 2 ? 1 : 0);
	}

	private int walkFrame(int direction, int stepIndex) {
		// Idle 100 maps to step 0 so the index stays inside frameOffsets.
		if (stepIndex == 100) {
			stepIndex = 0;
		}
		return this.frameRows[2][direction] + this.frameOffsets[2][stepIndex];
	}

	private int stepOffsetX(int direction, int stepIndex, int totalSteps) {
		if (stepIndex == 100) {
			return 0;
		}
		// Offset back from the NPC's new tile: with a table value of 16 and 8 ticks per step, step
		// 0 gives 16 / 8 * (0 - 7) = -14 and step 7 gives 0, so the sprite slides into the tile
		// its coordinates already name.
		return this.moveTable[2][(direction + 1)][0] / totalSteps
				* (stepIndex - totalSteps + 1);
	}

	private int stepOffsetY(int direction, int stepIndex, int totalSteps) {
		if (stepIndex == 100) {
			return 0;
		}
		return this.moveTable[2][(direction + 1)][1] / totalSteps
				* (stepIndex - totalSteps + 1);
	}

	public final void drawTiles(Graphics g) {
		short prevTileX = this.cameraTileX;
		short prevTileY = this.cameraTileY;
		// The camera offset splits into a whole tile and a remainder: cameraX -37 gives tile 2 and
		// viewOffsetX -5.
		if (this.cameraX >= 0) {
			this.cameraTileX = 0;
			this.viewOffsetX = this.cameraX;
		} else {
			this.cameraTileX = ((short) (-this.cameraX / 16));

			this.viewOffsetX = (this.cameraX % 16);
		}
		if (this.cameraY >= 0) {
			this.cameraTileY = 0;
			this.viewOffsetY = this.cameraY;
		} else {
			this.cameraTileY = ((short) (-this.cameraY / 16));

			this.viewOffsetY = (this.cameraY % 16);
		}

		int offsetX = this.cameraTileX * 16;
		int offsetY = this.cameraTileY * 16;

		// The first frame after a reset paints the whole buffer.
		if (this.drawn == 0) {
			this.drawn = 1;
			drawLayer(this.backEffects, this.moduleImages, offsetX, offsetY,
					this.moduleTiles, this.backGraphics, 0, 0, 256, 336,
					true);
		} else if ((this.cameraTileX != prevTileX)
				|| (this.cameraTileY != prevTileY)) {
			// 只重绘滚动后新露出的部分
			g.setClip(0, 0, 256, 336);
			// Shifts the old content by the tile change; moving one tile right (cameraTileX + 1)
			// copies everything 16 pixels left and repaints only the rightmost 16-pixel column.
			// Anchor 20 is TOP | LEFT.
			g.copyArea(0, 0, 256, 336, -(this.cameraTileX - prevTileX)
					* 16, -(this.cameraTileY - prevTileY) * 16,
					20);

			if (this.cameraTileX < prevTileX) {
				drawLayer(this.backEffects, this.moduleImages, offsetX, offsetY,
						this.moduleTiles, this.backGraphics, 0, 0, -(this.cameraTileX - prevTileX)
								* 16, 336, true);
			} else if (this.cameraTileX > prevTileX) {
				drawLayer(this.backEffects, this.moduleImages, offsetX, offsetY,
						this.moduleTiles, this.backGraphics, 256 - (this.cameraTileX - prevTileX)
								* 16, 0, 256, 336,
						true);
			}
			if (this.cameraTileY < prevTileY) {
				drawLayer(this.backEffects, this.moduleImages, offsetX, offsetY,
						this.moduleTiles, this.backGraphics, 0, 0, 256, -(this.cameraTileY - prevTileY)
								* 16, true);
			} else if (this.cameraTileY > prevTileY) {
				drawLayer(this.backEffects, this.moduleImages, offsetX, offsetY,
						this.moduleTiles, this.backGraphics, 0, 336 - (this.cameraTileY - prevTileY)
								* 16, 256, 336,
						true);
			}
		}

		// Cleared first because maps smaller than the screen leave a border.
		screenGraphics.setColor(0);
		screenGraphics.fillRect(0, 0, 240, 320);

		screenGraphics.drawImage(this.backBuffer, this.viewOffsetX, this.viewOffsetY, 20);
	}

	private void clampCamera() {
		// Keeps maps larger than the screen from showing a border; the checks form one else-if
		// chain, so a call corrects at most one edge.
		if ((this.cameraY + this.mapPixelHeight < 320)
				&& (this.mapHeight > 20)) {
			this.cameraY = (320 - this.mapHeight * 16);
		} else if ((this.cameraY > 0) && (this.mapHeight > 20)) {
			this.cameraY = 0;
		} else if ((this.cameraX > 0) && (this.mapWidth > 15)) {
			this.cameraX = 0;
		} else if ((this.cameraX + this.mapPixelWidth < 240)
				&& (this.mapWidth > 15)) {
			this.cameraX = (240 - this.mapWidth * 16);
		}
	}

	public final void paint(Graphics g) {
		// Static graphics are taken from the frame being painted and used by the drawing helpers.
		screenGraphics = g;
		directGraphics = DirectUtils.getDirectGraphics(g);
		if (sceneState == 6) {
			drawLoading();
			return;
		}
		// Draw order: tiles, map 65 zones, entities, step hint, HUD, messages, prompts,
		// transitions, popups, full-screen effect, overlay.
		drawTiles(this.backGraphics);
		drawZones();
		drawScene(g);
		drawStepHint();
		drawHud();
		this.engine.drawMessage();
		drawConfirmDialogs();
		drawTransitions();
		if (sceneState == 19) {
			this.engine.drawMessageBox(this.engine.messageText, 120 - this.engine.messageLines.length / 2 * 20);
		}
		if (this.engine.popupMode != 0)
			this.engine.drawPopup();
		if (this.pendingAction != -1)
			drawActiveEffect();
		
		this.engine.drawOverlay();
		// Frame counter for animations, reset after 10000 so it stays within short range.
		this.frameCounter = ((short) (this.frameCounter + 1));
		if (this.frameCounter > 10000) {
			this.frameCounter = 0;
		}
	}

	private void drawExitMarkers(int clipX, int clipY) {
		// For entries with more than five fields, draws a small panel with one bar for each of
		// fields 2 to 5 that is not -1.
		if (this.engine.cityPos[this.currentMap].length > 5) {
			this.engine.drawPanel(false, clipX, clipY, 12, 12);
			screenGraphics.setColor(13693175);
			if (this.engine.cityPos[this.currentMap][2] != -1) {
				screenGraphics.fillRect(clipX + 5, clipY + 1, 2, 6);
			}
			if (this.engine.cityPos[this.currentMap][3] != -1) {
				screenGraphics.fillRect(clipX + 5, clipY + 5, 2, 6);
			}
			if (this.engine.cityPos[this.currentMap][4] != -1) {
				screenGraphics.fillRect(clipX + 1, clipY + 5, 6, 2);
			}
			if (this.engine.cityPos[this.currentMap][5] != -1)
				screenGraphics.fillRect(clipX + 5, clipY + 5, 6, 2);
		}
	}

	private void drawZones() {
		if (this.currentMap != 65)
			return;
		// Map 65 is always shown in layer 3.
		if (this.layer != 3)
			setMoveMode(3);
		this.zoneIndex = -1;
		this.engine.loadEffectSprite(56);
		for (byte i = 0; i < this.zoneBounds.length; i++) {
			// Uses the player's screen tile, matching zoneBounds' screen coordinates.
			if ((toScreenX(this.playerPixelX) / 16 < this.zoneBounds[i][0])
					|| (toScreenX(this.playerPixelX) / 16 > this.zoneBounds[i][2])
					|| (toScreenY(this.playerPixelY) / 16 < this.zoneBounds[i][1])
					|| (toScreenY(this.playerPixelY) / 16 > this.zoneBounds[i][3])) {
				continue;
			}
			this.zoneIndex = i;
			// Counts from 0 up to 5 while inside: frames 0 to 4 play first, then the zone's own
			// frame zoneIndex + 6 with a blinking frame 13 or 14 on top.
			this.zoneHits = ((byte) Math.min(5, this.zoneHits + 1));
			int screenZoneX = this.zoneBounds[i][2] * 16 + 16;

			int screenZoneY = (this.zoneBounds[i][3] + this.zoneBounds[i][1])
					* 16 / 2;

			drawSprite(56,
					this.zoneHits >= 5 ? this.zoneIndex + 6
							: this.zoneHits, screenZoneX,
					screenZoneY, 0);
			if (this.zoneHits >= 5) {
				drawSprite(56, 13 + this.frameCounter % 4 / 2,
						screenZoneX, screenZoneY, 0);
			}
			break;
		}
		if (this.zoneIndex == -1)
			this.zoneHits = -1;
	}

	private void handleZoneKey(int keyCode) {
		if ((this.currentMap == 65) && (this.zoneIndex != -1)
				&& (sceneState == 0) && (isConfirmKey(keyCode))) {
			// mapTiles[131] is 65 * 2 + 1, map 65's completion mask: zone i opens only once script
			// i of map 65 has finished, and then route i + 4 starts.
			if ((this.mapTiles[131] & 1 << this.zoneIndex) != 0) {
				startAutoPath(this.zoneIndex + 4);
			} else {
				this.engine.showMessage("还不能去这里", 0);
			}
			clearKeys();
		}
	}
	
	public final void loadTip() {
		this.tipText = this.engine.pick("tips");
		// With anchor 24 (TOP | RIGHT) the text first spans x 60 to its width + 60, then scrolls
		// left until its right edge leaves the screen.
		this.tipX = ((short) (MainCanvas.font.stringWidth(this.tipText) + 60));
	}
	
	public final void drawTip() {
		if (this.tipX >= 0) {
			// The clip keeps the text 2 pixels from each side; a darker copy one pixel lower right
			// gives a shadow.
			BattleScreen.screenGraphics.setClip(2, 0, 236, 320);
			BattleScreen.screenGraphics.setColor(4466451);
			BattleScreen.screenGraphics.drawString(this.tipText, this.tipX + 1, 299, 24);
			BattleScreen.screenGraphics.setColor(16777193);
			BattleScreen.screenGraphics.drawString(this.tipText, this.tipX, 298, 24);
			this.tipX -= 2;
			BattleScreen.screenGraphics.setClip(0, 0, 240, 320);
		}
	}
	
	private void drawConfirmDialogs() {
		// Save prompt for state 16, heal prompt with the computed cost for state 20.
		if (sceneState == 16) {
			this.engine.drawMultilinePopup("是否保存当前进度？");
			this.engine.drawTopBar();
			this.engine.drawSideBar();
		} else if (sceneState == 20) {
			this.engine.clearTextLines();
			this.engine.drawMultilinePopup("是否花费" + this.healCost + "进行恢复？");
			this.engine.drawTopBar();
			this.engine.drawSideBar();
		}
	}
	
	private void drawHud() {
		if (this.engine.selectedIndex != -1) {
			// Menu centred vertically: 3 labels of 28 pixels give (320 - 84) >> 1 = 118.
			this.engine.drawMenu(120, 320 - this.engine.menuLabels.length * 28 >> 1, 28);
		} else if ((this.engine.phase == -10)
				&& (this.fadeMode != 4) && (this.currentMap != 65)) {
			drawExitMarkers(1, 1);
			if (this.engine.testBit(this.counterValue, 0) && (this.startFlag == 0) &&
					this.engine.shopMenu.purchaseCounts[(this.engine.shopMenu.itemGroups[ShopMenu.ITEM_PACK_B][0] << 1)] == 1) {
				this.engine.drawOutlinedText(1, "9键御剑", 120, 318, 33);
			}
			screenGraphics.drawImage(this.arrowImages[0], 3, 317, 36);
			if (this.engine.shopMenu.purchaseCounts[(this.engine.shopMenu.itemGroups[ShopMenu.ITEM_PACK_B][0] << 1)] == 1) {
				screenGraphics.drawImage(this.arrowImages[1], 237, 317, 40);
			}
		}
	}
	
	private void drawLoading() {
		if (this.loadingImage == null) {
			this.loadingImage = this.engine.canvas.loadImage("/data/ui/loading.png");
		}
		screenGraphics.setColor(10135458);
		// Progress 0..8 times 20 pixels: at 8 both bands reach row 160 and cover the screen.
		int animOffset = this.engine.canvas.progress * 320 / 2 / 8;
		screenGraphics.fillRect(0, -160 + animOffset, 240, 160);
		screenGraphics.fillRect(0, 320 - animOffset, 240, 320);
		int[] colors = { 8293511, 14083294, 15332848, 14083294,
				11386294, 10135458, 8293511, 7039836 };

		// Eight lines in a colour gradient along each band's edge.
		for (int i = 0; i < 8; i++) {
			screenGraphics.setColor(colors[i]);
			screenGraphics.drawLine(0, animOffset - 8 + i, 240,
					animOffset - 8 + i);
			screenGraphics.drawLine(0, 320 - animOffset + i, 240, 320 - animOffset + i);
		}
		screenGraphics.drawImage(this.loadingImage, 0, animOffset, 36);
		screenGraphics.drawImage(this.loadingImage, 0, 320 - animOffset, 20);
		// The image is drawn at each band's left end and mirrored at its right end.
		directGraphics.drawImage(this.loadingImage, 240, animOffset, 40, DirectGraphics.FLIP_HORIZONTAL);
		directGraphics.drawImage(this.loadingImage, 240, 320 - animOffset, 24, DirectGraphics.FLIP_HORIZONTAL);
	}

	private void drawScene(Graphics g) {
		// Layering by row: chests and NPCs at or above the player's row come before the player,
		// lower ones after.
		if (null != this.warps) {
			for (int i = 0; i < this.warps.length; i++) {
				drawEntity(i, this.warps, 2);
			}
		}
		if (null != this.hostiles) {
			for (byte hostileIdx = (byte) (this.hostiles.length - 1); hostileIdx >= 0; hostileIdx = (byte) (hostileIdx - 1)) {
				if (isDrawnBeforePlayer(this.hostiles[hostileIdx]))
					if (isOnScreen(this.hostiles[hostileIdx])) {
						drawChest(hostileIdx, this.hostiles);
					}
			}
		}

		// fadeMode 4 hides the tiles, warps and chests drawn so far, while NPCs and everything
		// after stay visible.
		drawBlackout();
		if (null != this.npcs) {
			for (int i = 0; i < this.npcs.length; i++) {
				if (isDrawnBeforePlayer(this.npcs[i])) {
					drawEntity(i, this.npcs, 0);
				}
			}
		}
		drawGuards();
		// In layer 3 the player is drawn last instead, above everything.
		if ((this.showPlayer) && (this.layer != 3)) {
			drawPlayer();
		}
		if ((this.overlayState >= 0)
				&& (ResourceTable.npcAnims[101] != null)) {
			drawSprite(101, ResourceTable.npcAnims[101][0]
					[ResourceTable.overlayAnim[0]][0], tileCenterX(ResourceTable.overlayAnim[3]),
					tileBottomY(ResourceTable.overlayAnim[4]), 0);

			stepAnimation(ResourceTable.overlayAnim, ResourceTable.npcAnims[101][0]);
			this.overlayState += 1;
		}

		if (null != this.hostiles) {
			for (byte hostileIdx = (byte) (this.hostiles.length - 1); hostileIdx >= 0; hostileIdx = (byte) (hostileIdx - 1)) {
				if (isDrawnAfterPlayer(this.hostiles[hostileIdx]))
					if (isOnScreen(this.hostiles[hostileIdx])) {
						drawChest(hostileIdx, this.hostiles);
					}
			}
		}

		if (null != this.npcs) {
			for (int i = 0; i < this.npcs.length; i++) {
				if (isDrawnAfterPlayer(this.npcs[i])) {
					drawEntity(i, this.npcs, 0);
				}
			}
		}

		// Foreground tiles in screen coordinates cover the entities drawn before them.
		if (this.frontEffects != null) {
			drawLayer(this.frontEffects, this.moduleImages, -this.cameraX,
					-this.cameraY, this.moduleTiles, g, 0, 0, 240, 320, false);
		}

		drawEffects();
		if (null != this.triggers) {
			for (int i = 0; i < this.triggers.length; i++) {
				drawEntity(i, this.triggers, 1);
			}
		}

		if ((this.showPlayer) && (this.layer == 3)) {
			drawPlayer();
		}
	}

	private void drawPlayer() {
		// Layer 3 alternates two frames every two paints; layers 0 and 1 use spriteFrame during a
		// step and the standing frame otherwise; layer 2 draws nothing.
		if ((this.layer != 1) && (this.layer != 0)) {
			if (this.layer == 3) {
				this.spriteIndex = 5;
				this.engine.loadEffectSprite(5);
				drawSprite(this.spriteIndex,
						this.attackOffsets[this.facing]
								+ this.frameCounter % 4 / 2,
						toScreenX(this.playerPixelX) + 8, toScreenY(this.playerPixelY) + 16, 0);
			}
		} else {
			this.spriteIndex = 0;
			if (this.stepProgress != 100) {
				if (this.layer == 0) {
					this.spriteIndex = 0;
				} else if (this.layer == 1) {
					// Layer 1 uses sprite 64, loaded on demand.
					this.spriteIndex = 64;
					this.engine.loadEffectSprite(64);
				}
				drawSprite(this.spriteIndex, this.spriteFrame,
						toScreenX(this.playerPixelX) + 8, toScreenY(this.playerPixelY) + 16,
						this.facing == 3 ? 1 : 0);
			} else {
				drawSprite(this.spriteIndex, this.attackFrames[this.facing],
						toScreenX(this.playerPixelX) + 8, toScreenY(this.playerPixelY) + 16,
						this.facing == 3 ? 1 : 0);
			}
		}
	}

	public final void addEmote(int actorIndex, int emoteAnim) {
		BattleSprite sprite = new BattleSprite();
		int dx;
		int dy;
		if (actorIndex == 0) {
			dx = this.playerPixelX;
			dy = this.playerPixelY;
		} else {
			byte npcIndex = entityIndex(actorIndex - 1);
			dx = this.npcs[npcIndex][0] * 16;
			dy = this.npcs[npcIndex][1] * 16;
		}
		// Stored in map pixels, 8 right of and 20 above the actor's tile corner; drawEffects adds
		// the camera offset.
		dx += 8;
		dy -= 20;
		sprite.init(84, emoteAnim, dx, dy, 0);
		this.effects.addElement(sprite);
	}

	private void drawEffects() {
		// Walks backward so removing a finished effect does not skip the next one.
		for (int i = this.effects.size() - 1; i >= 0; i--) {
			BattleSprite sprite = (BattleSprite) this.effects.elementAt(i);

			this.engine.drawSprite(sprite.spriteId, ResourceTable.spriteAnims[sprite.spriteId][sprite.action][sprite.frame][0],
					this.cameraX + sprite.offsetX, this.cameraY + sprite.offsetY,
					sprite.flipFlag);

			sprite.advance();

			if (sprite.isDone())
				this.effects.removeElementAt(i);
		}
		if (null != this.npcs) {
			for (int i = this.npcs.length - 1; i >= 0; i--) {
				// NPC emotes come from [6], except for pushable NPCs, whose [6] is a push counter.
				if ((this.npcs[i][6] > 0) && (this.npcs[i][8] != 1) && (isOnScreen(this.npcs[i]))){
					this.engine.drawSprite(84,
							ResourceTable.getFrameValue(this.frameCounter, 84, this.npcs[i][6]),
											this.cameraX + (this.npcs[i][0] << 4) + 8,
											this.cameraY + (this.npcs[i][1] << 4) - 20, 0);

				}
			}
		}
	}

	private boolean isOnScreen(byte[] entityData) {
		this.screenX = (this.cameraX + entityData[0] * 16);
		this.screenY = (this.cameraY + entityData[1] * 16);
		// A 48-pixel margin around the 240 x 320 screen keeps sprites that overlap the edge drawn.
		if ((this.screenX < -48) || (this.screenX >= 288)
				|| (this.screenY < -48)
				|| (this.screenY >= 368)) {
			return false;
		}
		return true;
	}

	private boolean isDrawnBeforePlayer(byte[] entityData) {
		// With the player on row 5 (y 80), rows up to 5 pass (80 > row * 16 - 16) and are drawn
		// behind; row 6 and below come after.
		if (this.playerPixelY > entityData[1] * 16 - 16) {
			return true;
		}
		return false;
	}

	private boolean isDrawnAfterPlayer(byte[] entityData) {
		if (this.playerPixelY <= entityData[1] * 16 - 16) {
			return true;
		}
		return false;
	}
	
	public final void keyPressed(int keyCode) {
		// Keys are ignored during auto-travel.
		if (this.pendingMapId > -1) {
			return;
		}
		// Zone keys on map 65 are checked before anything else.
		handleZoneKey(keyCode);
		
		if (this.pendingMenu >= 0) {
			handleMenuKey(keyCode);
			clearKeys();
			return;
		} else if (pendingAction != -1) {
			handleEffectKey(keyCode);
			clearKeys();
			return;
		}
		
		if (sceneState == 0) {
			// Key code 57 is the 9 key; with flag bit 0 set and startFlag 0 it toggles layer 3
			// between steps when the feature is unlocked.
			if ((keyCode == 57) && (this.engine.testBit(this.counterValue, 0)) 
					&& (this.startFlag == 0)) {
				if (this.engine.shopMenu.isUnlocked(3)) {
					if (this.stepProgress >= this.pathLength) {
						if ((this.layer == 0) || (this.layer == 1)) {
							setMoveMode(3);
						} else if (this.layer == 3) {
							setMoveMode(0);
						}
					}
				} else if (this.engine.shopMenu.purchaseCounts[(this.engine.shopMenu.itemGroups[ShopMenu.ITEM_PACK_B][0] << 1)] == 1) {
					this.engine.showMessage("功能未开启，可去短信商城开启", 0);
				}
				clearKeys();
				return;
			} else if (keyCode == 49) {
				this.engine.openRecordScreen(0);
				clearKeys();
			} else if (keyCode == 51) {
				this.engine.openRecordScreen(1);
				clearKeys();
			}
		} else if (sceneState == 10) {
			clearKeys();
			return;
		} else if (sceneState == 19) {
			handleMessageKey(keyCode);
			clearKeys();
			return;
		}

		// An open popup closes on a confirm key and swallows other keys.
		if (this.engine.popupMode != 0) {
			if (isConfirmKey(keyCode))
				closePopup();
			else
				return;
		}

		if (this.engine.selectedIndex != -1) {
			handleOptionKey(keyCode);
			clearKeys();
			return;
		}

		if (this.engine.linePos >= 0) {
			handleDialogKey(keyCode);
			clearKeys();
			return;
		}

		if (sceneState == 16) {
			handleSaveKey(keyCode);
			clearKeys();
			return;
		}

		if (sceneState == 20) {
			handleHealKey(keyCode);
			clearKeys();
			return;
		}

		// Movement and actions happen only between steps in free play.
		if (this.stepProgress >= this.pathLength && sceneState == 0) {
			if (this.inputLocked)
				return;
			if ((sceneState == 0)) {
				// Soft keys open the main menu or, when unlocked, the shop, except on map 65; the
				// key still reaches performAction, where it matches no case.
				if (keyCode == -6 && (this.currentMap != 65))
					this.engine.openMainMenu();
				else if ((keyCode == -7) && (this.currentMap != 65)
						&& (this.engine.shopMenu.purchaseCounts[(this.engine.shopMenu.itemGroups[ShopMenu.ITEM_PACK_B][0] << 1)] == 1)) {
					this.engine.shopMenu.openShop();
				}
			}
			// Negation turns codes -1..-4 into actions 1..4 and -5 into 5; digit keys become
			// negative, so 53 is -53 and 48 is -48.
			this.lastAction = ((byte) -keyCode);
			performAction();
			return;
		}
	}

	private void closePopup() {
		// Only popups of mode 5 or above close this way.
		if (this.engine.popupMode >= 5) {
			this.engine.messageState = -1;
			this.engine.closeMessage();
			this.engine.popupMode = 0;
			this.engine.popupState = 0;
			sceneState = 0;
		}
	}
	
	private void handleOptionKey(int keyCode) {
		if (isConfirmKey(keyCode)) {
			this.engine.optionState = 12;
		} else {
			this.engine.resetKeyState();
			this.lastAction = ((byte) keyCode);
		}
	}
	
	private void handleSaveKey(int keyCode) {
		// Confirm sets engine phase 100; back restores phase 99 when actionKey shows the prompt
		// came from there, otherwise it just closes.
		if (isConfirmKey(keyCode)) {
			sceneState = 0;
			this.engine.canvas.flushRepaint();
			this.engine.actionDelay = 0;
			this.engine.phase = 100;
		} else if (isBackKey(keyCode)) {
			if (this.engine.actionKey == 99) {
				this.engine.phase = 99;
				sceneState = 0;
			} else {
				sceneState = 0;
			}
		}
	}

	private void handleMessageKey(int keyCode) {
		// Key 0 closes the box only after every line has been shown.
		if ((keyCode == 48) && (this.engine.messageProgress >= this.engine.messageLines.length)) {
			this.engine.messageState = -1;
			this.engine.closeMessage();
			this.engine.popupState = 0;
			sceneState = 0;
		}
	}

	private void handleHealKey(int keyCode) {
		// Either result shows a message and parks the scene in state 17, which update skips; back
		// returns to the save prompt.
		if (isConfirmKey(keyCode)) {
			if (this.engine.gold >= this.healCost) {
				this.engine.gold -= this.healCost;
				this.engine.healParty();
				this.engine.actionDelay = 0;
				this.engine.showMessage("恢复完毕！", 0);
				sceneState = 17;
			} else {
				this.engine.showMessage("您的钱不够！", 0);
				this.engine.shopMenu.selectGroup(ShopMenu.SLOT_NONE);
				sceneState = 17;
			}
		} else if (isBackKey(keyCode)) {
			sceneState = 16;
		}
	}

	private void handleMenuKey(int keyCode) {
		if (isConfirmKey(keyCode)) {
			if (this.engine.selectedIndex == 0)
				this.engine.selectFirstOption();
			else if (this.engine.selectedIndex == 1)
				this.engine.selectSecondOption();
			else if (this.engine.selectedIndex == 2) {
				this.pendingMenu = -1;
				this.engine.selectedIndex = -1;
			}
		} else {
			this.engine.resetKeyState();
			this.lastAction = ((byte) keyCode);
		}
	}

	private void handleDialogKey(int keyCode) {
		// Two lines are shown at a time: confirm pages forward by 2 and closes on the last page;
		// back closes at once.
		if (isConfirmKey(keyCode)) {
			if (this.engine.linePos + 2 >= this.engine.textLines.length) {
				this.engine.message = null;
				sceneState = 0;
				this.engine.clearTextLines();
			} else {
				this.engine.linePos = (short) (this.engine.linePos + 2);
				sceneState = 1;
			}
		} else if (isBackKey(keyCode)) {
			sceneState = 0;
			this.engine.linePos = -1;
		}
	}

	public final void performAction() {
		// Action 5 or key 5 interacts with the tile ahead; key 0 calls enterMap; directions 1..4
		// turn first and step only when already facing that way.
		switch (this.lastAction) {
		case -53:
		case 5:
			interact(this.stepDx[this.facing - 1], this.stepDy[this.facing - 1]);
			return;
		case -48:
			this.engine.enterMap(false);
			break;
		case 1:
		case 2:
		case 3:
		case 4:
			if (this.facing != this.lastAction)
				turn(this.lastAction);
			else
				tryMove(this.moveTable[this.layer][this.lastAction][0],
						this.moveTable[this.layer][this.lastAction][1]);
			break;
		default:
			break;
		}
	}

	public final void updateBaseFrame() {
		// Layers without a row in frameRows keep the previous frame.
		if (this.layer < this.frameRows.length)
			this.spriteFrame = (this.baseFrame = this.frameRows[this.layer][(this.facing - 1)]);
	}

	public final void turn(int direction) {
		// A one-tick step without motion: it blocks input for one tick while the new facing is
		// drawn.
		this.facing = ((byte) direction);
		updateBaseFrame();
		this.pathLength = 1;
		this.stepProgress = 0;
		this.moveDx = 0;
		this.moveDy = 0;
	}

	public final void startMove(int layer) {
		// Starts a step in the given layer toward the current facing.
		this.stepProgress = 0;
		this.layer = ((byte) layer);
		this.pathLength = ((byte) this.frameOffsets[layer].length);
		this.moveDx = this.moveTable[this.layer][this.facing][0];
		this.moveDy = this.moveTable[this.layer][this.facing][1];
		updateBaseFrame();
	}

	public final void updateMovement() {
		if (this.stepProgress < this.pathLength) {
			// 地图滚动调度
			// 只有在玩家移动且不在地图边缘时才需要调整滚屏坐标，确保地图背景与摄像机同步移动
			if (((this.moveDx > 0)
					&& (this.playerPixelX >= this.scrollMinX)
					&& (this.playerPixelX < this.scrollMaxX))
					|| ((this.moveDx < 0)
							&& (this.playerPixelX > this.scrollMinX)
							&& (this.playerPixelX <= this.scrollMaxX))) {
				// The camera moves opposite to the player so the map scrolls; the bounds differ by
				// direction, so at scrollMinX moving right scrolls but moving left does not.
				this.cameraX -= this.moveDx;
			}
			if (((this.moveDy > 0)
					&& (this.playerPixelY >= this.scrollMinY)
					&& (this.playerPixelY < this.scrollMaxY))
					|| ((this.moveDy < 0)
							&& (this.playerPixelY > this.scrollMinY)
							&& (this.playerPixelY <= this.scrollMaxY))) {
				this.cameraY -= this.moveDy;
			}
			clampCamera();
			
			this.playerPixelX += this.moveDx;
			this.playerPixelY += this.moveDy;
			// Positions stay inside the map; reaching the last half tile snaps to the last tile.
			if (this.playerPixelY < 0) {
				this.playerPixelY = 0;
			} else if (this.playerPixelY >= this.mapPixelHeight - 8) {
				this.playerPixelY = (this.mapPixelHeight - 16);
			}
			
			if (this.playerPixelX < 0) {
				this.playerPixelX = 0;
			} else if (this.playerPixelX >= this.mapPixelWidth - 8) {
				this.playerPixelX = (this.mapPixelWidth - 16);
			}
			
			this.spriteFrame = this.baseFrame;
			// Walking adds 0 or 2 from idleToggle, flipped on the last tick of each step so
			// successive steps alternate.
			if (this.layer == 0) {
				this.spriteFrame = ((byte) (this.spriteFrame
						+ (this.idleToggle << 1) + this.frameOffsets[this.layer][this.stepProgress]));
				if (this.stepProgress + 1 == this.pathLength) {
					this.idleToggle = ((byte) (this.idleToggle ^ 0x1));
				}
			} else {
				this.spriteFrame = ((byte) (this.spriteFrame + this.frameOffsets[this.layer][this.stepProgress]));
			}
			this.stepProgress += 1;
		} else {
			// Step done: 100 marks idle.
			this.stepProgress = 100;
		}
	}

	public final byte findAtTile(byte[][] entityList) {
		// Searches from the end, so the highest matching index wins; -1 when nothing is on tileX,
		// tileY.
		for (byte index = (byte) (entityList.length - 1); index >= 0; index = (byte) (index - 1)) {
			if ((entityList[index][0] == this.tileX) && (entityList[index][1] == this.tileY)) {
				return index;
			}
		}
		return -1;
	}

	public final byte interact(int deltaX, int deltaY) {
		// Tile ahead by (deltaX, deltaY). An NPC there in free play starts a talk (state 2) and
		// returns 7; a closed chest opens; off-map returns 0, everything else -1.
		this.tileX = ((byte) (this.playerPixelX / 16 + deltaX));
		this.tileY = ((byte) (this.playerPixelY / 16 + deltaY));
		
		if ((this.tileX < 0) || (this.tileX >= this.mapWidth) || (this.tileY < 0) || (this.tileY >= this.mapHeight)) {
			return 0;
		}
		
		byte npcIndex = findAtTile(this.npcs);
		if ((sceneState == 0) && (npcIndex != -1)) {
			// 切换为对话状态
			sceneState = 2;
			this.hitIndex = npcIndex;
			return 7;
		}
		
		byte hostileIndex = findAtTile(this.hostiles);
		if (hostileIndex != -1) {
			if (this.hostiles[hostileIndex][2] == 1) {
				this.hitIndex = hostileIndex;
				openChest();
				return -1;
			}
		}
		return -1;
	}

	public final byte checkBlocked(int dx, int dy) {
		// Probes the tile the leading edge reaches: for x 32 and dx 4, (32 + 15 + 4) / 16 = 3; for
		// dx -4, 28 / 16 = 1. Returns 1 off the map or on blocking entities and chests, a solid
		// tile's collision code, else -1.
		this.tileX = ((byte) (dx >= 0 ? (this.playerPixelX + 15 + dx) / 16
				: (this.playerPixelX + dx) / 16));
		this.tileY = ((byte) (dy >= 0 ? (this.playerPixelY + 15 + dy) / 16
				: (this.playerPixelY + dy) / 16));

		if ((this.tileX < 0) || (this.tileX >= this.mapWidth)
				|| (this.tileY < 0) || (this.tileY >= this.mapHeight)) {
			return 1;
		}
		byte i;
		
		i = findAtTile(this.npcs);
		if (i != -1) {
			if ((this.npcs[i][4] == 1) || (this.npcs[i][4] == 3))
				return 1;
			return -1;
		}

		i = findAtTile(this.warps);
		if ((i != -1) && ((this.warps[i][4] == 1) || (this.warps[i][4] == 3))) {
			return 1;
		}
		i = findAtTile(this.hostiles);
		if (i != -1) {
			return 1;
		}

		if (this.collisionGrid[this.tileX][this.tileY] != -1) {
			i = ((byte) this.collisionGrid[this.tileX][this.tileY]);
			return i;
		}
		return -1;
	}

	public final byte checkMove(int dx, int dy) {
		// Like checkBlocked but acts on what it finds: -1 after starting a step, 6 for something
		// to interact with or a failed push, 1 for a blocking entity, or the tile's collision
		// code.
		this.tileX = ((byte) (dx >= 0 ? (this.playerPixelX + 15 + dx) / 16
				: (this.playerPixelX + dx) / 16));
		this.tileY = ((byte) (dy >= 0 ? (this.playerPixelY + 15 + dy) / 16
				: (this.playerPixelY + dy) / 16));
		byte i;
		// Under script control in layer 3 every tile passes and no step is started here.
		if ((sceneState == 10) && (this.layer == 3))
			return -1;
		i = this.findAtTile(this.npcs);
		if (i != -1) {
			// 可推动的实体
			if ((this.npcs[i][8] == 1) && (this.npcs[i][4] == 1)) {
				// A push needs the tile beyond the entity free, probed with the doubled offset.
				// The entity's tile moves at once and counter 1 makes drawPushedEntity draw it
				// beside the player.
				if (this.checkBlocked(this.tileOffsets[this.lastAction][0] << 1,
						this.tileOffsets[this.lastAction][1] << 1) == -1) {
					this.npcs[i][0] += this.tileOffsets[this.lastAction][0] / 16;
					this.npcs[i][1] += this.tileOffsets[this.lastAction][1] / 16;
					this.npcs[i][6] = 1;
					this.startMove(1);
					return -1;
				}
				this.clearKeys();
				return 6;
			}
			if ((this.npcs[i][4] == 1) || (this.npcs[i][4] == 3)) {
				if (this.npcs[i][5] > 0) {
					return 6;
				}
				return 1;
			}
		}
		i = this.findAtTile(this.warps);
		if ((i != -1) && ((this.warps[i][4] == 1) || (this.warps[i][4] == 3))) {
			return 1;
		}
		i = this.findAtTile(this.gates);
		// Step-on gates need the matching action and set sceneState 5 for update to change maps.
		if ((i != -1) && (this.lastAction == this.gates[i][2])
				&& (this.gates[i][5] == 1)) {
			this.clearKeys();
			sceneState = 5;
			this.hitIndex = i;
			return -1;
		}
		i = this.findAtTile(this.hostiles);
		if (i != -1) {
			return 6;
		}
		// A free tile starts the step, in layer 3 if already there, else walking.
		if ((i = (byte) this.collisionGrid[this.tileX][this.tileY]) == -1) {
			if (this.layer == 3) {
				this.startMove(3);
			} else {
				this.startMove(0);
			}
			i = -1;
		}
		return i;
	}

	public final void tryMove(int moveX, int moveY) {
		this.moveDx = ((byte) moveX);
		this.moveDy = ((byte) moveY);
		// A step leaving the map is cancelled; an edge gate ([5] 0) on the current tile matching
		// the action starts a map change.
		if ((this.playerPixelX + this.moveDx < 0)
				|| (this.playerPixelX + this.moveDx + 15 >= this.mapPixelWidth)
				|| (this.playerPixelY + this.moveDy < 0)
				|| (this.playerPixelY + this.moveDy + 15 >= this.mapPixelHeight)) {
			this.moveDx = 0;
			this.moveDy = 0;
			this.tileX = playerTileX();
			this.tileY = playerTileY();
			byte i;
			if (((i = this.findAtTile(this.gates)) != -1)
					&& (this.gates[i][5] == 0)
					&& (this.lastAction == this.gates[i][2])) {
				sceneState = 5;
				this.hitIndex = i;
			}
			return;
		}
		this.pathDirection = this.checkMove(this.moveDx, this.moveDy);
		if (-1 == this.pathDirection) {
			this.stepProgress = 0;
			return;
		}
		// 6 leaves the player standing, facing the obstacle.
		if (6 == this.pathDirection) {
			this.moveDx = (this.moveDy = 0);
			return;
		}
		// 一侧被挡住时，沿另一侧绕过转角
		int checkLeftClear = (this.checkBlocked(this.doorTable[this.lastAction][4],
				this.doorTable[this.lastAction][5]) == -1
				&& this.checkBlocked(this.doorTable[this.lastAction][0],
						this.doorTable[this.lastAction][1]) == -1) ? 1 : 0;
		int checkRightClear = (this.checkBlocked(this.doorTable[this.lastAction][6],
				this.doorTable[this.lastAction][7]) == -1
				&& this.checkBlocked(this.doorTable[this.lastAction][2],
						this.doorTable[this.lastAction][3]) == -1) ? 1 : 0;
		// Exactly one side clear means a corner: after one waiting attempt the player slides
		// toward the open side.
		if (checkLeftClear != checkRightClear) {
			if (this.blockCount < 1) {
				this.blockCount = ((byte) (this.blockCount + 1));
				return;
			}
			this.blockCount = 0;
			if (this.layer != 3) {
				this.layer = 0;
			}
			this.stepProgress = 0;
			byte slipDirection;
			if (checkLeftClear != 0)
				slipDirection = this.doorTable[this.lastAction][8];
			else {
				slipDirection = this.doorTable[this.lastAction][9];
			}
			this.moveDx = this.moveTable[this.layer][slipDirection][0];
			this.moveDy = this.moveTable[this.layer][slipDirection][1];
			this.pathLength = ((byte) this.frameOffsets[this.layer].length);
			this.facing = slipDirection;

			updateBaseFrame();
		} else {
			this.moveDx = 0;
			this.moveDy = 0;
		}
	}
	
	public final void clearEntities() {
		this.triggers = (byte[][]) null;
		this.warps = (byte[][]) null;
		this.npcs = (byte[][]) null;
		this.hostiles = (byte[][]) null;
		this.gates = (byte[][]) null;
		this.scriptCode = (byte[][]) null;
	}
	
	public final byte[] serializeEntities() {
		// Layout read back by loadMapEntities: flagged npcs, triggers and warps rows without
		// lengths, then hostiles and gates with count and length bytes.
		ByteArrayOutputStream outputBuffer = new ByteArrayOutputStream();
		writeSavedEntries(outputBuffer, this.npcs);
		writeSavedEntries(outputBuffer, this.triggers);
		writeSavedEntries(outputBuffer, this.warps);
		writeEntries(outputBuffer, this.hostiles);
		writeEntries(outputBuffer, this.gates);
		return outputBuffer.toByteArray();
	}
	
	public final void writeSavedEntries(ByteArrayOutputStream outputBuffer, byte[][] entries) {
		// Rows with [9] 1 only, in list order; the IOException declared by write(byte[]) is
		// ignored.
		try {
			for (int i = 0; i < entries.length; i++) {
				if (entries[i][9] == 1) {
					outputBuffer.write(entries[i]);
				}
			}
		} catch (Exception e) {}
	}
	
	public final void writeEntries(ByteArrayOutputStream outputBuffer, byte[][] entries) {
		try {
			// Count and lengths go out through write(int), which keeps the low 8 bits.
			outputBuffer.write(entries.length);
			for (int i = 0; i < entries.length; i++) {
				outputBuffer.write(entries[i].length);
				outputBuffer.write(entries[i]);
			}
		} catch (Exception e) {}
	}
	
	public final short[][] loadMapFlags() {
		// Format from encodeMapFlags: map count, then per map a value count (0 leaves the entry
		// null) and little-endian 16-bit values; the short cast restores negatives, so bytes FF FF
		// give -1.
		ByteArrayInputStream inputBuffer = new ByteArrayInputStream(this.engine
				.recordStoreOp(3, null, 1));
		short[][] result = new short[inputBuffer.read()][];
		int valueCount;
		for (int i = 0; i < result.length; i++) {
			if ((valueCount = inputBuffer.read()) != 0) {
				result[i] = new short[valueCount];
				for (int j = 0; j < result[i].length; j++) {
					result[i][j] = ((short) (inputBuffer.read() | inputBuffer.read() << 8));
				}
			}
		}

		return result;
	}
	
	public final byte[] encodeMapFlags(short[][] flags) {
		ByteArrayOutputStream outputBuffer = new ByteArrayOutputStream();
		// Same layout; a null entry is written as count 0.
		outputBuffer.write(flags.length);
		for (int i = 0; i < flags.length; i++) {
			if (flags[i] == null) {
				outputBuffer.write(0);
			} else {
				outputBuffer.write(flags[i].length);
				for (int j = 0; j < flags[i].length; j++) {
					outputBuffer.write(flags[i][j] & 0xFF);
					outputBuffer.write(flags[i][j] >> 8 & 0xFF);
				}
			}
		}
		return outputBuffer.toByteArray();
	}
	
	public final int random(int limit) {
		return BattleScreen.random(limit);
	}

	public final void loadDialogs() {
		byte[] chunk, entryBytes;

		// Dialog texts from file 1 and speaker names from file 2, each the current map's chunk.
		chunk = this.engine.loadDat(1);
		entryBytes = this.engine.extractChunk(chunk, this.currentMap);
		this.dialogTexts = this.engine.readStringArray(entryBytes);

		chunk = this.engine.loadDat(2);
		entryBytes = this.engine.extractChunk(chunk, this.currentMap);
		this.dialogSpeakers = this.engine.readStringArray(entryBytes);
	}
	
	public final void snapToTile() {
		// Rounds down to the tile's top-left pixel and marks the player idle.
		this.stepProgress = 100;
		this.playerPixelX = (this.playerPixelX / 16 * 16);
		this.playerPixelY = (this.playerPixelY / 16 * 16);
	}

	public final byte playerTileX() {
		return ((byte) (this.playerPixelX / 16));
	}

	public final byte playerTileY() {
		return ((byte) (this.playerPixelY / 16));
	}

	public final int tileCenterX(int tileCol) {
		// Screen x of a tile's centre; tileBottomY gives the bottom edge, where entity sprites are
		// anchored.
		return this.cameraX + tileCol * 16 + 8;
	}

	public final int tileBottomY(int tileRow) {
		return this.cameraY + tileRow * 16 + 16;
	}

	public final int toScreenX(int x) {
		return this.cameraX + x;
	}

	public final int toScreenY(int y) {
		return this.cameraY + y;
	}

	public final void showDialog(String text) {
		// Lays out the text, holds guards for 50 ticks and enters dialog state 1.
		this.engine.layoutText(text, this.engine.lineWidth, 0);
		this.textDelay = 50;
		sceneState = 1;
	}

	public final void selectModule(int mapId) {
		// The module comes from currentMap; tiles and images are reloaded only when it differs
		// from the previous map's module.
		this.currentModule = this.mapModuleIds[this.currentMap];
		if ((this.previousMap != -1)
				&& (this.mapModuleIds[this.previousMap] == this.mapModuleIds[this.currentMap]))
			return;
		loadModule();
	}

	public final void loadModule() {
		// Old module references are dropped and System.gc is called before the new module is read.
		this.moduleTiles = (short[][]) null;

		this.moduleImages = null;

		System.gc();

		byte[] resourceData = this.engine.loadResourceBytes("/data/module/" + this.currentModule + ".data");

		this.engine.readPos = 0;
		this.moduleTiles = this.engine.readShortMatrixVar(resourceData);

		this.moduleImages = new Image[(this.moduleAssets[this.currentModule]).length];
		for (int i = 0; i < this.moduleAssets[this.currentModule].length; i++)
			if (this.moduleAssets[this.currentModule][i] != -1)
				this.moduleImages[i] = this.engine.canvas.loadImage("/data/module/" + this.moduleAssets[this.currentModule][i] + ".png");
	}

	private void loadMapData(int mapId) {

		selectModule(mapId);

		loadMapFile(mapId);
	}
	
	private void loadMapFile(int mapId) {
		byte[] codeBytes = new byte[2];
		byte[] dataLength = new byte[4];
		this.backEffects = null;
		this.frontEffects = null;
		DataInputStream data = null;
		try {
			String path = "/data/map/" + mapId + ".mid";
			data = new DataInputStream(getClass().getResourceAsStream(path));

			// Skips a 6-byte header; the next byte gives the size of each coordinate field.
			data.skip(6L);

			byte[] idData = new byte[data.readByte()];
			// The first field is read and discarded; width and height follow, little-endian.
			data.readFully(idData);
			data.readFully(idData);
			this.mapWidth = ((short) (int) this.engine
					.readLittleEndian(idData));
			data.readFully(idData);
			this.mapHeight = ((short) (int) this.engine
					.readLittleEndian(idData));

			this.mapPixelWidth = ((short) (this.mapWidth * 16));
			this.mapPixelHeight = ((short) (this.mapHeight * 16));
			// Grid sized to the map and set to -1 before the collision layer fills it.
			this.collisionGrid = new short[this.mapWidth][this.mapHeight];
			clearCollision();
			// 依次读取背景层、碰撞层、前景层
			for (int i = 0; i < 3; i++) {
				byte layerId = data.readByte();
				// Layers must come in order 1, 2, 3; anything else stops loading with what was
				// read so far.
				if (layerId != i + 1)
					return;
				data.readFully(dataLength);
				int entryCount = (int) this.engine.readLittleEndian(dataLength);
				switch (layerId) {
				case 1:
					this.backEffects = new short[entryCount * 3];
					break;
				case 2:
					break;
				case 3:
					this.frontEffects = new short[entryCount * 3];
					break;
				default:
					System.out.println("exit");
					return;
				}
				int count = entryCount * 3;
				short cnt = 0;
				short posX = 0;
				short posY = 0;
				short tileCode = 0;
				while (cnt < count) {
					data.readFully(idData);
					posX = (short) (int) this.engine
							.readLittleEndian(idData);
					data.readFully(idData);
					// Rows are stored bottom-up, so y is flipped: with 20 rows, a stored 0 becomes
					// 19.
					posY = (short) (int) (this.mapHeight - 1 - this.engine
							.readLittleEndian(idData));
					data.readFully(codeBytes);
					tileCode = (short) (int) this.engine
							.readLittleEndian(codeBytes);
					switch (layerId) {
					case 1:
						this.backEffects[cnt++] = posX;
						this.backEffects[cnt++] = posY;
						this.backEffects[cnt++] = tileCode;
						break;
					case 2:
						cnt = (short) (cnt + 3);
						// Collision entries only set their grid cell; the counter still moves on
						// by one triple.
						this.collisionGrid[posX][posY] = ((short) (tileCode >> 3));
						break;
					case 3:
						this.frontEffects[cnt++] = posX;
						this.frontEffects[cnt++] = posY;
						this.frontEffects[cnt++] = tileCode;
						break;
					default:
						break;
					}
				}
			}
		} catch (Exception e) {
		} finally {
			// The stream is closed whether or not reading succeeded; a failed close is ignored.
			try {
				data.close();
			} catch (Exception e) {
			}
		}
	}
	
	public final void drawLayer(short[] mapData, Image[] sceneImages, int x, int y,
			short[][] tiledata, Graphics graphics, int left, int top, int right, int bottom,
			boolean clear) {
		// Tiles are drawn by their bottom-left corner (anchor 36), so one tile height is taken
		// from y: row 3 with y 0 ends at pixel 64, the bottom of that row.
		y -= 16;
		if (clear) {
			graphics.setClip(left, top, right - left, bottom
					- top);
			graphics.setColor(0);
			graphics.fillRect(left, top, right - left, bottom
					- top);
		}
		int width = 0;
		int height = 0;
		int drawX = 0;
		int drawY = 0;
		for (int i = 0; i < mapData.length; i += 3) {
			// Negative codes are skipped.
			if (mapData[i + 2] >= 0) {
				// Type from bit 3 up; the low 3 bits are the transform, and an odd value in its
				// low 2 bits swaps width and height.
				int type = mapData[(i + 2)] >> 3;
				int dir = mapData[(i + 2)] & 0x3;

				drawX = mapData[i] * 16 - x;
				drawY = mapData[(i + 1)] * 16 - y;

				// 旋转90度或270度时宽高互换
				if (dir % 2 == 1) {
					width = tiledata[type][4];
					height = tiledata[type][3];
				} else {
					width = tiledata[type][3];
					height = tiledata[type][4];
				}
				// Tiles wholly outside the given rectangle are skipped.
				if ((drawX + width < left)
						|| (drawX > right)
						|| (drawY < top) || (drawY - height > bottom)) {
					continue;
				}
				engine.drawTransformedRegion(sceneImages[tiledata[type][0]],
						tiledata[type][1], tiledata[type][2],
						tiledata[type][3], tiledata[type][4], drawX, drawY,
						36, mapData[i + 2] & 0x7, graphics);
			}
		}
	}
	
	private void clearCollision() {
		if (this.collisionGrid == null)
			return;
		for (int i = 0; i < this.collisionGrid.length; i++)
			for (int j = 0; j < this.collisionGrid[i].length; j++) {
				this.collisionGrid[i][j] = -1;
			}
	}

	public final void stepAnimation(short[] animState, short[][] frames) {
		// animState[0] is the frame index and [1] the ticks left in it; frames[i][1] is frame i's
		// length. After the last frame it wraps to 0 and sets layer to 0.
		if (animState[1] <= 0) {
			animState[0] = ((short) (animState[0] + 1));
			if (animState[0] >= frames.length) {
				this.layer = 0;
				animState[0] = 0;
				animState[1] = frames[animState[0]][1];
				animState[1] = ((short) (animState[1] - 1));
				return;
			}
			animState[1] = frames[animState[0]][1];
		}
		animState[1] = ((short) (animState[1] - 1));
	}

	public final void setMoveMode(int moveMode) {
		// Layer 3 needs sprite 5 and walking frees it; the player is snapped to a tile, left idle
		// in the new layer, and the scene freed.
		if (moveMode == 3) {
			this.engine.loadEffectSprite(5);
		} else if (moveMode == 0) {
			this.engine.unloadEffectSprite(5);
		}
		snapToTile();
		startMove(moveMode);
		sceneState = 0;
		this.stepProgress = 100;
	}
	
	public final void drawTransitions() {
		if (this.shakeTicks > -1) {
			// Styles over 8 ticks: 0 and 4 open from full black with vertical or horizontal bars,
			// 1 and 5 close, 2 covers from the left, 3 uncovers to the right, 6 and 7 fill with an
			// ARGB colour scaled by the tick count.
			switch (this.shakeDir) {
				case 0: {
					screenGraphics.setColor(0);
					screenGraphics.fillRect(0, -320 + 20 * this.shakeTicks, 240, 320);
					screenGraphics.fillRect(0, 320 - 20 * this.shakeTicks, 240, 320);
				} break;
				case 1: {
					screenGraphics.setColor(0);
					screenGraphics.fillRect(0, 160 + 20 * this.shakeTicks, 240, 320);
					screenGraphics.fillRect(0, -160 - 20 * this.shakeTicks, 240, 320);
				} break;
				case 2: {
					screenGraphics.setColor(0);
					screenGraphics.fillRect(0, 0, 30 * (8 - this.shakeTicks), 320);
				} break;
				case 3: {
					screenGraphics.setColor(0);
					screenGraphics.fillRect(30 * (8 - this.shakeTicks), 0, 240, 320);
				} break;
				case 4: {
					screenGraphics.setColor(0);
					screenGraphics.fillRect(-240 + 15 * this.shakeTicks, 0, 240, 320);
					screenGraphics.fillRect(240 - 15 * this.shakeTicks, 0, 240, 320);
				} break;
				case 5: {
					screenGraphics.setColor(0);
					screenGraphics.fillRect(120 + 15 * this.shakeTicks, 0, 240, 320);
					screenGraphics.fillRect(-120 - 15 * this.shakeTicks, 0, 240, 320);
				} break;
				
				case 6: {
					directGraphics.setARGBColor(520093696 * (8 - this.shakeTicks));
					screenGraphics.fillRect(0, 0, 240, 320);
				} break;
				
				case 7: {
					directGraphics.setARGBColor(520093696 * this.shakeTicks);
					screenGraphics.fillRect(0, 0, 240, 320);
				} break;
				default:
					break;
			}
			
			// Ends at -1 and frees the scene that startTransition locked.
			this.shakeTicks = ((byte) (this.shakeTicks - 1));
			if (this.shakeTicks == -1) {
				sceneState = 0;
			}
		}
		
		// Fade 1 grows black bars by 4 pixels per step at top and bottom up to 32, fade 2 shrinks
		// them and then turns off, fade 3 is full black.
		if (this.fadeMode > 0) {
			if ((this.fadeMode == 1)
					|| (this.fadeMode == 2)) {
				int lineHeight = 0;
				if (this.fadeMode == 1) {
					this.fadeStep = ((byte) (this.fadeStep + 1));
					if (this.fadeStep > 8) {
						this.fadeStep = 8;
					}
				} else if (this.fadeMode == 2) {
					this.fadeStep = ((byte) (this.fadeStep - 1));
					if (this.fadeStep < 0) {
						this.fadeMode = 0;
					}
				}
				lineHeight = 4 * this.fadeStep;

				screenGraphics.setColor(0);
				screenGraphics.fillRect(0, 0, 240, lineHeight);
				screenGraphics.fillRect(0, 320 - lineHeight, 240, lineHeight);
			} else if (this.fadeMode == 3) {
				screenGraphics.setColor(0);
				screenGraphics.fillRect(0, 0, 240, 320);
			}
		}
	}
	
	private void drawBlackout() {
		if (this.fadeMode == 4) {
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, 240, 320);
		}
	}

	public final void startTransition(int direction) {
		// Eight ticks of drawTransitions, with the scene locked in state 10 until they end.
		this.shakeTicks = 8;
		this.shakeDir = ((byte) direction);
		sceneState = 10;
	}
	
	public final void setFadeMode(byte fadeMode) {
		this.fadeMode = fadeMode;
		// Fading in starts with no bars, fading out with all 8 steps.
		if (fadeMode == 1) {
			this.fadeStep = 0;
		} else if (fadeMode == 2) {
			this.fadeStep = 8;
		}
	}

	private boolean isConfirmKey(int keyCode) {
		// Codes -6, -5 and 53 (the 5 key) confirm.
		if ((keyCode == -6) || (keyCode == 53) || (keyCode == -5)) {
			return true;
		}
		return false;
	}

	private boolean isBackKey(int keyCode) {
		if (keyCode == -7)
			return true;
		return false;
	}

	private void startAutoPath(int mapId) {
		// Segment 0, first coordinate pair; offset 1 skips the segment's map id.
		this.pendingMapId = ((byte) mapId);
		this.pathIndex = 0;
		this.pathOffset = 1;
	}

	private void updateAutoPath() {
		if ((this.pendingMapId > -1) && (sceneState == 0)) {
			// Walking first switches to layer 3; travel continues next tick.
			if (this.layer == 0) {
				setMoveMode(3);
			} else if (this.layer == 3) {
				byte[][] pathData = this.movePaths[this.pendingMapId];
				
				int targetX = pathData[this.pathIndex][this.pathOffset] * 16;
				
				int targetY = pathData[this.pathIndex][(this.pathOffset + 1)] * 16;
				
				int moveSpeed = 8;

				int deltaX = targetX - this.playerPixelX;

				int deltaY = targetY - this.playerPixelY;
				// 8 pixels per tick, 6 on both axes when both gaps are large: a gap of (40, 30)
				// moves (+6, +6).
				if ((Math.abs(deltaX) >= 8) && (Math.abs(deltaY) >= 8)) {
					moveSpeed = 6;
				}

				if (Math.abs(deltaX) >= moveSpeed) {
					this.playerPixelX += deltaX / Math.abs(deltaX) * moveSpeed;
				}

				if (Math.abs(deltaY) >= moveSpeed) {
					this.playerPixelY += deltaY / Math.abs(deltaY) * moveSpeed;
				}

				followCamera();
				// Facing follows the larger axis.
				if (((deltaX != 0) | (deltaY != 0))
						&& (Math.abs(deltaY) < Math.abs(deltaX))) {
					if (deltaX > 0)
						this.facing = 4;
					else
						this.facing = 3;
				} else if (deltaY > 0)
					this.facing = 2;
				else {
					this.facing = 1;
				}
				// Close enough: snap to the point and take the next pair; past a segment's end,
				// the next segment starts at its first pair.
				if ((Math.abs(this.playerPixelX - targetX) < moveSpeed) &&
						(Math.abs(this.playerPixelY - targetY) < moveSpeed)) {
					this.playerPixelX = targetX;
					this.playerPixelY = targetY;
					this.pathOffset = ((byte) (this.pathOffset + 2));
					if (this.pathOffset >= pathData[this.pathIndex].length) {
						this.pathOffset = 1;
						this.pathIndex += 1;
						// End of route: back to walking. A next segment on another map teleports
						// there and travel continues after the map change.
						if (this.pathIndex >= pathData.length) {
							this.pendingMapId = -1;
							followCamera();
							setMoveMode(0);
						} else if (pathData[this.pathIndex][0] != this.currentMap) {
							teleport(pathData[this.pathIndex][0],
									pathData[this.pathIndex][this.pathOffset],
									pathData[this.pathIndex][(this.pathOffset + 1)],
									this.facing - 1);
						}
					}
				}
			}
		}
	}

	private void loadGuards() {
		byte[] rawMapMon = engine.loadResourceBytes("/data/mapmon.dat");
		engine.readPos = 0;
		this.guardPath = null;
		this.guardRange = null;
		this.guardStates = null;
		// Two matrices in mapmon.dat, one row per map: home tile pairs, then level range and enemy
		// ids.
		this.guardPath = engine.readByteMatrix(rawMapMon)[this.currentMap];
		// No guards on this map: guardStates stays null.
		if (this.guardPath.length < 1)
			return;
		this.guardRange = engine.readByteMatrix(rawMapMon)[this.currentMap];
		int stateCount = this.guardPath.length / 2 * 6;
		// One random guard becomes the marked one.
		this.guardMarker = (byte) (random(this.guardPath.length / 2) * 6);
		this.guardStates = new short[stateCount];
		// 每只巡逻怪占6项：状态、x、y、目标x、目标y、表情计时
		for (int stateOffset = 0, coordOffset = 0; stateOffset < this.guardStates.length; stateOffset += 6, coordOffset += 2) {
			this.guardStates[stateOffset + 1] = ((short) (this.guardPath[coordOffset] * 16));
			this.guardStates[stateOffset + 2] = ((short) (this.guardPath[coordOffset + 1] * 16));
		}

		// Tier by leader level (stats[17]) against the range: above max + 2 is tier 0, below min
		// tier 2. With range 10..14, level 17 gives tier 0: offset 30, sight 33, chase 70, speed
		// 1.
		if (this.engine.party[0].stats[17] > this.guardRange[1] + 2)
			this.tier = 0;
		else if (this.engine.party[0].stats[17] < this.guardRange[0])
			this.tier = 2;
		else {
			this.tier = 1;
		}
		this.guardOffset =  this.guardTiers[this.tier][0];
		this.sightRadius =  this.guardTiers[this.tier][1];
		this.chaseRadius =  this.guardTiers[this.tier][2];
		this.chaseStep =  this.guardTiers[this.tier][3];
	}
	
	private boolean isNear(int x1, int y1, int x2, int y2, int radius) {
		// Square test: both axis gaps within radius.
		if ((Math.abs(x1 - x2) <= radius) && (Math.abs(y1 - y2) <= radius)) {
			return true;
		}
		return false;
	}
	
	private void moveGuard(int index, int targetX, int targetY, int moveSpeed) {
		// Moves toward the target without passing it; speed drops by one while both axes still
		// differ, slowing diagonal moves.
		if ((moveSpeed > 1) && (this.guardStates[(index + 1)] != targetX)
				&& (this.guardStates[(index + 2)] != targetY))
			moveSpeed--;
		if (this.guardStates[(index + 1)] - targetX >= moveSpeed)
			this.guardStates[(index + 1)] = ((short) (this.guardStates[(index + 1)] - moveSpeed));
		else if (this.guardStates[(index + 1)] - targetX <= -moveSpeed)
			this.guardStates[(index + 1)] = ((short) (this.guardStates[(index + 1)] + moveSpeed));
		if (this.guardStates[(index + 2)] - targetY >= moveSpeed)
			this.guardStates[(index + 2)] = ((short) (this.guardStates[(index + 2)] - moveSpeed));
		else
			if (this.guardStates[(index + 2)] - targetY <= -moveSpeed)
			this.guardStates[(index + 2)] = ((short) (this.guardStates[(index + 2)] + moveSpeed));
	}
	
	private void pickGuardTarget(int index, int baseIndex) {
		// 使用配置的随机偏移范围
		int targetX = (this.guardPath[baseIndex] << 4)
				+ random(this.guardOffset << 1) - this.guardOffset;
		int targetY = (this.guardPath[(baseIndex + 1)] << 4)
				+ random(this.guardOffset << 1) - this.guardOffset;
		// Target stored in pixels.
		this.guardStates[(index + 3)] = ((short) targetX);
		this.guardStates[(index + 4)] = ((short) targetY);
	}

	private void drawGuards() {
		// Removed guards (negative state) are skipped; the chase emote shows for timer values 1 to
		// 4.
		if (this.engine.overlayActive == 1)
			return;
		if ((this.guardStates != null) && (sceneState == 0)) {
			for (byte i = 0; i < this.guardStates.length; i += 6) {
				if (this.guardStates[i] < 0)
					continue;
				this.engine.drawSprite(this.guardMarker == i ? 93 : 86,
						this.frameCounter % 4, toScreenX(this.guardStates[(i + 1)] + 8),
						toScreenY(this.guardStates[(i + 2)] + 16), 0);
				if ((this.guardStates[(i + 5)] > 0)
						&& (this.guardStates[(i + 5)] < 5)) {
					this.engine.drawSprite(84, this.guardStates[(i + 5)],
							this.cameraX + this.guardStates[(i + 1)] + 5,
							this.cameraY + this.guardStates[(i + 2)], 0);
				}
			}
		}
	}
	
	public final void removeGuard() {
		// Marks the last chased guard removed, so it is neither drawn nor updated.
		if ((this.guardIndex >= 0) && (this.guardIndex * 6 < this.guardStates.length)) {
			this.guardStates[(this.guardIndex * 6)] = -1;
		}
	}

	private void updateGuards() {
		if (this.engine.overlayActive == 1)
			return;
		if (this.engine.popupState != 0)
			return;
		// Guards stand still for textDelay ticks after dialogs and pauses.
		if (this.textDelay > 0) {
			this.textDelay -= 1;
			return;
		}
		if (this.guardPath.length < 1)
			return;
		byte stateOffset = 0;
		byte coordOffset = 0;
		while (stateOffset < this.guardStates.length) {
			if (this.guardStates[stateOffset] == 0) {
				// 检查主角是否进入警戒范围
				if ((this.layer == 0)
						&& (isNear(this.guardStates[(stateOffset + 1)], this.guardStates[(stateOffset + 2)], this.playerPixelX,
								this.playerPixelY, this.sightRadius))) {
					// 开始追逐
					this.guardStates[stateOffset] = ((short) this.guardTiers[this.tier][3]);
				} else {
					// Wandering: walk to the target at 1 pixel per tick; every 24 frames pick a
					// new target with chance 70, or stand.
					if (this.guardStates[(stateOffset + 3)] >= 0) {
						moveGuard(stateOffset, this.guardStates[(stateOffset + 3)], this.guardStates[(stateOffset + 4)], 1);
					}
					if (this.frameCounter % 24 == 0) {
						this.guardStates[(stateOffset + 5)] = 0;

						if (BattleScreen.chance(70)) {
							pickGuardTarget(stateOffset, coordOffset);
						} else {
							this.guardStates[(stateOffset + 3)] = -1;
						}
					}
				}
			} else if (this.guardStates[stateOffset] > 0) {
				// Chasing: the emote timer cycles from 0 to 50.
				this.guardStates[(stateOffset + 5)] += 1;
				if (this.guardStates[(stateOffset + 5)] > 50)
					this.guardStates[(stateOffset + 5)] = 0;
				if ((sceneState == 0) && (this.layer <= 1)) {
					// The chase lasts while the player is within chaseRadius of the guard's home
					// point, not of the guard; outside it the guard returns to wandering.
					if (isNear(this.guardPath[coordOffset] << 4, this.guardPath[(coordOffset + 1)] << 4,
									this.playerPixelX, this.playerPixelY, this.chaseRadius)) {

						if (this.layer > 1)
							return;
						this.guardIndex = ((byte) (coordOffset / 2));

						// An idle player within 10 pixels starts a battle.
						if ((this.stepProgress >= this.pathLength)
								&& (isNear(this.guardStates[(stateOffset + 1)], this.guardStates[(stateOffset + 2)], this.playerPixelX,
										this.playerPixelY, 10))) {
							if (this.guardMarker == stateOffset) {
								this.rewardFlag = true;
							}
							startGuardBattle();
							return;
						}

						moveGuard(stateOffset, this.playerPixelX, this.playerPixelY, this.chaseStep);
					} else {
						this.guardStates[stateOffset] = 0;

						pickGuardTarget(stateOffset, coordOffset);
					}
				}
			}
			stateOffset += 6;
			coordOffset += 2;
		}
	}
	
	private void startGuardBattle() {
		byte enemyTotal;

		// Enemy count is random(2) plus 2 at leader level 6 or more, else plus 1; each enemy id
		// comes from guardRange[2..] and its level from the range.
		if (this.engine.party[0].stats[17] >= 6)
			enemyTotal = (byte) (random(2) + 2);
		else
			enemyTotal = (byte) (random(2) + 1);

		this.engine.enemyGroup = new byte[enemyTotal][2];

		for (int i = 0; i < this.engine.enemyGroup.length; i++) {
			this.engine.enemyGroup[i][0] = this.guardRange[BattleScreen.randomRange(2,
					this.guardRange.length - 1)];

			this.engine.enemyGroup[i][1] = ((byte) BattleScreen
					.randomRange(this.guardRange[0], this.guardRange[1]));
		}

		this.engine.prepareBattle();
		this.engine.startRandomBattle();
	}
	
	private void drawActiveEffect() {
		// Blacks the screen, plays the effect sprite at the centre, and once it is done shows the
		// message box near the bottom.
		this.engine.canvas.fillScreen(0);

		if (activeEffect.isDone())
			this.engine.drawMessageBox(this.engine.messageText, 203);
		this.engine.drawSprite(activeEffect.spriteId, ResourceTable.spriteAnims[activeEffect.spriteId][activeEffect.action][activeEffect.frame][0], 120, 160, 0);

		activeEffect.advance();
	}

	private void handleEffectKey(int keyCode) {
		// Key 0 closes after all message lines and unloads the effect sprite.
		if ((keyCode == 48) && (this.engine.messageProgress >= this.engine.messageLines.length)) {
			this.engine.messageState = -1;
			this.engine.closeMessage();
			activeEffect = null;
			this.engine.unloadSprite(94 + this.pendingAction);
			this.pendingAction = -1;
		}
	}

	private void startEffect(int effectId, String message) {
		// Sprite 94 + effectId plays; a set pendingAction routes keys to handleEffectKey.
		this.engine.loadCharacterSprite(94 + effectId);
		activeEffect = new BattleSprite();
		activeEffect.init(94 + effectId, 0, 0, 0, 0);
		this.pendingAction = ((byte) effectId);
		this.engine.showPopup(message);
	}
}
