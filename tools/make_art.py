#!/usr/bin/env python3
"""Write the placeholder art, sprite table and silent sounds GameData loads.

Usage:  python3 tools/make_art.py [resources-dir]      (Python 3 stdlib only)
Default: <repo>/src/main/resources.

Every image is ONE flat colour (a blank placeholder of the size the code expects):
  g<set>.png, g<set>_<v>.png  sprite sets (variant v > 0); the frames of a set lie row by row
                              in a grid of the set's largest frame size
  tiles.png                   the 256 tiles of 12x12 (16 per row), a flat colour each
  s00.png                     loading picture (smaller than the screen: the bar goes under it)
  s01.png, s02.png            the "About" splash screens
  t<n>.wav                    silent tracks (music 1, 2, 4, 5, 6, 9; cues 10, 27)
  sprites.txt                 S set image variants {count w h dx dy}...   (frame metrics)
                              A anim set frame...                        (animation frames)
"""

import os
import struct
import sys
import wave
import zlib


def chunk(kind, data):
    c = kind + data
    return struct.pack(">I", len(data)) + c + struct.pack(">I", zlib.crc32(c) & 0xFFFFFFFF)


def write_png(path, w, h, raw):
    """raw: h rows of a filter byte 0 and w RGB pixels"""
    with open(path, "wb") as f:
        f.write(b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
                + chunk(b"IDAT", zlib.compress(bytes(raw), 9)) + chunk(b"IEND", b""))


def png(path, w, h, rgb):
    write_png(path, w, h, b"".join(b"\0" + bytes(rgb) * w for _ in range(h)))


def wav(path, seconds=0.25):
    with wave.open(path, "wb") as f:
        f.setnchannels(1)
        f.setsampwidth(1)
        f.setframerate(8000)
        f.writeframes(b"\x80" * int(8000 * seconds))


def rgb(v):
    return ((v >> 16) & 255, (v >> 8) & 255, v & 255)


# body parts of the paper doll (offsets from the feet): count, w, h, dx, dy
HEAD = (20, 10, 5, -5, -29)
TORSO = (20, 12, 9, -6, -22)
LEGS = (20, 12, 7, -6, -12)
FEET = (20, 12, 3, -6, -4)
HAND = (20, 3, 10, 6, -20)
WEAR = [0xA03030, 0x3060A0, 0x30A050]          # colours of the 3 variants of a garment

# set: (image, colours (one per variant), groups)
SETS = {
    1: ("g1", [0x3050C0], [(24, 14, 30, -7, -30)]),           # player: 4 walk rows of 5, 4 idle
    3: ("g3", [0xF0F060], [(1, 10, 4, -5, -34)]),             # player overlay (status 13)
    6: ("g6", [0x909090], [(20, 14, 28, -7, -28)]),           # guests, helpers, guards
    7: ("g7", [0x606060], [(4, 8, 6, -4, -30)]),              # their heads, one per facing
    8: ("g8", WEAR, [TORSO, TORSO, FEET, LEGS, HEAD]),        # garments (unitDefs), 20 frames a row
    9: ("g9", [0x804020], [(28, 6, 3, -3, -26)]),             # faces (iconFrames)
    10: ("g10", [0x302010], [(16, 10, 3, -5, -31)]),          # hair
    11: ("g11", [0x806000], [(28, 8, 3, -4, -17)]),           # belts
    12: ("g12", [0x101010], [(4, 16, 32, -8, -32)]),          # Death, one per facing
    13: ("g13", [0xE0A070], [(20, 14, 28, -7, -28)]),         # disciples
    14: ("g14", [0xFF6080], [(8, 4, 2, 3, -27)]),             # mood marks
    15: ("g15", WEAR, [HEAD, FEET]),
    16: ("g16", WEAR, [TORSO, LEGS]),
    17: ("g17", WEAR, [LEGS, TORSO]),
    18: ("g18", [0xC08050], [(4, 8, 6, -4, -28)]),            # disciples' heads
    19: ("g19", WEAR, [HEAD, TORSO, HAND]),
    20: ("g20", WEAR, [FEET]),
    21: ("g21", WEAR, [LEGS]),
    22: ("g22", [0x905030], [(36, 6, 3, -3, -26)]),
    23: ("g23", [0x604000], [(36, 8, 3, -4, -17)]),
    24: ("g24", [0x9090D0], [(1, 6, 6, 0, 0), (1, 6, 6, 0, -6),   # panel corners
                             (1, 6, 6, -6, -6), (1, 6, 6, -6, 0)]),
    25: ("g25", [0xE0E0E0], [(2, 10, 10, 0, -5), (1, 10, 10, -5, -5), (1, 10, 10, 0, -5),  # HUD icons
                             (1, 10, 10, -5, -5), (1, 10, 10, 0, -5), (3, 10, 10, -5, -5)]),
    26: ("g26", [0xD0D0F0], [(2, 8, 8, -4, -4), (2, 8, 12, -4, -6),   # arrows, life meter ends
                             (1, 10, 12, 0, -2), (1, 10, 12, -10, -2)]),
    27: ("g27", [0xFFFFFF], [(1, 8, 5, -4, 3), (1, 8, 5, -4, -7)]),   # up / down, inside the bar
    28: ("g28", [0xFFFFFF], [(1, 8, 10, 0, -10), (1, 8, 10, -8, -10),  # left / right, "next"
                             (1, 8, 10, 0, -10), (1, 8, 8, -8, -8)]),
    30: ("g30", [0xFFE000], [(2, 8, 8, -4, -44)]),            # status marks over units
    31: ("g31", [0x00E0E0], [(2, 6, 6, -3, -40)]),
    36: ("g36", [0xFF4040], [(1, 10, 10, 0, 0)]),             # mark over role-2 units
    37: ("g37", [0xE0E0FF], [(3, 6, 6, -3, -3)]),             # rising bubbles
    78: ("g78", [0x305070], [(1, 36, 44, -12, -46)]),         # menu screen bubble
    85: ("g85", [0x80C0FF], [(3, 16, 4, -8, -2)]),            # animation 5, water ripple
    86: ("g86", [0xE0E0E0], [(4, 4, 14, -2, -24)]),           # 6, sword
    87: ("g87", [0x80FF80], [(4, 10, 10, -5, -40)]),          # 7
    88: ("g88", [0xC0C0C0], [(5, 6, 6, -3, -3)]),             # 8, 9, puffs
    89: ("g89", [0xFFFFFF], [(4, 3, 3, -1, -1)]),             # 10, sparkle
    90: ("g90", [0xFF80FF], [(4, 6, 6, -3, -40)]),            # 11
    91: ("g91", [0xFFA000], [(4, 10, 4, -5, -36)]),           # 12
    92: ("g92", [0xFFFF80], [(4, 4, 4, -2, -36)]),            # 13
}

