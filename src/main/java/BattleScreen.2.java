public final class BattleScreen extends GameView {
    public byte[] itemIds;

    private short[] itemPrices;
    public MainCanvas canvas;
    public MapScene battleState;
    public ForumArenaScreen battleScene;
    public byte phase = 1;
    public byte subState = 0;
    public byte actionKey;
    public byte subState2 = 0;
    public int panelX;
    public int panelY;
    public short actionDelay;
    public byte cursorState;
    public int gold = 0;
    public Creature[] actors;
    public byte petCount;
    public byte[][] skillTable;
    public byte levelCounter;
    public String[] menuLabels;
    public byte[][][] attackTable;
    public byte[] commandQueue;
    public byte[][] actionIds;
    public byte selectedIndex = -1;
    private String[] cursorLabels;
    public short[][][] coordTable;
    public short[][][] critTable;

    private byte[][] atkBytes;

    private String[] cellLabels;
    public byte progressPercent;
    public String categoryName;
    private boolean catalogReady = false;
    public short bonusPower;
    public short cameraY;
    public short cellWidth;
    public short cellHeight;
    public short panelWidth;
    public byte quantity = 0;

    private int[][] fusionNames;
    private byte[] actionCodes = { -1 };
    public final String[][] attributeNames = {
            { "物攻", "法攻" }, { "物防", "生命" }, { "法防", "法力" }, { "生命", "法力" }
    };
    public byte alertFlag = 0;
    private byte exitOption;

    public byte addProgress = -1;
    public byte introPhase;
    public byte equipIndex = -1;
    public byte lastCaptured = -1;
    public byte charge;
    private byte activeIndex;
    public short mapTimer = 0;


    public Creature[] party;

    public Creature[] enemies;

    public BattleSprite[] effects2;
    public Creature activeFighter;
    private BattleSprite[] enemySprites;
    public BattleSprite activeSprite;
    private BattleSprite[] dialogZones = new BattleSprite[3];

    public byte endBattle;
    public byte drawTopBar;
    public byte alphaLimit = 63;
    private byte confirmStage;

    public final void initBattle() {
        this.cursorLabels = new String[] { "普通攻击", "魔法攻击", "道具", "防御:自己受到的伤害减半", "逃跑",
                "自动战斗,快捷键0", "商城" };

        loadSpawnData();
        unloadAllEffects();

        this.battleState.moduleTiles = (short[][]) null;
        this.battleState.moduleImages = null;
        clearEffects();

        this.battleState.releaseBackBuffer();
        initImages();
        this.canvas.progress = 1;

        this.lastCaptured = -1;

        sortItemSlots();
        resetCaches();

        this.alertFlag = 0;
        this.exitOption = 0;

        this.addProgress = -1;

        this.charge = 0;
        this.mapTimer = 0;

        System.gc();
        loadBattleAssets();
        this.subState = 0;

        resetTick();

        if (this.actionKey != -127) {
            this.enemies = new Creature[3];
        }

        this.activeSprite = new BattleSprite();
        this.activeSprite.init(72, 0, 0, 0, 0);

        this.enemySprites = new BattleSprite[4];

        for (byte i = 0; i < this.enemySprites.length; i++) {
            this.enemySprites[i] = new BattleSprite();
            this.enemySprites[i].init(71, i, 0, 0, 0);
        }

        this.enemySprites[3] = new BattleSprite();
        this.enemySprites[3].init(89, 1, 0, 0, 0);
        if (this.actionKey == -127) {
            this.battleScene.copyTeamToGame();
        }

        byte partyCount = 0;

        for (byte i = 0; i < this.party.length; i++) {
            if (this.party[i] != null && this.party[i].inParty == 1) {
                partyCount++;
            }
        }

        byte slot = 0;

        for (byte i = 0; i < this.party.length; i++) {
            if (this.party[i] != null && this.party[i].inParty == 1) {
                this.party[i].setPosition(this.critTable[partyCount][slot][0], this.critTable[partyCount][slot][1]);
                slot++;
                this.party[i].slotIndex = i;

                this.party[i].recalc();
                this.party[i].refresh();
            }
        }

        if (this.actionKey == -127) {
            this.battleScene.applyPetStats();
        } else if (this.skillTable[0].length == 3) {
            int length = this.skillTable.length;

            for (byte i = 0; i < this.enemies.length; i++) {
                this.enemies[i] = new Creature();

                if (i < length) {
                    this.enemies[i].stance = 0;
                    this.enemies[i].assign(this.skillTable[i][0], this.skillTable[i][1], this.skillTable[i][2],
                            -1);
                    this.enemies[i].setPosition(this.coordTable[length][i][0], this.coordTable[length][i][1]);
                    this.enemies[i].slotIndex = i;
                }
            }
        } else {
            int length = this.skillTable.length;

            for (byte i = 0; i < this.enemies.length; i++) {
                this.enemies[i] = new Creature();

                if (i < length) {
                    this.enemies[i].stance = 0;
                    this.enemies[i].assign(this.skillTable[i][0], this.skillTable[i][1], -1);
                    this.enemies[i].setPosition(this.coordTable[length][i][0], this.coordTable[length][i][1]);

                    if (this.battleState.rewardFlag) {
                        this.enemies[i].setActive(true);
                    }
                    this.enemies[i].slotIndex = i;
                }
            }

            this.battleState.rewardFlag = false;
        }

        this.effects2 = new BattleSprite[20];

        for (byte i = 0; i < this.effects2.length; i++) {
            this.effects2[i] = new BattleSprite();
        }
        this.canvas.sendSound(5);
    }

    public final void openShopPage(int index) {
        this.menuLabels = new String[] { "买入", "卖出", "离开" };
        this.selectedIndex = 0;
        loadItemPage(index);
    }

    private void loadItemPage(int index) {
        this.categoryName = this.cellLabels[index];
        this.battleState.flipMaps = (byte) index;
        this.itemIds = this.atkBytes[index];
        this.itemPrices = new short[this.itemIds.length];

        for (byte i = 0; i < this.itemPrices.length; i++) {
            this.itemPrices[i] = getItemValue(this.itemIds[i]);
        }
    }

    public final void resetToIdle() {
        this.selectedIndex = -1;
        this.layoutMode = 1;
        this.phase = 18;
        this.cursorRow = 0;
        this.pageOffset = 0;
        this.confirmStage = 0;
    }

    public final void enterSellMode() {
        this.selectedIndex = -1;
        this.layoutMode = 1;
        sortItemSlots();
        this.phase = 19;
        this.cursorRow = 0;
        this.pageOffset = 0;
        this.confirmStage = 0;
    }

    public final void handleInput() {
        if (hasActiveMenu() && testBit(this.alphaLimit, this.cursorCol)) {
            clearInputFlags();

            switch (this.cursorCol) {
                case 0:
                    switch (this.cursorRow) {
                        case 0:
                            enterMap(true);
                            break;
                        case 1:
                            beginTurn(0);
                            break;
                        case 2:
                            this.phase = 47;
                            showHelp();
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
                            enterCatalog();

                        default:
                            break;
                    }
                    break;
                case 4:
                    switch (this.cursorRow - 3) {
                        case -3:
                            openTeamMenu(true);
                            break;
                        case -1:
                            if (this.battleScene.pendingState != 1 && this.battleScene.pendingState != 3) {
                                this.battleScene.showResultDialog((byte) 2);
                                break;
                            }
                            this.battleScene.showResultDialog((byte) 1);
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
        } else if (hasPendingAction()) {
            clearInputFlags();
            this.menuLabels = null;
            finishBattle();
        } else {
            moveCursor(ResourceTable.monsterNames.length, ResourceTable.skillNames[this.cursorCol].length, 17, 1, 0);
        }
        advanceState();
    }

    public final void openBattleMenu(boolean fromMenu) {
        if (null == this.battleScene) {
            this.battleScene = new ForumArenaScreen(this, this.screenGraphics);
        }

        this.battleScene.ensureForumClient();
        this.battleScene.forumClient.enterPage(10);

        if (fromMenu) {
            this.cursorCol = 4;
            this.cursorRow = 1;
            this.actionKey = this.phase;
            this.phase = 99;
        } else {
            this.cursorCol = 0;
        }
    }

    public final void openTeamMenu(boolean fromBattle) {
        if (null == this.battleScene) {
            this.battleScene = new ForumArenaScreen(this, this.screenGraphics);
        }

        this.battleScene.ensureForumClient();
        this.battleScene.refreshPlayerInfo();
        this.actionKey = this.phase;
        this.phase = -127;
    }

    public final void beginTurn(int index) {
        saveCursor();
        this.actionKey = this.phase;
        this.phase = 101;
        this.layoutMode = 1;
        this.actionDelay = 0;
        updateSelection(index);
    }

    public final void updateSelection(int index) {
        if (ResourceTable.shopDescs == null) {
            byte[] data = loadDat(10);
            this.readPos = 2;
            ResourceTable.shopDescs = readStringMatrix(data);
        }

        if (index == 1) {
            clearSelection();
        }

        this.layoutMode = 1;

        this.cursorCol = (byte) index;

        if (this.cursorCol == 0) {
            this.pageOffset = this.cursorRow = (byte) Math.min(ResourceTable.currentState - 1,
                    ResourceTable.shopDescs.length - 1);
        } else {
            this.pageOffset = this.cursorRow = 0;
        }

        if (index == 0) {
            this.progressPercent = (byte) (Math.max(0, ResourceTable.currentState - 1) * 100
                    / (ResourceTable.shopDescs.length - 1));

            if (this.progressPercent > 100) {
                this.progressPercent = 100;
            }
        } else {
            this.progressPercent = 0;

            for (int i = 0; i < ResourceTable.statusTable.length; i++) {
                if (ResourceTable.statusTable[i] == 2) {
                    this.progressPercent++;
                }
            }

            this.progressPercent = (byte) (this.progressPercent * 100 / (ResourceTable.shopTexts.length - 2));
        }
    }

    public final void exitBattle() {
        this.bannerFrame = 0;
        this.canvas.stopSound();
        this.battleState.loadTips();
        this.subState2 = 0;
        this.subState = 0;
        this.phase = 99;
        this.cursorCol = 4;
        this.cursorRow = 0;
        clearTextLines();
        this.canvas.updateSoundStatus();
        this.selectedIndex = -1;
    }

    public final void closeShop() {
        this.subState = 0;
        this.selectedIndex = -1;
        clearTextLines();
        this.phase = 99;
        restoreCursor();
        loadAllMonsters();
        initImages();
        ResourceTable.shopNames = (String[][]) null;
    }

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
            short textYPos = this.textY;
            if (this.layoutMode == 1) {
                StringBuffer sb = new StringBuffer();
                sb.append(getItemName(this.itemIds[this.cursorRow]));
                sb.append(":");
                sb.append(this.itemPrices[this.cursorRow]);
                sb.append("#回");
                sb.append(getItemDescription(this.itemIds[this.cursorRow]));
                layoutText(sb.toString(), textYPos, 0);
            }
            drawScrollingText(240 - textYPos >> 1, 213, 83, 3);
        }
        drawPaging();
        drawPagingInfo();
    }

    public final void drawSelectedItem(int index, int x, int y) {
        this.dialogZones[index].advanceFrame();
        drawSprite(this.dialogZones[index].sheetIndex,
                ResourceTable.mapData[this.dialogZones[index].sheetIndex][this.dialogZones[index].row][this.dialogZones[index].col][0], x, y, 0);
    }

    public final byte findSlotValue(int id) {
        byte category = getItemCategory(id);

        for (int i = 0; i < this.attackTable[category].length; i++) {
            if (this.attackTable[category][i][0] == id) {
                return this.attackTable[category][i][1];
            }
        }
        return 0;
    }

    private byte getItemCategory(int id) {
        if (ResourceTable.dropTable[id] == 3) {
            return 3;
        }
        if (ResourceTable.dropTable[id] > 10) {
            return 2;
        }
        return ResourceTable.dropTable[id];
    }

    private byte getEquipIndex(int id) {
        if (ResourceTable.dropTable[id] == 1) {
            return 0;
        }
        if (ResourceTable.dropTable[id] == 3) {
            return 3;
        }

        if (ResourceTable.dropTable[id] > 10) {
            return (byte) (ResourceTable.dropTable[id] - 10);
        }
        return -1;
    }

    // Bubble-sorts each group: empty slots to the back, filled ones by descending table value.
    private void sortItemSlots() {
        for (byte group = 0; group < this.attackTable.length; group++) {
            for (byte len = (byte) (this.attackTable[group].length - 1); len >= 0; len--) {
                for (byte pos = 0; pos < len; pos++) {
                    if (this.attackTable[group][pos][1] <= 0) {
                        byte[] bs = this.attackTable[group][pos];
                        this.attackTable[group][pos] = this.attackTable[group][pos + 1];
                        this.attackTable[group][pos + 1] = bs;
                    } else if (this.attackTable[group][pos + 1][1] > 0
                            && ResourceTable.expTable[this.attackTable[group][pos + 1][0]] > ResourceTable.expTable[this.attackTable[group][pos][0]]) {
                        byte[] bs = this.attackTable[group][pos];
                        this.attackTable[group][pos] = this.attackTable[group][pos + 1];
                        this.attackTable[group][pos + 1] = bs;
                    }
                }
            }
        }
        linkSlotsToHeroes();
    }

    private void linkSlotsToHeroes() {
        int count = 0;

        for (byte group = 1; group <= 3; group++) {
            for (byte pos = (byte) (this.attackTable[group].length - 1); pos >= 0; pos--) {
                if (this.attackTable[group][pos][1] > 0 && this.attackTable[group][pos][2] != -1) {
                    int index = 18 + getEquipIndex(this.attackTable[group][pos][0]);
                    this.actors[this.attackTable[group][pos][2]].equipSlots[index] = (short) pos;
                }
            }
        }
    }

    private void applyAllSlots(Creature creature) {
        for (byte i = 0; i < 4; i++) {
            equipSkill(creature, i, (byte) -1);
        }
    }

    // Collects the unequipped slots of the given kind; the list starts with a -1 entry.
    private void buildPickList(int kind, int target) {
        byte[] indices = new byte[this.attackTable[1].length];
        byte[] ids = new byte[this.attackTable[1].length];
        byte[] bs = null;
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
            for (byte i = 0; i < this.attackTable[1].length - 1; i++) {
                if ((bs = this.attackTable[1][i])[1] > 0 && bs[2] == -1 && bs[5] == target
                        && getEquipIndex(bs[0]) == kind) {
                    ids[count] = bs[0];
                    indices[count++] = i;
                }
            }
        } else {
            for (byte i = 0; i < this.attackTable[group].length - 1; i++) {
                if ((bs = this.attackTable[group][i])[1] > 0 && bs[2] == -1 && getEquipIndex(bs[0]) == kind) {
                    ids[count] = bs[0];
                    indices[count++] = i;
                }
            }
        }
        this.actionCodes = new byte[count + 1];
        this.actionCodes[0] = -1;
        System.arraycopy(indices, 0, this.actionCodes, 1, count);
    }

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

    public final void handleConfirm() {
        clearInputFlags();

        if (!this.catalogReady) {
            if (hasActiveMenu() || this.keyState == -2) {
                this.catalogReady = true;
                this.layoutMode = 1;
                return;
            }

            if (this.keyState == -3 || this.keyState == -4) {
                moveCursor(ResourceTable.itemNames.length, 0, 17, 1, 0);
                this.pageOffset = 0;
                return;
            }

            if (hasPendingAction()) {
                if (this.phase == 19) {
                    finishBattle();
                    return;
                }

                if (this.phase == 25) {
                    closeShop();
                    return;
                }
            }
        } else if (this.selectedIndex == -1) {
            if (!hasActiveMenu()) {
                if (hasPendingAction() || (this.keyState == -1 && this.cursorRow % this.gridSize < this.gridRows)) {
                    this.catalogReady = false;
                    this.confirmStage = 0;
                    return;
                }
                moveInGrid(this.commandQueue[this.cursorCol], this.gridCols, this.gridRows);
                return;
            }

            if (currentSlot()[1] > 0 && getSellPrice() > 0) {
                if (this.phase == 25) {
                    if (this.cursorCol == 0) {
                        if (this.confirmStage == 0) {
                            initPartySelection();
                            return;
                        }

                        if (this.confirmStage == 1) {
                            currentSlot()[1]--;
                            this.catalogReady = false;
                            this.confirmStage = 0;
                            finishBattle();
                            this.battleState.menuSlots[0] = this.battleState.currentMap;
                            this.battleState.menuSlots[1] = this.battleState.getSlotTarget();
                            this.battleState.menuSlots[2] = this.battleState.getSlotCount();
                            this.battleState.openMenu(2, 15, 14, 2);
                            return;
                        }
                    }
                } else if (this.phase == 19) {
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

        for (int index = 0; index < ResourceTable.itemNames.length; index++) {
            if (index == this.cursorCol) {
                drawSprite(87, 38, 43 + this.cursorCol * 51, 45, 0);

                if (!this.catalogReady) {
                    drawHeadIcon(42 + this.cursorCol * 51, 45,
                            18 + Math.abs(this.tickCounter) % 4 / 2);
                }
            }

            drawShadowText((index == this.cursorCol) ? 1 : 0, ResourceTable.itemNames[index], 43 + 51 * index,
                    37, 17);
        }

        this.panelWidth = (short) 204;
        this.bonusPower = (short) 35;
        this.cameraY = (short) 64;
        this.cellWidth = (short) 45;
        this.cellHeight = (short) 39;
        drawItemGrid(this.cursorRow, this.pageOffset, this.gridSize, true);

        if (this.catalogReady && this.cursorRow < this.actionIds[this.cursorCol].length) {
            if (this.layoutMode == 1) {
                StringBuffer sb = new StringBuffer();
                sb.append(getItemName(this.actionIds[this.cursorCol][this.cursorRow]));
                sb.append(":");
                sb.append(getItemDescription(this.actionIds[this.cursorCol][this.cursorRow]));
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
            drawStringAt(this.screenGraphics, "售价：" + getItemValue(this.actionIds[this.cursorCol][this.cursorRow]) * this.quantity, 120, 139, 17);
        }
        drawPaging();
        drawPagingInfo();
    }

    public final void handleCancel() {
        if (!this.catalogReady) {
            if (hasActiveMenu() || this.keyState == -2) {
                this.catalogReady = true;
                this.layoutMode = 1;
                return;
            }

            if (this.keyState == -3 || this.keyState == -4) {
                moveCursor(ResourceTable.itemNames.length, 0, 17, 1, 0);
                this.pageOffset = 0;
                return;
            }

            if (hasPendingAction()) {
                closeShop();
                return;
            }
        } else if (this.selectedIndex == -1) {
            if (!hasActiveMenu()) {
                if (hasPendingAction() || (this.keyState == -1 && this.cursorRow % this.gridSize < this.gridRows)) {
                    this.catalogReady = false;
                    this.confirmStage = 0;
                    return;
                }
                moveInGrid(1, this.gridCols, this.gridRows);
                return;
            }

            if (this.cursorRow < this.actionIds[this.cursorCol].length) {
                openActionMenu();
                return;
            }
        } else {
            confirmAction();
        }
    }
}
