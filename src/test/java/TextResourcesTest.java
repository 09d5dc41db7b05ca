/*
 * Loads the language list from /t once for the class. It checks the names the list holds, lookup
 * by index including out-of-range indexes, and switching the loaded texts between languages.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextResourcesTest {

    @BeforeClass
    public static void texts() {
        new GraphicsHelper();
        new TextResources("/t");
    }

    @Test
    public void theListNamesTheLanguagesAndTheFirstIsLoaded() {
        assertEquals(2, TextResources.size());
        assertEquals("English", TextResources.entries().elementAt(0));
        assertEquals("English", TextResources.currentName());
        assertEquals("Deutsch", TextResources.displayName(1));
        // Indexes 2 and -1 lie outside the two entries and give null instead of an exception.
        assertNull(TextResources.displayName(2));
        assertNull(TextResources.displayName(-1));
    }

    @Test
    public void loadingALanguageReplacesItsTextsAndBreaksLines() {
        TextResources.load("Deutsch");
        assertEquals("Deutsch", TextResources.currentName());
        assertEquals("Menü", TextResources.text("m"));
        // The loaded text holds real line breaks, here two after the first word.
        assertTrue(TextResources.text("hi2").startsWith("Gesundheit\n\nDu"));
        // An unknown key reports no text, and looking it up gives null.
        assertFalse(TextResources.hasText("nothing"));
        assertNull(TextResources.text("nothing"));
        // Loading English again restores the state the other test expects, since both tests share
        // these static texts.
        TextResources.load("English");
        assertEquals("Menu", TextResources.text("m"));
    }
}
