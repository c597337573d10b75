/*
 * Static helpers shared by every screen: loading from the program's own jar, random numbers,
 * distance and overlap tests, the digits of a number, and drawing images, parts of sheets, text,
 * translucent fills and gauges.
 *
 * File formats read here (all from the jar, through getResourceAsStream):
 *  - loadShorts: a DataInputStream file, big-endian: int count, then count shorts.
 *  - readInts: the same with ints: int count, then count ints.
 *  - loadLines: UTF-8 text, one entry a line ("\r\n" or "\n"); the last line may lack its
 *    line end. Empty lines are entries too (an empty string).
 *  - loadTable / readShortTable: UTF-8 text, one row a line, cells separated by ','; rows may
 *    differ in length. readShortTable parses every cell as a decimal number (leading spaces
 *    and a '-' sign allowed); loadTable keeps the cells as strings.
 *  - loadBytes: the whole file as it is.
 * A file that does not ship gives null, except loadImage, which gives a 1x1 image.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Util {

    private static final Random rnd = new Random();

    private Util() {}

    /** The image at path; a file that cannot be read gives a blank 1x1 image, never null. */
    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            e.printStackTrace();
            return Image.createImage(1, 1);
        }
    }

    /** The whole file, or null when it does not ship. */
    public static byte[] loadBytes(String path) {
        InputStream in = Util.class.getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    /** int count, then count big-endian shorts. */
    public static short[] loadShorts(String path) {
        byte[] data = loadBytes(path);
        if (data == null) {
            return null;
        }
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
        try {
            short[] values = new short[dis.readInt()];
            for (int i = 0; i < values.length; i++) {
                values[i] = dis.readShort();
            }
            return values;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** int count, then count big-endian ints. */
    public static int[] readInts(String path) {
        byte[] data = loadBytes(path);
        if (data == null) {
            return null;
        }
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
        try {
            int[] values = new int[dis.readInt()];
            for (int i = 0; i < values.length; i++) {
                values[i] = dis.readInt();
            }
            return values;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** The lines of a UTF-8 text file. */
    public static String[] loadLines(String path) {
        byte[] data = loadBytes(path);
        if (data == null) {
            return null;
        }
        String text;
        try {
            text = new String(data, "UTF-8");
        } catch (IOException e) {
            text = new String(data);
        }
        if (text.length() > 0 && text.charAt(0) == '\uFEFF') {
            text = text.substring(1);
        }
        Vector lines = new Vector();
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end);
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            lines.addElement(line);
            start = end + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** The rows of a text table, one row a line, cells split at ','. */
    public static String[][] loadTable(String path) {
        String[] lines = loadLines(path);
        if (lines == null) {
            return null;
        }
        String[][] rows = new String[lines.length][];
        for (int i = 0; i < lines.length; i++) {
            Vector cells = new Vector();
            int start = 0;
            int end;
            while ((end = lines[i].indexOf(',', start)) >= 0) {
                cells.addElement(lines[i].substring(start, end).trim());
                start = end + 1;
            }
            cells.addElement(lines[i].substring(start).trim());
            rows[i] = new String[cells.size()];
            cells.copyInto(rows[i]);
        }
        return rows;
    }

    /** The rows of a text table of numbers, one row a line, cells split at ','. */
    public static short[][] readShortTable(String path) {
        String[][] cells = loadTable(path);
        if (cells == null) {
            return null;
        }
        short[][] rows = new short[cells.length][];
        for (int i = 0; i < cells.length; i++) {
            rows[i] = new short[cells[i].length];
            for (int j = 0; j < cells[i].length; j++) {
                rows[i][j] = (short) Integer.parseInt(cells[i][j]);
            }
        }
        return rows;
    }

    /** A random number from min to max, both included. */
    public static int random(int min, int max) {
        if (max < min) {
            int t = min;
            min = max;
            max = t;
        }
        return min + (rnd.nextInt() >>> 1) % (max - min + 1);
    }

    /** The straight-line distance between two points, rounded down. */
    public static int distance(int x1, int y1, int x2, int y2) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        return (int) Math.sqrt(dx * dx + dy * dy);
    }

    /** Whether two rectangles (x, y, width, height) overlap. */
    public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    /** The decimal digits of a number that is not negative, the highest first. */
    public static byte[] toDigits(int value) {
        String s = Integer.toString(value);
        byte[] digits = new byte[s.length()];
        for (int i = 0; i < digits.length; i++) {
            digits[i] = (byte) (s.charAt(i) - '0');
        }
        return digits;
    }

    /** Draws the whole image with its top-left corner at x, y, within its own rectangle. */
    public static void drawImage(Graphics g, Image image, int x, int y) {
        drawRegion(g, image, x, y, 0, 0, image.getWidth(), image.getHeight());
    }

    /**
     * Draws the w by h part of the sheet that starts at sx, sy, with its top-left corner at
     * x, y. The part is cut by a clip of its own rectangle, not by the clip an earlier drawing
     * left, so any part of any sheet can be drawn; that clip is put back afterwards.
     */
    public static void drawRegion(Graphics g, Image sheet, int x, int y, int sx, int sy, int w, int h) {
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.setClip(x, y, w, h);
        g.drawImage(sheet, x - sx, y - sy, Graphics.LEFT | Graphics.TOP);
        g.setClip(cx, cy, cw, ch);
    }

    /** Draws the part {sx, sy, w, h} of the sheet with its top-left corner at x, y. */
    public static void drawRegion(Graphics g, Image sheet, int x, int y, short[] rect) {
        drawRegion(g, sheet, x, y, rect[0], rect[1], rect[2], rect[3]);
    }

    /** Draws the text at x, y with the anchor, in the current colour and font. */
    public static void drawText(Graphics g, String text, int x, int y, int anchor) {
        g.drawString(text, x, y, anchor);
    }

    /** Fills the rectangle with the RGB colour at the opacity alpha (0 clear to 255 solid). */
    public static void fillAlpha(Graphics g, int x, int y, int w, int h, int color, int alpha) {
        if (w <= 0 || h <= 0) {
            return;
        }
        int[] row = new int[w];
        int argb = (alpha & 0xFF) << 24 | (color & 0xFFFFFF);
        for (int i = 0; i < w; i++) {
            row[i] = argb;
        }
        for (int j = 0; j < h; j++) {
            g.drawRGB(row, 0, w, x, y + j, w, 1, true);
        }
    }

    /**
     * Draws a gauge: fill pixels of a width-wide bar, height high, in the colour, 2 pixels in
     * from x, y (inside the frame its caller draws at x, y). round gives it rounded ends.
     */
    public static void drawGauge(Graphics g, int color, int x, int y, int width, int fill, int height,
            boolean round) {
        if (fill > width) {
            fill = width;
        }
        if (fill <= 0) {
            return;
        }
        g.setColor(color);
        if (round) {
            g.fillRoundRect(x + 2, y + 2, fill, height, 4, 4);
        } else {
            g.fillRect(x + 2, y + 2, fill, height);
        }
    }
}
