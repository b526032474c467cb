import javax.microedition.lcdui.Image;

public final class BattleScreen extends GameView {
    public byte[] itemIds;
    private short[] itemPrices;
    public MainCanvas canvas;
    public MapScene battleState;
    public ForumArenaScreen battleScene;
    private String[] descList;

    public byte phase = 1;

    public byte actionKey;
    public int panelX;
    public int panelY;
    public byte cursorState;
    public int gold = 0;

    public Creature[] actors;
    public byte petCount;

    public byte[][] skillTable;
    public Creature activeBeast;
    public String[] menuLabels;

    private byte animIndex = 0;

    public byte[][][] attackTable;
    public byte[] commandQueue;
    public byte[][] actionIds;
    public byte selectedIndex = -1;
    public short[][][] coordTable;
    public short[][][] critTable;
    public String categoryName;
    private boolean catalogReady = false;
    public short bonusPower;
    public short cameraY;
    public short cellWidth;
    public short cellHeight;
    public short panelWidth;
    public byte rowCount;
    public byte columnCount;
    public byte selectedItemId;
    public byte foundBag;
    public byte foundIndex;
    public byte quantity = 0;
    public String[] hintTexts;
    public StringBuffer infoBuffer;

    private int[][] fusionNames;
    private byte[] actionCodes = {-1};
    public final byte[] attrIds = new byte[]{18, 19, 20, 21};

    public final byte[] levelThresholds = new byte[]{10, 19, 20, 26};

    public final String[][] attributeNames = new String[][]{{"\u7269\u653b", "\u6cd5\u653b"}, {"\u7269\u9632", "\u751f\u547d"}, {"\u6cd5\u9632", "\u6cd5\u529b"}, {"\u751f\u547d", "\u6cd5\u529b"}};
    public final byte[][] attrBonuses = new byte[][]{{7, 9}, {3, 5}, {4, 6}, {5, 6}};
    public boolean enabled = false;
    public Image image = null;
    private boolean[] flags;
    public Entity[] entities;
    public Creature selectedCreature;
    public Entity entity;
    public byte modeIndex;
    public byte modeMask = 63;
    public ShopMenu bonuses;

