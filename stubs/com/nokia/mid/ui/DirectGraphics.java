/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: only the drawing call
 * the game makes, with the flip and rotation values it passes. DirectUtils gives one that draws
 * through MIDP 2's Graphics.drawRegion transforms.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    int FLIP_HORIZONTAL = 8192;
    int FLIP_VERTICAL = 16384;
    int ROTATE_180 = 180;

    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
