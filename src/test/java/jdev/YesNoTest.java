/*
 * Tries the drawer reached after Game.enter(1, 11, 1). Without item 1 it shows the locked message,
 * and with it a yes/no question. Yes yields item 3 and sets slot byte (1, 3, 0) to 2, while -7
 * keeps the key.
 */
package jdev;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class YesNoTest
{
    @Test
    public void drawerRefusesWithoutTheKeyAndOpensOnYes() throws Exception
    {
        GameScreen level = Game.newGame();
        Game.enter(1, 11, 1);
        Game.hold(-4, 2500);
        Game.look(level);
        assertEquals("抽屉锁着。", Game.closeMessage());
        level.hero.items[0] = 1;
        Game.press(53);
        assertEquals("用银色钥匙打开抽屉吗？", Game.closeMessage());
        assertEquals("抽屉里有一把铜钥匙。", Game.closeMessage());
        assertEquals(3, level.hero.items[1]);
        assertEquals(2, level.slotByte(1, 3, 0, false));
    }

    @Test
    public void theSilverKeyFromTheBarComesBackOnNoAndIsTakenOnYes() throws Exception
    {
        GameScreen level = Game.newGame();
        Game.enter(1, 11, 1);
        level.hero.items[0] = 1;
        Game.hold(-4, 2500);
        Game.press(35);
        Thread.sleep(300);
        Game.press(53);
        // closeMessage(-7) answers with -7, the no answer, so the silver key stays in slot 0.
        assertEquals("用银色钥匙打开抽屉吗？", Game.closeMessage(-7));
        assertEquals("抽屉锁着。", Game.closeMessage());
        assertEquals(1, level.hero.items[0]);
        // the taken key let go of the touch: the hero steps back and touches the drawer again
        Game.hold(-3, 500);
        Game.hold(-4, 1000);
        Game.press(35);
        Thread.sleep(300);
        Game.press(53);
        Game.closeMessage();
        assertEquals("抽屉里有一把铜钥匙。", Game.closeMessage());
        // Taking the key from the bar frees slot 0, so item 3 lands there rather than in slot 1 as
        // in the first test.
        assertEquals(3, level.hero.items[0]);
    }
}
