/*
 * Drives the emulated device to the main menu and reads the shown entry text after each RIGHT or
 * LEFT press, checking that the entries wrap around at both ends. Before any game has been played
 * the list holds six entries, with no Continue.
 */
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class MenuTest {

    @Test
    public void entriesCycleBothWaysWithoutContinueBeforeAGame() {
        Emulator.startToMenu();
        assertEquals("Start game", Emulator.get(MainCanvas.class, "menuText"));
        List<Object> seen = new ArrayList<Object>();
        // Seven presses from Start game pass all six entries and wrap once, so the last two
        // readings repeat the first two.
        for (int i = 0; i < 7; i++) {
            Emulator.press(Emulator.RIGHT);
            seen.add(Emulator.get(MainCanvas.class, "menuText"));
        }
        assertEquals(Arrays.asList("Help", "Sound on", "High scores", "Language", "Quit", "Start game", "Help"), seen);
        // The first LEFT steps back from Help to Start game, and the second wraps from the first
        // entry to Quit.
        Emulator.press(Emulator.LEFT);
        assertEquals("Start game", Emulator.get(MainCanvas.class, "menuText"));
        Emulator.press(Emulator.LEFT);
        assertEquals("Quit", Emulator.get(MainCanvas.class, "menuText"));
    }
}
