import javax.microedition.lcdui.Image;

public final class BattleScreen extends GameView {

    public static final byte PHASE_BATTLE_TURN = 1;
    private static final byte PHASE_BATTLE_END = 40;
    private static final byte PHASE_ANIM_RETURN = 46;

    public static final byte ATK_AUTO = 0;
    public MainCanvas canvas;
    public ForumArenaScreen battleScene;

    public byte phase = PHASE_BATTLE_TURN;
    public byte actionKey;
    public byte battleMode;
    public int panelX;
    public short actionDelay;
    public byte cursorState;
    public byte[][] skillTable;

    public final byte[] attrIds = {18, 19, 20, 21};
    public final byte[][] attrBonuses = {{7, 9}, {3, 5}, {4, 6}, {5, 6}};

    public final String[] attributeNames2 = {"强壮", "悟性", "健康", "敏捷"};   //四则能力名称
    public int expGain = 0;
    private byte exitOption;
    public byte attackMode = ATK_AUTO;
    public byte actionCost;
    public byte lastCaptured = -1;
    public byte charge;

    private byte activeIndex;
    public byte energy;
    public byte focusRow = 0;
    public int moraleChange = 0;

    public Creature[] party;   //我方所有单位
    public Creature[] enemies;    //敌方所有单位
    public BattleSprite[] effects2;
    private BattleSprite[] enemySprites;
    private BattleSprite[] dialogZones = new BattleSprite[3];
    public Creature activeCreature;  //当前行动的单位
    public Creature[] reserveUnits;
    private byte cachedSprite = -1;
    public byte menuCursor;
    private Image[] effectImages = new Image[3];
    public Image backdrop;
    private byte animState = 0;
    public static byte[][][] animFrames;
    public int eventCounter = 0;
    public int actionId = 0, actionParam = 0;
    public byte autoBattle;
    public ShopMenu bonuses;

    private void chooseAction() {
        activeCreature.targetIndex = findUnitIndex(activeCreature.side, 0, activeCreature.targetMode);
        activeCreature.phase = 1;

        byte[] x;
        if ((x = activeCreature.getSkillCommands())[0] != -1) {
            if (chance(55)) {
                for (byte i = 0; i < enemies.length; i++) {
                    if (enemies[i].turnState == 12) {
                        activeCreature.actionChoice = x[0];
                        setDirection(activeCreature);
                        activeCreature.targetIndex = (short)(enemies[i].spriteId);
                        return;
                    }
                }
            }
        }
        if (x[1] != -1) {
            if (chance(66)) {
                for (byte i = 0; i < enemies.length; i++) {
                    if (enemies[i].isAlive() && enemies[i].stats[10] < enemies[i].stats[11] / 4) {
                        activeCreature.actionChoice = x[1];
                        setDirection(activeCreature);
                        activeCreature.targetIndex = (short)(enemies[i].spriteId);
                        return;
                    }
                }
            }
        }
        if (x[2] != -1) {
            if (chance(66)) {
                for (byte i = 0; i < enemies.length; i++) {
                    if (enemies[i].isAlive() && enemies[i].stats[10] < enemies[i].stats[11] * 4 / 5 && !enemies[i].isTrapped()) {
                        activeCreature.actionChoice = x[2];
                        setDirection(activeCreature);
                        activeCreature.targetIndex = (short)(enemies[i].spriteId);
                        return;
                    }
                }
            }
        }
        if (x[3] != -1) {
            if (chance(66)) {
                clearUnitAction(activeCreature);
                activeCreature.actionChoice = x[3];
                return;
            }
        }
        if (x[4] != -1) {
            for (byte i = 0; i < party.length; i++) {
                if (party[i].isAlive() && !party[i].isDefeated()) {
                    activeCreature.actionChoice = x[4];
                    setDirection(activeCreature);
                    activeCreature.targetIndex = (short)(party[i].spriteId);
                    return;
                }
            }
        }
        clearUnitAction(activeCreature);
        activeCreature.phase = 0;

    }

