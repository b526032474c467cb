import javax.microedition.lcdui.Image;

public final class BattleScreen extends GameView {
    public byte[] dataBytes;
    public GameCanvas canvas;
    public BattleState battleState;
    public BattleScene battleScene;
    public byte phase=1;
    public byte subState=0;   
    public byte actionKey;
    public int panelX;
    public int panelY;
    public byte cursorState;
    public Unit[] actors;
    public byte[][] skillTable;
    public byte levelCounter;
    public String[] menuLabels;
    public byte[][] actionIds;
    private byte[][] elementPairs;
    public byte progressPercent;
    public short bonusPower;
    public short cameraY;   
    public byte pendingFlag=0;
    public byte attackMode=0;
    public byte introPhase;
    public byte equipIndex=-1;
    public byte charge;
    
    private boolean[] blockedCells;
    
    public Unit[] party;
    public Unit activeFighter;
    public Unit activeCreature;
    public byte menuIndex=0;
    public byte menuCursor;
    public boolean awaitingInput=false;
    public byte focusIndex=0;
    public short battleX=120;
    public short battleY=160;
    public short cameraX;
    public short cameraStep=50;
    public byte difficulty=1;
    private Image[] effectImages=new Image[3];
    
    private  final void classifyCell(int col, int row)
    {        
        for(int idx=0; idx<elementPairs.length; ++idx) {
            if(col==elementPairs[idx][0] && row==elementPairs[idx][1]) {
                if(idx<5) {
                    setFocusIndex(0);
                } else {
                    setFocusIndex(1);
                }
                return;
            }
        }
        setFocusIndex(2);
    }
    
    private void setFocusIndex(int value)
    {
        focusIndex = (byte) value;
    }
    
    public final void handleBattleInput() {
        rotateRing();
        if(!hasActiveFighter()) {
            if(isCancelPressed()) {
                selectNextUnit(-1);
                if(activeCreature.command==2) {
                    if(activeCreature.pendingItem!=-1) {
                        addItemToBag(activeCreature.pendingItem, 1);
                        activeCreature.pendingItem=-1;
                    }
                } else if(awaitingInput) {
                    awaitingInput=false;
                }
            } else if(keyState==48) menuCursor=1;
        } else if(awaitingInput) {
            applyHpChange(-15);
            endBattle();
            
            battleScene.phase=0;
            actionKey=-10;
            battleState.stage=0;
            awaitingInput=false;
            if(null!=battleScene.savedTeam) {
                battleScene.restoreTeam();
            }
        } else {
            switch(activeCreature.command) {
            default: break;
            case 0: executeAction(); break;
            case 1:
                if(!blockedCells[activeCreature.command]) {
                    showMessage("\u88ab#2\u5c01\u9b54#0\uff0c\u4e0d\u80fd\u4f7f\u7528\u6cd5\u672f", 0);
                } else {
                    subState=1;
                }
                break;
            case 2: subState=2;break;
            case 3:
                activeCreature.actionValue = (short) activeCreature.baseActionValue;
                selectNextUnit(1);
                break;
            case 4:
                if(actionKey==-127 && !awaitingInput) {
                    awaitingInput=true;
                    battleScene.promptText="\u9003\u8dd1\u5c06\u89c6\u4e3a\u653e\u5f03\u6311\u6218\uff0c\u662f\u5426\u653e\u5f03\u6311\u6218\uff1f";
                } else if(!blockedCells[activeCreature.command]) {
                    showMessage("\u4e0d\u80fd\u9003\u8dd1",0);
                } else {
                    if(chance(60)) {
                        applyHpChange(-15);
                        endBattle();
                        showMessage("\u9003\u8dd1\u6210\u529f",0);
                    } else {
                        showMessage("\u9003\u8dd1\u5931\u8d25",0);
                        selectNextUnit(1);
                        charge=menuIndex;
                    }
                }
                break;
            case 5:
                menuCursor=1;
                break;
            case 6:
                resetToIdle();
                loadItemPage(2);
                pendingFlag=1;
                break;
            }
        }
    }
    public final void startSlideIn(){ difficulty=1; cameraX=cameraStep;}
    public final void drawBattleView(){
        if(difficulty==1) {
            cameraX =(short) approach(cameraX, 0, 20);
            
            resetTranslate();
            screenGraphics.translate(0, cameraX);
            
            if(cameraX==0) difficulty=0;
        }
        
        drawBottomPanel(false, 0, 271, 240, 49);
        
        drawSprite(71, 0, battleX, battleY, 0);
        if(activeCreature.stats[10]>activeCreature.stats[11]>>1) {
            screenGraphics.setClip(0,0,240,battleY+147-activeCreature.stats[10]*27/activeCreature.stats[11]);
        } else if((tickCounter%4)<2) {
            screenGraphics.setClip(0,0,240,battleY+147-activeCreature.stats[10]*27/activeCreature.stats[11]);
        }
        drawSprite(71, 1, battleX, battleY, 0);
        screenGraphics.setClip(0,0,240,battleY+147-activeCreature.stats[8]*27/activeCreature.stats[9]);
        drawSprite(71, 2, battleX, battleY, 0);
       
        resetClip();
        screenGraphics.setColor(16777215);
        drawStringAt(screenGraphics, activeCreature.name, 137,317, 33);
        drawNumber(activeCreature.stats[17], 97,276, 1, 0);
        int iconX;
        int iconY;
        int textX=0;
        int textY=0;
        int amountX=0;
        int amountY=0;
        iconX=-56+battleX;
        iconY=129+battleY;
        drawIcon(iconX, iconY, 8);
        iconX=-56+battleX;
        iconY=143+battleY;
        drawIcon(iconX, iconY, 7);
        drawNumber(activeCreature.stats[10],-56+battleX,129+battleY,1,8);
        drawNumber(activeCreature.stats[11],-18+battleX,129+battleY,1,8);
        drawNumber(activeCreature.stats[8],-56+battleX,143+battleY,1,7);
        drawNumber(activeCreature.stats[9],-18+battleX,143+battleY,1,7);
        drawActiveMarkers();
        if(autoBattle==1) {
            runScript();
        }

        
        int portrait;
        if(activeCreature.name.equals(GameData.heroNames[0])) portrait=0;
        else if(activeCreature.name.equals(GameData.heroNames[1])) portrait=1;
        else portrait=2;
        loadHeadImage(portrait);
        screenGraphics.drawImage(effectImages[portrait], 240, 320,40);
    }
    
