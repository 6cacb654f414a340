package jdev;

import org.junit.Test;

public class GameOverTest
{
    @Test
    public void pitEndsTheGameAndReturnsToTheTitle() throws Exception
    {
        final GameScreen level = Game.newGame();
        // Column 16 of level 8, a 1.5 s walk from the pit.
        Game.enter(8, 16, 1);
        Game.hold(-4, 1500);
        Game.look(level);
        Game.waitFor("game over", 5000, new Game.Condition()
        {
            public boolean holds()
            {
                // Game over shows as ignored input while something is pending.
                return Game.util.ignoreInput && Game.util.pending.size() > 0;
            }
        });
        // The game over has 8 s to reach the title.
        Game.waitForTitle(8000);
        // the game goes on: the title takes a key and opens the menu
        Game.hold(-5, 100);
        Game.waitForState(100, 5000);
    }
}
