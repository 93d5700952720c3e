/*
 * Helpers shared by the test classes: start a fresh game, reach the emulator's display access,
 * press keys by game action, measure movement and paint the canvas into an image.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts GameMIDlet as the phone does: MicroEmulator without a window, on the N95 descriptor.
final class Phone {
    static void startGame() throws Exception {
        // GameEngine's state is static and outlives each test, so the old loop is stopped and the
        // flags are reset before the emulator starts the MIDlet again.
        GameEngine.running = false;
        Thread.sleep(3 * GameEngine.FRAME_MILLIS); // the last test's game loop ends
        GameEngine.paused = false;
        GameEngine.keysHeld = 0;
        GameEngine.ignoreVisibility = false;
        Headless.main(new String[] {"--appclassloader", "system", "--device", "device/n95.xml", "GameMIDlet"});
        // Polls every 10 ms until start has made a displayable current, so tests never see a
        // half-started game.
        while (Display.getDisplay(GameEngine.midlet).getCurrent() == null) {
            Thread.sleep(10);
        }
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(GameEngine.midlet).getDisplayAccess();
    }

    static void press(int gameAction, boolean pressed) {
        // Looks up the canvas's own key code for the action and calls its key handlers directly.
        int keyCode = GameEngine.canvas.getKeyCode(gameAction);
        if (pressed) {
            GameEngine.canvas.keyPressed(keyCode);
        } else {
            GameEngine.canvas.keyReleased(keyCode);
        }
    }

    // how far the starting object moves right while the loop runs a few frames
    static int moved() throws InterruptedException {
        // The first sleep lets a key change take effect. x is then sampled across four frames, so
        // a result of 0 means the object has stopped. With a 4-pixel step, the result is about 16.
        Thread.sleep(GameEngine.FRAME_MILLIS);
        int x = SpritePool.slots[0].posX;
        Thread.sleep(4 * GameEngine.FRAME_MILLIS);
        return SpritePool.slots[0].posX - x;
    }

    static Image paint(GameCanvas canvas, int width, int height) {
        Image screen = Image.createImage(width, height);
        canvas.paint(screen.getGraphics());
        return screen;
    }

    static int rgb(Image screen, int x, int y) {
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, x, y, 1, 1);
        // Drops the alpha byte, so results compare with plain 0xRRGGBB values.
        return pixel[0] & 0xffffff;
    }
}