    private void loadHeadImage(int index)
    {
        if(effectImages[index]==null) {
            effectImages[index]=canvas.loadImage("/data/head/"+index+".png");
        }
    }
    
    public byte minLevel;
    public byte levelFlag;
    public byte unitBuffSlot;    
    public byte defense;
    
    private void resetAllMarkers()
    {
        minLevel=-1;
        levelFlag=-1;
        unitBuffSlot=-1;
        defense=-1;
    }
    private void resetMarkers()
    {
        unitBuffSlot=-1;
        defense=-1;
    }
    private void drawUnitMarkers(Unit unit)
    {
        final int posX = 140, posY = 18;
        byte slot=(byte)((tickCounter%8)>>2);
        if(unit.buffs[slot][0]>0) unitBuffSlot=slot;
        if(unitBuffSlot!=-1) {
            drawStatusIcon(unit.buffs[unitBuffSlot][6], unit.buffs[unitBuffSlot][5],  posX, posY);
        }
        
        if(unit.debuffs[slot][0]>0) defense=slot;
        if(defense!=-1) {
            drawStatusIcon(unit.debuffs[defense][6], unit.debuffs[defense][5],  posX+15, posY);
        }
    }
    private void drawActiveMarkers()
    {
        final int posX = 115, posY = 275;
        byte slot=(byte)((tickCounter%8)>>2);
        if(activeCreature.buffs[slot][0]>0) minLevel=slot;
        if(minLevel!=-1) {
            drawStatusIcon(activeCreature.buffs[minLevel][6], activeCreature.buffs[minLevel][5], posX, posY);
        }
        if(activeCreature.debuffs[slot][0]>0) levelFlag=slot;
        if(levelFlag!=-1) {
            drawStatusIcon(activeCreature.debuffs[levelFlag][6], activeCreature.debuffs[levelFlag][5], posX+18, posY);
        }
    }
    
    public byte loadAllData=0;
    public final void updateCursorKeys()
    {
        if(keyState==-3) {
            loadAllData=-1;
        } else if(keyState==-4) {
            loadAllData=1;
        } else if(keyState==-1) {
            drawTopBar=-1;
        } else if(keyState==-2) {
            drawTopBar=1;
        }
    }
    
