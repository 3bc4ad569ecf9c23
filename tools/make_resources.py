#!/usr/bin/env python3
"""Writes the game's resources into src/main/resources in their plainest working form:
flat-colour placeholder art, silent MIDI tunes and the binary data files in the layouts that
GameScreen reads. Run from the project root: python3 tools/make_resources.py"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def u16(*values):
    return b''.join(struct.pack('>H', v & 0xFFFF) for v in values)


def s8(*values):
    return bytes(v & 0xFF for v in values)


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def png(width, height, rects, background=(0, 0, 0, 0)):
    """A truecolour+alpha PNG: background, then flat (x, y, w, h, (r, g, b)) rectangles."""
    pixels = [[background] * width for _ in range(height)]
    for x, y, w, h, rgb in rects:
        for yy in range(y, y + h):
            for xx in range(x, x + w):
                pixels[yy][xx] = rgb + (255,)
    raw = b''.join(b'\0' + bytes(c for p in row for c in p) for row in pixels)

    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def resource(body, header=b''):
    """Every .bin: a u16 body length, the file's header fields, then the body."""
    return u16(len(body)) + header + body


# ---- art: the sprite sheet's flat regions and the pieces that point into them ----
# kind: (sheet x, y, w, h, colour, piece x, piece y)
KINDS = {
    'rider': (0, 0, 10, 16, (40, 80, 255), -5, -16),
    'paper': (12, 0, 4, 4, (255, 255, 255), -2, -4),
    'score': (18, 0, 8, 6, (255, 230, 0), -4, -6),
    'fall': (28, 0, 12, 8, (255, 140, 0), -6, -8),
    'object': (42, 0, 12, 12, (220, 30, 30), -6, -12),
    'icon': (56, 0, 5, 5, (0, 220, 220), -2, -2),
    'badge': (64, 0, 6, 6, (230, 0, 230), -3, -6),
    'splat': (72, 0, 6, 4, (120, 70, 20), -3, -4),
    'picture': (80, 0, 10, 10, (160, 160, 160), -10, -10),
    'mailbox': (0, 16, 6, 8, (250, 250, 250), -3, -8),
    'doorstep': (8, 16, 8, 4, (150, 110, 60), -4, -4),
    'window': (18, 16, 8, 6, (120, 200, 255), -4, -6),
    'flowers': (28, 16, 10, 6, (255, 100, 180), -5, -6),
    'trampled': (40, 16, 10, 6, (110, 80, 60), -5, -6),
    'obstacle': (52, 16, 8, 10, (60, 60, 60), -4, -10),
    'ramp': (62, 16, 12, 4, (255, 200, 120), -6, -4),
    'target': (76, 16, 8, 8, (255, 0, 0), -4, -8),
    'hit target': (86, 16, 8, 8, (128, 0, 0), -4, -8),
    'flag spot': (0, 26, 4, 4, (90, 90, 0), -2, -4),
    'hazard': (6, 26, 10, 10, (255, 255, 0), -5, -10),
    'bundle': (18, 26, 8, 6, (240, 240, 200), -4, -6),
}
SPRITES = {0: 'rider', 1: 'rider', 2: 'rider', 3: 'rider', 4: 'paper', 5: 'score', 6: 'fall',
           7: 'object', 8: 'mailbox', 9: 'doorstep', 10: 'window', 11: 'flowers', 12: 'trampled',
           13: 'obstacle', 14: 'ramp', 15: 'target', 16: 'hit target', 17: 'flag spot',
           18: 'hazard', 19: 'bundle', 44: 'splat', 47: 'icon', 51: 'badge', 97: 'badge',
           123: 'picture'}
COLS, ROWS = 21, 14  # frames per sprite: columns (heading, frame) by rows (animation step)

write('SpriteData.png', png(96, 36, [(x, y, w, h, c) for x, y, w, h, c, _, _ in KINDS.values()]))
# LevelGfx.png: tile v is the 2x2 cell at x = 2v: 0 lawn, 1 road, 2 pavement, 3 verge
TILES = [(40, 160, 40), (90, 90, 90), (190, 190, 190), (120, 200, 80)]
write('LevelGfx.png', png(2 * len(TILES), 2, [(2 * v, 0, 2, 2, c) for v, c in enumerate(TILES)], (0, 0, 0, 255)))
write('splash.png', png(132, 176, [], (20, 40, 120, 255)))
write('MW.png', png(132, 176, [], (200, 30, 30, 255)))

# ---- SpriteData.bin: 6-byte records, then a pointer table per kind, then the 8-byte pieces ----
count = max(SPRITES) + 1
tables_at = 6 * count
kinds = list(KINDS)
pieces_at = tables_at + len(kinds) * COLS * ROWS * 2
records = b''
for s in range(count):
    table = tables_at + kinds.index(SPRITES.get(s, 'object')) * COLS * ROWS * 2
    records += u16(table) + s8(1, ROWS) + u16(0)
