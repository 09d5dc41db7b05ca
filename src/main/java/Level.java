/*
 * Holds one tile map at a time in static state. It loads the map's binary resource and each tile
 * set the map names, keeps every placed tile in parallel arrays sorted by pixel x, and draws the
 * visible part through a MIDP Graphics. loadMap parses the records, then activateMap builds
 * columnLookup, which maps each map column to a tile index so drawTiles and collectTiles scan only
 * part of the sorted arrays. Additions go in at the sorted position and rebuild that lookup, while
 * removals only zero a tile and leave compaction for later. A Level must be constructed first,
 * because its constructor sets the tile size used by every pixel conversion, and setViewport and
 * the scroll setters read the map size, so they belong after loading.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Level {

    /**
     * Used only to load tile set images; raw resource bytes come from the static
     * GraphicsHelper.readResource.
     */
    private static GraphicsHelper resourceLoader = new GraphicsHelper();

    /**
     * Tile size in pixels, set by the constructor and shared by all map data; every column or row
     * read from a map is multiplied by it.
     */
    public static byte tileWidth;
    public static byte tileHeight;

    /**
     * Screen position and size of the map viewport, set by setViewport; paint translates by viewX
     * and viewY before drawing.
     */
    public static short viewX;
    public static short viewY;
    public static short viewWidth;
    public static short viewHeight;

    /**
     * The Graphics passed to the latest paint call; drawTiles and paintBackground draw through it,
     * so they only work inside paint.
     */
    private static Graphics graphics;

    /**
     * Copies of the capped viewport size, used as the clip and drawing extent.
     */
    private static short drawWidth;
    private static short drawHeight;

    /**
     * Pixel offset of the view within the map; paint draws tiles from here, and setScrollX and
     * setScrollY clamp it to the map.
     */
    public static int scrollX;
    public static int scrollY;

    private static final int MAX_ANIM_SCRIPTS = 5;

    /**
     * Up to five running tile scripts with their current position, tile layer and target pixel
     * position; a null script marks a free slot.
     */
    private static byte[][] animScripts = new byte[MAX_ANIM_SCRIPTS][];
    private static int[] animIndex = new int[MAX_ANIM_SCRIPTS];
    private static int[] animLayer = new int[MAX_ANIM_SCRIPTS];
    private static int[] animX = new int[MAX_ANIM_SCRIPTS];
    private static int[] animY = new int[MAX_ANIM_SCRIPTS];

    /**
     * Optional background image scrolled at scroll offset divided by bgDivX and bgDivY; when it is
     * null, paint fills with bgColor instead.
     */
    private static Image background;
    private static short bgDivX;
    private static short bgDivY;
    private static short bgImageWidth;
    private static short bgImageHeight;

    private static final int MAX_TILESETS = 2;
    private static final int MAX_TILE_FRAMES = 10;
    private static final int MAX_FRAME_LENGTH = 16;

    /**
     * Tile sets by slot; values in tileLayer index this array.
     */
    public static Layer[] layers = new Layer[MAX_TILESETS];
    private static final int MAX_TILES = 110;
    private static final int EXTRA_TILES = 25;

    /**
     * Name of the loaded map, or null; loadMap refuses a different name while one is set.
     */
    public static String mapName;

    public static int layerNameCount;
    /**
     * Names of the tile sets read by map record 2, in order; releaseMap frees each named layer.
     */
    public static final String[] layerNames = new String[MAX_TILESETS];

    public static int mapWidth;
    public static int mapHeight;

    /**
     * Largest tile width and height stored through storeTile; drawTiles starts scanning this far
     * left and up of the view.
     */
    public static int maxTileWidth;
    public static int maxTileHeight;

    /**
     * 24-bit RGB fill colour used when no background image is set.
     */
    public static int bgColor;

    /**
     * Number of tiles in use at the front of the parallel arrays below, which are sorted by tileX.
     * A tileIndex of 0 marks a removed tile, a negative value an animation, and any other value an
     * entry of the layer in tileLayer. A tileLayer of -1 marks a region from map record 5, whose
     * tileIndex is its kind. tileRight and tileBottom are x plus width and y plus height.
     */
    public static int tileCount;
    public static byte[] tileLayer;
    public static byte[] tileIndex;
    public static short[] tileX;
    public static short[] tileY;
    public static short[] tileRight;
    public static short[] tileBottom;

    // For each map column, the last tile index whose x lies in or before that column.
    private static short[] columnLookup;

    /**
     * Is 1 while parseMap runs, which makes rebuildColumns return at once, so the lookup is built
     * once at the end rather than after every added tile.
     */
    private static byte loading;
    /**
     * Set to 1 by removeTile and cleared by compactTiles; a full tile array is compacted before an
     * insert only when it is 1.
     */
    private static byte dirty;

    /**
     * Both sizes must be positive. They go into static fields, so constructing another Level
     * changes the tile size for whatever map is already held.
     */
    public Level(int tileW, int tileH) throws
        IllegalArgumentException {
        if (tileW > 0 && tileH > 0) {
            tileWidth = (byte) tileW;
            tileHeight = (byte) tileH;
        } else {
            throw new IllegalArgumentException("1");
        }
    }

    /**
     * Moves every live tile (nonzero tileIndex) down over removed ones, keeping their order, so
     * the x sort stays valid. Example: indices [5, 0, 7] become [5, 7] with tileCount 2. No copy
     * happens until the first gap has opened.
     */
    private static final void compactTiles() {

        int kept = 0;
        for (int i = 0; i < tileCount; i++) {
            if (tileIndex[i] != 0) {
                if (kept == i) {
                    kept++;
                } else {
                    copyTile(kept++, i);
                }
            }
        }
        tileCount = kept;
        dirty = 0;
    }

    /**
     * Fills columnLookup so that entry c holds the index of the first tile whose column (tileX /
     * tileWidth) is c or later. The last occupied column and every column after it hold tileCount
     * - 1. Example: tiles at columns 0, 0 and 2 give [0, 2, 2, 2, ...]. It depends on the x sort,
     * and writes nothing when there are no tiles.
     */
    private static final void rebuildColumns(boolean allowCompact) {
        if (loading == 1) {
            return;
        }
        int column = -1;
        int tile = 0;
        int columns = mapWidth;
        // Compaction shifts indices, so it runs only when the caller allows it; inserts pass false
        // so the slot they return still points at the new tile.
        if (allowCompact && dirty == 1) {
            compactTiles();
        }
        // An existing array is reused when it is long enough, and is only replaced for a wider
        // map.
        if (columnLookup == null || columnLookup.length < columns) {
            columnLookup = null;
            columnLookup = new short[columns];
        }
        while (tile < tileCount) {
            if (tileX[tile] / tileWidth > column) {
                // Columns skipped between the previous tile's column and this one point at this
                // tile, the first one to their right.
                while (++column < tileX[tile] / tileWidth) {
                    columnLookup[column] = (short) tile;
                }
                columnLookup[column] = (short) tile;
            }
            tile++;
        }
        // Skipped when there are no tiles, because column is still -1.
        if (column >= 0) {
            while (column < columns) {
                columnLookup[column++] = (short) (tileCount - 1);
            }
        }
    }

    /**
     * Converts a pixel x to a column, clamps it to the map and returns that column's lookup entry;
     * y is ignored. Example with 16-pixel tiles: x = -20 divides to -1 and becomes column 0, and x
     * past the right edge becomes column mapWidth - 1. Returns 0 before any lookup exists.
     */
    private static final int columnAt(int x, int y) {

        if (columnLookup == null || columnLookup.length == 0) {
            return 0;
        }

        int column;

        if ((column = x / (int) tileWidth) < 0) {
            column = 0;
        }
        if (column >= mapWidth) {
            column = (int) (mapWidth - 1);
        }

        return (int) columnLookup[column];
    }

    /**
     * Linear search by exact name over the tile set slots; returns -1 if no slot has that name.
     */
    public static final int layerIndexOf(String name) {
        for (int i = 0; i < MAX_TILESETS; i++) {
            if (layers[i] != null && layers[i].name.compareTo(name) == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A name that is already loaded returns its slot without reading anything. Otherwise the image
     * must load, and the layer data defaults to the name plus ".bin"; if that data cannot be read,
     * parseLayer fails and createLayer throws.
     */
    private int loadLayer(String name, String dataName) throws
        IllegalArgumentException {
        int slot;
        Image image = null;
        byte[] data = null;
        for (slot = 0; slot < MAX_TILESETS; slot++) {
            if (layers[slot] != null && layers[slot].name.compareTo(name) == 0) {
                break;
            }
        }
        if (slot != MAX_TILESETS) {
            return slot;
        }
        if ((image = resourceLoader.loadImage(name)) == null) {
            throw new IllegalArgumentException("2");
        }
        if (dataName == null) {
            dataName = name + ".bin";
        }
        data = GraphicsHelper.readResource(dataName);
        return createLayer(name, image, data);
    }

    /**
     * Appends one source rectangle, converting tile units to pixels. Example with 16x16 tiles:
     * srcCol 2, srcRow 1, width 1 gives sourceX 32, sourceY 16, width 16. Returns the new entry
     * number, which is what a map's tile byte refers to, or -1 when the layer already holds
     * MAX_TILES entries or has no image.
     */
    private static int addLayerEntry(int layer, int srcCol, int srcRow, int width, int height,
        int depth) {
        if (layers[layer].count >= MAX_TILES) {
            return -1;
        }
        if (layers[layer].image == null) {
            return -1;
        }
        int entry = layers[layer].count;
        layers[layer].sourceX[entry] = (short) (srcCol * tileWidth);
        layers[layer].sourceY[entry] = (short) (srcRow * tileHeight);
        layers[layer].width[entry] = (byte) (width * tileWidth);
        layers[layer].height[entry] = (byte) (height * tileHeight);
        layers[layer].depth[entry] = (byte) depth;
        return layers[layer].count++;
    }

    /**
     * Reads a tile set description as records. Record 1 is a length byte followed by that many
     * frame bytes, filling the next animation in order. Record 2 takes all remaining bytes as
     * groups of five: source column, source row, width and height in tiles, then depth. Other
     * bytes are skipped; returns -1 for null data or a full layer.
     */
    private static final int parseLayer(byte[] data, int layer) {
        int frame = 0;
        if (data == null) {
            return -1;
        }
        for (int pos = 0; pos < data.length; pos++) {
            switch (data[pos]) {
                case 1:               {
                        // Frame bytes are tile entry numbers; a 0 ends the animation early for
                        // advanceAnimations.
                        byte length = data[++pos];
                        for (int i = 0; i < length; i++) {
                            layers[layer].frames[frame][i] = data[++pos];
                        }
                        frame++;
                    }
                    break;
                case 2:               {
                        pos++;
                        // Record 2 runs to the end of the data, so it has to be the last record.
                        while (pos < data.length) {
                            if (addLayerEntry(layer, (int) data[pos++], (int) data[pos++],
                                    (int) data[pos++], (int) data[pos++], (int) data[pos++]) < 0) {
                                return -1;
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        return 0;
    }

    /**
     * Puts a new Layer into the first free slot and fills it from data. Throws for an empty image,
     * when every slot is taken, or when parsing fails.
     */
    private int createLayer(String name, Image image, byte[] data) throws
        IllegalArgumentException {
        int slot = 0;
        if (image == null || image.getWidth() == 0 || image.getHeight() == 0) {
            throw new IllegalArgumentException("3");
        }
        for (slot = 0; slot < MAX_TILESETS; slot++) {
            if (layers[slot] == null) {
                break;
            }
        }
        if (slot == MAX_TILESETS) {
            throw new IllegalArgumentException("4");
        }
        layers[slot] = new Layer();
        layers[slot].image = image;
        layers[slot].name = name;
        if (parseLayer(data, slot) < 0) {
            throw new IllegalArgumentException("5");
        }
        return slot;
    }

    /**
     * Drops the image and every array of the named layer and frees its slot; an unknown name does
     * nothing. Tiles that still refer to this slot are not changed.
     */
    private static void releaseLayer(String name) {
        int slot;
        for (slot = 0; slot < MAX_TILESETS; slot++) {
            if (layers[slot] != null && layers[slot].name.compareTo(name)
                    == 0) {
                break;
            }
        }
        if (slot == MAX_TILESETS) {
            return;
        }
        layers[slot].image = null;
        layers[slot].name = null;
        layers[slot].sourceX = null;
        layers[slot].sourceY = null;
        layers[slot].width = null;
        layers[slot].height = null;
        layers[slot].depth = null;
        layers[slot].frames = null;
        layers[slot].frameIndex = null;
        layers[slot].frameChanges = null;
        layers[slot] = null;
    }

    /**
     * Changes the first live tile at exactly pixel (x, y) to a new layer and tile number, passing
     * over removed tiles there. Returns -1 when none is found, so it never creates a tile. The x
     * stays the same, so the sort order holds and the lookup needs no rebuild.
     */
    public static final int updateTile(int layer, int tile, int x, int y) {
        int i;
        for (i = 0; i < tileCount; i++) {
            if (x == tileX[i] && y == tileY[i]) {
                if (tileIndex[i] != 0) {
                    break;
                }
            }
        }
        if (i == tileCount) {
            return -1;
        }
        storeTile(i, layer, tile, x, y);
        return 0;
    }

    /**
     * A negative tile n refers to animation -n - 1, so tile -3 sizes itself from frames[2].
     * maxTileWidth and maxTileHeight only ever grow, until releaseMap zeroes them.
     */
    private static final void storeTile(int slot, int layer, int tile, int x,
        int y) {
        tileLayer[slot] = (byte) layer;
        tileIndex[slot] = (byte) tile;
        tileX[slot] = (short) x;
        tileY[slot] = (short) y;
        // Animated tiles (index < 0) take their size from the animation's first frame.
        if (tile < 0) {
            tile = layers[layer].frames[tile * -1 - 1][0];
        }
        // Right and bottom edges are x plus width: a 16-pixel tile at x 32 gets tileRight 48.
        tileRight[slot] = (short) (x + layers[layer].width[tile]);
        tileBottom[slot] = (short) (y + layers[layer].height[tile]);
        if (maxTileWidth < layers[layer].width[tile]) {
            maxTileWidth = layers[layer].width[tile];
        }
        if (maxTileHeight < layers[layer].height[tile]) {
            maxTileHeight = layers[layer].height[tile];
        }
    }

    /**
     * Returns the index after every tile with tileX <= x, so a new tile goes after others at the
     * same x. Example: tileX [0, 16, 16, 48] and x 16 give 3.
     */
    private static final int findInsertIndex(int x) {
        int i;
        for (i = 0; i < tileCount; i++) {
            if (x < tileX[i]) {
                break;
            }
        }
        return i;
    }

    private static final void copyTile(int to, int from) {
        tileLayer[to] = tileLayer[from];
        tileIndex[to] = tileIndex[from];
        tileX[to] = tileX[from];
        tileY[to] = tileY[from];
        tileRight[to] = tileRight[from];
        tileBottom[to] = tileBottom[from];
    }

    /**
     * Inserts a region with explicit pixel edges at its sorted place and leaves maxTileWidth and
     * maxTileHeight unchanged. It keeps one array cell spare, one more than addTile keeps.
     * Compaction runs first only when the arrays are full and a removal is pending.
     */
    private static int insertTile(int layer, int tile, int x, int y, int right,
        int bottom) {
        if (tileCount >= tileIndex.length - 1 && dirty == 1) {
            rebuildColumns(true);
        }
        if (tileCount >= tileIndex.length - 1) {
            return -1;
        }
        int slot = findInsertIndex(x);
        for (int i = tileCount - 1; i >= slot; i--) {
            copyTile(i + 1, i);
        }
        tileLayer[slot] = (byte) layer;
        tileIndex[slot] = (byte) tile;
        tileX[slot] = (short) x;
        tileY[slot] = (short) y;
        tileRight[slot] = (short) right;
        tileBottom[slot] = (short) bottom;
        tileCount++;
        rebuildColumns(false);
        return slot;
    }

    /**
     * Places a tile at pixel (x, y). A tile already at that exact spot, even a removed one, is
     * overwritten in place; otherwise later tiles shift up to make room at the sorted position.
     * Returns the slot used, or -1 for a tile number above MAX_TILES, a position past the right or
     * bottom edge, or full arrays.
     */
    public static final int addTile(int layer, int tile, int x, int y) {
        int replaced = 0;
        if (tile > MAX_TILES) {
            return -1;
        } else {
            // Checked by column and row: with 16-pixel tiles and mapWidth 20, x 320 gives column
            // 20 and is refused.
            if (x / tileWidth >= mapWidth || y / tileHeight >= mapHeight) {
                return -1;
            }
        }
        int slot;
        if ((slot = findTile(x, y)) < 0) {
            if (tileCount >= tileIndex.length && dirty == 1) {
                rebuildColumns(true);
            }
            if (tileCount >= tileIndex.length) {
                return -1;
            }
            int insertAt;
            slot = insertAt = findInsertIndex(x);
            for (int i = tileCount - 1; i >= insertAt; i--) {
                copyTile(i + 1, i);
            }
        } else {
            // Overwriting keeps tileCount and the x order, so the lookup is left as it is.
            replaced++;
        }
        storeTile(slot, layer, tile, x, y);
        if (replaced == 0) {
            tileCount++;
            rebuildColumns(false);
        }
        return slot;
    }

    private static int findTile(int x, int y) {
        for (int i = 0; i < tileCount; i++) {
            if (x == tileX[i] && y == tileY[i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Only zeroes tileIndex and sets dirty. The tile keeps its slot, drawing and collecting skip
     * it, and the next compaction squeezes it out. Returns tileCount, which this does not change,
     * or -1 when nothing is at (x, y).
     */
    public static final int removeTile(int x, int y) {
        int slot;
        if ((slot = findTile(x, y)) < 0) {
            return -1;
        }
        tileIndex[slot] = 0;
        dirty = 1;
        return tileCount;
    }

    /**
     * Walks the map resource as records that each start with a type byte: 1 background colour, 2 a
     * tile set with its tiles, 3 map width, 4 map height, 5 a region, 6 tile capacity, 7 nothing,
     * 8 two-byte tile numbers. Records 3, 4, 6 and 8 must come before records 2 and 5, because
     * they size the arrays and decide how many bytes each tile, column or row takes. An unknown
     * type byte ends parsing with -1.
     */
    private final int parseMap(byte[] data) {
        int wideTiles = 0;
        if (data == null) {
            return -1;
        }
        for (int pos = 0; pos < data.length; pos++) {
            switch (data[pos]) {
                case 1:               {
                        // Three bytes, high first, form the RGB colour: 0x12 0x34 0x56 gives
                        // 0x123456.
                        int high = data[++pos];
                        int color = high << 16;
                        int mid = data[++pos] & 0xFF;
                        mid = mid << 8;
                        color |= mid;
                        int low = data[++pos] & 0xFF;
                        color |= low;
                        bgColor = color & 0xFFFFFF;
                    }
                    break;
                case 2:               {
                        int layer = 0;
                        StringBuffer nameBuffer = new StringBuffer();
                        pos++;
                        int end;
                        for (end = pos; end < data.length; end++) {
                            if (data[end] == 0) {
                                break;
                            }
                            // The name ends at a zero byte, which the following pos = end and
                            // pos++ step past.
                            nameBuffer.append((char) data[end]);
                        }
                        layerNames[layerNameCount] = nameBuffer.toString();
                        // Loads the tile set, or reuses it if that name is already loaded; its
                        // slot is then found again by name.
                        loadLayer(layerNames[layerNameCount], null);
                        pos = end;
                        for (layer = 0; layer < MAX_TILESETS; layer++) {
                            if (layers[layer] != null && layers[layer].name.compareTo(layerNames[layerNameCount])
                                    == 0) {
                                break;
                            }
                        }
                        pos++;
                        // Tile count, two bytes big-endian: 0x01 0x2C gives 300.
                        int count = data[pos] << 8;
                        pos++;
                        count |= data[pos] & 0xFF;
                        count &= 0xFFFF;
                        for (int i = 0; i < count; i++) {
                            int entryLayer = layer;
                            int tile = 0;
                            int mask = 0xFF;
                            // Without record 8 a tile number is one signed byte, so negative
                            // values select animations; after record 8 it takes two bytes.
                            if (wideTiles != 0) {
                                pos++;
                                tile = data[pos] << 8;
                                pos++;
                                tile |= data[pos] & 0xFF;
                            } else {
                                pos++;
                                tile = data[pos];
                            }
                            int col = 0;
                            int row = 0;
                            // Columns take two bytes only on maps wider than 256. The single byte
                            // is masked to 0..255, so column 200, read as a negative byte, still
                            // gives x = 200 * tileWidth.
                            if (mapWidth > 256) {
                                mask = 0xFFFF;
                                pos++;
                                col = data[pos] << 8;
                                pos++;
                                col |= data[pos] & 0xFF;
                            } else {
                                pos++;
                                col = data[pos];
                            }
                            int x = (col & mask) * tileWidth;
                            int y = 0;
                            if (mapHeight > 256) {
                                mask = 0xFFFF;
                                pos++;
                                row = data[pos] << 8;
                                pos++;
                                row |= data[pos] & 0xFF;
                            } else {
                                mask = 0xFF;
                                pos++;
                                row = data[pos];
                            }
                            y = (row & mask) * tileHeight;
                            // During loading, the lookup rebuild inside addTile is skipped, and
                            // any refused tile aborts the whole parse.
                            if (addTile(entryLayer, tile, x, y) < 0) {
                                return -1;
                            }
                        }
                        layerNameCount++;
                    }
                    break;
                case 3:               {
                        int value = data[++pos] << 8;
                        value |= data[++pos] & 0xFF;
                        value &= 0xFFFF;
                        mapWidth = value;
                    }
                    break;
                case 4:               {
                        int value = data[++pos] << 8;
                        value |= data[++pos] & 0xFF;
                        value &= 0xFFFF;
                        mapHeight = value;
                    }
                    break;
                case 5:               {
                        // A region: an unsigned kind byte, then left column, top row, right column
                        // and bottom row, each sized like tile coordinates. It is stored with
                        // layer -1, so it is never drawn and collectTiles reports its kind as
                        // depth; a kind of 0 reads as a removed tile.
                        int kind = data[++pos] & 0xFF;
                        int mask = 0xFF;
                        int col = 0;
                        int row = 0;
                        if (mapWidth > 256) {
                            mask = 0xFFFF;
                            pos++;
                            col = data[pos] << 8;
                            pos++;
                            col |= data[pos] & 0xFF;
                        } else {
                            pos++;
                            col = data[pos];
                        }
                        int x = (col & mask) * tileWidth;
                        col = 0;
                        row = 0;
                        mask = 0xFF;
                        if (mapHeight > 256) {
                            mask = 0xFFFF;
                            pos++;
                            row = data[pos] << 8;
                            pos++;
                            row |= data[pos] & 0xFF;
                        } else {
                            pos++;
                            row = data[pos];
                        }
                        int y = (row & mask) * tileHeight;
                        col = 0;
                        row = 0;
                        mask = 0xFF;
                        if (mapWidth > 256) {
                            mask = 0xFFFF;
                            pos++;
                            col = data[pos] << 8;
                            pos++;
                            col |= data[pos] & 0xFF;
                        } else {
                            pos++;
                            col = data[pos];
                        }
                        int right = (col & mask) * tileWidth;
                        col = 0;
                        row = 0;
                        mask = 0xFF;
                        if (mapHeight > 256) {
                            mask = 0xFFFF;
                            pos++;
                            row = data[pos] << 8;
                            pos++;
                            row |= data[pos] & 0xFF;
                        } else {
                            pos++;
                            row = data[pos];
                        }
                        int bottom = (row & mask) * tileHeight;
                        insertTile(-1, kind, x, y, right, bottom);
                    }
                    break;
                case 6:               {
                        int count = data[++pos] << 8;
                        count |= data[++pos] & 0xFF;
                        count &= 0xFFFF;
                        // Capacity is the declared count plus EXTRA_TILES, leaving spare cells for
                        // tiles added after loading.
                        tileLayer = new byte[count + EXTRA_TILES];
                        tileIndex = new byte[count + EXTRA_TILES];
                        tileX = new short[count + EXTRA_TILES];
                        tileY = new short[count + EXTRA_TILES];
                        tileRight = new short[count + EXTRA_TILES];
                        tileBottom = new short[count + EXTRA_TILES];
                    }
                    break;
                case 7:                break;
                case 8:                {
                        wideTiles = 1;
                    }
                    break;
                default:
                    return -1;
            }
        }
        return 0;
    }

    /**
     * Clears the counters before parsing but keeps maxTileWidth, maxTileHeight and bgColor, which
     * only releaseMap resets.
     */
    private static final void resetCounts() {
        layerNameCount = 0;
        tileCount = 0;
        mapWidth = 0;
        mapHeight = 0;
    }

    /**
     * Rebuilds the column lookup for the current map without compaction; the name must equal
     * mapName. While loading is 1 the rebuild returns at once, so the call only checks the name.
     */
    public static final void activateMap(String name) throws
        IllegalArgumentException {
        if (name == null) {
            throw new IllegalArgumentException("10");
        }
        if (mapName == null || mapName.compareTo(name) != 0) {
            throw new IllegalArgumentException("6");
        }
        rebuildColumns(false);
    }

    public static final void unloadMap(String name) {
        releaseMap(name, false);
    }

    /**
     * Does nothing unless name is the current map. Clears all map counters and tile arrays, and
     * unless keepLayers is set frees every tile set the map named. columnLookup and the animation
     * slots are kept.
     */
    private static void releaseMap(String name, boolean keepLayers) {
        if (mapName == null || mapName.compareTo(name) != 0) {
            return;
        }
        layerNameCount = 0;
        mapWidth = 0;
        mapHeight = 0;
        maxTileWidth = 0;
        maxTileHeight = 0;
        bgColor = 0;
        tileCount = 0;
        mapName = null;
        tileLayer = null;
        tileIndex = null;
        tileX = null;
        tileY = null;
        tileRight = null;
        tileBottom = null;
        if (!keepLayers) {
            for (int i = 0; i < MAX_TILESETS; i++) {
                if (layerNames[i] != null) {
                    releaseLayer(layerNames[i]);
                    layerNames[i] = null;
                }
            }
        }
        // Asks the VM to reclaim the dropped arrays and images.
        System.gc();
    }

    /**
     * Reads name + ".bin" and parses it into the static state. A map with another name must be
     * unloaded first, while the same name can be loaded again. loading is set around parsing so
     * the final activateMap builds the lookup once; after a parse error mapName stays set.
     */
    public final void loadMap(String name) throws IllegalArgumentException {
        byte[] data = GraphicsHelper.readResource(name + ".bin");
        if (data == null) {
            throw new IllegalArgumentException("7");
        }
        if (mapName != null && mapName.compareTo(name) != 0) {
            throw new IllegalArgumentException("8");
        }
        resetCounts();
        mapName = name;
        loading = 1;
        activateMap(name);
        if (parseMap(data) < 0) {
            loading = 0;
            throw new IllegalArgumentException("9");
        }
        loading = 0;
        activateMap(name);
    }

    /**
     * Map width in pixels: 20 columns of 16-pixel tiles give 320.
     */
    public static final int getPixelWidth() {
        return mapWidth * (int) tileWidth;
    }

    public static final int getPixelHeight() {
        return mapHeight * (int) tileHeight;
    }

    /**
     * Sets where on screen the map is drawn and how large it is, capping the size to the map's
     * pixel size; a width of 400 on a 320-pixel map becomes 320. It reads mapWidth and mapHeight,
     * so call it after loading.
     */
    public static final void setViewport(int x, int y, int width, int height) {
        viewX = (short) x;
        viewY = (short) y;
        viewWidth = (short) width;
        viewHeight = (short) height;
        if (viewWidth > tileWidth * mapWidth) {
            viewWidth = (short) (tileWidth * mapWidth);
        }
        if (viewHeight > tileHeight * mapHeight) {
            viewHeight = (short) (tileHeight * mapHeight);
        }
        drawWidth = (short) viewWidth;
        drawHeight = (short) viewHeight;
    }

    /**
     * Clamps x into 0 .. map pixel width - viewWidth and returns the stored value. Example: on a
     * 320-pixel map with a view 176 wide, x 200 gives 144; when the view is wider than the map,
     * the result is 0.
     */
    public static final int setScrollX(int x) {
        if (x + viewWidth >= mapWidth * tileWidth) {
            x = mapWidth * tileWidth - viewWidth;
        }
        if (x < 0) {
            x = 0;
        }
        scrollX = x;
        return scrollX;
    }

    /**
     * Same clamp as setScrollX, applied vertically.
     */
    public static final int setScrollY(int y) {
        if (y + viewHeight >= mapHeight * tileHeight) {
            y = mapHeight * tileHeight - viewHeight;
        }
        if (y < 0) {
            y = 0;
        }
        scrollY = y;
        return scrollY;
    }

    /**
     * Moves every defined animation of every loaded tile set on by one frame. An animation counts
     * as defined when its first frame is nonzero, and it wraps to frame 0 at MAX_FRAME_LENGTH or
     * at the first zero entry. Example: frames [3, 4, 0, ...] at index 1 wrap to 0, and because
     * tile 4 differs from tile 3, frameChanges goes up by one.
     */
    public static final void advanceAnimations() {
        for (int set = 0; set < MAX_TILESETS; set++) {
            if (layers[set] != null) {
                for (int anim = 0; anim < MAX_TILE_FRAMES; anim++) {
                    if (layers[set].frames[anim][0] != 0) {
                        int next;
                        if ((next = layers[set].frameIndex[anim] + 1) >= MAX_FRAME_LENGTH
                                || layers[set].frames[anim][next] == 0) {
                            next = 0;
                        }
                        if (layers[set].frames[anim][layers[set].frameIndex[anim]]
                                != layers[set].frames[anim][next]) {
                            ++layers[set].frameChanges[anim];
                        }
                        layers[set].frameIndex[anim] = (byte) next;
                    }
                }
            }
        }
    }

    /**
     * Finds live tiles overlapping the rectangle from left, top to left + width, top + height,
     * copies them into hits and returns how many. On each axis a tile counts when one of its edges
     * falls inside the range or it spans the whole range. Scanning runs from index 0 to the lookup
     * entry one column past the right edge. With null hits it returns 1 at the first match, and it
     * stops early when hits is full.
     */
    public static final int collectTiles(TileHits hits, int left, int top, int width,
        int height, int minDepth, int maxDepth) {
        int found = 0;
        int right = left + width;
        int bottom = top + height;
        int last = columnAt(right + tileWidth, bottom + tileHeight);
        for (int i = 0; i <= last; i++) {
            if ((tileX[i] < left || tileX[i] >= right) && (tileRight[i] < left
                    || tileRight[i] >= right) && (left <= tileX[i] || right > tileRight[i])) {
                continue;
            }
            if ((tileY[i] < top || tileY[i] >= bottom) && (tileBottom[i] < top
                    || tileBottom[i] >= bottom) && (top <= tileY[i] || bottom
                    > tileBottom[i])) {
                continue;
            }
            byte tile = tileIndex[i];
            if (tile != 0) {
                byte layer = tileLayer[i];
                byte depth;
                if (layer >= 0) {
                    // An animated tile resolves to its current frame's entry; a zero frame is
                    // treated as empty.
                    if (tile < 0) {
                        tile *= -1;
                        if ((tile = layers[layer].frames[tile
                                - 1][layers[layer].frameIndex[tile - 1]]) == 0) {
                            continue;
                        }
                    }
                    depth = layers[layer].depth[tile];
                } else {
                    // Regions store their kind as the tile number, and that kind serves as depth.
                    depth = (byte) tile;
                }
                // Depth must be at least minDepth; maxDepth caps it only when larger than
                // minDepth, so maxDepth <= minDepth means no upper limit. Example: min 2, max 0
                // accepts depth 5, while min 2, max 4 rejects it.
                if (depth < minDepth || maxDepth > minDepth && depth > maxDepth) {
                    continue;
                }
                if (hits == null) {
                    return 1;
                }
                hits.depth[found] = depth;
                hits.tile[found] = (short) tile;
                hits.layer[found] = (byte) layer;
                hits.left[found] = tileX[i];
                hits.top[found] = tileY[i];
                hits.right[found] = tileRight[i];
                hits.bottom[found++] = tileBottom[i];
                if (found >= hits.depth.length) {
                    return found;
                }
            }
        }
        return found;
    }

    /**
     * right and bottom are inclusive. Scanning starts maxTileWidth pixels left of the view, so a
     * tile that starts off-screen is still reached if it is no wider than the widest stored tile.
     * The end lookup, one column past right, also takes in the first tile beyond the view. Tiles
     * with a negative layer, as added by map record 5, are never drawn.
     */
    private static void drawTiles(int left, int right, int top, int bottom) {
        int index = columnAt(left - maxTileWidth, top - maxTileHeight);
        int last = columnAt(right + tileWidth, bottom + tileHeight);
        while (index <= last) {
            if ((tileX[index] < left || tileX[index] > right) && (tileRight[index] < left
                    || tileRight[index] > right)) {
                ++index;
            } else {
                // Vertically, a tile is drawn when its top or bottom edge lies within the range.
                if ((tileY[index] >= top && tileY[index] <= bottom) || (tileBottom[index] >= top
                        && tileBottom[index] <= bottom)) {
                    byte tile = tileIndex[index];
                    if (tile != 0) {
                        byte layer = tileLayer[index];
                        if (layer >= 0) {
                            if (layers[layer] != null) {
                                Layer set = layers[(int) layer];
                                if (tile < 0) {
                                    tile *= -1;
                                    if ((tile = set.frames[tile
                                            - 1][set.frameIndex[tile - 1]]) == 0) {
                                        ++index;
                                        continue;
                                    }
                                }
                                // Drawn relative to the scroll offset inside the translated
                                // viewport; transform 0 copies the source rectangle unrotated.
                                graphics.drawRegion(set.image, set.sourceX[tile],
                                    set.sourceY[tile], set.width[tile], set.height[tile],
                                    0, tileX[index] - left, tileY[index] - top, 0);
                            }
                        }
                    }
                }
                ++index;
            }
        }
    }

    /**
     * Draws the map into the viewport on g: translates to viewX, viewY, clips to the capped size,
     * fills or tiles the background, then draws tiles from the scroll offset to its far edge
     * inclusive. Afterwards each running script takes one step, so its change appears on the next
     * paint. The translation is undone at the end.
     */
    public static final void paint(Graphics g) {
        graphics = g;
        graphics.translate((int) viewX, (int) viewY);
        graphics.setClip(0, 0, (int) drawWidth,
            (int) drawHeight);
        paintBackground(graphics, 0, 0);
        drawTiles(scrollX, scrollX + (int) (drawWidth - 1),
            scrollY, scrollY + (int) (drawHeight - 1));
        for (int i = 0; i < MAX_ANIM_SCRIPTS; i++) {
            if (animScripts[i] != null) {
                stepAnimation(i);
            }
        }
        graphics.translate(-(int) viewX, -(int) viewY);
    }

    /**
     * divX and divY divide the scroll offset: 1 scrolls with the map and 2 at half speed. They
     * must be nonzero whenever an image is set, because paintBackground divides by them. A null
     * image switches back to the plain colour.
     */
    public static void setBackground(Image image, int divX, int divY) {
        background = image;
        bgDivX = (short) divX;
        bgDivY = (short) divY;
        if (image != null) {
            bgImageWidth = (short) image.getWidth();
            bgImageHeight = (short) image.getHeight();
        }
    }

    private static void paintBackground(Graphics g, int x, int y) {
        graphics.setClip(x, y, (int) drawWidth, (int) drawHeight);
        if (background == null) {
            graphics.setColor(bgColor);
            graphics.fillRect(x, y, (int) drawWidth,
                (int) drawHeight);
            return;
        }
        // Tile the background image, scrolled by the scroll position divided by the parallax factors.
        int startX = -(scrollX / bgDivX % bgImageWidth);
        int drawY = -(scrollY / bgDivY % bgImageHeight);
        // Example: scrollX 100, bgDivX 2 and an image 32 wide give 50 % 32 = 18, so each row
        // starts at x -18 and repeats every 32 pixels until the view width.
        int rowStart = startX;
        while (drawY < viewHeight) {
            for (int drawX = rowStart; drawX < (int) viewWidth; drawX += bgImageWidth) {
                g.drawImage(background, drawX + x, drawY + y, 0);
            }
            drawY += bgImageHeight;
        }
    }

    /**
     * Starts a script that rewrites the tile at pixel (x, y) once per step. A nonzero byte becomes
     * the tile number through updateTile, which only changes a tile already there, and a zero byte
     * removes it. The first step runs at once and later steps run on each paint; the script must
     * not be empty.
     */
    public static final void addAnimation(byte[] script, int layer, int x, int y) {
        int shortest = 100;
        int slot = 0;
        int victim = 0;
        // Looks for the first free slot while remembering the busy slot with the fewest steps
        // left. 100 is the starting bound, so when every script has 100 or more steps left, slot 0
        // is chosen.
        while (slot < MAX_ANIM_SCRIPTS) {
            if (animScripts[slot] == null) {
                break;
            } else if (animScripts[slot].length - animIndex[slot]
                    < shortest) {
                victim = slot;
                shortest = animScripts[slot].length - animIndex[slot];
            }
            slot++;
        }
        // All slots busy: finish the script closest to its end and reuse its slot.
        if (slot == MAX_ANIM_SCRIPTS) {
            slot = victim;
            // The evicted script jumps to its last byte and applies it, so its tile ends up in its
            // final state.
            animIndex[slot] = (int) (animScripts[slot].length - 1);
            stepAnimation(slot);
        }
        animIndex[slot] = 0;
        animScripts[slot] = script;
        animLayer[slot] = layer;
        animX[slot] = x;
        animY[slot] = y;
        stepAnimation(slot);
    }

    /**
     * Applies the byte at the slot's current position, advances, and frees the slot once the last
     * byte is done.
     */
    private static final void stepAnimation(int slot) {
        if (animScripts[slot] == null) {
            return;
        }
        if (animScripts[slot][animIndex[slot]] != 0) {
            updateTile(animLayer[slot], (int) animScripts[slot][animIndex[slot]],
                animX[slot], animY[slot]);
        } else {
            removeTile(animX[slot], animY[slot]);
        }
        if (++animIndex[slot] >= animScripts[slot].length) {
            animScripts[slot] = null;
        }
    }
    /**
     * One tile set: its image, source rectangles with size and depth, and ten animations of up to
     * sixteen frames each. count starts at 1, so entry 0 is never filled and tile number 0 can
     * mean empty.
     */
    static final class Layer {

        public int count;
        public String name;
        public Image image;

        public byte[][] frames;
        /**
         * Current frame position of each animation, plus a counter that advanceAnimations raises
         * whenever the shown tile changes.
         */
        public byte[] frameIndex;
        public byte[] frameChanges;

        public short[] sourceX;
        public short[] sourceY;

        public byte[] width;
        public byte[] height;
        public byte[] depth;

        {
            count = 1;
            frames = new byte[MAX_TILE_FRAMES][];
            frames[0] = new byte[MAX_FRAME_LENGTH];
            frames[1] = new byte[MAX_FRAME_LENGTH];
            frames[2] = new byte[MAX_FRAME_LENGTH];
            frames[3] = new byte[MAX_FRAME_LENGTH];
            frames[4] = new byte[MAX_FRAME_LENGTH];
            frames[5] = new byte[MAX_FRAME_LENGTH];
            frames[6] = new byte[MAX_FRAME_LENGTH];
            frames[7] = new byte[MAX_FRAME_LENGTH];
            frames[8] = new byte[MAX_FRAME_LENGTH];
            frames[9] = new byte[MAX_FRAME_LENGTH];
            frameIndex = new byte[MAX_TILE_FRAMES];
            frameChanges = new byte[MAX_TILE_FRAMES];
            sourceX = new short[MAX_TILES + 1];
            sourceY = new short[MAX_TILES + 1];
            width = new byte[MAX_TILES + 1];
            height = new byte[MAX_TILES + 1];
            depth = new byte[MAX_TILES + 1];
        }
    }
}