    private  void drawRecordList(){
        canvas.drawFrame();
        canvas.drawPanel(0,0, 240,30);        
        
        canvas.drawPanel(0,27, 240, 272);           
        canvas.drawPanelAlt(13, 164, 215, 116);
        
        panelX=120;
        panelY=160;
        int spriteX=0;
        int spriteY=0;
        
        drawSprite(87,0,panelX,panelY,0);
        drawSprite(87,6,panelX,panelY,0);
        
        final int itemH=24;
        for(byte row=0; row<5; ++row) {
            drawFrameEdge(12,36+row*itemH,214,20);
        }
        
        resetClip();
        screenGraphics.setColor(16777157);        
        drawStringAt(screenGraphics, GameData.questTabTitles[cursorCol], 120,5, 17);
        drawStringAt(screenGraphics, progressPercent+"%", 220,5, 24);
              
        drawVerticalArrows(120,14,102);
        
        String[][] names = cursorCol==0 ? GameData.mainQuests:GameData.sideQuests;
        int count = cursorCol==0 ? (int) GameData.mainQuestProgress:GameData.sideQuestStates.length;
        if(cursorCol==0 && count >= GameData.mainQuests.length) {            
            count = GameData.mainQuests.length;
            if(cursorRow >= (GameData.mainQuests.length)) {
                cursorRow = (byte) ((GameData.mainQuests.length)-1);
            }
        }
        String done="[\u5b8c\u6210]";
        int idx = pageOffset;
        int slot = 0;
        while(pageOffset >= 0 && idx < count && idx < pageOffset+5)
        {
            spriteY = panelY+itemH*slot;
            if(idx==cursorRow) {               
                drawSprite(87, 1, panelX, spriteY-5, 0);
                screenGraphics.setColor(16777157);
            } else {
                screenGraphics.setColor(0xB39D70);
            }
            
            if(cursorCol==0) {
                if(idx<GameData.mainQuestProgress-1) {
                    drawStringAt(screenGraphics, done,20,44+itemH*slot-8, 20);
                }
            } else {
                if(GameData.sideQuestStates[idx]==2) {                
                    drawStringAt(screenGraphics, done,20,44+itemH*slot-8, 20);
                }                
            }
            drawStringAt(screenGraphics, names[idx][0], panelX, 44+itemH*slot-8,
                              17);
            
            ++idx;
            ++slot;
        }        
        
        drawArrowPair(120, 95, 58, cursorRow>0, cursorRow<(count-1));        
        if(count>0) {
            if(layoutMode==1) layoutText(names[cursorRow][1], 204,0);
            drawScrollingText(18,173, 110, 5);
        }                           
        drawPagingInfo();
        
        showCenteredBanner("\u63092,8\u952e\u9009\u62e9\u4efb\u52a1\uff0c\u63094,6\u952e\u66f4\u6362\u4efb\u52a1\u7c7b\u578b");
    }
    
    
    private  void loadStockData() {
        loadStockState();
    }
    
    private  void buildStockList(){
        String[][] names=new String[GameData.allSideQuests.length][2];
        byte[] states=new byte[names.length];
        
        int count=0;        
        for(int idx=0; idx<names.length; ++idx) {
            if(GameData.sideQuestFlags[idx]>0) {
                names[count] = GameData.allSideQuests[idx];
                states[count] = GameData.sideQuestFlags[idx];
                ++count;
            }
        }
        GameData.sideQuests = names;
        GameData.sideQuestStates = new byte[count];
        System.arraycopy(states, 0, GameData.sideQuestStates, 0, count);
    }

    private void loadStockState() {
        byte[] data;
        if((data=recordStoreOp(9, null, 1))[0]==-1) {
            GameData.sideQuestFlags=new byte[GameData.allSideQuests.length];
            GameData.mainQuestProgress=0;
        } else {
            GameData.sideQuestFlags=new byte[data.length-1];
            System.arraycopy(data, 1, GameData.sideQuestFlags, 0, data.length-1);
            GameData.mainQuestProgress=data[0];
        }
    }
    
    public final void saveStockState() {
        byte[] data = new byte[GameData.sideQuestFlags.length+1];
        data[0]=GameData.mainQuestProgress;
        System.arraycopy(GameData.sideQuestFlags, 0, data, 1, data.length-1);
        recordStoreOp(9, data, 2);
    }
    
