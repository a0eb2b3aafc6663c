#!/usr/bin/env python3
"""Write the level file src/main/resources/very.evil.

The file is read by GameCanvas.loadLevel() with a big-endian DataInputStream;
the layout follows its reads in order.

Usage:  python3 tools/make_level.py [output-file]
Default output: <repo>/src/main/resources/very.evil.  Python 3 stdlib only.

The level is a small house of 8 rooms (areas) joined by 7 doors:

    rows 1-4     Porch(0)
    row 5        door (27,5)
    rows 6-12    Kitchen(2) |door (15,9)| Hall(1) |door (32,9)| Lounge(3)
    row 13       doors (8,13) Kitchen-Storeroom, (24,13) Hall-Guard room,
                 (40,13) Lounge-Bedroom
    rows 14-22   Storeroom(7) | Guard room(4) | Bedroom(6)
    row 23       door (31,23) Guard room-Garage; door object at (37,23)
    rows 24-28   Garage(5), cols 30..45
    rows 29-54   solid wall, except the cells loadLevel forces to 64
                 (rows 44..54, cols 20..22), which stay an unreachable pocket.
"""

import os
import struct
import sys

# --------------------------------------------------------------------------
# Map
# --------------------------------------------------------------------------
W, H = 48, 55
WALL = -1
NOAREA = 64          # walkable, no area (what loadLevel writes into the patch)

# area id -> (name, (x0, y0, x1, y1) inclusive interior rectangle, floor picture)
AREAS = [
    ("Porch",      (16, 1, 31, 4),   4),
    ("Hall",       (16, 6, 31, 12),  5),
    ("Kitchen",    (1, 6, 14, 12),   6),
    ("Lounge",     (33, 6, 46, 12),  7),
    ("Guard Room", (16, 14, 31, 22), 8),
    ("Garage",     (30, 24, 45, 28), 9),
    ("Bedroom",    (33, 14, 46, 22), 10),
    ("Storeroom",  (1, 14, 14, 22),  11),
]
NAME_TEXT_BASE = 400     # area i uses text id 400 + i

# No room is wider or taller than 16 cells: GameCanvas.moveEntity's A* (findPath,
# 16x16 window) throws when a stuck unit's waypoint lies exactly 17 cells to its
# left or above it.

# door cells (all in 1-cell walls, the two rooms on opposite sides)
DOORS = [
    (27, 5),    # Porch(0)      - Hall(1)
    (15, 9),    # Kitchen(2)    - Hall(1)
    (32, 9),    # Hall(1)       - Lounge(3)
    (8, 13),    # Kitchen(2)    - Storeroom(7)
    (24, 13),   # Hall(1)       - Guard Room(4)
    (40, 13),   # Lounge(3)     - Bedroom(6)
    (31, 23),   # Guard Room(4) - Garage(5)
]

# cells loadLevel overwrites with 64 after reading the map
PATCH = ([(c, r) for r in (44, 45, 47, 52, 53) for c in (20, 21, 22)]
         + [(22, 46), (22, 54)])

# --------------------------------------------------------------------------
# Tile pictures: picture p is 2x2 cells of tileset index p (12x12 px each),
# except picture 45, a 2x6 "wall face" (h > 2: drawn by drawTileMarks).
# Pictures 1 and 3 make units wade (updateHeading) and are not used on the map;
# picture 47 is drawn above the kind-11 lamp (drawEntity).
# --------------------------------------------------------------------------
N_PICS = 48
PIC_WALL = 2
PIC_DOOR = 12
PIC_PATCH = 13
PIC_TALL_WALL = 45


def picture(p):
    if p == PIC_TALL_WALL:
        return 2, 6, [p] * 12
    return 2, 2, [p] * 4


# --------------------------------------------------------------------------
# Object types: (name, spr, useDx, useDy, kind); sprite set = spr + 29.
# spr 32..39 -> sets 61..68: none of the ids drawEntity treats specially
# (42, 44, 49, 56, 60, 80).
# --------------------------------------------------------------------------
TYPES = [
    ("door",    32, 0, 1, 12),   # T0 kind 12: not drawn while [9]==1 (open)
    ("lamp",    33, 0, 1, 11),   # T1 kind 11: lit while a unit is on (26,7)
    ("tv",      34, 0, 1, 10),   # T2 kind 10: animates while [9]==1
    ("bed",     35, 0, 1, 3),    # T3 kind 3: unit attached in place
    ("sofa",    36, 0, 1, 4),    # T4 kind 4: unit attached in place
    ("counter", 37, 0, 1, 14),   # T5 kind 14: shop, unit put onto it
    ("stove",   38, 0, 1, 0),    # T6 kind 0: unit put onto it
    ("chest",   39, 0, 1, 12),   # T7 kind 12: hidden while in use
]
T = {t[0]: i for i, t in enumerate(TYPES)}