    private void paintBackpack() {
        int startX = 0;
        int startY = 0;
        int step = 0;
        this.panelX = 120;
        this.panelY = 160;
        this.canvas.drawFrame();

        this.canvas.drawPanelAlt(13, 29, 214, 177);
        this.canvas.drawPanelAlt(13, 56, 214, 123);
        this.canvas.drawPanelAlt(13, 205, 214, 88);

        drawTitle("我  的  背  包");

        this.drawSprite(87, 35, this.panelX, this.panelY, 0);
        for (int i = 0; i < GameData.itemNames.length; i++) {
            if (i == this.cursorCol) {
                this.drawSprite(87, 38, 43 + this.cursorCol * 51, 45, 0);
                if (!this.catalogReady) {
                    drawCursor(42 + this.cursorCol * 51, 45, 18 + Math.abs(this.tickCounter) % 4 / 2);
                }
            }
            drawShadowText(i == this.cursorCol ? 1 : 0, GameData.itemNames[i], 43 + 51 * i, 37, 17);
        }
        this.panelWidth = 204;
        this.bonusPower = 35;
        this.cameraY = 64;
        this.cellWidth = 45;
        this.cellHeight = 39;
        if (this.wrapStep != 0) {
            // Slide the previous page out while the current one slides in.
            this.screenGraphics.setClip((240 - this.panelWidth) / 2, 0, this.panelWidth, 320);
            this.screenGraphics.translate(0 + this.wrapStep, 0);
            this.drawItemGrid(this.wrapSavedRow, this.wrapSavedPage, this.gridSize, false);
            if (this.wrapStep > 0) {
                this.screenGraphics.translate(-this.panelWidth, 0);
            } else if (this.wrapStep < 0) {
                this.screenGraphics.translate(this.panelWidth, 0);
            }
            this.drawItemGrid(this.cursorRow, this.pageOffset, this.gridSize, false);
            if (this.wrapStep > 0) {
                this.wrapStep += Math.max(1, this.panelWidth >> this.wrapFlag++);
            } else if (this.wrapStep < 0) {
                this.wrapStep -= Math.max(1, this.panelWidth >> this.wrapFlag++);
            }
            if (this.wrapStep > this.panelWidth || this.wrapStep < -this.panelWidth) {
                this.wrapStep = 0;
            }
        } else {
            this.drawItemGrid(this.cursorRow, this.pageOffset, this.gridSize, true);
        }

        this.resetTranslate();
        this.resetClip();
        if (this.catalogReady && this.currentSlot()[1] > 0) {
            if (this.layoutMode == 1) {
                StringBuffer buffer;
                (buffer = new StringBuffer()).append(this.getCurrentItemName());
                buffer.append(":");
                buffer.append(this.describeItem(this.cursorCol, this.cursorRow));
                layoutText(buffer.toString(), 204, 0);
            }
            this.drawScrollingText(18, 210, 82, 4);
        }
        this.drawStringAt(this.screenGraphics, this.pageOffset + 1 + "/" + this.commandQueue[this.cursorCol], 190, 185, 17);
        this.drawStringAt(this.screenGraphics, String.valueOf(this.gold), 30, 185, 20);

        if (!this.catalogReady) {
            this.drawSprite(87, 37, this.panelX, this.panelY, 0);
            showCenteredBanner("按5键查看详细信息，按方向键选择");
        } else {

            if (this.phase == 25) {
                if (this.cursorCol == 0) {
                    showCenteredBanner("按方向键选择，按5键使用");
                }
            } else if (this.phase == 115) {
                showCenteredBanner("按方向键选择");
            } else {
                showCenteredBanner("按方向键选择，按5键售出");
            }
            this.drawCursor(120, 110, 102);
        }
        if (this.selectedIndex >= 0) {
            this.drawSprite(87, 37, this.panelX, this.panelY, 0);
            if (this.phase == 25) {
                this.drawPanelFrameOrTextPage(120, 106, 24);
            } else {
                this.drawSprite(87, 37, this.panelX, this.panelY, 0);
                this.canvas.drawPanel(65, 105, 110, 70);
                if ((this.cursorCol == 0 || this.cursorCol == 3)) {
                    this.drawSprite(87, 11, this.panelX, this.panelY - 20, 0);
                    this.screenGraphics.setColor(16777215);
                    this.drawStringAt(this.screenGraphics, String.valueOf(this.quantity), 120, 114, 17);
                } else {
                    this.screenGraphics.setColor(16777215);
                    this.drawStringAt(this.screenGraphics, "数量：" + String.valueOf(this.quantity), 120, 114, 17);
                }
                this.drawStringAt(this.screenGraphics, "售价：" + this.quantity * this.getSellPrice(), 120, 139, 17);
            }
        }
        this.drawPaging();
        this.drawPagingInfo();
    }

    private void drawItemGrid(final int selected, final int page, final int count, final boolean showCursor) {
        this.screenGraphics.setColor(16777215);
        byte slot = (byte) (page * count);
        for (byte cell = 0; cell < count; ++cell, ++slot) {
            final int x = cell % this.gridColumns * this.cellWidth + this.bonusPower;
            final int y = this.cameraY + cell / this.gridColumns * this.cellHeight;
            this.drawSprite(87, 10, x, y, 0);
            if (this.phase == 22) {
                if (slot < this.actionIds[this.cursorCol].length) {
                    this.drawItemIcon(this.actionIds[this.cursorCol][slot], x + 3, y + 3);
                }
            } else if (this.attackTable[this.cursorCol][slot][1] > 0) {
                this.drawItemIcon(this.attackTable[this.cursorCol][slot][0], x + 3, y + 3);
                if (this.cursorCol == 0) {
                    this.drawNumber(this.attackTable[this.cursorCol][slot][1], x + 26, y + 15, 1, 0);
                } else if (this.attackTable[this.cursorCol][slot][2] != -1) {
                    this.drawMarker(2, x + 15, y + 13);
                }
            }
        }
        if (this.catalogReady && showCursor) {
            final int cell = selected % count;
            this.drawSelectedItem(0, cell % this.gridColumns * this.cellWidth + this.bonusPower, this.cameraY + cell / this.gridColumns * this.cellHeight);
        }
    }

