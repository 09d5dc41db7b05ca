/*
 * Static helpers for a MIDP game cover drawing, persistent storage and resource loading. Text and
 * images can be drawn with optional screen centering and a one-pixel offset shadow. Storage saves
 * and loads a single byte record per record store. Resources are read either as standalone files
 * or as slices of a packed file. Each constructor stores itself in instance, whose class is then
 * used by openResource, and through it by readResource, resourceExists and loadImage; only the
 * MainCanvas constructor enables centering. openResource leaves the entry size in resourceLength,
 * and readResource reads it right afterwards to choose between a fixed-length read and reading to
 * end of stream.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GraphicsHelper {

    public GraphicsHelper(MainCanvas gameCanvas) {
        canvas = gameCanvas;
        instance = this;
    }

    public GraphicsHelper() {
        instance = this;
    }

    public static void setDrawColor(Graphics graphics, int color) {
        graphics.setColor(color);
    }

    public static void setDrawColorRgb(Graphics graphics, int red, int green, int blue) {
        // Each component is masked to 0..255, so an out-of-range value wraps instead of reaching
        // setColor: red 300 becomes 44.
        graphics.setColor(red & 255, green & 255, blue & 255);
    }

    public static Font createFont(int face, int style, int size) {
        return Font.getFont(face, style, size);
    }

    public static void setFont(Graphics graphics, Font font) {
        graphics.setFont(font);
    }

    public static Font getFont(Graphics graphics) {
        return graphics.getFont();
    }

    /**
     * Flag bit 1 centers horizontally, bit 2 centers vertically and bit 128 adds a shadow. Anchor
     * 0 passed to drawString means x and y are the text's top-left corner.
     */
    public static void drawText(Graphics graphics, String text, int x, int y, int flags) {
        boolean centerX = (flags & 1) != 0;
        boolean centerY = (flags & 2) != 0;
        // Centering only happens once a MainCanvas has been given to the constructor. It measures
        // against MainCanvas.screenWidth and screenHeight, not against the clip.
        if (flags != 0 && flags != 128 && canvas != null) {
            if (centerX) {
                // For example, a screenWidth of 240 and a string 60 pixels wide give x = 90,
                // replacing the x the caller passed.
                x = (MainCanvas.screenWidth - graphics.getFont().stringWidth(text)) / 2;
            }

            if (centerY) {
                y = (MainCanvas.screenHeight - graphics.getFont().getHeight()) / 2;
            }
        }

        // The shadow is drawn first, one pixel up and to the left in shadowColor, so the real text
        // paints over it. The caller's color is put back before that second draw.
        if ((flags & 128) != 0) {
            int color = graphics.getColor();
            graphics.setColor(shadowColor);
            graphics.drawString(text, x - 1, y - 1, 0);
            graphics.setColor(color);
        }

        graphics.drawString(text, x, y, 0);
    }

    /**
     * Only the shadow flag (128) applies to single characters; there is no centering.
     */
    public static void drawChar(Graphics graphics, char character, int x, int y, int flags) {
        if ((flags & 128) != 0) {
            int color = graphics.getColor();
            graphics.setColor(shadowColor);
            graphics.drawChar(character, x - 1, y - 1, 0);
            graphics.setColor(color);
        }

        graphics.drawChar(character, x, y, 0);
    }

    public static int charWidth(Font font, char character) {
        return font.charWidth(character);
    }

    /**
     * A null image or graphics draws nothing. Centering works as in drawText but measures the
     * image's width and height.
     */
    public static void drawImage(Graphics graphics, Image image, int x, int y, int flags) {
        if (image != null && graphics != null) {
            boolean centerX = (flags & 1) != 0;
            boolean centerY = (flags & 2) != 0;
            if (flags != 0 && flags != 128 && canvas != null) {
                if (centerX) {
                    x = (MainCanvas.screenWidth - image.getWidth()) / 2;
                }

                if (centerY) {
                    y = (MainCanvas.screenHeight - image.getHeight()) / 2;
                }
            }

            graphics.drawImage(image, x, y, 0);
        }
    }

    /**
     * shade is used for all three color components, so it draws a gray shadow of that level, and
     * Graphics.setColor rejects values outside 0..255. The caller's color is restored before the
     * main text is drawn.
     */
    public static void drawTextShadow(Graphics graphics, String text, int x, int y, int shade) {
        int color = graphics.getColor();
        graphics.setColor(shade, shade, shade);
        graphics.drawString(text, x - 1, y - 1, 0);
        graphics.setColor(color);
        graphics.drawString(text, x, y, 0);
    }

    /**
     * A null name or null data returns without touching storage. The store is opened with create
     * set to true, so the first save creates it.
     */
    public static void saveRecord(String name, byte[] data) throws RecordStoreException {
        RecordStore store = null;
        if (name != null && data != null) {
            try {
                // The data always goes into record 1, which is where loadRecord reads it back. An
                // existing record 1 is overwritten in place, so a failure keeps the previous save
                // and reaches the caller.
                store = RecordStore.openRecordStore(name, true);
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
            } finally {
                try {
                    if (store != null) {
                        // Closing happens in finally so the store is released even when the write
                        // throws; an error from close itself is swallowed.
                        store.closeRecordStore();
                    }
                } catch (Exception e) {
                    ;
                }
            }

        }
    }

    /**
     * Returns record 1 of the named store, or null when the store is empty or any step fails.
     * Opening with create set to true means a first load leaves an empty store behind.
     */
    public static byte[] loadRecord(String name) {
        RecordStore store = null;
        byte[] data = null;

        try {
            if ((store = RecordStore.openRecordStore(name, true)).getNumRecords() != 0) {
                data = store.getRecord(1);
            }
        } catch (Exception e) {
            ;
        }

        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            ;
        }

        return data;
    }

    /**
     * Returns the whole resource as bytes, or null when openResource finds nothing. An exception
     * while reading is swallowed, so a fixed-length read that fails partway returns the array with
     * the unread bytes left as zero.
     */
    public static byte[] readResource(String name) {
        ByteArrayOutputStream buffer = null;
        byte[] data = null;
        InputStream stream;
        if ((stream = openResource(name)) == null) {
            return null;
        } else {
            try {
                int i;
                // resourceLength was just set by openResource: -1 for a standalone resource, so it
                // is read until end of stream, or the entry's size for a packed slice, so exactly
                // that many bytes are read and the rest of the packed file is left unread.
                if (resourceLength >= 0) {
                    data = new byte[resourceLength];

                    for(i = 0; i < resourceLength; ++i) {
                        data[i] = toSignedByte(stream.read());
                    }
                } else {
                    try {
                        buffer = new ByteArrayOutputStream();

                        while((i = stream.read()) >= 0) {
                            buffer.write(i);
                        }

                        data = buffer.toByteArray();
                    } catch (Exception e) {
                        ;
                    }

                    try {
                        if (buffer != null) {
                            buffer.close();
                        }
                    } catch (Exception e) {
                        ;
                    }

                }
            } catch (Exception e) {
                ;
            }

            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (Exception e) {
                ;
            }

            System.gc();
            return data;
        }
    }

    /**
     * Only checks that the resource opens; the stream is closed at once without reading.
     */
    public static boolean resourceExists(String name) {
        InputStream stream;
        if ((stream = openResource(name)) != null) {
            try {
                stream.close();
            } catch (Exception e) {
                ;
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Opens a resource directly, or else as a slice of the packed resource file
     * whose index maps a name to "offset,length".
     */
    public static InputStream openResource(String name) {
        String entry = null;
        int offset = 0;
        InputStream stream = null;
        // A leading slash makes Class.getResourceAsStream resolve from the root of the application
        // rather than from the class's package, so "img" becomes "/img". An empty name is left
        // unchanged.
        if (name.length() > 0 && name.charAt(0) != '/') {
            name = "/" + name;
        }

        try {
            if ((stream = instance.getClass().getResourceAsStream(name)) != null) {
                // -1 tells readResource to read this stream until it ends.
                resourceLength = -1;
                return stream;
            }
        } catch (Exception e) {
            ;
        }

        // The packed fallback is used only when resourcePath is set, and the index is looked up
        // with the slash-prefixed name.
        if (resourcePath == null) {
            return null;
        } else {
            int comma;
            if ((entry = (String)resourceIndex.get(name)) == null) {
                return null;
            } else if ((comma = entry.indexOf(',')) < 0) {
                return null;
            } else {
                // An entry of "1200,350" gives an offset of 1200 and a length of 350 bytes.
                offset = Integer.parseInt(entry.substring(0, comma));
                entry = entry.substring(comma + 1);
                resourceLength = Integer.parseInt(entry);

                try {
                    if ((stream = instance.getClass().getResourceAsStream(resourcePath)) != null) {
                        // skip may skip fewer bytes than asked, so it is repeated until the
                        // offset is reached or nothing more is skipped.
                        long left = offset, skipped;
                        while (left > 0 && (skipped = stream.skip(left)) > 0) {
                            left -= skipped;
                        }
                    }
                } catch (Exception e) {
                    ;
                }

                // The stream is returned positioned at the entry's offset, or null when the packed
                // file cannot be opened; resourceLength keeps the entry length in either case.
                return stream;
            }
        }
    }

    /**
     * Four ways are tried in order: createImage with the name as given, then with ".png" appended,
     * then with ".jpg" appended, then decoding bytes from readResource. Every failure is
     * swallowed, and null is returned only when all attempts fail.
     */
    public final Image loadImage(String name) {
        Image image = null;

        try {
            image = Image.createImage(name);
        } catch (Exception e) {
            ;
        }

        try {
            if (image == null) {
                image = Image.createImage(name + ".png");
            }
        } catch (Exception e) {
            ;
        }

        try {
            if (image == null) {
                image = Image.createImage(name + ".jpg");
            }
        } catch (Exception e) {
            ;
        }

        try {
            byte[] data;
            // The name itself is read only if it already ends in .png or .jpg; otherwise name.png
            // and then name.jpg are tried. Short-circuiting means the first read that returns data
            // is the one decoded.
            if (image == null && ((name.endsWith(".png") || name.endsWith(".jpg")) && (data = readResource(name)) != null || (data = readResource(name + ".png")) != null || (data = readResource(name + ".jpg")) != null)) {
                image = Image.createImage(data, 0, data.length);
                System.gc();
            }
        } catch (Exception e) {
            ;
        }

        return image;
    }

    /**
     * Maps a read() value from 0..255 onto a byte: 200 gives -(256 - 200) = -56, the same result
     * as a plain cast.
     */
    private static byte toSignedByte(int value) {
        return value < 128 ? (byte)value : (byte)(-(256 - value));
    }

    private static MainCanvas canvas = null;
    private static GraphicsHelper instance = null;
    /**
     * Gray used by the shadow flag in drawText and drawChar.
     */
    private static int shadowColor = 0x606060;
    private static String resourcePath;
    private static Hashtable resourceIndex;
    /**
     * Byte count of the last packed entry opened, or -1 after a standalone open; it is shared
     * static state, so it belongs to the most recent openResource call.
     */
    private static int resourceLength;
}
