/*
 * Checks that a fresh start stores ten made-up scores in descending order. It then opens the
 * high-score list from the menu and closes it with FIRE.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ScoresTest {

    @Test
    public void tenMadeUpScoresAreStoredAndTheListOpensAndCloses() {
        Emulator.startToMenu();
        HighScores stored = new HighScores("HiS", 10);
        assertEquals(10, stored.count());
        for (int rank = 2; rank <= 10; rank++) {
            assertTrue(stored.scoreAt(rank - 1) >= stored.scoreAt(rank));
        }
        // Three RIGHT presses from Start game reach High scores. State 7 shows the list, and state
        // 3 is the menu again.
        for (int i = 0; i < 3; i++) {
            Emulator.press(Emulator.RIGHT);
        }
        Emulator.press(Emulator.FIRE);
        Emulator.waitForState(7);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForState(3);
    }
}
