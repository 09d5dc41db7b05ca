/*
 * Maps device key codes to game actions and keeps a bitmask of the keys currently held. Until the
 * constructor runs, every mapped code is 0; the has* queries report 0 as absent, and the is*
 * checks never match a key code of 0. After construction the direction, fire and soft-key codes
 * take fixed negative values. pressKey and releaseKey set and clear bits in the shared static
 * keyState, using the is* checks for the direction and fire bits, and both return the updated
 * mask.
 */
import javax.microedition.lcdui.Canvas;

public final class KeyState {

    /**
     * The canvas is only checked for null; the key codes are fixed values and are not read from
     * it.
     */
    public KeyState(Canvas canvas) throws IllegalArgumentException {
        if (canvas == null) {
            throw new IllegalArgumentException("n");
        } else {
            upCode = -1;
            downCode = -2;
            leftCode = -3;
            rightCode = -4;
            fireCode = -5;
            softLeftCode = -6;
            softRightCode = -7;
        }
    }

    public static final boolean isUp(int keyCode) {
        // A key code of 0 is rejected first, so it never matches while the mapped codes are still
        // 0.
        if (keyCode == 0) {
            return false;
        } else if (keyCode != upCode && keyCode != Canvas.KEY_NUM2) {
            return false;
        } else {
            return true;
        }
    }

    public static final boolean isDown(int keyCode) {
        if (keyCode == 0) {
            return false;
        } else if (keyCode != downCode && keyCode != Canvas.KEY_NUM8) {
            return false;
        } else {
            return true;
        }
    }

    public static final boolean isLeft(int keyCode) {
        if (keyCode == 0) {
            return false;
        } else if (keyCode != leftCode && keyCode != Canvas.KEY_NUM4) {
            return false;
        } else {
            return true;
        }
    }

    public static final boolean isRight(int keyCode) {
        if (keyCode == 0) {
            return false;
        } else if (keyCode != rightCode && keyCode != Canvas.KEY_NUM6) {
            return false;
        } else {
            return true;
        }
    }

    public static final boolean isFire(int keyCode) {
        if (keyCode == 0) {
            return false;
        } else if (keyCode != fireCode && keyCode != Canvas.KEY_NUM5) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Soft keys have no number-key alternative and match only their mapped code.
     */
    public static final boolean isSoftLeft(int keyCode) {
        if (keyCode == 0) {
            return false;
        } else {
            return keyCode == softLeftCode;
        }
    }

    public static final boolean isSoftRight(int keyCode) {
        if (keyCode == 0) {
            return false;
        } else {
            return keyCode == softRightCode;
        }
    }

    public static final boolean hasFireKey() {
        return fireCode != 0;
    }

    public static final boolean hasSoftRightKey() {
        return softRightCode != 0;
    }

    public static final int getFireCode() {
        return fireCode;
    }

    /**
     * The mask has up at 1, down at 2, left at 8, right at 16 and fire at 32. Digits 0..9 occupy
     * bits 6..15, star is bit 16, pound bit 17, soft left bit 18 and soft right bit 19.
     */
    public static int pressKey(int keyCode) {
        if (keyCode < Canvas.KEY_NUM0 || keyCode > Canvas.KEY_NUM9) {
            if (keyCode == Canvas.KEY_STAR) {
                keyState |= 65536;
            } else if (keyCode == Canvas.KEY_POUND) {
                keyState |= 131072;
            } else if (keyCode == softLeftCode) {
                keyState |= 262144;
            } else if (keyCode == softRightCode) {
                keyState |= 524288;
            }
        } else {
            // Shift binds looser than + and -, so this is 2 << (digit + 5): KEY_NUM3 sets 2 << 8 =
            // 512, which is bit 9.
            keyState |= 2 << keyCode - Canvas.KEY_NUM0 + 5;
        }

        // A number key also sets its action bit here, so key 2 sets both bit 8 and the up bit 1;
        // at most one action bit is set per call.
        if (isFire(keyCode)) {
            keyState |= 32;
        } else if (isLeft(keyCode)) {
            keyState |= 8;
        } else if (isRight(keyCode)) {
            keyState |= 16;
        } else if (isUp(keyCode)) {
            keyState |= 1;
        } else if (isDown(keyCode)) {
            keyState |= 2;
        }

        return keyState;
    }

    /**
     * Clears the same bits pressKey sets; each negative constant is the complement of its bit, for
     * example -65537 is ~65536.
     */
    public static int releaseKey(int keyCode) {
        if (keyCode < Canvas.KEY_NUM0 || keyCode > Canvas.KEY_NUM9) {
            if (keyCode == Canvas.KEY_STAR) {
                keyState &= -65537;
            } else if (keyCode == Canvas.KEY_POUND) {
                keyState &= -131073;
            } else if (keyCode == softLeftCode) {
                keyState &= -262145;
            } else if (keyCode == softRightCode) {
                keyState &= -524289;
            }
        } else {
            keyState &= ~(2 << keyCode - Canvas.KEY_NUM0 + 5);
        }

        if (isFire(keyCode)) {
            keyState &= -33;
        } else if (isLeft(keyCode)) {
            keyState &= -9;
        } else if (isRight(keyCode)) {
            keyState &= -17;
        } else if (isUp(keyCode)) {
            keyState &= -2;
        } else if (isDown(keyCode)) {
            keyState &= -3;
        }

        return keyState;
    }

    private static int upCode = 0;
    private static int downCode = 0;
    private static int leftCode = 0;
    private static int rightCode = 0;
    private static int fireCode = 0;
    private static int softLeftCode = 0;
    private static int softRightCode = 0;
    /**
     * Held-key mask shared by every caller; it is public, so it can also be read or cleared
     * directly.
     */
    public static int keyState = 0;
}
