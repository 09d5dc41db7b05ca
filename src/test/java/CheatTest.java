/*
 * Types a digit sequence during play and checks that the game goes on to the next world. After the
 * last life there runs out, the test checks that the 20000 score is left off the stored table.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CheatTest {

    @Test
    public void theLevelSkipCodeEndsTheLevelAndZeroesTheFinalScore() {
        Emulator.startToMenu();
        Emulator.startGame();
        for (char digit : "64394".toCharArray()) {
            Emulator.press(digit);
        }
        Emulator.waitFor("the level bonus", () -> (Integer) Emulator.get(GameScreen.class, "state") == 2);
        Emulator.waitFor("world 2", () -> GameScreen.worldIndex == 1);
        Emulator.waitFor("play", () -> (Integer) Emulator.get(GameScreen.class, "state") == 1);
        // These are set only after play resumes, so they act on the run in the second world.
        Emulator.set(GameScreen.class, "score", 20000);
        Emulator.set(GameScreen.class, "lives", (byte) 1);
        Emulator.set(GameScreen.class, "timeLeft", (short) 1);
        Emulator.waitForState(7);
        assertEquals(10, new HighScores("HiS", 10).count());
        assertEquals(true, new HighScores("HiS", 10).scoreAt(1) < 20000);
    }
}