    private void markTargetsInRange() {
        int i = 0;
        int dirCode;

        // a range of 10 covers every unit
        if ((Math.abs(dirCode = getMoveDirection(activeCreature))) == 10) {
            activeCreature.active = true;
            return;
        }
        int n = activeCreature.targetIndex;
        while (i < Math.abs(dirCode)) {
            if ((n = findUnitIndex(activeCreature.side, n, activeCreature.targetMode)) == -1) {
                return;
            }
            getUnitByIndex(activeCreature.side, n).active = true;
            i++;
            n++;
        }
    }

    public final void beginTurn() {
        // Set action parameter and unit animation
        switch (activeCreature.phase) {
            case 0:
                if (activeCreature.name.equals(Resources.tipTexts[0])) {
                    actionId = 19;
                } else if (activeCreature.name.equals(Resources.tipTexts[1])) {
                    actionId = 20;
                } else {
                    actionId = 21;
                }
                activeCreature.setFacing(1);
                actionParam = 0;
                break;
            case 1:
                actionId = activeCreature.actionType();
                actionParam = activeCreature.actionParam();
                activeCreature.setFacing(2);
                break;
            case 2:
                activeCreature.setFacing(2);
                actionId = 10;
                break;
            case 3:
                actionId = 19;
                activeCreature.turnState = 7;
                break;
        }
        for (int i = 0; i < effects2.length; i++) {
            effects2[i].spriteIndex = -1;
        }
        eventCounter = 0;
    }

    private void checkBattleEnd() {
        setTurnState(0);
        actionDelay = 0;
        int i = 0;
        for (int j = 0; j < party.length; ++j) {
            if (party[j].turnState == 12) {
                menuCursor = 0;
            }
            if ((party[j].turnState == 12) || (party[j].turnState == -1)) {
                ++i;
            }
        }
        if (i >= party.length) {
            phase = PHASE_BATTLE_END;
            canvas.textLines = null;
            actionDelay = 0;
            if (actionKey != -127) {
                bonuses.selectGroup(ShopMenu.ITEM_PACK_A);
            }
            return;
        }
        int j = 0;
        for (int k = 0; k < enemies.length; ++k) {
            if ((enemies[k].turnState == 12) || (enemies[k].turnState == -1)) {
                ++j;
            }
        }
        if (j >= enemies.length) {
            this.finishBattle(-15);
            if (actionKey == -127) {
                battleScene.rewardCoins = (short) (battleScene.levelForScore(battleScene.challenger.score) * 10 + 100);
            }
            exitOption = 1;
            return;
        }
        advanceTurn(activeIndex);
    }

    // =======================================================
    // 单位信息和状态变化相关的函数
    // =======================================================

    public final void adjustMorale(int n, int j) {
        if (j == 1) {
            moraleChange += n;
            return;
        }
        moraleChange -= n;
    }

    private void applyStatusEffect(int buffType, Creature target, int v, int cycleRate, int dstType) {

        if ((dstType == 1) && (canCapture(target)) && ((buffType != 13) || (buffType != 12))) {
            applyValueChange(target, -1, 6);
            return;
        }
        if ((dstType == 1) && (target.getSlot(0) != null)) {
            applyValueChange(target, -1, 6);
            return;
        }
        if ((target.statusLevel == 0) && (buffType == 9) && (matchesFusionRecord(target, 27))) {
            showMessage("免疫混乱效果", 1);
            applyValueChange(target, -1, 6);
            return;
        }
        target.applyEffect(buffType, v, cycleRate, dstType);

        switch (buffType) {
            case 8:  //魔封
                if (target.statusLevel == 0) {
                    showMessage(new StringBuffer().append(target.name).append("\u88ab#2\u9b54\u5c01#0\u4e86").toString(), 1);
                }
                break;
            case 9:  //混乱
                if (target.statusLevel == 0) {
                    showMessage(new StringBuffer().append(target.name).append("\u88ab#2\u6df7\u4e71#0\u4e86").toString(), 1);
                }
                break;
            case 14:
                target.statBonus[6] += cycleRate;
                target.refreshStats();
                break;
            case 15:
                target.statBonus[4] += cycleRate;
                break;
            case 16:
                target.statBonus[5] += cycleRate;
                break;
        }
    }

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

