/*
 * Toggles the sound entry twice and checks three things after each press: the menu label, the
 * music player's mute flag, and byte 5 of the saved Cfg record.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SoundTest {

    @Test
    public void theSoundEntryMutesUnmutesAndIsSaved() {
        Emulator.startToMenu();
        // Two RIGHT presses reach the sound entry, which is third in the menu.
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        assertEquals("Sound off", Emulator.get(MainCanvas.class, "menuText"));
        assertEquals(true, Emulator.get(SoundPlayer.class, "muted", MainCanvas.music));
        // A saved 1 means muted and a 0 means sound on.
        assertEquals(1, Emulator.record("Cfg")[5]);
        Emulator.press(Emulator.FIRE);
        assertEquals("Sound on", Emulator.get(MainCanvas.class, "menuText"));
        assertEquals(false, Emulator.get(SoundPlayer.class, "muted", MainCanvas.music));
        assertEquals(0, Emulator.record("Cfg")[5]);
    }
}
