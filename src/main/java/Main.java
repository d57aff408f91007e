import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: builds the game canvas once, shows it and runs its frame loop on a thread.
 */
public class Main extends MIDlet {
    private GameCanvas canvas;

    protected void startApp() {
        // startApp runs again after a pause. The null check keeps a single canvas and a single
        // loop thread.
        if (canvas == null) {
            canvas = new GameCanvas(this, Display.getDisplay(this));
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        }
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        // Tells the platform the MIDlet is now destroyed.
        notifyDestroyed();
    }
}
