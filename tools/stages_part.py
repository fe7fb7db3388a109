# Stage data of the game: writes the containers "3".."20" (stages 0-17) that Game's
# loadTileMap / loadStage / parseLevelData read. Imported by make_resources.py.
import struct

W, H = 40, 18          # stage map in 20 px tiles (800 x 360 px)
BW, BH = 20, 18        # back layer, scrolled slower than the map
GROUND = 16            # first ground row; its top is at y = 320
EMPTY, ONE_WAY, SOLID = 0, 1, 20   # collision codes (getTile answers 20 outside the map)
TOP, FILL, PLATFORM = 0, 1, 2   # foreground tile ids (frames of the stage tile sprite)

# object types (helper "creature"); a record is {type, x, y, id, flags, param}, x/y = feet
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
    fore = bytearray([255] * (W * H))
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


def make_stages(write_container):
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
