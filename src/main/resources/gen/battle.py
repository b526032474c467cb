"""Battle: 2.dat entries 4 (unit data), 5 (skills), 7 (unit element/style, skills learnt), 13 (talents),
14 (battle rules); unit sprites, battle sprites 71/72/75-82/88-91, backgrounds, heads, buff icons,
battletips, monname.

Units 0..34 are monsters (0..3 have their own data, the others copy them), 35 and 36 the heroes.
Skill ids 0..21 (19-21: the normal attacks of hero 35, hero 36 and everyone else; rules are indexed skill*3+level)."""
from common import ba, bc, bm, image, png_tiles, sa, sc, sm, sprite, stra, text, wrap, write

UNITS = 37
MONSTERS = [  # name, base (str, int, health, agility), growth, element (0 metal 1 wood 2 water 3 fire 4 earth), drop,
    # then (3 only) skills learnt at level 1, 3..., AI skill slots (revive, heal, buff, any, debuff), attack chance %
    ('青狼', [2, 1, 3, 2], [1, 1, 1, 0], 1, [30, 3, 1]),
    ('赤狐', [2, 2, 2, 3], [1, 1, 0, 1], 3, [30, 0, 1]),
    ('石魈', [3, 1, 4, 2], [1, 0, 1, 1], 4, [20, 4, 1]),
    ('水蛭精', [2, 3, 3, 2], [0, 1, 1, 1], 2, [-1, 7], [18, 7], [-1, -1, -1, 0, 1], 40)]
HEROES = [('凌云', [5, 3, 5, 4], [2, 1, 2, 1], 0, [0, 2, 3]),
          ('紫萱', [3, 6, 4, 4], [1, 2, 1, 2], 2, [9, 1, 7])]
# skill: name, targets per level (count: + own side, - enemies; 3 covers a whole side, 10 the caster), rounds per level, mana row, centred, power per level,
# description ("pre a suf b L0 c L1 d L2 e"), damage rule
SKILLS = [
    ('御剑术', [-1, -1, -2], [0, 0, 0], 1, 0, [100, 120, 140], '以飞剑攻击敌人，威力a%。b100c120d140e', 1),
    ('回春术', [1, 1, 3], [0, 0, 0], 1, 0, [30, 40, 50], '恢复我方生命a%。b30c40d50e', 0),
    ('万剑诀', [-3, -3, -3], [0, 0, 0], 2, 1, [80, 90, 100], '攻击全体敌人，威力a%。b80c90d100e', 1),
    ('剑灵之魂', [10, 10, 10], [3, 3, 4], 1, 0, [10, 15, 20], '提高自身暴击率a%。b10c15d20e', 0),
    ('天罡剑阵', [-3, -3, -3], [0, 0, 0], 3, 1, [120, 140, 160], '剑灵之魂状态下攻击全体敌人。b', 1),
    ('治愈术', [1, 2, 3], [0, 0, 0], 1, 0, [40, 50, 60], '恢复我方生命a%。b40c50d60e', 0),
    ('还魂术', [1, 1, 1], [0, 0, 0], 2, 0, [30, 50, 70], '复活一名同伴，恢复生命a%。b30c50d70e', 0),
    ('毒咒', [-1, -1, -2], [3, 3, 3], 1, 0, [20, 30, 40], '使敌人中毒，每回合损失生命。b', 0),
    ('缚身', [-1, -1, -1], [2, 2, 3], 1, 0, [0, 0, 0], '束缚敌人。b', 0),
    ('收妖', [-1, -1, -1], [0, 0, 0], 0, 0, [0, 0, 0], '收服生命较少的妖兽。b', 1),
    ('灵愈', [1, 1, 3], [0, 0, 0], 1, 0, [20, 30, 40], '恢复我方生命a%。b20c30d40e', 0),
    ('迷魂', [-1, -1, -1], [2, 2, 3], 1, 0, [0, 0, 0], '使敌人混乱。b', 0),
    ('护体', [1, 1, 1], [3, 3, 3], 1, 0, [0, 0, 0], '免疫法术伤害。b', 0),
    ('噬魂', [-1, -1, -1], [3, 3, 3], 1, 0, [20, 30, 40], '使敌人只能普通攻击并持续受伤。b', 0),
    ('强身', [1, 1, 1], [3, 3, 3], 1, 0, [20, 30, 40], '反弹a%的伤害。b20c30d40e', 0),
    ('不灭', [1, 1, 1], [3, 3, 3], 2, 0, [0, 0, 0], '倒下时复活一次。b', 0),
    ('雷击', [-1, -1, -2], [0, 0, 0], 1, 0, [110, 130, 150], '以雷电攻击敌人，威力a%。b110c130d150e', 1),
    ('蚀骨', [-1, -1, -1], [3, 3, 3], 1, 0, [20, 30, 40], '使敌人每回合损失生命。b', 0),
    ('火球', [-1, -1, -2], [0, 0, 0], 1, 0, [100, 120, 140], '以火焰攻击敌人，威力a%。b100c120d140e', 1),
    ('普通攻击', [-1, -1, -1], [0, 0, 0], 0, 0, [100, 100, 100], '普通攻击。b', 1),
    ('普通攻击', [-1, -1, -1], [0, 0, 0], 0, 0, [100, 100, 100], '普通攻击。b', 1),
    ('普通攻击', [-1, -1, -1], [0, 0, 0], 0, 0, [100, 100, 100], '普通攻击。b', 1)]
