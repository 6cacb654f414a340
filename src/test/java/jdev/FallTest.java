/*
 * Walking onto the hub's floor at column 14 shows the collapse message and drops the hero into
 * level 20 at column 11.
 */
package jdev;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FallTest
{
    @Test
    public void theHubFloorDropsTheHeroIntoLevel20AtColumn11() throws Exception
    {
        GameScreen level = Game.newGame();
        Game.enter(10, 14, 1);
        Game.hold(-4, 2500);
        assertEquals("脚下的地板塌了！", Game.closeMessage());
        Game.waitForLevel(20, 10000);
        assertEquals(11, level.hero.state[0]);
    }
}
