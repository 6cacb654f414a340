/*
 * Looks at the object reached after Game.enter(0, 21, 1), waits for the popup to appear at frame
 * 6, then waits for it to close and checks it leaves no overlays behind.
 */
package jdev;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PopupTest
{
    @Test
    public void popupShowsAndGoes() throws Exception
    {
        final GameScreen level = Game.newGame();
        Game.enter(0, 21, 1);
        Game.hold(-4, 1500);
        Game.look(level);
        Game.waitFor("the popup", 5000, new Game.Condition()
        {
            public boolean holds()
            {
                return level.showPopup;
            }
        });
        assertEquals(6, level.popupFrame);
        Game.waitFor("the popup to go", 6000, new Game.Condition()
        {
            public boolean holds()
            {
                return !level.showPopup;
            }
        });
        assertEquals(0, Game.util.overlays.size());
    }
}