MANA = [[0, 0, 0], [-5, -6, -7], [-10, -12, -14], [-20, -24, -28]]
TALENTS = [('坚韧', '受到的伤害减少。', 0), ('迅捷', '更容易躲开攻击。', 1)]


def build():
    units = [MONSTERS[i % len(MONSTERS)] for i in range(35)] + HEROES
    units[4] = ('小妖', [2, 1, 60, 2], [1, 1, 0, 0], 1, [])  # of the prologue (map 34 script 5): lives through the guide, no drops
    names = [MONSTERS[i][0] if i < len(MONSTERS) else '妖兽%d' % i for i in range(35)] + [h[0] for h in HEROES]
    names[4] = units[4][0]
    # 4: per unit {base 0-3, growth 0-3, crit, crit bonus, double strike, evasion, lifespan, attack chance},
    # AI skill slots (revive, heal, buff, any, debuff: slot index or -1), talents (#13 ids)
    e4 = bc([[u[1] + u[2] + [5, 0, 0, 5, 100, u[7] if len(u) > 5 else 100], u[6] if len(u) > 5 else [-1] * 5, []]
             for u in units])
    # 7: (unused), style*10 + element, skill learnt at level 1, 3, 5...
    e7 = sa([]) + ba([u[3] for u in units]) + bm([units[i][5] if len(units[i]) > 5 else [] if i < 35 else units[i][4]
                                            for i in range(UNITS)])
    # 5: skills
    e5 = (bm([t + r + [m, c] for (_, t, r, m, c, _, _, _) in SKILLS]) + sm([s[5] for s in SKILLS])
          + stra([s[0] for s in SKILLS]) + stra([s[6] for s in SKILLS]) + sm(MANA))
    # 13: talents: names, descriptions, icon frames
    e13 = stra([t[0] for t in TALENTS]) + stra([t[1] for t in TALENTS]) + ba([t[2] for t in TALENTS])
    # 14: effect sheets (88 + a, action b per effect id), spawns per rule {effect, dx, dy, tick},
    # events per rule {tick, type (1 damage, 0 hit reaction), arg}, buff icon frame per status 0..12 (3/7: status 13
    # losing/gaining life), -, enemy places [count][slot] {x, y},
    # party places, drops per monster ({chance, item, max} or {-1, items...})
    rules = [s for s in SKILLS for _ in range(3)]
    e14 = (ba([0, 0, 0, 1]) + sc([[[0, 0, 0, 0]] if s[7] else [] for s in rules])
           + bm([[1, 1, 1, 1, 0, 0] if s[7] else [] for s in rules]) + ba([0, 1, 2, 4, 5, 6, 6, 8, 8, 9, 10, 11, 12]) + bm([])
           + sc([[], [[60, 170]], [[60, 130], [60, 210]], [[60, 110], [40, 170], [60, 230]]])
           + sc([[], [[180, 170]], [[180, 130], [180, 210]], [[180, 110], [200, 170], [180, 230]]])
           + bm([u[4] for u in units[:35]] + [[], []]))

    # unit sprites: files 0..18, 35, 36 (ids 19..34 use files 0..15, actions 6..11 as 0..5); 12 actions,
    # 0 idle, 1 attack, 2 cast, 3 hurt, 4 block, 5 down
    for i in list(range(19)) + [35, 36]:
        sprite('data/unit/%d' % i, 4, [[0, 1], [2, 3, 0], [2, 3, 0], [3, 0], [3, 0], [3]] * 2, 24, 32,
               (60, 90, 220) if i >= 35 else (200, 80, 80))
    # battle sheets: 71 cursor/target marks (frames 0..35), 72 cast, 75..82 portraits, 88 effects (16 actions),
    # 89 turn mark (action 1), 90, 91
    sprite('data/sprite/71', 36, 4)
    sprite('data/sprite/72', 4, 2)
    for i in range(75, 83):
        sprite('data/sprite/%d' % i, 4, 1, 48, 48, dx=-48, dy=-48)
    sprite('data/sprite/88', 64, [[0, 1, 2, 3]] * 16)
    for i in (89, 90, 91):
        sprite('data/sprite/%d' % i, 4, 2)
    for i in range(3):  # backgrounds cover the whole screen: opaque
        write('data/battle/bg%d.png' % i, image(240, 320, [(40, 60, 50), (60, 50, 40), (40, 50, 70)][i]))
        write('data/head/%d.png' % i, image(48, 48))
    write('data/battle/buff.png', wrap(png_tiles(15 * 13, 15, [(15 * i, 0, 15, 15, (40 + 80 * (i % 3), 60 + 50 * (i % 4), 250 - 17 * i))
                                                           for i in range(13)])))
    text('battletips', ['战斗中按0键可以开启自动战斗。', '妖兽生命越少，越容易收服。'])
    text('monname', names)
    return {4: e4, 5: e5, 7: e7, 13: e13, 14: e14}
