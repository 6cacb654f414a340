package jdev;

import java.lang.reflect.Field;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet headless in MicroEmulator, in this JVM's class loader, and plays it with keys
 * the way the phone would hand them on. Sound is switched off at the title.
 */
final class Game
{
    /**
     * Set by start(); the tests read and drive the game through this canvas.
     */
    static Util util;
    static DisplayAccess display;

    interface Condition
    {
        boolean holds() throws Exception;
    }

    static void start() throws Exception
    {
        // --usesystemclassloader loads the MIDlet in this class loader, so the tests share its
        // classes and statics and can cast the display to Util. The screen is 240 by 320.
        Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "jdev.CatMID"});
        waitFor("the canvas", 10000, new Condition()
        {
            public boolean holds()
            {
                return MIDletBridge.getMIDletAccess() != null && MIDletBridge.getMIDletAccess().getDisplayAccess() != null
                    && MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() instanceof Util;
            }
        });
        display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        util = (Util)display.getCurrent();
    }

    /**
     * Reads a field by reflection, including non-public ones; only fields declared on the owner's
     * own class are found, not inherited ones.
     */
    static Object get(Object owner, String name) throws Exception
    {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static int state() throws Exception
    {
        // The tests use 99 for the press-a-key title, 100 for the main menu, 101 for play and 3
        // for a text screen.
        return ((Number)get(util, "screenState")).intValue();
    }

    static void waitFor(String what, int millis, Condition condition) throws Exception
    {
        long end = System.currentTimeMillis() + millis;
        // The condition is checked before the deadline, so one that holds in time never fails;
        // afterwards the AssertionError names what was awaited.
        while (!condition.holds())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("waited in vain for " + what);
            }
            // Polls every 20 ms.
            Thread.sleep(20);
        }
    }

    static void waitForState(final int state, int millis) throws Exception
    {
        waitFor("screen state " + state, millis, new Condition()
        {
            public boolean holds() throws Exception
            {
                return state() == state;
            }
        });
    }

    static void hold(int key, int millis) throws Exception
    {
        display.keyPressed(key);
        Thread.sleep(millis);
        display.keyReleased(key);
        // The pause after the release keeps this key apart from the next one.
        Thread.sleep(300);
    }

    /**
     * A press and release between two polls: the game sees the key exactly once, also while a
     * release's cooldown would repeat a held key.
     */
    static void press(int key) throws Exception
    {
        display.keyPressed(key);
        display.keyReleased(key);
        Thread.sleep(300);
    }

    /**
     * From the start to the main menu: a key cuts the countdown short, the right soft key
     * answers the sound question with off, and a key leaves the press-a-key screen.
     */
    static void toMenu() throws Exception
    {
        start();
        Thread.sleep(500);
        press(-5);
        waitFor("the sound question", 10000, new Condition()
        {
            public boolean holds() throws Exception
            {
                return ((Boolean)get(util, "splashActive")).booleanValue();
            }
        });
        // the title polls without a pause: an instant press and release can fall between two
        // reads of one poll, so these keys are held a moment, as a finger does
        hold(-7, 100);
        waitForState(99, 5000);
        hold(-5, 100);
        waitForState(100, 5000);
    }

    static GameScreen level() throws Exception
    {
        return (GameScreen)get(util, "level");
    }

    /**
     * The main menu's entry 1 starts a new game; after the story it plays level 0.
     */
    static GameScreen newGame() throws Exception
    {
        toMenu();
        // One step down to entry 1, then fire.
        press(-2);
        press(-5);
        waitFor("level 0 in play", 30000, new Condition()
        {
            public boolean holds() throws Exception
            {
                // Also waits out the story text and the level load.
                return state() == 101 && !level().isDone() && !util.showText && level().mapData != null;
            }
        });
        return level();
    }

    /**
     * The first actor of a hotspot, or null.
     */
    static Sprite hotspot(int number) throws Exception
    {
        for (int i = 0; i < level().actors.size(); i++)
        {
            Sprite sprite = (Sprite)level().actors.elementAt(i);
            // Hotspots are the actors without frames; state[8] holds their number.
            if (sprite.frames == null && sprite.state[8] == number)
            {
                return sprite;
            }
        }
        return null;
    }

    static int levelNumber() throws Exception
    {
        // Bits 16-23 of vars[1]: for example, 0x00140000 gives 20.
        return level().vars[1] >> 16 & 0xFF;
    }

    /**
     * Moves the main menu's choice to the entry and takes it.
     */
    static void choose(int entry) throws Exception
    {
        while (((Number)get(util, "lastChoice")).intValue() != entry)
        {
            // -2 moves down and -1 moves up, one entry per press, until lastChoice equals the
            // entry.
            press(((Number)get(util, "lastChoice")).intValue() < entry ? -2 : -1);
        }
        press(-5);
    }

    /**
     * Opens the in-game menu with the left soft key and waits for it.
     */
    static void openGameMenu() throws Exception
    {
        press(-6);
        waitFor("the game menu", 5000, new Condition()
        {
            public boolean holds() throws Exception
            {
                return get(util, "dialogLines") != null;
            }
        });
    }

    static void gameMenu(int entry) throws Exception
    {
        openGameMenu();
        // Entry n is n presses down from the first.
        for (int i = 0; i < entry; i++)
        {
            press(-2);
        }
        press(-5);
    }

    /**
     * Takes the hero through a door of the data to a level, the way a door's script does, while
     * the game menu holds the game's thread, and waits until it plays there.
     */
    static void enter(final int levelNumber, int column, int dir) throws Exception
    {
        openGameMenu();
        // Only the level, column and direction vary; the portal's other fields stay fixed.
        level().enterLevel(new int[] {DataBuilder.portal(4, 0, levelNumber, column, 13, dir)}, 0);
        // The right soft key closes the menu, so the game's thread goes on and runs the change.
        press(-7);
        waitForLevel(levelNumber, 10000);
        // A short settle after the level plays, before the test's first key.
        Thread.sleep(300);
    }

    /**
     * Waits until the level plays: its number is set, the change is over and it takes keys.
     */
    static void waitForLevel(final int levelNumber, int millis) throws Exception
    {
        waitFor("level " + levelNumber, millis, new Condition()
        {
            public boolean holds() throws Exception
            {
                // All three conditions must hold in the same poll; transition is read by
                // reflection.
                return levelNumber() == levelNumber && !((Boolean)get(level(), "transition")).booleanValue() && !level().isDone();
            }
        });
    }

    static String closeMessage() throws Exception
    {
        return closeMessage(-5);
    }

    /**
     * Waits for a message box, answers it with the key once its loop takes keys, and waits until
     * it is gone.
     */
    static String closeMessage(int key) throws Exception
    {
        waitFor("a message", 5000, new Condition()
        {
            public boolean holds() throws Exception
            {
                return get(util, "menuItems") != null;
            }
        });
        // Kept so this box can be told apart from any later one.
        final Object shown = get(util, "menuItems");
        Thread.sleep(200);
        press(key);
        // a dialogue line is revealed before the box takes keys
        waitFor("the message to close", 5000, new Condition()
        {
            public boolean holds() throws Exception
            {
                // Compared by identity: a new box with another array also counts as this one
                // closed.
                return get(util, "menuItems") != shown;
            }
        });
        return ((String[])shown)[0];
    }

    /**
     * The title's press-a-key screen, or the menu where a key held since has already passed it.
     */
    static void waitForTitle(int millis) throws Exception
    {
        waitFor("the title", millis, new Condition()
        {
            public boolean holds() throws Exception
            {
                return state() == 99 || state() == 100;
            }
        });
    }

    /**
     * Waits for an ending's text screen and returns its first line.
     */
    static String endText(final GameScreen level, String what, int millis) throws Exception
    {
        waitFor(what, millis, new Condition()
        {
            public boolean holds()
            {
                // lines can lag behind showEndText, so both are awaited.
                return level.showEndText && util.lines != null;
            }
        });
        return util.lines[0];
    }

    /**
     * A look at the touched hotspot: '5' brings the cursor out, and once it is armed '5' again.
     */
    static void look(final GameScreen level) throws Exception
    {
        // 53 is '5'.
        press(53);
        waitFor("the cursor on the hotspot", 5000, new Condition()
        {
            public boolean holds() throws Exception
            {
                return level.armed;
            }
        });
        // A pause so the second '5' is not taken together with the first.
        Thread.sleep(200);
        press(53);
    }

    /**
     * The first actor of a kind (flags bits 4-9), or null.
     */
    static Sprite actor(GameScreen level, int kind)
    {
        for (int i = 0; i < level.actors.size(); i++)
        {
            Sprite sprite = (Sprite)level.actors.elementAt(i);
            // For example, flags 0x35 gives 0x35 >> 4 = 3, masked with 63 to kind 3.
            if ((sprite.flags >> 4 & 63) == kind)
            {
                return sprite;
            }
        }
        return null;
    }
}
