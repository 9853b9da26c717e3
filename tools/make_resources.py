#!/usr/bin/env python3
"""Writes the game's resources into src/main/resources/ (Python 3, standard library only).

Run from anywhere:  python3 tools/make_resources.py

Made here (the art and the texts are PLACEHOLDERS, not the game's content):
  iso_map.bin   tile table 0..88 and sectors 0..9 in the layout IsoMap.loadTiles/loadSector read.
                All ten sectors hold the same 16x16 loop on layer 0 with the editor's start piece
                (start line, pit lane), a lane-change piece and four single-cell curves.
  routes.bin    the 24 route records at the offsets of MapRenderer.routeOffsets: u8 line count,
                one u8 point count per line, then signed (x, y) byte pairs inside the 48x24 cell.
  textos.tx     placeholder strings: every text id the code names starts a run of 'x' and
                spaces ended by byte 13 (text id = byte offset). No real text.
  cocheF1.*, pack.*, editor.*   sprite sets 0..2: a PNG plus a frame table NAME.bin
                (big-endian u16 spriteCount; per sprite u8 frameCount; per frame u16 sx, u16 sy,
                u8 w, u8 h, s8 ax, s8 ay). (ax, ay) is the frame's anchor: GameEngine.drawSprite
                puts the frame's top-left at (x - ax, y - ay), and mirrors (flips) a frame about
                its anchor, so its left edge goes to x - (w - ax) (top edge to y - (h - ay)).
                Frames are flat one-colour shapes; one colour per set.
  logolq.png, portada.png, tec.png   flat title images (logocom.png is never loaded).

Conventions the data relies on (see the tables below):
  * A tile code's sprite id gives its kind (MapRenderer tileToCategory) and its route (routeForTile).
  * Tile flag 0x40 mirrors a tile and its route x -> 48-x, flag 0x80 flips y -> 24-y. In map
    terms 0x40 swaps the x and y axes and 0x80 maps (x, y) -> (1-y, 1-x) inside the cell.
  * Every tile is drawn at its cell's diamond centre: IsoMap (map) and MapRenderer (editor
    preview) both draw there and add 2 (1) pixels when mirroring (flipping). The 50x25 diamond
    frame is anchored at (24, 12), so plain, mirrored and flipped frames all cover the same
    pixels around the centre, and every tile offset in iso_map.bin is 0.
  * Car frames are anchored at the car's reference point (4, 0): IsoMap draws a car 2 pixels
    left of (6 above) its route point, mirrored cars 2 pixels further right, so both put the
    10x6 block just above the route point, centred 1 pixel left of it.
  * UI icons and overlay frames are anchored at their top-left (0, 0).
"""
import math
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")

I, T, F, R = 0x00, 0x40, 0x80, 0xC0   # identity, mirror (swap axes), flip, both (turn 180)


# ------------------------------------------------------------------------------------ PNG

def png(width, height, pixels, palette, transparent=None):
    """8-bit palette PNG; pixels is a list of rows of palette indices."""
    def chunk(kind, data):
        return (struct.pack(">I", len(data)) + kind + data
                + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF))
    raw = b"".join(b"\0" + bytes(row) for row in pixels)
    out = b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 3, 0, 0, 0))
    out += chunk(b"PLTE", b"".join(bytes(c) for c in palette))
    if transparent is not None:
        out += chunk(b"tRNS", bytes(0 if i == transparent else 255 for i in range(len(palette))))
    return out + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b"")


def flat_png(width, height, rgb):
    return png(width, height, [[0] * width] * height, [rgb])


def frame_table(sprites):
    """sprites: list of frame lists, each frame (sx, sy, w, h, ax, ay)."""
    out = struct.pack(">H", len(sprites))
    for frames in sprites:
        out += struct.pack(">B", len(frames))
        for sx, sy, w, h, ax, ay in frames:
            out += struct.pack(">HHBBbb", sx, sy, w, h, ax, ay)
    return out


