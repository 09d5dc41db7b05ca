import javax.microedition.lcdui.Display;

/**
 * The device the canvas runs on, known by its display.
 */
public final class DeviceInfo {

    private Display display;

    public DeviceInfo(Display display) {
        this.display = display;
    }
}
