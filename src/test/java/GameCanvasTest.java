/*
 * Tests what the game canvas paints when the emulated display is turned to 320x240. While
 * sideways, a picture fills part of the screen and the game waits until the display is upright
 * again. Which picture appears, if any, depends on the microedition.platform property. Each test
 * starts a fresh game and clears GameCanvas's static screenSprite field by reflection, so a
 * picture loaded by an earlier test does not carry over.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.Rectangle;

public class GameCanvasTest {
    private Field screenSprite;

    @Before
    public void start() throws Exception {
        Phone.startGame();
        screenSprite = GameCanvas.class.getDeclaredField("screenSprite");
        screenSprite.setAccessible(true);
        screenSprite.set(null, null);
    }

    // turns the phone: MicroEmulator's Resize
    private static void turn(int width, int height) {
        ((DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay()).setDisplayRectangle(new Rectangle(0, 0, width, height));
        Phone.display().sizeChanged();
    }

    // the picture's place on the screen: the box of its white pixels
    private static String picture(GameCanvas canvas) {
        canvas.paint(Image.createImage(320, 240).getGraphics()); // the first paint loads it
        int[] screen = new int[320 * 240];
        // Every pixel that is not white must be black, so the picture is all that is drawn while
        // sideways.
        Phone.paint(canvas, 320, 240).getRGB(screen, 0, 320, 0, 0, 320, 240);
        int left = 320, top = 240, right = -1, bottom = -1;
        for (int i = 0; i < screen.length; ++i) {
            if ((screen[i] & 0xffffff) == 0xffffff) {
                left = Math.min(left, i % 320);
                top = Math.min(top, i / 320);
                right = Math.max(right, i % 320);
                bottom = Math.max(bottom, i / 320);
            } else {
                assertEquals(0, screen[i] & 0xffffff);
            }
        }

        // Returns "left,top widthxheight": "90,40 140x160" means columns 90 to 229 and rows 40 to
        // 199.
        return left + "," + top + " " + (right - left + 1) + "x" + (bottom - top + 1);
    }

    @Test
    public void sidewaysN95ShowsItsPictureAndWaitsUntilUpright() throws Exception {
        Phone.press(Canvas.RIGHT, true);
        turn(320, 240);
        assertEquals("90,40 140x160", picture(GameEngine.canvas));
        // RIGHT is held, yet the object stays put while the picture is showing.
        assertEquals(0, Phone.moved());
        turn(240, 320);
        Image screen = Phone.paint(GameEngine.canvas, 240, 320);
        // Upright again, the green object is drawn at its current x and starts moving again.
        assertEquals(0x00ff00, Phone.rgb(screen, SpritePool.slots[0].posX, 160));
        assertTrue(Phone.moved() > 0);
    }

    @Test
    public void anN93iGetsItsOwnPictureAndAnotherPhoneNone() throws Exception {
        turn(320, 240);
        System.setProperty("microedition.platform", "NokiaN93i");
        assertEquals("80,50 160x140", picture(new GameCanvas()));
        screenSprite.set(null, null);
        System.setProperty("microedition.platform", "NokiaE71");
        picture(new GameCanvas());
        // Another platform value loads no picture.
        assertNull(screenSprite.get(null));
    }
}