    private void applyBuffEffect(Creature creature, short[] state) {
        if (state[0] <= 0) {
            return;
        }
        switch (state[6]) {
            case 12:
                ++energy;
                creature.adjustY(state[5]);
                applyValueChange(activeCreature, state[5], 2);
                break;
            case 13:
                ++energy;
                creature.adjustX(state[5]);
                applyValueChange(activeCreature, state[5], (state[5] > 0 ? 3 : 1));
                break;
        }
        state[4]--;  //减轮数
        if (state[4] <= 0) { //轮数用完，状态效果失效
            creature.removeEffect(state);
        }
    }

    private void processTurnActions() {
        blackoutTimer = -1;
        shakeTimer = -1;
        flashTimer = -1;
        if (activeCreature.phase == 1) {
            activeCreature.adjustY(calcMoveCost(activeCreature));
        }
        int dmgValue = 0;
        for (int i = 0; i < reserveUnits.length; ++i) {
            Creature unit = reserveUnits[i];
            if ((unit.turnState != 9) && (unit.turnState != 10) && (unit.turnState != 7)) {
                continue;
            }

            switch (activeCreature.phase) {
                case 0:
                    applyBattleItem(activeCreature, unit);
                    break;
                case 1:
                    switch (activeCreature.actionType()) {
                        case 1:
                            dmgValue = percentOf(unit.stats[11], getAbsValue(activeCreature));
                            applyValueChange(unit, dmgValue, 3);
                            unit.pendingMove += dmgValue;
                            break;
                        case 3:
                            applyStatusEffect(15, unit, getSkillRange(activeCreature), getAbsValue(activeCreature), 0);
                            break;
                        case 5:
                            dmgValue = (short) percentOf(unit.stats[11], getAbsValue(activeCreature));
                            applyValueChange(unit, dmgValue, 3);
                            unit.pendingMove += dmgValue;
                            break;
                        case 6:
                            if (unit.stats[10] == 0) {
                                resetUnitState(unit);
                                unit.stats[10] = (short) percentOf(unit.stats[11], getAbsValue(activeCreature));
                            }
                            break;
                        case 7: {
                            dmgValue = -percentOf(getDistance(activeCreature, unit), getAbsValue(activeCreature));
                            applyStatusEffect(13, unit, getSkillRange(activeCreature), dmgValue, 1);
                        }
                        break;
                        case 8:
                            applyStatusEffect(10, unit, getSkillRange(activeCreature), dmgValue, 1);
                            break;
                        case 10:
                            dmgValue = percentOf(unit.stats[11], getAbsValue(activeCreature));
                            applyValueChange(unit, dmgValue, 3);
                            unit.pendingMove += dmgValue;
                            break;
                        case 11:
                            applyStatusEffect(9, unit, getSkillRange(activeCreature), 0, 1);
                            break;
                        case 12:
                            applyStatusEffect(0, unit, 3, 0, 0);
                            break;
                        case 13: {
                            dmgValue = -percentOf(getDistance(activeCreature, unit), getAbsValue(activeCreature));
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
                            dmgValue = -percentOf(getDistance(activeCreature, unit), getAbsValue(activeCreature));
                            applyStatusEffect(13, unit, 3, dmgValue, 1);
                        }
                        break;
                    }
                    break;
                case 2:
                    applySkillEffect(activeCreature.pendingAction, unit, true);
                    activeCreature.pendingAction = -1;
                    break;
            }

            if (activeCreature != reserveUnits[i]) {
                // a third party member of kind 1 takes over up to half of the pushback
                if ((party[2] != null) && (party[2].kind == 1) && (unit.getSlot(10) != null) && (party[2].stats[10] > 1) && (unit.pendingMove < 0)) {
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
        if (autoBattle == 1) {
            party[1].finishAction();
        }
    }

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

    private void resetUnitState(Creature creature) {
        creature.resetState();
        if (phase != PHASE_ANIM_RETURN) {
            creature.setFacing(0);
            clearUnitAction(creature);
        }
    }

    private void setAllStates(int s) {
        setEnemyState(s);
        setPartyState(s);
    }

    private void setAllActive(boolean isActive) {
        setEnemiesActive(isActive);
        setPartyActive(isActive);
    }

    private void setEnemiesActive(boolean isActive) {
        for (int i = 0; i < enemies.length; ++i) {
            if (enemies[i].turnState != -1) {
                enemies[i].active = isActive;
            }
        }
    }

    private void resetTurnValues() {
        for (int i = 0; i < party.length; ++i) {
            if (party[i].turnState != -1) {
                party[i].pendingMove = 0;
                party[i].pendingParam = 0;
            }
        }
        for (int i = 0; i < enemies.length; ++i) {
            if (enemies[i].turnState != -1) {
                enemies[i].pendingMove = 0;
                enemies[i].pendingParam = 0;
            }
        }
    }

    private void setPartyActive(boolean isActive) {
        for (int i = 0; i < party.length; ++i) {
            if (party[i].turnState != -1) {
                party[i].active = isActive;
            }
        }
    }

    private void rebuildTurnOrder() {
        int count = 0;
        for (int i = 0; i < party.length; ++i) {
            if (party[i].active) {
                ++count;
            }
        }
        for (int i = 0; i < enemies.length; ++i) {
            if (enemies[i].active) {
                ++count;
            }
        }

        reserveUnits = new Creature[count];
        int n = 0;
        for (int i = 0; i < party.length; ++i) {
            if (party[i].active) {
                reserveUnits[n++] = party[i];
            }
        }
        for (int i = 0; i < enemies.length; ++i) {
            if (enemies[i].active) {
                reserveUnits[n++] = enemies[i];
            }
        }
    }

    private void setTurnState(int x) {
        for (int i = 0; i < reserveUnits.length; ++i) {
            if (x == 9) {
                if (reserveUnits[i].isAlive()) {
                    if (reserveUnits[i].phase == 3) {
                        reserveUnits[i].turnState = 7;
                    } else {
                        reserveUnits[i].turnState = 9;
                    }
                }
            } else if (x == 10) {
                if (reserveUnits[i].turnState != -1) {
                    reserveUnits[i].turnState = 10;
                }
            } else if (x == 0) {
                // units without HP left are marked 12
                if (reserveUnits[i].turnState != -1) {
                    if (reserveUnits[i].stats[10] <= 0) {
                        reserveUnits[i].turnState = 12;
                    } else {
                        reserveUnits[i].turnState = 0;
                    }
                }
            } else {
                reserveUnits[i].turnState = (byte) x;
            }
        }
    }

    private void setEnemyState(int x) {
        for (int i = 0; i < enemies.length; ++i) {
            if (enemies[i].isAlive()) {
                enemies[i].turnState = (byte) x;
            }
        }
    }

    private void setPartyState(int x) {
        for (int i = 0; i < party.length; ++i) {
            if (party[i].isAlive()) {
                party[i].turnState = (byte) x;
            }
        }
    }

    // =======================================================
    // 计算位置或索引的函数
    // =======================================================
    public final Creature resolveUnit(Creature creature) {
        return (creature.side == 1 ? party : enemies)[creature.targetIndex];
    }

    private short findUnitIndex(int side, int start, int targetMode) {
        Creature[] group = (side == 1 ? party : enemies);  //判斷某個單位是否是我方還是敵方
        for (short i = (short) start; i < group.length; ++i) {
            switch (targetMode) {
                case 0:
                    if (group[i].turnState != -1) {
                        return i;
                    }
                    continue;
                case 1:
                    if (group[i].isAlive()) {
                        return i;
                    }
                    continue;
                case 2:
                    if (group[i].turnState == 12) {
                        return i;
                    }
                    continue;
            }
        }
        return -1;
    }

    private short findUnitIndexBackward(int side, int start, int targetMode) {
        Creature[] group = (side == 1 ? party : enemies);
        for (short i = (short) start; i >= 0; --i) {
            switch (targetMode) {
                case 0:
                    if (group[i].turnState != -1) {
                        return i;
                    }
                    continue;
                case 1:
                    if (group[i].isAlive()) {
                        return i;
                    }
                    continue;
                case 2:
                    if (group[i].turnState == 12) {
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

    public final void loadCharacterSprite(int spriteId) {
        if (Resources.images[spriteId] != null) {
            return;	//如果已經加載過，則直接返回去，不繼續執行了
        }
        byte[] binData = loadResourceBytes(new StringBuffer().append(Resources.imagePaths[spriteId - 70]).append(".data").toString());
        readPos = 0;
        Resources.maskFrames[spriteId] = readShortMatrixVar(binData);
        Resources.mapLayers[spriteId] = readShortCubeVar(binData);
        Resources.mapData[spriteId] = readShortCubeVar(binData);
        Resources.images[spriteId] = canvas.loadImage(new StringBuffer().append(Resources.imagePaths[spriteId - 70]).append(".png").toString());
    }

    public final void loadUnitSprite(int spriteId) {
        if (Resources.images[spriteId] != null) {
            return;
        }
        int i = 0;
        if ((spriteId >= 19) && (spriteId != 35) && (spriteId != 36)) {
            byte[] binData = loadResourceBytes(new StringBuffer().append(Resources.battlePathPrefix).append(spriteId - 19).append(".data").toString());
            readPos = 0;
            Resources.maskFrames[spriteId] = readShortMatrixVar(binData);
            Resources.mapLayers[spriteId] = readShortCubeVar(binData);
            Resources.mapData[spriteId] = readShortCubeVar(binData);
            Resources.images[spriteId] = canvas.loadImage(new StringBuffer().append(Resources.battlePathPrefix).append(spriteId - 19).append(".png").toString());
            Resources.images[spriteId] = Resources.images[spriteId];
            Resources.maskFrames[spriteId] = Resources.maskFrames[spriteId];
            Resources.mapLayers[spriteId] = Resources.mapLayers[spriteId];
            for (int j = 0; j < 6; ++j) {
                Resources.mapData[spriteId][j] = Resources.mapData[spriteId][j + 6];
            }
            return;
        } else {
            byte[] binData = loadResourceBytes(new StringBuffer().append(Resources.battlePathPrefix).append(spriteId).append(".data").toString());
            readPos = 0;
            Resources.maskFrames[spriteId] = readShortMatrixVar(binData);
            Resources.mapLayers[spriteId] = readShortCubeVar(binData);
            Resources.mapData[spriteId] = readShortCubeVar(binData);
            Resources.images[spriteId] = canvas.loadImage(new StringBuffer().append(Resources.battlePathPrefix).append(spriteId).append(".png").toString());
        }
    }

    public final void loadEffectSprite(int effectId) {
        if (Resources.actionImages[effectId] != null) {
            return;
        }
        byte[] binData = loadResourceBytes(new StringBuffer().append(Resources.npcPathPrefix).append(effectId).append(".data").toString());
        readPos = 0;
        Resources.actionFrames[effectId] = readShortMatrixVar(binData);
        Resources.actionLayers[effectId] = readShortCubeVar(binData);
        Resources.actionData[effectId] = readShortCubeVar(binData);
        Resources.actionImages[effectId] = canvas.loadImage(new StringBuffer().append(Resources.npcPathPrefix).append(effectId).append(".png").toString());
    }

    public final void loadEffectSpriteAt(int slotId, int effectId) {
        byte[] binData = loadResourceBytes(new StringBuffer().append(Resources.npcPathPrefix).append(effectId).append(".data").toString());
        readPos = 0;
        Resources.actionFrames[slotId] = readShortMatrixVar(binData);
        Resources.actionLayers[slotId] = readShortCubeVar(binData);
        Resources.actionData[slotId] = readShortCubeVar(binData);
        Resources.actionImages[slotId] = canvas.loadImage(new StringBuffer().append(Resources.npcPathPrefix).append(effectId).append(".png").toString());
    }

    public final void loadAltEffectSprite(int effectId) {
        if (Resources.actionImages[effectId] != null) {
            return;
        }
        byte[] binData = loadResourceBytes(new StringBuffer().append(Resources.battlePathPrefix).append(effectId - 80).append(".data").toString());
        readPos = 0;
        Resources.actionFrames[effectId] = readShortMatrixVar(binData);
        Resources.actionLayers[effectId] = readShortCubeVar(binData);
        Resources.actionData[effectId] = readShortCubeVar(binData);
        Resources.actionImages[effectId] = canvas.loadImage(new StringBuffer().append(Resources.battlePathPrefix).append(effectId - 80).append(".png").toString());
    }

    public final void unloadSprite(int spriteId) {
        if (Resources.images[spriteId] != null) {
            Resources.images[spriteId] = null;
            Resources.maskFrames[spriteId] = (short[][]) null;
            Resources.mapLayers[spriteId] = (short[][][]) null;
            Resources.mapData[spriteId] = (short[][][]) null;
        }
    }

    public final void unloadEffectSprite(int effectId) {
        if (Resources.actionImages[effectId] != null) {
            Resources.actionFrames[effectId] = (short[][]) null;
            Resources.actionLayers[effectId] = (short[][][]) null;
            Resources.actionData[effectId] = (short[][][]) null;
            Resources.actionImages[effectId] = null;
        }
    }

    public final void unloadAllEffects() {
        for (byte i = 0; i < 100;  ++i) {
            unloadEffectSprite(i);
        }
        for (byte i = 101; i < 127;  ++i) {
            unloadEffectSprite(i);
        }
    }

    //有关画动画的函数
    public final void drawSprite(int spriteId, int frameIndex, int x, int y, int num) {
        this.drawSprite(this.screenGraphics, Resources.images[spriteId], Resources.maskFrames[spriteId], Resources.mapLayers[spriteId], frameIndex, x, y, num);
    }

    public final void drawSelectionBox(int x, int y, int width, int height) {
        canvas.drawPanel(x, y, width, height);
        drawSprite(87, 30, x, y, 0);
        drawSprite(87, 31, x + width, y, 0);
        drawSprite(87, 32, x, y + height, 0);
        drawSprite(87, 33, x + width, y + height, 0);
    }

    private void loadBattleAssets() {
        for (int i = 0; i < skillTable.length; i++) {
            loadUnitSprite(skillTable[i][0]);
        }
        for (int i = 0; i < party.length; ++i) {
            if ((party[i] != null) && (party[i].kind == 1)) {
                loadUnitSprite(party[i].monsterId);
            }
        }
        loadCharacterSprite(88);
        loadCharacterSprite(89);
        loadCharacterSprite(90);
        loadCharacterSprite(91);
        loadCharacterSprite(71);
        loadCharacterSprite(72);
        refreshBattleAssets();
    }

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
            loadEffectImage(spriteId - 35);
            byte[][] n = {{32, 34}, {27, 30}};
            directGraphics.drawImage(effectImages[spriteId - 35], x - n[spriteId - 35][0], y - n[spriteId - 35][1], 20, 8192);
        } else {
            loadUnitSprite(spriteId);
            drawSprite(spriteId, Resources.mapData[spriteId][0][0][0], x + Resources.chestTable[spriteId][0] + 40, y - Resources.chestTable[spriteId][1], 1);
        }
        resetClip();
    }

    public final void initEffectSlots() {
        loadCharacterSprite(87);
        for (int i = 0; i < 3; ++i) {
            dialogZones[i] = new BattleSprite();
            dialogZones[i].setup(87, i, 0, 0, 0);
        }
        loadNumberImages();
    }

}
