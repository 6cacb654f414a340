/*
 * Follows the main menu's continue entry from an empty save through saving and back to restoring.
 * Without a save it says so and starts level 0. Each level entry writes the "game" and "yesaveid"
 * record stores, and a later entry replaces the earlier save. Leaving to the title and continuing
 * restores the last level, column, pixel position and first item, and restarts the actors.
 */
package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ContinueTest
{
    @Test
    public void continueWithoutASaveStartsANewGameAndResumesAfterALevelChange() throws Exception
    {
        Game.toMenu();
        Game.choose(0);
        assertEquals("没有存档，开始新游戏", Game.closeMessage());
        Game.waitFor("a new game", 30000, new Game.Condition()
        {
            public boolean holds() throws Exception
            {
                // Besides state 101 and a loaded map, the text overlay must be gone, because the
                // no-save message shows first.
                return Game.state() == 101 && Game.level().mapData != null && !Game.level().isDone() && !Game.util.showText;
            }
        });
        assertEquals(0, Game.levelNumber());

        Game.level().hero.items[0] = 6;
        Game.enter(1, 7, 1);
        // With createIfNecessary false, openRecordStore throws when the store does not exist, so
        // these two lines fail unless the save wrote both stores.
        RecordStore.openRecordStore("game", false).closeRecordStore();
        RecordStore.openRecordStore("yesaveid", false).closeRecordStore();
        // a second level entry saves over the first
        Game.level().hero.items[0] = 7;
        Game.enter(2, 9, 1);
        RecordStore items = RecordStore.openRecordStore("yesaveid", false);
        // A single record after two saves shows the item store is overwritten, not appended to.
        assertEquals(1, items.getNumRecords());
        items.closeRecordStore();

        // Game menu entry 2 leads to the title (state 99); fire moves on to the main menu (100).
        Game.gameMenu(2);
        Game.waitForState(99, 5000);
        Game.press(-5);
        Game.waitForState(100, 5000);
        Game.choose(0);
        Game.waitFor("the saved game", 10000, new Game.Condition()
        {
            public boolean holds() throws Exception
            {
                return Game.state() == 101 && Game.level().mapData != null && !Game.level().isDone();
            }
        });
        final GameScreen level = Game.level();
        assertEquals(2, Game.levelNumber());
        assertEquals(9, level.hero.state[0]);
        // Column 9 and pixel 152 are the values the second entry, enter(2, 9, 1), should restore.
        assertEquals(152, level.hero.pos[0]);
        // Item 7 comes from the later save; the 6 set earlier must not come back.
        assertEquals(7, level.hero.items[0]);
        assertTrue(level.actors.size() > 0);
        Game.waitFor("the hero drawn and the partner started", 2000, new Game.Condition()
        {
            public boolean holds()
            {
                // The partner is the first actor of kind 3; a state[7] of 0 or more marks it as
                // started.
                return level.drawList.contains(level.hero) && Game.actor(level, 3).state[7] >= 0;
            }
        });
    }
}
