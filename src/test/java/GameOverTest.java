/*
 * Runs the clock out on the last life and follows GameScreen state 3 to canvas state 7, where no
 * lives remain.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GameOverTest {

    @Test
    public void losingTheLastLifeLeadsThroughGameOverToTheScoreList() {
        Emulator.startToMenu();
        Emulator.startGame();
        // With one life and one tick left, the next time-out ends the game.
        Emulator.set(GameScreen.class, "lives", (byte) 1);
        Emulator.set(GameScreen.class, "timeLeft", (short) 1);
        Emulator.waitFor("game over", () -> (Integer) Emulator.get(GameScreen.class, "state") == 3);
        Emulator.waitForState(7);
        assertEquals((byte) 0, Emulator.get(GameScreen.class, "lives"));
    }
}
