import javax.microedition.lcdui.Image;

public final class BattleScreen extends GameView {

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

    private void rotateRing() {
        int size = graphTable.length;
        if (keyState == -3) {
            for (byte i = (byte) (size - 1); i > -1; i--) {
                ringOffsets[i][0] = (short) (graphTable[i][0] - 3 * graphTable[i - 1 < 0 ? size - 1 : i - 1][0] / 4);
                ringOffsets[i][1] = (short) (graphTable[i][1] - 3 * graphTable[i - 1 < 0 ? size - 1 : i - 1][1] / 4);
            }
            animState = -4;
            activeCreature.ringIndex--;
            if (activeCreature.ringIndex < 0) {
                activeCreature.ringIndex = (byte) (size - 1);
            }
            animIndex = activeCreature.ringIndex;
        } else if (keyState == -4) {
            for (byte i = (byte) (size - 1); i > -1; i--) {
                ringOffsets[i][0] = (short) (graphTable[i][0] - 3 * graphTable[i + 1 > size - 1 ? 0
                        : i + 1][0] / 4);
                ringOffsets[i][1] = (short) (graphTable[i][1] - 3 * graphTable[i + 1 > size - 1 ? 0
                        : i + 1][1] / 4);
            }
            animState = -4;
            activeCreature.ringIndex++;
            if (activeCreature.ringIndex > size - 1) {
                activeCreature.ringIndex = 0;
            }
            animIndex = activeCreature.ringIndex;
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

    public final void applyAttribute(Creature unit, int reset, int amount, boolean setValue) {
        amount = amount + percentOf(unit.attributes[11], reset);
        if (setValue) {
            unit.changeLife(amount);
            equipSkill(unit, amount, (byte) 3);
        } else {
            unit.restoreLife(amount);
        }
    }

    public final void applyHpBonus(Creature unit, int reset, int amount, boolean setValue) {
        amount = amount + percentOf(unit.attributes[9], reset);
        if (setValue) {
            unit.changeMana(amount);
            equipSkill(unit, amount, (byte) 2);
        } else {
            unit.restoreMana(amount);
        }
    }

    public final void drawFusionSlots(boolean active, int y, int imgY, int yPad, int slot, int col) {
        drawFighterSlot(active, y, imgY, yPad, slot, col);
        int textY = 19 + y * col;
        int startX = 138;

        // each row: current value, maximum value
        int[][] stats = {
            {
                party[slot].attributes[10], party[slot].attributes[11]
            },
            {
                party[slot].attributes[8], party[slot].attributes[9]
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

    private void drawBeastList() {
        drawPanel(false, 0, 0, 240, 320);

        Creature creature;

        for (byte i = 0; i < partySize; i++) {
            creature = party[partyOrder[i]];
            drawFusionSlots((i + partySize - selectedIndex) % partySize < targetCount, 50, 8, 10, partyOrder[i], i);
            drawOutlinedText(1, creature.name, 59, 15 + i * 50, 20);
            drawOutlinedText(1, getTitle(creature), 59, 35 + i * 50, 20);
            drawNumber(creature.attributes[17], 79, 38 + i * 50, 0, 2);
            drawOutlinedText(0, "级", 102, 35 + i * 50, 20);
            creature.tickAnimation();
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
        drawPaging();
        drawPagingInfo();
    }

    private void handleSkillInput() {
        if (cursorMode == 0)
            if (confirmPressed()) {
                if (subState2 == 25) {
                    if (canUseItem(currentSlot()[0], party[partyOrder[selectedIndex % partySize]])) {
                        applySkillEffect(currentSlot()[0], party[partyOrder[selectedIndex % partySize]], false);
                        currentSlot()[1] -= 1;
                        cursorMode = 1;
                    }
                }
                else if (subState2 == 35) {
                    if (activeBeast.attributes[8] < -calcMoveCost(activeBeast)) {
                        showMessage("法力值不够", 0);
                        return;
                    }

                    byte status = activeBeast.selectedSkill();
                    byte flag = 0;

                    for (int i = selectedIndex; i < selectedIndex + targetCount; i++) {
                        flag += checkItemTarget(status, party[partyOrder[i % partySize]]);
                    }

                    if (targetCount == 1) {
                        switch (flag) {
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
                    return;
                }

            }
            else if (cancelPressed()) {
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

    public final void initPartySelection() {
        partySize = 0;
        for (byte i = 0; i < party.length; i++) {
            if (party[i].monsterId != -1 && party[i].inBattle == 1) {
                partyOrder[partySize++] = i;
            }
            party[i].cachedFrames = null;
            party[i].cachedEffects = null;
        }
        selectedIndex = 0;
        cursorMode = 0;
        subState2 = phase;
        targetCount = 1;
        if (subState2 == 35) {
            // skill 5 acts on three party members at once
            if (activeBeast.selectedSkill() == 5) {
                targetCount = 3;
            }
        }
        phase = 46;
    }

    public final byte checkSkillTarget(int required, Creature unit) {
        if (required >= 0 && required <= 2) {
            if (unit.isLifeFull()) {
                return 1;
            }
            if (unit.isDead())
                return 2;
            return 0;
        }

        if (required >= 3 && required <= 5) {
            if (unit.isManaFull()) {
                return 1;
            }
            if (unit.isDead())
                return 2;
            return 0;
        }

        if (required == 6) {
            if (unit.isLifeFull() && unit.isManaFull()) {
                return 1;
            }
            if (unit.isDead())
                return 2;
            return 0;
        }

        if (required >= 7 && required <= 8) {
            if (unit.isStatusNormal())
                return 1;
            return 0;
        }

        if (required == 9) {
            if (unit.itemUsable == 0) {
                return 2;
            }
            return 0;
        }

        if (required >= 31 && required <= 34) {
            return 2;
        }

        return 0;
    }

    public final boolean canUseItem(int required, Creature unit) {
        byte result;
        if ((result = checkSkillTarget(required, unit)) == 1) {
            showMessage("无须使用！", 0);
            return false;
        }

        if (result == 2) {
            showMessage("无法使用！", 0);
            return false;
        }
        return true;
    }

    public final byte checkItemTarget(int required, Creature unit) {
        if (required == 10 || required == 1 || required == 5) {
            if (unit.isLifeFull())
                return 1;
            if (unit.isDead()) {
                return 2;
            }
            return 0;
        }

        if (required == 6) {
            if (unit.isStatusNormal())
                return 1;
            return 0;
        }

        return 0;
    }

    public final void applyItemEffect(Creature source, Creature target) {
        int value = 0;
        switch (source.selectedSkill()) {
        case 6:
            resetUnitState(target);
            applyAttribute(target, 0, (short) percentOf(target.attributes[11], getAbsValue(source)), false);
            break;

        case 1:
            applyAttribute(target, value, percentOf(target.attributes[11], getAbsValue(source)), false);
            break;

        case 10:
            applyAttribute(target, value, percentOf(target.attributes[11], getAbsValue(source)), false);
            break;

        case 5:
            if (target.attributes[10] > 0)
                applyAttribute(target, 0, (short) percentOf(target.attributes[11], getAbsValue(source)), false);
            break;

        default:
            break;
        }
        source.changeMana(calcMoveCost(source));
    }

    public final void resetFusion() {
        buildStatPositions();
        loadAllMonsters();
        initImages();
        phase = subState2;
        cursorMode = 0;
        selectedIndex = -1;
        layoutMode = 1;
        if (phase == 35) {
            pendingAction = 0;
        }
    }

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
        drawScrollArrows(58, 158, 120, cursorRow > 0, cursorRow < petCount - 1);

        byte y = 0;
        byte startIndex = pageOffset;

        while (startIndex < petCount && y <= 8) {
            if(startIndex == cursorRow){
                drawSprite(87, 29, 8, 45 + y * 24, 0);
            }
            if (beasts[startIndex] != null) {
                screenGraphics.setColor(elementColors[beasts[startIndex].attributes[13]]);
                drawStringAt(screenGraphics, new StringBuffer().append(startIndex + 1).append(" ")
                        .append(beasts[startIndex].name).toString(), 58, 38 + y * 24,
                        17);
            }
            startIndex++;
            y++;
        }

        drawCharacterIcon(beasts[cursorRow].portrait, 113, 3, true);
        screenGraphics.setColor(0xffffc5);
        drawStringAt(screenGraphics, getTitle(beasts[cursorRow]), 184, 10, 17);
        drawStringAt(screenGraphics, new StringBuffer().append(beasts[cursorRow].attributes[17]).append("级").toString(), 184, 30, 17);
        drawStringAt(screenGraphics, new StringBuffer().append("寿命：").append(beasts[cursorRow].attributes[25]).toString(), 130, 52, 20);
        for (byte z = 0; z < attributeNames2.length; z++) {
            drawStringAt(screenGraphics, new StringBuffer().append(attributeNames2[z]).append("：").toString(), 130,
                         76 + z * 24, 20);
            drawStringAt(screenGraphics, String.valueOf(beasts[cursorRow].attributes[attributeIndices[z]]), 130 + cjkCharWidth * 3,
                         76 + z * 24, 20);
        }
        drawPaging();
        drawPagingInfo();
    }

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
                drawCharacterIcon(beasts[mainIndex].portrait, 26, 32 + 2, false);
                drawSelectedItem(2, 24, 32 + 18 + 70);
            }

            drawDivider(47, 56 + 32, 7,
                        7, 7);

            drawFusionInfo(subState, 0);
            break;

        case 4:
        {
            drawSprite(87, 42 + 3, 120, 160, 0);
            drawCharacterIcon(beasts[mainIndex].portrait, 26, 32 + 2, false);
            drawCharacterIcon(beasts[chosenIndex].portrait, 26, 121, false);

            short aheadX = 80;
            short afterX = 168;
            short shimmer = 227;

            panelY = 31;
            short iconY = 96;
            short lvY = (short) (panelY + 1 + iconY);
            if (images[1] == null) {
                images[1] = canvas.loadImage("/data/ui/up.png");
            }
            screenGraphics.setColor(0xffffc5);
            for (byte m = 0; m < attributeNames2.length; m++) {
                drawStringAt(screenGraphics, attributeNames2[m], aheadX, panelY + m * 24, 20);
                screenGraphics.drawImage(images[1], afterX, panelY + 1 + m * 24, 20);
                drawNumber(beasts[mainIndex].attributes[attributeIndices[m]], afterX - 3, panelY + 2 + m * 24, 1, 2);
                drawNumber(activeFighter.attributes[attributeIndices[m]], shimmer, panelY + 2 + m * 24, 1, 1);
            }

            drawStringAt(screenGraphics, "寿命", aheadX, panelY + iconY, 20);
            directGraphics.drawImage(images[1], afterX, lvY, 20, 0x4000);

            // fusion costs the main beast 7 points of lifespan
            drawNumber(beasts[mainIndex].attributes[25], afterX - 3, lvY + 1, 1, 2);
            drawNumber(beasts[mainIndex].attributes[25] - 7, shimmer, lvY + 1, 1, 1);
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
            drawInheritPanel(false, true);
            drawUnitDetail(beasts[chosenIndex], cjkCharWidth, 208);
            break;

        case 6:
            drawInheritPanel(true, false);
            drawUnitDetail(activeFighter, cjkCharWidth, 208);
            break;

        case 7:
            drawInheritPanel(false, false);
            drawMultilinePopup(new StringBuffer()
                                    .append("是否完成这次融合？需要花费金币")
                                    .append(fusionCost(activeFighter)).toString());
            break;

        default:
            break;
        }
        drawPaging();
        drawPagingInfo();
    }

    private void handleFusionInput() {
        layoutMode = 1;

        switch (subState) {
        default:
            break;

        case 5:
            if (confirmPressed()) {
                if(beasts[chosenIndex].selectedSkill() < 0) {
                    return;
                }
                if (beasts[mainIndex].freeSkillSlots() == 0) {
                    layoutMode = 1;
                    subState++;
                    showMessage("请选择要替换的技能", 0);
                    return;
                }
                activeFighter.learnSkill(beasts[chosenIndex].selectedSkill(),
                                    beasts[chosenIndex].selectedSkillLevel());
                subState = 7;
            } else if (cancelPressed()) {
                subState--;
                confirmStage = 0;
            } else {
                moveCursor(beasts[chosenIndex]);
            }
            break;

        case 6:
            if (confirmPressed()) {
                if(activeFighter.selectedSkill() < 0) {
                    return;
                }
                int targ = activeFighter.skillCol + activeFighter.skillRow * 3;
                int src = beasts[chosenIndex].skillCol + beasts[chosenIndex].skillRow * 3;
                activeFighter.skills[0][targ] = beasts[chosenIndex].skills[0][src];
                activeFighter.skills[1][targ] = beasts[chosenIndex].skills[1][src];
                subState++;
            } else if (cancelPressed()) {
                subState--;
            } else {
                moveCursor(activeFighter);
            }
            break;

        case 7:
            if (confirmPressed())
                commitFusion();
            else
            if (cancelPressed()) {
                subState = 5;
                for (int k = 0; k < activeFighter.skills.length; k++)
                    System.arraycopy(beasts[mainIndex].skills[k], 0, activeFighter.skills[k], 0, activeFighter.skills[k].length);

            }
            break;

        case 4:
            if (confirmStage == 0) {
                if (confirmPressed()) {
                    if (beasts[chosenIndex].skillCount() > 0)
                        confirmStage++;
                    else
                        confirmStage = 2;
                } else
                if (cancelPressed())
                    subState--;
            }
            else
            if (confirmStage == 1) {
                if (confirmPressed()) {
                    layoutMode = 1;
                    subState++;
                    showMessage("请选择要继承的技能", 0);
                    layoutMode = 1;
                    confirmStage = 0;
                } else
                if (cancelPressed())
                    confirmStage++;
            }
            else if (confirmStage == 2) {
                if (confirmPressed())
                    commitFusion();
                else
                if (cancelPressed())
                    confirmStage = 0;
            }
            break;

        case 0:
            if (confirmPressed()) {
                subState++;
                pageOffset = 0;
                cursorRow = 0;
            } else
            if (cancelPressed()) {
                closeShop();
            }
            break;

        case 2:
            if (confirmPressed()) {
                subState++;
                pageOffset = 0;
                cursorRow = 0;
            } else
            if (cancelPressed())
                subState--;
            break;

        case 1:
        case 3:
            if (confirmPressed()) {
                if (subState == 1) {
                    if (petCount > 0) {
                        if (beasts[cursorRow].attributes[25] <= 7) {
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
                    if(beasts[chosenIndex].inBattle == 1){
                        showMessage("参战妖兽被融合后，请记得选择其他妖兽参战哦。", 0);
                    }
                    activeFighter = fusePets(beasts[mainIndex], beasts[chosenIndex]);
                    if(null == activeFighter){
                        return ;
                    }
                }
                subState++;
                confirmStage = 0;
            } else if (cancelPressed()) {
                subState--;
            } else {
                scrollCursor(petCount, 7);
            }
            break;
        }
    }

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

    private int fusionCost(Creature creature) {
        return (17 + creature.attributes[13]) * creature.attributes[17] + (creature.attributes[17] / 4 + 1) * (40 * creature.attributes[13] + 140);
    }

    private void removeBeast(int removeIndex) {
        beasts[removeIndex].inBattle = 0;

        beasts[removeIndex] = null;
        for (int i = removeIndex; i < petCount - 1; i++) {
            beasts[i] = beasts[i + 1];
        }
        beasts[petCount - 1] = null;
        petCount--;

        for (int k = 0; k < 3; k++) {
            party[k] = new Creature();
        }

        linkBagFighter();
        linkActiveFighters();

        if (phase == 35) {
            cyclePet(0, party);
        } else if (phase == 45) {
            cyclePet(0, beasts);
        }
    }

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

    public MainCanvas canvas;

    public byte phase = 1;

    public byte subState = 0;

    public byte subState2 = 0;

    public int panelY;

    public byte cursorState;

    public int gold = 0;

    public byte petCount;

    public byte[][] skillTable;

    public Creature activeBeast;

    public Creature beasts[];

    public String menuLabels[];

    public byte selectedIndex = -1;

    public short coordTable[][][];

    public short cameraY;

    public final byte attrIds[] = { 18, 19, 20, 21 };

    public final String attributeNames2[] = { "强壮", "悟性", "健康", "敏捷" };

    public final byte attributeIndices[] = {
        0, 1, 2, 3
    };

    private Image[] images = new Image[2];

    public byte aiPhase;

    public byte actionCost;

    public Creature party[];

    public Creature activeFighter;

    public Creature activeCreature;

    public byte focusIndex = 0;

    public byte drawTopBar;

    public byte alphaLimit = 63;

    private byte[][] graphTable = (byte[][])null;

    private short[][] ringOffsets = (short[][]) null;

    private byte animState = 0;

    private byte animIndex = 0;

    public byte mainIndex;

    public byte chosenIndex;

    public byte[] partyOrder = new byte[3];

    public byte partySize;

    public byte targetCount;

    public byte cursorMode;

    private byte confirmStage;

}
