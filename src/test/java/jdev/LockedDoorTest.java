/*
 * At the study's door in level 1, only the copper key works. The hero carries items 1, 3 and 6.
 * Using item 1 leaves the door's slot byte at 1 and the item kept. Using item 3 sets the byte to
 * 2, removes the key, closes the gap in the list and closes the bar. The hero can then walk
 * through to level 2.
 */
package jdev;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class LockedDoorTest
{
    @Test
    public void onlyTheCopperKeyOpensTheStudyDoorWhichThenLeadsOn() throws Exception
    {
        final GameScreen level = Game.newGame();
        Game.enter(1, 17, 1);
        System.arraycopy(new int[] {1, 3, 6}, 0, level.hero.items, 0, 3);
        Game.hold(-4, 1500);
        // the silver key: the door stays shut
        Game.press(35);
        Thread.sleep(300);
        // '5' uses the selected item on the touched door.
        Game.press(53);
        Thread.sleep(500);
        // slotByte(1, 4, 0, false) reads the door's state in level 1: 1 is shut, 2 is open.
        assertEquals(1, level.slotByte(1, 4, 0, false));
        assertEquals(1, level.hero.items[0]);
        // the copper key, one '#' on: the door opens and the list closes its gap
        Game.press(35);
        // The second '#' moves to slot 2, whose item is 3, so mode is 3.
        assertEquals(3, level.mode);
        Game.press(53);
        Game.closeMessage();
        assertEquals(2, level.slotByte(1, 4, 0, false));
        // Removing item 3 shifts item 6 up: {1, 3, 6} becomes {1, 6, 0}.
        assertArrayEquals(new int[] {1, 6, 0}, new int[] {level.hero.items[0], level.hero.items[1], level.hero.items[2]});
        assertFalse(level.placing);
        Game.hold(-4, 1000);
        Game.waitForLevel(2, 10000);
    }
}