def sprite_sets():
    files = {}
    # Set 0, cocheF1: sprite 0 (the car, tile 78) with sub-frames 0..12, all one 10x6 block.
    # IsoMap's draw point for a car is (-2, -6) from its route point, (0, -6) when mirrored (it
    # adds 2): anchor x 4 = (10 - 2) / 2 makes x - 4 = (x + 2) - (10 - 4), so both cover
    # route x - 6 .. x + 3; anchor y 0 puts the block on rows route y - 6 .. y - 1.
    files["cocheF1.png"] = flat_png(10, 6, (220, 40, 40))
    files["cocheF1.bin"] = frame_table([[(0, 0, 10, 6, 4, 0)] * 13])
    # Set 1, pack: a 50x25 diamond at (0,0), a 16x16 icon at (0,25), a clear pixel at (16,25).
    # Track sprites 0..23 and 27..31 are the diamond, race icons 24..26 the square, overlay
    # sprites 32..46 (tiles 63..77) the clear pixel.
    # The diamond's anchor (24, 12) is the cell's centre. Tiles are drawn there, 2 pixels
    # further right when mirrored and 1 lower when flipped (IsoMap and MapRenderer.drawTile both
    # add these); with w - ax = ax + 2 and h - ay = ay + 1 every orientation covers the same
    # rectangle x - 24 .. x + 25, y - 12 .. y + 12 around the centre (x, y). Diamond row y covers
    # columns 25 - m .. 24 + m, m = 25 - 2 * |y - 12|, i.e. x + 1 - m .. x + m on screen: the
    # frame is symmetric about its middle (a mirrored frame covers the same pixels) and covers
    # the cell outline IsoMap draws just before the tile (columns x - 24 + 2|dy| .. x + 25 - 2|dy|
    # on row y + dy), so no outline pixel shows between tiles; neighbours overlap by that line.
    rows = []
    for y in range(41):
        row = []
        for x in range(50):
            if y < 25:
                m = 25 - 2 * abs(y - 12)
                inside = 25 - m <= x <= 24 + m
            else:
                inside = x < 16
            row.append(1 if inside else 0)
        rows.append(row)
    files["pack.png"] = png(50, 41, rows, [(0, 0, 0), (150, 150, 150)], transparent=0)
    diamond, icon, clear = (0, 0, 50, 25, 24, 12), (0, 25, 16, 16, 0, 0), (16, 25, 1, 1, 0, 0)
    pack = [[diamond]] * 47
    pack[24:27] = [[icon]] * 3
    pack[32:47] = [[clear]] * 15
    files["pack.bin"] = frame_table(pack)
    # Set 2, editor: UI sprites 0..12, each an 8x8 square anchored at its top-left.
    files["editor.png"] = flat_png(8, 8, (240, 200, 40))
    files["editor.bin"] = frame_table([[(0, 0, 8, 8, 0, 0)]] * 13)
    # Title images, drawn centred on a 128x128 screen.
    files["logolq.png"] = flat_png(96, 48, (200, 220, 255))
    files["portada.png"] = flat_png(128, 128, (30, 40, 90))
    files["tec.png"] = flat_png(96, 48, (120, 120, 120))
    return files


# ------------------------------------------------------------------------------ tile table

