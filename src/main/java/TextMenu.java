import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A box of text broken at its line breaks and word-wrapped to the box width with the font it is
 * painted in. topLine is the first line shown; offsetX and offsetY shift where lines are drawn.
 */
public final class TextMenu {

    public int lineHeight;
    public int visibleLines;
    public int lineCount;
    public int topLine;
    public int offsetX;
    public int offsetY;
    private String text;
    private Vector lines;
    private Font layoutFont;
    private int left;
    private int top;
    private int right;
    private int bottom;
    private int spacing;

    /**
     * Dropping lines makes the next paint lay the text out again.
     */
    public void setText(String newText) {
        text = newText;
        lines = null;
    }

    public void setBounds(int newLeft, int newTop, int newRight, int newBottom, int lineSpacing) {
        left = newLeft;
        top = newTop;
        right = newRight;
        bottom = newBottom;
        spacing = lineSpacing;
        // New bounds change the wrapping width and the number of visible lines, so the layout is
        // redone.
        lines = null;
    }

    public void clear() {
        text = null;
        lines = null;
        lineCount = 0;
        topLine = 0;
    }

    /**
     * topLine is kept between 0 and the last full page. Example: 10 lines with 4 visible allow
     * topLine 0 to 6. With fewer lines than visible, last is negative and topLine becomes 0.
     */
    public void scroll(int count) {
        topLine += count;
        int last = lineCount - visibleLines;
        if (topLine > last) {
            topLine = last;
        }
        if (topLine < 0) {
            topLine = 0;
        }
    }

    public void pageUp() {
        scroll(-visibleLines);
    }

    public void pageDown() {
        scroll(visibleLines);
    }

    public void rewind() {
        topLine = 0;
    }

    /**
     * Draws visibleLines lines from topLine in the current colour and font, each centred between
     * left and right or starting at left. With clip set the drawing stays inside the box; the
     * caller's clip is given back either way.
     */
    public void paint(Graphics g, boolean centre, boolean clip) {
        Font font = g.getFont();
        // Wrapping depends on the font's widths, so a change of font forces a new layout.
        if (lines == null || font != layoutFont) {
            layout(font);
        }
        // The clip is saved first because clipRect can only narrow it, and setClip below restores
        // it.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        if (clip) {
            g.clipRect(left, top, right - left, bottom - top);
        }
        for (int k = 0; k < visibleLines && topLine + k < lineCount; k++) {
            String line = (String) lines.elementAt(topLine + k);
            int x = left;
            if (centre) {
                x += (right - left - font.stringWidth(line)) / 2;
            }
            g.drawString(line, x + offsetX, top + offsetY + k * lineHeight, 0);
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private void layout(Font font) {
        layoutFont = font;
        lineHeight = font.getHeight() + spacing;
        visibleLines = (bottom - top) / lineHeight;
        lines = new Vector();
        int width = right - left;
        int start = 0;
        int length = text == null ? 0 : text.length();
        while (start < length) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = length;
            }
            // Each paragraph is cut at the last space that still fits, or inside a word that is
            // wider than the box.
            int lineStart = start;
            while (lineStart < end) {
                int cut = lineStart;
                int lastSpace = -1;
                while (cut < end && font.substringWidth(text, lineStart, cut + 1 - lineStart) <= width) {
                    if (text.charAt(cut) == ' ') {
                        lastSpace = cut;
                    }
                    cut++;
                }
                // A space is used only when the rest of the paragraph did not fit, and only past
                // lineStart so the line is never empty.
                if (cut < end && lastSpace > lineStart) {
                    cut = lastSpace;
                } else if (cut == lineStart) {
                    // A single character wider than the box still takes one character, so the loop
                    // always moves on.
                    cut++;
                }
                lines.addElement(text.substring(lineStart, cut));
                lineStart = cut;
                // Spaces at a cut are dropped so the next line starts with a word.
                while (lineStart < end && text.charAt(lineStart) == ' ') {
                    lineStart++;
                }
            }
            // Two line breaks in a row give an empty line. A break at the very end adds none,
            // because start then reaches length.
            if (start == end) {
                lines.addElement("");
            }
            start = end + 1;
        }
        lineCount = lines.size();
        // Clamps topLine to the new line count.
        scroll(0);
    }
}
