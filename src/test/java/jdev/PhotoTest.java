/*
 * Gives the hero item 9, waits for actor 4 in state 3 to come up to the cursor, then uses the item
 * and checks the waiter stays frozen and the hero never arrives.
 */
package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PhotoTest
{
    @Test
    public void photoStopsTheWaiter() throws Exception
    {
        final GameScreen level = Game.newGame();
        level.hero.items[0] = 9;
        Game.enter(9, 17, 3);
        Game.hold(-3, 3000);
        Game.look(level);
        assertEquals("铃响了。", Game.closeMessage());
        assertTrue(level.exitRequested);
        Game.press(42);
        final Sprite waiter = Game.actor(level, 4);
        // The cursor sits at screen x 120, and screen x is pos[0] plus the camera offset view[6],
        // so with view[6] at -40 the cursor stands over level x 160.
        final int cursorX = 120 - level.view[6];
        Game.waitFor("the waiter before the cursor", 15000, new Game.Condition()
        {
            public boolean holds()
            {
                return waiter.state[9] == 3 && waiter.pos[0] <= cursorX + 18;
            }
        });
        // the item bar holds every actor still while it is open
        Game.press(35);
        Game.press(53);
        assertTrue(waiter.locked);
        Thread.sleep(1500);
        assertEquals(0, waiter.state[10]);
        assertFalse(level.hero.reached);
    }
}
