/*
 * Drives the red room's chase from start to capture. startChase enters level 2 at column 10, holds
 * the walk key into the stranger and looks at him. His line must appear, the hero must become
 * alerted, and the chase must set up a seen array of two to six entries. The test then waits, in
 * order, for the hero's action 3, the info display and the title screen.
 */
package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CaughtTest
{
    /**
     * The red room's stranger: touched and looked at, he sets the chaser on the hero.
     */
    static void startChase(GameScreen level) throws Exception
    {
        Game.enter(2, 10, 1);
        Game.hold(-4, 2500);
        Game.look(level);
        assertEquals("站住！", Game.closeMessage());
        assertTrue(level.hero.alerted);
        // The length of seen is only bounded here, not pinned to one value.
        assertTrue(level.seen.length >= 2 && level.seen.length <= 6);
    }

    @Test
    public void chaserCatchesTheHeroAndTheGameEnds() throws Exception
    {
        final GameScreen level = Game.newGame();
        startChase(level);
        Game.waitFor("the hero caught", 15000, new Game.Condition()
        {
            public boolean holds()
            {
                // Action 3 in state[10] is the caught pose; the chaser can need up to 15 seconds
                // to reach the hero.
                return level.hero.state[10] == 3;
            }
        });
        Game.waitFor("the death sequence", 10000, new Game.Condition()
        {
            public boolean holds()
            {
                return level.showInfo;
            }
        });
        Game.waitForTitle(10000);
    }
}
