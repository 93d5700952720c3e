/*
 * Keeps a fixed pool of game objects whose keyed entries live in two shared parallel arrays. Each
 * object owns the contiguous cell range from startIndex to endIndex, ranges follow pool order, and
 * a key of -1 marks a free cell. Inserting or removing a cell shifts the cells that follow and
 * moves the range of every later object, so ranges stay packed. Keys in a range are sorted: those
 * below GameEngine.DRAW_KEY run in the update pass, the rest in the paint pass, both through
 * GameEngine.handleEntry. entryFlags, indexed by an entry's value, records whether it is absent
 * (-32767), off (0) or on (1).
 */
import javax.microedition.lcdui.Graphics;

public final class SpritePool {
    /**
     * The derived sizes below are computed once from 32 here and again by setCellSize.
     */
    public static int cellSize = 32;
    public static int halfCellSize = cellSize >> 1;
    public static int unitSize = cellSize;
    public static int doubleCellSize = cellSize << 1;
    public static int quadCellSize = cellSize << 2;
    public static int octCellSize = cellSize << 3;
    public static int capacity;
    /**
     * Keys and values of every object share these 500 cells. A key is stored as a byte and its
     * value as a short.
     */
    public static byte[] keyBytes;
    public static short[] valueShorts;
    public static int[] entryFlags;
    /**
     * One past the highest slot index ever handed out. obtainSlot only raises it, and resetPool
     * sets it back to 0.
     */
    public static int highWater;
    public static SpritePool[] slots;
    public short typeId;
    public short startIndex;
    public short endIndex;
    public boolean active;
    public boolean visible;
    public boolean hidden;
    public boolean persistent;
    public boolean updated;
    public int posX;
    public int posY;
    public short slotIndex;

    /**
     * Must run before any other pool call, because every static array is created here. entryFlags
     * is sized by GameEngine.resourceCount at this moment.
     */
    public static void initPool(int size) {
        capacity = size;
        slots = new SpritePool[size];
        keyBytes = new byte[500];
        valueShorts = new short[500];
        entryFlags = new int[GameEngine.resourceCount];
        resetPool();
    }

    public static void resetPool() {
        int i;
        for (i = 0; i < GameEngine.resourceCount; ++i) {
            // Marks every entry as absent.
            entryFlags[i] = -32767;
        }

        for (i = 0; i < 500; ++i) {
            keyBytes[i] = -1;
        }

        // Existing slot objects are reused, so references held elsewhere stay valid but become
        // empty.
        for (i = 0; i < capacity; ++i) {
            if (slots[i] == null) {
                slots[i] = new SpritePool();
            }

            slots[i].resetFields();
        }

        highWater = 0;
    }

    /**
     * Example: size 32 gives 16, 32, 64, 128 and 256 for the half, unit, double, quad and oct
     * sizes.
     */
    public static final void setCellSize(int size) {
        cellSize = size;
        halfCellSize = cellSize >> 1;
        unitSize = cellSize;
        doubleCellSize = cellSize << 1;
        quadCellSize = cellSize << 2;
        octCellSize = cellSize << 3;
    }

    public static final int[] getEntryFlags() {
        return entryFlags;
    }

    private static void setEntryFlag(int index, int value) {
        entryFlags[index] = value;
    }

    public static final int getCapacity() {
        return capacity;
    }

    public static final SpritePool getSlot(int index) {
        return slots[index];
    }

    public static final SpritePool acquire(int typeId, int x, int y) {
        return obtainSlot(x, y, 0, typeId);
    }

    /**
     * Takes the first slot whose typeId is -1, or returns null when every slot is in use. A
     * nonzero persistFlag marks the slot persistent.
     */
    private static SpritePool obtainSlot(int x, int y, int persistFlag, int type) {
        for (int index = 0; index < capacity; ++index) {
            SpritePool slot = slots[index];
            if (slot.typeId == -1) {
                slot.posX = x;
                slot.posY = y;
                slot.typeId = (short) type;
                slot.slotIndex = (short) index;
                slot.active = true;
                slot.visible = true;
                if (persistFlag == 0) {
                    slot.persistent = false;
                } else {
                    slot.persistent = true;
                }

                if (highWater <= index) {
                    highWater = index + 1;
                }

                return slot;
            }
        }

        return null;
    }

    /**
     * typeId is cleared first, so handleEntry already sees the slot as free when it is notified of
     * each removed entry. Logic keys are removed before drawable keys.
     */
    public static void release(SpritePool slot) {
        slot.typeId = -1;
        slot.removeLogicKeys();
        slot.removeDrawableKeys();
        slot.active = false;
        slot.visible = false;
        slot.persistent = false;
        slot.updated = false;
        slot.hidden = false;
    }

