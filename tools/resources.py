#!/usr/bin/env python3
"""Writes the game's placeholder art, silent music, tilesets and world maps into
src/main/resources. Run from the repository root: python3 tools/resources.py

Art is blank: one flat colour per image, or per cell the code cuts from a sheet.
Music is a MIDI file with no notes. Formats: Level.parseLayer and Level.parseMap."""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def write(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


def png(name, width, height, colour, cells=()):
    """A flat image; cells are (x, y, w, h, colour) filled over it in order."""
    rows = [[colour] * width for _ in range(height)]
    for x, y, w, h, c in cells:
        for j in range(y, y + h):
            rows[j][x:x + w] = [c] * w
    raw = b"".join(b"\0" + b"".join(struct.pack(">I", c)[1:] for c in row) for row in rows)

    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))
    write(name, b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
          + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def tileset(name, entries, animations=()):
    """entries: (width, height, depth, colour) in tiles, numbered from 1 in order; each gets its
    own cell of the image, packed into rows 16 tiles wide."""
    cells, data, col, row, band = [], bytearray(), 0, 0, 0
    for anim in animations:
        data += bytes([1, len(anim)] + list(anim))
    data.append(2)
    for w, h, depth, colour in entries:
        if col + w > 16:
            col, row, band = 0, row + band, 0
        data += bytes([col, row, w, h, depth])
        cells.append((col * 8, row * 8, w * 8, h * 8, colour))
        col, band = col + w, max(band, h)
    png(name + ".png", 128, (row + band) * 8, 0, cells)
    write(name + ".bin", bytes(data))


def world(name, width, height, colour, layers, regions):
    """layers: (tileset, [(tile, column, row)]); regions: (kind, column, row, right, bottom)."""
    count = sum(len(tiles) for _, tiles in layers) + len(regions)
    data = bytearray([1, colour >> 16, colour >> 8 & 255, colour & 255, 3, width >> 8, width & 255,
                      4, height >> 8, height & 255, 6, count >> 8, count & 255])
    for layer, tiles in layers:
        data += bytes([2]) + layer.encode() + bytes([0, len(tiles) >> 8, len(tiles) & 255])
        for tile, column, row in tiles:
            data += bytes([tile & 255, column, row])
    for kind, column, row, right, bottom in regions:
        data += bytes([5, kind, column, row, right, bottom])
    write(name, bytes(data))


def ground(columns, row):
    """Covers the columns with ground: tile 1 (8 wide) where it fits, else tile 24 (1 wide)."""
    tiles, c = [], 0
    columns = set(columns)
    while c <= max(columns):
        if all(x in columns for x in range(c, c + 8)):
            tiles.append((1, c, row))
            c += 8
        else:
            if c in columns:
                tiles.append((24, c, row))
            c += 1
    return tiles


def main():
    os.makedirs(OUT, exist_ok=True)
    png("de1.png", 100, 40, 0x3060c0)
    png("de2.png", 100, 8, 0xc03030)
    png("bi.png", 120, 80, 0x208040)
    png("back0.png", 64, 64, 0x102040)
    png("back1.png", 64, 64, 0x401020)
    png("huhn.png", 60, 40, 0xe0c020)
    png("jaeger.png", 80, 50, 0x40a040)
    # player frames, HUD icons, digits, shot, spark, heart and health icon (GameScreen.loadSprites)
    png("g0.png", 198, 83, 0, [(0, 11, 198, 48, 0xe08040), (0, 0, 11, 11, 0xffffff),
                               (11, 0, 13, 11, 0x40c0ff), (24, 0, 44, 11, 0xffe040),
                               (68, 0, 13, 11, 0x80ff80), (81, 0, 60, 7, 0xffffff),
                               (81, 7, 14, 3, 0xff4040), (88, 59, 16, 24, 0xffff80),
                               (104, 59, 45, 9, 0xff4080), (141, 0, 8, 11, 0xff0000)])
    # enemy sheet: each type's frame strip (GameScreen.spriteOffsetX/Y, Widths/Heights, Flags)
    png("emy.png", 156, 141, 0, [
        (0, 0, 156, 25, 0xa02020), (0, 25, 68, 24, 0xa06020), (68, 25, 88, 24, 0x6020a0),
        (0, 49, 60, 12, 0x20a0a0), (0, 61, 10, 3, 0xffff00), (60, 49, 88, 15, 0x2060a0),
        (0, 64, 88, 28, 0x606060), (0, 92, 108, 25, 0x806040), (0, 117, 76, 24, 0xa02080),
        (76, 117, 23, 24, 0x20a020), (88, 64, 18, 18, 0x208020), (108, 92, 19, 30, 0x208060),
        (106, 77, 10, 4, 0xffa000), (88, 82, 24, 9, 0xffa000), (106, 64, 40, 13, 0xff6000)])
    silent = b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", 4) + b"\0\xff\x2f\0"
    for name in ("ti.mid", "s1.mid", "s2.mid"):
        write(name, silent)

    solid, brown = 20, 0x806030
    tileset("ba", [
        (8, 1, solid, brown),        # 1 ground, 8 tiles wide
        (1, 1, 21, 0x808080),        # 2 wall block
        (1, 1, 19, 0xc0a060),        # 3 ladder
        (1, 1, 3, 0xff8000),         # 4 hurts
        (1, 1, 5, 0xff9020),         # 5 hurts
        (1, 1, 6, 0x00ffff),         # 6 five shots
        (1, 1, 2, 0xffd700),         # 7 pick-up 200
        (1, 1, 2, 0xffc000),         # 8 pick-up 150
        (1, 1, 2, 0xffa800),         # 9 pick-up 80
        (1, 1, 2, 0xff9000),         # 10 pick-up 100
        (1, 1, 1, 0xff0000),         # 11 kills
        (1, 1, 4, 0xc00000),         # 12 kills
        (1, 1, 14, 0xfff080),        # 13 pick-up 20
        (1, 1, 10, 0xff80c0),        # 14 health
        (1, 1, 11, 0x00ff00),        # 15 extra life
        (1, 1, 7, 0x0000ff),         # 16 pop-up hi5
        (1, 1, 15, 0x2020ff),        # 17 pop-up hi1
        (1, 1, 16, 0x4040ff),        # 18 pop-up hi2
        (1, 1, 17, 0x6060ff),        # 19 pop-up hi3
        (1, 1, 18, 0x8080ff),        # 20 pop-up hi4
        (2, 3, 9, 0xffffff),         # 21 exit
        (1, 1, 12, 0xa000a0),        # 22 hurts and animates (rest)
        (1, 1, 12, 0xc000c0),        # 23 its frame when met moving right
        (1, 1, solid, brown),        # 24 ground, 1 tile wide
        (1, 1, 0, 0x204080),         # 25 decoration, frames of animation 1
        (1, 1, 0, 0x3060a0),         # 26
        (1, 1, 0, 0x4080c0),         # 27
        (4, 1, solid, brown),        # 28 ground, 4 tiles wide
        (2, 1, solid, 0x604020),     # 29 crumbling floor
    ] + [(1, 1, solid, 0x604020 + 0x080808 * i) for i in range(8)] + [  # 30-37 its pieces
        (1, 1, solid, brown), (1, 1, solid, brown), (1, 1, solid, brown),  # 38-40
        (1, 3, 13, 0x808000),        # 41 checkpoint: a pole as tall as the player,
        (1, 3, 13, 0xffff00),        # 42 taken: its top is where the player restarts
        (1, 1, 12, 0xe000e0),        # 43 frame of 22 when met moving left
    ], animations=[(25, 26, 27)])
    tileset("mhts1", [(1, 1, solid, 0x708090)] * 4 + [(3, 1, solid, 0x90a0b0)] * 4
            + [(1, 1, solid, 0x708090), (3, 1, solid, 0x90a0b0)])

    # world 1: one of each thing the game handles, from left to right
    floor = [c for c in range(200) if not (66 <= c < 74 or 128 <= c < 131 or 140 <= c < 156)]
    tiles = ground(floor, 27) + [(1, 66, 29), (29, 66, 27), (29, 68, 27), (29, 70, 27), (29, 72, 27)]
    tiles += [(7, 8, 25), (8, 10, 25), (9, 12, 25), (10, 14, 25), (13, 16, 25), (6, 20, 25),
              (4, 22, 25), (5, 26, 25), (14, 30, 25), (15, 32, 25), (22, 36, 25),
              (16, 42, 25), (17, 46, 25), (18, 50, 25), (19, 54, 25), (20, 58, 25),
              (41, 62, 24), (-1, 64, 20), (11, 120, 26), (21, 192, 24), (2, 199, 26)]
    tiles += [(3, 84, row) for row in range(12, 27)] + [(1, c, 15) for c in (86, 94, 102)]
    regions = [(63, 2, 22, 3, 23), (64, 112, 20, 113, 21), (72, 100, 10, 101, 11),
               (100, 141, 24, 144, 25), (92, 140, 24, 141, 25), (98, 154, 24, 155, 25),
               (66, 160, 18, 161, 19), (67, 170, 16, 171, 17), (73, 182, 22, 183, 23)]
    world("mh1.bin", 200, 30, 0x000040, [("/ba", tiles), ("/mhts1", [])], regions)
    # worlds 2 to 12: ground, a start point and the exit
    for number in range(2, 13):
        world("mh%d.bin" % number, 40, 30, 0x000040,
              [("/ba", ground(range(40), 27) + [(21, 36, 24)])], [(63, 2, 22, 3, 23)])


if __name__ == "__main__":
    main()
