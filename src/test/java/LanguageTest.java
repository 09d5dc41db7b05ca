/*
 * Picks the second language on first start. It checks that the German texts are loaded and that
 * the Cfg record holds 1 at bytes 0 and 4.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LanguageTest {

    @Test
    public void aPickLoadsThatLanguageAndIsSaved() throws Exception {
        Emulator.start();
        Emulator.waitForState(2);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForState(3);
        assertEquals("Deutsch", TextResources.currentName());
        assertEquals("Spiel starten", Emulator.get(MainCanvas.class, "menuText"));
        byte[] settings = Emulator.record("Cfg");
        assertEquals(1, settings[0]);
        assertEquals(1, settings[4]);
    }
}
