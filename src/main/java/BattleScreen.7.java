import javax.microedition.lcdui.Image;

public final class BattleScreen extends GameView {
	public MainCanvas canvas;
	public byte phase = 1;
	public byte subState = 0;
	public byte pendingState = 0;
	public byte battleMode;
	public int centerX;
	public int centerY;
	public short actionDelay;
	public byte battleResult;
	public byte captureLimit;
	public byte petCount;
	public byte[][] itemTable;
	public byte stageIndex;
	public String[] dialogLines;
	public byte[] itemIds;
	public short[][][] layoutTable;
	private boolean itemMenuOpen = false;
	public short gridX;
	public short gridY;
	public short cellWidth;
	public short cellHeight;
	public short panelWidth;
	public StringBuffer textBuffer;
	public final byte[] attributeIds = {18, 19, 20, 21};
	public final byte[][] attributeRanges = {{7, 9}, {3, 5}, {4, 6}, {5, 6}};
	public final String[] attributeNames = {"\u5f3a\u58ee", "\u609f\u6027", "\u5065\u5eb7", "\u654f\u6377"};
	public final String[] statNames = {"\u7269\u653b", "\u7269\u9632", "\u6cd5\u653b", "\u6cd5\u9632"};
	public byte[][] statTable;
	public byte cursorIndex = 0;
	public byte menuOption;
	public byte lastCaptured = -1;
	public byte charge;
	private boolean[] blockedCells;
	private byte activeIndex;
	private short[][] spawnPoints;
	public short mapTimer = 0;
	public byte focusRow = 0;
	public Creature[] party;
	public Creature[] enemies;
	public Sprite[] effects2;
	public Creature selectedCreature;
	private Sprite[] effects;
	public Sprite castAnimation;
	public Creature activeCreature;
	public byte menuIndex = 0;
	private Image[] effectImages = new Image[3];
	public Image portrait;
	private byte animTick = 0;
	private byte animStep = 0;
	public static byte[][][] sharedTables;
	public byte resultCode;
	public byte resultIndex;
	public byte resultValue;
	public byte resultCount;
	public byte resultLevel;
	public byte resultSkill = -1;
	public byte resultStage;

	private void drawDebugInfo(Creature creature) {
		graphics.setColor(16777215);
		drawString(graphics, new StringBuffer().append(creature.typeId).append("_").append(creature.subId).toString(),
				creature.posX, creature.posY, 20);
		graphics.setColor(16711680);
		for (int i = 0; i < 2; i++) {
			if (creature.buffs[i][0] > 0) {
				drawString(graphics, new StringBuffer().append(creature.buffs[i][6]).append("").toString(),
						creature.posX + i * 16, creature.posY - 8, 20);
			}
		}
		graphics.setColor(0);
		for (int i = 0; i < 2; i++) {
			if (creature.debuffs[i][0] > 0) {
				drawString(graphics, new StringBuffer().append(creature.debuffs[i][6]).append("").toString(),
						creature.posX + i * 16, creature.posY - 16, 20);
			}
		}
	}

	public final void showCastEffect() {
		castAnimation.restart();
		spawnEffect(castAnimation.animId,
				GameData.animFrames[castAnimation.animId][castAnimation.action][castAnimation.frame][0],
				activeCreature.posX + (activeCreature.facing == 0 ? -15 : 15), activeCreature.posY - 25,
				activeCreature.facing ^ 1);
	}

	public final void showCastEffectOnTargets() {
		castAnimation.restart();
		for (int i = 0; i < enemies.length; i++) {
			Creature creature;
			if ((creature = enemies[i]).targeted) {
				spawnEffect(castAnimation.animId,
						GameData.animFrames[castAnimation.animId][castAnimation.action][castAnimation.frame][0],
						creature.posX + (creature.facing == 0 ? -15 : 15), creature.posY - 25, creature.facing ^ 1);
			}
		}
		for (int i = 0; i < party.length; i++) {
			Creature creature;
			if ((creature = party[i]).targeted) {
				spawnEffect(castAnimation.animId,
						GameData.animFrames[castAnimation.animId][castAnimation.action][castAnimation.frame][0],
						creature.posX + (creature.facing == 0 ? -15 : 15), creature.posY - 25, creature.facing ^ 1);
			}
		}
	}

