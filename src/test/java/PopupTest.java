/*
 * Walks right until a power-up opens its pop-up (game state 6), checks that its type is 5, and
 * checks that FIRE returns to play.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PopupTest {

    @Test
    public void aPowerUpOpensItsPopUpAndAKeyClosesIt() {
        Emulator.startToMenu();
        Emulator.startGame();
        Emulator.hold(Emulator.RIGHT, "a pop-up", () -> (Integer) Emulator.get(GameScreen.class, "state") == 6);
        assertEquals(5, Emulator.get(GameScreen.class, "powerupType"));
        // The key is pressed only after 1100 ms have passed since the pop-up opened.
        Emulator.pause(1100);
        Emulator.press(Emulator.FIRE);
        assertEquals(1, Emulator.get(GameScreen.class, "state"));
    }
}
