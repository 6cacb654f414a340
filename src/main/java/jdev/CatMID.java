package jdev;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the phone starts: it shows the game's canvas, made once.
 */
public class CatMID extends MIDlet
{
    private static CatMID instance;
    private Util canvas;

    protected void startApp()
    {
        // Set on every start so quitApp can reach the MIDlet. A quitApp before the first start
        // would find it null.
        instance = this;

        // Made once and kept across pauses, so a resume shows the same game.
        if (canvas == null)
        {
            canvas = new Util();
        }

        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
    }

    static void quitApp()
    {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }
}