    public final void handleListInput()
    {
        updateListState();
        if(!hasActiveFighter()) {           
            if(isCancelPressed()) {
                if(actionKey==-10) {
                    resetSelection();
                } else {
                    closeShop();
                }
            } else if(keyState==49 || keyState==51) {                
                if(keyState==51 && cursorCol==0) {
                    updateSelection(1);
                } else if(keyState==49 && cursorCol==1) {
                    updateSelection(0);
                } else {
                    resetSelection();
                }
            } else {
                layoutMode=1;
                int count = (cursorCol==0 ? (int) GameData.mainQuestProgress:GameData.sideQuestStates.length);
                if(keyState==-3 || keyState==-4) {
                    updateSelection(cursorCol^1);
                } else {
                    scrollCursor(count, 5);
                }
            }
        }
        updateCursorKeys();
    }
    
    private  void drawDetailPage(){
        int itemX;
        int itemY;
        
        int listY=0;       
        int detailW = 150;        
        int height = GameData.detailEntries[cursorCol].length*24+8+5;
        
        int centerX=0;
        int bottomY=0;
        
        int x1=0;
        int y1=0;
        int x2=0;
        int y2=0;
        
       if(!testBit(alphaLimit, cursorCol)) {
            screenGraphics.setClip(0,0, 240, 62);
        }
        canvas.drawPanel(45,38,detailW,25);
        canvas.drawPanel(45,60,detailW,height);
        screenGraphics.setColor(0x27403B);
        screenGraphics.fillRect(47,62,detailW-4,height-4);
        
        drawSprite(87,3, 120,60+height, 0);
        drawSprite(87,2, 120,160,0);
        
        drawVerticalArrows(120, 20, 75);
        
        screenGraphics.setColor(0x00FFD2);
        if(!testBit(alphaLimit,cursorCol)) {
            drawStringAt(screenGraphics, "\u5c1a\u672a\u5f00\u542f", 120,41, 17);
        } else {
            drawStringAt(screenGraphics, GameData.detailTitles[cursorCol], 120,41, 17);
        }
        for(int row=0; row<GameData.detailEntries[cursorCol].length; ++row) {
            y1 = 80+row*24;
            
            if(row==cursorRow) {                
                drawSprite(87, 5, 120,y1,0);              
                screenGraphics.setColor(16777157);
            } else {
                drawFrameEdge(62,y1-9,detailW-34,20);
                screenGraphics.setColor(0xB39D70);
            }
            drawStringAt(screenGraphics, GameData.detailEntries[cursorCol][row], 120,y1-8, 
                              17);
        }
        
        drawSelectedItem(1, 46+cursorCol*31,8);
        
        battleState.drawTips();
        drawPaging();
        drawPagingInfo();
    }
    
    public byte alphaLimit=63;
    private void drawVerticalArrows(int x, int y, int half){
        if(loadAllData<0) {
            drawSprite(87, 20, x-half-3-1,y,0);
        } else {
            drawSprite(87, 20, x-half-3,y,0);
        }
        if(loadAllData>0) {
            drawSprite(87, 20, x+half+4+1,y, 1);
        } else {
            drawSprite(87, 20, x+half+4,y,1);
        }
        loadAllData=0;
    }
    public byte drawTopBar;
    public final void drawArrowPair(int x, int y, int half, boolean top, boolean bottom){
        if(top) {
            if(drawTopBar<0) {                
                drawSprite(87, 27, x,y-half-3, 0);
            } else {
                drawSprite(87, 27, x,y-half-3,0);
            }
        }
        if(bottom) {
            if(drawTopBar>0) {
                drawSprite(87, 28, x,y+half+4,0);
            } else {
                drawSprite(87, 28, x,y+half+4,0);
            }
            drawTopBar=0;
        }
    }

private boolean takeCreatureFlag()
    {
        byte pending = Unit.pendingCount;
        Unit.pendingCount = 0;
        if(pending>0) return true;
        return false;
    }
    public final void showHitEffect(Unit unit, int value, int effect) {
        if(value == 0) {
            value = 1;
        }
        spawnEffect(value,
                unit.x+randomBelow(3)-randomBelow(3), unit.y-30+randomBelow(1),
                2, effect, unit.stats[23]);
    }
    
