/*
 * A box of text: wrapped to a width in the game's font, cut into pages that fit a height, and
 * drawn a page at a time (pages count from 1). Lines are lineHeight + gap pixels apart. A line may
 * colour a span with marks: "<g>name<g>" draws name green, "<p>name<p>" purple, as ScenePanel
 * draws its banner lines (the mark is seen only when "<" is not the line's first character).
 *
 * Text files (/script/word.txt, /dword.txt, /gut/*.dlg) are UTF-8, one entry a line:
 *     group,key,text
 * group is a decimal number, key a word without ',' (often a number), text the rest of the line
 * (it may hold ','). Lines without two ',' are skipped. loadText(path, group, key) takes the
 * entry's text ("" when there is none); loadText(path, group) takes every text of the group in
 * file order, each starting a new line. Files once read are kept until clearAll.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextBox {

    private static final Hashtable files = new Hashtable();

    private final int lineHeight;
    private int gap;
    private String text = "";
    private Font font;
    private final Vector lines = new Vector();
    private int linesPerPage = 1;
    private int color = -1;
    private boolean visible = true;

    public TextBox(int lineHeight) {
        this(lineHeight, 0);
    }

    public TextBox(int lineHeight, int gap) {
        this.lineHeight = lineHeight;
        this.gap = gap;
    }

    /** Reads a text file into the cache, so later loads of it do not read the jar again. */
    public static String[] prepare(String path) {
        String[] rows = (String[]) files.get(path);
        if (rows == null) {
            rows = Util.loadLines(path);
            if (rows == null) {
                return new String[0];
            }
            files.put(path, rows);
        }
        return rows;
    }

    /** Forgets every text file read. */
    public static void clearAll() {
        files.clear();
    }

    public final void setText(String text) {
        this.text = text == null ? "" : text;
        lines.removeAllElements();
    }

    public final void clear() {
        setText("");
    }

    /** Takes the text of entry key in the group of the file. */
    public final void loadText(String path, int group, String key) {
        String[] rows = prepare(path);
        String g = Integer.toString(group);
        for (int i = 0; i < rows.length; i++) {
            int c1 = rows[i].indexOf(',');
            int c2 = rows[i].indexOf(',', c1 + 1);
            if (c1 > 0 && c2 > 0 && rows[i].substring(0, c1).trim().equals(g)
                    && rows[i].substring(c1 + 1, c2).trim().equals(key)) {
                setText(rows[i].substring(c2 + 1));
                return;
            }
        }
        setText("");
    }

    /** Takes every text of the group, each starting a new line. */
    public final void loadText(String path, int group) {
        String[] rows = prepare(path);
        String g = Integer.toString(group);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < rows.length; i++) {
            int c1 = rows[i].indexOf(',');
            int c2 = rows[i].indexOf(',', c1 + 1);
            if (c1 > 0 && c2 > 0 && rows[i].substring(0, c1).trim().equals(g)) {
                if (sb.length() > 0) {
                    sb.append('\n');
                }
                sb.append(rows[i].substring(c2 + 1));
            }
        }
        setText(sb.toString());
    }

    /** Wraps the text to width in font, lines gap pixels apart, pages of height pixels. */
    public final void layout(Font font, int gap, int width, int height) {
        this.font = font;
        this.gap = gap;
        lines.removeAllElements();
        int start = 0;
        int len = text.length();
        while (start <= len) {
            int nl = text.indexOf('\n', start);
            int end = nl < 0 ? len : nl;
            // Breaks the paragraph before the first character that would pass the width; a line
            // holds at least one character.
            int from = start;
            int i = start;
            while (i < end) {
                if (i > from && font.substringWidth(text, from, i + 1 - from) > width) {
                    lines.addElement(text.substring(from, i));
                    from = i;
                }
                i++;
            }
            lines.addElement(text.substring(from, end));
            start = end + 1;
            if (nl < 0) {
                break;
            }
        }
        linesPerPage = (height + gap) / (lineHeight + gap);
        if (linesPerPage < 1) {
            linesPerPage = 1;
        }
    }

    public final int getLineCount() {
        return lines.size();
    }

    public final int getPageCount() {
        return (lines.size() + linesPerPage - 1) / linesPerPage;
    }

    /** Height of the fullest page. */
    public final int getTextHeight() {
        int n = lines.size() < linesPerPage ? lines.size() : linesPerPage;
        return n <= 0 ? 0 : n * (lineHeight + gap) - gap;
    }

    /** Width of the widest line. */
    public final int getWidth() {
        int w = 0;
        for (int i = 0; i < lines.size(); i++) {
            int lw = font.stringWidth((String) lines.elementAt(i));
            if (lw > w) {
                w = lw;
            }
        }
        return w;
    }

    public final char[] getChars() {
        return text.toCharArray();
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    /** The colour draw uses (the other two values are not kept). */
    public final void setStyle(int color, int duration, int step) {
        this.color = color;
    }

    /** Draws the page at x, y, in the colour set by setStyle or else the current one. */
    public final void draw(Graphics g, int page, int x, int y) {
        draw(g, page, x, y, gap);
    }

    /** Draws the page with lines lineHeight + gap apart. */
    public final void draw(Graphics g, int page, int x, int y, int gap) {
        if (font != null) {
            g.setFont(font);
        }
        if (color != -1) {
            g.setColor(color);
        }
        int base = g.getColor();
        int first = (page - 1) * linesPerPage;
        for (int i = first; i < first + linesPerPage && i < lines.size(); i++) {
            if (i < 0) {
                continue;
            }
            drawLine(g, (String) lines.elementAt(i), x, y + (i - first) * (lineHeight + gap), base);
        }
    }

    /** Draws the page inside the clip rectangle cx, cy, cw, ch. */
    public final void draw(Graphics g, int page, int x, int y, int cx, int cy, int cw, int ch) {
        g.setClip(cx, cy, cw, ch);
        draw(g, page, x, y, gap);
    }

    private void drawLine(Graphics g, String line, int x, int y, int base) {
        int idx1 = line.indexOf('<');
        int idx2 = idx1 > 0 ? line.indexOf('>', idx1 + 5) : 0;
        if (idx1 > 0 && idx2 > 0) {
            Font f = g.getFont();
            String head = line.substring(0, idx1);
            String mark = line.substring(idx1 + 3, idx2 - 2);
            g.setColor(base);
            g.drawString(head, x, y, Graphics.LEFT | Graphics.TOP);
            g.setColor(line.charAt(idx1 + 1) == 'p' ? 10289325 : 2536048);
            g.drawString(mark, x + f.stringWidth(head), y, Graphics.LEFT | Graphics.TOP);
            g.setColor(base);
            g.drawString(line.substring(idx2 + 1), x + f.stringWidth(head) + f.stringWidth(mark), y,
                    Graphics.LEFT | Graphics.TOP);
        } else {
            g.setColor(base);
            g.drawString(line, x, y, Graphics.LEFT | Graphics.TOP);
        }
    }
}
