"""Writers for the game's resource formats (see ../README.md): packs, read*-compatible
encoders, placeholder PNGs, sprite .data files, texts. Paths are relative to src/main/resources."""
import os
import struct
import zlib

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))


def write(path, data):
    """writes bytes (or str as UTF-8) to ROOT/path"""
    full = os.path.join(ROOT, path)
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, 'wb') as f:
        f.write(data.encode('utf-8') if isinstance(data, str) else data)


# ---- values read at readPos (GameView) ----
def s8(v):
    return struct.pack('>b', v)


def s16(v):
    return struct.pack('>h', v)


def s32(v):
    return struct.pack('>i', v)


def ba(a):
    """readByteArray: u8 n, n x s8"""
    return bytes([len(a)]) + b''.join(s8(v) for v in a)


def bm(rows):
    """readByteMatrix"""
    return bytes([len(rows)]) + b''.join(ba(r) for r in rows)


def bc(cube):
    """readByteCube"""
    return bytes([len(cube)]) + b''.join(bm(m) for m in cube)


def sa(a, var=False):
    """readShortArray (var: u16 count)"""
    return (struct.pack('>H', len(a)) if var else bytes([len(a)])) + b''.join(s16(v) for v in a)


def sm(rows, var=False):
    """readShortMatrix / readShortMatrixVar"""
    return (struct.pack('>H', len(rows)) if var else bytes([len(rows)])) + b''.join(sa(r, var) for r in rows)


def sc(cube, var=False):
    """readShortCube / readShortCubeVar"""
    return (struct.pack('>H', len(cube)) if var else bytes([len(cube)])) + b''.join(sm(m, var) for m in cube)


def chars(s):
    """u8 char count + UTF-16BE (strings in packs and scripts)"""
    b = s.encode('utf-16-be')
    return bytes([len(b) // 2]) + b


def stra(a):
    """readStringArray"""
    return bytes([len(a)]) + b''.join(chars(s) for s in a)


def strm(rows):
    """readStringMatrix"""
    return bytes([len(rows)]) + b''.join(stra(r) for r in rows)


# ---- packs: records of u16 length + data ----
def record(payload):
    return struct.pack('>H', len(payload)) + payload


def pack(payloads):
    """2.dat / ev.dat: one record per payload"""
    return b''.join(record(p) for p in payloads)


def per_map(payloads):
    """payload of 2.dat entries 0..2: one sub-record per map id (extractChunk)"""
    return pack(payloads)


# ---- images: u16 length + PNG ----
def png(w, h, rgb=None):
    """w x h PNG: transparent, or a flat rgb = (r, g, b) box with a darker 1-px frame"""
    return png_tiles(w, h, [(0, 0, w, h, rgb)])


def png_tiles(w, h, rects):
    """palette PNG: index 0 transparent, then one filled rectangle per (x, y, w, h, rgb or None) with a darker 1-px frame"""
    pal, idx = [(0, 0, 0)], []
    px = [[0] * w for _ in range(h)]
    for (x0, y0, rw, rh, rgb) in rects:
        if rgb is None:
            continue
        fill = len(pal)
        pal += [rgb, tuple(c * 2 // 3 for c in rgb)]
        for y in range(y0, y0 + rh):
            for x in range(x0, x0 + rw):
                edge = x in (x0, x0 + rw - 1) or y in (y0, y0 + rh - 1)
                px[y][x] = fill + 1 if edge else fill
    raw = b''.join(b'\0' + bytes(r) for r in px)

    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xFFFFFFFF)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
            + chunk(b'PLTE', b''.join(bytes(c) for c in pal)) + chunk(b'tRNS', b'\0')
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def image(w, h, rgb=None):
    """an image file of MainCanvas.loadImage: u16 length + PNG"""
    p = png(w, h, rgb)
    return struct.pack('>H', len(p)) + p


def wrap(p):
    return struct.pack('>H', len(p)) + p


def image_array(pngs):
    """MainCanvas.loadImageArray (/logo/logo.dat): s8 n, then n x (s16 length + PNG)"""
    return s8(len(pngs)) + b''.join(struct.pack('>h', len(p)) + p for p in pngs)


# ---- sprites: <path>.data + <path>.png ----
def sprite_data(modules, frames, actions):
    """modules [x,y,w,h]; frames: lists of parts [module,dx,dy,transform]; actions: lists of steps [frame,duration]"""
    return sm(modules, True) + sc(frames, True) + sc(actions, True)


def sprite(path, nframes, actions, w=16, h=16, rgb=None, dx=None, dy=None):
    """placeholder sprite: one w x h module drawn by every frame at (dx, dy) (default: centred on x, standing on y);
    actions: list of frame lists (duration 2 each) or an int n = n actions cycling frames 0 and 1"""
    dx = -(w // 2) if dx is None else dx
    dy = -h if dy is None else dy
    if isinstance(actions, int):
        actions = [[0, min(1, nframes - 1)] for _ in range(actions)]
    write(path + '.data', sprite_data([[0, 0, w, h]], [[[0, dx, dy, 0]] for _ in range(nframes)],
                                      [[[f, 2] for f in a] for a in actions]))
    write(path + '.png', image(w, h, rgb))


def text(name, lines):
    """/data/text/<name>.txt: UTF-8, one entry per line"""
    write('data/text/%s.txt' % name, '\n'.join(lines) + '\n')
