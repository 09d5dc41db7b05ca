import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest {

    @Test
    public void startGameShowsTheStageCardThenPlaysWorldOne() {
        Emulator.startToMenu();
        Emulator.press(Emulator.FIRE);
        long start = System.currentTimeMillis();
        assertEquals(0, Emulator.get(GameScreen.class, "state"));
        Emulator.waitFor("play", () -> (Integer) Emulator.get(GameScreen.class, "state") == 1);
        assertTrue(System.currentTimeMillis() - start >= 5000);
        assertEquals("/mh1", Level.mapName);
        assertEquals(5, Emulator.get(MainCanvas.class, "state"));
    }
}