# Objects: (name, type, x, y); use point = (x+useDx, y+useDy) = one cell below.
OBJECTS = [
    ("lamp",    T["lamp"],    26, 6),    # O0 use (26,7)  Hall
    ("stove",   T["stove"],   5, 7),     # O1 use (5,8)   Kitchen
    ("tv",      T["tv"],      40, 7),    # O2 use (40,8)  Lounge
    ("sofa",    T["sofa"],    40, 10),   # O3 use (40,11) Lounge
    ("counter", T["counter"], 20, 16),   # O4 use (20,17) Guard Room (shop)
    ("bed",     T["bed"],     38, 16),   # O5 use (38,17) Bedroom
    ("chest",   T["chest"],   6, 16),    # O6 use (6,17)  Storeroom
    ("door",    T["door"],    37, 23),   # O7 use (37,24) Garage; gate at (37,23),
                                         #    last kind-12 object
]
O = {o[0]: i for i, o in enumerate(OBJECTS)}

# --------------------------------------------------------------------------
# Scripts (bytecode for GameCanvas.runScript).  Operand byte counts
# exactly as runScript reads them.  Opcode 1 (sleep) has ONE operand byte,
# the time in 100 ms units.
# --------------------------------------------------------------------------
OPERANDS = {
    1: 1, 2: 2, 3: 3, 4: 3, 5: 2, 6: 2, 7: 2, 8: 2, 9: 2, 10: 2, 11: 2,
    12: 2, 13: 3, 14: 2, 15: 2, 16: 0, 17: 2, 18: 1, 19: 1, 20: 0, 21: 0,
    22: 0, 23: 1, 24: 0, 25: 0, 26: 4, 27: 4, 28: 1, 31: 1, 32: 1, 33: 0,
    34: 0, 35: 0, 99: 5, 127: 1,
}


def u16(v):
    assert 0 <= v < 0x8000
    return [(v >> 8) & 0xFF, v & 0xFF]


def asm(*ins):
    """ins: ("label", name) or (opcode, operand-bytes...).  Operands that are
    strings are label names (16-bit byte offsets, for 5/8/11/12)."""
    labels, pc = {}, 0
    for i in ins:
        if i[0] == "label":
            labels[i[1]] = pc
        else:
            pc += 1 + sum(2 if isinstance(a, str) else 1 for a in i[1:])
    out = []
    for i in ins:
        if i[0] == "label":
            continue
        op, args = i[0], i[1:]
        body = []
        for a in args:
            body += u16(labels[a]) if isinstance(a, str) else [a]
        assert len(body) == OPERANDS[op], (op, body)
        out += [op] + body
    return bytes(b & 0xFF for b in out)


SELF = [(15, 0, 0), (15, 5, 1)]            # clear selection, select self


def obj(name):
    return tuple(u16(O[name]))


def area(a):
    return tuple(u16(a))


def tag(k):
    return (127, k)


SCRIPTS = [
    # S0 kind 2 (members): cook at the stove, call helper unit 1 (type 4)
    ("cook", asm(*SELF, (9,) + obj("stove"), (14,) + obj("stove"), (1, 40),
                 (16,), (4, 9, 0, 10), (4, 11, 0, 5),
                 (26,) + obj("stove") + area(2), tag(2))),
    # S1 kind 2: stand under the lamp (on (26,7): lamp lit), face it, wait
    ("light", asm(*SELF, (9,) + obj("lamp"), (28, 1), (1, 30),
                  (4, 11, 0, 3), tag(2))),
    # S2 kind 2: sit on the sofa, TV on, watch, TV off, get up
    ("tv", asm(*SELF, (9,) + obj("sofa"), (14,) + obj("sofa"),
               (13,) + obj("tv") + (1,), (1, 60), (13,) + obj("tv") + (0,),
               (16,), (4, 1, 0, 5), (4, 11, 0, 5), tag(2))),
    # S3 kind 2: lie in bed, sleep, get up, call helper unit 2 (type 3)
    ("sleep", asm(*SELF, (9,) + obj("bed"), (14,) + obj("bed"), (23, 3),
                  (1, 80), (16,), (4, 1, 0, 10),
                  (27,) + obj("bed") + area(6), tag(2))),
    # S4 kind 3 (visitors / type-6 units): open the chest, rummage, leave it
    ("raid", asm(*SELF, (9,) + obj("chest"), (14,) + obj("chest"), (1, 30),
                 (16,), tag(3))),
    # S5 kind 3: loiter under the lamp, then wander
    ("loiter", asm(*SELF, (9,) + obj("lamp"), (1, 30), (25,), tag(3))),
    # S6 kind 4 (anyone): look around the current room
    ("look", asm(*SELF, (25,), (1, 30), (25,), tag(4))),
    # S7 kind 5: guard 4 patrol Hall -> Porch -> Guard Room, forever
    ("patrol", asm(("label", "top"), *SELF,
                   (6,) + area(1), (25,), (1, 30),
                   (6,) + area(0), (25,), (1, 30),
                   (6,) + area(4), (25,), (1, 50),
                   (5, "top"), tag(5))),
    # S8 kind 6: guard 5 (shopkeeper) sits at the counter, walks to the
    # garage and back, forever
    ("shopkeeper", asm(("label", "top"), *SELF,
                       (16,), (9,) + obj("counter"), (14,) + obj("counter"),
                       (23, 6), (1, 100), (16,),
                       (6,) + area(5), (25,), (1, 30), (6,) + area(4),
                       (5, "top"), tag(6))),
    # S9 kind 1: tutorial script for the player (first link of area 3)
    ("tutorial", asm(*SELF, (6,) + area(3), (9,) + obj("sofa"),
                     (14,) + obj("sofa"), (13,) + obj("tv") + (1,), (1, 30),
                     (13,) + obj("tv") + (0,), (16,), tag(1))),
]
S = {s[0]: i for i, s in enumerate(SCRIPTS)}

