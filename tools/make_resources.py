#!/usr/bin/env python3
"""Writes the game's resources into src/main/resources (run from the project root).

Containers (/1 /2 /21 /22 /23 /24, and /3../20) use the layout
Game.openResource/seekResource read; sprites use the layout Animation.load reads. The art is
blank placeholder: one flat colour per sprite module.
"""
import colorsys
import math
import os
import struct
import zlib

OUT = os.path.join('src', 'main', 'resources')


def write_container(name, entries):
    """u16 entry count, u16 segment count (1), u16 first entry of segment 0, (count + 1) s32
    absolute offsets, then each entry behind one skipped byte."""
    header = 2 + 2 + 2 + 4 * (len(entries) + 1)
    offsets = [header]
    for e in entries:
        offsets.append(offsets[-1] + 1 + len(e))
    out = struct.pack('<HHH', len(entries), 1, 0) + struct.pack('<%di' % len(offsets), *offsets)
    out += b''.join(b'\0' + bytes(e) for e in entries)
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(out)


def argb(rgb):
    return struct.unpack('<i', struct.pack('<I', 0xFF000000 | rgb))[0]


def hue(i, s=0.7, v=0.9):
    r, g, b = colorsys.hsv_to_rgb((i * 0.618034) % 1.0, s, v)
    return int(r * 255) << 16 | int(g * 255) << 8 | int(b * 255)


def sprite(modules, frames, actions, palettes):
    """modules: (w, h, palette index); frames: lists of (module, x, y, flip);
    actions: lists of (frame, x, y, duration); palettes: lists of RGB colours."""
    out = struct.pack('<H', len(modules))
    for w, h, _ in modules:
        out += struct.pack('<HH', w, h)
    out += struct.pack('<H', len(frames)) + bytes(len(f) for f in frames)
    for f in frames:
        for m, x, y, flip in f:
            out += struct.pack('<BbbB', m, x, y, flip)
    out += struct.pack('<H', len(actions)) + bytes(len(a) for a in actions)
    for a in actions:
        for rec in a:
            out += struct.pack('<4h', *rec)
    out += struct.pack('<BH', len(palettes), len(palettes[0]) if palettes else 0)
    for p in palettes:
        out += b''.join(struct.pack('<i', argb(c)) for c in p)
    for w, h, index in modules:
        out += bytes([index]) * (w * h)
    return out


def plain_sprite(colour, w, h, origin='bottom', frames=130, actions=96, counts=None):
    """One w x h module drawn by every frame, its origin at the bottom centre, the centre or the
    top left. Each action has 4 records (frames 0..3, duration 1) unless `counts` says otherwise."""
    if origin == 'topleft':
        x, y = 0, 0
    else:
        x, y = -w // 2, -h if origin == 'bottom' else -h // 2
    acts = [[(i, 0, 0, 1) for i in range((counts or {}).get(a, 4))] for a in range(actions)]
    return sprite([(w, h, 0)], [[(0, clamp(x), clamp(y), 0)]] * frames, acts, [[colour]])


def clamp(v):
    return max(-128, min(127, v))


def menu_sprites():
    return [
        sprite([(240, 320, 0)], [[(0, 0, 0, 0)]], [[(0, 0, 0, 1)]], [[0x203060]]),  # title picture
        plain_sprite(0xE0C040, 120, 20, 'center', frames=30, actions=10, counts={7: 8}),
        plain_sprite(0x40C040, 16, 16, 'center', frames=16, actions=4, counts={0: 4, 1: 12, 2: 1}),
        sprite([(240, 256, 0)], [[(0, -120, -128, 0)]], [[(0, 0, 0, 1)]], [[0x302040]]),  # menu back (offsets are bytes)
    ]


def game_sprites():
    out = []
    for slot in range(54):
        c = hue(slot)
        if slot == 12:     # digits are frames 15..24, 9 px wide
            s = plain_sprite(c, 9, 12, 'topleft')
        elif slot == 16:   # floating numbers: actions 11..20 and 35..44 run 20 records
            s = plain_sprite(c, 8, 12, 'center', counts=dict((a, 20) for a in list(range(11, 21)) + list(range(35, 45))))
        elif slot == 20:   # menus: panels, buttons; frame 4 (the node map) has 31 records
            s = node_map(c)
        elif slot == 21 or slot == 22:
            s = plain_sprite(c, 20, 20, 'center')
        elif slot == 23:   # node tree: actions 0..2 hold 18 node positions, 3 holds 2, 4..6 17 links
            s = node_tree(c)
        else:
            s = plain_sprite(c, 16, 32)
        out.append(s)
    return out


