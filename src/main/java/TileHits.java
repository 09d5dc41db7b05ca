/**
 * The tiles that Level.collectTiles found, one entry each: the tile's type (depth), its number and
 * tileset layer, and its box in map pixels.
 */
public final class TileHits {

    public byte[] depth;
    public short[] tile;
    public byte[] layer;
    public short[] left;
    public short[] top;
    public short[] right;
    public short[] bottom;

    /**
     * capacity bounds how many hits one call stores. All arrays share the same index for an entry.
     */
    public TileHits(int capacity) {
        depth = new byte[capacity];
        tile = new short[capacity];
        layer = new byte[capacity];
        left = new short[capacity];
        top = new short[capacity];
        right = new short[capacity];
        bottom = new short[capacity];
    }
}
