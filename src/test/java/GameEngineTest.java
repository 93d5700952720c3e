/*
 * Checks, on a freshly started game, that held direction keys move the first object, and that
 * canvas visibility and the MIDlet's pause calls stop and restart it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class GameEngineTest {
    @Before
    public void start() throws Exception {
        Phone.startGame();
    }

    @Test
    public void heldKeysMoveTheObjectUntilReleased() throws Exception {
        assertEquals(0, Phone.moved());
        Phone.press(Canvas.RIGHT, true);
        assertTrue(Phone.moved() > 0);
        Phone.press(Canvas.RIGHT, false);
        assertEquals(0, Phone.moved());
    }

    @Test
    public void hidingPausesAndShowingResumesUnlessVisibilityIsIgnored() throws Exception {
        Phone.press(Canvas.RIGHT, true);
        GameEngine.canvas.hideNotify();
        assertEquals(0, Phone.moved());
        GameEngine.canvas.showNotify();
        assertTrue(Phone.moved() > 0);

        // With visibility ignored, hiding no longer pauses the game. pauseApp still does,
        // showNotify does not undo it, and only startApp resumes the game, leaving the canvas
        // current.
        GameEngine.ignoreVisibility = true;
        GameEngine.canvas.hideNotify();
        assertTrue(Phone.moved() > 0);
        MIDletAccess phone = MIDletBridge.getMIDletAccess(GameEngine.midlet);
        phone.pauseApp();
        GameEngine.canvas.showNotify();
        assertEquals(0, Phone.moved());
        phone.startApp();
        assertTrue(Phone.moved() > 0);
        assertEquals(GameEngine.canvas, Phone.display().getCurrent());
    }
}
