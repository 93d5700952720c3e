/*
 * Passes the phone's lifecycle calls to GameEngine: the first startApp starts the game, later
 * calls resume it after pauseApp, and destroyApp only stops the loop.
 */
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet {
    private boolean started;

    protected final void startApp() {
        if (started) {
            GameEngine.resume();
        } else {
            started = true;
            GameEngine.start(this);
        }
    }

    protected final void pauseApp() {
        GameEngine.pause(true);
    }

    protected final void destroyApp(boolean unconditional) {
        GameEngine.running = false;
    }
}
