package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A map of tile layers read from a .j11 file. The file is big-endian (DataInputStream):
 * <pre>
 * UTF   tile image path (a PNG, e.g. "/map/cp01.png"), cells of tileW x tileH read left to right,
 *       top to bottom; tile value n (1..255) draws cell n-1, value 0 draws nothing
 * byte  cols, byte rows (each at most 127), byte layer count (4)
 * then for each layer in turn: rows x cols unsigned bytes, row by row
 * </pre>
 * Layer 0 is the ground, drawn below the actors; layer 1 is logic and never drawn (0 free,
 * 1 solid, 10-17 direction arrows, 31/32 monsters); layer 2 is drawn below the actors after
 * the shadows; layer 3 is the roof, drawn above them.
 */
public final class TileMap {
    private int viewWidth;
    private int viewHeight;
    private int tileWidth;
    private int tileHeight;
    private int cols;
    private int rows;
    private byte[][] layers;
    private Image tiles;
    private int sheetCols;

    public TileMap(int viewWidth, int viewHeight, int tileWidth, int tileHeight) {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
    }

    /** Loads the file and keeps the listed layers, in that order. */
    public final void load(String path, int[] keep) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(Util.loadBytes(path)));
            String image = in.readUTF();
            cols = in.readByte();
            rows = in.readByte();
            byte[][] all = new byte[in.readByte()][cols * rows];
            for (int i = 0; i < all.length; i++) {
                in.readFully(all[i]);
            }
            in.close();
            layers = new byte[keep.length][];
            for (int i = 0; i < keep.length; i++) {
                layers[i] = all[keep[i]];
            }
            tiles = Util.loadImage(image);
            sheetCols = tiles.getWidth() / tileWidth;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final int getCols(int layer) {
        return cols;
    }

    public final int getRows(int layer) {
        return rows;
    }

    public final int getTile(int layer, int row, int col) {
        return layers[layer][row * cols + col] & 0xFF;
    }

    /** Draws layer 0 over the whole view. */
    public final void drawBase(Graphics g, int cameraX, int cameraY) {
        drawLayer(g, 0, 0, 0, cameraX, cameraY, viewWidth, viewHeight);
    }

    /** Draws one layer into the screen box (x, y, width, height), seen from the camera. */
    public final void drawLayer(Graphics g, int layer, int x, int y, int cameraX, int cameraY, int width, int height) {
        g.setClip(x, y, width, height);
        int firstCol = cameraX / tileWidth;
        int firstRow = cameraY / tileHeight;
        int lastCol = Math.min(cols - 1, (cameraX + width) / tileWidth);
        int lastRow = Math.min(rows - 1, (cameraY + height) / tileHeight);
        for (int row = Math.max(0, firstRow); row <= lastRow; row++) {
            for (int col = Math.max(0, firstCol); col <= lastCol; col++) {
                int tile = getTile(layer, row, col);
                if (tile != 0) {
                    tile--;
                    g.drawRegion(tiles, tile % sheetCols * tileWidth, tile / sheetCols * tileHeight, tileWidth, tileHeight, 0,
                            x + col * tileWidth - cameraX, y + row * tileHeight - cameraY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    public final void release() {
        layers = null;
        tiles = null;
    }
}
