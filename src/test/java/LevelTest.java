/*
 * Builds small maps as byte files and loads them through Level.loadMap as the game does. It then
 * checks Level's static tables: the colour and size, the tiles kept in x order with their layer
 * and box, editing, depth queries through collectTiles, and animation stepping.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class LevelTest {

    /**
     * Only loadMap is called on this instance; everything the tests check is read from Level's
     * static fields.
     */
    private static Level level;

    @BeforeClass
    public static void device() {
        Emulator.device();
        level = new Level(8, 8);
    }

    @After
    public void unload() {
        // Unloading the map after each test keeps its tiles out of the next test.
        if (Level.mapName != null) {
            Level.unloadMap(Level.mapName);
        }
    }

    /** Writes a map onto the test class path and loads it as the game does. */
    private static void load(String name, int... bytes) throws Exception {
        // Values are given as ints so that bytes such as 0xff can be written plainly; the cast
        // turns 0xff into -1.
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            data[i] = (byte) bytes[i];
        }
        // The file goes into the root of the test class path as name.bin, and loadMap is given the
        // path without the extension.
        File file = new File(new File(LevelTest.class.getResource("/").toURI()), name + ".bin");
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
        level.loadMap("/" + name);
    }

    /**
     * A tileset name as the map stores it, ending with a zero byte.
     */
    private static final int[] BA = {'/', 'b', 'a', 0};

    private static int[] join(int[]... parts) {
        int length = 0;
        for (int[] part : parts) {
            length += part.length;
        }
        int[] all = new int[length];
        int at = 0;
        for (int[] part : parts) {
            System.arraycopy(part, 0, all, at, part.length);
            at += part.length;
        }
        return all;
    }

    @Test
    public void everyMapRecordIsRead() throws Exception {
        load("records", join(new int[] {1, 0xff, 0x10, 0x20, 3, 0, 40, 4, 0, 20, 6, 0, 4, 7, 2}, BA,
                new int[] {0, 2, 9, 2, 1, 1, 3, 2, 5, 21, 1, 4, 5, 6, 8, 2}, new int[] {'/', 'm', 'h', 't', 's', '1', 0},
                new int[] {0, 1, 0, 5, 9, 1}));
        assertEquals(0xff1020, Level.bgColor);
        assertEquals(320, Level.getPixelWidth());
        assertEquals(160, Level.getPixelHeight());
        assertEquals(4, Level.tileCount);
        // sorted by x: the region (kind 21 at column 1), /ba tiles 9 and 1, /mhts1 tile 5
        assertArrayEquals(new short[] {8, 16, 24, 72}, java.util.Arrays.copyOf(Level.tileX, 4));
        assertArrayEquals(new byte[] {21, 9, 1, 5}, java.util.Arrays.copyOf(Level.tileIndex, 4));
        // Layer -1 marks the region, which belongs to no tileset; /ba and /mhts1 take layers 0 and
        // 1.
        assertArrayEquals(new byte[] {-1, 0, 0, 1}, java.util.Arrays.copyOf(Level.tileLayer, 4));
        // The region spans x 8 to 40 and ends at y 48.
        assertEquals(40, Level.tileRight[0]);
        assertEquals(48, Level.tileBottom[0]);
        // tile 1 of /ba is 8 tiles wide
        assertEquals(24 + 64, Level.tileRight[2]);
        assertEquals(1, Level.layerIndexOf("/mhts1"));
        // the same map may be loaded again
        level.loadMap("/records");
        assertEquals(4, Level.tileCount);
    }

    @Test
    public void wideMapsTakeTwoByteColumnsAndRecordEightTwoByteTiles() throws Exception {
        load("wide", join(new int[] {3, 1, 44, 4, 0, 10, 6, 0, 2, 8, 2}, BA,
                new int[] {0, 2, 0, 7, 1, 24, 5, 0, 13, 0, 0, 3}));
        assertEquals(300, Level.mapWidth);
        assertEquals(2, Level.tileCount);
        assertEquals(0, Level.tileX[0]);
        assertEquals(13, Level.tileIndex[0]);
        // Column 280 times 8 pixels gives x 2240.
        assertEquals(280 * 8, Level.tileX[1]);
        assertEquals(40, Level.tileY[1]);
        assertEquals(7, Level.tileIndex[1]);
    }

    @Test
    public void anUnknownCodeOrMoreTilesThanTheCapacityFailTheLoad() throws Exception {
        try {
            // The load stops at a code it does not know and names that code in the exception
            // message.
            load("unknown", 3, 0, 10, 4, 0, 10, 6, 0, 0, 9);
            fail("code 9 was taken");
        } catch (IllegalArgumentException e) {
            assertEquals("9", e.getMessage());
        }
        Level.unloadMap("/unknown");
        int[] tiles = new int[26 * 3];
        for (int i = 0; i < 26; i++) {
            tiles[i * 3] = 24;
            tiles[i * 3 + 1] = i;
        }
        try {
            load("full", join(new int[] {3, 0, 30, 4, 0, 10, 6, 0, 0, 2}, BA, new int[] {0, 0, 26}, tiles));
            fail("26 tiles fitted in 25 places");
        } catch (IllegalArgumentException e) {
            // Running out of the 25 places gives the same message, "9", as the unknown code.
            assertEquals("9", e.getMessage());
        }
    }

    @Test
    public void addingAndRemovingKeepsTheXOrderAndCompactsWhenFull() throws Exception {
        load("edit", join(new int[] {3, 0, 40, 4, 0, 10, 6, 0, 0, 2}, BA, new int[] {0, 2, 24, 10, 1, 24, 2, 1}));
        Level.addTile(0, 24, 40, 8);
        Level.addTile(0, 24, 8, 8);
        // Added tiles go into x order: the ones added at 40 and 8 sit around the loaded ones at 16
        // and 80.
        assertArrayEquals(new short[] {8, 16, 40, 80}, java.util.Arrays.copyOf(Level.tileX, 4));
        Level.removeTile(16, 8);
        // removeTile empties the place at x 16 without shifting the others, so the count stays 4.
        assertEquals(0, Level.tileIndex[1]);
        assertEquals(4, Level.tileCount);
        // filling the 25 places compacts the removed one away
        for (int column = 11; Level.tileCount < 25; column++) {
            Level.addTile(0, 24, column * 8, 16);
        }
        // With all 25 places used and none empty, addTile returns 0 and adds nothing.
        assertEquals(0, Level.addTile(0, 24, 0, 0));
        assertEquals(25, Level.tileCount);
        // After the compaction no empty place remains from index 1 on, and x never decreases.
        for (int i = 1; i < Level.tileCount; i++) {
            assertTrue(Level.tileIndex[i] != 0);
            assertTrue(Level.tileX[i - 1] <= Level.tileX[i]);
        }
        // tile 0 is empty, no animation
        assertEquals(0, Level.addTile(0, 0, 0, 0));
    }

    @Test
    public void collectTilesKeepsToTheDepthsAndStopsWhenTheHitsAreFull() throws Exception {
        // a ladder (19), ground (20) and a wall (21) on top of each other at column 2
        load("depth", join(new int[] {3, 0, 10, 4, 0, 10, 6, 0, 3, 2}, BA, new int[] {0, 3, 3, 2, 1, 1, 2, 2, 2, 2, 3}));
        TileHits hits = new TileHits(10);
        // Depths 1 to 63 take all three tiles. A minimum of 20 leaves out the ladder, and the hits
        // come back as 20 then 21.
        assertEquals(3, Level.collectTiles(hits, 16, 8, 8, 24, 1, 63));
        assertEquals(2, Level.collectTiles(hits, 16, 8, 8, 24, 20, 63));
        assertEquals(20, hits.depth[0]);
        assertEquals(21, hits.depth[1]);
        // A maximum of 20 still takes the ground, so the upper bound is inclusive.
        assertEquals(2, Level.collectTiles(hits, 16, 8, 8, 24, 19, 20));
        assertEquals(19, hits.depth[0]);
        // a maximum not above the minimum sets no bound
        assertEquals(3, Level.collectTiles(hits, 16, 8, 8, 24, 19, 19));
        // The count stops at the one place a TileHits(1) has; with null it also stops at 1.
        assertEquals(1, Level.collectTiles(new TileHits(1), 16, 8, 8, 24, 1, 63));
        assertEquals(1, Level.collectTiles(null, 16, 8, 8, 24, 1, 63));
        assertEquals(0, Level.collectTiles(hits, 88, 8, 8, 24, 1, 63));
    }

    @Test
    public void tilesetAnimationsSizeAndStepAnimatedTiles() throws Exception {
        load("anim", join(new int[] {3, 0, 10, 4, 0, 10, 6, 0, 1, 2}, BA, new int[] {0, 1, 0xff, 4, 4}));
        Level.Layer ba = Level.layers[Level.layerIndexOf("/ba")];
        // The first animation of /ba runs through frames 25, 26 and 27.
        assertArrayEquals(new byte[] {25, 26, 27, 0}, java.util.Arrays.copyOf(ba.frames[0], 4));
        assertEquals(16, ba.width[29]);
        assertEquals(40, Level.tileRight[0]);
        Level.advanceAnimations();
        Level.advanceAnimations();
        // Two steps reach frame index 2, and a third wraps back to 0, a cycle of three frames.
        assertEquals(2, ba.frameIndex[0]);
        Level.advanceAnimations();
        assertEquals(0, ba.frameIndex[0]);
    }
}
