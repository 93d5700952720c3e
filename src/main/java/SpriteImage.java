/*
 * Wraps an immutable image decoded from a byte array, reports its size and draws it with its
 * top-left corner at the given point.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteImage {
    private final Image image;

    public SpriteImage(byte[] data) {
        image = Image.createImage(data, 0, data.length);
    }

    public final int getWidth() {
        return image.getWidth();
    }

    public final int getHeight() {
        return image.getHeight();
    }

    public final void draw(Graphics graphics, int x, int y) {
        graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
