// a hero (unit id 35, 36) or a monster/pet (0..34) in the party, the pet list or a battle; new Creature() is an empty slot
public class Creature {
    // per-tick share (%) of the way to the target in playAttack / back in playReturn
    public static final byte[] returnFrames = {20, 45, 70, 90, 100};
    // units that fell to 0 HP since BattleScreen last looked
    public static byte pendingCount;

    // 0-3 attributes, 4-7 attack/defence, 8/9 MP, 10/11 HP, 12 crit, 13 tier, 14 style, 16 element, 17 level, 18-21 equipment,
    // 22 exp, 23 side (1 player, -1 enemy), 25 lifespan, 26 crit bonus, 27 double strike, 30 evasion, 31-38 equipment bonuses, 39-42 growth
    public short[] stats = new short[43];
    // persisted: skill ids / levels (-1 = free), talents, kind (0 hero, 1 monster), inParty, spriteId (unit id), status
    public byte[][] skills = new byte[2][6];
    public byte[] tag = new byte[3];
    public byte kind, inParty, spriteId = -1;
    // -1 empty slot, 0 normal, 7 defending, 9 hit, 10 hit by an ally, 12 dead
    public byte status = -1;
    public String name;

    // battle: home and drawn position, flip, animation row/frame, chosen command and target
    public short posX, posY, screenX, screenY, targetIndex;
    public byte facing, animRow, animCol;
    private byte animTick, movePhase;
    public boolean targeted;
    public byte actionType, itemId = -1, targetSide, targetMode, slotIndex, actionChoice, cursorRow, cursorCol;
    // status entries: [0] active, [4] rounds left, [5] value, [6] status type
    public short[][] buffs = new short[2][7], debuffs = new short[2][7];
    // [4] crit (status 15), [5] hit (16), [6] attack (14)
    public short[] statBonus = new short[7];
    public int pendingMove, pendingParam, expGain;
    // victory screen: level before the battle, base attributes before / gained
    public byte level;
    public short[] levelGain = new short[4];

    // unit data: BattleScreen.animInstructions[id] = {{base 0-3, growth 0-3, crit, crit bonus, double strike, evasion,
    // lifespan, attack chance}, AI skill slots (revive, heal, buff, any, debuff), talents};
    // ResourceTable.flags[id] = style * 10 + element, ResourceTable.actionTable[id] = skill learnt at level 1, 3, 5...
    public final void setID(int id, int lv, int tier, int side) {
        byte[] d = BattleScreen.animInstructions[id][0];
        byte[] t = BattleScreen.animInstructions[id][2];
        // A fresh array also drops exp and the equipment bonuses 31-38 of whatever unit was here
        // before.
        stats = new short[43];
        spriteId = (byte) id;
        kind = (byte) (id >= 35 ? 0 : 1);
        status = 0;
        // Facing 0 for the player side, 1 for enemies; moveTo uses it to pick the side a unit is
        // struck from.
        facing = (byte) (side == 1 ? 0 : 1);
        stats[17] = (short) lv;
        stats[13] = (short) tier;
        stats[23] = (short) side;
        stats[16] = (short) (ResourceTable.flags[id] % 10);
        stats[14] = (short) (ResourceTable.flags[id] / 10);
        for (int i = 0; i < 4; i++) {
            // The growth per level is the data growth plus the tier, so higher tiers gain more at
            // every level.
            stats[39 + i] = (short) (d[4 + i] + tier);
            stats[18 + i] = -1;
        }
        stats[12] = d[8];
        stats[26] = d[9];
        stats[27] = d[10];
        stats[30] = d[11];
        stats[25] = d[12];
        for (int i = 0; i < 6; i++) {
            skills[0][i] = -1;
            skills[1][i] = 0;
        }
        for (int i = 0; i < tag.length; i++)
            tag[i] = i < t.length ? t[i] : -1;
        // Replays odd levels 1, 3, 5 up to lv, so a unit made at a level knows the same skills as
        // one that levelled up to it.
        for (int l = 1; l <= lv; l += 2)
            if (getSkillLearntAt(l) != -1)
                learnSkill(getSkillLearntAt(l), getSkillLevelAt(l));
        // Must run after level and growth are set above, since the attributes are computed from
        // them.
        setBasicProp();
    }

