/*
 * Walks right from the start of world one and checks score and health at the first pick-up and
 * again at the first tile that hurts.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PickupTest {

    @Test
    public void walkingRightCollectsPickUpsThenAHurtingTileCostsHealth() {
        Emulator.startToMenu();
        Emulator.startGame();
        assertEquals((byte) 4, Emulator.get(GameScreen.class, "health"));
        Emulator.hold(Emulator.RIGHT, "a pick-up", () -> (Integer) Emulator.get(GameScreen.class, "score") > 0);
        // The first pick-up gives 200, and the pick-ups before the hit bring the score to 550. The
        // hit costs one of four health points.
        assertEquals(200, Emulator.get(GameScreen.class, "score"));
        Emulator.hold(Emulator.RIGHT, "a hit", () -> (Byte) Emulator.get(GameScreen.class, "health") < 4);
        assertEquals(550, Emulator.get(GameScreen.class, "score"));
        assertEquals((byte) 3, Emulator.get(GameScreen.class, "health"));
    }
}
