/*
 * Opens the second menu entry and scrolls its text down one line. RIGHT moves to the next page,
 * which starts at the top again, and FIRE returns to the menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelpTest {

    @Test
    public void helpStepsToTheNextPageAndReturnsToTheMenu() {
        Emulator.startToMenu();
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForState(4);
        Emulator.press(Emulator.DOWN);
        assertEquals(1, ((TextMenu) Emulator.get(GameScreen.class, "menu")).topLine);
        Emulator.press(Emulator.RIGHT);
        assertEquals((byte) 1, Emulator.get(GameScreen.class, "menuSelection"));
        Emulator.waitFor("page 2", () -> ((TextMenu) Emulator.get(GameScreen.class, "menu")).topLine == 0);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForState(3);
    }
}