    private byte[] currentSlot() {
        return this.attackTable[this.cursorCol][this.cursorRow];
    }

    private short getSellPrice() {
        return (short) (GameData.stepTable[this.currentSlot()[0]] / 10);
    }

    private String describeItem(int cat, int idx) {
        if (idx == -1) {
            return "";
        } else if (cat == 1) {
            final StringBuffer stringBuffer = new StringBuffer();
            final short fuseCount = this.skillValue(idx, 6);
            stringBuffer.append(" (可融合");
            stringBuffer.append(fuseCount);
            stringBuffer.append("次)#回");
            final short physicalAttack;
            if ((physicalAttack = this.skillValue(idx, 7)) > 0) {
                stringBuffer.append("物攻:");
                stringBuffer.append(physicalAttack);
            }
            final short magicAttack;
            if ((magicAttack = this.skillValue(idx, 9)) > 0) {
                stringBuffer.append("法攻:");
                stringBuffer.append(magicAttack);
            }
            final short element;
            if ((element = this.skillValue(idx, 3)) >= 0) {
                stringBuffer.append("#回");
                stringBuffer.append(elementNames[element]);
                stringBuffer.append(":普通攻击有");
                stringBuffer.append(this.skillValue(idx, 4));
                stringBuffer.append("%的几率");
                stringBuffer.append(this.goldLabels[element]);
            }
            return stringBuffer.toString();
        } else {
            return GameData.labels[this.attackTable[cat][idx][0]];
        }
    }

    private String getCurrentItemName() {
        return GameData.hintTexts[this.currentSlot()[0]];
    }

    public final String getItemName(final int itemId) {
        if (itemId == -1) {
            return "无";
        }
        return GameData.hintTexts[itemId];
    }

    public final void selectSlot(final int slot, final int itemIndex) {
        this.columnCount = (byte) itemIndex;
        if (slot == 0) {
            this.rowCount = 1;
        } else if (slot == 3) {
            this.rowCount = 3;
        } else {
            this.rowCount = 2;
        }
        if (itemIndex == -1) {
            this.selectedItemId = -1;
        } else {
            this.selectedItemId = this.attackTable[this.rowCount][itemIndex][0];
        }
    }

    private String getItemDescription(final int itemId) {
        if (itemId == -1) {
            return "";
        }
        return GameData.labels[itemId];
    }

    public final short getItemValue(final int itemId) {
        return GameData.stepTable[itemId];
    }

    public final boolean findSlotWithCount(final int itemId, final int minCount) {
        final byte itemCategory = this.getItemCategory(itemId);
        for (int length = this.attackTable[itemCategory].length, i = 0; i < length; ++i) {
            if (this.attackTable[itemCategory][i][0] == itemId && this.attackTable[itemCategory][i][1] >= minCount) {
                this.foundIndex = (byte) i;
                this.foundBag = itemCategory;
                return true;
            }
        }
        this.foundIndex = -1;
        return false;
    }

    public final boolean hasEquipped(final int itemId) {
        for (int length = this.attackTable[1].length, i = 0; i < length; ++i) {
            if (this.attackTable[1][i][0] == itemId && this.attackTable[1][i][3] != -1) {
                return true;
            }
        }
        return false;
    }