    public final int attackWithCrit(Unit unit, Unit target, int effect, int hits) {
        if(target.findStatus(1)!=null)
        {
            showHitEffect(target, -1, 6);
            return 0;
        } else if(missesTarget(unit, target))
        {
            showHitEffect(target, -1, 5);
            return 0;
        }

        int base = basePhysicalDamage(unit, target);
        // Multi-hit attacks deal base/hits per hit
        if(hits>1) base /= hits;
        int damage = applyCriticalBonus(unit, target, base);

        if(paused) {
            effect = 4;
            paused = false;
        }

        // Double strike: 25% chance of two hits at 70% damage each
        if(unit.stats[27] ==1 && chance(25)) {
            showMessage("2\u8fde\u51fb", 1);
            int half = (damage * 7 / 10);
            showHitEffect(target, half, effect);
            showHitEffect(target, half, effect);
            return (half<<1);
        }

        showHitEffect(target, damage, effect);

        // Reflect status returns part of the damage to the attacker
        short[] reflect = target.findStatus(3);
        if(reflect != null) {
            showMessage("\u4f24\u5bb3\u53cd\u5f39", 1);
            int max = Math.max(1,percentOf(damage, reflect[5]));
            unit.hp -= max;
            showHitEffect(unit, max, 1);
        }
        return damage;
    }

    /** Physical damage before critical and multi-hit adjustments. */
    private int basePhysicalDamage(Unit unit, Unit target)
    {
        int value = unit.stats[4] *unit.stats[4] /
                ( target.stats[5]*8/10 );
        if(actionKey ==-127) value = percentOf(value,70);
        int total = value + randomBelow(3);
        // Targets in status 7 take 30% less damage
        if(target.status ==7) total = total* 7/10;
        return total;
    }

    /**    
     * Magic attack on a target, scaled by the element relation.
     */
    public final int attackDamage(Unit unit, Unit target, int effect, int mode) {
        if(target.findStatus(0)!=null)
        {
            showHitEffect(target, -1, 6);
            return 0;
        } else if(missesTarget(unit, target))
        {
            showHitEffect(target, -1, 5);
            return 0;
        }

        int magic = computeMagicDamage(unit, target);
        if(mode>1) magic /= mode;
        int damage = applyCriticalBonus(unit, target, magic);

        if(paused && effect== 1) {
            effect = 4;
            paused = false;
        }

        int scaled=scaledDamage(activeCreature.stats[16], target.stats[16], damage,0);
        showHitEffect(target, scaled, effect);
        
        return scaled;
    }
    
    private int computeMagicDamage(Unit unit, Unit target)
    {
        int magic = unit.stats[6] *unit.stats[6] /
                 ( target.stats[7]*7/10);
        if(actionKey ==-127) magic = percentOf(magic, 70);
        byte element = GameData.elementMatrix[unit.primaryAttribute()][unit.secondaryAttribute()];
        if(element<=-2)
        {            
            magic = magic*7/10;
        }
        int damage = magic + randomBelow(3);
        if(target.status ==7) damage = damage*7/10;
        return damage;
    }
    public final boolean isCriticalHit(Unit unit, Unit target)
    {
        if(unit.command ==1 && unit.primaryAttribute()==4) return true;
        return chance(unit.stats[12] +unit.stats[26]+unit.bonuses[4]);
    }
    
    public final int applyCriticalBonus(Unit unit, Unit target, int damage)
    {
        if(isCriticalHit(unit, target))
        {
            paused = true;
            damage=damage*3/2;
        }
        return damage;
    }
    
    public final boolean missesTarget(Unit unit, Unit target) {
        if(!chance(unit.stats[17]-target.stats[17]+
                ((unit.side==0)?100:94)+unit.bonuses[5]-target.stats[30]))
        {
            return true;
        }
        return false;
    }
    
    public final int elementRelation(int attacker, int defender) {
        for(int idx=0; idx<elementPairs.length; ++idx) {
            if(attacker==elementPairs[idx][0] && defender==elementPairs[idx][1]) {
                if(idx<5) return 0;
                else return 1;
            }
        }
        return 2;
    }
    
    private final int scaledDamage(int attacker, int defender, int value, int row) {
        return value*damageTable[row][elementRelation(attacker, defender)]/10;
    }
    