def node_map(c):
    # Frames drawn at the screen centre are a 220x228 panel, frames 96..112 a 160x28 button.
    # Frame 4 (the node map) is the panel plus 30 markers; the game reads the x of records 2
    # and 30 as the map's scroll position.
    uses = dict((f, 1) for f in (0, 4, 5, 6, 57, 65, 66, 113, 126))
    uses.update((f, 2) for f in range(96, 113))
    mods = [(24, 24, 0), (220, 228, 1), (160, 28, 2)]
    frames = []
    for f in range(130):
        m = uses.get(f, 0)
        frames.append([(m, clamp(-mods[m][0] // 2), clamp(-mods[m][1] // 2), 0)])
    frames[4] = [(1, -110, -114, 0)] + [(0, 0 if i != 29 else -120, -12, 0) for i in range(30)]
    counts = {6: 2, 7: 2}
    acts = [[(i, 0, 0, 1) for i in range(counts.get(a, 4))] for a in range(96)]
    return sprite(mods, frames, acts, [[c, hue(1, 0.5, 0.35), hue(4, 0.5, 0.35)]])


def node_tree(c):
    frames = [[(0, -4, -4, 0)] for _ in range(130)]
    acts = []
    for a in range(96):
        if a < 3:
            acts.append([(0, 20 + (r % 6) * 50 + a * 8, -60 + (r // 6) * 40, 1) for r in range(18)])
        elif a == 3:
            acts.append([(0, 20 + r * 50, 70, 1) for r in range(2)])
        elif a < 7:
            acts.append([(0, 45 + (r % 6) * 50, -60 + (r // 6) * 40 + (a - 4) * 4, 1) for r in range(17)])
        else:
            acts.append([(i, 0, 0, 1) for i in range(4)])
    return sprite([(8, 8, 0)], frames, acts, [[c]])


def stage_art():
    stages = 18
    tiles = sprite([(20, 20, m % 4) for m in range(64)], [[(m, 0, 0, 0)] for m in range(64)], [],
                   [[hue(s + 7, 0.6, v) for v in (0.8, 0.6, 0.45, 0.3)] for s in range(stages)])
    backdrop = sprite([(240, 180, 0)], [[(0, 0, 0, 0)]], [], [[hue(s + 7, 0.4, 0.25)] for s in range(stages)])
    tints = sprite([], [], [], [[hue(i, 0.6, 0.6) for i in range(8)]])
    colours = sprite([(20, 20, m % 8) for m in range(64)], [[(m, 0, 0, 0)] for m in range(64)], [],
                     [[hue(i, 0.3, 0.7) for i in range(8)]])
    return [tiles, backdrop, tints, colours]


def sine_table():
    # 256 steps over a full turn, 1024 = 1.0.
    return struct.pack('<256i', *[int(round(math.sin(i * 2 * math.pi / 256) * 1024)) for i in range(256)])


def midi():
    # Format 0, one track, 96 ticks per beat; the track only waits one beat and ends.
    track = b'\x60\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


def wav():
    # 0.1 s of 8-bit mono silence at 8000 Hz.
    samples = b'\x80' * 800
    fmt = struct.pack('<HHIIHH', 1, 1, 8000, 8000, 1, 8)
    body = b'WAVE' + b'fmt ' + struct.pack('<I', len(fmt)) + fmt + b'data' + struct.pack('<I', len(samples)) + samples
    return b'RIFF' + struct.pack('<I', len(body)) + body


def utf(s):
    # DataInputStream.readUTF: big-endian u16 length, then modified UTF-8 of the UTF-16 units
    # (NUL as C0 80, characters beyond U+FFFF as two 3-byte surrogates).
    b = s.encode('utf-16-be', 'surrogatepass')
    out = bytearray()
    for unit in struct.unpack('>%dH' % (len(b) // 2), b):
        if 0 < unit < 0x80:
            out.append(unit)
        elif unit < 0x800:
            out += bytes([0xC0 | unit >> 6, 0x80 | unit & 0x3F])
        else:
            out += bytes([0xE0 | unit >> 12, 0x80 | unit >> 6 & 0x3F, 0x80 | unit & 0x3F])
    return struct.pack('>H', len(out)) + bytes(out)


def string_table(path, size):
    # 6 skipped bytes, big-endian s16 count, readUTF strings. Without the text file, numbered placeholders.
    if os.path.exists(path):
        with open(path, encoding='utf-8') as f:
            text = f.read()
        if text.endswith('\n'):
            text = text[:-1]
        lines = [l.replace('\\n', '\n') for l in text.split('\n')]
    else:
        lines = [str(i) for i in range(size)]
    return b'\0' * 6 + struct.pack('>h', len(lines)) + b''.join(utf(l) for l in lines)


def png(path, w, h, rgb):
    raw = (b'\0' + bytes([rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255]) * w) * h

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xFFFFFFFF)
    data = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
    data += chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b'')
    with open(os.path.join(OUT, path), 'wb') as f:
        f.write(data)


# Stage data: the containers "3".."20" (stages 0-17) that Game's loadTileMap / loadStage /
# parseLevelData read.
W, H = 40, 18          # stage map in 20 px tiles (800 x 360 px)
BW, BH = 20, 18        # back layer, scrolled slower than the map
GROUND = 16            # first ground row; its top is at y = 320
EMPTY, ONE_WAY, SOLID = 0, 1, 20   # collision codes (getTile answers 20 outside the map)
TOP, FILL, PLATFORM, PLAIN = 0, 1, 2, 3   # foreground tile ids (frames of the stage tile sprite)
BACKDROP = 165         # the backdrop buffer's height (Game.ensureBuffer); the tiles cover the rest

# object types (Creature); a record is {type, x, y, id, flags, param}, x/y = feet
PLAYER, WATCHER, ITEM, GOAL, SPAWNER = 0, 59, 1, 2, 4
ENEMIES = (20, 23, 24, 25, 26)
BOSSES = {4: 9, 8: 10, 12: 21, 16: 22, 17: 7}
ARENA = 9


def u16(v):
    return struct.pack('<H', v & 0xffff)


def size(w, h):
    return u16(w) + u16(h)


def flips(w, h):
    # two bits per tile, four tiles a byte; no tile is flipped
    return bytes((w * h + 3) // 4)


def platforms(stage):
    # three-tile platforms (column, row), shifted a little from stage to stage
    s = stage % 4
    return [(7 + s, 13), (13 + s, 11), (21 - s, 13), (27 + s, 11), (33 - s, 13)]


def layers(stage):
    coll = bytearray([EMPTY] * (W * H))
    # cells the backdrop does not reach get a plain tile, so every frame repaints the whole view
    fore = bytearray([255 if (y + 1) * 20 <= BACKDROP else PLAIN for y in range(H) for x in range(W)])
    for x in range(W):
        for y in range(GROUND, H):
            coll[x + y * W] = SOLID
            fore[x + y * W] = TOP if y == GROUND else FILL
    for (px, py) in platforms(stage):
        for x in range(px, px + 3):
            coll[x + py * W] = ONE_WAY
            fore[x + py * W] = PLATFORM
    back = bytearray([0 if y < BH - 4 else 1 for y in range(BH) for x in range(BW)])
    return bytes(coll), bytes(fore), bytes(back)


def record(kind, x, y, flags=0, param=0):
    return bytes([6]) + b''.join(u16(a) for a in (kind, x, y, 0, flags, param))


def objects(stage):
    floor = GROUND * 20
    if stage == 0:
        # the hub: no player walks there, the watcher stands in for it
        return record(WATCHER, 120, floor)
    out = [record(PLAYER, 40, floor)]
    if stage == ARENA:
        out.append(record(SPAWNER, 600, floor, 1, ENEMIES[0]))
        return b''.join(out)
    n = 3 + stage // 4
    for i in range(n):
        out.append(record(ENEMIES[(stage + i) % len(ENEMIES)], 200 + i * 540 // n, floor, 1))
    for i, (px, py) in enumerate(platforms(stage)):
        out.append(record(ITEM, px * 20 + 30, py * 20, 0, (stage + i) % 8))
    if stage in BOSSES:
        out.append(record(BOSSES[stage], W * 20 - 120, floor, 1))
    out.append(record(GOAL, W * 20 - 40, floor))
    return b''.join(out)


def script():
    # one slot (id 0), run when the goal enables it: a track of type 1 (camera) with one
    # block at tick 15 holding op 38, handleEvent(3, 0): the stage is cleared
    block = u16(15) + bytes([1]) + bytes([38]) + u16(3) + u16(0)
    track = bytes([1, 0]) + u16(1) + block
    slot = u16(0) + bytes([1]) + u16(0) + track
    return bytes([1]) + slot


def make_stages():
    for stage in range(18):
        coll, fore, back = layers(stage)
        write_container(str(stage + 3), [
            objects(stage),
            coll, size(W, H),
            b'',
            fore, size(W, H), flips(W, H),
            back, size(BW, BH), flips(BW, BH),
            script(),
        ])


def main():
    os.makedirs(OUT, exist_ok=True)
    write_container('1', menu_sprites())
    write_container('2', game_sprites())
    write_container('21', [string_table(os.path.join('tools', 'strings0.txt'), 360),
                           string_table(os.path.join('tools', 'strings1.txt'), 190)])
    write_container('22', stage_art())
    write_container('23', [sine_table()])
    write_container('24', [midi() for _ in range(10)] + [wav() for _ in range(8)])
    make_stages()
    png('logo.png', 160, 80, 0x3060C0)
    png('logo1.png', 160, 80, 0xC06030)
    png('spl.png', 240, 320, 0x204020)
    png('spl1.png', 240, 320, 0x402020)
    png('mask.png', 24, 320, 0x808080)
    png('word.png', 240, 320, 0x202040)
    for i, c in enumerate((0x806020, 0x208060, 0x602080, 0x808020, 0x208080)):
        png('r%d.png' % (i + 1), 216, 100, c)


if __name__ == '__main__':
    main()
