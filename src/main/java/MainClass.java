import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the one GameCanvas on the first start; the canvas runs the game from there.
 */
public class MainClass extends MIDlet {
    private GameCanvas canvas;

    public void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas(this);
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }
}
