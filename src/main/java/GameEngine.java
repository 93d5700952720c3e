/*
 * Runs a small game on a MIDP phone. start builds a table of keyed entries, creates one pooled
 * object with a move key and a draw key, shows a canvas and runs it on a new thread. Each frame,
 * mainLoop updates the pool slots below SpritePool.highWater unless paused, then repaints; render
 * clears the screen and paints the same slots. handleEntry does a move, free or draw step for one
 * slot, chosen by op code, and the move step reads the keysHeld bits that onKey keeps. All state
 * is static, and start must come first because it allocates the tables and the canvas.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameEngine {
    public static final int MOVE_KEY = 0;
    public static final int DRAW_KEY = 73;
    public static final int FRAME_MILLIS = 50;
    /**
     * When true, hiding the canvas leaves the game running, though pauseApp still pauses it;
     * GameEngineTest checks both.
     */
    public static boolean ignoreVisibility;
    /**
     * Size of both entry tables, read when start allocates them, so a change must come before
     * start.
     */
    public static int resourceCount = 64;
    /**
     * Parallel tables indexed by entry: entryKeys holds the key, or -1 for a free slot, and
     * entryStates holds that key's value, which for DRAW_KEY is the fill colour.
     */
    public static int[] entryKeys;
    public static int[] entryStates;
    public static MIDlet midlet;
    public static GameCanvas canvas;
    public static boolean running;
    public static boolean paused;
    /**
     * One bit per game action (1 << action), set while that key is down.
     */
    public static int keysHeld;

    public static final void start(MIDlet game) {
        midlet = game;
        // The tables must exist before the pool adds keys, because adding a key registers an entry
        // that findEntry then finds.
        entryKeys = new int[resourceCount];
        entryStates = new int[resourceCount];
        for (int i = 0; i < resourceCount; ++i) {
            entryKeys[i] = -1;
        }

        // the starting world: one object at the centre of the 240x320 screen
        SpritePool.initPool(16);
        SpritePool object = SpritePool.acquire(0, 120, 160);
        object.addKey(MOVE_KEY);
        object.setFlagOn(MOVE_KEY);
        object.addKey(DRAW_KEY);
        SpritePool.setValueFor(DRAW_KEY, 0x00ff00);
        canvas = new GameCanvas();
        canvas.addCommand(new Command("Exit", Command.EXIT, 1));
        canvas.setCommandListener(canvas);
        Display.getDisplay(game).setCurrent(canvas);
        // Set before the thread starts, so that thread never sees it still false.
        running = true;
        new Thread(canvas).start();
    }

    /**
     * Takes the first free slot for key and zeroes its state. Returns the slot's index, or -1 when
     * all resourceCount slots are in use. A duplicate key gets a second slot.
     */
    public static final int loadEntry(int key) {
        for (int i = 0; i < resourceCount; ++i) {
            if (entryKeys[i] == -1) {
                entryKeys[i] = key;
                entryStates[i] = 0;
                return i;
            }
        }

        return -1;
    }

    /**
     * Linear search for the first slot holding id; returns -1 when no slot holds it.
     */
    public static final int findEntry(int id) {
        for (int i = 0; i < resourceCount; ++i) {
            if (entryKeys[i] == id) {
                return i;
            }
        }

        return -1;
    }

    /**
     * entry must be an index from loadEntry or findEntry; an entry of -1 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final void setEntryState(int entry, int value) {
        entryStates[entry] = value;
    }

    public static final void handleEntry(int op, SpritePool slot, int key, int value, int argument, int unused, Graphics g) {
        // Move step, which runs only while the entry's flag is 1; setFlagOn and setFlagOff switch
        // it. Each held direction adds cellSize >> 3 pixels per call, and opposite keys cancel.
        // With a cellSize of 32, holding RIGHT alone adds (1 - 0) * 4 = 4 to x each frame.
        if (op == 0 && key == MOVE_KEY && SpritePool.entryFlags[value] == 1) {
            slot.posX += (held(Canvas.RIGHT) - held(Canvas.LEFT)) * (SpritePool.cellSize >> 3);
            slot.posY += (held(Canvas.DOWN) - held(Canvas.UP)) * (SpritePool.cellSize >> 3);
        } else if (op == 2) {
            // Frees the entry so loadEntry can hand it out again; here value is the entry index.
            entryKeys[value] = -1;
        } else if (op == 3 && key == DRAW_KEY) {
            // Fills a cellSize square centred on the slot. At 120,160 with halfCellSize 16, the
            // left edge is x 104, as GameMIDletTest checks.
            g.setColor(entryStates[value]);
            g.fillRect(slot.posX - SpritePool.halfCellSize, slot.posY - SpritePool.halfCellSize, SpritePool.cellSize, SpritePool.cellSize);
        }
    }

    private static int held(int gameAction) {
        // Shift binds tighter than &, so the result is 0 or 1.
        return keysHeld >> gameAction & 1;
    }

    public static final void onKey(int keyCode, boolean pressed) {
        // MIDP's RIGHT is game action 5, so it maps to bit 32. A key with no game action maps to
        // bit 0, which no move step reads.
        int bit = 1 << canvas.getGameAction(keyCode);
        keysHeld = pressed ? keysHeld | bit : keysHeld & ~bit;
    }

    public static final void onCommand(Command cmd) {
        if (cmd.getCommandType() == Command.EXIT) {
            // Only EXIT acts: the loop flag drops before the MIDlet reports that it has finished.
            running = false;
            midlet.notifyDestroyed();
        }
    }

    public static final void pause(boolean pause) {
        paused = pause;
    }

    public static final void resume() {
        paused = false;
    }

    public static final void mainLoop() {
        while (running) {
            long frameStart = System.currentTimeMillis();
            // Paused frames skip updates but still repaint.
            if (!paused) {
                for (int i = 0; i < SpritePool.highWater; ++i) {
                    SpritePool.slots[i].update(0);
                }
            }

            canvas.repaint();
            // Sleeps for the rest of the 50 ms frame. A 30 ms frame sleeps 20 ms, and a frame over
            // budget still sleeps 1 ms.
            long wait = FRAME_MILLIS - (System.currentTimeMillis() - frameStart);
            try {
                Thread.sleep(wait > 0 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    public static final void render(Graphics g) {
        g.setColor(0);
        // Clears the whole 240x320 screen to black before the slots paint over it.
        g.fillRect(0, 0, 240, 320);
        for (int i = 0; i < SpritePool.highWater; ++i) {
            SpritePool.slots[i].paint(g);
        }
    }

    // One file a resource in the jar, named after its id in hex.
    public static final byte[] loadResource(int id) throws IOException {
        // Id 255 reads resource /ff. The bytes are copied one at a time until read returns -1.
        InputStream in = GameEngine.class.getResourceAsStream("/" + Integer.toHexString(id));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1; b = in.read()) {
            out.write(b);
        }

        in.close();
        return out.toByteArray();
    }
}
