/*
 * Shared steps for the hub's three-way choice plus a test of its first answer. openChoice enters
 * level 10 at column 12 and walks left until the choice menu is up. take presses '5' and waits for
 * the menu to close. Answered with its default, the choice moves the waiter to column 15, row 10
 * and the hero to column 11, with no chase.
 */
package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class OptionsTest
{
    /**
     * The hub's choice: touched and looked at, it opens runOptions.
     */
    static void openChoice(final GameScreen level) throws Exception
    {
        // Direction 3 starts the hero facing the way -3 then walks him.
        Game.enter(10, 12, 3);
        Game.hold(-3, 2500);
        Game.waitFor("the three-way choice", 5000, new Game.Condition()
        {
            public boolean holds()
            {
                return level.inMenu;
            }
        });
        // The pause gives the choice menu time to start taking keys before the caller presses one.
        Thread.sleep(300);
    }

    /**
     * Takes the chosen answer and waits out its outcome.
     */
    static void take(final GameScreen level) throws Exception
    {
        Game.press(53);
        // The outcome may run for a while, so the wait allows up to 15 seconds.
        Game.waitFor("the outcome", 15000, new Game.Condition()
        {
            public boolean holds()
            {
                return !level.inMenu;
            }
        });
    }

    @Test
    public void firstChoiceMovesTheWaiterAndTheHero() throws Exception
    {
        final GameScreen level = Game.newGame();
        openChoice(level);
        // No key moves the choice, so take answers with entry 0.
        take(level);
        // The waiter is the first actor of kind 4.
        Sprite waiter = Game.actor(level, 4);
        assertEquals(15, waiter.state[0]);
        assertEquals(10, waiter.state[1]);
        assertEquals(11, level.hero.state[0]);
        assertFalse(level.hero.alerted);
    }
}
