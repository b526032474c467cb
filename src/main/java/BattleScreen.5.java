import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import javax.microedition.lcdui.Image;

public final class BattleScreen extends GameView {

    // ---- fields ----
    private short[] valueTable;
    public MainCanvas mc;
    public MapScene mapScene;
    public byte state = 1;
    public byte mainState = 0;
    public byte battleSta;
    public int panelPoX;
    public int panelPoY;
    public short scrollTick;
    public byte jobType;
    public int gold = 0;
    public Creature[] battleField;
    public byte thCount;
    public byte petCount;
    public byte[][] layoutData;
    public Creature[] monsters;
    public byte pageIndex;
    public String[] menuItems;
    public byte[][][] bagData;
    public byte[] seqNo;
    public byte menuIndex = -1;
    private String[] classNames;
    /** drop rows: {chance, itemId, maxCount} or {-1, itemId, itemId, ...} */
    private byte[][] itemTable;
    public short itemValue;
    public String[] textLines;
    public final byte[] typeV = {10, 19, 20, 26};
    public final String[] types = {"\u5f3a\u58ee", "\u609f\u6027", "\u5065\u5eb7", "\u654f\u6377"};
    public final byte[] vars = {0, 1, 2, 3};
    public final String[] dmgName = {"\u7269\u653b", "\u7269\u9632", "\u6cd5\u653b", "\u6cd5\u9632"};
    private Image[] imgs = new Image[2];
    /** loot gathered during the battle: {itemId, count} rows */
    public byte[][] loot;
    private byte levelUpDelay = 0;
    public StringBuffer sysLog;
    public byte openLevel = 0;
    public int mainType = 0;
    public boolean leveledUp = false;
    public boolean newMonsterFound = false;
    private byte endFlag;
    public byte augToPet = -1;
    public byte optionIndex = 0;
    public byte listTop;
    public byte listSize;
    public byte pickedSlot = -1;
    public byte slotCount;
    private boolean[] slotFlags;
    public byte viewMode;
    public byte scrollRow = 0;
    public Creature[] party;
    public Creature[] enemies;
    public Creature selectedCreature;
    public Creature activeCreature;
    public byte tabIndex = 0;
    public byte tabCount;
    public byte pageNo = 0;
    public byte pageTotal;
    public byte[] seenMonsters;
    public byte usrMode;
    public QuestState questState;

    // ---- loot helpers ----