# Area links (script indexes).  Every area links the kind-4 script, so any
# area list a battle force uses (regionGroups) has a target.
LINKS = {
    0: ["look"],
    1: ["light", "loiter", "look"],
    2: ["cook", "look"],
    3: ["tutorial", "tv", "look"],        # the tutorial must stay first
    4: ["patrol", "shopkeeper", "look"],
    5: ["look"],
    6: ["sleep", "look"],
    7: ["raid", "look"],
}


# --------------------------------------------------------------------------
def build_layers():
    terrain = [WALL] * (W * H)
    back = [PIC_WALL] * (W * H)
    doors = [-1] * (W * H)
    for a, (_, (x0, y0, x1, y1), pic) in enumerate(AREAS):
        for y in range(y0, y1 + 1):
            for x in range(x0, x1 + 1):
                assert terrain[y * W + x] == WALL, (a, x, y)
                terrain[y * W + x] = a
                back[y * W + x] = pic
    for x, y in DOORS:
        assert terrain[y * W + x] == WALL
        doors[y * W + x] = 0           # type 0 (<= 8: not a "platform")
        back[y * W + x] = PIC_DOOR
    for x, y in PATCH:
        assert terrain[y * W + x] == WALL
        terrain[y * W + x] = NOAREA
        back[y * W + x] = PIC_PATCH
    for x in range(W):
        back[x] = PIC_TALL_WALL          # north wall: tall wall face
    return back, terrain, doors


def build():
    out = bytearray()
    w8 = lambda v: out.extend(struct.pack(">b", v))
    w16 = lambda v: out.extend(struct.pack(">h", v))
    w32 = lambda v: out.extend(struct.pack(">i", v))

    # A. object types
    w16(0); w16(len(TYPES))
    for _, spr, dx, dy, kind in TYPES:
        w16(0); w8(spr); w8(dx); w8(dy); w8(kind)
    # B. tile pictures
    w16(0); w16(N_PICS)
    for p in range(N_PICS):
        pw, ph, cells = picture(p)
        w16(0); w16(pw); w16(ph)
        out.extend(bytes(c & 0xFF for c in cells))
    # C. layers (raw, encoding 0)
    back, terrain, doors = build_layers()
    w16(0); w16(0); w16(0); w16(W); w16(H); w8(3)
    for layer in (back, terrain, doors):
        w16(W); w16(H); w8(0)
        out.extend(bytes(v & 0xFF for v in layer))
    # D. objects (no header short)
    w16(len(OBJECTS))
    for _, t, x, y in OBJECTS:
        w8(t); out.append(x); out.append(y); w8(0); w8(0)
    # E. scripts
    w16(0); w16(len(SCRIPTS))
    for _, code in SCRIPTS:
        w16(len(code)); out.extend(code)
    # F. areas
    w16(0); w16(len(AREAS))
    for a in range(len(AREAS)):
        w16(0); w16(NAME_TEXT_BASE + a); w8(-1); w8(0); w32(0)
        links = LINKS[a]
        w8(len(links))
        for name in links:
            w16(0); w16(S[name])
    return bytes(out)


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    repo = os.path.dirname(here)
    path = sys.argv[1] if len(sys.argv) > 1 else os.path.join(
        repo, "src", "main", "resources", "very.evil")
    data = build()
    os.makedirs(os.path.dirname(os.path.abspath(path)), exist_ok=True)
    with open(path, "wb") as f:
        f.write(data)
    print("wrote %s (%d bytes)" % (path, len(data)))


if __name__ == "__main__":
    main()