tables = b''.join(u16(pieces_at + 8 * k) * (COLS * ROWS) for k in range(len(kinds)))
pieces = b''
for sx, sy, w, h, _, px, py in KINDS.values():
    pieces += s8(px, py, w, h) + u16(px - sx, py - sy)
write('SpriteData.bin', resource(records + tables + pieces, u16(0)))

# ---- FGObjectData.bin: a 7-byte record per sprite type (types 7v, v < 122), then the variant
# lists, danger boxes, victim boxes, the 15 rules and the per-course code tables ----
PAPER, HAZARD, BUNDLE = 0, 20, 21          # entity opcodes: sprite types 0, 140 and 147
# sprite type: (steps, speed, sprite number, ticks per step - 1)
TYPES = {0: (22, 40, 4, 1), 847: (22, 40, 4, 1), 707: (22, 40, 4, 1), 35: (4, 0, 6, 3),
         14: (6, 0, 5, 1), 21: (6, 0, 5, 1), 28: (6, 0, 5, 1), 448: (6, 0, 5, 1),
         7 * HAZARD: (8, 8, 18, 3), 7 * BUNDLE: (100, 0, 19, 49)}
variants_at = 7 * 122
danger_at = variants_at + 128
victim_at = danger_at + 2 * 4
rules_at = victim_at + 4
codes_at = rules_at + 15 * 4
body = b''
for t in range(0, 7 * 122, 7):
    steps, speed, sprite, ticks = TYPES.get(t, (8, 0, 7, 0))
    body += s8(steps, speed, sprite, 0, ticks) + u16(variants_at)
body += bytes(128)                         # variant lists: variant 0 on every step
body += s8(-12, -12, 24, 24)               # danger box 0: the hazard makes the rider fall
body += s8(-16, -16, 32, 32)               # danger box 1: the bundle (picked up with bit 7)
body += s8(-12, -12, 24, 24)               # victim box 0: a paper hits the hazard
body += b'\xff' * (15 * 4)                # rules: 255 matches nothing
body += bytes(31)                          # no house block has a code list
write('FGObjectData.bin', resource(body, u16(danger_at, victim_at, rules_at, codes_at, codes_at, codes_at)))


# ---- BGObjectData.bin: a script offset per scenery type 0-250 ----
def script(draw, touch=None, hit=None, slanted_touch=True):
    """flags, four offsets (draw list, bounds, touch box, hit box), then the parts."""
    flags = (0x10 | (0x20 if slanted_touch else 0) if touch else 0) | (0x40 if hit else 0)
    parts = b''.join(s8(*entry) for entry in draw) + s8(-1)
    draw_at = 5
    touch_at = hit_at = draw_at + len(parts) - 1
    if touch:
        touch_at = 5 + len(parts)
        parts += s8(*touch)
    if hit:
        hit_at = 5 + len(parts)
        parts += s8(*hit)
    return s8(flags, draw_at, touch_at, touch_at, hit_at) + parts


FLAG_SPOT, MAILBOX, DOORSTEP, OTHER_DOORSTEP, WINDOW = 0, 155, 1, 216, 4
FLOWERS, TRAMPLED, OBSTACLE, RAMP, TARGET, HIT_TARGET = 3, 20, 21, 22, 23, 27
# touch box: y, x, w, h, action, new type[, pair], record; hit box: y, x, w, h, effect bits,
# new type[, pair], record
SCENERY = {
    FLAG_SPOT: script([(17, 0, 0, 0)]),
    MAILBOX: script([(8, 0, 0, 0)], hit=(-16, -24, 48, 32, 0x40, 255, 255)),
    DOORSTEP: script([(9, 0, 0, 0)], hit=(-16, -24, 48, 32, 0x04, 255, 255)),
    OTHER_DOORSTEP: script([(9, 0, 0, 0)]),
    WINDOW: script([(10, 0, 0, 0)], hit=(-16, -24, 48, 32, 0x18, 255, 255)),
    FLOWERS: script([(11, 0, 0, 0)], touch=(-8, -12, 24, 16, 0x19, TRAMPLED, 0, 255)),
    TRAMPLED: script([(12, 0, 0, 0)]),
    OBSTACLE: script([(13, 0, 0, 0)], touch=(-8, -12, 24, 16, 0x80, 255, 255)),
    RAMP: script([(14, 0, 0, 0)], touch=(-8, -16, 32, 16, 0x40, 255, 255)),
    TARGET: script([(15, 0, 0, 0)], hit=(-16, -24, 48, 32, 0x04, HIT_TARGET, 0, 255)),
    HIT_TARGET: script([(16, 0, 0, 0)]),
}
for course in range(3):                    # a delivered house's flag: sprite 97, column = course
    SCENERY[211 + course] = script([(97, 0, 0, course)])
