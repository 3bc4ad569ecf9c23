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
}
SPRITES = {0: 'rider', 1: 'rider', 2: 'rider', 3: 'rider', 4: 'paper', 5: 'score', 6: 'fall',
           7: 'object', 44: 'splat', 47: 'icon', 51: 'badge', 97: 'badge', 123: 'picture'}
COLS, ROWS = 21, 14  # frames per sprite: columns (heading, frame) by rows (animation step)

write('SpriteData.png', png(96, 16, [(x, y, w, h, c) for x, y, w, h, c, _, _ in KINDS.values()]))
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
TYPE_SPRITE = {0: 4, 847: 4, 707: 4, 14: 5, 21: 5, 28: 5, 448: 5, 35: 6}
variants_at = 7 * 122
danger_at = variants_at + 32
victim_at = danger_at + 8 * 4
rules_at = victim_at + 8 * 4
codes_at = rules_at + 15 * 4
body = b''
for t in range(0, 7 * 122, 7):
    steps, speed = {0: (10, 24), 847: (10, 24), 35: (4, 0)}.get(t, (8, 0))
    body += s8(steps, speed, TYPE_SPRITE.get(t, 7), 0, 1) + u16(variants_at)
body += bytes(32)                          # variant lists: variant 0 on every step
body += s8(-6, -12, 12, 12) * 8            # danger boxes
body += s8(-6, -12, 12, 12) * 8            # victim boxes
body += b'\xff' * (15 * 4)                 # rules: 255 matches nothing
body += bytes(31)                          # no house block has a code list
write('FGObjectData.bin', resource(body, u16(danger_at, victim_at, rules_at, codes_at, codes_at, codes_at)))

# ---- BGObjectData.bin: a script offset per scenery type 0-250, all the empty script ----
empty = 251 * 2
write('BGObjectData.bin', resource(u16(empty) * 251 + s8(0, 5, 5, 5, 5, -1)))

# ---- EntityData.bin: a script offset per entity type 0-250; types 0 and 250 throw a paper
# (sprite types 0 and 847 = 7 * 121), the others end at once ----
scripts = {0: s8(0, -1), 250: s8(121, -1)}
table, code = b'', b''
for t in range(251):
    if t in scripts:
        table += u16(251 * 2 + len(code))
        code += scripts[t]
    else:
        table += u16(251 * 2 + 2 * len(scripts))  # the shared empty script after the named ones
code = scripts[0] + scripts[250] + s8(-1)
write('EntityData.bin', resource(table + code))

# ---- LevelMaps.bin: every tile set shares one table whose 36 rows share one stream ----
HIT_COUNT = 128
RUNS = [(36, 0), (12, 2), (68, 1), (12, 3)]    # cells of lawn, pavement, road, verge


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

# ---- the three courses: 1116 rows with no placements ----
for name in ('ESTrg.bin', 'MRTrg.bin', 'HWTrg.bin'):
    write(name, resource(bytes(1116 * 2), u16(0)))

# ---- tunes: silent Standard MIDI files, one second long ----
track = b'\x00\xff\x51\x03\x07\xa1\x20' + b'\x81\x40\xff\x2f\x00'
midi = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track
for tune in ('PBEnterName', 'PBGameFailure', 'PBGameSuccess', 'PBMain', 'PBIntro', 'PBTGSuccess',
             'PBTGTune', 'PBGameFailure2', 'PBLevelFailure', 'PBLevelSuccess'):
    write(tune + '.mid', midi)