    private boolean findEmptySlot(final int itemId) {
        final byte itemCategory = this.getItemCategory(itemId);
        for (int i = 0; i < this.attackTable[itemCategory].length; ++i) {
            if (this.attackTable[itemCategory][i][1] <= 0) {
                this.foundIndex = (byte) i;
                this.foundBag = itemCategory;
                return true;
            }
        }
        this.foundIndex = -1;
        return false;
    }

    public final byte addGold(int amount) {
        if (amount >= 0) {
            this.gold += amount;
            this.showMessage("得到金钱#2" + amount, 0);
            return 1;
        }
        this.gold += amount;
        this.showMessage("失去金钱#2" + -amount, 0);
        return 1;
    }

    public final boolean canAfford(int amount) {
        if (this.gold >= amount) {
            return true;
        }
        return false;
    }

    public final byte acquireItem(int id, int count) {
        // gold
        if (id == 40) {
            int amount = count * 10;
            this.showMessage("得到金钱#2" + amount, 2);
            this.gold = this.gold + amount;
            return 1;
        }

        if (this.addItemToBag(id, count) == 1) {
            this.showMessage("获得#2" + this.getItemName(id) + "#0" + count + "个", 2);
            return 1;
        } else {
            this.showMessage("此道具数量已满", 2);
            return -1;
        }

    }

    public final byte addItemToBag(final int itemId, final int count) {
        this.foundBag = this.getItemCategory(itemId);
        if (this.foundBag == 0) {
            this.findSlotWithCount(itemId, 1);
            if (this.foundIndex != -1) {
                this.attackTable[this.foundBag][this.foundIndex][1] += count;
                if (this.attackTable[this.foundBag][this.foundIndex][1] > 99) {
                    this.attackTable[this.foundBag][this.foundIndex][1] = 99;
                    this.showMessage("此道具数量已满", 1);
                    return -1;
                }
            } else {
                this.findEmptySlot(itemId);
                if (this.foundIndex == -1) {
                    this.showMessage("背包已满", 1);
                    return -1;
                }
                this.attackTable[this.foundBag][this.foundIndex][0] = (byte) itemId;
                this.attackTable[this.foundBag][this.foundIndex][1] = (byte) count;
            }
        } else {
            this.findEmptySlot(itemId);
            if (this.foundIndex == -1) {
                this.showMessage("背包已满", 1);
                return -1;
            }
            final byte[] baseStats = GameData.skillTable[itemId - 10];
            byte[] slot = null;
            // Equipment slots carry a header before the copied base stats.
            if (this.foundBag == 1) {
                System.arraycopy(baseStats, 0, slot = new byte[baseStats.length + 5], 5, baseStats.length);
                slot[3] = -1;
            } else {
                slot = new byte[baseStats.length + 3];
                System.arraycopy(baseStats, 0, slot, 3, baseStats.length);
            }
            slot[2] = -1;
            slot[1] = 1;
            slot[0] = (byte) itemId;
            this.attackTable[this.foundBag][this.foundIndex] = slot;
        }
        return 1;
    }

    public final int removeItem(final int itemId, final int amount) {
        this.foundBag = this.getItemCategory(itemId);
        if (this.foundBag == 0) {
            this.findSlotWithCount(itemId, 1);
            if (this.foundIndex == -1) {
                return -1;
            }
            if (this.attackTable[this.foundBag][this.foundIndex][1] < amount) {
                return -1;
            }
            this.attackTable[this.foundBag][this.foundIndex][1] -= amount;
        } else {
            // for equipment the second argument is the slot index
            this.attackTable[this.foundBag][amount] = new byte[2];
        }
        return 0;
    }

    public final void openActionMenu() {
        this.menuLabels = new String[]{"使用", "返回"};
        this.selectedIndex = 0;
        this.quantity = 1;
    }

