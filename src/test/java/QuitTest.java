/*
 * Chooses Quit from the menu and waits for the game thread to end. It then checks that the
 * emulator no longer holds the same MIDlet.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;

public class QuitTest {

    @Test
    public void quitFadesOutAndEndsTheMIDlet() {
        Emulator.startToMenu();
        Object midlet = Emulator.currentMIDlet();
        // LEFT from the first entry wraps to Quit.
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the end of the frame loop", () -> !MainCanvas.gameThread.isAlive());
        assertNotSame(midlet, Emulator.currentMIDlet());
        assertFalse(MainCanvas.gameThread.isAlive());
    }
}
