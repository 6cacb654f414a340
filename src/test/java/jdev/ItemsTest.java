/*
 * Covers items held by the hero. The level 0 cupboard fills the item list with six items, and '#'
 * steps the item bar through them and closes it past the last. The library's door leads to the
 * gallery, where walking back and then looking at the floor picks up the envelope, item 11.
 */
package jdev;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ItemsTest
{
    @Test
    public void cupboardGivesItemsAndHashStepsThroughThem() throws Exception
    {
        final GameScreen level = Game.newGame();
        Game.enter(0, 16, 1);
        Game.hold(-4, 1500);
        Game.look(level);
        Game.closeMessage();
        // The six received items fill the list from slot 0, and the rest stay 0.
        assertArrayEquals(new int[] {6, 7, 9, 1, 8, 12, 0, 0, 0, 0, 0, 0, 0, 0}, level.hero.items);

        // '*' (42) puts the look cursor away, and '#' (35) opens the bar.
        Game.press(42);
        assertFalse("'*' puts the cursor away", level.placing);
        Game.press(35);
        assertTrue(level.placing);
        assertEquals(1, level.selectedSlot);
        // mode follows the item at selectedSlot minus one: slot 1 holds item 6, so mode is 6.
        assertEquals(6, level.mode);
        Thread.sleep(300);
        for (int i = 2; i <= 6; i++)
        {
            Game.press(35);
        }
        // After five more '#' presses the bar is at slot 6, and items[5] is 12, so mode is 12.
        assertEquals(6, level.selectedSlot);
        assertEquals(12, level.mode);
        Game.press(35);
        assertFalse("past the last item the bar closes", level.placing);
        // Closing the bar resets selectedSlot to 0.
        assertEquals(0, level.selectedSlot);
    }

    @Test
    public void theGallerysEnvelopeIsPassedOnTheWayOnAndTakenOnTheWayBack() throws Exception
    {
        GameScreen level = Game.newGame();
        Game.enter(8, 26, 1);
        Game.hold(-4, 1000);
        Game.waitForLevel(9, 10000);
        Game.hold(-3, 1000);
        // Walking left must carry the hero below column 25, away from the door he came in by.
        assertTrue("the hero walks on from the library's door", level.hero.state[0] < 25);
        Game.hold(-4, 2000);
        Game.look(level);
        assertEquals("地上有一个信封。", Game.closeMessage());
        // The picked-up envelope, item 11, lands in slot 0.
        assertEquals(11, level.hero.items[0]);
    }
}
