import javax.microedition.lcdui.Image;

public final class BattleScreen extends GameView {

    public MainCanvas canvas;
    public byte phase = 1;
    public byte subState = 0;
    public byte subState2 = 0;
    public byte battleMode;
    public int panelX;
    public byte itemDetailState;
    public Creature[] actors;
    public byte captureLimit;
    public byte petCount;
    public byte[][] skillTable;
    public Creature[] beasts;
    public String[] shopItems;
    public byte[][][] attackTable;
    public byte[] commandQueue;
    public byte selectedIndex = -1;
    public short[][][] coordTable;
    public short[][][] critTable;
    private byte[][] encounterTable;
    private boolean catalogReady = false;
    public short cameraY;
    public byte foundBag;
    public byte foundIndex;
    private int[][] fusionNames;
    public final String[] szLeader = new String[] {"物攻", "物防", "法攻", "法防"};
    private byte fusionTick = 0x0;
    public int expGain = 0x0;
    public static String[] catalogNames;
    public byte equipIndex = -1;
    private final int[][] colorPalette = new int[][] {
        {15786446, 12602965, 8850454, 13899294, 12585492},
        {13425395, 4572104, 232847, 579299, 50897},
            {14873548, 13152581, 9337099, 14926344, 13676032},
            {13823702, 8631895, 4684823, 7128359, 6403353}
        };
    public short mapTimer    = 0;
    public Creature[] party;
    public BattleSprite[] effects2;
    public Creature activeFighter;
    public Creature activeCreature;
    public Creature[] reserveUnits;
    public byte focusIndex = 0;
    private Image[] effectImages = new Image[3];
    public byte drawTopBar;
    public byte alphaLimit = (byte)0x3f;
    public byte fusionTarget;
    public byte chosenIndex;
    private byte confirmStage;
    private byte lastEvent;
    private String[] infoTexts;
    public byte[] levelBytes;
    public short[][][] spawnRules;
    public byte[][] eventRules;
    public int eventCounter = 0x0;
    public int actionId = 0x0;
    public int actionParam = 0x0;
    public boolean effectsIdle;
    private byte[] catalogIndexes = null;
    private byte catalogCount = 0;
    private byte[][] catalogData;
    public byte[] catalogOrder = new byte[] {0, 19, 1, 20, 2, 21, 4, 23, 6, 25, 7, 26, 8, 27, 9, 28, 10, 29, 12, 31, 13, 32, 14, 33};
    public byte[] discovered;
    private byte catalogSize;
    private byte pageSize = 8;
    private byte hintIndex;
    private final byte[][] positionPairs = new byte[][] {{0, 0}, {1, 0}, {2, 0}, {0, 1}, {1, 1}, {3, 2}, {2, 1}, {0, 2}, {1, 3}, {3, 4}, {2, 2}, {0, 3}, {3, 5}};
    public byte scriptIndex;
    public byte scriptPhase;
    public byte fightPhase;
    public byte battleStage;
    public byte highlightRow = -1;
    public byte flag;
    public String message;
    public ShopMenu bonuses;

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
                    drawFusionPreview(fusionTarget, 35, 44);
                    drawStringAt(screenGraphics, getItemName(fusionTarget), 77, 42, 20);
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
                drawCharacterIcon(beasts[chosenIndex].portraitId, 26, 122, false);
                drawFusionPreview(attackTable[foundBag][foundIndex][0], 33, 44);