	public final void drawSkillMenu() {
		centerX = 120;
		centerY = 160;
		canvas.drawPanel(50, 60, 140, 169);
		canvas.drawPanel(50, 131, 140, 31);
		spawnEffect(87, 7, centerX, centerY, 0);
		cellWidth = 39;
		cellHeight = 33;
		gridX = 69;
		gridY = 69;
		for (int slot = 0; slot < activeCreature.skills[0].length; slot++) {
			int cellX = slot % 3 * cellWidth + gridX;
			int cellY = slot / 3 * cellHeight + gridY;
			drawSkillIcon(activeCreature.skills[0][slot], cellX, cellY);
		}
		if (activeCreature.getSkillId() >= 0) {
			graphics.setColor(colors[2]);
			drawString(graphics, new StringBuffer().append(getSkillName(activeCreature.getSkillId())).append(" ")
					.append(activeCreature.getSkillLevel() + 1).append("\u7ea7").toString(), centerX, 136, 17);
			// rebuild the description text only when the selection changed
			if (textScroll == 1) {
				StringBuffer buffer;
				(buffer = new StringBuffer())
						.append(getSkillDescription(activeCreature.getSkillId(), activeCreature.getSkillLevel()));
				buffer.append("#\u56de\u6cd5\u529b\u6d88\u8017\uff1a");
				buffer.append(getManaCost(activeCreature));
				prepareText(buffer.toString(), 130, 0);
			}
			drawScrollingText(58, 164, 64, 3);
		}
		drawCursor(0, gridX - 2 + activeCreature.cursorCol * cellWidth,
				gridY - 2 + activeCreature.cursorRow * cellHeight);
	}

	public final void drawSkillGrid(Creature creature, int x, int y, boolean showCursor) {
		for (int slot = 0; slot < creature.skills[0].length; slot++) {
			drawSkillIcon(creature.skills[0][slot], x + slot % 3 * 33, y + slot / 3 * 31);
		}
		if (showCursor) {
			drawCursor(0, x - 2 + creature.cursorCol * 33, y - 2 + creature.cursorRow * 31);
		}
	}

	private void drawSkillDescription(Creature creature, int x, int y) {
		if (creature.getSkillId() >= 0) {
			if (textScroll == 1) {
				StringBuffer buffer;
				(buffer = new StringBuffer()).append("#2");
				buffer.append(getSkillName(creature.getSkillId()));
				buffer.append("(");
				buffer.append(creature.getSkillLevel() + 1);
				buffer.append("\u7ea7)\uff1a#1");
				buffer.append(getSkillDescription(creature.getSkillId(), creature.getSkillLevel()));
				prepareText(buffer.toString(), 206, 0);
			}
			drawScrollingText(x, y, 70, 3);
		}
	}

	private String getSkillName(int skillId) {
		return GameData.skillNames[skillId];
	}

	public final String getSkillDescription(int skillId, int level) {
		if (skillId != -1 && skillId != -2) {
			// the text is split by the markers 'a' to 'e'; the part between the level markers is level specific
			int indexOf = GameData.skillTexts[skillId].indexOf(97);
			int indexOf1 = GameData.skillTexts[skillId].indexOf(98);
			if (indexOf == -1) {
				return GameData.skillTexts[skillId].substring(0, indexOf1);
			}
			char[] markers = {'b', 'c', 'd', 'e'};
			int indexOf2 = GameData.skillTexts[skillId].indexOf(markers[level]);
			int indexOf3 = GameData.skillTexts[skillId].indexOf(markers[level + 1]);
			StringBuffer buffer;
			(buffer = new StringBuffer()).append(GameData.skillTexts[skillId].substring(0, indexOf));
			buffer.append(GameData.skillTexts[skillId].substring(indexOf2 + 1, indexOf3));
			buffer.append(GameData.skillTexts[skillId].substring(indexOf + 1, indexOf1));
			return buffer.toString();
		}
		return "";
	}

