package jdev;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EndingsTest
{
    @Test
    public void creditsRoomEndsWithTheCredits() throws Exception
    {
        final GameScreen level = Game.newGame();
        Game.enter(12, 7, 1);
        Game.hold(-4, 2500);
        Game.waitFor("the credits", 5000, new Game.Condition()
        {
            public boolean holds()
            {
                return level.showScores && Game.util.lines != null;
            }
        });
        assertEquals("谢谢游玩", Game.util.lines[0]);
        Game.waitForTitle(60000);
    }
}
