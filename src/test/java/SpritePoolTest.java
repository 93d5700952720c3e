/*
 * Checks SpritePool's per-slot key lists, which sit in the shared keyBytes array between
 * startIndex and endIndex, and the GameEngine entries those keys register. Also checks the update
 * and paint passes and the pool's capacity.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.Test;

public class SpritePoolTest {
    private SpritePool object;

    @Before
    public void start() throws Exception {
        Phone.startGame();
        GameEngine.pause(true); // the tests run the passes themselves
        object = SpritePool.slots[0];
    }

    private static String keys(SpritePool slot) {
        StringBuffer keys = new StringBuffer();
        // Lists the slot's keys in array order, separated by spaces; an empty range gives "".
        for (int i = slot.startIndex; i < slot.endIndex; ++i) {
            keys.append(' ').append(SpritePool.keyBytes[i]);
        }

        return keys.toString().trim();
    }

    @Test
    public void keysStaySortedWhileLaterObjectsShift() {
        SpritePool second = SpritePool.acquire(1, 0, 0);
        second.addKey(80);
        second.addKey(5);
        second.addKey(73);
        // Keys added as 80, 5, 73 come back as 5 73 80, so each slot keeps its keys sorted.
        assertEquals("5 73 80", keys(second));
        object.addKey(3);
        assertTrue(GameEngine.findEntry(3) != -1);
        // Key 3 lands between 0 and 73, and the second slot's keys are unchanged.
        assertEquals("0 3 73", keys(object));
        assertEquals("5 73 80", keys(second));
        object.removeKey(3);
        assertEquals(-1, GameEngine.findEntry(3));
        assertEquals("0 73", keys(object));
        assertEquals("5 73 80", keys(second));
    }

    @Test
    public void removeLogicKeysAndRemoveDrawableKeys() {
        SpritePool second = SpritePool.acquire(1, 0, 0);
        second.addKey(80);
        second.addKey(5);
        second.addKey(73);
        second.addKey(10);
        SpritePool.acquire(2, 0, 0).addKey(7);
        // Here 5 and 10 are removed and 73 and 80 stay, and the entry for 5 is freed; slot 2's key
        // 7 is untouched.
        second.removeLogicKeys();
        assertEquals("73 80", keys(second));
        assertEquals(-1, GameEngine.findEntry(5));
        assertEquals("7", keys(SpritePool.slots[2]));
        // Removes the remaining 73 and 80 and frees the entry for 80, while the first slot keeps
        // its own 73.
        second.removeDrawableKeys();
        assertEquals("", keys(second));
        assertEquals(-1, GameEngine.findEntry(80));
        assertEquals("7", keys(SpritePool.slots[2]));
        assertEquals("0 73", keys(object));
    }

    @Test
    public void passesReachActiveLogicAndVisibleDrawableKeysOfShownObjects() {
        Phone.press(Canvas.RIGHT, true);
        // First inactive, then hidden: neither update moves the object, even though RIGHT is held.
        object.active = false;
        object.update(0);
        object.active = true;
        object.hidden = true;
        object.update(0);
        assertEquals(120, object.posX);
        // With its move flag off, a shown, active object still does not move; turning the flag on
        // lets it move.
        object.setFlagOff(GameEngine.MOVE_KEY);
        object.hidden = false;
        object.update(0);
        assertEquals(120, object.posX);
        object.setFlagOn(GameEngine.MOVE_KEY);
        object.update(0);
        assertTrue(object.posX > 120);

        Image screen = Image.createImage(240, 320);
        // A new mutable image is white, so white at the object means nothing was painted while it
        // was invisible or hidden.
        object.visible = false;
        object.paint(screen.getGraphics());
        object.visible = true;
        object.hidden = true;
        object.paint(screen.getGraphics());
        assertEquals(0xffffff, Phone.rgb(screen, object.posX, 160));
        object.hidden = false;
        object.paint(screen.getGraphics());
        assertEquals(0x00ff00, Phone.rgb(screen, object.posX, 160));
        SpritePool.setValueFor(GameEngine.DRAW_KEY, 0xff0000);
        // A colour set for key 99, which the object lacks, leaves its fill alone; the new DRAW_KEY
        // colour changes it.
        SpritePool.setValueFor(99, 0x0000ff);
        object.paint(screen.getGraphics());
        assertEquals(0xff0000, Phone.rgb(screen, object.posX, 160));
    }

    @Test
    public void acquireFailsWhenFullAndReleaseFreesTheSlot() {
        // Slot 0 is already taken, so capacity - 1 more acquires fill the pool and the next one
        // returns null.
        for (int i = 1; i < SpritePool.capacity; ++i) {
            assertNotNull(SpritePool.acquire(1, 0, 0));
        }

        assertNull(SpritePool.acquire(1, 0, 0));
        // Release empties the slot's keys and frees its DRAW_KEY entry, and the next acquire hands
        // back the same object.
        SpritePool.release(object);
        assertEquals("", keys(object));
        assertEquals(-1, GameEngine.findEntry(GameEngine.DRAW_KEY));
        assertSame(object, SpritePool.acquire(1, 0, 0));
    }
}
