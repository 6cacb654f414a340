package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DoorTest
{
    @Test
    public void doorsTakeTheHeroBetweenLevels() throws Exception
    {
        final GameScreen level = Game.newGame();
        Game.enter(1, 3, 1);
        // the study's door back plays the hero's action 6 before it enters the hall
        level.hero.items[0] = 0;
        // Pressed by hand rather than with hold, so the key stays down until action 6 has started.
        Game.display.keyPressed(-3);
        Game.waitFor("the hero's action 6", 5000, new Game.Condition()
        {
            public boolean holds()
            {
                return level.hero.state[10] == 6;
            }
        });
        // Letting go allows the action to end and the door to run.
        Game.display.keyReleased(-3);
        Game.waitFor("the hall", 10000, new Game.Condition()
        {
            public boolean holds() throws Exception
            {
                return Game.levelNumber() == 0 && level.hero.state[10] == 0;
            }
        });
        // Column 26, with 3 in state[9], is where the hall's door sets the hero down.
        assertEquals(26, level.hero.state[0]);
        assertEquals(3, level.hero.state[9]);
        // the hall's door takes the hero to the study as soon as it is touched
        Game.hold(-4, 1500);
        Game.waitForLevel(1, 10000);
        // Columns 3 to 5 count as the study's entrance.
        assertTrue("the study's entrance", level.hero.state[0] >= 3 && level.hero.state[0] < 6);
    }

    /**
     * A door leaves its own cell confirmed in the room it leads to. Right after each door from the
     * red room to the gallery, the countdown's and the credits' doors, the cellar's and level 40's,
     * with the walk key let go before the hero arrives, '#' brings the item bar out there and the
     * hero stays.
     */
    @Test
    public void theItemBarOpensInTheRoomADoorLeadsTo() throws Exception
    {
        GameScreen level = Game.newGame();
        level.hero.items[0] = 6;
        // Each row gives the level, column and direction to enter at, the walk key for that
        // direction (-3 for 3, -4 for 1), and the level the door leads to.
        int[][] doors = {{2, 1, 3, -3, 1}, {2, 26, 1, -4, 3}, {3, 2, 3, -3, 2}, {3, 27, 1, -4, 4}, {4, 1, 3, -3, 3}, {4, 26, 1, -4, 5},
            {5, 2, 3, -3, 4}, {5, 27, 1, -4, 6}, {6, 1, 3, -3, 5}, {6, 26, 1, -4, 7}, {7, 2, 3, -3, 6}, {7, 27, 1, -4, 8},
            {8, 1, 3, -3, 7}, {8, 26, 1, -4, 9}, {9, 28, 1, -4, 8}, {11, 2, 3, -3, 10}, {12, 2, 3, -3, 10},
            {40, 2, 3, -3, 20}, {20, 3, 3, -3, 40}, {20, 26, 1, -4, 10}};
        for (int i = 0; i < doors.length; i++)
        {
            Game.enter(doors[i][0], doors[i][1], doors[i][2]);
            // Only 150 ms, so the key is let go before the hero arrives and he does not walk on
            // past the door.
            Game.hold(doors[i][3], 150);
            Game.waitForLevel(doors[i][4], 10000);
            // Lets the arrival settle before '#' (key code 35).
            Thread.sleep(500);
            Game.press(35);
            Thread.sleep(1500);
            assertEquals("the door of level " + doors[i][0] + " next to column " + doors[i][1], doors[i][4], Game.levelNumber());
            // mode holds the selected item: 6, since items[0] is 6.
            assertEquals(6, level.mode);
            assertEquals("the hero stands", 0, level.hero.state[10]);
            // '#' past the only item puts the bar away
            Game.press(35);
        }
    }
}
