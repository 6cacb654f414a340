/*
 * Checks that the loader's tables match what DataBuilder wrote. At startup there must be six
 * resource tables, with a colour table as long as DataBuilder.COLOURS and 16 texts. After loading
 * level 0 the test checks its view size, image ids, scripts and resource table 5.
 */
package jdev;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DataTest
{
    @Test
    public void loaderReadsWhatTheBuilderWrote() throws Exception
    {
        Game.toMenu();
        int[][] tables = (int[][])Game.get(Game.util, "resourceTable");
        assertEquals(6, tables.length);
        assertEquals(DataBuilder.COLOURS.length, tables[3].length);
        assertEquals(17, tables[4].length);
        assertEquals(16, Game.util.texts.length);
        GameScreen level = Game.level();
        Game.util.loadLevel(0, level, false);
        // view[10] and view[11] hold level 0's size, 30 by 20.
        assertEquals(30, level.view[10]);
        assertEquals(20, level.view[11]);
        assertEquals(6, level.imageIds[1].length);
        assertEquals(5, level.scripts.length);
        // Table 5 is fetched again and checked only after loadLevel.
        assertEquals(41, ((int[][])Game.get(Game.util, "resourceTable"))[5].length);
    }
}
