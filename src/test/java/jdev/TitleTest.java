/*
 * Reaches the main menu through Game.toMenu, then checks that music and sound are off and that
 * texts[1] splits into five lines.
 */
package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class TitleTest
{
    @Test
    public void soundChoiceLeadsToTheMainMenu() throws Exception
    {
        Game.toMenu();
        assertFalse(Game.util.musicOn);
        assertFalse(Util.soundEnabled);
        assertEquals(5, Util.splitLines(Game.util.texts[1]).length);
    }
}