    // random encounter: tier 0..3 drawn 60/25/10/5 %
    public final void assign(int id, int lv, int side) {
        int r = GameView.random(100);
        // Example: r = 72 is not below 60 but is below 85, so tier 1.
        setID(id, lv, r < 60 ? 0 : r < 85 ? 1 : r < 95 ? 2 : 3, side);
    }

    // base attributes for the level, derived stats, full HP and MP
    public final void setBasicProp() {
        for (int i = 0; i < 4; i++)
            stats[i] = (short) (BattleScreen.animInstructions[spriteId][0][i] + stats[39 + i] * (stats[17] - 1));
        recalcStats();
        // Current HP and MP are filled only after recalcStats has set the maxima.
        stats[10] = stats[11];
        stats[8] = stats[9];
    }

    public final void setPosition(short x, short y) {
        posX = screenX = x;
        posY = screenY = y;
    }

    // the marked wandering monster counts as a boss (double exp)
    public final void setActive(boolean reward) {
        if (reward)
            stats[13] = 4;
    }

    // name and the stats derived from attributes, equipment and status bonus
    public final void recalcStats() {
        if (spriteId >= 0)
            name = spriteId >= 35 ? ResourceTable.characterNames[spriteId - 35] : BattleScreen.sysStateDescribes[spriteId];
        stats[4] = (short) (stats[0] * 2 + stats[31] + statBonus[6]);
        stats[5] = (short) (stats[2] + stats[3] + stats[32]);
        stats[6] = (short) (stats[1] * 2 + stats[33] + statBonus[6]);
        stats[7] = (short) (stats[1] + stats[2] + stats[34]);
        // Max MP = attribute 1 * 5 + (bonus 36 + bonus 38) * 10; max HP likewise from attribute 2:
        // attribute 20 with bonuses 2 and 1 gives 200 + 30 = 230.
        stats[9] = (short) (stats[1] * 5 + (stats[36] + stats[38]) * 10);
        stats[11] = (short) (stats[2] * 10 + (stats[35] + stats[37]) * 10);
        // Zero changes clamp current HP and MP to the new maxima when a bonus or equipment is
        // lost.
        adjustX(0);
        adjustY(0);
    }

    // battle start / before fusion: idle at home, no command, no status
    public final void refresh() {
        if (status != -1)
            status = (byte) (stats[10] > 0 ? 0 : 12);
        setFacing(0);
        screenX = posX;
        screenY = posY;
        targeted = false;
        actionType = cursorRow = cursorCol = 0;
        itemId = -1;
        clearStatuses();
    }

    // full HP and MP, alive; statuses stay (the guided battle revives the hero after each of its actions)
    public final void revive() {
        status = 0;
        stats[10] = stats[11];
        stats[8] = stats[9];
    }

    // HP change, kept within 0..max
    public final void adjustX(int d) {
        int h = Math.min(stats[10] + d, stats[11]);
        if (h <= 0) {
            // Counted only on the step from above 0 to 0 or below, so further hits on a fallen
            // unit are not counted again.
            if (stats[10] > 0)
                pendingCount++;
            h = 0;
        }
        stats[10] = (short) h;
    }

    // MP change, kept within 0..max
    public final void adjustY(int d) {
        stats[8] = (short) Math.max(0, Math.min(stats[8] + d, stats[9]));
    }

    public final void addLifespan(int n) {
        stats[25] += n;
    }

    public final boolean isAlive() {
        return status != -1 && stats[10] > 0;
    }

    public final boolean isDead() {
        return stats[10] <= 0;
    }

    public final boolean isLifeFull() {
        return stats[10] >= stats[11];
    }

    public final boolean isManaFull() {
        return stats[8] >= stats[9];
    }

    public final boolean isHealthy() {
        return isLifeFull() && isManaFull();
    }

    public final boolean isStatusNormal() {
        return status != 12;
    }

    // has a buff (AI does not buff it again)
    public final boolean isTrapped() {
        return buffs[0][0] > 0 || buffs[1][0] > 0;
    }

    // has a debuff (AI does not debuff it again)
    public final boolean isDefeated() {
        return debuffs[0][0] > 0 || debuffs[1][0] > 0;
    }

    public final short[] getStatus(int type) {
        for (int i = 0; i < 2; i++) {
            if (buffs[i][0] > 0 && buffs[i][6] == type)
                return buffs[i];
            if (debuffs[i][0] > 0 && debuffs[i][6] == type)
                return debuffs[i];
        }
        return null;
    }

