/*
 * Places the player near the right end of the first map and holds RIGHT until GameScreen reaches
 * state 2. It then checks the score and that the next map is /mh2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest {

    @Test
    public void theExitLeadsThroughTheLevelBonusToWorldTwo() {
        Emulator.startToMenu();
        Emulator.startGame();
        // 192 * 8 - 24 is 1512, which is 24 pixels left of x 1536.
        Emulator.set(GameScreen.class, "playerX", 192 * 8 - 24);
        Emulator.hold(Emulator.RIGHT, "the level bonus", () -> (Integer) Emulator.get(GameScreen.class, "state") == 2);
        Emulator.waitFor("world 2", () -> GameScreen.worldIndex == 1);
        assertTrue((Integer) Emulator.get(GameScreen.class, "score") >= 2000);
        Emulator.waitFor("play", () -> (Integer) Emulator.get(GameScreen.class, "state") == 1);
        assertEquals("/mh2", Level.mapName);
    }
}
