import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the suite's manifest names. It creates the canvas, which runs everything else
 * on its own thread.
 */
public final class Init extends MIDlet {

    private MainCanvas canvas;

    public void startApp() {
        // startApp runs again after every resume, so the canvas is built only on the first call.
        if (canvas == null) {
            canvas = new MainCanvas(this, Display.getDisplay(this));
        }
    }

    public void pauseApp() {
    }

    /**
     * MainCanvas.run calls this once the quit fade has ended.
     */
    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
