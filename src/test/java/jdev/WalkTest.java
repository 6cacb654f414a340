/*
 * Holds right, then key 54, then left. It checks that the hero moves and stops on release, that
 * view[6] goes negative once the camera scrolls, and that the hero ends between x 48 and 64 with
 * the camera back at 0.
 */
package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WalkTest
{
    @Test
    public void heroWalksStopsAtTheCrateAndTheCameraFollows() throws Exception
    {
        GameScreen level = Game.newGame();
        int start = level.hero.pos[0];
        Game.hold(-4, 1200);
        assertTrue("right walks right", level.hero.pos[0] > start + 10);
        assertEquals("release stops", 0, level.hero.state[10]);
        Game.hold(54, 2500);
        assertTrue("past x 180 the camera scrolls", level.view[6] < 0);
        Game.hold(-3, 8000);
        assertTrue("the crate at column 2 blocks", level.hero.pos[0] > 48 && level.hero.pos[0] < 64);
        assertEquals(0, level.view[6]);
    }
}