    public final void confirmAction() {
        byte max = 0;
        if (this.phase == 18) {
            if (this.battleState.mode == 0 || this.battleState.mode == 1) {
                max = 1;
            } else {
                max = (byte) (99 - this.findSlotValue(this.itemIds[this.cursorRow]));
            }
        } else if (this.phase == 19) {
            max = this.currentSlot()[1];
        } else if (this.phase == 22) {
            if (this.cursorCol == 1 || this.cursorCol == 2) {
                max = 1;
            } else {
                max = (byte) (99 - this.findSlotValue(this.actionIds[this.cursorCol][this.cursorRow]));
            }
        }
        if (this.isConfirmable()) {
            if (this.phase == 18) {
                if (this.gold >= this.itemPrices[this.cursorRow] * this.quantity) {
                    this.selectedIndex = -1;
                    this.showMessage("得到#2" + this.getItemName(this.itemIds[this.cursorRow]) + "#0" + this.quantity + "个", 0);
                    if (this.addItemToBag(this.itemIds[this.cursorRow], this.quantity) != -1) {
                        this.gold -= this.itemPrices[this.cursorRow] * this.quantity;
                    }

                    this.selectedIndex = -1;
                } else {
                    this.showInsufficientFunds();
                }
            } else if (this.phase == 19) {
                this.showMessage("得到金钱#2" + this.getSellPrice() * this.quantity, 0);
                this.gold += this.getSellPrice() * this.quantity;
                this.currentSlot()[1] -= this.quantity;
                this.selectedIndex = -1;
            } else if (this.phase == 22) {

                if (this.gold >= this.getItemValue(this.actionIds[this.cursorCol][this.cursorRow]) * this.quantity) {
                    this.selectedIndex = -1;
                    this.showMessage("得到:" + this.getItemName(this.actionIds[this.cursorCol][this.cursorRow]) + this.quantity + "个", 0);
                    if (this.addItemToBag(this.actionIds[this.cursorCol][this.cursorRow], this.quantity) != -1) {
                        this.gold -= this.getItemValue(this.actionIds[this.cursorCol][this.cursorRow]) * this.quantity;
                    }
                    this.selectedIndex = -1;
                } else {
                    this.showInsufficientFunds();
                }
            }
        } else {
            if (this.isSelectionDone()) {
                this.selectedIndex = -1;
            } else {
                this.adjustQuantity(max);
            }
        }
    }

    private void showInsufficientFunds() {
        this.showMessage("您的钱不够！", 0);
        this.bonuses.selectGroup(ShopMenu.SLOT_NONE);
    }

    private void adjustQuantity(byte max) {
        if (this.keyState == -2) {
            this.quantity -= (byte) 10;
            if (this.quantity < 1) {
                this.quantity = 1;
            }
        } else if (this.keyState == -1) {
            this.quantity += (byte) 10;
            if (this.quantity > max) {
                this.quantity = max;
            }
        } else if (this.keyState == -3) {
            --this.quantity;
            if (this.quantity < 1) {
                this.quantity = max;
            }
        } else if (this.keyState == -4) {
            ++this.quantity;
            if (this.quantity > max) {
                this.quantity = 1;
            }
        }

    }

	private byte animState = 0;