    /**
     * Add an item to the loot list (coalescing same-id entries).
     */
    public final void addItem(int id, int count) {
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
        loot = new byte[8][2];
        for (byte k = 0; k < enemies.length; k++) {
            if (enemies[k].status == -1) continue;
            short bi = (short)enemies[k].index;
            if (itemTable[bi].length <= 0) continue;
            if (itemTable[bi][0] != -1) {
                if (chance(itemTable[bi][0])) {
                    if (itemTable[bi][2] == 1)
                        addItem(itemTable[bi][1], 1);
                    else
                        addItem(itemTable[bi][1], randomRange(1, itemTable[bi][2]));
                }
            } else {
                for (byte t = 1; t < itemTable[bi].length; t++)
                    addItem(itemTable[bi][t], 1);
            }
        }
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

    public final void showSps(int flag) {
        if (flag == 0) {
            battleField[1].hasCard = 0;
            party[0] = null;
            party[0] = new Creature();
            passSkill(battleField[1]);
        } else if (flag == 1) {
            party[1].hasCard = 0;
            party[1] = null;
            party[1] = new Creature();
            passSkill(battleField[0]);
        } else if (flag == 2) {
            party[0] = null;
            party[1] = null;
            party[0] = battleField[1];
            party[1] = battleField[0];
            battleField[0].hasCard = 1;
            battleField[1].hasCard = 1;
        }
        for (int i = 0; i < party.length; i++)
            if (party[i].status == 12) {
                party[i].status = 0;
                party[i].gate[10] = (short)(party[i].gate[11] / 2);
            }
    }

    public final void initFormation(int mode) {
        if (mode == 0) {
            usrMode = 1;
            battleField[0].setID(35, 40, 0, 1);
            byte ssu[][] = {{0, 1, 3, 2, 4, -1}, {2, 2, 2, 2, 2, 2}};
            battleField[0].attackSum = ssu;
        } else {
            usrMode = 0;
            battleField[0].setID(35, 1, 0, 1);
            battleField[1].setID(36, 3, 0, 1);
            byte ssu[][] = {{0, -1, -1, -1, -1, -1}, {0, 0, 0, 0, 0, 0}};
            byte ssu2[][] = {{9,7, -1, -1, -1, -1}, {0, 0, 0, 0, 0, 0}};
            battleField[0].attackSum = ssu;
            battleField[1].attackSum = ssu2;
        }
    }

    public final void saveData(int which) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            if (which == 0) {
                bos.write(petCount);
                for (int i = 0; i < petCount; i++)
                    writeCreature(bos, monsters[i]);
                byte[] tmp = new byte[1100];
                System.arraycopy(bos.toByteArray(), 0, tmp, 0, bos.toByteArray().length);
                mapOp(5, tmp, 2);
            } else {
                bos.write(2);
                for (int i = 0; i < 2; i++)
                    writeCreature(bos, battleField[i]);
                byte[] tmp = new byte[250];
                System.arraycopy(bos.toByteArray(), 0, tmp, 0, bos.toByteArray().length);
                mapOp(6, tmp, 2);
            }
        } catch (Exception e) {
        }
    }

    public final void loadData(int which) {
        if (party == null) {
            party = new Creature[3];
            for (int i = 0; i < 3; i++)
                party[i] = new Creature();
        }
        byte chr[] = mapOp(5 + which, null, 1);
        if (which == 0) {
            thCount = 5;
            monsters = new Creature[10];
            if (chr[0] == -1) {
                petCount = 0;
            } else {
                ByteArrayInputStream bis = new ByteArrayInputStream(chr);
                petCount = (byte)bis.read();
                for (int i = 0; i < petCount; i++) {
                    monsters[i] = new Creature();
                    readCreature(bis, monsters[i]);
                }
            }
            refreshMonster();
        } else {
            battleField = new Creature[2];
            if (chr[0] == -1) {
                byte[] vi = {1, 0};
                byte vis[] = {1, 2};
                for (byte i = 0; i < 2; i++) {
                    battleField[i] = new Creature();
                    battleField[i].setID(35 + i, vis[i], 0, 1);
                    battleField[i].creatureType = 0;
                    battleField[i].hasCard = vi[i];
                }
                battleField[0].setBasicProp();
                battleField[1].setBasicProp();
            } else {
                ByteArrayInputStream bis = new ByteArrayInputStream(chr);
                bis.read();
                for (int i = 0; i < 2; i++) {
                    battleField[i] = new Creature();
                    readCreature(bis, battleField[i]);
                }
            }
            initState();
        }
    }

    public final void initState() {
        if (battleField[0].hasCard == 1) party[1] = battleField[0];
        if (battleField[1].hasCard == 1) party[0] = battleField[1];
    }

    public final void refreshMonster() {
        for (byte i = 0; i < petCount; i++) {
            if (monsters[i].hasCard == 1) { party[2] = monsters[i]; return; }
        }
    }

    /**
     * Saves the bag table and the seen-monster flags to the record store.
     */
    private void saveMonsterTable() {
        int us = 0;
        int idx = 0;
        byte[] t = new byte[1200];
        for (int i = 0; i < bagData.length; i++) {
            t[idx++] = seqNo[i];
            int count = seqNo[i] * bagColumns;
            for (int j = 0; j < count; j++) {
                t[idx++] = (byte)bagData[i][j].length;
                for (byte k = 0; k < (byte)bagData[i][j].length; k++) {
                    t[idx++] = bagData[i][j][k];
                }
            }
        }
        mapOp(4, t, 2);
        mapOp(7, seenMonsters, 2);
    }

    private void loadMonsterTable() {
        byte[] chr = mapOp(4, null, 1);
        if (chr[0] == -1) {
            seqNo = new byte[]{2, 2, 2, 2};
            bagData = new byte[4][][];
            for (int i = 0; i < bagData.length; i++) {
                int aj = seqNo[i] * bagColumns;
                bagData[i] = new byte[aj][];
                for (byte j = 0; j < aj; j++) {
                    bagData[i][j] = new byte[2];
                }
            }
        } else {
            seqNo = new byte[4];
            bagData = new byte[4][][];
            int idx = 0;
            int aj = 0;
            for (int i = 0; i < 4; i++) {
                seqNo[i] = chr[idx++];
                aj = seqNo[i] * bagColumns;
                bagData[i] = new byte[aj][];
                for (int j = 0; j < aj; j++) {
                    bagData[i][j] = new byte[(byte)chr[idx++]];
                    for (byte k = 0; k < bagData[i][j].length; k++) {
                        bagData[i][j][k] = chr[idx++];
                    }
                }
            }
        }
        seenMonsters = mapOp(7, null, 1);
        if (seenMonsters[0] == -1)
            seenMonsters = new byte[35];
    }

    /** diagonal stripes whose offset follows the canvas progress */
    private void drawBackground() {
        g.setColor(204,224,216);
        int aj=0;
        int ar=0;
        int x1=-mc.progress*60+240+200,y1=320;
        while (y1>-20) {
            g.fillTriangle(x1, y1, x1, y1+20, x1-200, y1+10);
            g.fillRect(x1, y1, 240-x1, 20);
            x1 += 50;
            y1 -= 20;
        }
    }
    /** progress bar with an animated marker */
    public final void drawStar(int va,int star){
        int aj=0,aj2=0,ww=0;
        int w=220;
        int h=3;
        drawBox(10,287,w,star,va,h);

        if (GameData.actionImages[46] != null) {
            this.drawFrames(g, GameData.actionImages[46], GameData.actionFrames[46], GameData.actionLayers[46],
                    frameCount % 6 / 3, 10 + va * w / star, 291 + frameCount % 4 / 2, 0);
        }
        frameCount++;
    }
    public final void help(){
        String[] itemInfo = loadDocLines("help");
        layoutText(itemInfo[0],textY,1);

    }
    public final void about(){
        String[] itemInfo = loadDocLines("about");
        layoutText(itemInfo[0],textY,1);

    }

    /** draws the centred menu, highlighting the selected entry */
    public final void drawMenu(int x, int y, int interval) {
        int awe = 0;
        for (int i = 0; i < menuItems.length; i++) {
            awe = Math.max(awe, menuItems[i].length());
        }
        awe = (awe * fontWidth >> 1) + 5 + 5;

        for (int i = 0; i < menuItems.length; i++) {
            drawPage(i == menuIndex, x - awe, y + interval * i, awe << 1, 26);
            if (i == menuIndex) g.setColor(16777215);
            else g.setColor(9744052);
            drawStringAt(g, menuItems[i], x, y + 4 + interval * i, 17);
        }
    }

    // ---- experience / reward / update ----

    private int nextExp(int c) {
        return c * c * 30;
    }

    private void showExp() {
        if (mainState == 0) {
            if (stepIndex == 0) {
                drawInfo("\u6218\u6597\u80dc\u5229", 2);
                stepIndex = 1;
                for (int i = 0; i < party.length; i++) {
                    if (party[i].itemId != -1) {
                        applyItem(party[i].itemId, 1);
                    }
                }
            }
            if (scrollOff == 0) {
                nextState();
                showItem();
            }
        }
        else if (mainState == 1) {
            if (stepIndex < loot.length) {
                if (scrollOff == 0) {
                    gainItem(loot[stepIndex][0], loot[stepIndex][1]);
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
                    if (openLevel == 1) {
                        if (leveledUp) {
                            nextState();
                        } else {
                            endBattle();
                        }
                    } else {
                        nextState();
                    }
                }
            }
        }
        else if (mainState == 2) {
            drawPage(false, 0, 0, 240, 320);
            byte rr = 0;
            for (byte qq = 0; qq < party.length; qq++) {
                if (party[qq] == null || party[qq].status == -1) continue;
                drawHead(false, 60, 8, 10, qq, rr);
                DrawStr(1, party[qq].name, 64, 17 + rr * 60, 20);
                if (party[qq].tCard > 0) {
                    DrawStr(0, "+" + party[qq].tCard, 162, 17 + rr * 60, 17);
                }
                if (party[qq].level < party[qq].gate[17]) {
                    if (scrollTick < 15) {
                        if (scrollTick % 2 == 0) {
                            DrawVals(party[qq].gate[17], 64, 40 + rr * 60, 0, 2);
                        }
                    } else {
                        DrawVals(party[qq].gate[17], 64, 40 + rr * 60, 0, 2);
                    }
                } else {
                    DrawVals(party[qq].level, 64, 40 + rr * 60, 0, 2);
                }
                DrawStr(0, "\u7ea7", 93, 37 + rr * 60, 20);
                drawBox(120, 40 + rr * 60, 60,
                        nextExp(party[qq].gate[17]), party[qq].gate[22], 3);
                party[qq].getMonsterNum();
                rr++;
            }
            if (scrollTick > 15) {
                drawAgainPoi();
            }
            scrollBil(80);
        }
        else if (mainState == 3) {
            if (imgs[1] == null)
                imgs[1] = mc.loadImage("/data/ui/up.png");
            drawPage(false, 0, 0, 240, 320);
            drawHead(false, 0, 8, 10, stepIndex, 0);
            drawPanel(false, 66, 140);
            drawPanel(false, 231, 41);
            g.setColor(16777157);
            if (party[stepIndex].gate[17] > party[stepIndex].level) {
                DrawStr(1, party[stepIndex].name + "\u5c5e\u6027\u63d0\u5347", 119, 20, 17);
                panelPoX = 50;
                panelPoY = 105;
                int gg = 0;
                for (byte gn = 0; gn < types.length; gn++) {
                    DrawStr(1, types[gn], panelPoX, panelPoY + gn * 25, 20);
                    g.drawImage(imgs[1], panelPoX + 57 + 15, panelPoY + 1 + gn * 25, 20);
                    DrawVals(party[stepIndex].gei[gn], panelPoX + 55 + 15, panelPoY + 2 + gn * 25, 1, 2);
                    DrawVals(party[stepIndex].gate[vars[gn]], panelPoX + 100 + 20, panelPoY + 2 + gn * 25, 1, 1);
                }
            }
            if (party[stepIndex].gate[17] > party[stepIndex].level) {
                String ss = "";
                if (party[stepIndex].gate[17] % 2 == 1) {
                    if (party[stepIndex].getSmallPity() == -1) return;
                    if (party[stepIndex].getSmallPity() == 0) {
                        ss = skillName(party[stepIndex].getSignAfter())
                                + "\u5347\u5230" + (party[stepIndex].getSmallPity() + 1) + "\u7ea7";
                    } else {
                        ss = "\u5b66\u4f1a" + skillName(party[stepIndex].getSignAfter());
                    }
                }
                DrawStr(1, ss, 120, 253, 17);
            }
            drawAgainPoi();
        }
        else if (mainState == 4) {
            if (augToPet != -1) {
                luck(monsters[augToPet], false);
            }
            nextState();
        }
        scrollTick++;
    }

    /** blinking "press 5 to continue" hint */
    private void drawAgainPoi() {
        if (scrollTick % 6 < 4) {
            g.setColor(16777157);
            drawStringAt(g, "\u63095\u952e\u7ee7\u7eed", 120, 315, 33);
        }
    }

    private void handleVictoryKey() {
        if (mainState == 0) {
            return;
        }
        if (mainState == 1) {
            return;
        }
        if (mainState == 2) {
            if (isConfirmPressed() && scrollTick > 15) {
                nextState();
                stepIndex = -1;
                nextCol();
                return;
            }
        } else if (mainState == 3 && isConfirmPressed()) {
            nextCol();
        }
    }

    public final void startLevelUp() {
        stepIndex = -1;
        state = -16;
        nextName();
    }

    public final void syncLevels() {
        for (int i = 0; i < party.length; i++) {
            party[i].level = (byte) party[i].gate[17];
        }
    }

    private void drawLevelUp() {
        drawPage(false, 0, 0, 240, 320);
        drawHead(false, 0, 8, 10, stepIndex, 0);
        drawBar(3, 250, 233, 65);
        drawPage(false, -3, 95, 246, 110);
        g.setColor(16777215);
        drawStringAt(g, party[stepIndex].name + "\u5347\u5230\u4e86"
                        + party[stepIndex].gate[17] + "\u7ea7",
                64, 20, 20);
        drawAltTextPage(textPage, 110, 10);
        levelUpDelay--;
        if (levelUpDelay <= 0) {
            nextName();
        }
    }

    private void handleLevelUpKey() {
        if (isConfirmPressed() && levelUpDelay == 0) {
            nextName();
        }
    }

    public final void nextName() {
        levelUpDelay = 20;
        stepIndex++;
        while (stepIndex < party.length && party[stepIndex].status == -1) {
            stepIndex++;
        }
        if (stepIndex >= party.length) {
            endLevelUp();
            repaintFlag = 1;
            state = 120;
            return;
        }
        sysLog = new StringBuffer();
        if (party[stepIndex].creatureType == 0) {
            for (int i = party[stepIndex].level + 1; i <= party[stepIndex].gate[17]; i++) {
                if (i % 2 != 1) continue;
                byte mid = party[stepIndex].getSignAt(i);
                if (mid == -1) continue;
                byte sta = party[stepIndex].getPityAt(i);
                String skill = skillName(mid);
                party[stepIndex].setSmallPity(mid, sta);
                if (sta == 0) {
                    sysLog.append("#\u4e2d\u5b66\u4f1a" + skill + "#\u56de");
                } else {
                    sysLog.append("#\u4e2d" + skill + "\u5347\u5230" + (sta + 1) + "\u7ea7#\u56de");
                }
            }
        }
        sysLog.append(" ");
        if (sysLog.length() > 0) {
            showInfom(sysLog.toString());
        }
    }

    public final void gainExp(int amount) {
        scrollOff = 0;
        openLevel = 1;
        mainType = amount;
        leveledUp = false;
        loot = new byte[0][];
        battleSta = -1;
        setSpeed(-15);
        mainState = 1;
    }

    private void drawHead(boolean ps, int spacing, int y, int x, int slot, int row) {
        int hd = row * spacing;
        drawPanel(ps, hd, 41);
        drawBilChand(ps, hd + 6);
        drawIcons(party[slot].index, x, y + hd + 6, false);
    }

    private void nextState() {
        mainState++;
        scrollTick = 0;
        stepIndex = 0;
        repaintFlag = 1;
    }

    private int getExp(int slot, int get) {
        if (party[slot].gate[17] >= 40) return 0;
        if (battleSta == -1) return get;
        int e = mapScene.levelRange == null ? 1 : mapScene.levelRange[0] + mapScene.levelRange[1] >> 1;
        int w = party[slot].gate[17] - e;
        if (w > 5) w = 7;
        else if (w < 0) w = 0;
        w = get * (10 - w) / 10;
        return w;
    }

    private boolean exp() {
        int ne = 0;
        newMonsterFound = false;
        if (openLevel == 0) {
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i].status != -1) {
                    if (enemies[i].gate[13] == 4) ne += GameData.expTable[enemies[i].gate[17]] * 2;
                    else ne += GameData.expTable[enemies[i].gate[17]];
                    if (seenMonsters[enemies[i].index] == 0) {
                        newMonsterFound = true;
                        seenMonsters[enemies[i].index] = 1;
                    }
                }
            }
            if (questState.isUnlocked(2)) ne *= 2;
        } else {
            ne = mainType;
            drawInfo("\u83b7\u5f97\u7ecf\u9a8c#2" + ne, 2);
        }
        for (int i = 0; i < party.length; i++) {
            if (party[i].hasCard != 1 || !party[i].isActive()) party[i].tCard = 0;
            else party[i].tCard = getExp(i, ne);
        }
        boolean bl = false;
        for (byte i = 0; i < party.length; i++) {
            party[i].level = (byte)party[i].gate[17];
            if (party[i].isActive()) {
                party[i].getBasicPro();
                party[i].nextNeedCard(party[i].tCard);
                if (party[i].cards >= party[i].getNeedCards()) {
                    bl = true;
                }
            }
        }
        return bl;
    }

    private void nextCol() {
        stepIndex++;
        loot = new byte[1][];
        while (stepIndex < party.length) {
            if (party[stepIndex] != null && party[stepIndex].isActive()
                    && party[stepIndex].creatureType == 0) {
                party[stepIndex].getLevelUp();
                if (party[stepIndex].level < party[stepIndex].gate[17]) break;
            }
            stepIndex++;
        }
        if (stepIndex >= party.length) {
            nextState();
            stepIndex = -1;
        }
    }

    public final void nextExst() {
        if (newMonsterFound) {
            drawInfo("#\u4e2d\u53d1\u73b0\u4e86\u65b0\u7684\u5996\u517d#\u56de#\u4e2d\u5996\u517d\u56fe\u9274\u66f4\u65b0\u5566#\u56de", 0);
        }
        if (battleSta == 1) {
            if (endFlag == 1) {
                mapScene.clearTarget();
            } else {
                mapScene.textDelay = 50;
            }
        }
        enemies = null;
        activeCreature = null;
        classNames = null;
        endFlag = 0;
        menuIndex = -1;
        MapScene.sceneState = 0;
        loadAllMonsters();
        System.gc();
        mapScene.loadMapTiles();
        mapScene.initNpcs();
        state = -11;
        mc.frameDelay = 60;
    }

}
