/*
 * Choosing the main menu's last entry, 4, must end the MIDlet and set the exiting flag.
 */
package jdev;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest
{
    @Test
    public void lastMenuEntryEndsTheMidlet() throws Exception
    {
        Game.toMenu();
        Game.choose(4);
        Game.waitFor("the end of the MIDlet", 5000, new Game.Condition()
        {
            public boolean holds()
            {
                // The emulator no longer reports a CatMID as the current MIDlet once it has ended.
                return !(MIDletBridge.getCurrentMIDlet() instanceof CatMID);
            }
        });
        assertTrue(((Boolean)Game.get(Game.util, "exiting")).booleanValue());
    }
}
