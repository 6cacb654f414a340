package jdev;

import java.util.Vector;

/**
 * The player's sprite. items holds 14 slots of item values (0 empty, value v names itemNames[v-1]),
 * and imageId the item icons, animation 4, where frame v-1 is item v.
 */
public class Hero extends Sprite
{
    boolean alerted;
    boolean canUse;
    boolean blocked;
    boolean busy;
    boolean restart;
    boolean moved;
    boolean reached;
    boolean turned;
    boolean changed;
    int[] items = new int[14];
    Vector imageId = new Vector();
    int flash;

    public Hero(GameScreen game)
    {
        super(game, 0, 0);
        // Fills imageId with animation 4, the item icons.
        game.util.loadAnimation(4, imageId, true);
    }

    /**
     * A new game starts with empty hands and no chase.
     */
    final void reset()
    {
        for (int i = 0; i < items.length; i++)
        {
            items[i] = 0;
        }

        alerted = false;
        canUse = false;
        reached = false;
        moving = false;
    }

    /**
     * Item is item & 63. A value above 63 also gives it, into the first empty slot, when it is not
     * held yet; the result still tells whether it was held before.
     */
    final boolean hasItem(int item)
    {
        int id = item & 63;

        // An id of 0 matches an empty slot, so hasItem(0) or hasItem(64) is true while any slot is
        // empty.
        for (int i = 0; i < items.length; i++)
        {
            if (items[i] == id)
            {
                return true;
            }
        }

        // With all 14 slots full nothing is given, and the result stays false.
        if (item > 63)
        {
            for (int i = 0; i < items.length; i++)
            {
                if (items[i] == 0)
                {
                    items[i] = id;
                    break;
                }
            }
        }

        return false;
    }

    /**
     * Left and right walk, '5' or fire brings the cursor out, '#' brings it out on the first item.
     * The cursor comes out unarmed, so the key that brings it does not act on it too. While the
     * cursor is out, or the hero is busy with another action, the hero takes no keys.
     */
    void handleKey(int key, boolean advanced)
    {
        if (game.placing)
        {
            super.handleKey(key, advanced);
            return;
        }

        // Actions above 1 in state[10] lock out keys. Action 0 and the walk, action 1, still take
        // them.
        if (state[10] > 1)
        {
            return;
        }

        switch (key)
        {
            case -3:
            case 52:
                // setState is called only when the direction or action changes, so a held key does
                // not call it again. Keys -3 and '4' (52) set direction 3, left.
                if (state[9] != 3 || state[10] != 1)
                {
                    setState(3, 1);
                }

                moved = true;
                break;

            case -4:
            case 54:
                if (state[9] != 1 || state[10] != 1)
                {
                    setState(1, 1);
                }

                moved = true;
                break;

            case -5:
            case 53:
                game.placing = true;
                game.armed = false;
                break;

            case 35:
                // With slot 1 empty, '#' does nothing. selectedSlot counts from 1, and mode takes
                // that slot's item value.
                if (items[0] != 0)
                {
                    game.placing = true;
                    game.armed = false;
                    game.selectedSlot = 1;
                    game.mode = items[0];
                    canUse = false;
                }

                break;

            case 0:
                super.handleKey(key, advanced);
                break;

            default:
                break;
        }
    }
}
