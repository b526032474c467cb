"""Maps: 2.dat entries 0 (entities), 1/2 (dialogs, speakers), 3 (world map), 12 (movement), 15 (modules),
/data/map/*.mid, /data/module/*, /data/mapmon.dat, /data/ev.dat, npc and map sprites, cityname.

Two maps joined by a gate: 34 (the start: villager, inn, save point, chest, a story trigger on the way out) and
35 (a field larger than the screen with a wandering monster's zone), and 65 (the flying map of zones, reached by a gate
of 35: zone 0 refuses, zone 1 flies back to 35). Every per-map table has a row for each map id 0..75."""
import struct
from common import bc, bm, ba, chars, image, pack, per_map, png_tiles, sm, sprite, stra, text, wrap, write

MAPS = 76
W, H = 15, 20
GRASS, WALL, PATH, FLOOR = 0, 1, 2, 3


def mid(tiles):
    """/data/map/<n>.mid: tiles[y][x] = tile type; walls also go to the collision layer"""
    H, W = len(tiles), len(tiles[0])

    def layer(tag, cells):
        out = bytes([tag]) + struct.pack('<I', len(cells))
        for x, y, v in cells:
            out += bytes([x, H - 1 - y]) + struct.pack('<H', v)
        return out
    back = [(x, y, tiles[y][x] << 3) for y in range(H) for x in range(W)]
    solid = [(x, y, 1 << 3) for y in range(H) for x in range(W) if tiles[y][x] == WALL]
    return b'MIDMAP' + bytes([1, 0, W, H]) + layer(1, back) + layer(2, solid) + layer(3, [])


def field(openings, W=W, H=H):
    """grass inside a wall border; openings = border tiles left open"""
    t = [[WALL if x in (0, W - 1) or y in (0, H - 1) else GRASS for x in range(W)] for y in range(H)]
    for x, y in openings:
        t[y][x] = PATH
    return t


def script(*cmds):
    """a script: commands [op, arg length, args...]; a str argument becomes u8 count + UTF-16BE"""
    out = b''
    for c in cmds:
        args = b''.join(chars(a) if isinstance(a, str) else struct.pack('>b', a) for a in c[1:])
        out += bytes([c[0] & 0xFF, min(len(args), 127)]) + args
    return out


def scripts(*codes):
    """record of /data/ev.dat: u8 count, then u16 length + code each; no scripts = 00"""
    return bytes([len(codes)]) + b''.join(struct.pack('>H', len(c)) + c for c in codes) if codes else b'\0'


def entities(types=(), npcs=(), triggers=(), warps=(), chests=(), gates=()):
    """2.dat #0 chunk of a map"""
    def rows(rs):
        return bytes([len(rs)]) + b''.join(bytes([len(r)]) + bytes(v & 0xFF for v in r) for r in rs)
    return ba(list(types)) + rows(npcs) + rows(triggers) + rows(warps) + rows(chests) + rows(gates)