    public final String elementNameOf(Unit unit) {        
        return elementNames[unit.stats[16]];
    }
    
    public boolean paused=false;
    
    public final byte[][] damageTable={
        {7,15,10},
        {7,15,10},
        {20,10,15},        
    };
    
    public Image backdrop;
    public final void ensureItemIcon(){
        if(iconD==null) {
            iconD=canvas.loadImage("/data/ui/item.png");
        }
    }
    public final void ensureMagicIcon(){
        if(iconC==null) {
            iconC=canvas.loadImage("/data/ui/magic.png");
        }
    }
    public final void ensureMapIcon(){
        if(backdrop==null) {
            backdrop=canvas.loadImage("/data/ui/map.png");
        }
    }
    public final void ensureBuffIcon(){
        if(iconB==null) {
            iconB=canvas.loadImage("/data/battle/buff.png");
        }
    }
    private  void drawSlotIcon(int code, int x, int y)
    {
        if(code==-2) {
            screenGraphics.setColor(0xff0000);
            screenGraphics.drawLine(x+1,y+1,x+22,y+22);
            screenGraphics.drawLine(x+22,y+1,x+1,y+22);
            return;
        } else if(code==-1) return;
        drawClippedFrame(iconC, code, x+2,y+2, 20);
    }
    public final void updateParty() {
        for(int idx=0; idx<party.length; ++idx) {
            if(party[idx]!=null) party[idx].update();
        }
    }
    public Image iconB;
    private  void drawStatusIcon(int id, int value, int x,int y)
    {
        if(iconB==null) ensureBuffIcon();
        if(id<=13) {
            byte frame;
            if(id==13) {
                if(value>0) frame=7;
                else frame=3;
            } else {
                frame=GameData.buffFrames[id];
            }
            drawClippedFrame(iconB,frame,x,y,15);
        }
    }
    
    public Image iconC;
    public Image iconD;
    private  void drawItemIcon(int index, int x, int y)
    {
        drawClippedFrame(iconD, GameData.itemIconFrames[index],x+1, y+1, 20);
    }
    
    private  void drawMapIcon(int frame,int x,int y)
    {
        if(backdrop==null) ensureMapIcon();
        drawClippedFrame(backdrop,frame, x,y,13);
    }

    private  void drawClippedFrame(Image image, int frame, int x, int y, int size)
    {
        savedClip[0] =screenGraphics.getClipX();
        savedClip[1] =screenGraphics.getClipY();
        savedClip[2] =screenGraphics.getClipWidth();
        savedClip[3] =screenGraphics.getClipHeight();
        int w=size;
        int h=size;
        screenGraphics.clipRect(x,y,w,h);
        screenGraphics.drawImage(image, x-frame*size,y,20);
        screenGraphics.setClip(savedClip[0] , savedClip[1], 
                savedClip[2],savedClip[3]);
    }
    
    private byte[][] graphTable=null;
    private short[][] ringOffsets=null;
    
    /** Command ring animation: animState steps toward 0 from either side,
     animIndex is the command drawn at the current ring slot. */
    private byte animState=0;
    private byte animIndex=0;
    private void animateRing(){                
        int length=graphTable.length;
        int positionX=0, positionY=0;
        
        if(animState>0) {
            --animState;
        } else if(animState<0) {
            ++animState;
        }
        animIndex=activeCreature.command;
        final int maxAnim=3;
    
        for(int idx=0; idx<length; ++idx) {
            short pOffsetX;
            short pOffsetY;
            if(animState==0) {
                pOffsetX=0;
                pOffsetY=0;
            } else {
                pOffsetX = (short) (ringOffsets[idx][0]*animState/maxAnim);
                pOffsetY = (short) (ringOffsets[idx][1]*animState/maxAnim);
            }
            drawSprite(71,15+animIndex,  120+graphTable[idx][0]+pOffsetX,150+graphTable[idx][1]+pOffsetY, 0);
            if(animState==0 && idx==0) {
                drawSprite(71,30+(tickCounter%6), 120+graphTable[idx][0]+pOffsetX,150+graphTable[idx][1]+pOffsetY, 0);
            }
            if(++animIndex > length-1) animIndex=0;
        }
        drawSprite(71,22,   120,150,  0);
        drawSprite(71,23+activeCreature.command,   120,150,  0);        
    }
    public byte autoBattle;    
    public byte flag;
    public String message;
}
