package com.alcatelonetouchx;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the phone vendor's CanvasPlus, which is not served by any registry: a MIDP Canvas
 * that covers the whole screen, with no soft-key bar.
 */
public abstract class CanvasPlus extends Canvas
{
    protected CanvasPlus()
    {
        setFullScreenMode(true);
    }
}
