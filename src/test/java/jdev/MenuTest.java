/*
 * Moves through the main menu, opens help and scrolls it. Three downs reach entry 3, and up then
 * down returns there. Fire opens help, longer than one screen, where down scrolls. The right soft
 * key goes back to the menu.
 */
package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest
{
    @Test
    public void menuMovesAndHelpOpensAndScrolls() throws Exception
    {
        Game.toMenu();
        Game.press(-2);
        Game.press(-2);
        Game.press(-2);
        assertEquals(3, ((Number)Game.get(Game.util, "lastChoice")).intValue());
        // Up then down must land on entry 3 again before fire takes it.
        Game.press(-1);
        Game.press(-2);
        Game.press(-5);
        Game.waitForState(3, 5000);
        int lines = ((String[])Game.get(Game.util, "helpLines")).length;
        // Scrolling is only possible when the lines times lineHeight exceed screenHeight.
        assertTrue("help is longer than a screen", lines * Game.util.lineHeight > Util.screenHeight);
        Game.press(-2);
        assertTrue("help scrolls", ((Number)Game.get(Game.util, "selectedIndex")).intValue() > 0);
        // The right soft key leaves help for the main menu, state 100.
        Game.press(-7);
        Game.waitForState(100, 5000);
    }
}
