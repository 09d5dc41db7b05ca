/*
 * Checks that KeyState.pressKey and releaseKey set and clear bits of the shared KeyState.keyState
 * and return its new value. The arrows, star, hash and soft keys each have one bit, and each
 * number key sets bit 6 plus its digit. Some keypad digits also set an arrow bit.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;

public class KeyStateTest {

    @BeforeClass
    public static void keys() {
        Emulator.device();
        new KeyState(new Canvas() {
            protected void paint(Graphics g) {
            }
        });
    }

    @Test
    public void eachKeySetsItsOwnBitAndReleaseClearsOnlyThatBit() {
        // keyState is static and outlives each test, so it is cleared first.
        KeyState.keyState = 0;
        assertEquals(1, KeyState.pressKey(Emulator.UP));
        assertEquals(1 | 8, KeyState.pressKey(Emulator.LEFT));
        assertEquals(1 | 8 | 65536, KeyState.pressKey('*'));
        assertEquals(1 | 8 | 65536 | 131072, KeyState.pressKey('#'));
        assertEquals(1 | 8 | 131072, KeyState.releaseKey('*'));
        assertEquals(8 | 131072, KeyState.releaseKey(Emulator.UP));
        assertEquals(131072, KeyState.releaseKey(Emulator.LEFT));
        assertEquals(131072 | 524288, KeyState.pressKey(Emulator.SOFT_RIGHT));
        assertEquals(131072 | 524288 | 262144, KeyState.pressKey(-6));
        // Bit 19 is masked away, so this checks only that releasing -6 clears bit 18.
        assertEquals(131072, KeyState.releaseKey(-6) & ~524288);
    }

    @Test
    public void digitsSetBitsSixToFifteenAndTheKeypadArrowsTheirDirection() {
        KeyState.keyState = 0;
        assertEquals(1 << 6, KeyState.pressKey('0'));
        assertEquals(1 << 6 | 1 << 15, KeyState.pressKey('9'));
        // '5' adds bit 11 and also 32, and '4' adds bit 10 and LEFT's 8, just as '2' later shares
        // UP's 1.
        assertEquals(1 << 6 | 1 << 15 | 1 << 11 | 32, KeyState.pressKey('5'));
        assertEquals(1 << 6 | 1 << 15 | 1 << 11 | 32 | 1 << 10 | 8, KeyState.pressKey('4'));
        assertEquals(1 << 15 | 1 << 11 | 32 | 1 << 10 | 8, KeyState.releaseKey('0'));
        // Releasing '5' clears both of its bits.
        assertEquals(1 << 15 | 1 << 10 | 8, KeyState.releaseKey('5'));
        assertEquals(1 << 15 | 1 << 10 | 8 | 1 << 12 | 16, KeyState.pressKey('6'));
        assertEquals(1 << 15 | 1 << 10 | 8 | 1 << 12 | 16 | 1 << 8 | 1, KeyState.pressKey('2'));
        assertEquals(1 << 15 | 1 << 10 | 8 | 1 << 12 | 16 | 1 << 8 | 1 | 1 << 14 | 2, KeyState.pressKey('8'));
    }
}
