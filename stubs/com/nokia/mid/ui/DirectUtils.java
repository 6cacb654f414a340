/*
 * Maps Nokia drawImage manipulations onto MIDP drawRegion transforms.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Stand-in for Nokia's DirectUtils, which is not served by any registry: it hands out a
 * DirectGraphics that does the turn or flip with MIDP's own Graphics.drawRegion.
 */
public class DirectUtils
{
    public static DirectGraphics getDirectGraphics(final Graphics g)
    {
        return new DirectGraphics()
        {
            public void drawImage(Image image, int x, int y, int anchor, int manipulation)
            {
                int transform;

                switch (manipulation)
                {
                    case 90:
                        transform = Sprite.TRANS_ROT270;
                        break;

                    case 180:
                        transform = Sprite.TRANS_ROT180;
                        break;

                    case 270:
                        transform = Sprite.TRANS_ROT90;
                        break;

                    case 8192:
                        transform = Sprite.TRANS_MIRROR;
                        break;

                    case 16384:
                        transform = Sprite.TRANS_MIRROR_ROT180;
                        break;

                    // A combined flip and turn falls through to no transform here, unlike Nokia's
                    // DirectGraphics, which accepts such combinations.
                    default:
                        transform = Sprite.TRANS_NONE;
                        break;
                }

                g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
            }
        };
    }
}