	public final void drawScrollingText(int x, int y, int height, int visibleLines) {
		if (textMode == -1) {
			return;
		}
		graphics.setClip(0, y - 4, 240, height);
		if (textLines.length <= visibleLines) {
			drawTextLines(x, y, 10);
		} else {
			textScroll--;
			if (textScroll < -textLines.length * 20 + 5) {
				textScroll = 0;
			}
			drawTextLines(x, y + 5 + textScroll, 10);
		}
		resetClip();
	}

	public final void confirmSkill() {
		if (isPlayerTurn()) {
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
			if (isPartyDone()) {
				subState = 0;
				return;
			}
			moveSkillCursor(activeCreature);
		}
	}

	private short getManaCost(Creature creature) {
		return GameData.manaCosts[GameData.eventTable[creature.getSkillId()][6]][creature.getSkillLevel()];
	}

	private void moveSkillCursor(Creature creature) {
		int maxRow = 1;
		if (phase == 35 || phase == 45 && creature.extraRows == 1) {
			maxRow = 2;
		}
		if (keyState == -1) {
			textScroll = 1;
			creature.cursorRow--;
			if (creature.cursorRow < 0) {
				creature.cursorRow = (byte) maxRow;
				return;
			}
		} else if (keyState == -2) {
			textScroll = 1;
			creature.cursorRow++;
			if (creature.cursorRow > maxRow) {
				creature.cursorRow = 0;
				return;
			}
		} else if (keyState == -3) {
			textScroll = 1;
			creature.cursorCol--;
			if (creature.cursorCol < 0) {
				creature.cursorCol = 2;
				return;
			}
		} else if (keyState == -4) {
			textScroll = 1;
			creature.cursorCol++;
			if (creature.cursorCol > 2) {
				creature.cursorCol = 0;
			}
		}
	}

	public final void confirmItem() {
		if (isPlayerTurn()) {
			if (getSelectedItem()[1] > 0) {
				byte itemId;
				if ((itemId = getSelectedItem()[0]) >= 9 && itemId != 35) {
					return;
				}
				activeCreature.itemId = itemId;
				executeAction();
				return;
			}
		} else {
			if (isPartyDone()) {
				subState = 0;
				return;
			}
			moveItemCursor(itemIds[itemSlot], itemColumns, itemRows);
		}
	}

	public final void drawItemMenu() {
		centerX = 120;
		centerY = 160;
		canvas.drawPanel(52, 60, 136, 90);
		canvas.drawPanel(52, 148, 136, 83);
		spawnEffect(87, 39, centerX, centerY, 0);
		itemSlot = 0;
		panelWidth = 120;
		gridX = 61;
		gridY = 63;
		cellWidth = 30;
		cellHeight = 28;
		itemMenuOpen = true;
		if (slideOffset != 0) {
			// slide between the previous and the current page
			graphics.setClip((240 - panelWidth) / 2, 0, panelWidth, 320);
			graphics.translate(0 + slideOffset, 0);
			drawItemPage(prevPageIndex, prevPageCursor, pageCategory, false);
			if (slideOffset > 0) {
				graphics.translate(-panelWidth, 0);
			} else if (slideOffset < 0) {
				graphics.translate(panelWidth, 0);
			}
			drawItemPage(pageIndex, pageCursor, pageCategory, false);
			if (slideOffset > 0) {
				slideOffset += Math.max(1, panelWidth >> slideStep++);
			} else if (slideOffset < 0) {
				slideOffset -= Math.max(1, panelWidth >> slideStep++);
			}
			if (slideOffset > panelWidth || slideOffset < -panelWidth) {
				slideOffset = 0;
			}
			resetTranslate();
			resetClip();
		} else {
			drawItemPage(pageIndex, pageCursor, pageCategory, true);
		}
		if (getSelectedItem()[1] > 0) {
			graphics.setColor(colors[2]);
			drawString(graphics, getItemName(), centerX, 150, 17);
			if (textScroll == 1) {
				prepareText(getItemDescription(itemSlot, pageIndex), 134, 0);
			}
			drawScrollingText(53, 170, 62, 3);
		}
		drawItemCursor(120, 105, 55);
	}

	public final short getAbsValue(Creature creature) {
		short value = GameData.levelStats[creature.getSkillId()][creature.getSkillLevel()];
		if (value < 0) {
			return (short) -value;
		} else {
			return value;
		}
	}