    public final void drawStatusPanel() {
        int x1 = 0;
        int y1 = 0;
        int x2 = 0;
        int y2 = 0;
        int x3 = 0;
        int y3 = 0;
        int x4 = 0;
        int y4 = 0;

        this.canvas.drawFrame();

        this.canvas.drawPanelAlt(9, 102, 222, 109);
        this.canvas.drawPanelAlt(9, 211, 222, 85);

        this.drawSprite(87, 8, 120, 160, 0);
        if (this.activeBeast.kind == 0) {
            this.screenGraphics.setColor(16777157);
        } else {
            this.screenGraphics.setColor(elementColors[this.activeBeast.stats[13]]);
        }
        this.infoBuffer = new StringBuffer();
        if (this.phase == 35) {
            this.infoBuffer.append(this.spareD);
            this.infoBuffer.append("/");
            this.infoBuffer.append(this.spareE);
        } else if (this.phase == 45) {
            this.infoBuffer.append(this.spareB + 1);
            this.infoBuffer.append("/");
            this.infoBuffer.append(this.petCount);
        }

        this.drawStringAt(this.screenGraphics, this.activeBeast.name, 147 - this.cjkCharWidth, 9, 17);
        this.screenGraphics.setColor(65490);
        this.drawStringAt(this.screenGraphics, this.infoBuffer.toString(), 147 + this.cjkCharWidth * 2, 9, 17);
        if (this.pendingAction == -1) {
            this.drawCursor(147, 19, 72);
        }

        this.screenGraphics.setColor(16777157);
        for (byte i = 0; i < this.hintTexts.length; ++i) {
            if (i == this.spareC) {
                this.drawSprite(87, 38, 35, 122 + i * 24, 0);
            }
            this.drawShadowText(i == this.spareC ? 1 : 0, this.hintTexts[i], 35, 122 + i * 24 - 8, 17);
        }

        if (this.pendingAction == -1) {
            this.drawArrows(35, 157, 42, true, true);
            showCenteredBanner(descList[0]);
        }

        this.screenGraphics.setColor(65490);
        this.drawStringAt(this.screenGraphics, this.activeBeast.stats[17] + "级", 33, 55, 17);
        this.drawStringAt(this.screenGraphics, this.getTitle(this.activeBeast), 33, 75, 17);
        this.drawCharacterIcon(this.activeBeast.iconId, 11, 8, true);

        int barX = 0;
        int barY = 0;
        for (byte i = 0; i < 3; ++i) {
            this.drawStatBar(105, 38 + i * 16 - 1, 100, this.fusionNames[i][1], this.fusionNames[i][0], i);
            this.drawNumber(this.fusionNames[i][0], 145, 38 + i * 16 - 2, 1, 0);
            this.drawNumber(this.fusionNames[i][1], 187, 38 + i * 16 - 2, 1, 0);
            this.drawIcon(146, 38 + i * 16 - 2, 0);
        }
        this.drawNumber(this.fusionNames[3][0], 145, 84, 1, 0);

        if (this.spareC == 0) {
            this.drawAttributes();
            if (this.pendingAction != -1) {
                if (this.activeBeast.kind == 0) {
                    showCenteredBanner(descList[1]);
                } else {
                    showCenteredBanner(descList[2]);
                }

            }
        } else if (this.spareC == 1) {
            this.drawPetDetails();
            if (this.pendingAction == 0) {

                if (this.activeBeast.talentKind == 2) {
                    showCenteredBanner(activeBeast.describeTalent(activeBeast.talentIndex));
                } else {
                    showCenteredBanner(getSkillName(activeBeast.getSkillId(), activeBeast.getSkillLevel()));
                }
            }
        } else if (this.spareC == 2) {
            if (this.activeBeast.kind == 0) {
                this.drawEquipDetails();
            }
        }

        this.drawPaging();
        this.drawPagingInfo();
        if (this.actionKey == -127) {
            this.battleScene.drawDefaultFooter();
        }
    }

    public final void drawDelta(final int delta, final int x, final int y, final int anchor) {
        if (delta > 0) {
            this.screenGraphics.setColor(255);
            this.drawStringAt(this.screenGraphics, "+" + delta, x, y, anchor);
        } else if (delta < 0) {
            this.screenGraphics.setColor(16711680);
            this.drawStringAt(this.screenGraphics, String.valueOf(delta), x, y, anchor);
        }
    }

