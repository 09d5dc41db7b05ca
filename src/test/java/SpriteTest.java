/*
 * Builds sprites on blank images to check how the frame grid is cut from an image and how stepping
 * through frames wraps. It also checks the one-sided edge rule of box intersection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class SpriteTest {

    @BeforeClass
    public static void device() {
        Emulator.device();
    }

    @Test
    public void aCountOfZeroCountsEveryCellFromTheFirstAndFramesWrap() {
        // 3 cells on the first row from x = 10, then 4 on the second from x = 0
        Sprite sprite = new Sprite(Image.createImage(45, 24), 10, 0, 10, 12, 0);
        // With 10 by 12 cells on a 45 by 24 image, row one fits cells at 10, 20 and 30, and row
        // two fits cells at 0, 10, 20 and 30.
        assertEquals(7, sprite.sequence.length);
        short[] xs = (short[]) Emulator.get(Sprite.class, "frameXs", sprite);
        short[] ys = (short[]) Emulator.get(Sprite.class, "frameYs", sprite);
        // a partial row below is no frame
        assertEquals(7, new Sprite(Image.createImage(45, 30), 10, 0, 10, 12, 0).sequence.length);
        // The third frame starts at x 30, and the fourth opens row two at x 0, y 12.
        assertEquals(30, xs[2]);
        assertEquals(0, xs[3]);
        assertEquals(12, ys[3]);
        // Stepping back from frame 0 wraps to the last frame, 6, and stepping forward from 6 wraps
        // to 0.
        sprite.previousFrame();
        assertEquals((byte) 6, Emulator.get(Sprite.class, "frameIndex", sprite));
        sprite.nextFrame();
        assertEquals((byte) 0, Emulator.get(Sprite.class, "frameIndex", sprite));
        // With sequence {4, 5}, two steps from index 0 pass index 1 and wrap to 0, so the index
        // counts positions in the sequence, not cells.
        sprite.setSequence(new byte[] {4, 5});
        sprite.nextFrame();
        sprite.nextFrame();
        assertEquals((byte) 0, Emulator.get(Sprite.class, "frameIndex", sprite));
    }

    @Test
    public void boxesTouchingAtTheOthersRightOrBottomEdgeIntersect() {
        Sprite a = new Sprite();
        Sprite b = new Sprite();
        a.setBounds(0, 0, 10, 10);
        b.setBounds(0, 0, 10, 10);
        // At x 10, a's left edge meets b's right edge. a finds it touches b, but b does not find
        // a, so intersection is not symmetric at shared edges.
        a.setPosition(10, 0);
        assertTrue(a.intersects(b));
        assertFalse(b.intersects(a));
        a.setPosition(0, 10);
        assertTrue(a.intersects(b));
        assertFalse(b.intersects(a));
        // One pixel further there is no contact. Once b's bounds are widened, a at x 11 overlaps b
        // again.
        a.setPosition(11, 0);
        assertFalse(a.intersects(b));
        b.setBounds(-5, -5, 30, 30);
        assertTrue(a.intersects(b));
    }
}
