/*
 * Uses item 7 from the bar and waits for the notebook text to open. It checks the first line and
 * that there are more than eight lines, then turns one page with -4 and closes with 53, which
 * resets the page index to 0.
 */
package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ReadTest
{
    @Test
    public void notebookReadsPageByPage() throws Exception
    {
        final GameScreen level = Game.newGame();
        level.hero.items[0] = 7;
        Game.press(35);
        Thread.sleep(300);
        Game.press(53);
        Game.waitFor("the notebook", 5000, new Game.Condition()
        {
            public boolean holds()
            {
                return Game.util.busy;
            }
        });
        assertEquals("蓝笔记本 第一页", Game.util.lines[0]);
        assertTrue(Game.util.lines.length > 8);
        Game.press(-4);
        assertEquals(1, Game.util.pageIndex);
        Game.press(53);
        assertFalse(Game.util.busy);
        assertEquals(0, Game.util.pageIndex);
    }
}
