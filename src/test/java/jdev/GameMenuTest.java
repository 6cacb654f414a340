/*
 * Takes each entry of the in-game menu in turn. The menu has five lines, and entry 0 returns to
 * play. Entries 1 and 3 open state 3, which the right soft key leaves. Entry 4 goes to the main
 * menu, where choice 1 starts a new game, and entry 2 goes to the title.
 */
package jdev;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GameMenuTest
{
    @Test
    public void leftSoftKeyMenuDoesEachEntry() throws Exception
    {
        Game.newGame();
        Game.openGameMenu();
        assertEquals(5, ((String[])Game.get(Game.util, "dialogLines")).length);
        // Fire on the first entry closes the menu and leaves the screen state at play, 101.
        Game.press(-5);
        assertEquals(101, Game.state());
        Game.gameMenu(1);
        Game.waitForState(3, 5000);
        Game.press(-7);
        Game.waitForState(101, 5000);
        Game.gameMenu(3);
        Game.waitForState(3, 5000);
        Game.press(-7);
        Game.waitForState(101, 5000);
        Game.gameMenu(4);
        Game.waitForState(100, 5000);
        // Main menu choice 1 starts a new game, so the test is back in play for entry 2.
        Game.choose(1);
        Game.waitForState(101, 30000);
        Game.gameMenu(2);
        Game.waitForState(99, 5000);
    }
}