table, code, offsets = b'', b'', {}
for t in range(251):
    body = SCENERY.get(t, script([]))
    if body not in offsets:
        offsets[body] = 251 * 2 + len(code)
        code += body
    table += u16(offsets[body])
write('BGObjectData.bin', resource(table + code))

# ---- EntityData.bin: a script offset per entity type 0-250 ----
HAZARD_ENTITY, BUNDLE_ENTITY = 100, 101
ENTITIES = {
    0: s8(239, 12, PAPER, -1),             # a paper thrown to the left (direction 12)
    250: s8(239, 12, 121, -1),             # the last day's paper, sprite type 847
    # comes down the street (direction 8) with danger box 0 and victim box 0, for ever
    HAZARD_ENTITY: s8(229, 0, -1, 228, 0, -1, 239, 8, HAZARD, 253, -2),
    BUNDLE_ENTITY: s8(229, 0x81, -1, BUNDLE, -1),
}
table, code, offsets = b'', b'', {}
for t in range(251):
    body = ENTITIES.get(t, s8(-1))
    if body not in offsets:
        offsets[body] = 251 * 2 + len(code)
        code += body
    table += u16(offsets[body])
write('EntityData.bin', resource(table + code))

# ---- LevelMaps.bin: every tile set shares one table whose 36 rows share one stream ----
HIT_COUNT = 128
RUNS = [(32, 0), (12, 2), (72, 1), (12, 3)]    # cells of lawn, pavement, road, verge


def stream(codes):
    out = b''
    for a, b in zip(codes[0::2], codes[1::2] + [0] * (len(codes) % 2)):
        out += bytes([a & 0xFF, (a >> 8) | ((b >> 8) << 4), b & 0xFF])
    return out


codes = []
for length, tile in RUNS:
    codes += [0x800 | length, tile]
assert sum(length for length, _ in RUNS) == HIT_COUNT
table_at = 32 * 2
stream_at = table_at + 36 * 2
maps = u16(table_at) * 32 + u16(stream_at) * 36 + stream(codes)
# hitCount, mapHeight, tileCount, flipThreshold, flipStep, frameSize, countA, cellWidth,
# cellHeight, largeRun, objectCount
header = u16(HIT_COUNT, 36, len(TILES), 4095, 0, 4095, 4095, 1, 1, 1, 0)
write('LevelMaps.bin', resource(maps, header))

# ---- the three courses: 1116 rows; each house lot gets its flag spot, mailbox, doorstep,
# window and flowers, some lots an obstacle, a hazard, a bundle or a ramp, and the training
# course its targets ----
rows = {}


def place(row, kind, cell, extra=None):
    entry = s8(kind, cell + 1 | (0x80 if extra is not None else 0))
    rows[row] = rows.get(row, b'') + entry + (s8(extra) if extra is not None else b'')


for lot in list(range(1, 11)) + list(range(12, 22)):
    top = 36 * lot
    place(top + 2, FLAG_SPOT, 40)
    place(top + 6, MAILBOX, 42)
    place(top + 18, DOORSTEP, 37)
    place(top + 30, WINDOW, 31)
    place(top + 34, FLOWERS, 50)
for lot in (2, 8, 14):
    place(36 * lot + 20, OBSTACLE, 62)
for lot in (3, 13):
    place(36 * lot + 34, HAZARD_ENTITY, 100, 0xFF)
for lot in (4, 9, 16):
    place(36 * lot + 10, BUNDLE_ENTITY, 78, 0xFF)
for lot in (5, 18):
    place(36 * lot + 26, RAMP, 81)
for row in range(876, 1090, 24):
    place(row, TARGET, 60)
table, lists = b'', b''
for row in range(1116):
    if row in rows:
        table += u16(2232 + len(lists))
        lists += rows[row] + s8(-1)
    else:
        table += u16(0)
for name in ('ESTrg.bin', 'MRTrg.bin', 'HWTrg.bin'):
    write(name, resource(table + lists, u16(0)))

# ---- tunes: silent Standard MIDI files, one second long ----
track = b'\x00\xff\x51\x03\x07\xa1\x20' + b'\x81\x40\xff\x2f\x00'
midi = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track
for tune in ('PBEnterName', 'PBGameFailure', 'PBGameSuccess', 'PBMain', 'PBIntro', 'PBTGSuccess',
             'PBTGTune', 'PBGameFailure2', 'PBLevelFailure', 'PBLevelSuccess'):
    write(tune + '.mid', midi)
