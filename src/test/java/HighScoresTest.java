/*
 * Checks HighScores ordering, the rules for a full table, and saving and reading back. Each test
 * uses its own record store name, since the in-memory stores last for the whole JVM.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class HighScoresTest {

    @BeforeClass
    public static void device() {
        Emulator.device();
    }

    @Test
    public void higherScoresComeFirstAndANewEntryGoesAfterEqualOnes() {
        HighScores table = new HighScores("rank", 3);
        assertEquals(0, table.count());
        assertEquals(1, table.rankOf(50));
        table.add("B", 50);
        table.add("A", 80);
        // B and C tie at 50, so C, which is added later, comes after B.
        table.add("C", 50);
        assertEquals("A", table.nameAt(1));
        assertEquals("B", table.nameAt(2));
        assertEquals("C", table.nameAt(3));
        assertEquals(50, table.scoreAt(3));
    }

    @Test
    public void aFullTableDropsTheLowestAndRefusesWhatWouldNotEnter() {
        HighScores table = new HighScores("full", 2);
        table.add("A", 10);
        table.add("B", 30);
        // With 30 and 10 filling two places, a tie with the lowest cannot enter, but 11 takes rank
        // 2.
        assertEquals(0, table.rankOf(10));
        assertEquals(2, table.rankOf(11));
        table.add("C", 20);
        // C at 20 pushed A out, and D at 5 was refused.
        table.add("D", 5);
        assertEquals(2, table.count());
        assertEquals("B", table.nameAt(1));
        assertEquals("C", table.nameAt(2));
    }

    @Test
    public void aSavedTableIsReadBack() {
        HighScores table = new HighScores("saved", 10);
        table.add("Ann", 300);
        table.add("Bob", 200);
        table.save();
        HighScores read = new HighScores("saved", 10);
        assertEquals(2, read.count());
        assertEquals("Ann", read.nameAt(1));
        assertEquals(200, read.scoreAt(2));
    }
}