def tile_table():
    """Records (flags, offset x, offset y, sprite id, image set, footprint) for tile ids 0..88.
    A code's sprite id is the one tileToCategory/routeForTile map to the code's kind; the codes of
    one kind differ only in their flags (orientation)."""
    t = {}                                                     # code -> (sprite id, flags)
    for kind, sprite in ((0, 27), (1, 0), (2, 7), (3, 6)):    # start line and kinds 1..3
        for code, fl in ((kind, I), (19 + kind, T), (37 + kind, R), (50 + kind, F)):
            t[code] = (sprite, fl)
    t[4], t[41], t[23], t[54] = (9, I), (9, T), (10, I), (10, F)   # single-cell curves
    # 2x2 curves. Footprint cells A (0,0), B (-1,0), C (0,-1), D (-1,-1) are the codes
    # rotationStarts[d] + 5 + (0, 1, 2, 3) (kind 5) or + 9 + ... (kind 9). Rotations 0/2 turn at B/C with
    # sprites (end, corner, inner) = 13, 12, 11 (kind 5) or 16, 15, 14 (kind 9); rotations 1/3
    # turn at D/A with (end, corner, inner) = 19, 17, 18 or 22, 20, 21. Inner cells are not driven.
    for a, (e1, c1, i1, e2, c2, i2) in ((5, (13, 12, 11, 19, 17, 18)),
                                          (9, (16, 15, 14, 22, 20, 21))):
        t[a], t[a + 1], t[a + 2], t[a + 3] = (e1, I), (c1, I), (i1, I), (e1, F)              # d0
        t[37 + a], t[38 + a], t[39 + a], t[40 + a] = (e1, T), (i1, T), (c1, T), (e1, R)      # d2
        t[19 + a], t[20 + a], t[21 + a], t[22 + a] = (i2, I), (e2, I), (e2, T), (c2, I)      # d1
        t[50 + a], t[51 + a], t[52 + a], t[53 + a] = (c2, F), (e2, F), (e2, R), (i2, F)      # d3
    for kind, sprite in ((13, 31), (14, 23), (15, 28), (16, 29), (17, 30)):   # straight etc.
        t[kind], t[19 + kind] = (sprite, I), (sprite, T)
    t[18] = (8, I)                                             # crossing
    for i in range(5):                                         # pit lane, 79..83 and 84..88
        t[79 + i], t[84 + i] = (1 + i, I), (1 + i, T)
    records = []
    for code in range(89):
        if code in t:
            sprite, fl = t[code]
            # IsoMap draws a tile at its diamond's centre plus these offsets, the editor's
            # preview (MapRenderer.drawTile) at the centre alone; the diamond frame's anchor
            # puts it on the cell in every orientation, so the offsets are 0.
            records.append((fl, 0, 0, sprite, 1, None))
        elif code == 78:
            # The car object: height 1, set 0 sprite 0. Flag 32 adds a 5x6 footprint, which
            # IsoMap's drawObjects turns into a (-1, +6) shift; with the -25 of the route offset
            # and the car's height 12 the draw point is (-2, -6) from the route point, and the
            # car frame's anchor (4, 0) stands the 10x6 block on it, mirrored or not.
            records.append((0x21, 0, 0, 0, 0, (5, 6)))
        else:
            records.append((0, 0, 0, 32 + code - 63, 1, None))   # overlays 63..77: a clear pixel
    return records


# ------------------------------------------------------------------------------------ map

def track():
    """The loop shared by sectors 0..9: {(x, y): code} on layer 0 of a 16x16 map."""
    cells = {}
    for x in range(4, 12):
        cells[(x, 11)] = 13          # bottom row, driven -x
        cells[(x, 4)] = 13           # top row, driven +x
    for y in range(5, 11):
        cells[(3, y)] = 32           # left column, driven -y
        cells[(12, y)] = 32          # right column, driven +y
    cells[(3, 11)], cells[(3, 4)], cells[(12, 4)], cells[(12, 11)] = 4, 23, 41, 54
    # Editor start piece, rotation 0, anchored at (7, 11): start 0 0, pit entry 79, pit lane
    # 80 81 81 82 on row 10, pit exit 83.
    for (x, y), code in (((7, 11), 0), ((8, 11), 0), ((9, 11), 79), ((9, 10), 80),
                         ((8, 10), 81), ((7, 10), 81), ((6, 10), 82), ((6, 11), 83)):
        cells[(x, y)] = code
    cells[(8, 4)], cells[(7, 4)] = 1, 38          # lane-change piece, rotation 0, on the top row
    return cells


