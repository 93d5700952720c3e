/*
 * Connects the MIDP canvas to the static GameEngine. Key, visibility and command callbacks and the
 * thread body are passed on to it, and normal painting goes to GameEngine.render. At construction
 * the microedition.platform property is matched against a few substrings to choose a platform
 * index. When the canvas is neither 240 wide nor 320 high, paint instead pauses the engine and
 * shows a centred image chosen by that index. Once the size fits again, the next normal paint
 * resumes the engine.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    /**
     * Image for the size-mismatch screen. It is loaded on the first mismatching paint and reused
     * after that.
     */
    private static SpriteImage screenSprite;
    /**
     * Set while the mismatch path is taken, so that the engine is resumed only once when normal
     * rendering returns.
     */
    private static boolean fallbackShown;
    private static int platformIndex = -1;
    private static String platformName;

    public GameCanvas() {
        setFullScreenMode(true);
        // Reset because the field is static and could still hold a value from an earlier instance.
        // It stays -1 when the property is null or matches none of the substrings.
        platformIndex = -1;

        try {
            platformName = System.getProperty("microedition.platform");
            if (platformName == null) {
                return;
            } else {
                platformName = platformName.toLowerCase();
                // "n93i" also contains "n93", so it is checked first
                if (platformName.indexOf("n93i") != -1) {
                    platformIndex = 1;
                } else if (platformName.indexOf("n93") != -1) {
                    platformIndex = 0;
                } else if (platformName.indexOf("n95") != -1) {
                    platformIndex = 2;
                } else if (platformName.indexOf("e90") != -1) {
                    platformIndex = 3;
                } else {
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void hideNotify() {
        // Both visibility callbacks do nothing while the engine has ignoreVisibility set.
        if (!GameEngine.ignoreVisibility) {
            GameEngine.pause(true);
        }
    }

    public final void showNotify() {
        if (!GameEngine.ignoreVisibility) {
            GameEngine.resume();
        }
    }

    public final void keyPressed(int keyCode) {
        GameEngine.onKey(keyCode, true);
    }

    public final void keyReleased(int keyCode) {
        GameEngine.onKey(keyCode, false);
    }

    public static void openPlatformUrl(final MIDlet midlet, final String platformUrl) {
        try {
            // If platformRequest throws, the exception is swallowed and notifyDestroyed is not
            // reached, so the MIDlet keeps running.
            midlet.platformRequest(platformUrl);
            midlet.notifyDestroyed();
        } catch (Exception e) {
        }
    }

    public final void run() {
        GameEngine.mainLoop();
    }

    public final void paint(Graphics graphics) {
        // The mismatch path needs both dimensions to differ, so a 240-wide screen of any height or
        // any 320-high screen renders normally.
        if (getWidth() != 240 && getHeight() != 320) {
            if (screenSprite == null) {
                try {
                    // The frame that loads the image draws nothing, and the image appears from the
                    // next paint on. With index -1 no case matches and the image stays null, so it
                    // is never drawn.
                    switch (platformIndex) {
                        case 0:
                            System.out.println("unknown device");
                            screenSprite = new SpriteImage(GameEngine.loadResource(570818817));
                            break;
                        case 1:
                            screenSprite = new SpriteImage(GameEngine.loadResource(570818818));
                            break;
                        case 2:
                            screenSprite = new SpriteImage(GameEngine.loadResource(570818819));
                            break;
                        case 3:
                            screenSprite = new SpriteImage(GameEngine.loadResource(570818816));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Calling hideNotify here pauses the engine again on every mismatching paint.
                hideNotify();
                graphics.setColor(0);
                graphics.setClip(0, 0, getWidth(), getHeight());
                graphics.fillRect(0, 0, getWidth(), getHeight());
                // Subtraction binds tighter than the shift, so this halves the spare space: a
                // 360-wide canvas and a 240-wide image give an offset of 60.
                int offsetX = getWidth() - screenSprite.getWidth() >> 1;
                int offsetY = getHeight() - screenSprite.getHeight() >> 1;
                screenSprite.draw(graphics, offsetX, offsetY);
            }

            fallbackShown = true;
            return;
        } else {
            // Only the first normal paint after a mismatch resumes the engine.
            if (fallbackShown) {
                showNotify();
                fallbackShown = false;
            }

            GameEngine.render(graphics);
        }
    }

    public final void sizeChanged(int w, int h) {
    }

    public final void commandAction(final Command cmd, final Displayable d) {
        GameEngine.onCommand(cmd);
    }
}
