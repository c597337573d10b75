/*
 * Turns key events into per-frame key state. `holdKey` and `clearPendingKey` update a live bit
 * mask and queue each new mask in a small ring buffer. Once per frame, `update` takes one queued
 * mask, or the live one when the queue is empty, and derives held keys, newly pressed keys and a
 * quick double-press mask. `keyCodeToAction` maps device key codes to the action bits these
 * methods take.
 */
package unnamed;

import dream.Game;

public final class KeyInput
{
    private int heldKeys;
    private int pressedKeys;
    private int repeatKeys;
    private int lastPressed;
    private int pendingKeys;
    private int pressCounter;
    private int bufferTail;
    private int bufferHead;
    private byte bufferSize;
    private int[] keyBuffer;
    private static final int[] softLeftCodes;
    private static final int[] softRightCodes;

    public KeyInput() {
        // With four slots the ring holds at most three masks, because one slot always stays empty
        // to tell full from empty.
        this.bufferSize = 4;
        this.keyBuffer = new int[this.bufferSize];
    }

    public final boolean isHeld(final int keyBit) {
        if ((this.heldKeys & keyBit) != 0x0) {
            return true;
        }
        return false;
    }

    public final boolean isPressed(final int keyBit) {
        if ((this.pressedKeys & keyBit) != 0x0) {
            return true;
        }
        return false;
    }

    public final void reset() {
        this.heldKeys = 0;
        this.pressedKeys = 0;
        this.repeatKeys = 0;
        this.lastPressed = 0;
        this.pressCounter = 0;
        this.pendingKeys = 0;
        for (int i = 0; i < this.keyBuffer.length; ++i) {
            this.keyBuffer[i] = 0;
        }
        this.bufferHead = 0;
        this.bufferTail = 0;
    }

    public final void update() {
        int current;
        // Take the next buffered key state, or the live state when the ring buffer is empty
        if (this.bufferTail == this.bufferHead) {
            current = this.pendingKeys;
        }
        else {
            current = this.keyBuffer[this.bufferHead];
            this.bufferHead = (this.bufferHead + 1) % this.keyBuffer.length;
        }
        // New presses are bits set now that were not held on the last update: held 0b0100 and
        // current 0b0110 give pressed 0b0010.
        this.pressedKeys = (~this.heldKeys & current);
        this.heldKeys = current;
        ++this.pressCounter;
        if (this.pressedKeys != 0) {
            // The same key set pressed again fewer than four updates after the last press counts
            // as a repeat. For example, press, release, press gives counters 0, 1 and 2, so the
            // third update sets `repeatKeys`. `lastPressed` is cleared, so a third press starts a
            // new count.
            if (this.lastPressed != 0 && this.pressCounter < 4 && this.lastPressed == this.pressedKeys) {
                this.repeatKeys = this.pressedKeys;
                this.lastPressed = 0;
            }
            else {
                this.pressCounter = 0;
                this.repeatKeys = 0;
                this.lastPressed = this.pressedKeys;
            }
        }
        else if (this.repeatKeys != 0) {
            this.repeatKeys = 0;
        }
    }

    public final void holdKey(final int keyBit) {
        this.pendingKeys |= keyBit;
        // Every change queues the whole mask, so a press and release between two frames become two
        // masks seen on consecutive updates rather than being lost.
        this.enqueueKey(this.pendingKeys);
    }

    public final void clearPendingKey(final int keyBit) {
        this.pendingKeys &= ~keyBit;
        this.enqueueKey(this.pendingKeys);
    }

    private final boolean enqueueKey(final int key) {
        // A full ring drops the mask, but `pendingKeys` already holds the change, so it is seen
        // once the ring drains and `update` reads the live mask.
        if ((this.bufferTail + 1) % this.keyBuffer.length == this.bufferHead) {
            return false;
        }
        this.keyBuffer[this.bufferTail] = key;
        this.bufferTail = (this.bufferTail + 1) % this.keyBuffer.length;
        return true;
    }

    /**
     * Each action is a separate bit, so results can be OR-ed into `holdKey`; unknown codes return
     * -1.
     */
    public static int keyCodeToAction(final int code) {
        for (int i = 0; i < KeyInput.softLeftCodes.length; ++i) {
            if (code == KeyInput.softLeftCodes[i]) {
                return 4096;
            }
        }
        for (int i = 0; i < KeyInput.softRightCodes.length; ++i) {
            if (code == KeyInput.softRightCodes[i]) {
                return 8192;
            }
        }
        if (code == -6) {
            return 4096;
        }
        if (code == -7) {
            return 8192;
        }
        if (code == 48) {
            return 1;
        }
        if (code == 49) {
            return 2;
        }
        if (code == 51) {
            return 8;
        }
        if (code == 53) {
            // Code 53 gives the same bit as -5 unless keypad mode is on or `nextState` is 39, in
            // which case it gets its own bit, 262144.
            if (!Game.usesKeypad && Game.nextState != 39) {
                return 32;
            }
            return 262144;
        }
        else {
            if (code == -5) {
                return 32;
            }
            if (code == 55) {
                return 128;
            }
            if (code == 57) {
                return 512;
            }
            if (code == 50) {
                return 16384;
            }
            if (code == 52) {
                return 32768;
            }
            if (code == 54) {
                return 65536;
            }
            if (code == 56) {
                return 131072;
            }
            if (code == 42) {
                return 1024;
            }
            if (code == 35) {
                return 2048;
            }
            if (code == -1) {
                return 4;
            }
            if (code == -2) {
                return 256;
            }
            if (code == -3) {
                return 16;
            }
            if (code == -4) {
                return 64;
            }
            return -1;
        }
    }

    static {
        softLeftCodes = new int[] { 21, -21 };
        softRightCodes = new int[] { 22, -22 };
    }
}
