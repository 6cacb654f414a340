/*
 * In level 0, walking right stops the hero short of hotspot 1 and confirms it. Two '5' presses
 * then show the hall's message, spoken by speaker 3.
 */
package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LookTest
{
    @Test
    public void walkingIntoAHotspotAndFiveTwiceShowsItsMessage() throws Exception
    {
        final GameScreen level = Game.newGame();
        Game.hold(-4, 5000);
        // The hero must stop more than 12 pixels left of the hotspot's position.
        assertTrue("the hotspot stops the hero", level.hero.pos[0] < Game.hotspot(1).pos[0] - 12);
        assertTrue(level.confirmed);
        // The first '5' brings out the cursor, and the second looks.
        Game.press(53);
        Game.press(53);
        Game.waitFor("the message", 5000, new Game.Condition()
        {
            public boolean holds() throws Exception
            {
                return Game.get(Game.util, "menuItems") != null;
            }
        });
        assertEquals("这里是走廊。", ((String[])Game.get(Game.util, "menuItems"))[0]);
        assertEquals(3, level.speaker);
    }
}