    // takes the slot of the same type, else a free one, else the second
    public final void applyEffect(int type, int rounds, int value, int debuff) {
        short[][] s = debuff == 1 ? debuffs : buffs;
        // Slot 1 is used if it already holds this type or slot 0 holds another type; otherwise
        // slot 0. So a same-type entry in slot 0 is replaced in place, and with both slots busy
        // with other types slot 1 is overwritten.
        short[] e = s[s[1][0] > 0 && s[1][6] == type || s[0][0] > 0 && s[0][6] != type ? 1 : 0];
        // Removing the old entry first takes its bonus back out of statBonus before the slot is
        // overwritten.
        if (e[0] > 0)
            removeEffect(e);
        e[0] = 1;
        e[4] = (short) rounds;
        e[5] = (short) value;
        e[6] = (short) type;
    }

    // ends a status and takes back its bonus
    public final void removeEffect(short[] e) {
        if (e[6] >= 14)
            statBonus[e[6] == 14 ? 6 : e[6] - 11] -= e[5];
        for (int i = 0; i < e.length; i++)
            e[i] = 0;
        // Attack and defence drop the bonus at once, not at the next recalculation.
        recalcStats();
    }

    public final void clearStatuses() {
        for (int i = 0; i < 2; i++) {
            if (buffs[i][0] > 0)
                removeEffect(buffs[i]);
            if (debuffs[i][0] > 0)
                removeEffect(debuffs[i]);
        }
    }

    public final void resetState() {
        status = 0;
        clearStatuses();
    }

    // skill slot under the cursor, or the one the AI chose for an enemy
    private int slot() {
        // Player units map the 3-column cursor grid to a slot (row 1, column 2 is slot 5); slot 6
        // or above means no skill.
        return stats[23] == -1 ? actionChoice : cursorRow * 3 + cursorCol;
    }

    public final byte getSkillId() {
        return slot() < 6 ? skills[0][slot()] : -1;
    }

    public final byte getSkillLevel() {
        return slot() < 6 ? skills[1][slot()] : 0;
    }

    public final byte[] getSkillCommands() {
        return BattleScreen.animInstructions[spriteId][1];
    }

    public final int getAttackChance() {
        return BattleScreen.animInstructions[spriteId][0][13];
    }

    // icon of talent i (2.dat #13: talent names, descriptions, icons)
    public final byte getSkillAt(int i) {
        return tag[i] < 0 ? -1 : ResourceTable.timerTable[tag[i]];
    }

    public final String describeTalent(int i) {
        return tag[i] < 0 ? "" : ResourceTable.nameTable[tag[i]] + "：" + ResourceTable.descTable[tag[i]];
    }

    private int indexOf(int id) {
        for (int i = 0; i < 6; i++)
            if (skills[0][i] == id)
                return i;
        return -1;
    }

    public final int freeSkillSlots() {
        int n = 0;
        for (int i = 0; i < 6; i++)
            if (skills[0][i] == -1)
                n++;
        return n;
    }

    public final int skillCount() {
        return 6 - freeSkillSlots();
    }

    // sets the level of a known skill, else takes a free slot
    public final void learnSkill(byte id, byte lv) {
        int k = indexOf(id);
        // A known skill is updated in place, else the first free slot is taken; with all six slots
        // taken the skill is not learnt.
        if (k < 0 && (k = indexOf(-1)) < 0)
            return;
        skills[0][k] = id;
        skills[1][k] = lv;
    }

    // refining price
    public final int getCost() {
        // Example: tier 1, level 10 costs 2 * 15 * 10 = 300.
        return (stats[13] + 1) * (stats[17] + 5) * 10;
    }

    // hero index 0/1 (who wears an item)
    public final byte getId() {
        return (byte) (spriteId - 35);
    }

    // exp for the next level
    public final int getExpNeeded() {
        // Example: level 5 needs 5 * 5 * 30 = 750.
        return stats[17] * stats[17] * 30;
    }

    public final void rememberAttributes() {
        for (int i = 0; i < 4; i++)
            levelGain[i] = stats[i];
    }

    public final void addExp(int exp) {
        // Capped at Short.MAX_VALUE so a large gain cannot wrap the short to a negative value.
        stats[22] = (short) Math.min(stats[22] + exp, Short.MAX_VALUE);
    }

