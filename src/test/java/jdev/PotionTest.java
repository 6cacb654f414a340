/*
 * Starts CaughtTest's chase holding item 6 and waits until actor 2 reaches the cursor. It then
 * uses the item, checks that it stuns the chaser and is spent, and checks that the chaser is then
 * removed.
 */
package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PotionTest
{
    @Test
    public void potionStunsTheChaserWhichFleesAndIsRemoved() throws Exception
    {
        final GameScreen level = Game.newGame();
        level.hero.items[0] = 6;
        CaughtTest.startChase(level);
        // walking on past the stranger drops the touch, so the cursor stays where it comes out
        Game.hold(-4, 1000);
        final Sprite chaser = Game.actor(level, 2);
        Game.waitFor("the chaser under the cursor's place", 10000, new Game.Condition()
        {
            public boolean holds()
            {
                // Screen x is pos[0] plus view[6]: a chaser at 150 with view[6] at -40 is at 110,
                // still short of 112.
                return chaser.pos[0] + level.view[6] >= 112;
            }
        });
        Game.press(35);
        Game.press(53);
        assertTrue(chaser.stunned);
        assertEquals("the potion is used up", 0, level.hero.items[0]);
        Game.waitFor("the chaser gone", 10000, new Game.Condition()
        {
            public boolean holds()
            {
                return Game.actor(level, 2) == null;
            }
        });
        assertTrue(level.hero.state[10] < 3);
    }
}
