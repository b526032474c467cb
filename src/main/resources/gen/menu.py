"""Menus: 2.dat entries 6 (items), 8 (world menu), 9 (regions, names, icon offsets), 10 (quests),
11 (elements, shops, mall); item/magic/up/map/head icons and the digit font /data/ui/num.png.

Item ids 0..40: 0-9 consumables (0-2 life, 3-5 mana, 6 both, 7-8 revive, 9 lifespan), 10-18 weapons,
19 first-slot armour, 20-25 second-slot armour, 26-34 accessories, 35 battle revive, 36-39 quest items, 40 gold."""
from common import ba, bm, image, png_tiles, sa, stra, strm, wrap, write

ITEMS = [  # name, description, category (0 item, 1 weapon, 11/12 armour slot 1/2, 3 accessory), price
    ('金创药', '恢复少量生命。', 0, 20), ('止血草', '恢复生命。', 0, 60), ('九转丹', '恢复全部生命。', 0, 150),
    ('小还丹', '恢复少量法力。', 0, 20), ('中还丹', '恢复法力。', 0, 60), ('大还丹', '恢复全部法力。', 0, 150),
    ('仙露', '恢复生命和法力。', 0, 300), ('还魂丹', '复活同伴，恢复一半属性。', 0, 200),
    ('起死回生丹', '复活同伴，恢复全部属性。', 0, 500), ('仙寿丹', '妖兽寿命增加25。', 0, 300),
    ('铁剑', '普通的铁剑。', 1, 100)] + [('宝剑%d' % i, '锋利的剑。', 1, 200 * i) for i in range(1, 9)] + [
    ('布衣', '普通的衣服。', 11, 80)] + [('护甲%d' % i, '结实的护甲。', 12, 150 * i) for i in range(1, 7)] + [
    ('玉佩', '普通的玉佩。', 3, 100), ('灵珠', '收妖成功率提高。', 3, 500)] + [
    ('饰品%d' % i, '提升属性。', 3, 200 * i) for i in range(1, 8)] + [
    ('回魂香', '战斗中复活同伴。', 0, 400)] + [('信物%d' % i, '重要的物品。', 0, 0) for i in range(1, 5)] + [
    ('金钱', '金钱。', 0, 0)]


def equip(i, cat):
    """equipment record of item i: weapon [hero (0 凌云 even ids, 1 紫萱 odd), fusions left, phys hi, phys lo, magic hi,
    magic lo]; others [def, magic def, life/10, mana/10] (equipSkill: slots 3..6 of the bag slot)"""
    return [(i - 10) % 2, 3, 0, 4 + 2 * (i - 10), 0, 2 + (i - 10)] if cat == 1 else [2, 2, 1, 1]


def build():
    # 6: sort key / exp per enemy level (index 0..40), category, icon frame, price, equipment rows (id - 10),
    # names, descriptions, fusion help texts (10), status panel hints (3)
    e6 = (ba([10 + 2 * i for i in range(len(ITEMS))]) + ba([it[2] for it in ITEMS]) + ba(list(range(len(ITEMS))))
          + sa([it[3] for it in ITEMS]) + bm([equip(i, ITEMS[i][2]) for i in range(10, 35)])
          + stra([it[0] for it in ITEMS]) + stra([it[1] for it in ITEMS])
          + stra(['融合说明%d' % i for i in range(10)])
          + stra(['按5键查看详情', '按4、6键切换', '按5键更换装备']))
    # 8: world menu columns, entries per column ([4][5] is the sound line), bag tabs, -
    e8 = (stra(['地图', '物品', '队伍', '妖兽', '系统'])
          + strm([['世界地图', '任务', '帮助'], ['使用物品'], ['队伍状态'], ['妖兽', '融合', '炼器', '图鉴'],
                  ['PK', '论坛', '上传', '商城', '存档', '声音：开', '返回主菜单']])
          + stra(['道具', '武器', '防具', '饰品']) + stra([]))
    # 9: regions (cityRoutes rows), names (0, 1 the heroes; portraits 0..7), icon offset [dx, dy] per unit
    e9 = (stra(['蜀山']) + stra(['凌云', '紫萱', '村长', '掌门', '村民', '客栈老板', '神秘人', '妖王'])
          + bm([[0, 0]] * 37))
    # 10: quests {title, description}: main, side
    e10 = (strm([['初入江湖', '和村里的人谈谈，做好出发的准备。'], ['青石坡除妖', '到青石坡除掉作乱的妖兽。'],
                 ['回报师门', '回到蜀山向师父复命。']])
           + strm([['寻找信物', '帮村长找回丢失的信物。'], ['收服妖兽', '收服一只妖兽。'], ['炼制法宝', '炼制一件法宝。']]))
    # 11: element pairs [attacker, defender] (5 resisted, then 5 strong), NPC shop lists and names, mall per bag tab
    strong = [[0, 1], [1, 4], [4, 2], [2, 3], [3, 0]]
    e11 = (bm([[d, a] for a, d in strong] + strong)
           + bm([[10, 11, 12], [19, 20, 26], [0, 3, 7]]) + stra(['兵器铺', '防具铺', '杂货铺'])  # 0, 1 sell one at a time
           + bm([[0, 1, 3, 4, 7], [10, 11], [19, 20], [26]]))

    # icons: item/magic 20x20 cells, map 13x13, level-up picture, world map marker; digit font 12 x 9 cells
    write('data/ui/item.png', wrap(png_tiles(20, 20 * len(ITEMS), [(3, 20 * i + 3, 14, 14, (200, 160, 60)) for i in range(len(ITEMS))])))
    write('data/ui/magic.png', image(20, 20 * 22))
    write('data/ui/map.png', image(13, 13 * 4))
    write('data/ui/up.png', image(48, 16))
    write('data/ui/head.png', image(16, 16))
    write('data/ui/num.png', wrap(png_tiles(12 * 7, 9 * 9, [(7 * c + 1, 9 * r + 1, 5, 7, (255, 255, 255)) for r in range(9) for c in range(12)])))
    return {6: e6, 8: e8, 9: e9, 10: e10, 11: e11}
