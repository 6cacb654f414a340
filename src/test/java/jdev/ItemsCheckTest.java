package jdev;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ItemsCheckTest
{
    /**
     * Puts the look cursor away, leaves level 40 by its door, which runs the check, and waits for
     * the cellar.
     */
    static void leaveStore() throws Exception
    {
        // '*' (42) puts away the cursor that the look left out.
        Game.press(42);
        // Column 2 facing 3 is the door of level 40, taken by walking with -3.
        Game.enter(40, 2, 3);
        Game.hold(-3, 1000);
        Game.waitForLevel(20, 10000);
    }

    /**
     * Enters level 40 past the barrier, walks up to the keeper and returns what he says.
     */
    static String askKeeper(GameScreen level) throws Exception
    {
        Game.enter(40, 20, 1);
        Game.hold(-4, 2500);
        Game.look(level);
        return Game.closeMessage();
    }

    @Test
    public void thePotionGivesState2AndWithTheNotebooksAndEnvelopeState3() throws Exception
    {
        GameScreen level = Game.newGame();
        level.hero.items[0] = 6;
        assertEquals("出门时我看看你带了什么。", askKeeper(level));
        leaveStore();
        // slotByte(40, 2, 0, false) holds the check's result: 2 with the potion alone.
        assertEquals(2, level.slotByte(40, 2, 0, false));
        // Items 7, 8 and 11 go into slots 1 to 3, behind the potion in slot 0.
        System.arraycopy(new int[] {7, 8, 11}, 0, level.hero.items, 1, 3);
        leaveStore();
        // With all four items the result is 3.
        assertEquals(3, level.slotByte(40, 2, 0, false));
        assertEquals("药水、笔记本和信封都在。", askKeeper(level));
    }
}
