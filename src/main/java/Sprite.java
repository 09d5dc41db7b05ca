/*
 * A frame-animated sprite cut from a grid inside one image, with a base position, a collision box
 * and an optional viewport tied to Level. init records each frame's source corner in frameXs and
 * frameYs and builds a default sequence 0..count-1. nextFrame, previousFrame, setFrame and
 * setSequence move frameIndex within the active sequence, and paint maps that index to a frame.
 * When viewport is set, isVisible and paint test against Level's static scroll and view rectangle;
 * intersects and collideWithMap use the box from baseX/baseY plus offset and size.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
    public Image image;
    public Level viewport;
    public byte[] sequence;
    public short frameWidth;
    public short frameHeight;
    public short baseX;
    public short baseY;
    public int xPos;
    public int yPos;
    public long timestamp;
    public short offsetX;
    public short offsetY;
    public short width;
    public short height;
    public int type;
    public int motion;
    public int status;
    private short[] frameXs;
    private short[] frameYs;
    private short frameCount;
    private byte frameIndex;
    private short sequenceLength;
    private short cameraX;
    private short cameraY;
    private byte[] defaultSequence;

    /**
     * Construct a Sprite using the given Image. If count is 0, the number of
     * frames is counted from the image.
     *
     * @param image  the image containing the frame(s) to be drawn in this sprite
     * @param firstX  the x of the first frame in the image
     * @param firstY  the y of the first frame in the image
     * @param cellWidth  the width of each frame
     * @param cellHeight  the height of each frame
     * @param count how many frames are in this sprite
     *
     */
    public Sprite(Image image, int firstX, int firstY, int cellWidth, int cellHeight,
            int count) {
        this.init(image, firstX, firstY, cellWidth, cellHeight, count);
    }

    public Sprite() {
        this.reset();
    }

    public final void init(Image image, int firstX, int firstY, int cellWidth,
            int cellHeight, int count) {
        // Invalid arguments leave the sprite unchanged. Valid ones reset it first, so the position
        // and collision offset return to zero.
        if (firstX >= 0 && firstY >= 0 && count >= 0 && cellWidth > 0 && cellHeight > 0
                && image != null) {
            int y;
            int x;
            int index;
            this.reset();
            this.image = image;
            this.frameWidth = (short) cellWidth;
            this.frameHeight = (short) cellHeight;
            // With a count of 0, frames are counted row by row: a 64x32 image with 16x16 cells
            // starting at (32, 0) gives 2 frames in row 0 (x = 32, 48) and 4 in row 16, so 6 in
            // total.
            if (count == 0) {
                for (y = firstY; y + cellHeight <= image.getHeight();
                        y += cellHeight) {
                    for (x = y == firstY ? firstX : 0;
                              x + cellWidth <= image.getWidth();
                              x += cellWidth) {
                        ++count;
                    }
                }
            }

            this.frameCount = (short) count;
            // The frame arrays are reused when they are already large enough, since reset does not
            // clear them.
            if (this.frameXs == null
                    || this.frameXs.length < this.frameCount) {
                this.frameXs = new short[this.frameCount];
                this.frameYs = new short[this.frameCount];
                this.defaultSequence = new byte[this.frameCount];
            }

            this.sequence = this.defaultSequence;
            this.sequenceLength = this.frameCount;
            index = 0;

            // The same row-major scan as the counting loop. Only the first row starts at firstX;
            // later rows start at x = 0.
            for (y = firstY; y < image.getHeight() && index < count;
                    y += cellHeight) {
                for (x = y == firstY ? firstX : 0;
                          x + cellWidth <= image.getWidth()
                          && index < count;
                          x += cellWidth) {
                    this.frameXs[index] = (short) x;
                    this.frameYs[index] = (short) y;
                    this.defaultSequence[index] = (byte) index;
                    ++index;
                }
            }

            // The collision box defaults to one full frame at the base point.
            this.width = this.frameWidth;
            this.height = this.frameHeight;
        }
    }

    /**
     * Reset the Sprite to its default values.
     */
    public final void reset() {
        // Clears position, offsets and animation state but keeps the frame arrays, width and
        // height, so a later init can reuse the arrays.
        this.image = null;
        this.viewport = null;
        this.sequence = null;
        this.frameCount = 0;
        this.frameIndex = 0;
        this.sequenceLength = 0;
        this.cameraX = 0;
        this.cameraY = 0;
        this.baseX = 0;
        this.baseY = 0;
        this.offsetX = 0;
        this.offsetY = 0;
    }

    /**
     * Move to the next frame of the sequence, wrapping to the first one.
     */
    public final void nextFrame() {
        // Advances and wraps: with a sequence of length 4, index 3 moves to 0. Without a sequence
        // nothing happens.
        if (this.sequence != null && (this.frameIndex = (byte) (this.frameIndex + 1)) >= this.sequenceLength) {
            this.frameIndex = 0;
        }

    }

    /**
     * Move to the previous frame of the sequence, wrapping to the last one.
     */
    public final void previousFrame() {
        // Steps back and wraps, so index 0 moves to sequenceLength - 1.
        if (this.sequence != null && (this.frameIndex = (byte) (this.frameIndex - 1)) < 0) {
            this.frameIndex = (byte) (this.sequenceLength - 1);
        }

    }

    /**
     * Play the given sequence of frames; null restores the default one.
     */
    public final void setSequence(byte[] newSequence) {
        if (newSequence == null) {
            this.sequence = this.defaultSequence;
            this.sequenceLength = this.frameCount;
        } else {
            // Entries of a custom sequence are frame numbers, not positions in the image; paint
            // skips any entry at or past frameCount.
            this.sequence = newSequence;
            this.sequenceLength = (short) newSequence.length;
        }

        // Every sequence change restarts at its first entry.
        this.frameIndex = 0;
    }

    public final void setFrame(int index) {
        // An index at or past the sequence length keeps the current frame.
        if (index >= this.sequenceLength) {
            return;
        }

        this.frameIndex = (byte) index;
    }

    /**
     * Set the sprite's base point.
     */
    public final void setPosition(int x, int y) {
        this.baseX = (short) x;
        this.baseY = (short) y;
    }

    public final void setBounds(int x, int y, int boundsWidth, int boundsHeight) {
        this.offsetX = (short) x;
        this.offsetY = (short) y;
        this.width = (short) boundsWidth;
        this.height = (short) boundsHeight;
    }

    /**
     * The collision box in level coordinates, together with the depth range, is passed to
     * Level.collectTiles, and its result is returned.
     */
    public final int collideWithMap(TileHits hits, int minDepth, int maxDepth) {
        return Level.collectTiles(hits,
                this.baseX + this.offsetX,
                this.baseY + this.offsetY,
                this.width, this.height, minDepth, maxDepth);
    }

    public final boolean intersects(Sprite other) {
        int left = this.baseX + this.offsetX;
        int top = this.baseY + this.offsetY;
        int right = left + this.width;
        int bottom = top + this.height;
        int otherLeft = other.baseX + other.offsetX;
        int otherTop = other.baseY + other.offsetY;
        int otherRight = otherLeft + other.width;
        int otherBottom = otherTop + other.height;
        // The boxes overlap when, on each axis, either of the other box's edges lies inside this
        // box's span or the other box covers the span completely. For x spans 0..10 and 5..15,
        // otherLeft 5 is inside, so the x test passes.
        return (otherLeft >= left && otherLeft < right
                || otherRight >= left && otherRight < right
                || otherLeft < left && otherRight >= right)
                && (otherTop >= top && otherTop < bottom
                        || otherBottom >= top && otherBottom < bottom
                        || otherTop < top && otherBottom >= bottom);
    }

    /**
     * Without a viewport the sprite always counts as visible. With one, this applies the same
     * rectangle test paint uses to skip drawing.
     */
    public final boolean isVisible() {
        if (this.viewport == null) {
            return true;
        } else {
            int x = this.baseX - this.cameraX;
            int y = this.baseY - this.cameraY;
            if (x + this.frameWidth >= Level.scrollX && y + this.frameHeight >= Level.scrollY
                    && x <= Level.scrollX + Level.viewWidth
                    && y <= Level.scrollY + Level.viewHeight) {
                return true;
            } else {
                return false;
            }
        }
    }

    public final void paint(Graphics graphics) {
        if (this.image == null) {
            return;
        }
        byte frame;
        // A sequence entry at or past frameCount draws nothing.
        if((frame = this.sequence[this.frameIndex]) >= this.frameCount){
            return;
        }
        int x = this.baseX - this.cameraX;
        int y = this.baseY - this.cameraY;
        if (this.viewport != null) {
            if (x > Level.scrollX + Level.viewWidth || y > Level.scrollY + Level.viewHeight || x + this.frameWidth < Level.scrollX || y + this.frameHeight < Level.scrollY) {
                return;
            }
            // The position is shifted from view space into screen space. For example, with scrollX =
            // 100 and viewX = 0, x = 150 draws at 50.
            x += Level.viewX - Level.scrollX;
            y += Level.viewY - Level.scrollY;
            // clipRect intersects with the existing clip and is not restored here, so later
            // drawing on the same Graphics stays inside the view rectangle.
            graphics.clipRect(Level.viewX, Level.viewY, Level.viewWidth, Level.viewHeight);
        }

        // Transform 0 draws the frame untransformed, and anchor 0 places its top-left corner at x,
        // y.
        graphics.drawRegion(this.image, this.frameXs[frame],
                this.frameYs[frame],
                this.frameWidth,
                this.frameHeight, 0, x, y, 0);
    }
}