    // takes every level the exp pays for (cap 40): growth, skills of odd levels; levelGain becomes the gain
    public final void levelUp() {
        int n;
        // A loop, so one large gain can take several levels; n is the cost of the current level
        // before it is raised. At 40 the rest of the exp stays.
        while (stats[17] < 40 && stats[22] >= (n = getExpNeeded())) {
            stats[22] -= n;
            stats[17]++;
            for (int i = 0; i < 4; i++)
                stats[i] += stats[39 + i];
            if (getSkillLearntAt(stats[17]) != -1)
                learnSkill(getSkillLearntAt(stats[17]), getSkillLevelAt(stats[17]));
        }
        for (int i = 0; i < 4; i++)
            levelGain[i] = (short) (stats[i] - levelGain[i]);
        recalcStats();
    }

    // skill learnt at level lv (odd levels only), -1 none
    public final byte getSkillLearntAt(int lv) {
        byte[] s = ResourceTable.actionTable[spriteId];
        // Odd level lv uses entry (lv - 1) / 2: level 1 entry 0, 3 entry 1, 5 entry 2; levels past
        // the table give -1.
        return lv % 2 == 1 && (lv - 1) / 2 < s.length ? s[(lv - 1) / 2] : -1;
    }

    // level that skill will have: 0 new, else one up
    public final byte getSkillLevelAt(int lv) {
        int k = indexOf(getSkillLearntAt(lv));
        return (byte) (k < 0 ? 0 : skills[1][k] + 1);
    }

    public final byte getNewSkill() {
        return getSkillLearntAt(stats[17]);
    }

    // level of the skill of the current level, -1 none
    public final int getNewSkillLevel() {
        int k = indexOf(getNewSkill());
        return getNewSkill() == -1 || k < 0 ? -1 : skills[1][k];
    }

    // animations: 0 idle, 1 attack, 2 cast, 3 hurt, 4 block, 5 down (dead / being captured)
    public final void setFacing(int a) {
        animRow = (byte) a;
        animCol = animTick = 0;
    }

    // hit reaction: 0 hurt, 1 block
    public final void setMode(int m) {
        setFacing(3 + m);
    }

    public final void setSpriteId(int id) {
        spriteId = (byte) id;
        animCol = animTick = 0;
    }

    // before drawing: the dead lie down
    public final void stepAnim() {
        // Only from idle, so a unit that dies mid-animation lies down once that row falls back to
        // idle.
        if (status == 12 && animRow == 0)
            setFacing(5);
    }

    // one tick; rows 1-4 play once and fall back to idle, row 5 holds its last frame
    public final void advanceFrame() {
        if (spriteId < 0 || ResourceTable.spriteAnims[spriteId] == null)
            return;
        short[][] a = ResourceTable.spriteAnims[spriteId][animRow];
        if (++animTick < a[animCol][1])
            return;
        animTick = 0;
        if (++animCol >= a.length) {
            // Row 5 stays on its last frame; every other row restarts idle at frame 0.
            animCol = (byte) (animRow == 5 ? a.length - 1 : 0);
            if (animRow != 5)
                animRow = 0;
        }
    }

    public final boolean isAnimationDone() {
        return animRow == 0 || animRow == 5;
    }

    // drawn position pct % of the way from home to the front of t
    private void moveTo(Creature t, int pct) {
        // The stop point is 30 px in front of t on the side it faces (facing 0: left of it).
        // Example: home x 40, target x 200 facing 0, 45 % gives 40 + 130 * 45 / 100 = 98.
        screenX = (short) (posX + (t.posX + (t.facing == 0 ? -30 : 30) - posX) * pct / 100);
        screenY = (short) (posY + (t.posY - posY) * pct / 100);
    }

    // run to t; getAttackPhase() is the number of ticks left
    public final void playAttack(Creature t, int tick) {
        // Ticks past the table hold at 100 %; movePhase reaches 0 on arrival.
        int p = Math.min(tick, returnFrames.length - 1);
        moveTo(t, returnFrames[p]);
        movePhase = (byte) (returnFrames.length - 1 - p);
    }

    public final int getAttackPhase() {
        return movePhase;
    }

    // the strike at the target
    public final void finishAttack() {
        setFacing(1);
    }

    public final void playReturn(Creature t, int tick) {
        // The same table reversed: tick 0 is at 80 % of the way out, tick 4 and later at home.
        moveTo(t, 100 - returnFrames[Math.min(tick, returnFrames.length - 1)]);
    }

    public final void onCaptureFail() {
        setFacing(0);
        screenX = posX;
        screenY = posY;
    }
}
