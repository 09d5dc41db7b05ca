/*
 * The first test starts a game from the menu and checks that the stage card lasts at least five
 * seconds before play begins on map /mh1. It then stomps a chaser of type 2 and of type 3 and
 * waits for each to be removed. The second test calls the private steerTowards by reflection to
 * check the turn-away timer of a chaser that has hit the player.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.Test;

public class PlayTest {

    @Test
    public void startGameShowsTheStageCardThenPlaysWorldOneWithItsEnemies() {
        Emulator.startToMenu();
        Emulator.press(Emulator.FIRE);
        long start = System.currentTimeMillis();
        // Game-screen state 0 is the stage card, and play begins when the state becomes 1.
        assertEquals(0, Emulator.get(GameScreen.class, "state"));
        Emulator.waitFor("play", () -> (Integer) Emulator.get(GameScreen.class, "state") == 1);
        assertTrue(System.currentTimeMillis() - start >= 5000);
        assertEquals("/mh1", Level.mapName);
        assertEquals(5, Emulator.get(MainCanvas.class, "state"));
        // stomped chasers fall out of view and are removed
        Vector enemies = (Vector) Emulator.get(GameScreen.class, "enemies");
        Vector parked = (Vector) Emulator.get(GameScreen.class, "offscreenEnemies");
        // A chaser may be in the active list or parked off screen, so both lists are searched, and
        // the last match of each type is taken.
        for (int type = 2; type <= 3; type++) {
            Sprite chaser = null;
            Vector all = new Vector(enemies);
            all.addAll(parked);
            for (Object enemy : all) {
                if (((Sprite) enemy).type == type) {
                    chaser = (Sprite) enemy;
                }
            }
            Sprite stomped = chaser;
            // Putting the player 40 past the chaser's base x is what brings the chaser into the
            // active list.
            Emulator.set(GameScreen.class, "playerX", stomped.baseX + 40);
            Emulator.waitFor("type " + type + " in view", () -> enemies.contains(stomped));
            // what markDying does on a stomp
            stomped.status |= 1;
            Emulator.waitFor("type " + type + " removed", () -> !enemies.contains(stomped) && !parked.contains(stomped));
        }
    }

    @Test
    public void aChaserThatLandsAHitTurnsAwayForTwentyFrames() throws Exception {
        Method steer = GameScreen.class.getDeclaredMethod("steerTowards", Sprite.class, int.class, int.class, int.class);
        steer.setAccessible(true);
        Sprite chaser = new Sprite();
        // the flag that a type 2 enemy gets when it hits the player
        chaser.status = 8;
        // With flag 8 set, motion stays 12 for 21 calls (frames 0 to 20). The 22nd call gives 15
        // and clears the status.
        for (int frame = 0; frame <= 20; frame++) {
            steer.invoke(null, chaser, 100, 100, 1);
            assertEquals("frame " + frame, 12, chaser.motion);
        }
        steer.invoke(null, chaser, 100, 100, 1);
        assertEquals(15, chaser.motion);
        assertEquals(0, chaser.status);
    }
}
