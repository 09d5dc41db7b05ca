import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs the MIDlet in MicroEmulator inside the test JVM, set up as org.microemu.app.Headless does:
 * no window, record stores in memory, the game's classes from the JVM's own class loader. Keys go
 * to MainCanvas's own key handling; results are read where the game keeps them.
 */
final class Emulator {

    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int SOFT_RIGHT = -7;

    private static Common common;

    private Emulator() {
    }

    /** The device and the record stores, without the MIDlet. */
    static void device() {
        // The device is built once per JVM. Its in-memory record stores therefore carry over
        // between tests.
        if (common != null) {
            return;
        }
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            // Resources come from the test class path, where LevelTest writes its maps.
            public InputStream getResourceAsStream(String name) {
                return Emulator.class.getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        common = new Common(context);
        List<String> params = new ArrayList<String>();
        // Record stores are kept in memory. The system class loader lets the reflective reads
        // below see the game's own static fields.
        params.add("--rms");
        params.add("memory");
        params.add("--appclassloader");
        params.add("system");
        // The MIDlet class to run.
        params.add("Init");
        common.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
                J2SEDevice.class);
    }

    /** Starts Init and waits until its canvas runs the frame loop. */
    static MainCanvas start() {
        device();
        common.initMIDlet(true);
        // Waits for the MIDlet, a current canvas and a state above 0.
        waitFor("the canvas", () -> MainCanvas.app != null && canvas() != null && (Integer) get(MainCanvas.class, "state") > 0);
        return canvas();
    }

    /** Starts Init on a first start and picks the first language, which leads to the menu. */
    static MainCanvas startToMenu() {
        start();
        // State 2 is the language list, and a pick leads to state 3, the menu.
        waitForState(2);
        press(FIRE);
        waitForState(3);
        return canvas();
    }

    /** From the menu, starts a game and waits until play begins after the stage card. */
    static void startGame() {
        // Matches the English menu text, so this needs the first language loaded.
        while (!"Start game".equals(get(MainCanvas.class, "menuText"))) {
            press(RIGHT);
        }
        press(FIRE);
        waitFor("play", () -> (Integer) get(GameScreen.class, "state") == 1);
    }

    static MainCanvas canvas() {
        return MainCanvas.app == null ? null : (MainCanvas) Display.getDisplay(MainCanvas.app).getCurrent();
    }

    /** A key pressed and released, once the game thread has taken it. */
    static void press(int keyCode) {
        MainCanvas canvas = canvas();
        canvas.keyPressed(keyCode);
        // pendingKey back at 0 shows the game thread took the press; releasing earlier could lose
        // it.
        waitFor("key " + keyCode + " taken", () -> (Integer) get(MainCanvas.class, "pendingKey") == 0);
        canvas.keyReleased(keyCode);
        // Gives the game time to act on the release before the next key.
        pause(120);
    }

    /** A key held down until the condition holds. */
    static void hold(int keyCode, String what, BooleanSupplier until) {
        MainCanvas canvas = canvas();
        canvas.keyPressed(keyCode);
        try {
            waitFor(what, until);
        } finally {
            canvas.keyReleased(keyCode);
        }
    }

    static void waitForState(int state) {
        waitFor("canvas state " + state, () -> {
            int now = (Integer) get(MainCanvas.class, "state");
            // a key skips the second splash
            if (now == 1 && state > 1) {
                canvas().keyPressed(FIRE);
                canvas().keyReleased(FIRE);
            }
            // Waits for the fade to end as well, so keys reach the new state.
            return now == state && !MainCanvas.transitioning;
        });
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // Gives up after 30 seconds, polling every 20 ms.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            pause(20);
        }
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static Object get(Class<?> owner, String name) {
        return get(owner, name, null);
    }

    /**
     * A null instance reads a static field.
     */
    static Object get(Class<?> owner, String name, Object instance) {
        try {
            return field(owner, name).get(instance);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Class<?> owner, String name, Object value) {
        try {
            // Writes static fields only.
            field(owner, name).set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Class<?> owner, String name) throws NoSuchFieldException {
        Field field = owner.getDeclaredField(name);
        // Needed to reach private fields.
        field.setAccessible(true);
        return field;
    }

    /** Record 1 of a record store, or null when it has none. */
    static byte[] record(String store) {
        try {
            RecordStore records = RecordStore.openRecordStore(store, true);
            try {
                // Record IDs start at 1. Opening with true creates the store if it is missing.
                return records.getNumRecords() == 0 ? null : records.getRecord(1);
            } finally {
                records.closeRecordStore();
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static Object currentMIDlet() {
        return MIDletBridge.getCurrentMIDlet();
    }
}
