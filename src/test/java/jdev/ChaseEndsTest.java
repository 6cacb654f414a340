/*
 * A chase sized by a three-entry seen array lasts through three distinct levels. The return to
 * level 3 leaves alerted set, and entering level 5 ends the chase and clears seen.
 */
package jdev;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ChaseEndsTest
{
    @Test
    public void chaseEndsAfterTheCountedLevelsAndNotOnARevisit() throws Exception
    {
        GameScreen level = Game.newGame();
        // Presetting seen and alerted starts a chase without playing up to one.
        level.seen = new int[3];
        level.hero.alerted = true;
        Game.enter(3, 3, 1);
        Game.enter(4, 3, 1);
        Game.enter(3, 3, 1);
        assertTrue("a revisit does not count", level.hero.alerted);
        Game.enter(5, 3, 1);
        assertFalse(level.hero.alerted);
        assertTrue(level.seen[0] == 0);
    }
}