    private void drawEquipDetails() {
        int x1 = 0;
        if (this.pendingAction == 0) {
            this.selectSlot(this.selectedIndex, this.activeBeast.stats[this.attrIds[this.selectedIndex]]);
        } else if (this.pendingAction == 1) {
            this.selectSlot(this.selectedIndex, this.actionCodes[this.cursorRow]);
        }
        if (this.pendingAction == 0 || this.pendingAction == 1) {
            if (this.layoutMode == 1) {
                layoutText(describeItem(this.rowCount, this.columnCount), 208, 0);
            }
            this.drawFooter();
        }
        this.drawSprite(87, 70, 120, 160, 0);
        this.screenGraphics.setColor(16777157);
        int y1 = 0;
        int x2 = 0;
        if (this.pendingAction == -1 || this.pendingAction == 0) {
            if (this.pendingAction == 0) {
                this.drawSprite(87, 29, 106, 122 + this.selectedIndex * 23, 0);
            }
            for (byte slot = 0; slot < this.attrIds.length; ++slot) {
                this.drawSprite(87, 10, 76, 109 + slot * 23, 0);
                this.selectSlot(slot, this.activeBeast.stats[this.attrIds[slot]]);
                this.drawItemIcon(this.levelThresholds[slot], 79, 112 + slot * 23);
                this.drawStringAt(this.screenGraphics, this.getItemName(this.selectedItemId), 114, 113 + slot * 23, 20);
            }
            return;
        }
        if (this.pendingAction == 1) {
            this.drawPanelFrame();
            int y2 = 0;
            int x3 = 0;
            int y3 = 0;
            int x4 = 0;

            final short equipped = this.activeBeast.stats[18 + this.selectedIndex];
            final short candidate = (short) this.actionCodes[this.cursorRow];
            final short firstBefore;
            final short firstAfter;
            final short secondBefore;
            final short secondAfter;
            if (this.selectedIndex == 0) {
                firstBefore = this.skillValue(equipped, this.attrBonuses[this.selectedIndex][0]);
                firstAfter = this.skillValue(candidate, this.attrBonuses[this.selectedIndex][0]);
                secondBefore = this.skillValue(equipped, this.attrBonuses[this.selectedIndex][1]);
                secondAfter = this.skillValue(candidate, this.attrBonuses[this.selectedIndex][1]);
            } else {
                firstBefore = this.skillEffectValue(this.selectedIndex, equipped, this.attrBonuses[this.selectedIndex][0]);
                firstAfter = this.skillEffectValue(this.selectedIndex, candidate, this.attrBonuses[this.selectedIndex][0]);
                secondBefore = this.skillEffectValue(this.selectedIndex, equipped, this.attrBonuses[this.selectedIndex][1]);
                secondAfter = this.skillEffectValue(this.selectedIndex, candidate, this.attrBonuses[this.selectedIndex][1]);
            }
            this.screenGraphics.setColor(16777157);
            this.drawStringAt(this.screenGraphics, this.attributeNames[this.selectedIndex][0], 36, 119, 20);
            this.drawDelta(firstAfter - firstBefore, 16 + this.cjkCharWidth * 2 + 20, 119, 20);
            this.screenGraphics.setColor(16777157);
            this.drawStringAt(this.screenGraphics, this.attributeNames[this.selectedIndex][1], 36, 139, 20);
            this.drawDelta(secondAfter - secondBefore, 16 + this.cjkCharWidth * 2 + 20, 139, 20);

            this.screenGraphics.setColor(16777157);
            int length = this.actionCodes.length;
            int y4 = 0;
            int x5 = 0;
            int y5 = 0;
            this.drawArrows(145, 155, 40, this.cursorRow > 0, this.cursorRow < length - 1);
            byte row = this.pageOffset;
            byte line = 0;
            for (; row < length && line < 4; row++, line++) {
                if (row == this.cursorRow) {
                    this.drawSprite(87, 29, 107, 119 + line * 22, 0);
                }
                if (row == 0) {
                    this.drawStringAt(this.screenGraphics, "卸下装备", 145, 108 + line * 22 + 4, 17);
                } else {
                    this.selectSlot(this.selectedIndex, this.actionCodes[row]);
                    this.drawStringAt(this.screenGraphics, this.getItemName(this.selectedItemId), 145, 108 + line * 22 + 4, 17);
                }
            }

        }
    }
}
