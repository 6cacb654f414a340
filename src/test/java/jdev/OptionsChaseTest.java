/*
 * The hub choice's third answer places the chaser, actor kind 2, at column 15, row 11. It also
 * moves the hero to column 11 and alerts him.
 */
package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptionsChaseTest
{
    @Test
    public void lastChoiceBringsAChaser() throws Exception
    {
        final GameScreen level = Game.newGame();
        OptionsTest.openChoice(level);
        // Two downs move from answer 0 to answer 2.
        Game.press(-2);
        Game.press(-2);
        assertEquals(2, level.choice);
        OptionsTest.take(level);
        Sprite chaser = Game.actor(level, 2);
        assertEquals(15, chaser.state[0]);
        assertEquals(11, chaser.state[1]);
        assertEquals(11, level.hero.state[0]);
        assertTrue(level.hero.alerted);
    }
}
