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
        Game.display.keyPressed(-3);
        Game.waitFor("the hero's action 6", 5000, new Game.Condition()
        {
            public boolean holds()
            {
                return level.hero.state[10] == 6;
            }
        });
        Game.display.keyReleased(-3);
        Game.waitFor("the hall", 10000, new Game.Condition()
        {
            public boolean holds() throws Exception
            {
                return Game.levelNumber() == 0 && level.hero.state[10] == 0;
            }
        });
        assertEquals(26, level.hero.state[0]);
        assertEquals(3, level.hero.state[9]);
        // the hall's door takes the hero to the study as soon as it is touched
        Game.hold(-4, 1500);
        Game.waitForLevel(1, 10000);
        assertTrue("the study's entrance", level.hero.state[0] >= 3 && level.hero.state[0] < 6);
    }
}