def sector(sector_id, cells, cols=2, rows=2, layers=4):
    body = struct.pack(">BBB", (sector_id - 128) & 0xFF, cols | rows << 4, layers << 1)
    for brow in range(rows):
        for bcol in range(cols):
            for part in range((layers + 3) // 4):
                groups = {}
                for (x, y, z), code in sorted(cells.items()):
                    if x >> 3 == bcol and y >> 3 == brow and z >> 2 == part:
                        groups.setdefault(code, []).append((x & 7) | (y & 7) << 3 | (z & 3) << 6)
                body += bytes([(len(groups) - 128) & 0xFF])
                for code, entries in sorted(groups.items()):
                    body += bytes([(code - 128) & 0xFF, (len(entries) - 128) & 0xFF] + entries)
    return struct.pack(">h", len(body)) + body        # length excludes its own two bytes


def iso_map():
    records = tile_table()
    table = bytes([(len(records) - 128) & 0xFF])
    for flags, ox, oy, sprite, palette, bounds in records:
        table += struct.pack(">Bbb", flags, ox, oy)
        if flags & 32:
            table += bytes((b - 128) & 0xFF for b in bounds)
        table += struct.pack(">h", sprite)
        if sprite >= 0:
            table += bytes([palette])
    cells = {(x, y, 0): code for (x, y), code in track().items()}
    chunks = b"".join(sector(s, cells) for s in range(10))
    return struct.pack(">h", len(table)) + table + chunks + b"\0\0"


# --------------------------------------------------------------------------------- routes

ROUTE_OFFSETS = [0, 11, 22, 35, 50, 75, 96, 107, 118, 129, 148, 167, 182, 195, 214, 227, 238,
                 257, 276, 287, 306, 314, 320, 328]


def px(fx, fy, lift=0):
    """Map position inside the cell (0..1 along x and y) to route pixels: the cell's top corner
    is (24, 0), its +x corner (48, 12). lift raises the point on screen."""
    return (round(24 + 24 * (fx - fy)), round(12 * (fx + fy) - lift))


def arc(cx, cy, r, a0, a1, n, dx=0, dy=0):
    """n points from angle a0 to a1 (degrees) around (cx, cy), shifted by (dx, dy)."""
    pts = []
    for i in range(n):
        a = math.radians(a0 + (a1 - a0) * i / (n - 1))
        pts.append(px(cx + r * math.cos(a) + dx, cy + r * math.sin(a) + dy))
    return pts


def routes():
    """Line i is used by a car in lane i. A car heading 0 or 1 runs a line from its first point
    to its last on most tiles (MapRenderer isForward lists the exceptions). Lanes: on a cell
    driven along x, lane 0 keeps to the +y side and lane 1 to the -y side (the pit side)."""
    lane = {0: 0.75, 1: 0.25}
    straight = [[px(1, lane[l]), px(0, lane[l])] for l in (0, 1)]
    y_straight = [[px(lane[l], 1), px(lane[l], 0)] for l in (0, 1)]
    to_middle = [[px(1, 0.75), px(0.5, 0.6875), px(0, 0.5)],
                 [px(1, 0.25), px(0.5, 0.3125), px(0, 0.5)]]

    def ramp(lift0, lift1):           # x-straight whose screen height goes lift0 -> lift1
        return [[px(1, lane[l], lift0), px(0, lane[l], lift1)] for l in (0, 1)]

    # 2x2 curves. Rotation 0 (A -> B -> D around inner C): arc around block point (1, -1),
    # lane 1 at radius 1.25, lane 0 at 1.75; A covers 90..120 degrees, B 120..150, D 150..180.
    # Rotation 1 (B -> D -> C around inner A): arc around (1, 1), lane 0 at 1.25, lane 1 at 1.75;
    # B covers 180..210, D 240..210 (D is run forward from C's side).
    def end1(n0, n1):
        return [arc(1, -1, 1.75, 90, 120, n0), arc(1, -1, 1.25, 90, 120, n1)]

    def corner1(n):
        return [arc(1, -1, r, 120, 150, n, dx=1) for r in (1.75, 1.25)]

    def end2(n0, n1):
        return [arc(1, 1, 1.25, 180, 210, n0, dx=1), arc(1, 1, 1.75, 180, 210, n1, dx=1)]

    def corner2(n):
        return [arc(1, 1, r, 240, 210, n, dx=1, dy=1) for r in (1.25, 1.75)]

    pit_in = [px(1, 0.25), px(0.7, 0.15), px(0.5, 0)]       # 79, lane 3: main line -> pit row
    pit_out = [px(0.5, 0), px(0.3, 0.15), px(0, 0.25)]      # 83, lane 3: pit row -> main line
    return [
        straight,                                   # 0: sprites 27, 31 (start, straight)
        straight,                                   # 1: sprite 23 (kind 14)
        straight,                                   # 2: sprite 6 (kind 3)
        to_middle,                                  # 3: sprite 7 (kind 2): lanes swap sides
        straight + to_middle,                       # 4: sprite 0 (kind 1): lanes 2, 3 change
        straight + y_straight,                      # 5: sprite 8 (crossing): lanes 2, 3 along y
        # Ramps and deck: the car rides at level 3 there and MapRenderer lowers it by 12
        # (kinds 15, 16) or 24 (kind 17), so these lifts put it on a slope from the ground to
        # layer 2 (24 pixels up) and on the deck.
        ramp(-12, 12),                              # 6: sprite 28 (kind 15): up towards -x
        ramp(12, 12),                               # 7: sprite 29 (kind 16): deck on layer 2
        ramp(24, 0),                                # 8: sprite 30 (kind 17): up towards +x
        [arc(1, 0, r, 90, 180, 4) for r in (0.75, 0.25)],   # 9: sprite 9, curve (+x, -y)
        [arc(1, 1, r, 270, 180, 4) for r in (0.25, 0.75)],  # 10: sprite 10, curve (+x, +y)
        corner1(3),                                 # 11: sprite 12
        end1(3, 2),                                 # 12: sprite 13
        corner2(4),                                 # 13: sprite 17
        end2(2, 3),                                 # 14: sprite 19
        end1(2, 2),                                 # 15: sprite 16
        corner1(4),                                 # 16: sprite 15
        corner2(4),                                 # 17: sprite 20
        end2(2, 2),                                 # 18: sprite 22
        straight + [[], pit_in],                    # 19: sprite 1 (79/84): lane 3 turns in
        [[px(0.5, 1), px(0.25, 0.6), px(0, 0.5)]],  # 20: sprite 2 (80/85)
        [[px(1, 0.5), px(0, 0.5)]],                 # 21: sprite 3 (81/86): refuelling cells
        [[px(1, 0.5), px(0.75, 0.6), px(0.5, 1)]],  # 22: sprite 4 (82/87)
        straight + [[], pit_out],                   # 23: sprite 5 (83/88): lane 3 turns out
    ]


def routes_bin():
    out = bytearray()
    for rid, lines in enumerate(routes()):
        rec = bytes([len(lines)] + [len(l) for l in lines])
        rec += b"".join(struct.pack(">bb", x, y) for l in lines for x, y in l)
        if rid + 1 < len(ROUTE_OFFSETS):
            room = ROUTE_OFFSETS[rid + 1] - ROUTE_OFFSETS[rid]
            assert len(rec) <= room, (rid, len(rec), room)
            rec += bytes(room - len(rec))
        assert len(out) == ROUTE_OFFSETS[rid]
        out += rec
    return bytes(out)


# ---------------------------------------------------------------------------------- texts

# Single-line strings: text id -> most characters (the next id also limits the length).
TEXT_IDS = {
    0: 6, 4: 6, 7: 6, 14: 6, 22: 6, 29: 6,                                  # soft keys, popup
    34: 8, 39: 8, 46: 8, 54: 8, 60: 8, 90: 8, 168: 8, 264: 8, 277: 4, 282: 4,  # main menu
    95: 8, 104: 8, 117: 8, 130: 8, 145: 8, 150: 8,                          # pause, editor menu
    155: 8, 177: 8, 182: 8,                                                 # game types
    194: 8, 202: 8, 207: 8, 218: 8, 223: 8, 235: 8, 242: 8, 248: 8,         # debug popup
    253: 8,                                                                 # loading
    352: 8, 359: 8, 370: 8, 382: 8, 390: 8, 407: 8, 413: 8, 427: 8, 436: 8,  # editor pieces
    446: 8, 461: 8, 468: 8, 478: 8, 558: 8, 563: 8, 568: 8, 573: 8, 578: 8,  # and palettes
    584: 7, 592: 7, 600: 7, 606: 7, 613: 7, 621: 7, 627: 7, 633: 7, 641: 7, 648: 7,  # tracks
    656: 5,                                                                 # slot name: 5 exactly
    662: 8, 671: 8,                                                         # saved series
    826: 6,                                                                 # lap record
    843: 7, 852: 7, 857: 7, 864: 7, 870: 7, 878: 7, 886: 7, 894: 7,         # car names
    908: 3, 918: 3, 923: 1, 925: 1,                                         # lap/place, separators
    927: 10, 943: 3, 947: 2,                                                # sound question, on/off
    950: 1, 952: 1, 954: 1, 956: 1, 958: 1,                                 # cursor, countdown
    962: 10, 978: 8, 987: 9,                                                # results pages
    997: 8, 1008: 6, 1017: 6, 1027: 6,                                      # fuel choice
    1037: 1, 1039: 1, 1041: 1,                                              # editor key labels
    1043: 8, 1052: 8, 1057: 8, 1068: 8, 1073: 8, 1078: 8, 1085: 8, 1092: 8,  # screen titles
    1098: 8, 1106: 8, 1114: 8,
}
# Wrapped blocks, first..last inclusive; each is followed by byte 13.
TEXT_BLOCKS = [(685, 715), (717, 727), (729, 739), (741, 758), (760, 775), (777, 790),
               (792, 801), (803, 814),                                      # dialog messages
               (1127, 1752), (1755, 2188), (2191, 2916),                    # paged text screens
               (2919, 2931)]                                                # exit question


def placeholder(n, line=0):
    """n characters of 'x' words; with line > 0 a byte 13 ends each line of at most line chars."""
    out, cur, i = b"", b"", 0
    while len(out) + len(cur) < n:
        word = b"x" * (3, 5, 2, 4, 6, 3, 4)[i % 7]
        i += 1
        if not cur:
            cur = word
        elif line and len(cur) + 1 + len(word) > line:
            out, cur = out + cur + b"\r", word
        else:
            cur += b" " + word
    out = bytearray((out + cur)[:n])
    while out[-1:] in (b" ", b"\r"):
        out[-1:] = b"x"
    return bytes(out)


def textos():
    starts = sorted(list(TEXT_IDS) + [a for a, _ in TEXT_BLOCKS])
    end = max(b for _, b in TEXT_BLOCKS) + 2
    data = bytearray(b"x" * end)
    for i, s in enumerate(starts):
        nxt = starts[i + 1] if i + 1 < len(starts) else end
        data[nxt - 1] = 13                        # filler up to the next id is its own string
        if s in TEXT_IDS:
            n = min(TEXT_IDS[s], nxt - s - 1)
            data[s:s + n + 1] = placeholder(n) + b"\r"
        else:
            last = dict(TEXT_BLOCKS)[s]
            data[s:last + 2] = placeholder(last - s + 1, 14) + b"\r"
    return bytes(data)


# ----------------------------------------------------------------------------------- main

def main():
    files = sprite_sets()
    files["iso_map.bin"] = iso_map()
    files["routes.bin"] = routes_bin()
    files["textos.tx"] = textos()
    os.makedirs(OUT, exist_ok=True)
    for name in sorted(files):
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(files[name])
        print("%-12s %5d bytes" % (name, len(files[name])))


if __name__ == "__main__":
    main()
