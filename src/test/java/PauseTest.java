/*
 * Plays until a pick-up scores and the player stops, pauses with the right soft key, and checks
 * that Continue resumes the same game with position and score kept.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PauseTest {

    @Test
    public void theMenuKeyPausesAndContinueResumesTheSameGame() {
        Emulator.startToMenu();
        Emulator.startGame();
        Emulator.hold(Emulator.RIGHT, "a pick-up", () -> (Integer) Emulator.get(GameScreen.class, "score") > 0);
        // Waiting for zero horizontal speed keeps playerX from changing after it is read during
        // the pause.
        Emulator.waitFor("a stop", () -> (Integer) Emulator.get(GameScreen.class, "velocityX") == 0);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitForState(3);
        Object x = Emulator.get(GameScreen.class, "playerX");
        assertEquals("Continue", Emulator.get(MainCanvas.class, "menuText"));
        Emulator.press(Emulator.FIRE);
        // Canvas state 5 and game-screen state 1 are the same pair that PlayTest sees during play.
        assertEquals(5, Emulator.get(MainCanvas.class, "state"));
        assertEquals(1, Emulator.get(GameScreen.class, "state"));
        assertEquals(x, Emulator.get(GameScreen.class, "playerX"));
        assertEquals(200, Emulator.get(GameScreen.class, "score"));
    }
}
