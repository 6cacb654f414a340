/*
 * A new game starts in level 0 with the hero in row 11 at y 184. Hotspot 1 is at column 13, x 216.
 */
package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class NewGameTest
{
    @Test
    public void newGameEntersLevelZero() throws Exception
    {
        GameScreen level = Game.newGame();
        // The level number is bits 16 to 23 of vars[1], the same test levelNumber uses.
        assertEquals(0, level.vars[1] >> 16 & 0xFF);
        assertEquals(11, level.hero.state[1]);
        assertEquals(184, level.hero.pos[1]);
        Sprite hotspot = Game.hotspot(1);
        assertNotNull(hotspot);
        assertEquals(13, hotspot.state[0]);
        assertEquals(216, hotspot.pos[0]);
    }
}