# map objects: sets 29..83 drawn by drawEntity.  The footprint types (GameCanvas.footprints)
# have no picture: loadLevel makes them walkable marks.  66 is in that table, but the level's
# shop counter (spr 37) is set 66 and needs a picture to stay a kind-14 object.
FOOTPRINTS = {39, 40, 41, 42, 48, 71, 72, 73, 74, 75, 79}
for s in range(29, 84):
    if s not in SETS and s not in FOOTPRINTS:
        c = 0x406080 + ((s * 0x2F1B37) & 0x3F3F3F)
        SETS[s] = ("g%d" % s, [c], [(1, 20, 20, -10, -20), (1, 20, 4, -10, -24)])

# animation: (set, frames); 0..3 walk down/right/up/left (frames[d] = step 0..5)
ANIMS = {
    0: (1, [0, 1, 2, 3, 4, 2]),
    1: (1, [5, 6, 7, 8, 9, 7]),
    2: (1, [10, 11, 12, 13, 14, 12]),
    3: (1, [15, 16, 17, 18, 19, 17]),
    5: (85, [0, 1, 2]),
    6: (86, [0, 1, 2, 3]),
    7: (87, [0, 1, 2, 3]),
    8: (88, [0, 1, 2, 3, 4]),
    9: (88, [0, 1, 2, 3, 4]),
    10: (89, [0, 1, 2, 3]),
    11: (90, [0, 1, 2, 3]),
    12: (91, [0, 1, 2, 3]),
    13: (92, [0, 1, 2, 3]),
}

# tile colours (tileset index = tile picture of very.evil)
TILES = {1: 0x3A6EA5, 2: 0x505058, 3: 0x3A6EA5, 4: 0x8C7A5B, 5: 0xA08060, 6: 0xC8C0A0,
         7: 0x7A5A8C, 8: 0x707860, 9: 0x606060, 10: 0x8CA0B4, 11: 0x907050, 12: 0x6B4423,
         13: 0x404040, 45: 0x383840, 47: 0xF0E080, 255: 0x000000}


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    out = sys.argv[1] if len(sys.argv) > 1 else os.path.join(os.path.dirname(here), "src", "main", "resources")
    os.makedirs(out, exist_ok=True)
    lines = ["# S set image variants {count w h dx dy}...  (written by tools/make_art.py)"]
    for s in sorted(SETS):
        name, colours, groups = SETS[s]
        n = sum(g[0] for g in groups)
        cw = max(g[1] for g in groups)
        ch = max(g[2] for g in groups)
        cols = max(1, min(n, 240 // cw))
        rows = (n + cols - 1) // cols
        for v, c in enumerate(colours):
            png(os.path.join(out, name + ("_%d" % v if v else "") + ".png"), cols * cw, rows * ch, rgb(c))
        lines.append("S %d %s %d  %s" % (s, name, len(colours),
                                         "  ".join(" ".join(str(x) for x in g) for g in groups)))
    lines.append("# A anim set frame...")
    for a in sorted(ANIMS):
        st, fr = ANIMS[a]
        lines.append("A %d %d %s" % (a, st, " ".join(str(f) for f in fr)))
    with open(os.path.join(out, "sprites.txt"), "w") as f:
        f.write("\n".join(lines) + "\n")

    # tiles: a 16x16 grid of 12x12; one flat colour per tile, so every tile is one image in tiles.png
    raw = bytearray()
    for y in range(192):
        raw.append(0)
        for x in range(192):
            t = (y // 12) * 16 + x // 12
            raw += bytes(rgb(TILES.get(t, 0x202020 + ((t * 0x0B0D07) & 0x5F5F5F))))
    write_png(os.path.join(out, "tiles.png"), 192, 192, raw)

    png(os.path.join(out, "s00.png"), 160, 140, rgb(0x283860))
    png(os.path.join(out, "s01.png"), 176, 220, rgb(0x402818))
    png(os.path.join(out, "s02.png"), 176, 220, rgb(0x182840))
    for t in (1, 2, 4, 5, 6, 9, 10, 27):
        wav(os.path.join(out, "t%d.wav" % t))
    print("wrote %d sprite sets, tiles, splashes and sounds to %s" % (len(SETS), out))


if __name__ == "__main__":
    main()
