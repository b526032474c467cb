import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen extends GameView {

	private short[] cellPrices;
	public MainCanvas canvas;
	public Image[] buttonImages;
	public BattleState battleState;
	public Scoreboard scoreboard;
	public byte screenState = 1;
	public byte substate = 0;
	public byte actionPoint;
	public byte confirmDialog = 0;
	public byte battleMode;
	public int cursorRow;
	public int cursorCol;
	public short tickCount;
	public byte logicTick;
	public Creature[] teamMembers;
	public byte maxPets;
	public byte petCount;
	public byte[][] potions;
	public Creature[] petGroup;
	public byte[][] actionIds;
	private byte[][] cellCol;
	private byte[][] atkBytes;
	private String[] cellLabels;
	private boolean bInit = false;
	public short scrollOffset;
	private Image[] tmpBattlePics = new Image[2];
	public boolean quickCast = false;
	public Image combatBgImage = null;
	public byte newPetIndex = -1;
	public byte romNumber = 0;
	public byte cityTextAnimation;
	public String[] mapNames;
	public static String[] sysStateDescribes;
	public byte[][] cityPos;
	private byte[][] cityRoutes;
	public byte selectedCity = -1;
	public byte symbolIndex;
	public short cityTransitX;
	public short cityTransitY;
	public short mapHeight = 296;
	public byte gaugeSide;
	private final int[][] roundAniColor = { { 0xF0E1CE, 0xC04E55, 0x870C16, 0xD4161E, 0xC00A14 },
			{ 0xCCDAF3, 0x45C3C8, 0x038D8F, 0x08D6E3, 0x00C6D1 },
			{ 0xE2F3CC, 0xC8B145, 0x8E790B, 0xE3C208, 0xD0AE00 },
			{ 0xD2EED6, 0x83B657, 0x477C17, 0x6CC527, 0x61B519 } };
	public boolean isDebugMode = false;
	public final byte[][] UNIT_LABEL_OFFSETS = { { -47, 7 },
			{ -16, 28 }, { 27, 25 }, { 22, -18 }, { -27, -16 } };
	public Creature[] playerGroup;
	public Creature[] enemyGroup;
	public BattleSprite[] effectAnim;
	public Creature selectedCreature;
	private BattleSprite[] createratureAnim;
	public BattleSprite selectedAnim;
	public Creature currentCreature;
	public Creature[] attackTarget;
	private byte targetRound = -1;
	public byte selectedIndex = 0;
	public short cursorX = 120, cursorY = 160;
	public byte mode = 1;
	public byte defenseAttack;
	public byte endBattle;
	public byte byEscape;
	public byte defense;
	public byte catchSkill = 0;
	public byte catchStone;
	public byte setAlpha = 63;
	public Image combat;
	private byte controlType = 0;
	public byte solidArea;
	public byte aliveCnt;
	public static byte[][][] animInstructions;
	public byte aliveCntForEnemy;
	public byte lastRoundNum;
	public byte opponent;
	private byte situatState;
	private String[] infoTexts;
	private String[] descList;
	private byte actionPlayer = 0;
	private byte lastUseSkill;
	public ForumArenaScreen battleScene;

	private void initBattle() {
		this.combatBgImage = null;
		this.resetTick();
		unloadSprite(88);
		unloadSprite(89);
		unloadSprite(90);
		unloadSprite(91);
		unloadSprite(71);
		unloadSprite(72);
		this.selectedAnim = null;
		this.createratureAnim = null;
		this.effectAnim = null;
		this.attackTarget = null;
	}

	private void setBattleBgName() {
		final byte[] backgroundID = { 0, 0, 0, 0, 2, 0, 0, 1, 0, 0 };
		String name = "/data/battle/bg" + backgroundID[this.battleState.currentModule] + ".png";
		combatBgImage = canvas.loadImage(name);
	}

	public final void reloadData() {
		this.battleScene.computeBonus();
		loadMonsterTable();
		loadSounds(0);
		loadSounds(1);
		loadResources();
	}

	public final String getName(int i) {
		return (sysStateDescribes[i]);
	}

	public final boolean isPetNumFull() {
		if (petCount >= maxPets) {
			this.showMessage("炼妖壶已满，不能再增加妖兽", 0);
			return true;
		}
		return false;
	}

	public final byte catchPet(int id, int lv, int hp_mp) {
		if (isPetNumFull()) {
			return -1;
		}
		String name = "获得妖兽#2" + getName(id);
		this.showMessage(name, 0);
		addPet(id, lv, hp_mp);
		return 1;
	}

	/**
	 * 增加队员
	 */
	private void addPet(int id, int lv, int hp_mp) {
		Creature playe = new Creature();
		playe.init(id, lv, hp_mp, 1);

		petGroup[petCount++] = playe;

		this.togglePetInBattle(playe, false);
	}

	/**
	 * 克隆
	 */
	public final Creature clone(Creature old) {
		Creature newCree = new Creature();
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		this.writePlayer(os, old);
		byte[] data = os.toByteArray();
		ByteArrayInputStream is = new ByteArrayInputStream(data);
		readPlayer(is, newCree);
		return newCree;
	}

	private byte bonusPet(Creature oldPlayer) {
		Creature newPlayer = null;
		if (isPetNumFull()) {
			return -1;
		} else {
			newPlayer = clone(oldPlayer);
			newPlayer.status = 0;
			setBonusPlay(newPlayer);
			this.scoreboard.addPoints(newPlayer.stats[13]);
			String mgs;
			String[] tmpType = { "#6怪#0", "#3妖#0", "#4魔#0", "#5仙#0" };
			mgs = "获得" + tmpType[newPlayer.stats[13]] + "档次妖兽#2" + newPlayer.displayName + "#0,获得积分:"
					+ ((newPlayer.stats[13] == 3) ? 5 : newPlayer.stats[13] + 1);
			showMessage(mgs, 0);
		}
		return 1;
	}

	/**
	 * 增加队员
	 */
	private void setBonusPlay(Creature playe) {
		this.newPetIndex = petCount;

		petGroup[petCount] = playe;
		petGroup[petCount].stats[23] = 1;
		petGroup[petCount].facing = 0;
		petCount++;
	}

	public final void initbattleScrren() {
		this.attackDirection = 0;
		this.inputState = 0;
		this.DistanceRoundNum = 0;
		this.substate = 0;
		this.confirmDialog = 0;
		BattleState.sceneState = 15;
		this.logicTick = 0;
		canvas.textLines = canvas.wrapText(pick("battletips"), 208);
		System.gc();// 回收垃圾
		screenState = -30;

		this.tickCount = 0;
	}

	public final String pick(String path) {
		String[] b = loadDoc(path);
		this.romNumber++;
		this.romNumber %= b.length;
		return b[romNumber];
	}

	public final void finishLeaving() {
		ResourceTable.spellTable = null;
		this.clearTextLines();
		this.canvas.state = 30;
		screenState = -10;
		if (BattleState.sceneState == 99) {
			BattleState.sceneState = 0;
		}
	}

	public final void returnToMap() {
		ResourceTable.spellTable = null;
		releaseBattleResources();
		restoreMapResources();
		this.clearBattleState();
		this.logicTick = 0;
		canvas.sound.setCaching2MIDI = true;
		if (screenState == -11) {
			this.battleState.applyTileFrame();
		} else {
			canvas.sendSound(this.canvas.sound.backVol);
		}
		this.canvas.state = 30;
		screenState = -10;
		actionPoint = -10;
		this.battleState.menuIndex = 0;
	}

	private void clearBattleState() {
		this.bInit = false;
		this.situatState = 0;
		this.battleState.magicIndex = -1;
		BattleState.sceneState = 0;
		attackDirection = 0;
		inputState = 0;
		DistanceRoundNum = 0;
		substate = 0;
		confirmDialog = 0;
		this.clearTextLines();
	}

	public final void writePlayer(ByteArrayOutputStream dos, Creature player) {
		try {
			for (int i1 = 0; i1 < 2; i1++)
				dos.write(player.header[i1]);
			dos.write(player.tag);
			dos.write(player.rank);
			dos.write(player.element);
			dos.write(player.spriteId);
			dos.write(player.status);
			dos.write(shortsToBytes(player.stats));
			return;
		} catch (Exception _ex) {
			return;
		}
	}

	public final void readPlayer(ByteArrayInputStream dis, Creature player) {
		try {
			for (int i = 0; i < 2; i++)
				dis.read(player.header[i]);

			dis.read(player.tag);
			player.rank = (byte) dis.read();
			player.element = (byte) dis.read();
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

	public final byte[] loadDat(int idx) {
		return loadResourceEntry("2.dat", idx);
	}

	public final void drawCityPanel(boolean IsDraw, int modify) {
		drawSprite(87, 4, 8, 6 + modify, 0);

	}

	public final void drawPanel(boolean fillInterior, int startX, int height) {
		// draw panel background and borders
		g_sgr.setColor(0x082303);
		g_sgr.fillRect(3, 14 + startX, 234, height + 4);
		g_sgr.setColor(0x74C7A9);
		g_sgr.fillRect(4, 15 + startX, 232, 1);
		g_sgr.setColor(0x50756E);
		g_sgr.fillRect(4, 16 + startX, 232, height);
		if (fillInterior) {
			g_sgr.setColor(0xFFDF57);
			g_sgr.drawRect(3, 14 + startX, 234, height + 3);
		}
	}

	public final void animateCityName() {
		if (this.cityTextAnimation > 0 && this.screenState == -10 && this.mapNames != null) {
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
				drawBorderedText(0x1C4355, 0xC6F6D2, this.mapNames[this.battleState.codeId], 120, 152,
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
		loadText();
		byte[] abyte0 = loadDat(4);
		// 初始位置
		pos = 2;
		animInstructions = readByteCube(abyte0);
		abyte0 = loadDat(5);
		// 初始位置
		pos = 2;
		ResourceTable.eventTable = readByteMatrix(abyte0);
		ResourceTable.levelStats = readShortMatrix(abyte0);
		ResourceTable.messages = readStringArray(abyte0);
		ResourceTable.dialogTexts = readStringArray(abyte0);
		ResourceTable.enemyStats = readShortMatrix(abyte0);
		abyte0 = loadDat(6);
		pos = 2;
		ResourceTable.expTable = readByteArray(abyte0);
		ResourceTable.dropTable = readByteArray(abyte0);
		ResourceTable.goldTable = readByteArray(abyte0);
		ResourceTable.stepTable = readShortArray(abyte0);
		ResourceTable.skillTable = readByteMatrix(abyte0);
		ResourceTable.hintTexts = readStringArray(abyte0);
		ResourceTable.labels = readStringArray(abyte0);
		infoTexts = readStringArray(abyte0);
		descList = readStringArray(abyte0);
		abyte0 = loadDat(7);
		pos = 2;
		ResourceTable.indexTable = readShortArray(abyte0);
		ResourceTable.flags = readByteArray(abyte0);
		ResourceTable.actionTable = readByteMatrix(abyte0);
		abyte0 = loadDat(8);
		pos = 2;
		ResourceTable.monsterNames = readStringArray(abyte0);
		ResourceTable.skillNames = readStringMatrix(abyte0);
		ResourceTable.itemNames = readStringArray(abyte0);
		ResourceTable.itemDescs = readStringArray(abyte0);
		abyte0 = loadDat(9);
		// 初始位置
		pos = 2;
		ResourceTable.helpTexts = readStringArray(abyte0);
		ResourceTable.tipTexts = readStringArray(abyte0);
		ResourceTable.chestTable = readByteMatrix(abyte0);
		abyte0 = loadDat(10);
		// 初始位置
		pos = 2;
		ResourceTable.spellTable = readStringMatrix(abyte0);
		ResourceTable.shopTexts = readStringMatrix(abyte0);
		abyte0 = loadDat(11);
		// 初始位置
		pos = 2;
		cellCol = readByteMatrix(abyte0);
		atkBytes = readByteMatrix(abyte0);
		cellLabels = readStringArray(abyte0);
		actionIds = readByteMatrix(abyte0);
		abyte0 = loadDat(13);
		// 初始位置
		pos = 2;
		ResourceTable.nameTable = readStringArray(abyte0);
		ResourceTable.descTable = readStringArray(abyte0);
		ResourceTable.timerTable = readByteArray(abyte0);
		abyte0 = loadDat(3);
		// 初始位置
		pos = 2;
		cityRoutes = readByteMatrix(abyte0);
		cityPos = readByteMatrix(abyte0);
		battleScene = new ForumArenaScreen(this);
		battleScene.loadPets();
		mapNames = loadDoc("cityname");
		sysStateDescribes = loadDoc("monname");
	}

	public final void drawTopBar() {
		g_sgr.drawImage(buttonImages[0], 0, 320, Graphics.BOTTOM | Graphics.LEFT);
	}

	public final void drawSideBar() {
		g_sgr.drawImage(buttonImages[1], 240, 320, Graphics.RIGHT | Graphics.BOTTOM);
	}

	private void drawSelectBox(boolean isSelect, int pointX, int pointY, int w, int h) {
		if (isSelect) {
			g_sgr.setColor(0x644605);
		} else {
			g_sgr.setColor(0x1E525C);
		}
		g_sgr.fillRect(pointX - 1, pointY - 1, w + 2, h + 2);
		if (isSelect) {
			g_sgr.setColor(0xFFDE00);
		} else {
			g_sgr.setColor(0x9AFFFD);
		}
		g_sgr.drawRect(pointX, pointY, w, h);
	}

	private void drawHead(int pointX, int pointY, int w, int h) {
		if (tmpBattlePics[0] == null) {
			tmpBattlePics[0] = canvas.loadImage("/data/ui/head.png");
		}
		g_sgr.drawImage(tmpBattlePics[0], pointX + (w >> 1), pointY + (h >> 1), Graphics.HCENTER | Graphics.VCENTER);
	}

	private void drawMap() {
		canvas.drawFrame();
		canvas.drawPanel(0, 0, 240, 27 + 3);
		canvas.drawPanel(0, 27, 240, 272);
		drawSprite(87, 0, 120, 160, 0);
		drawSideBar();

		g_sgr.setColor(0xFFFFC5);
		if (this.selectedCity == -1) {
			drawStringAt(g_sgr, "未知区域", 120, 150, Graphics.TOP | Graphics.HCENTER);
			return;
		} else if (selectedCity != -1) {
			drawStringAt(g_sgr, ResourceTable.helpTexts[this.selectedCity] + " - " + this.mapNames[this.symbolIndex],
					120, 5, Graphics.HCENTER | Graphics.TOP);
		}
		g_sgr.setClip(3, 31, 234, 264);
		int value;
		byte cityWidth = 12;
		byte cityHeight = 6;
		// 计算偏移量
		short vx = (short) (120 - cityPos[this.symbolIndex][0] * cityWidth - 25);
		this.cityTransitX = (short) approach(this.cityTransitX, vx, 20);
		vx = (short) (this.mapHeight / 2 - cityPos[this.symbolIndex][1] * cityHeight - 25);
		this.cityTransitY = (short) approach(this.cityTransitY, vx, 15);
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

	private void drawCity(boolean isCheck, byte cityWidth, byte cityHeight, byte streln, int value) {
		byte rootValue;
		drawSelectBox(isCheck, cityPos[value][0] * cityWidth - 1 + this.cityTransitX,
				cityPos[value][1] * cityHeight - 1 + this.cityTransitY, (cityWidth << 1) + (cityWidth << 2),
				(cityHeight << 1) + (cityHeight << 2));
		rootValue = (byte) mapNames[value].length();
		// 城市名按每行 streln 个字分行显示
		for (byte k = 0; k < rootValue; k += streln) {
			drawStringAt(g_sgr, mapNames[value].substring(k, Math.min(rootValue, k + streln)),
					cityPos[value][0] * cityWidth + 3 * cityWidth + this.cityTransitX,
					cityPos[value][1] * cityHeight + this.cityTransitY + ((k << 4) / (streln)),
					Graphics.TOP | Graphics.HCENTER);
		}

		if (isCheck && gameTick % 7 < 5) {
			drawHead(cityPos[this.battleState.codeId][0] * cityWidth - 1 + this.cityTransitX,
					cityPos[this.battleState.codeId][1] * cityHeight - 1 + this.cityTransitY,
					(cityWidth << 1) + (cityWidth << 2), (cityHeight << 1) + (cityHeight << 2));
		}
	}

	public final void handleNavKey() {
		this.resetKeyVal();
		if (isRightSoftKey()) {
			if (actionPoint == -10) {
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

	public final void enterMap(boolean saveValue) {
		if (saveValue) {
			this.saveCursor();
		}
		actionPoint = screenState;
		screenState = -12;
		this.selectedCity = -1;
		this.symbolIndex = 0;
		for (byte i = 0; i < cityRoutes.length; i++) {
			byte v = 0;
			while (v < cityRoutes[i].length) {
				if (this.battleState.codeId == cityRoutes[i][v]) {
					this.selectedCity = i;

					this.symbolIndex = this.battleState.codeId;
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

	public final void renderFrame() {
		updatePromptFrame();
		drawBackground();
		tickBlackout();
		tickFade();
		tickDelay();
		if (this.currentCreature == null) {
			drawEnemies();
			drawAllies();
		} else {
			if (this.currentCreature.stats[23] == 1) {
				drawEnemies();
				drawAllies();
			} else {
				drawAllies();
				drawEnemies();
			}
		}
		updateEffects2();
		updateEffects();
		this.resetClip();
		advanceAllFrames();
	}

	public final void tickDelay() {
		this.tickCount++; // update count
		if (this.tickCount > 10000) {
			this.tickCount = 0;
		}
	}

	public final void drawBackground() {
		g_sgr.drawImage(combatBgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		drawBox(false, 0, 272, 240, 48);
	}

	/*
	 * xval x轴值 y y轴值 max 最大值 value 绘制部分
	 */
	private void drawGauge(int xval, int y, int max, int value) {
		int bax = 1;// 背景条
		int width = 28;
		int drawwidth = width * value / max;
		int xpos = xval - 15;
		// 阴影
		g_sgr.setColor(0x202020);
		g_sgr.fillRect(xpos, y + 1, 30, 2);
		g_sgr.fillRect(xpos + bax, y + 0, 28, 4);

		// 上部背景
		g_sgr.setColor(0x730E1F);
		g_sgr.fillRect(xpos + bax, y + 1, 28, 1);

		// 下部背景
		g_sgr.setColor(0x630112);
		g_sgr.fillRect(xpos + bax, y + 2, 28, 1);

		// 上部数值
		g_sgr.setColor(0xF91A3F);
		g_sgr.fillRect(xpos + bax, y + 1, drawwidth, 1);

		// 下部数值
		g_sgr.setColor(0xB20D29);
		g_sgr.fillRect(xpos + bax, y + 2, drawwidth, 1);

	}

	// 角色条
	public final void drawStatBar(int Xvalue, int Yvalue, int mw, int max, int hp, int type) {
		if (max == 0) {
			return;
		}
		if (hp > max) {
			hp = max;
		}
		int drawwidth = mw * hp / max;
		g_sgr.setColor(0x335A56);
		g_sgr.fillRect(Xvalue, Yvalue, mw, 1);// 上面第一条线
		g_sgr.setColor(0x2C452A);
		g_sgr.fillRect(Xvalue, Yvalue + 1, mw, 1);
		g_sgr.setColor(0x2F544A);
		g_sgr.fillRect(Xvalue, Yvalue + 7, mw, 1);
		g_sgr.setColor(0x2D413F);
		g_sgr.fillRect(Xvalue, Yvalue + 2, mw, 5);// 背景长条
		Yvalue += 2;

		for (byte j = 0; j < 5; j++) {
			g_sgr.setColor(roundAniColor[type][j]);
			g_sgr.fillRect(Xvalue, Yvalue + j, drawwidth, 1);
		}
		this.drawSprite(87, 22, Xvalue, Yvalue - 2, 0x00);
		this.drawSprite(87, 22, Xvalue + mw, Yvalue - 2, 0x01);
	}

	private void drawUnitInfo() {
		this.drawSprite(71, 0, this.cursorX, this.cursorY, 0x00);
		this.createratureAnim[this.selectedIndex].advanceFrame();
		this.drawSprite(createratureAnim[this.selectedIndex].spriteId,
				ResourceTable.mapData[createratureAnim[this.selectedIndex].spriteId][createratureAnim[this.selectedIndex].animRow][createratureAnim[this.selectedIndex].animCol][0],
				120, 160, createratureAnim[this.selectedIndex].facing);
		Creature play = resolveUnit(currentCreature);
		g_sgr.setColor(elementColors[play.stats[13]]);
		this.drawStringAt(g_sgr, play.displayName, 2, 0, Graphics.LEFT | Graphics.TOP);
		this.drawStringAt(g_sgr, play.stats[17] + "级", 2 + (cjkCharWidth << 2), 0, Graphics.LEFT | Graphics.TOP);
		this.drawStringAt(g_sgr, describeUnit(play), 213, 0, Graphics.LEFT | Graphics.TOP);
		this.cursorRow = 155;
		this.cursorCol = 5;
		this.drawStatBar(this.cursorRow - 18, this.cursorCol, 50, play.stats[11], play.stats[10], 0);
		this.drawUnitStats(play);
	}

	private void drawAllies() {
		for (int i = 0; i < playerGroup.length; i++) {
			if (playerGroup[i].status != -1) {
				playerGroup[i].stepAnim();
				drawShadow(playerGroup[i]);
				drawEffect(i, false);
				drawSprite(playerGroup[i].spriteId,
						ResourceTable.mapData[playerGroup[i].spriteId][playerGroup[i].animRow][playerGroup[i].animCol][0],
						playerGroup[i].screenX, playerGroup[i].screenY, playerGroup[i].facing);
				drawEffect(i, true);
				drawGuard(i);
				if (gaugeSide == 1 && playerGroup[i].isActive()) {
					drawGauge(playerGroup[i].screenX, playerGroup[i].screenY, playerGroup[i].stats[11],
							playerGroup[i].stats[10]);
				}
				if (this.isDebugMode) {
					drawUnitLabels(playerGroup[i]);
				}
			}
		}
	}

	private void drawShadow(Creature play) {
		if (play.marked) {
			g_sgr.setColor(0x222222);
			g_sgr.fillArc(play.screenX - 17, play.screenY - 4, 16 << 1, 3 << 1, 0, 360);
		}
	}

	// 环绕特效：front 为 false 时画在人物后面，为 true 时画在前面
	private void drawEffect(int index, boolean front) {
		if (index == 1 && playerGroup[index].marked && playerGroup[index].getState(15) != null) {
			if (!front) {
				drawSprite(88, 62 + canvas.effectTick % 8 / 4, playerGroup[index].screenX, playerGroup[index].screenY,
						0);
			}
			if (!front) {
				canvas.effectTick++;
			}
			byte[][] offsets = this.UNIT_LABEL_OFFSETS;
			for (int j = offsets.length - 1; j >= 0; j--) {
				if (front) {
					if (playerGroup[index].screenY <= offsets[j][1]) {
						drawSprite(88, 61, playerGroup[index].screenX + offsets[j][0],
								playerGroup[index].screenY + offsets[j][1], 0);
					}
				} else if (playerGroup[index].screenY > offsets[j][1]) {
					drawSprite(88, 61, playerGroup[index].screenX + offsets[j][0],
							playerGroup[index].screenY + offsets[j][1], 0);
				}
			}
		}
	}

	private void drawGuard(int index) {
		if (index == 0 && playerGroup[index].marked && playerGroup[index].getState(10) != null) {
			createratureAnim[3].advanceFrame();
			drawSprite(createratureAnim[3].spriteId,
					ResourceTable.mapData[createratureAnim[3].spriteId][createratureAnim[3].animRow][createratureAnim[3].animCol][0],
					playerGroup[index].screenX, playerGroup[index].screenY, 0);
		}
	}

	private void drawEnemies() {
		for (int i = 0; i < enemyGroup.length; i++) {
			if (enemyGroup[i].status != -1) {
				enemyGroup[i].stepAnim();
				drawShadow(enemyGroup[i]);
				drawSprite(enemyGroup[i].spriteId,
						ResourceTable.mapData[enemyGroup[i].spriteId][enemyGroup[i].animRow][enemyGroup[i].animCol][0],
						enemyGroup[i].screenX, enemyGroup[i].screenY, enemyGroup[i].facing);
				if (gaugeSide == -1 && enemyGroup[i].isActive()) {
					drawGauge(enemyGroup[i].screenX, enemyGroup[i].screenY, enemyGroup[i].stats[11],
							enemyGroup[i].stats[10]);
				}
				if (this.isDebugMode) {
					drawUnitLabels(enemyGroup[i]);
				}
			}
		}
	}

	public final void advanceAllFrames() {
		for (int i = playerGroup.length - 1; i >= 0; i--) {
			if (playerGroup[i].status != -1) {
				playerGroup[i].advanceFrame();
			}
		}
		for (int i = enemyGroup.length - 1; i >= 0; i--) {
			if (enemyGroup[i].status != -1) {
				enemyGroup[i].advanceFrame();
			}
		}
	}

}
