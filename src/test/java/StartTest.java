/*
 * Starts with no stored settings and checks that the two splash states lead to the language list
 * with two languages, and that nothing is written to Cfg yet.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    @Test
    public void firstStartShowsTheSplashesThenTheLanguageList() {
        Emulator.start();
        Emulator.waitFor("the second splash", () -> (Integer) Emulator.get(MainCanvas.class, "state") == 1);
        Emulator.waitForState(2);
        assertEquals(2, TextResources.size());
        assertEquals(null, Emulator.record("Cfg"));
    }
}
