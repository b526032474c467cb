public final class BattleScreen extends GameView {
    public byte[] itemIds;

    public MainCanvas canvas;

    public MapScene battleState;

    public ForumArenaScreen battleScene;

    public byte phase = 1;

    public byte subState = 0;

    public byte actionKey;

    public byte battleMode;

    public short actionDelay;

    public byte cursorState;

    public int gold = 0;

    public byte captureLimit;

    public byte petCount;

    public byte[][] stageGrid;

    public Creature activeBeast;

    public Creature[] beasts;

    public String[] menuLabels;

    public byte[][][] attackTable;

    public byte selectedIndex = -1;

    public short bonusPower, cameraY;
    public short cellWidth, cellHeight;

    public String[] hintTexts;

    private int[][] fusionNames;

    private byte[] actionCodes = {-1};

    public final byte[] attrIds = {18, 19, 20, 21};

    public final String[] attributeNames = {"强壮", "悟性", "健康", "敏捷"};

    public final byte[] attributeIndices = {0, 1, 2, 3};

    public final String[] attackTypeNames = {"物攻", "物防", "法攻", "法防"};

    public final byte[] elementIds = {4, 5, 6, 7};

    public final byte[] skillIds = {39, 40, 41, 42};

    public byte pendingFlag = 0;

    public byte addProgress = -1;
    public byte attackMode = 0;
    public byte introPhase;

    public byte equipIndex = -1;

    public Creature[] party;

    public Creature activeFighter;

    public byte focusIndex = 0;

    public boolean awaitingInput = false;

    public byte menuCursor = 0;

    public byte endBattle;

    public final byte[][] damageTable = {{7, 15, 10}, {7, 15, 10}, {20, 10, 15}};

    public byte selectedRow;

    public byte fightPhase, battleStage;

    public byte autoBattle;
    public ShopMenu bonuses;

    // 属性辅助方法
    private short attrVal(int index, int idx) {
        if (index == -1)
            return 0;
        if (idx == 9) {
            // 整数部分*100+小数部分
            return (short) (attackTable[1][index][9] * 100 + attackTable[1][index][10]);
        } else if (idx == 7) {
            // 整数部分*100+小数部分
            return (short) (attackTable[1][index][7] * 100 + attackTable[1][index][8]);
        }
        return (short) attackTable[1][index][idx];
    }

    private short atttrVal2(int type, int index, int idx) {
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
            return (short) (attackTable[attrType][index][idx] * 10);
        }
        return (short) attackTable[attrType][index][idx];
    }

    //绘制宠池界面
    private void drawPetDetails() {
        drawBackground(87, 9, 120, 160, 0);
        if (pendingAction == -1 || pendingAction == 0) {
            int ii, jj;
            ii = jj = 0;
            cellWidth = 42;
            cellHeight = 28;
            bonusPower = 82;
            cameraY = 114;
            for (int i = 0; i < activeBeast.slotIds[0].length; i++) {
                int wStart = (i % 3) * cellWidth + bonusPower;
                int hStart = (i / 3) * cellHeight + cameraY;
                drawCharacterAt(activeBeast.slotIds[0][i], wStart, hStart);
            }
            if (activeBeast.kind == 1) {
                for (int i = 0; i < activeBeast.skillList.length; i++) {
                    int wStart = (i) * cellWidth + bonusPower;
                    drawCharacterAt(activeBeast.getSkillAt(i), wStart, 177);
                }
            }
            if (pendingAction == 0) {
                if (activeBeast.gridRow == 2) {
                    cameraY += 7;
                }
                drawSelectedItem(0, (bonusPower - 2) + activeBeast.gridCol * cellWidth, (cameraY - 2) + activeBeast.gridRow * cellHeight);
            }
        }

        if (pendingAction == 0) {// 选中格子时绘制信息
            if (activeBeast.gridRow == 2) {
                if (layoutMode == 1) {
                    String s = activeBeast.getPortrait(activeBeast.gridCol);
                    layoutText(s, 208, 0);
                }
                drawFooter();
                return;
            }
            if (activeBeast.getAttackType() >= 0) {
                if (layoutMode == 1) {
                    StringBuffer temp;
                    (temp = new StringBuffer()).append("#2");
                    temp.append(getClassName(activeBeast.getAttackType()));
                    temp.append("(");
                    temp.append(activeBeast.getLevel() + 1);
                    temp.append("级)：");
                    temp.append("#回#1");
                    temp.append(getSkillName(activeBeast.getAttackType(), activeBeast.getLevel()));
                    temp.append("#回法力消耗：");
                    temp.append(calcMoveCost(activeBeast));
                    layoutText(temp.toString(), 208, 0);
                }
                drawFooter();
            }
        }
    }

    private void drawFooter() {
        drawScrollingText(14, 218, 76, 3);
    }

    private void drawAttributes() {
        if (pendingAction == -1) {
            int y = 0, m = 0;
            String[] langs = {"物攻型", "法攻型"};
            // 绘制文本
            screenGraphics.setColor(0xFFFFC5);
            for (byte i = 0; i < attackTypeNames.length; i++) {
                drawStringAt(screenGraphics, "" + attackTypeNames[i] + "：", 65, 128 + m * 19, 20);
                drawStringAt(screenGraphics, "" + activeBeast.stats[elementIds[i]], cjkCharWidth * 3 + 65, 128 + m * 19, 20);
                m++;
            }
            // 绘制文本
            drawStringAt(screenGraphics, langs[activeBeast.stats[14]], 65, 109, 20);
        } else {
            int y = 0, m = 0;
            String typeStr = "属性    (成长)";
            // 绘制文本
            drawPanelFrame();
            screenGraphics.setColor(0xFFFFC5);
            //基础属性(成长)
            byte i = 0;
            for (i = 0; i < attributeNames.length; i++) {
                drawStringAt(screenGraphics, "" + attributeNames[i] + "：", 20, 128 + m * 19, 20);
                drawStringAt(screenGraphics, "" + activeBeast.stats[attributeIndices[i]] + "(+" + activeBeast.stats[skillIds[i]] + ")", 20 + cjkCharWidth * 3, 128 + m * 19, 20);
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

        if (dir == 0) {
            spareA = -1;
            dir = 1;
        }
        byte attempts = 0;
        do {
            spareA = (byte) ((spareA + list.length + dir) % list.length);
            if (++attempts > list.length) {
                spareC = -1;
                activeBeast = null;
                return;
            }
        } while (null == list[spareA] || list[spareA].teamIndex == -1);
        activeBeast = list[spareA];
        refreshTabs();
        if (spareC >= hintTexts.length)
            spareC = 0;
    }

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
            if (activeBeast.inBattle == 1) {
                hintTexts[2] = "休战";
            } else {
                hintTexts[2] = "参战";
            }
            if (actionKey == -127) {
                hintTexts = new String[]{"属性", "技能"};
            }
        }
        buildStatPositions();
        spareD = 0;
        spareE = 0;
        byte i = 0;
        for (i = 0; i < 3; i++) {
            if (party[i] != null && party[i].inBattle == 1)
                spareE++;
        }
        for (i = 0; i < 3; i++) {
            if (party[i] != null && party[i].inBattle == 1) {
                spareD++;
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
                    {activeBeast.stats[22], activeBeast.getStatBonus()},
                    {activeBeast.stats[25]}};
    }

    // UI: 融合宠物
    public final Creature fusePets(Creature pet1, Creature pet2) {
        Creature fused = cloneUnit(pet1);
        byte deltaLevel = damageTable[2][levelDiffIndex(pet2.stats[16], pet1.stats[16])];
        fused.stats[0] += pet2.stats[0] / deltaLevel;
        fused.stats[1] += pet2.stats[1] / deltaLevel;
        fused.stats[2] += pet2.stats[2] / deltaLevel;
        fused.stats[3] += pet2.stats[3] / deltaLevel;
        fused.stats[25] -= 7;
        fused.recalculate();
        return fused;
    }

    // 出战
    private void togglePetInBattle(Creature beast, boolean flag) {

        if (beast.inBattle == 0)// 非参战转成参战,
        {
            if (party[2] != null && party[2].inBattle == 1) {
                if (flag) {
                    showMessage(new StringBuffer().append("#2").append(party[2].displayName).append("#0脱离战斗,#2").append(beast.displayName).append("#0加入战斗").toString(), 0);
                    party[2].inBattle = 0;
                    party[2] = new Creature();
                    beast.inBattle = 1;
                    party[2] = beast;

                }
            } else if (party[2] == null || party[2].inBattle == 0) {
                beast.inBattle = 1;
                party[2] = beast;
                if (flag) {
                    showMessage(new StringBuffer().append("#2").append(beast.displayName).append("#0加入战斗").toString(), 0);
                } else {
                    showMessage(new StringBuffer().append("获得#2").append(beast.displayName).append("#0,自动加入战斗").toString(), 0);
                }
            }
        } else {
            party[2] = new Creature();
            beast.inBattle = 0;
            showMessage(new StringBuffer().append("#2").append(beast.displayName).append("#0脱离战斗").toString(), 0);
        }

        if (flag) {// 只有点击参战时刷新
            if (phase == 35) {
                cyclePet(0, party);
            } else {

                refreshTabs();
            }
        }
    }

    private void handleMenuInput(Creature[] pool) {
        repaintTimer = 120;
        layoutMode = 1;
        clearInputFlags();
        clearSelection();
        if (actionKey == -127) {
            battleScene.handleBrowseKey(keyState);
        }
        if (pendingAction == -1) {// 基本状态
            if (!isBackKey() && spareC == -1)
                return;
            if (isConfirmKey()) {// 选中
                if (phase == 35 || phase == 45) {
                    if (spareC == 0) {// 属性
                        pendingAction = 0;
                    } else if (spareC == 1) {// 技能
                        pendingAction = 0;
                    } else if (activeBeast.kind != 1) {// 装备
                        if (spareC == 2) {

                            pendingAction = 0;
                            selectedIndex = 0;
                        }
                    } else if (spareC == 2) {
                        if (phase == 35 || phase == 45) {// 休战参战
                            togglePetInBattle(activeBeast, true);
                        }
                    } else if (spareC == 3) {// 炼化按钮
                        // 提示后是否炼化
                        if (hasPendingList == 0) {
                            if (petCount <= 1) {
                                showMessage("请至少保留一个妖兽", 0);
                            } else {
                                showMessage(new StringBuffer().append("确定炼化此妖兽吗?得到#2").append(activeBeast.getCost()).append("#0金，炼化后此妖消失。").toString(), 3);
                            }
                        } else {
                            gold += activeBeast.getCost();
                            removeBeast(spareA);
                            refreshTabs();
                            hasPendingList = 0;
                            spareA = 0;
                        }
                    }
                }
            } else if (keyState == -3) {// 切换宠物
                cyclePet(-1, pool);
            } else if (keyState == -4) {
                cyclePet(1, pool);
            } else if (keyState == -1) {// 切换tab过程
                spareC--;
                if (spareC < 0)
                    spareC = (byte) (hintTexts.length - 1);
            } else if (keyState == -2) {
                spareC++;
                if (spareC >= hintTexts.length)
                    spareC = 0;
            } else if (isBackKey()) {
                if (actionKey == -127) {
                    phase = actionKey;
                    battleScene.phase = 3;
                    layoutMode = 1;
                    actionKey = -10;
                    battleState.menuIndex = 0;
                } else if (phase == 35 || phase == 45) {
                    battleState.menuIndex = 0;
                    closeShop();
                }
            }
        } else {// 选中属性
            if (isConfirmKey()) {
                switch (spareC) {
                    case 0:
                        pendingAction = -1;
                        break;
                    case 1:// 技能
                        if (pendingAction == 0) {
                            if (activeBeast.gridRow == 2) {
                                pendingAction--;
                                return;
                            }
                            if (phase == 35) {
                                if (activeBeast.isAlive()) {
                                    byte attackType = activeBeast.getAttackType();
                                    if (attackType != 1 && attackType != 10 && attackType != 5 && attackType != 6) {
                                        showMessage("无法使用", 0);
                                        return;
                                    }
                                    if (activeBeast.stats[8] < -calcMoveCost(activeBeast)) {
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
                                buildPickList(selectedIndex, activeBeast.getSlotCount());
                                pendingAction = 1;
                                layoutMode = 1;
                                pageOffset = 0;
                                cursorRow = 0;
                            } else if (pendingAction == 1) {
                                pendingAction = 0;
                                layoutMode = 1;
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
                } else if (isBackKey()) {
                    pendingAction--;
                } else {

                    switch (spareC) {
                        case 0:
                            break;
                        case 1:// 技能
                            if (pendingAction == 0)// 选择时移动
                            {
                                moveCursor(activeBeast);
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

    private void equipSkill(Creature beast, int itemSlot, byte equipIndex) {
        int heroSlotIndex = 0;
        if (itemSlot == 0)
            heroSlotIndex = 1;
        else if (itemSlot == 3)
            heroSlotIndex = 3;
        else
            heroSlotIndex = 2;
        if (equipIndex == -1) {// 表示要卸载下来
            if (beast.stats[18 + itemSlot] != -1) {
                attackTable[heroSlotIndex][beast.stats[18 + itemSlot]][2] = -1;
            }
            beast.stats[18 + itemSlot] = -1;
        } else {
            if (beast.stats[18 + itemSlot] != -1) {// 之前有装备
                attackTable[heroSlotIndex][beast.stats[18 + itemSlot]][2] = -1;
            }
            beast.stats[18 + itemSlot] = equipIndex;
            attackTable[heroSlotIndex][equipIndex][2] = beast.getId();
        }
        if (equipIndex != -1) {
            switch (itemSlot) {
                case 0:
                    beast.stats[31] = attrVal(equipIndex, 7);
                    beast.stats[33] = attrVal(equipIndex, 9);
                    break;
                case 1:
                    beast.stats[32] = atttrVal2(2, equipIndex, 3);
                    beast.stats[35] = atttrVal2(2, equipIndex, 5);
                    break;
                case 2:
                    beast.stats[34] = atttrVal2(2, equipIndex, 4);
                    beast.stats[36] = atttrVal2(2, equipIndex, 6);
                    break;
                case 3:
                    beast.stats[37] = atttrVal2(3, equipIndex, 5);
                    beast.stats[38] = atttrVal2(3, equipIndex, 6);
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

        beast.recalculate();
    }

    public final void resetActionDelay() {
        actionDelay = 0;
    }

    public final void enterMainState() {
        phase = -70;
        selectMenu(0);
        loadMainState();
        layoutMode = 1;
        initMainView();
    }

    // 进入精灵选择
    public final void setState(byte state) {
        phase = state;
        saveCursor();
        cursorRow = 0;
        pageOffset = 0;
        cursorCol = 0;
        spareC = 0;
        if (phase == 35) {
            linkSlotsToHeroes();
            spareA = 0;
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
        resetInput();
    }

    public final void clearInputFlags() {
        MainCanvas.keyHeld = false;
        MainCanvas.keyTyped = false;
    }

    public final void handleBackKey(int keyCode) {
        if (isConfirmKey())// 左键
        {
            if (selectedIndex == 0)
            {
                selectedIndex = -1;
                canvas.restoreScreen();
                finishLoading();
            } else if (selectedIndex == 1) {
                party = null;
                canvas.enterGame(2);
            }
        } else if (isBackKey())// 右键
        {
            selectedIndex = -1;
            canvas.restoreScreen();
            finishLoading();
        } else {
            keyState = keyCode;
            resetKeyState();
        }
        clearInputFlags();
    }

    public final void onKeyPressed(int keyCode) {
        scrollPos = -1;
        keyState = keyCode;

        if ((awaitingInput) && battleScene.forumMode == 2) {
            if (isConfirmKey() && null != battleScene.opponentInfo) {
                battleScene.startChallenge();
                awaitingInput = false;
                battleScene.bbsNotice = "";
                battleScene.forumMode = 3;
            } else if (keyCode == -7) {
                awaitingInput = false;
                battleScene.bbsNotice = "";
                battleScene.forumMode = 0;
                battleScene.opponentInfo = null;
                phase = 99;
            }
            clearInputFlags();
            return;
        }

        if (focusIndex == 1 && keyCode == 48) {
            focusIndex = 0;
        }

        if (bannerFrame > 5) {
            if (isConfirmKey()) {

                clearInputFlags();
                MainCanvas.drawLatch = 0;
                bannerFrame = 0;
                if (battleState != null) {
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
        if (hasPendingList != 0 && isBackKey()) {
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
                if (focusIndex == 1) {
                    if (keyCode != 48) {
                        return;
                    }
                }

                switch (subState) {
                    case 0:
                        openMainMenu();
                        layoutMode = 1;
                        break;
                    case 1:
                        handleStatusMenu();
                        break;
                    case 2:
                        onConfirm();
                        break;
                    default:
                        break;
                }
                break;
            case 97:
                if (isConfirmKey()) {
                    canvas.state = 61;
                } else if (isBackKey()) {
                    exitBattle();
                }
                break;
            case 40:// 显示是否保存数据

                if (actionKey == -127) {
                    battleScene.handleExitKey(keyCode);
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
                    battleScene.handleUploadKey(keyCode);
                    break;
                }
                handleKey();
                break;
            case 101:// 宠物列表
                showPetList();
                break;
            case 102:
                handleFusionInput();
                break;
            case 47:
                canvas.movePage();
                if (isBackKey())
                {
                    this.phase = 99;
                }
                break;
            case -16:
                checkLevelUpDone();
                break;
            case 121:// 炼化
                if (isConfirmKey()) {// 确定
                    if (gold >= 5000) {
                        showMessage("炼妖壶容量成功扩充至最多10只。", 0);
                        captureLimit = 10;
                        gold = gold - 5000;
                        resetScene();
                        phase = 104;
                    } else {
                        showInsufficientFunds();
                    }
                } else if (isBackKey()) {
                    phase = 104;
                }
                break;
            case -12:
                closeMenu();
                break;
            case 99:
                handleInput();
                break;
            case 104:
                if (focusIndex == 1) {
                    if (keyCode != 48) {
                        return;
                    }
                }
                openActionMenu();
                break;
            case 21:
                updateCatalog();
                break;
            case 120:
                bonuses.handleInput();
                break;
            case -127:
                battleScene.handleKey(keyCode);
                break;
            case -10:
                battleState.handleKeyInput(keyCode);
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
        if (phase != -10 || (phase == -10 && isConfirmKey())) {
            clearInputFlags();
        }
    }

    private void handleActionKey(int keyCode) {
        clearInputFlags();
        if (selectedIndex == -1) {
            if (isConfirmKey()) {
                if (cursorRow < itemIds.length) {
                    confirmAction();
                }
            } else if (isBackKey()) {
                if (pendingFlag == 1) {
                    phase = -70;
                    pendingFlag = 0;
                } else {
                    exitToMenu();
                }
            } else {// 方向事件
                moveInGrid(1, gridCols, gridRows);
            }
        } else {
            handleSelectedItem();
        }
    }
}
