/*
 * Answers the door question twice through answer, which waits until the menu descriptions exist,
 * moves down choice times and confirms with -5. The wrong answer must leave slot byte (1, 2, 0) at
 * 1, and the right one must set it to 2.
 */
package jdev;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class QuestionTest
{
    static void answer(int choice) throws Exception
    {
        Game.waitFor("the answers", 5000, new Game.Condition()
        {
            public boolean holds() throws Exception
            {
                return Game.get(Game.util, "menuDescriptions") != null;
            }
        });
        Thread.sleep(200);
        for (int i = 0; i < choice; i++)
        {
            Game.press(-2);
        }
        Game.press(-5);
    }

    @Test
    public void eachAnswerRunsOnlyItsOwnEntries() throws Exception
    {
        GameScreen level = Game.newGame();
        Game.enter(1, 5, 1);
        Game.hold(-4, 2500);
        Game.look(level);
        // Two moves down pick the wrong answer; after closing, one move picks the right one.
        answer(2);
        assertEquals("不对。", Game.closeMessage());
        assertEquals("the wrong answer leaves the door shut", 1, level.slotByte(1, 2, 0, false));
        Game.press(53);
        answer(1);
        assertEquals("门开了。", Game.closeMessage());
        assertEquals(2, level.slotByte(1, 2, 0, false));
    }
}