                screenGraphics.setColor(0xffffc5);
                drawStringAt(screenGraphics, getItemName(fusionTarget), 72, 32, 20);
                drawStringAt(screenGraphics, "可融合次数:" + attackTable[foundBag][foundIndex][6], 72, 52, 20);
                drawStringAt(screenGraphics, "物理伤害:+" + (beasts[chosenIndex].stats[0] / 20), 72, 72, 20);
                drawStringAt(screenGraphics, "法力伤害:+" + (beasts[chosenIndex].stats[1] / 20), 72, 92, 20);
                drawStringAt(screenGraphics, attackStyleName(beasts[chosenIndex]) + "：普通攻击", 72, 112, 20);
                drawStringAt(screenGraphics, "有" + lastEvent + "%的几率", 72, 132, 20);
                drawStringAt(screenGraphics, goldLabels[beasts[chosenIndex].stats[16]], 72, 152, 20);
                drawFusionInfo(subState, 1);
                if(confirmStage == 1)
                    drawMultilinePopup("是否完成这次融合?");
                break;
            default:
                break;
        }
        drawPaging();
        drawPagingInfo();
    }

    // Three stacked triangles; the one matching the current tick is drawn brighter.
    public final void drawArrows(int x, int y, int a, int b, int c) {
        for(int ii = 0; ii < 3; ii++) {
            if(3 - ii == Math.abs(((tickCounter%8)/2)))
                screenGraphics.setColor(0x00ff00);
            else
                screenGraphics.setColor(0x009900);
            screenGraphics.fillTriangle(x, y+c*ii, x-a, y+b+c*ii, x+a, y+b+c*ii);
        }
    }

    private void updateFusion() {
        layoutMode = 1;
        switch (subState) {
            case 0 :
                if(confirmPressed()) {
                    subState++;
                    cursorCol = 1;
                    pageOffset = 0;
                    cursorRow = 0;
                } else if(cancelPressed())
                    closeShop();
                break;
            case 1 :
                if(confirmPressed()) {
                    if(attackTable[cursorCol][cursorRow][1] <= 0)
                        return;
                    if(attackTable[cursorCol][cursorRow][6] <= 0) {
                        showMessage("可融合次数为0，不能再融合", 0);
                        return;
                    } else {
                        foundBag = cursorCol;
                        foundIndex = cursorRow;
                        fusionTarget = attackTable[foundBag][foundIndex][0];
                        subState++;
                    }
                } else if(cancelPressed())
                    subState--;
                else
                    moveInGrid(commandQueue[foundBag], gridCols, gridRows);
                break;
            case 2 :
                if(confirmPressed()) {
                    subState++;
                    pageOffset = 0;
                    cursorRow = 0;
                } else if(cancelPressed())
                    subState--;
                break;
            case 3 :
                if(confirmPressed()) {
                    chosenIndex = cursorRow;
                    beasts[chosenIndex].resetTurn();
                    lastEvent = (byte)(attackTable[foundBag][foundIndex][4] + 3);
                    subState++;
                    confirmStage = 0;

                } else if(cancelPressed())
                    subState--;
                else
                    scrollCursor(petCount, 7);
                break;
            case 4 :
                if(confirmStage == 0) {
                    if(confirmPressed())
                        confirmStage++;
                    else if(cancelPressed())
                        subState--;
                    break;
                }
                if(confirmStage == 1) {
                    if(confirmPressed() == true) {
                        pickFusionSource(foundIndex, chosenIndex);
                        removeBeast(chosenIndex);
                        showMessage("融合成功", 0);

                        closeShop();
                    } else if(cancelPressed() == true) {
                        confirmStage--;
                    }
                }
                break;
        }
    }

    private void pickFusionSource(int slot, int beastIndex) {
        int statPair = 0x0, index = 0x0;
        attackTable[1][slot][3] = (byte)beasts[beastIndex].stats[16];
        attackTable[1][slot][4] = lastEvent;
        attackTable[1][slot][6]--;

        // Bonus values are stored split into hundreds and remainder.
        statPair = beasts[beastIndex].stats[0] / 20;
        index = skillValue(slot, 7);
        statPair += index;
        attackTable[1][slot][7] = (byte)(statPair / 100);
        attackTable[1][slot][8] = (byte)(statPair % 100);

        statPair = beasts[beastIndex].stats[1] / 20;
        index = skillValue(slot, 9);
        statPair += index;
        attackTable[1][slot][9] = (byte)(statPair / 100);
        attackTable[1][slot][10] = (byte)(statPair % 100);
        if(attackTable[1][slot][2] != -1) {
            equipSkill(actors[attackTable[1][slot][2]], 0, (byte)slot);
        }

    }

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

    private boolean matchesFusionRecord(Creature creature, int record) {
        if(creature.stats[21] == -1)
            return false;
        if(attackTable[3][creature.stats[21]][0] == record)
            return true;
        return false;
    }

    private void applyBattleItem(Creature user, Creature target) {
        if(user.status == 1)
            return;
        if(user.stats[18] == -1)
            return;
        byte itemId = (byte)attackTable[1][user.stats[18]][3];
        byte itemChance = attackTable[1][user.stats[18]][4];
        if(itemId != -1 && chance(itemChance)) {
            switch (itemId) {
                case 0 :
                    adjustMorale(randomRange(3, 20), 1);
                    break;
                case 1 :
                    applyStatusEffect(9, target, 2, 0, 1);
                    break;
                case 2 :
                    if(reserveUnits[0].isAlive()) {
                        reserveUnits[0].adjustHp(-100);
                        applyEffect(reserveUnits[0], 100, 4);
                    }
                    break;
                case 3 :
                    applyStatusEffect(13, target, 2, -computeHitDamage(activeCreature, target) * 45 / 100, 1);
                    break;
                case 4 :
                    applyStatusEffect(8, target, 2, 0, 1);
                    break;
            }
        }
    }

    public final void initImages() {
        for(int ii = 75; ii < 83; ii++) {
            unloadSprite(ii);
        }
        effectImages = new Image[3];
    }

    private void loadAllMonsters() {
        for(byte ii = 0; ii <= 36; ii++) {
            unloadSprite(ii);
        }
    }

    public final void drawFusionInfo(int row, int mode) {
        int width = 0;
        if(layoutMode == 1) {
            if(mode == 1)
                row += 4 + 1;
            if(row == 2) {
                short majorElement = beasts[fusionTarget].stats[16];
                byte[] attr = {4, 2, 0, 1, 3};
                infoTexts[row] = "主妖兽属性为" + szElement[majorElement] + "，建议辅妖兽为" + szElement[attr[majorElement]] + "属性从而获得更多的属性加成。";
            }
            layoutText(infoTexts[row], 224, 0);
        }
        drawScrollingText(8, 206, 90, 4);
    }

    public final boolean canCapture(Creature target) {
        if(battleMode == -1) {
            if(target.isFainted())
                return true;
        }
        return false;
    }
    public final void loadSpawnData() {
        byte[] tempResource;
        tempResource = loadDat(14);

        readPos = 2;
        levelBytes = readByteArray(tempResource);
        spawnRules = readShortCube(tempResource);
        eventRules = readByteMatrix(tempResource);
        resources.counterTable = readByteArray(tempResource);
        resources.rewardTable = readByteMatrix(tempResource);
        coordTable = readShortCube(tempResource);
        critTable = readShortCube(tempResource);
        encounterTable = readByteMatrix(tempResource);
    }

    // Each rule is a triple: trigger tick, action type, parameter.
    private void applyEventRules() {
        int k = 0;
        for(int i = 0, j = 0, index = actionId * 3 + actionParam; i < eventRules[index].length; i += 3) {
            if(eventCounter == eventRules[index][i]) {
                switch (eventRules[index][i + 1]) {
                    case 0 : {
                        for(j = 0; j < reserveUnits.length; j++) {
                            if(reserveUnits[j].kind == 3) {
                                reserveUnits[j].setMode(1);
                                continue;
                            } else if(reserveUnits[j].state == 9) {
                                if(activeCreature.kind == 1) {
                                    if(activeCreature.getType() == 9) {
                                        reserveUnits[j].animState = 5;
                                        if(eventRules[index][i + 2] == 1) {
                                            reserveUnits[j].offsetX += 3;
                                            reserveUnits[j].offsetY -= 3;
                                        } else {
                                            reserveUnits[j].offsetX += 2;
                                            reserveUnits[j].offsetY -= 2;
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
                            if(reserveUnits[j].state == 7 || reserveUnits[j].state == 9) {
                                if(activeCreature.kind == 1 && activeCreature.getType() == 9) {
                                    // Capture chance grows as the target's health drops.
                                    int changeChance = 100
                                            - reserveUnits[j].stats[17]
                                            - reserveUnits[j].stats[10] * 100 / reserveUnits[j].stats[11] / 2;
                                    if(matchesFusionRecord(activeCreature, 26))
                                        changeChance += 50;
                                    if(chance(changeChance) && tierUpPet(reserveUnits[j]) == 1) {
                                        reserveUnits[j].state = -1;
                                    } else {
                                        reserveUnits[j].onCaptureFail();
                                        if(petCount >= captureLimit) {
                                            showMessage("炼妖壶已满，不能再捕获妖兽", 0);
                                        } else
                                            showMessage("捕获失败。妖兽血越少，捕获成功率越高。", 0);
                                    }
                                } else {
                                    switch (activeCreature.kind) {
                                        case 0 : {
                                            k = physicalDamage(activeCreature, reserveUnits[j], 1, eventRules[index][i + 2]);
                                            reserveUnits[j].hp -= k;
                                            break;
                                        }
                                        case 1 : {
                                            k = magicDamage(activeCreature, reserveUnits[j], 1, eventRules[index][i + 2]);
                                            reserveUnits[j].hp -= k;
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

    private void updateEffects2() {
        if(phase == 111 || phase == 109) {
            spawnEffects();
            applyEventRules();
            if(resources.eventTable[actionId][7] == 1)
                drawEffects(120, 150);
            else
                for(int ii = 0; ii < reserveUnits.length; ii++)
                    drawEffects(reserveUnits[ii].posX, reserveUnits[ii].posY);
            effectsIdle = true;
            for(int ii = 0; ii < effects2.length; ii++) {
                if(effects2[ii].activeFlag == 1) {
                    if(effectsIdle)
                        effectsIdle = false;
                    effects2[ii].advance();
                }
            }
        }
    }

    private void drawEffects(int x, int y) {
        BattleSprite tmp = null;
        {
            for(int i = 0; i < effects2.length; i++) {
                if(effects2[i].activeFlag == 1) {
                    tmp = effects2[i];
                    if(tmp.activeFlag == 1) {
                        drawSprite(tmp.sheetId, resources.mapData[tmp.sheetId][tmp.variant][tmp.frame][0], tmp.drawX + x,
                                tmp.drawY + y, tmp.flipFlag ^ 1);
                    }
                }
            }
        }
    }

    private void spawnEffects() {
        if(reserveUnits.length <= 0)
            return;
        int i = 0, j = 0, counter = eventCounter;
        int ruleIndex = actionId * 3 + actionParam;
        for(i = 0; i < spawnRules[ruleIndex].length; i++) {
            if(spawnRules[ruleIndex][i][3] == counter) {
                for(j = 0; j < 20; j++) {
                    if(effects2[j].activeFlag == -1) {
                        effects2[j].spawn(levelBytes[spawnRules[ruleIndex][i][0] * 2 + 0] + 88,
                                levelBytes[spawnRules[ruleIndex][i][0] * 2 + 1], spawnRules[ruleIndex][i][1],
                                spawnRules[ruleIndex][i][2], reserveUnits[0].facing);
                        effects2[j].activeFlag = 1;
                        break;
                    }
                }
            }
        }
        eventCounter++;
    }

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

    public final void loadCatalogData() {
        byte[] res;
        res = loadResourceBytes("/data/mapmon.dat");
        readPos = 0;
        readByteMatrix(res);
        catalogData = readByteMatrix(res);
    }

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
        spareA = catalogOrder[pageOffset];

        for(ii = 0; ii < pageSize && (k = cursorCol * pageSize + ii) < catalogSize; ii++) {
            int cardW = 88;
            if(ii == cursorRow) {
                drawSprite(87, 64, 63, 58 + 26 * ii, 0);
                screenGraphics.setColor(0xffffc5);
            } else {
                drawFrameEdge(19, 58 + 26 * ii - 20 / 2, cardW, 20);
                screenGraphics.setColor(11771248);
            }
            drawStringAt(screenGraphics, discovered[catalogOrder[k]] == 0 ? "未知" : catalogNames[catalogOrder[k]], 63,
                    58 + ii * 26 - 8 - 1, 17);
        }
        screenGraphics.setColor(0xffffc5);

        int state = 0;
        if(discovered[spareA] == 1) {
            drawStringAt(screenGraphics, "编号：" + (pageOffset + 1), 127, 90, 20);
            drawStringAt(screenGraphics, "属性：" + szElement[Creature.elementTypes[spareA] % 10], 127, 110, 20);
            drawStringAt(screenGraphics, "技能：", 127, 130, 20);
            for(k = 0; k < Creature.skillIds[spareA].length; k++) {
                drawStringAt(screenGraphics, getClassName(Creature.skillIds[spareA][k]), 127, 90 + (k + 3) * 20, 20);
            }
            drawCharacterIcon(spareA, 127, 47, true);

        } else
            drawStringAt(screenGraphics, "尚未发现", 127, 90, 20);
        screenGraphics.setColor(0xffffc5);
        drawStringAt(screenGraphics, (pageOffset + 1) + "/" + catalogSize, 63, 320 - 37 - 6, 33);
        drawPagingInfo();
    }

    public final void updateCatalog() {
        moveCursor(hintIndex, pageSize, 17, 1, 0);
        if(cursorCol * pageSize + cursorRow >= catalogSize) {
            cursorRow = (byte)(catalogSize % pageSize - 1);
            return;
        } else if(confirmPressed()) {
            if(discovered[spareA] == 0) {
                selectedIndex = 1;
                buildCatalogIndex(spareA);
            }

        }

        else if(keyState == -7) {
            leaveCatalog();
            closeShop();
        }
    }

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
        spareA = 0;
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
                        layoutText(storyLines[positionPairs[scriptIndex][1]], textY - 35 - 44, 0);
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
                    activeCreature.kind = 1;
                    subState = 1;
                    switch (positionPairs[scriptIndex][1]) {
                        case 0 :
                            activeCreature.attrMain = 0;
                            activeCreature.attrSub = 1;
                            break;
                        case 1 :
                            activeCreature.attrMain = 2;
                            activeCreature.attrSub = 0;
                            break;
                        case 2 :
                            activeCreature.attrMain = 1;
                            activeCreature.attrSub = 1;
                            break;
                    }
                    executeAction();
                    onKeyPressed(53);
                    onKeyPressed(53);
                    advanceScript();
                    break;
                case 3 :
                    if(scriptPhase == 0) {
                        optionFrame = 3;
                        fightPhase = 2;
                        showPopup(storyLines[positionPairs[scriptIndex][1]]);
                        scriptPhase = 1;

                    } else {
                        if(optionFrame != 0) {
                            drawOptionList();
                        }
                        if(optionFrame == 0) {
                            fightPhase = 0;
                            advanceScript();
                        }
                    }
                    break;
            }
        } while (battleStage == 1);
    }

    public final void advanceScript() {
        battleStage = 1;
        scriptPhase = 0;
        scriptIndex++;
    }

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
        drawTextPage(iconX, bottom - 52 + 5, 2);
    }

    private void scrollDownList() {
        if(confirmPressed() == true) {
            if(linePos + 2 >= lineCommands.length) {
                message = null;
                clearTextLines();
            } else
                linePos += 2;
            clearInputFlags();
        }
    }

    private void scrollUpList() {
        if(confirmPressed() == true) {
            scrollX = -1;
            clearAltTextLines();
            optionFrame = 0;
            clearInputFlags();
        }
    }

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
