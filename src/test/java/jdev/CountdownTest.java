/*
 * Enters level 11 at column 7 and walks into the countdown. cooldown must rise above 1 and stay at
 * most 120. The test then expects "时间到了。" as the ending text's first line, followed by a return to
 * the title.
 */
package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CountdownTest
{
    @Test
    public void countdownEndsWithItsText() throws Exception
    {
        final GameScreen level = Game.newGame();
        Game.enter(11, 7, 1);
        Game.hold(-4, 2500);
        Game.waitFor("the countdown", 5000, new Game.Condition()
        {
            public boolean holds()
            {
                // Above 1 means the counter has been set, not merely left at its idle value.
                return level.cooldown > 1;
            }
        });
        assertTrue(level.cooldown <= 120);
        assertEquals("时间到了。", Game.endText(level, "the countdown's end", 20000));
        Game.waitForTitle(60000);
    }
}
