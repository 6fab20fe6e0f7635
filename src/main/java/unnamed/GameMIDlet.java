/*
 * Runs the MIDlet lifecycle. The first startApp builds the canvas and starts a Game on it, and
 * every startApp shows the canvas and starts its loop; pauseApp and destroyApp only stop that
 * loop. Other code calls it to switch displays, show alerts, open a web page and quit.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/** The start: creates the Game and its canvas and sets them going. */
public final class GameMIDlet extends MIDlet {

    private GameCanvas canvas;

    protected final void startApp() throws MIDletStateChangeException {
        // Only the first start creates these; a resume after pauseApp reuses them and just
        // restarts the loop.
        if (canvas == null) {
            canvas = new GameCanvas(this);
            new Game(this, canvas).start();
        }
        setCurrent(canvas);
        canvas.start();
    }

    protected final void pauseApp() {
        canvas.stop();
    }

    protected final void destroyApp(boolean unconditional) {
        canvas.stop();
    }

    /** Stops the game and leaves. */
    public final void quit() {
        // The loop is stopped here because notifyDestroyed does not call destroyApp itself.
        destroyApp(true);
        notifyDestroyed();
    }

    /** Asks the phone to open a web page. */
    public final void openBrowser(String url) {
        // Any failure of the request is swallowed, so an unsupported request does nothing.
        try {
            platformRequest(url);
        } catch (Exception e) {
        }
    }

    public final void setCurrent(Displayable displayable) {
        Display.getDisplay(this).setCurrent(displayable);
    }

    public final void alert(String title, String text, int timeout, Displayable next) {
        Alert alert = new Alert(title, text, null, AlertType.WARNING);
        alert.setTimeout(timeout);
        // next becomes current once the alert is dismissed or its timeout ends.
        Display.getDisplay(this).setCurrent(alert, next);
    }
}
