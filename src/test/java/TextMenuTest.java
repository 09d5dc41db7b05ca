/*
 * Paints a TextMenu into a 200 by 200 off-screen image to check line breaks, wrapping at the box
 * width, scrolling limits, and that painting restores the caller's clip. A fresh menu is made
 * before each test, with a box four lines high and text that needs four lines.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class TextMenuTest {

    private static Graphics g;
    private static Font font;
    private TextMenu menu;

    @BeforeClass
    public static void graphics() {
        Emulator.device();
        g = Image.createImage(200, 200).getGraphics();
        font = g.getFont();
    }

    @Before
    public void box() {
        menu = new TextMenu();
        // room for "aaa bbb" but not for "aaa bbb ccc", and for four lines
        menu.setBounds(10, 20, 10 + font.stringWidth("aaa bbb "), 20 + 4 * (font.getHeight() + 2), 2);
        menu.setText("aaa bbb ccc\n\nddd");
    }

    @Test
    public void linesBreakAtLineBreaksAndWrapAtTheBoxWidth() {
        g.setClip(0, 0, 200, 200);
        menu.paint(g, false, false);
        // Line height is the font height plus the 2 passed to setBounds. "aaa bbb ccc" wraps to
        // two lines, the empty line counts as one, and "ddd" makes four.
        assertEquals(font.getHeight() + 2, menu.lineHeight);
        assertEquals(4, menu.visibleLines);
        assertEquals(4, menu.lineCount);
        // Six words wrap two to a line, giving three lines.
        menu.setText("aaa bbb ccc ddd eee fff");
        menu.paint(g, true, false);
        assertEquals(3, menu.lineCount);
    }

    @Test
    public void scrollingStaysBetweenTheFirstAndTheLastPage() {
        menu.setText("a\nb\nc\nd\ne\nf\ng");
        menu.paint(g, true, true);
        menu.scroll(2);
        assertEquals(2, menu.topLine);
        menu.pageDown();
        assertEquals(3, menu.topLine);
        menu.scroll(-1);
        // From 2, pageUp would go below 0 and is held at 0, as is a scroll up from 0.
        menu.pageUp();
        assertEquals(0, menu.topLine);
        menu.scroll(-1);
        assertEquals(0, menu.topLine);
        menu.scroll(2);
        // rewind returns to the top line, and clear leaves no lines.
        menu.rewind();
        assertEquals(0, menu.topLine);
        menu.clear();
        assertEquals(0, menu.lineCount);
    }

    @Test
    public void paintingGivesTheCallersClipBack() {
        // A clip smaller than the image shows that paint restores the caller's clip after drawing
        // into its box.
        g.setClip(5, 6, 70, 80);
        menu.paint(g, true, true);
        assertEquals(5, g.getClipX());
        assertEquals(6, g.getClipY());
        assertEquals(70, g.getClipWidth());
        assertEquals(80, g.getClipHeight());
    }
}
