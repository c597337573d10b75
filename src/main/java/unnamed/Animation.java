/*
 * A .j10 animation: sequences of frames; each frame is drawn from parts cut out of one image and
 * carries a few attributes and the event boxes battle and map code read. Sprite plays it. Files
 * loaded with the one-argument constructor are kept in a cache by path, so every sprite of one
 * file shares one copy; clearCache empties that cache.
 *
 * .j10 format (DataInputStream, big-endian):
 *   UTF   image       path of the PNG the parts are cut from (readUTF: u2 length + UTF-8),
 *                     e.g. "/hero/nezha.png"
 *   short S           number of sequences
 *   S times:
 *     short F         number of frames of the sequence
 *     F times:
 *       short attr[6] attr[0] P = number of parts of the frame
 *                     attr[1] B = number of event boxes of the frame
 *                     attr[2] unused, 0
 *                     attr[3] Sprite.getFrameCount reads frame 0's; for a figure it is the
 *                             figure's width in pixels (battle placement, ScenePanel phiz), for a
 *                             looping map animation (Npc, MapScene spots) its last frame index
 *                     attr[4] height of the figure above its anchor, in pixels (Sprite.getHeight
 *                             reads frame 0's; callers use it to place things on the figure)
 *                     attr[5] ticks the frame stays (Sprite.advance)
 *       P times:      a part, 7 shorts: sx, sy, w, h (the rectangle cut from the image),
 *                     dx, dy (where its top-left corner goes, relative to the anchor x, y given
 *                     to draw: usually the figure's feet), transform (0-7, the TRANS_ values of
 *                     javax.microedition.lcdui.game.Sprite; 0 = as is, 2 = mirrored)
 *       B times:      an event box, 5 shorts: type (10 = solid box on the map), dx, dy, w, h
 *                     (dx, dy relative to the anchor)
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Animation {

    private static final Hashtable cache = new Hashtable();

    private String path;
    private Image image;
    /** frames[seq][frame] = attr[6], then 7 shorts a part, then 5 shorts a box. */
    private short[][][] frames;

    public Animation(String path) {
        this(path, 0);
    }

    /** mode 0 shares the file through the cache; any other mode loads a copy of its own. */
    public Animation(String path, int mode) {
        this.path = path;
        Animation shared = mode == 0 ? (Animation) cache.get(path) : null;
        if (shared != null) {
            image = shared.image;
            frames = shared.frames;
            return;
        }
        load(path);
        if (mode == 0) {
            cache.put(path, this);
        }
    }

    private void load(String path) {
        InputStream in = Animation.class.getResourceAsStream(path);
        if (in == null) {
            System.out.println("missing " + path);
            frames = new short[0][][];
            return;
        }
        DataInputStream dis = new DataInputStream(in);
        try {
            image = Util.loadImage(dis.readUTF());
            frames = new short[dis.readShort()][][];
            for (int s = 0; s < frames.length; s++) {
                frames[s] = new short[dis.readShort()][];
                for (int f = 0; f < frames[s].length; f++) {
                    short[] attr = new short[6];
                    for (int i = 0; i < 6; i++) {
                        attr[i] = dis.readShort();
                    }
                    short[] frame = new short[6 + attr[0] * 7 + attr[1] * 5];
                    System.arraycopy(attr, 0, frame, 0, 6);
                    for (int i = 6; i < frame.length; i++) {
                        frame[i] = dis.readShort();
                    }
                    frames[s][f] = frame;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                dis.close();
            } catch (IOException e) {
            }
        }
    }

    /** Empties the path cache; sprites already made keep their data. */
    public static void clearCache() {
        cache.clear();
    }

    /** Drops this animation's data, and its cache entry. */
    public final void release() {
        if (path != null && cache.get(path) == this) {
            cache.remove(path);
        }
        image = null;
        frames = null;
    }

    /** Frames in the sequence, or -1 when the file has no such sequence. */
    public final short sequenceLength(int seq) {
        if (seq < 0 || seq >= frames.length) {
            return -1;
        }
        return (short) frames[seq].length;
    }

    /** Attribute attr (0-5, see the format) of a frame. */
    public final short frameAttribute(int seq, int frame, byte attr) {
        return frames[seq][frame][attr];
    }

    /** Number of event boxes of a frame. */
    public final short boxCount(int seq, int frame) {
        return frames[seq][frame][1];
    }

    /** Value attr of event box box of a frame: 1 type, 2 dx, 3 dy, 4 w, 5 h. */
    public final short boxAttribute(int seq, int frame, int box, byte attr) {
        short[] f = frames[seq][frame];
        return f[6 + f[0] * 7 + box * 5 + attr - 1];
    }

    /**
     * Draws a frame with its anchor at x, y, moved by shiftX, shiftY. The two last values are
     * not used (callers pass 0). A frame past the sequence's end draws nothing: the battle's
     * particles step one frame beyond the last before they are spawned again.
     */
    public final void draw(Graphics g, int x, int y, int seq, int frame, int shiftX, int shiftY,
            int unused1, int unused2) {
        if (frame >= frames[seq].length) {
            return;
        }
        short[] f = frames[seq][frame];
        x += shiftX;
        y += shiftY;
        for (int p = 0, i = 6; p < f[0]; p++, i += 7) {
            g.drawRegion(image, f[i], f[i + 1], f[i + 2], f[i + 3], f[i + 6],
                    x + f[i + 4], y + f[i + 5], Graphics.LEFT | Graphics.TOP);
        }
    }
}
