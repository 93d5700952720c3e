/*
 * Checks the running game from the phone's side. The canvas is current, and its loop updates and
 * draws the first object. The single Exit command ends the MIDlet. GameCanvas.openPlatformUrl
 * passes a URL to the emulator and ends the game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;
import org.microemu.device.ui.CommandUI;

public class GameMIDletTest {
    @Before
    public void start() throws Exception {
        Phone.startGame();
    }

    @Test
    public void startsTheGameCanvasAndItsLoop() throws Exception {
        assertEquals(GameEngine.canvas, Phone.display().getCurrent());
        // Two frames give the loop time to update the object at least once.
        Thread.sleep(2 * GameEngine.FRAME_MILLIS);
        assertTrue(SpritePool.slots[0].updated);
        Image screen = Phone.paint(GameEngine.canvas, 240, 320);
        assertEquals(0x00ff00, Phone.rgb(screen, 120, 160));
        // Column 104 is the square's left edge (120 - 16), and column 103 lies just outside it,
        // still black.
        assertEquals(0x00ff00, Phone.rgb(screen, 104, 144));
        assertEquals(0, Phone.rgb(screen, 103, 144));
    }

    @Test
    public void exitCommandEndsTheGame() throws Exception {
        DisplayAccess display = Phone.display();
        assertEquals(1, display.getCurrentUI().getCommandsUI().size());
        Command exit = ((CommandUI) display.getCurrentUI().getCommandsUI().firstElement()).getCommand();
        assertEquals(Command.EXIT, exit.getCommandType());
        display.commandAction(exit, GameEngine.canvas);
        // Once destroyed, the game is no longer the emulator's current MIDlet.
        assertNotSame(GameEngine.midlet, MIDletBridge.getCurrentMIDlet());
        assertFalse(GameEngine.running);
    }

    @Test
    public void openPlatformUrlHandsTheUrlToThePhoneAndEndsTheGame() throws Exception {
        final StringBuffer messages = new StringBuffer();
        // The headless emulator reports the platform request as a message, which this listener
        // collects.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                messages.append(text);
            }
        });
        GameCanvas.openPlatformUrl(GameEngine.midlet, "http://games.example/more");
        // A frame's wait lets the message arrive and the MIDlet end before the checks.
        Thread.sleep(GameEngine.FRAME_MILLIS);
        assertTrue(messages.toString(), messages.toString().indexOf("http://games.example/more") != -1);
        assertNotSame(GameEngine.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
