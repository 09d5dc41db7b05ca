/*
 * Ends a game with a set score, types a name on the name-entry screen, and then reads the stored
 * table back through HighScores to check the name, the score and the table size.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NameEntryTest {

    @Test
    public void theTypedNameIsSavedWithTheScore() {
        Emulator.startToMenu();
        Emulator.startGame();
        // Setting these fields and then waiting for state 6 leads to the name entry with a score
        // of 20000.
        Emulator.set(GameScreen.class, "score", 20000);
        Emulator.set(GameScreen.class, "lives", (byte) 1);
        Emulator.set(GameScreen.class, "timeLeft", (short) 1);
        Emulator.waitForState(6);
        Emulator.waitFor("the name entry", () -> Emulator.get(MainCanvas.class, "alphabet") != null);
        // Each letter starts at A: UP turns the first into B, RIGHT moves to the second, two UPs
        // make it C, and FIRE confirms, which gives BCAAA.
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForState(7);
        HighScores stored = new HighScores("HiS", 10);
        assertEquals("BCAAA", stored.nameAt(1));
        assertEquals(20000, stored.scoreAt(1));
        assertEquals(10, stored.count());
    }
}
