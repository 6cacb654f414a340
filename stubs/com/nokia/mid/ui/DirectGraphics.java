package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Stand-in for Nokia's DirectGraphics, which is not served by any registry: only the drawImage that
 * the game calls. The manipulation is 90, 180 or 270 (turned counter-clockwise), 8192 (flipped
 * left-right) or 16384 (flipped top-bottom).
 */
public interface DirectGraphics
{
    void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
