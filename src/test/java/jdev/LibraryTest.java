/*
 * Tests three library scripts, each reached by walking right and looking. The butler's dialogue
 * sets busy until '5' ends it. The clock's timer shows its message when it runs out. The secret
 * passage moves the hero to column 22.
 */
package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class LibraryTest
{
    @Test
    public void dialogueTimerAndTeleportScripts() throws Exception
    {
        final GameScreen level = Game.newGame();
        Game.enter(8, 3, 1);
        Game.hold(-4, 2500);
        Game.look(level);
        Game.waitFor("the dialogue", 5000, new Game.Condition()
        {
            public boolean holds()
            {
                // busy is set while the dialogue runs.
                return Game.util.busy;
            }
        });
        assertEquals("管家：你终于来了。", Game.util.lines[0]);
        // The pause lets the line finish before '5' closes it.
        Thread.sleep(300);
        Game.press(53);
        assertFalse(Game.util.busy);

        // the clock's timer runs its event 8 when it runs out
        Game.press(42);
        Game.hold(-4, 4000);
        Game.look(level);
        assertEquals("钟响了。", Game.closeMessage());

        // the secret passage takes the hero to column 22
        Game.press(42);
        Game.hold(-4, 4000);
        Game.look(level);
        Game.waitFor("the other side", 5000, new Game.Condition()
        {
            public boolean holds()
            {
                return level.hero.state[0] == 22;
            }
        });
    }
}
