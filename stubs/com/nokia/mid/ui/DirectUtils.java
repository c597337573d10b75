/*
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves: it wraps a MIDP Graphics
 * in a DirectGraphics whose flips and half turn are MIDP 2 drawRegion transforms.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectUtils {
    private DirectUtils() {
    }

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                int transform = Sprite.TRANS_NONE;
                switch (manipulation) {
                    case FLIP_HORIZONTAL: transform = Sprite.TRANS_MIRROR; break;
                    case FLIP_VERTICAL: transform = Sprite.TRANS_MIRROR_ROT180; break;
                    case ROTATE_180:
                    case FLIP_HORIZONTAL | FLIP_VERTICAL: transform = Sprite.TRANS_ROT180; break;
                    default: break;
                }
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
            }
        };
    }
}