    public SpritePool() {
        resetFields();
    }

    private final void resetFields() {
        posX = 0;
        posY = 0;
        active = false;
        visible = false;
        persistent = false;
        updated = false;
        hidden = false;
        typeId = -1;
        startIndex = 0;
        endIndex = 0;
        slotIndex = -1;
    }

    public final void setTypeId(int type) {
        typeId = (short) type;
    }

    public final int getValue(int key) {
        return findValue(key);
    }

    public final int addKey(int key) {
        return insertValue(key);
    }

    public final void removeKey(int key) {
        removeValue(key);
    }

    public final void setFlagOn(int key) {
        markOn(key);
    }

    public final void setFlagOff(int key) {
        markOff(key);
    }

    public final void removeDrawableKeys() {
        compactEntries(true);
    }

    /**
     * The range is sorted, so the scan stops at the first larger key. It returns -1 for a missing
     * key or an empty range.
     */
    public final int findValue(int key) {
        int index;
        for (index = this.startIndex; index < this.endIndex; ++index) {
            byte current;
            if ((current = keyBytes[index]) == key) {
                return valueShorts[index];
            }

            if (current > key) {
                break;
            }
        }

        return -1;
    }

    // Keys of a slot are kept sorted inside the shared arrays; a missing key is inserted in order.
    public final int insertValue(int key) {
        // The scan may run past endIndex into later slots' cells. The checks below use end to tell
        // this slot's cells from theirs.
        int index = this.startIndex;
        short end = this.endIndex;
        int insertAt;

        while (true) {
            byte current = keyBytes[index];
            // An existing key is returned as it is and only its flag is set to off.
            if (key == current && index < end) {
                short value = valueShorts[index];
                setEntryFlag(value, 0);
                return value;
            }

            // A free cell right after the scan position takes the key without any shifting.
            if (current == -1) {
                insertAt = index;
                break;
            }

            if (key >= current && end != index) {
                ++index;
                continue;
            }

            // shift everything up to the first free cell by one place
            insertAt = index;
            // Finds the first free cell above the insert point. Everything from the insert point
            // up to it moves one cell up.
            do {
                ++index;
            } while (keyBytes[index] != -1);

            for (int shift = index; shift > insertAt; --shift) {
                keyBytes[shift] = keyBytes[shift - 1];
                valueShorts[shift] = valueShorts[shift - 1];
            }

            keyBytes[insertAt] = -1;
            break;
        }

        keyBytes[insertAt] = (byte) key;
        // The value comes from GameEngine.loadEntry. A result of -1 is stored anyway, after only a
        // console message.
        valueShorts[insertAt] = (short) GameEngine.loadEntry(key);
        if (valueShorts[insertAt] == -1) {
            System.out.println("Error");
        }

        // When the new cell lies at or past this slot's end, the slot grows by one and every later
        // slot's start and end move up by one to follow its shifted cells. Example: slot 0 owns
        // [0,2) and slot 1 owns [2,3); adding a key to slot 0 gives [0,3) and [3,4).
        if (index >= end) {
            int nextSlot = slotIndex + 1;
            ++this.endIndex;

            for (int other = nextSlot; other < capacity; ++other) {
                SpritePool slot = getSlot(other);
                ++slot.endIndex;
                ++slot.startIndex;
            }
        }

        short value = valueShorts[insertAt];
        setEntryFlag(value, 0);
        return value;
    }

    public final void removeValue(int key) {
        int index = this.startIndex;
        short end = this.endIndex;
        int found = -1;

        for (; index < end; ++index) {
            byte current;
            if ((current = keyBytes[index]) == key) {
                found = index;
                break;
            }

            // A larger key means the sorted range cannot hold the key, so nothing changes.
            if (current > key) {
                return;
            }
        }

        if (found == -1) {
            return;
        }

        byte removedKey = keyBytes[found];
        short removedValue = valueShorts[found];

        // Slides every cell after the removed one down by one until a free cell is reached. Cell
        // 499 is then cleared so the top of the arrays stays free.
        for (int pos = found; pos < 499; ++pos) {
            byte next = keyBytes[pos + 1];
            if (keyBytes[pos] == -1) {
                break;
            }

            keyBytes[pos] = next;
            valueShorts[pos] = valueShorts[pos + 1];
        }

        keyBytes[499] = -1;
        int nextSlot = slotIndex + 1;
        --this.endIndex;

        for (int other = nextSlot; other < capacity; ++other) {
            SpritePool slot = getSlot(other);
            --slot.endIndex;
            --slot.startIndex;
        }

        // The entry is marked absent and reported to handleEntry with mode 2 only after the ranges
        // have been fixed.
        setEntryFlag(removedValue, -32767);
        GameEngine.handleEntry(2, this, removedKey, removedValue, 0, 0, null);
    }

