/*
 * Enters the credits room, level 12, at column 7 and walks on. The ending text's first line must
 * read "谢谢游玩" before the title returns.
 */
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
        assertEquals("谢谢游玩", Game.endText(level, "the credits", 5000));
        Game.waitForTitle(60000);
    }
}