def build():
    # ---- map 34: start tile (2,4) facing down ----
    t34 = field([(7, H - 1)])
    for y in range(2, H - 1):
        t34[y][7] = PATH
    for y in range(3, 6):
        for x in range(9, 13):
            t34[y][x] = FLOOR
    write('data/map/34.mid', mid(t34))
    write('data/map/35.mid', mid(field([(7, 0)], 30, 40)))
    write('data/map/65.mid', mid(field([(7, H - 1)])))

    # entity rows: [x, y, sprite, source, shown/solid, dialog (1-based), emote, action row, move type, saved]
    npc34 = [[2, 5, 1, 0, 1, 1, 0, 0, 0, 0],      # villager: plain dialog 1
             [11, 3, 2, 0, 1, 0, 0, 0, 0, 0],     # innkeeper: script 1
             [12, 8, 3, 0, 1, 0, 0, 0, 0, 0]]     # save point: script 2
    chunks = [entities() for _ in range(MAPS)]
    chunks[34] = entities(types=[0, 1, 2], npcs=npc34,
                          chests=[[10, 12, 1, 40, 60]],         # [x, y, 1 closed, item (40 gold x10), count]
                          gates=[[7, H - 1, 2, 0, 35, 0]])      # [x, y, key, target gate, target map, 0 edge]
    # 35: gate 0 back to 34, gate 1 (walked on, going up) to 65; 65: gate 0 only an arrival (key 0: never taken)
    chunks[35] = entities(gates=[[7, 0, 1, 0, 34, 0], [3, 3, 1, 0, 65, 1]])
    chunks[65] = entities(gates=[[7, H - 1, 0, 1, 35, 0]])
    dialogs = [stra([]) for _ in range(MAPS)]
    speakers = [stra([]) for _ in range(MAPS)]
    dialogs[34] = stra(['听说山下的青石坡最近有妖兽出没，好几个上山砍柴的人都被咬伤了。你要是出门，'
                        '一定要多加小心。要是受了伤，就去东边的客栈歇一歇，老板会帮你恢复体力。'])
    speakers[34] = stra(['村民', '客栈老板', '路人'])

    # scripts of map 34: entity k+1 = npcTypes[k]; a script runs once unless something rewinds it
    ev = [scripts() for _ in range(MAPS)]
    ev[34] = scripts(
        # 0 rewinds the save point (script 2) once it has run; it runs before script 2, so after its prompt
        script([4, 34, 2], [49, 34, 2], [19]),
        # 1 inn: talk to the innkeeper, heal for money (or save when healthy); op 66/1 restarts the script
        script([2, 2], [14, 2, '客官要住店吗？住一晚可以恢复全部体力和法力。'], [66, 1]),
        # 2 save point: talk, save prompt
        script([2, 3], [66, 0]),
        # 3 story trigger: walking near the gate, once: the master's flying sword (flag bit 0), the main quest moves on,
        # a short wait (op 68), then a side quest
        script([37, 5, 14, 9, 16], [14, 0, '前方就是青石坡了，师父交代要去那里除掉作乱的妖兽，还把御剑术传给了你。'],
               [63, 0], [67, 0], [68, 30], [70, 0, 1]),
        # 4 story gate: the north-east path; op 5: 1 done if the full story is bought (isUnlocked(10)),
        # 2 the offer (ShopMenu.ITEM_PACK_B), 3 go on if bought, else rewind; op 38 walks the player back out first;
        # op 68 waits a map frame, which comes after the shop is left
        script([37, 12, 1, 13, 1], [5, 1], [14, 0, '山路被封住了，开启完整剧情后才能继续前进。'], [38, 11, 1], [5, 2], [68, 1], [5, 3],
               [14, 0, '完整剧情已开启，山路畅通了。']),
        # 5 the prologue, at once on a new game: the guided battle (op 55/0 makes the hero level 40 and runs BattleScreen's
        # guide) against two 小妖 (op 7: id, level, tier each), then 55/1 (the hero level 1, 紫萱 level 3)
        script([55, 0], [7, 4, 20, 0, 4, 20, 0], [55, 1]))

    # 65: zone k opens once script k has run (mapTiles[131] bit k): 0 never does (waits on a wall tile), 1 does at once
    ev[65] = scripts(script([37, 0, 0, 0, 0]), script([69, 1]))

    # wandering monsters (mapmon): A[map] = home tiles, B[map] = [min level, max level, monster ids...];
    # none on 34: a new game builds the map (loadGuards reads the party) before it makes the party
    mon_a = [[] for _ in range(MAPS)]
    mon_b = [[] for _ in range(MAPS)]
    mon_a[35], mon_b[35] = [7, 12], [1, 2, 0, 1]
    write('data/mapmon.dat', bm(mon_a) + bm(mon_b))
    write('data/ev.dat', pack(ev))

    # module 0: tiles [image, x, y, w, h] of /data/module/0.png
    write('data/module/0.data', sm([[0, 16 * i, 0, 16, 16] for i in range(4)], True))
    write('data/module/0.png', wrap(png_tiles(64, 16, [(0, 0, 16, 16, (72, 140, 64)), (16, 0, 16, 16, (110, 110, 120)),
                                                        (32, 0, 16, 16, (196, 170, 110)), (48, 0, 16, 16, (150, 100, 60))])))

    # sprites: player slot 0 (frames: walk 0-11, stand 12 down, 13 side, 14 up), NPCs 1-3, fly 5 (0..7),
    # loading star 46, push 64, chest 100 (0 closed, 2 open; action 2 = 6 steps), overlay 101, zones 56 (map 65)
    sprite('data/npc/0', 15, 4, 12, 14, (60, 90, 220))
    for i, rgb in [(1, (230, 220, 80)), (2, (240, 140, 40)), (3, (80, 220, 230))]:
        sprite('data/npc/%d' % i, 15, [[12], [12, 13]], 12, 14, rgb)
    sprite('data/npc/5', 8, 1, 16, 16, (60, 90, 220))
    sprite('data/npc/46', 2, 1, 8, 8)
    sprite('data/npc/64', 12, 1, 12, 14, (60, 90, 220))
    sprite('data/npc/100', 3, [[0], [0], [0, 1, 1, 2, 2, 2]], 14, 12, (150, 90, 40))
    sprite('data/npc/101', 4, [[0, 1, 2, 3]], 16, 16)
    sprite('data/npc/56', 15, 1, 16, 16, (240, 240, 120))
    # map sheets: 84 emote balloons (action = emote id), 86 wandering monster, 93 the marked one, 94 op 62 picture
    sprite('data/sprite/84', 5, [[1, 2, 3, 4]] * 12, 12, 12)
    sprite('data/sprite/86', 4, 1, 14, 14, (210, 60, 60))
    sprite('data/sprite/93', 4, 1, 14, 14, (170, 60, 210))
    sprite('data/sprite/94', 4, 1, 32, 32)
    for name in ['left', 'right']:
        write('data/ui/%s.png' % name, image(24, 16))
    write('data/ui/loading.png', image(120, 16))

    text('cityname', [{34: '蜀山脚下', 35: '青石坡', 65: '御剑台'}.get(m, '未知之地') for m in range(MAPS)])

    # 3: world map regions -> maps; per map [x, y, up, down, left, right] (neighbour maps, -1 none)
    city_pos = [[] for _ in range(MAPS)]
    city_pos[34], city_pos[35], city_pos[65] = [2, 4, -1, 35, -1, -1], [2, 14, 34, -1, -1, 65], [12, 14, -1, -1, 35, -1]
    e3 = bm([[34, 35, 65]]) + bm(city_pos)

    # 12: movement per layer (0 walk, 1 push, 2 NPC, 3 fly): step frames, base frame per facing (up, down, left, right),
    # [dx, dy] per direction 1..4 (index 0 unused), tile steps per direction 0..3, corner-slip probes, push offsets
    walk = [[0, 0], [0, -4], [0, 4], [-4, 0], [4, 0]]
    e12 = (bm([[0, 0, 1, 1], [0, 0, 1, 1], [0, 0, 0, 0, 1, 1, 1, 1], [0, 0]])
           + bm([[8, 0, 4, 4], [8, 0, 4, 4], [8, 0, 4, 4], [0, 0, 0, 0]])
           + bc([walk, walk, [[a * 4, b * 4] for a, b in walk], [[a * 2, b * 2] for a, b in walk]])
           + ba([0, 0, -1, 1]) + ba([-1, 1, 0, 0])
           + bm([[0] * 10, [-16, 0, 16, 0, -16, -4, 16, -4, 3, 4], [-16, 0, 16, 0, -16, 4, 16, 4, 3, 4],
                 [0, -16, 0, 16, -4, -16, -4, 16, 1, 2], [0, -16, 0, 16, 4, -16, 4, 16, 1, 2]])
           + bm([[0, 0], [0, -16], [0, 16], [-16, 0], [16, 0]]))

    # 15: module of each map, module images (png ids), fly paths (map 65 only: path k + 4 = zone k): rows
    # [map, x0, y0, x1, y1, ...]; a row on another map teleports there; zone 1 flies down to 35 beside its gate 1
    e15 = ba([0] * MAPS) + bm([[0]]) + bc([[]] * 5 + [[[65, 7, 9], [35, 3, 5, 3, 6]]])
    return {0: per_map(chunks), 1: per_map(dialogs), 2: per_map(speakers), 3: e3, 12: e12, 15: e15}