	public final short getSkillRange(Creature creature) {
		return (short) GameData.eventTable[creature.getSkillId()][creature.getSkillLevel() + 3];
	}

	public final byte getMoveDirection(Creature creature) {
		switch (creature.actionType) {
		case 0:
			return -1;
		case 1:
			return GameData.eventTable[creature.getSkillId()][creature.getSkillLevel()];
		case 2:
			return 1;
		case 3:
			return 1;
		default:
			return -1;
		}
	}

	public final void executeAction() {
		clearSelection();
		tick = 0;
		phase = 104;
		byte direction = this.getMoveDirection(this.activeCreature);
		if (direction < 0) {
			this.activeCreature.targetSide = (byte) -this.activeCreature.stats[23];
		} else {
			this.activeCreature.targetSide = (byte) this.activeCreature.stats[23];
		}
		this.activeCreature.targetMode = 1;
		if (this.activeCreature.actionType == 2) {
			if (this.activeCreature.itemId == 7 || this.activeCreature.itemId == 8) {
				this.activeCreature.targetMode = 0;
			}
		} else if (this.activeCreature.actionType == 1 && this.activeCreature.getSkillId() == 6) {
			this.activeCreature.targetMode = 0;
		}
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

	private void updateHudHp() {
		Creature creature;
		if (this.activeCreature.actionType == 0) {
			creature = this.resolveUnit(this.activeCreature);
			applyHit(this.activeCreature.stats[16], creature.stats[16]);
			return;
		}
		if (this.activeCreature.actionType == 1) {
			creature = this.resolveUnit(this.activeCreature);
			applyHit(this.activeCreature.stats[16], creature.stats[16]);
			return;
		}
		setAttackPhase(2);
	}

	public final void onSelect() {
		clearSelection();
		if (this.isPlayerTurn()) {
			if (this.activeCreature.actionType == 1) {
				if (this.activeCreature.getSkillId() == 9) {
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
			} else if (this.activeCreature.actionType == 2
					&& canUseItem(this.activeCreature.itemId, this.resolveUnit(this.activeCreature))) {
				this.removeItem(activeCreature.itemId, 1);
			}
			if (this.activeCreature.targetSide == (byte) -1) {
				lastCaptured = (byte) this.activeCreature.targetIndex;
			}
			this.selectNextUnit(1);
		} else {
			byte targetType;
			if (this.isPartyDone()) {
				setAllActive(false);
				this.activeCreature = party[menuIndex];
				this.phase = -70;
				beginTurn2();
				return;
			}
			targetType = this.getMoveDirection(this.activeCreature);
			if (targetType == 10) {
				return;
			}

			short previousTarget = this.activeCreature.targetIndex;
			if (keyState == -1) {
				short prevCell;
				if ((prevCell = this.findUnitIndexBackward(this.activeCreature.targetSide,
						this.activeCreature.targetIndex - 1, this.activeCreature.targetMode)) != -1) {
					this.activeCreature.targetIndex = prevCell;
				}
			} else if (keyState == -2) {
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

	public final void selectNextUnit(int step) {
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
		prepareSelection();
		beginTurn2();
	}

	private void beginTurn2() {
		clearPanels();
		this.canvas.frameDelay = 60;
		this.effectImages = new Image[3];
		this.tick = 0;
		this.subState = 0;
		this.blockedCells = new boolean[]{true, true, true, true, true, true, true};
		if (this.activeCreature.getStatus(8) != null) {
			this.blockedCells[1] = false;
		}
		if (this.battleMode == 1) {
			this.blockedCells[4] = true;
		} else {
			this.blockedCells[4] = false;
		}
		if (this.activeCreature.getStatus(9) != null) {
			selectNextUnit(1);
		}
		resetRing();
	}

	public final Creature getTurnUnit(int index) {
		return this.getUnitByIndex(this.spawnPoints[index][0], this.spawnPoints[index][1]);
	}

	private void buildTurnQueue() {
		this.charge = 0;
		this.activeIndex = 0;
		this.spawnPoints = new short[this.party.length + this.enemies.length][3];

		for (byte index = 0; index < this.party.length; index++) {
			this.spawnPoints[index][0] = 1;
			this.spawnPoints[index][1] = (short) index;
		}
		byte b1 = 0;
		byte slot = (byte) this.party.length;
		while (slot < this.spawnPoints.length) {
			this.spawnPoints[slot][0] = -1;
			this.spawnPoints[slot][1] = (short) b1;
			slot++;
			b1++;
		}

		for (int index = 0; index < this.spawnPoints.length; index++) {
			this.spawnPoints[index][2] = this.getTurnUnit(index).stats[3];
			if (this.getTurnUnit(index).actionType == 2) { // item
				this.spawnPoints[index][2] += 40;
			}
		}
		// sort by turn priority, highest first
		short[] tmp;
		for (byte b2 = (byte) this.spawnPoints.length; b2 > 0; --b2) {
			for (byte b3 = 0; b3 < b2 - 1; ++b3) {
				if (this.spawnPoints[b3 + 1][2] > this.spawnPoints[b3][2]) {
					tmp = this.spawnPoints[b3];
					this.spawnPoints[b3] = this.spawnPoints[b3 + 1];
					this.spawnPoints[b3 + 1] = tmp;
				}
			}
		}
		this.advanceTurn(-1);
	}

	private void advanceTurn(int from) {
		byte index;

		for (index = (byte) (from + 1); index < this.spawnPoints.length; index++) {
			if (this.getTurnUnit(index).isAlive() && this.getTurnUnit(index).actionType != 4) {
				this.activeIndex = index;
				this.activeCreature = this.getTurnUnit(this.activeIndex);
				this.startUnitTurn();
				break;
			}
			if (this.getTurnUnit(index).typeId == 12) {
				this.activeIndex = index;
				if (this.getTurnUnit(index).getStatus(4) != null) {
					this.activeCreature = this.getTurnUnit(index);
					this.effects2[0].play(88, 15, activeCreature.posX,
							activeCreature.posY, this.activeCreature.facing);
					resetUnitState(activeCreature);
					activeCreature.restoreHp(activeCreature.stats[11] / 2);
					this.effects2[0].loopMode = 1;
					changeState(112);
					break;
				}
			}
		}

		if (index >= this.spawnPoints.length) {
			this.mapTimer++;
			selectNextUnit(0);
		}
	}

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
		int pick = this.randomBelow(count);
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

	private Creature pickRandomTarget(Creature creature) {
		int index = this.randomBelow((int) this.spawnPoints.length);
		Creature candidate;
		do {
			candidate = this.getTurnUnit(index);
			++index;
			if (index >= this.spawnPoints.length) {
				index = 0;
			}
		} while (candidate.typeId == -1 || candidate.typeId == 12 || candidate == creature);
		creature.targetIndex = (short) candidate.slotIndex;
		creature.targetSide = (byte) candidate.stats[23];
		return candidate;
	}

	private void setDirection(Creature creature) {
		if (this.getMoveDirection(creature) > 0) {
			creature.targetSide = (byte) creature.stats[23];
		} else {
			creature.targetSide = (byte) -creature.stats[23];
		}
	}

	public final void startUnitTurn() {
		this.canvas.frameDelay = 90;
		resetPhase(0);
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
			byte targetType;
			if (this.activeCreature.getStatus(9) != null) {
				pickRandomTarget(this.activeCreature);
				this.activeCreature.actionType = 0;
			} else if (this.activeCreature.actionType == 1 && this.activeCreature.getStatus(8) != null) {
				clearUnitAction(this.activeCreature);
				this.activeCreature.actionType = 0;
			} else if (Math.abs(this.getMoveDirection(this.activeCreature)) == 1
					&& ((targetType = this.getUnitByIndex(this.activeCreature.targetSide,
							this.activeCreature.targetIndex).typeId) == 12 || targetType == -1)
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
			this.startAnimation(10);
			break;
		case -1:
		case -2:
		case -3:
			this.startAnimation(9);
			break;
		default:
			break;
		}
		this.actionDelay = (short) 0;
		this.tick = 0;
		this.setAllActive(false);
		resetTurnValues();
		this.effectImages = new Image[3];
		this.phase = 107;
		this.focusRow = 1;
	}

}