    /**
     * Does nothing when the key is absent. markOff below follows the same rule.
     */
    public final void markOn(int key) {
        int value;
        if ((value = findValue(key)) != -1) {
            setEntryFlag(value, 1);
        }

    }

    public final void markOff(int key) {
        int value;
        if ((value = findValue(key)) != -1) {
            setEntryFlag(value, 0);
        }

    }

    public final void removeLogicKeys() {
        compactEntries(false);
    }

    // Removes either the keys >= 73 (drawable) or the keys < 73 of this slot.
    private final void compactEntries(boolean drawableKeys) {
        int index = this.startIndex;
        short end = this.endIndex;
        int start = index;
        int count = 0;

        // Sorting puts logic keys first and drawable keys last. When logic keys are removed, the
        // count stops at the first drawable key; drawable keys run to the end of the range.
        for (; index < end; ++index) {
            byte current = keyBytes[index];
            if (drawableKeys && current >= GameEngine.DRAW_KEY || !drawableKeys && current < GameEngine.DRAW_KEY) {
                ++count;
            } else if (current >= GameEngine.DRAW_KEY) {
                break;
            }
        }

        // Drawable keys occupy the last count cells. Example: range [10,14) with two drawable keys
        // gives start 12.
        if (drawableKeys) {
            start = end - count;
        }

        if (count == 0) {
            return;
        }

        // park the removed entries at the top of the shared arrays
        int tail = 499;
        for (int n = 0; n < count; ++n) {
            valueShorts[tail] = valueShorts[start + n];
            keyBytes[tail] = keyBytes[start + n];
            --tail;
        }

        ++tail;

        for (int source = start + count; source < tail; ++source) {
            byte current = keyBytes[source];
            if (keyBytes[start] == -1) {
                break;
            }

            keyBytes[start] = current;
            valueShorts[start] = valueShorts[source];
            ++start;
        }

        // The slot and every later slot shrink by count, in the same way a single removal shrinks
        // them by one.
        this.endIndex -= count;
        int nextSlot = slotIndex + 1;

        for (int other = nextSlot; other < capacity; ++other) {
            SpritePool slot = getSlot(other);
            slot.endIndex -= count;
            slot.startIndex -= count;
        }

        // Each parked entry is marked absent, reported with mode 2, and its cell is freed only
        // after the report.
        for (int n = 0; n < count; ++n) {
            short value = valueShorts[tail + n];
            setEntryFlag(value, -32767);
            GameEngine.handleEntry(2, this, keyBytes[tail + n], value, 0, 0, null);
            keyBytes[tail + n] = -1;
        }

    }

    public final void update(int argument) {
        runEntries(argument, null, false);
    }

    public final void paint(Graphics graphics) {
        runEntries(0, graphics, true);
    }

    /**
     * Does nothing when GameEngine.findEntry returns -1.
     */
    public static final void setValueFor(int id, int value) {
        int entry = GameEngine.findEntry(id);
        if (entry != -1) {
            GameEngine.setEntryState(entry, value);
        }

    }

    /**
     * Visits the range from the last cell to the first. Update passes run keys below DRAW_KEY with
     * mode 0, and paint passes run the other keys with mode 3.
     */
    private void runEntries(int argument, Graphics graphics, boolean drawPass) {
        if (hidden) {
            return;
        }

        boolean enabled;
        if (drawPass) {
            enabled = visible;
        } else {
            enabled = active;
        }

        if (enabled) {
            int start = this.startIndex;
            short end = this.endIndex;
            int offset = 1;
            int index = end - 1;
            if (!drawPass) {
                // startIndex and endIndex are read again after each call, and the index is counted
                // back from the current end, because a handler may add or remove this slot's keys.
                // A free cell ends the pass early.
                for (; index >= start; start = this.startIndex) {
                    byte key;
                    if ((key = keyBytes[index]) == -1) {
                        return;
                    }

                    if (key < GameEngine.DRAW_KEY) {
                        GameEngine.handleEntry(0, this, key, valueShorts[index], argument, 0, null);
                    }

                    ++offset;
                    end = this.endIndex;
                    index = end - offset;
                }

                // Set only when the update pass reaches the start of the range, not when it stops
                // at a free cell.
                updated = true;
            } else {
                for (; index >= start; start = this.startIndex) {
                    byte key;
                    if ((key = keyBytes[index]) == -1) {
                        return;
                    }

                    if (key >= GameEngine.DRAW_KEY) {
                        GameEngine.handleEntry(3, this, key, valueShorts[index], 0, 0, graphics);
                    }

                    ++offset;
                    end = this.endIndex;
                    index = end - offset;
                }
            }
        }

    }
}
