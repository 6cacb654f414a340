/*
 * Boots the game headless in MicroEmulator at 240 by 320 and waits until a screen is current. It
 * then drives the game with key events and reads its private fields to follow the sound: the
 * splash, sound enabled on the title with its track playing, music switched off and back on from
 * the menu, and the effect player once a level starts.
 */
package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Sound needs MicroEmulator's own MIDlet class loader, so this test reaches the game's classes
 * only by reflection.
 */
public class SoundTest
{
    private DisplayAccess display;
    private Object util;

    private Object get(String name) throws Exception
    {
        // getDeclaredField looks only on util's own class, so it reaches private fields but not
        // inherited ones.
        Class owner = util.getClass();
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(util);
    }

    private int number(String name) throws Exception
    {
        // Numeric fields come back boxed, and intValue reads an int, short or byte alike.
        return ((Number)get(name)).intValue();
    }

    private void waitFor(String name, int value) throws Exception
    {
        // Polls every 20 ms for up to 30 seconds, then fails naming the field and the value it
        // waited for.
        long end = System.currentTimeMillis() + 30000;
        while (number(name) != value)
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError(name + " never became " + value);
            }
            Thread.sleep(20);
        }
    }

    private void press(int key) throws Exception
    {
        display.keyPressed(key);
        display.keyReleased(key);
        // The pause gives the game time to act on the key before the next step reads its state.
        Thread.sleep(300);
    }

    private boolean playing(int track) throws Exception
    {
        Player[] players = (Player[])get("players");
        // A track counts as playing only while its Player is in the STARTED state.
        return players[track].getState() == Player.STARTED;
    }

    @Test
    public void titleAndMenuSwitchTheMusicAndLevelsPlayEffects() throws Exception
    {
        Headless.main(new String[] {"--resizableDevice", "240", "320", "jdev.CatMID"});
        while (MIDletBridge.getMIDletAccess() == null || MIDletBridge.getMIDletAccess().getDisplayAccess() == null
            || MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() == null)
        {
            Thread.sleep(20);
        }
        display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        util = display.getCurrent();
        assertFalse("the game runs in the MIDlet class loader", util.getClass() == Util.class);
        Thread.sleep(500);
        press(-5);
        while (!((Boolean)get("splashActive")).booleanValue())
        {
            Thread.sleep(20);
        }
        // held a moment: the title polls without a pause
        display.keyPressed(-6);
        Thread.sleep(100);
        display.keyReleased(-6);
        waitFor("screenState", 99);
        assertTrue(((Boolean)get("soundEnabled")).booleanValue());
        assertTrue("the title music", playing(1));
        press(-5);
        waitFor("screenState", 100);

        press(-2);
        press(-2);
        press(-5);
        assertFalse(((Boolean)get("musicOn")).booleanValue());
        assertFalse(playing(1));
        // Two moves down from the first entry leave the choice at 2.
        assertEquals(2, number("lastChoice"));
        press(-5);
        assertTrue(((Boolean)get("musicOn")).booleanValue());
        assertTrue("the menu music", playing(0));

        press(-1);
        press(-5);
        waitFor("screenState", 101);
        waitFor("currentPlayer", 6);
    }
}
