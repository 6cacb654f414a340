/*
 * Models one actor on the tile map: a pixel position plus packed byte state, stepped animation,
 * movement checked against other sprites through GameScreen, and numbered events handed to
 * game.runScript. tick drives behaviour: a non-negative event runs a script, a negative one
 * advances the frame and then runs per-kind logic, with kind 0 walking and steering the camera via
 * followHero, kind 1 acting as a placement cursor fed by handleKey, and kinds 2, 3 and 4 running
 * think. Kinds coordinate through shared GameScreen fields such as placing, armed, confirmed,
 * pending and hero.reached. setup must run first; setState then derives the animation index from
 * direction and action.
 */
package jdev;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Map object driven by GameScreen. pos holds pixel x, y and a countdown. state holds the current
 * cell (0,1), the home cell (2,3), the timers (4,5), the frame (6), the animation (7), the code
 * index (8), the direction (9) and the action (10). Bits of flags: the frame delay is in 0..3, the
 * kind in 4..9, the speed in 10..15, the half width in 16..23 and the half height in 24..31.
 */
public class Sprite
{
    /**
     * Owning screen; map queries, scripts, the hero and every flag shared between sprites are
     * reached through it.
     */
    protected GameScreen game;
    /**
     * Taken from game.util once in the constructor and used for repaint, sleep and the option,
     * credit, countdown and ending screens.
     */
    private Util utils;
    /**
     * Result of the last updateVisible; a change in it is what triggers script events 5 and 12.
     */
    protected boolean visible;
    /**
     * Read only by think for kind 4 while game.exitRequested is set: the sprite then just walks
     * down to y 184 and stands facing left, ignoring where the hero is.
     */
    boolean locked;
    /**
     * For kind 0 it shortens the frame delay from 2 to 1, raises the walking speed from 2 to 4
     * pixels and turns off footstep sounds.
     */
    boolean fast;
    /**
     * Direction that kind 0 resumes walking in, while moving, whenever its action is not 1, 4 or
     * 6.
     */
    byte pendingDir;
    /**
     * Set while kind 0 walks on its own; tick skips handleKey while it is true. It is cleared when
     * the sprite faces down (0) at pixel y 184, and the sprite then stands facing right.
     */
    boolean moving;
    /**
     * -1 means no pending turn. Holding 0 or 2, it turns a moving kind 0 back to that vertical
     * direction once its column state[0] equals game.target[0] / 16, for example column 5 for a
     * target x from 80 to 95.
     */
    byte lastDir = -1;
    /**
     * Fallback script that tick runs when the code index state[8] is not positive, passed with
     * slot 1 and message set 0.
     */
    static int[] codes = {273678753, 689963808, -1991245422};
    protected byte[] state;
    protected short[] pos;
    /**
     * Animations indexed by state[7]. Null marks a static map object: it has no animation, its
     * visibility is judged by cell range and it collides with a box sized from the map cells.
     */
    protected int[][] frames;
    /**
     * Optional frame group drawn by drawImage; setup and every setState clear it.
     */
    protected int[] image;
    protected int flags;
    /**
     * Kind 2 only: makes think turn the sprite away from the hero and walk at speed 5 until it
     * leaves the screen, where the flag is cleared again.
     */
    boolean stunned;

    /**
     * Orders sprites for drawing. For layer 2 and above it sorts by row, and within a row by
     * falling column: cell (3, 2) gives 2 * 100 + 100 - 3 = 297 and cell (4, 2) gives 296. Lower
     * layers sort by pixel y.
     */
    final int getSortKey(int layer)
    {
        return layer >= 2 ? state[1] * 100 + 100 - state[0] : pos[1];
    }

    /**
     * Runs once for each hero move, because the moved flag is cleared first. In placing mode it
     * shifts camY by 6 and keeps the view centred at x 120. Otherwise, unless the hero faces up or
     * down, it starts an edge scroll and advances it 4 pixels at a time.
     */
    final void followHero()
    {
        // The method does nothing unless the hero moved, which ties both the camera shift and any
        // edge scroll to hero steps, so a scroll pauses while the hero stands.
        if (game.hero.moved)
        {
            game.hero.moved = false;
            // view[6] is the map-to-screen x offset, as everywhere in this class, so this is the
            // hero's x on the 240-pixel-wide screen.
            int heroScreenX = game.hero.pos[0] + game.view[6];

            if (game.placing)
            {
                // While placing, hero directions up (2) and down (0) shift camY by 6 pixels per
                // step; sideways steps leave the camera alone.
                if (game.hero.state[9] == 2)
                {
                    game.camY -= 6;
                    game.centerOn(120 - game.view[6], game.camY, false, false);
                }
                else if (game.hero.state[9] == 0)
                {
                    game.camY += 6;
                    game.centerOn(120 - game.view[6], game.camY, false, false);
                }
            }
            else if (game.hero.state[9] != 2 && game.hero.state[9] != 0)
            {
                // The scroll start is chosen by this sprite's own direction and position, not the
                // hero's: facing right (1) with the hero past screen x 180, or facing left (3)
                // with the hero at or left of screen x 68.
                if (this.state[9] == 1)
                {
                    if (!game.scrolling && heroScreenX > 180)
                    {
                        game.scrolling = true;
                        // The scroll starts 60 pixels left of this sprite and then moves 4 pixels
                        // per step until the hero is back under screen x 92. Example: pos[0] 300
                        // gives scrollX 240, raised to 244 in this same call, then 248 on the next
                        // step.
                        game.scrollX = pos[0] - 60;
                        game.scrollLeft = true;
                    }
                }
                else if (this.state[9] == 3)
                {
                    if (!game.scrolling && heroScreenX <= 68)
                    {
                        game.scrolling = true;
                        // Mirror case: start 52 pixels to the right and move 4 pixels left per
                        // step until the hero is past screen x 148.
                        game.scrollX = pos[0] + 60 - 8;
                        game.scrollLeft = false;
                    }
                }

                // A started scroll keeps running on later sideways hero steps, even when the start
                // tests above no longer match.
                if (game.scrolling)
                {
                    if (game.scrollLeft)
                    {
                        if (heroScreenX < 92)
                        {
                            game.scrolling = false;
                            // scrollX is zeroed when a scroll finishes, so no stale target carries
                            // into the next scroll.
                            game.scrollX = 0;
                        }
                        else
                        {
                            game.scrollX += 4;
                            game.centerOn(game.scrollX, pos[1], false, false);
                        }
                    }
                    else if (heroScreenX > 148)
                    {
                        game.scrolling = false;
                        game.scrollX = 0;
                    }
                    else
                    {
                        game.scrollX -= 4;
                        game.centerOn(game.scrollX, pos[1], false, false);
                    }
                }
            }
        }
    }

    /**
     * pos needs at least 3 slots, since pos[2] is the event countdown, and state at least 12,
     * since setup writes state[11]; non-positive counts fall back to exactly these sizes.
     */
    public Sprite(GameScreen game, int posCount, int stateCount)
    {
        this.game = game;
        utils = game.util;

        if (posCount <= 0)
        {
            posCount = 3;
        }

        if (stateCount <= 0)
        {
            stateCount = 12;
        }

        pos = new short[posCount];
        state = new byte[stateCount];
        // -1 marks no animation selected: draw skips the sprite and isHidden reports it hidden
        // until setState chooses one.
        state[7] = -1;
    }

    /**
     * Per-tick AI for kinds 2, 4 and 3. It does nothing without frames, and nothing while an item
     * slot is selected (game.selectedSlot).
     */
    private void think(int kind, boolean animDone)
    {
        if (frames == null)
        {
            return;
        }

        // All of this AI pauses while an item slot is selected, so these sprites freeze during
        // item use.
        if (game.selectedSlot != 0)
        {
            return;
        }

        if (kind == 2)
        {
            System.out.println();
            int partnerIndex = 0;
            int partnerFound = 0;
            short partnerX = 0;
            short heroX = game.hero.pos[0];
            short heroY = game.hero.pos[1];
            System.out.println("nShortData[0] " + pos[0]);

            // The approach logic runs only while the sprite is not stunned, the hero has not been
            // reached, the hero's action is neither 4 nor 6 and the hero is not facing up.
            if (!stunned && !game.hero.reached && game.hero.state[10] != 4 && game.hero.state[10] != 6 && game.hero.state[9] != 2)
            {
                // Outside a 35-pixel band the sprite turns towards the hero, keeping its action.
                // Inside the band, with the hero on the ground line y 184, it takes action 2, or
                // idle 0 if the hero is in action 5. Example: hero x 100 and own x 60 give 65 >
                // 60, so it faces right; own x 70 lies in the band.
                if (heroX - 35 > pos[0] && state[9] != 1)
                {
                    setState(1, state[10]);
                }
                else if (heroX + 35 < pos[0] && state[9] != 3)
                {
                    setState(3, state[10]);
                }
                else if (heroX > pos[0] && heroX - 35 < pos[0] && state[10] != 2 && heroY == 184)
                {
                    if (game.hero.state[10] != 5)
                    {
                        setState(state[9], 2);
                    }
                    else
                    {
                        setState(state[9], 0);
                    }
                }
                else if (heroX < pos[0] && heroX + 35 > pos[0] && state[10] != 2 && heroY == 184)
                {
                    if (game.hero.state[10] != 5)
                    {
                        setState(state[9], 2);
                    }
                    else
                    {
                        setState(state[9], 0);
                    }
                }

                // look for the first sprite of kind 3
                for (int i = 0; i < game.actors.size(); ++i)
                {
                    int otherKind = ((Sprite)game.actors.elementAt(i)).flags >> 4 & 63;

                    if (otherKind == 3)
                    {
                        partnerX = ((Sprite)game.actors.elementAt(i)).pos[0];
                        partnerFound = 1;
                        partnerIndex = i;
                        break;
                    }
                }

                // A kind 3 sprite within 35 pixels also triggers action 2, unless that sprite is
                // already in action 3 or 4.
                if (partnerFound != 0)
                {
                    if (partnerX > pos[0] && partnerX - 35 < pos[0] && state[10] != 2)
                    {
                        if (((Sprite)game.actors.elementAt(partnerIndex)).state[10] != 4 && ((Sprite)game.actors.elementAt(partnerIndex)).state[10] != 3)
                        {
                            setState(state[9], 2);
                        }
                    }
                    else if (partnerX < pos[0] && partnerX + 35 > pos[0] && state[10] != 2 && (((Sprite)game.actors.elementAt(partnerIndex)).state[10] != 4 && ((Sprite)game.actors.elementAt(partnerIndex)).state[10] != 3))
                    {
                        setState(state[9], 2);
                    }
                }
            }
            else if (!game.hero.reached)
            {
                // Reached when stunned, or when the hero is in action 4 or 6 or faces up: the
                // sprite walks away from the hero, left when the hero is to its right.
                if (heroX > pos[0] && state[9] != 3)
                {
                    setState(3, 1);
                }
                else if (heroX < pos[0] && state[9] != 1)
                {
                    setState(1, 1);
                }

                // The sprite has left the 240-pixel screen. This flags removePending on the game and
                // ends the stunned state.
                if (pos[0] + game.view[6] > 240 || pos[0] + game.view[6] < 0)
                {
                    game.removePending = true;
                    stunned = false;
                }
            }
            else if (game.hero.reached && state[10] != 3 && state[10] != 4)
            {
                // Once the hero has been reached, action 3 is entered; the guard stops it
                // restarting every tick.
                setState(state[9], 3);
            }

            // Action 0 never lasts here: it turns straight into walking right.
            switch (state[10])
            {
                case 0:
                    setState(1, 1);
                    break;

                case 1:
                    if (frames == null)
                    {
                        return;
                    }

                    // Walking: speed comes from bits 10..15 of flags, overridden to 5 while
                    // stunned, and projectDir turns it into the next pixel position along the
                    // current direction.
                    int speed = flags >> 10 & 63;

                    if (stunned)
                    {
                        speed = 5;
                    }

                    short[] next = game.projectDir(pos[0], pos[1], speed, state[9]);
                    short nextX = next[0];
                    short nextY = next[1];
                    // spriteAt looks for another sprite overlapping a box of this sprite's half
                    // width and half height at the next point, passing this sprite so it is left
                    // out.
                    Sprite blocker = game.spriteAt(nextX, nextY, flags >> 16 & 255, flags >> 24 & 255, this, true);

                    if (blocker != null && blocker != this)
                    {
                        byte[] dirs = new byte[] {0, 0, 0, 0};
                        chooseDirection(dirs, game.hero.pos[0], game.hero.pos[1]);

                        // A blocker without frames is a static map object and does not stop the
                        // move; an animated blocker keeps the sprite in place for this tick.
                        if (blocker.frames == null)
                        {
                            blocker = null;
                        }
                    }

                    if (blocker == null)
                    {
                        pos[0] = nextX;
                        pos[1] = nextY;
                        // After a move the cell in state[0..1] is recomputed, because
                        // collidesWith, getSortKey and chooseDirection read the cell rather than
                        // the pixels.
                        next = game.screenToGrid(pos[0], pos[1], null, true);
                        state[0] = (byte)next[0];
                        state[1] = (byte)next[1];
                    }

                    // Bit 2 of game.flags is set whether or not the move happened.
                    game.flags |= 2;
                    break;

                case 2:
                    // In action 2 the hero is marked reached when within 35 pixels on the ground
                    // line, which the other kinds' think and the hero's tick then react to.
                    if (!game.hero.reached && (heroX > pos[0] && heroX - 35 < pos[0] || heroX < pos[0] && heroX + 35 > pos[0]) && heroY == 184)
                    {
                        game.hero.reached = true;
                    }

                    // game.pending is raised for a kind 3 sprite within 35 pixels, with
                    // pendingLeft true when it lies to the right; kind 3's think reads and clears
                    // it, turning to face left in that case.
                    if (!game.pending)
                    {
                        if (partnerX > pos[0] && partnerX - 35 < pos[0])
                        {
                            game.pending = true;
                            game.pendingLeft = true;
                        }
                        else if (partnerX < pos[0] && partnerX + 35 > pos[0])
                        {
                            game.pending = true;
                            game.pendingLeft = false;
                        }
                    }

                    // When the action 2 animation wraps, the sprite goes back to walking in the
                    // same direction.
                    if (animDone)
                    {
                        setState(state[9], 1);
                    }

                    break;

                case 3:
                    // After action 3 finishes, the sprite faces down in action 4 and the hero is
                    // set walking up.
                    if (animDone)
                    {
                        setState(0, 4);
                        game.hero.setState(2, 1);
                    }

                    break;
            }
        }
        else if (kind == 4)
        {
            short heroX = game.hero.pos[0];
            short heroY = game.hero.pos[1];

            // Kind 4 reacts to the hero only once game.exitRequested is set; otherwise it just
            // carries on with its current action below.
            if (game.exitRequested)
            {
                if (!locked)
                {
                    // Above the ground line y 184 it walks down in action 2; on or below it, it
                    // turns left. Within 35 pixels of the hero it then takes action 3, or action 2
                    // when the hero is in action 5.
                    if (pos[1] < 184 && state[10] != 2)
                    {
                        setState(0, 2);
                    }

                    if (pos[1] >= 184 && state[9] != 3)
                    {
                        setState(3, 2);
                    }

                    if (heroX > pos[0] && heroX - 35 < pos[0] && state[10] != 3)
                    {
                        if (game.hero.state[10] != 5)
                        {
                            setState(state[9], 3);
                        }
                        else
                        {
                            setState(state[9], 2);
                        }
                    }
                    else if (heroX < pos[0] && heroX + 35 > pos[0] && state[10] != 3)
                    {
                        if (game.hero.state[10] != 5)
                        {
                            setState(state[9], 3);
                        }
                        else
                        {
                            setState(state[9], 2);
                        }
                    }
                }
                else
                {
                    // Locked: walk down to the ground line, and once there facing left in action
                    // 2, stand still in action 0.
                    if (pos[1] < 184 && state[10] != 2)
                    {
                        setState(0, 2);
                    }

                    if (pos[1] >= 184 && state[9] == 3 && state[10] == 2)
                    {
                        setState(3, 0);
                    }
                }
            }

            switch (state[10])
            {
                case 2:
                    // Action 2 is the walking action for this kind; facing down sets hero.turned,
                    // any other direction clears it.
                    if (state[9] == 0)
                    {
                        game.hero.turned = true;
                    }
                    else
                    {
                        game.hero.turned = false;
                    }

                    // The step and blocker rules are the same as in kind 2's walk, without the
                    // stun speed.
                    if (frames == null)
                    {
                        return;
                    }

                    int speed = flags >> 10 & 63;
                    short[] next = game.projectDir(pos[0], pos[1], speed, state[9]);
                    short nextX = next[0];
                    short nextY = next[1];
                    Sprite blocker = game.spriteAt(nextX, nextY, flags >> 16 & 255, flags >> 24 & 255, this, true);

                    if (blocker != null && blocker != this)
                    {
                        byte[] dirs = new byte[] {0, 0, 0, 0};
                        chooseDirection(dirs, game.hero.pos[0], game.hero.pos[1]);

                        if (blocker.frames == null)
                        {
                            blocker = null;
                        }
                    }

                    if (blocker == null)
                    {
                        pos[0] = nextX;
                        pos[1] = nextY;
                        next = game.screenToGrid(pos[0], pos[1], null, true);
                        state[0] = (byte)next[0];
                        state[1] = (byte)next[1];
                    }

                    game.flags |= 2;
                    break;

                case 3:
                    // Action 3 marks the hero reached when within 35 pixels on the ground line,
                    // then drops back to action 1 when the animation wraps.
                    if (!game.hero.reached && (heroX > pos[0] && heroX - 35 < pos[0] || heroX < pos[0] && heroX + 35 > pos[0]) && heroY == 184)
                    {
                        game.hero.reached = true;
                    }

                    if (animDone)
                    {
                        setState(state[9], 1);
                    }

                default:
                    break;
            }
        }
        else if (kind == 3)
        {
            // Consumes the signal set by a kind 2 sprite: faces left (3) when pendingLeft is set,
            // else right (1), and starts action 3. Clearing pending makes each signal act once.
            if (game.pending)
            {
                if (game.pendingLeft)
                {
                    setState(3, 3);
                }
                else
                {
                    setState(1, 3);
                }

                game.pending = false;
            }

            switch (state[10])
            {
                case 2:
                    if (frames == null)
                    {
                        return;
                    }

                    int speed = flags >> 10 & 63;
                    System.out.println(speed);
                    short[] next = game.projectDir(pos[0], pos[1], speed, state[9]);
                    short nextX = next[0];
                    short nextY = next[1];
                    Sprite blocker = game.spriteAt(nextX, nextY, flags >> 16 & 255, flags >> 24 & 255, this, true);

                    if (blocker != null && blocker != this)
                    {
                        byte[] dirs = new byte[] {0, 0, 0, 0};
                        chooseDirection(dirs, game.hero.pos[0], game.hero.pos[1]);

                        if (blocker.frames == null)
                        {
                            blocker = null;
                        }
                    }

                    if (blocker == null)
                    {
                        pos[0] = nextX;
                        pos[1] = nextY;
                        next = game.screenToGrid(pos[0], pos[1], null, true);
                        state[0] = (byte)next[0];
                        state[1] = (byte)next[1];
                    }

                    game.flags |= 2;
                    break;

                case 3:
                    // Sound 9 starts on frame 2 of action 3, and action 4 follows when the
                    // animation wraps.
                    if (state[6] == 2)
                    {
                        Util.playSound(9, 1);
                    }

                    if (animDone)
                    {
                        setState(state[9], 4);
                    }

                    break;
                default:break;
            }
        }
    }

    /**
     * Sets timer state[5] to value, and only when that is non-positive after the byte cast falls
     * back to base, adding game.randomInt(5) - 1 when spread is not 0 and then adding spread
     * itself when it is at least 1. Example: value 0, base 10, spread 3 gives 10 + randomInt(5) -
     * 1 + 3. A value of 200 becomes -56 as a byte and so also takes the fallback; a negative
     * spread adds only the random jitter.
     */
    final void setTimer(int value, int spread, int base)
    {
        state[5] = (byte)value;

        if (state[5] <= 0)
        {
            state[5] = (byte)base;

            if (spread != 0)
            {
                state[5] = (byte)(state[5] + game.randomInt(5) - 1);
            }

            if (spread < 1)
            {
                return;
            }

            state[5] = (byte)(state[5] + spread);
        }
    }

    // fills dirs with directions ordered by preference towards the target
    final void chooseDirection(byte[] dirs, int targetX, int targetY)
    {
        // The offset to the target is stretched tenfold from this sprite's pixel position, so the
        // target's cell lies well away even when the target is only a few pixels off: pos (100,
        // 50) and target (104, 50) become (140, 50).
        targetX = (targetX - pos[0]) * 10 + pos[0];
        targetY = (targetY - pos[1]) * 10 + pos[1];
        short[] cell = game.screenToGrid(targetX, targetY, null, true);
        // The differences are taken against the stored cell state[0..1], so they are only right
        // while that cell is current.
        int dx = cell[0] - state[0];
        int dy = cell[1] - state[1];

        // The larger axis goes first and its opposite last; the other axis fills the middle. Ties
        // favour the horizontal axis, and zero differences favour left (3) or up (2): dx 0, dy 0
        // yields 3, 2, 0, 1. Example: dx 2, dy -5 yields 2, 1, 3, 0.
        if (Math.abs(dy) > Math.abs(dx))
        {
            if (dy > 0)
            {
                dirs[0] = 0;
                dirs[3] = 2;
            }
            else
            {
                dirs[0] = 2;
                dirs[3] = 0;
            }

            if (dx > 0)
            {
                dirs[1] = 1;
                dirs[2] = 3;
            }
            else
            {
                dirs[1] = 3;
                dirs[2] = 1;
            }
        }
        else
        {
            if (dx > 0)
            {
                dirs[0] = 1;
                dirs[3] = 3;
            }
            else
            {
                dirs[0] = 3;
                dirs[3] = 1;
            }

            if (dy > 0)
            {
                dirs[1] = 0;
                dirs[2] = 2;
            }
            else
            {
                dirs[1] = 2;
                dirs[2] = 0;
            }
        }
    }

    final boolean updateVisible(short[] viewRect)
    {
        // Static objects are always tested; animated sprites with no animation selected count as
        // not visible.
        boolean nowVisible = state[7] >= 0 || frames == null;

        if (nowVisible)
        {
            if (frames == null)
            {
                // Static objects are visible while their cell lies in the view's cell range in
                // view[2..5], widened by one cell on each side: for view[2] 4 and view[4] 19,
                // columns 3 to 19 pass.
                nowVisible = state[0] >= game.view[2] - 1 && state[0] < game.view[4] + 1 && state[1] >= game.view[3] - 1 && state[1] < game.view[5] + 1;
            }
            else
            {
                short[] bounds = new short[] {0, 0, 0, 0};
                int screenX = pos[0] + game.view[6];
                int screenY = pos[1] + game.view[7];
                // Animated sprites use the on-screen bounds of their current frame, clamped to the
                // last frame of the animation, and test them against viewRect.
                int[] animation = frames[state[7]];
                int frame = Math.min(state[6], animation.length - 1);
                game.util.collectBounds(screenX, screenY, animation[frame], bounds, -1);
                nowVisible = Util.intersects(viewRect, bounds);
            }
        }

        // Only a change is acted on. Sprites whose animation index is above 0 get script event 5
        // on appearing and 12 on disappearing; index 0 gets no event.
        if (visible != nowVisible)
        {
            if (state[7] > 0)
            {
                if (nowVisible)
                {
                    tick(5, 0, false);
                }
                else
                {
                    tick(12, 0, false);
                }
            }

            // Bit 4 of game.flags records the change for every sprite, whatever its animation
            // index.
            game.flags |= 4;
            visible = nowVisible;
        }

        return nowVisible;
    }

    /**
     * Reports a sprite as hidden when it has no animation or is in action 3, and, when checkKind
     * is true, when its kind is 6 or more. collidesWith calls it with false, so there only the
     * first two tests count.
     */
    final boolean isHidden(boolean checkKind)
    {
        if (state[7] < 0)
        {
            return true;
        }
        else if (state[10] == 3)
        {
            return true;
        }

        int kind;

        if (checkKind)
        {
            kind = flags >> 4 & 63;

            if (kind >= 6)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Draws the optional image group at the sprite's screen position, with the current frame
     * clamped to the group length: frame 5 with 3 entries draws entry 2.
     */
    final void drawImage(Graphics g, short[] clip)
    {
        if (image != null)
        {
            game.util.drawSpriteGroup(g, image, pos[0] + game.view[6], pos[1] + game.view[7], Math.min(state[6], image.length - 1), -1, clip);
        }
    }

    /**
     * Draws the selected animation at the screen position from view[6] and view[7], clamping the
     * frame index like drawImage; sprites with no animation selected are skipped.
     */
    final void draw(Graphics g, short[] clip)
    {
        if (state[7] >= 0)
        {
            int screenX = pos[0] + game.view[6];
            int screenY = pos[1] + game.view[7];

            game.util.drawSpriteGroup(g, frames[state[7]], screenX, screenY, Math.min(state[6], frames[state[7]].length - 1), -1, clip);
        }
    }

    /**
     * Places the sprite at a home cell, which also becomes its current cell, and derives the pixel
     * position from it through gridToScreen. frames, flags and state[11] are written only when
     * frames is given. The animation stays unselected (-1) and the pos[2] countdown is cleared, so
     * setState is needed before the sprite is drawn.
     */
    final void setup(int cellX, int cellY, int[][] frames, int flags, int codeIndex)
    {
        state[0] = state[2] = (byte)cellX;
        state[1] = state[3] = (byte)cellY;
        visible = false;
        image = null;
        game.gridToScreen(state[2], state[3], pos);
        state[8] = (byte)codeIndex;
        state[7] = -1;

        if (frames != null)
        {
            this.flags = flags;
            this.frames = frames;
            state[11] = 2;
        }

        pos[2] = 0;
    }

    // state[9] is the direction, state[10] the action; state[7] selects the animation
    final void setState(int dir, int action)
    {
        // Any direction above 3 is replaced by one from game.randomInt(4).
        if (dir > 3)
        {
            dir = game.randomInt(4);
        }

        state[9] = (byte)dir;
        state[10] = (byte)action;
        // Each call drops the image and, for animated sprites, restarts the frame at 0, even when
        // direction and action are unchanged.
        image = null;

        if (frames == null)
        {
            state[7] = -1;
        }
        else
        {
            state[6] = 0;
            // Four animations per action, one per direction: action 2 facing left (3) selects
            // frames[11]. frames must therefore hold action * 4 + 4 entries for the highest action
            // used.
            state[7] = (byte)(state[10] * 4 + state[9]);
        }
    }

    /**
     * Restores what save writes, in the same order: the pos array through Util.readArray with 2,
     * then the raw state bytes into the existing array.
     */
    final void load(DataInputStream stream) throws Exception
    {
        pos = (short[])Util.readArray(stream, 0, 2);
        stream.read(state);
    }

    /**
     * Tests this sprite's box against rect. Kind 1 never collides, animated sprites that
     * isHidden(false) reports hidden never collide, and static objects use half the map cell size
     * plus 2: with 16 by 16 cells that is 10 each way.
     */
    final boolean collidesWith(short[] rect)
    {
        int kind = flags >> 4 & 63;

        if (kind == 1)
        {
            return false;
        }

        int halfWidth = flags >> 16 & 255;
        int halfHeight = flags >> 24 & 255;

        if (frames == null)
        {
            halfWidth = (game.mapInfo[10] >> 1) + 2;
            halfHeight = (game.mapInfo[11] >> 1) + 2;
        }
        else if (isHidden(false))
        {
            return false;
        }

        // The box centre comes from screenToGrid with its last argument false, unlike the true
        // used when cells are stored.
        short[] center = game.screenToGrid(pos[0], pos[1], null, false);
        short[] box = new short[] {(short)(center[0] - halfWidth), (short)(center[1] - halfHeight), (short)(center[0] + halfWidth), (short)(center[1] + halfHeight)};
        return Util.intersects(rect, box);
    }

    /**
     * Handles both script events and the per-tick update. A non-negative event returns the
     * script's result, and a true result makes callers stop: a kind 0 walker that bumps into a
     * sprite whose event 4 script returns true gives up its move and returns true. A negative
     * event advances the animation, serves ending screens, runs the kind's logic and input, and
     * counts down pos[2].
     */
    final boolean tick(int event, int key, boolean logicTick)
    {
        // bits 4..9 of flags hold the sprite kind
        int kind = flags >> 4 & 63;

        // Animated sprites of kind 0 or below never run scripts; static objects run theirs
        // whatever their kind bits hold.
        if (event >= 0)
        {
            if (kind <= 0 && frames != null)
            {
                return false;
            }

            // A positive code index selects the script and message set at that index.
            if (state[8] > 0)
            {
                return game.runScript(game.scripts[state[8]], event, game.slotByte(-1, state[8], 0, false), game.slotByte(-1, 0, 0, false), game.messages[state[8]], this);
            }

            return game.runScript(codes, event, 1, game.slotByte(-1, 0, 0, false), game.messages[0], this);
        }
        else
        {
            boolean advanced = false;
            boolean animDone = false;

            // Frame delay: kind 0 uses 1 or 2 depending on fast, the others bits 0..3 of flags. A
            // delay of 0 or 1 advances every tick; a delay of 3 advances only when game.vars[0] is
            // a multiple of 3.
            if (state[7] >= 0 && frames != null)
            {
                int frameDelay;

                if (kind == 0)
                {
                    frameDelay = fast ? 1 : 2;
                }
                else
                {
                    frameDelay = flags & 15;
                }

                if (frameDelay < 2 || game.vars[0] % frameDelay == 0)
                {
                    int frameCount = frames[state[7]].length;

                    // Wrapping past the last frame resets to 0 and sets animDone, which the action
                    // handlers and think use to end one-shot actions.
                    if (state[6] + 1 < frameCount)
                    {
                        state[6] = (byte)(state[6] + 1);
                    }
                    else
                    {
                        state[6] = 0;
                        animDone = true;
                    }

                    game.flags |= 1;
                    advanced = true;
                }
            }

            // A moving kind 0 keeps walking: any action other than 1, 4 or 6 is replaced by
            // walking in pendingDir.
            if (kind == 0 && moving)
            {
                if (state[10] != 1 && state[10] != 4 && state[10] != 6)
                {
                    setState(pendingDir, 1);
                }

                // At the target column a stored vertical lastDir overrides the current direction;
                // the two checks are identical but for 2 and 0.
                if (state[0] == game.target[0] / 16 && lastDir == 2 && state[9] != lastDir)
                {
                    setState(lastDir, 1);
                }

                if (state[0] == game.target[0] / 16 && lastDir == 0 && state[9] != lastDir)
                {
                    setState(lastDir, 1);
                }

                // Reaching y 184 facing down ends the walk: idle facing right, with lastDir
                // cleared. The test is for exact equality, so the step sizes must land on 184.
                if (state[9] == 0 && pos[1] == 184)
                {
                    moving = false;
                    setState(1, 0);
                    lastDir = -1;
                }
            }

            // When not moving and facing down, kind 0 walks down until it is exactly on y 184 and
            // then stands facing right.
            if (kind == 0 && !moving && state[9] == 0)
            {
                if (state[10] != 1)
                {
                    setState(0, 1);
                }

                if (pos[1] == 184)
                {
                    setState(1, 0);
                }
            }

            // Ending and credit requests are served before any per-kind logic and cleared, so each
            // is shown once; true is returned for that tick.
            if (game.gameEnding)
            {
                utils.runOptions();
                game.gameEnding = false;
                return true;
            }
            else if (game.levelDone)
            {
                utils.runCredits();
                game.levelDone = false;
                return true;
            }
            else
            {
                // Kind 0's action logic, camera follow and countdown run only on logic ticks,
                // while the animation step above runs on every negative-event tick.
                if (kind == 0 && logicTick)
                {
                    // cooldown counts down to 1 and stops there. The countdown ending shows once,
                    // when it reaches 1.
                    if (game.cooldown > 1)
                    {
                        --game.cooldown;

                        if (game.cooldown == 1)
                        {
                            utils.runCountdownEnding();
                        }

                        System.out.println("game.EndingTime " + game.cooldown);
                    }

                    switch (state[10])
                    {
                        case 0:
                            // Idle: the timer in state[4] counts down to 0 and stops there.
                            if (state[4] > 0)
                            {
                                --state[4];
                            }

                            break;

                        case 1:
                            if (frames == null)
                            {
                                break;
                            }

                            int speed;

                            if (kind == 0)
                            {
                                speed = fast ? 4 : 2;
                            }
                            else
                            {
                                speed = flags >> 10 & 63;
                            }

                            // Walking uses the same projectDir and spriteAt step as think.
                            short[] next = game.projectDir(pos[0], pos[1], speed, state[9]);
                            short nextX = next[0];
                            short nextY = next[1];
                            Sprite blocker = game.spriteAt(nextX, nextY, flags >> 16 & 255, flags >> 24 & 255, this, true);

                            if (blocker != null && blocker != this)
                            {
                                // Bumping a static object ends the tick with true and no move.
                                // Bumping an animated sprite sends it event 4; if that script
                                // returns true the tick ends too, otherwise the animated sprite
                                // blocks the move.
                                if (kind == 0)
                                {
                                    if (blocker.frames == null)
                                    {
                                        return true;
                                    }

                                    if (blocker.tick(4, 0, false))
                                    {
                                        return true;
                                    }
                                }
                                else
                                {
                                    byte[] dirs = new byte[] {0, 0, 0, 0};
                                    chooseDirection(dirs, game.hero.pos[0], game.hero.pos[1]);
                                }

                                if (blocker.frames == null)
                                {
                                    blocker = null;
                                }
                            }

                            if (blocker == null)
                            {
                                pos[0] = nextX;
                                pos[1] = nextY;
                                next = game.screenToGrid(pos[0], pos[1], null, true);
                                state[0] = (byte)next[0];
                                state[1] = (byte)next[1];
                                game.flags |= 2;
                            }

                            // Footsteps are skipped entirely when fast or game.halted is set,
                            // leaving stepPhase as it is.
                            if (fast || game.halted)
                            {
                                break;
                            }

                            // footstep sound on every other step frame
                            if (game.stepPhase == 2)
                            {
                                game.stepPhase = 0;
                            }
                            else if (game.stepPhase == 1)
                            {
                                game.stepPhase = 2;
                            }

                            // stepPhase runs 0, 1, 2, 0, and a footstep on frame 2 or 6 is played
                            // only from phase 0. Example: phase 0 on frame 2 plays and goes to 1;
                            // the next tick moves it to 2 and the one after back to 0, so sounds
                            // are at least two logic ticks apart.
                            if (state[6] == 2 || state[6] == 6)
                            {
                                if (game.stepPhase == 0)
                                {
                                    game.stepPhase = 1;
                                    Util.playSound(8, 1);
                                }
                            }

                            break;

                        case 2:
                            // Once the action 2 animation wraps, the tick pauses through
                            // utils.sleep(1000) and then calls game.restartLevel.
                            if (animDone)
                            {
                                utils.sleep(1000);
                                game.restartLevel(20, 11, 11, 1);
                            }

                            break;

                        case 3:
                            // Action 3 plays sound 7 on frame 16 and turns into action 5 when it
                            // wraps; action 5 then calls runEnding on every logic tick it lasts.
                            if (state[6] == 16)
                            {
                                Util.playSound(7, 1);
                            }

                            if (animDone)
                            {
                                setState(state[9], 5);
                            }

                            break;

                        case 4:
                        case 6:
                            if (state[6] == 6)
                            {
                                Util.playSound(5, 1);
                            }

                            // When the action 4 or 6 animation ends, placement is fully reset, the
                            // sprite idles facing down and game.enterLevel is called with
                            // game.lastScript and game.lastIndex.
                            if (animDone)
                            {
                                game.placing = false;
                                game.armed = false;
                                setState(0, 0);
                                game.actionReady = false;
                                game.confirmed = false;
                                game.enterLevel(game.lastScript, game.lastIndex);
                                animDone = false;
                            }

                            break;

                        case 5:
                            utils.runEnding();
                            break;

                        default:
                            break;
                    }

                    // A reached hero is moved into action 3, unless already in 3 or 5, and
                    // placement ends.
                    if (game.hero.reached && game.hero.state[10] != 3 && game.hero.state[10] != 5)
                    {
                        game.hero.setState(game.hero.state[9], 3);
                        game.placing = false;
                    }

                    // reset suppresses camera following for a single tick.
                    if (game.reset)
                    {
                        game.reset = false;
                    }
                    else
                    {
                        followHero();
                    }
                }
                else if (kind == 1)
                {
                    // Kind 1 while placing: until armed it is pinned at screen x 120 and map y
                    // 160, in action 1 facing down, with its cell kept current.
                    if (game.placing)
                    {
                        if (!game.armed)
                        {
                            pos[0] = (short)(120 - game.view[6]);
                            pos[1] = 160;
                            short[] cell = game.screenToGrid(pos[0], pos[1], null, true);
                            state[0] = (byte)cell[0];
                            state[1] = (byte)cell[1];
                            setState(0, 1);
                            game.flags |= 2;
                        }

                        // Once armed, on confirm the cursor jumps to the hero's home position. It returns
                        // false at once, so think, handleKey and the countdown are skipped this
                        // tick.
                        if (game.armed && game.confirmed && state[10] != 3)
                        {
                            setState(0, 3);
                            pos[0] = (short)game.target[0];
                            pos[1] = (short)game.target[1];
                            short[] cell = game.screenToGrid(pos[0], pos[1], null, true);
                            state[0] = (byte)cell[0];
                            state[1] = (byte)cell[1];
                            return false;
                        }
                        else
                        {
                            int speed;
                            short[] next;

                            switch (state[10])
                            {
                                case 2:
                                    if (frames == null)
                                    {
                                        break;
                                    }

                                    // Action 2 moves the cursor one step even when something is in
                                    // the way: the blocker check does not stop the move.
                                    speed = flags >> 10 & 63;
                                    next = game.projectDir(pos[0], pos[1], speed, state[9]);
                                    short nextX = next[0];
                                    short nextY = next[1];
                                    Sprite blocker = game.spriteAt(nextX, nextY, flags >> 16 & 255, flags >> 24 & 255, this, true);

                                    if (blocker != null && blocker != this)
                                    {
                                        if (kind == 0)
                                        {
                                            if (blocker.frames == null)
                                            {
                                                return true;
                                            }

                                            if (blocker.tick(4, 0, false))
                                            {
                                                return true;
                                            }
                                        }
                                        else
                                        {
                                            byte[] dirs = new byte[] {0, 0, 0, 0};
                                            chooseDirection(dirs, game.hero.pos[0], game.hero.pos[1]);
                                        }
                                    }

                                    pos[0] = nextX;
                                    pos[1] = nextY;

                                    // keep the cursor on screen
                                    if (pos[0] + game.view[6] < 0)
                                    {
                                        pos[0] = (short)(0 - game.view[6]);
                                    }
                                    else if (pos[0] + game.view[6] >= 240)
                                    {
                                        pos[0] = (short)(240 - game.view[6]);
                                    }

                                    // The clamps keep screen x within 0..240 and screen y within
                                    // 0..276; a screen x of 250 is pulled back to 240.
                                    if (pos[1] + game.view[7] < 0)
                                    {
                                        pos[1] = (short)(0 - game.view[7]);
                                    }
                                    else if (pos[1] + game.view[7] > 276)
                                    {
                                        pos[1] = (short)(276 - game.view[7]);
                                    }

                                    next = game.screenToGrid(pos[0], pos[1], null, true);
                                    state[0] = (byte)next[0];
                                    state[1] = (byte)next[1];
                                    game.flags |= 2;
                                    break;

                                case 3:
                                    if (frames == null)
                                    {
                                        break;
                                    }

                                    // Speed 0 means projectDir keeps the cursor still and only the cell
                                    // is refreshed.
                                    speed = 0;
                                    next = game.projectDir(pos[0], pos[1], speed, state[9]);
                                    short stepX = next[0];
                                    short stepY = next[1];
                                    Sprite obstacle = game.spriteAt(stepX, stepY, flags >> 16 & 255, flags >> 24 & 255, this, true);

                                    // The touched hotspot's script can end the game, which clears
                                    // the level and its map.
                                    if (game.mapInfo == null)
                                    {
                                        return true;
                                    }

                                    if (obstacle != null && obstacle != this)
                                    {
                                        if (kind == 0)
                                        {
                                            if (obstacle.frames == null)
                                            {
                                                return true;
                                            }

                                            if (obstacle.tick(4, 0, false))
                                            {
                                                return true;
                                            }
                                        }
                                        else
                                        {
                                            byte[] dirs = new byte[] {0, 0, 0, 0};
                                            chooseDirection(dirs, game.hero.pos[0], game.hero.pos[1]);
                                        }
                                    }

                                    pos[0] = stepX;
                                    pos[1] = stepY;
                                    next = game.screenToGrid(pos[0], pos[1], null, true);
                                    state[0] = (byte)next[0];
                                    state[1] = (byte)next[1];
                                    game.flags |= 2;
                            }
                        }
                    }
                    else
                    {
                        // Outside placement the cursor is parked at screen x 120 and map y 160,
                        // without a cell update.
                        pos[0] = (short)(120 - game.view[6]);
                        pos[1] = 160;
                    }
                }

                // think runs after the animation step, so animDone reflects a wrap in this same
                // tick.
                if (kind == 2 || kind == 4 || kind == 3)
                {
                    think(kind, animDone);
                }

                // Input reaches only kinds 0 and 1, and only while not walking on their own and
                // with game.cooldown at 0.
                if (!moving && game.cooldown == 0 && (kind == 0 || kind == 1))
                {
                    handleKey(key, advanced);
                }

                // pos[2] is a countdown in negative-event ticks: from 2 it reaches 0 on the second
                // tick, which fires script event 8 and returns its result. A value of 0 or below
                // leaves it off.
                if (pos[2] > 0)
                {
                    --pos[2];

                    if (pos[2] <= 0)
                    {
                        return tick(8, 0, false);
                    }
                }

                return false;
            }
        }
    }

    /**
     * Writes pos through Util.writeArray with 2 and then every state byte; load reads them back in
     * this order, so state must have the same length on both sides.
     */
    final void save(DataOutputStream stream) throws Exception
    {
        Util.writeArray(stream, pos, 2);
        stream.write(state);
    }

    /**
     * Returns the highest-numbered animation, or null for a static object.
     */
    final int[] lastFrame()
    {
        return frames == null ? null : frames[frames.length - 1];
    }

    /**
     * Handles input for the placement cursor (kind 1) while the hero is not busy; for the other
     * kind tick passes here, it only resets a non-idle sprite outside placement. Key 0 arms the
     * cursor and, once armed, lets a moving cursor settle back.
     */
    void handleKey(int key, boolean advanced)
    {
        int kind = flags >> 4 & 63;

        if (!game.hero.busy)
        {
            if (kind == 1)
            {
                if (game.placing)
                {
                    // The first key-0 call during placement arms the cursor; every other key is
                    // ignored until then.
                    if (!game.armed && key == 0)
                    {
                        game.armed = true;
                        return;
                    }

                    if (!game.armed)
                    {
                        return;
                    }

                    if (key != 0)
                    {
                        byte dir = -1;

                        // Keys -4 or '6', -3 or '4', -2 or '8' and -1 or '2' map to directions 1,
                        // 3, 0 and 2. After a confirm, a press instead jumps 16 pixels that way,
                        // starts the moving action 2 and clears confirmed; without one it only
                        // picks dir.
                        switch (key)
                        {
                            case -4:
                            case 54:
                                if (game.confirmed)
                                {
                                    pos[0] = (short)(pos[0] + 16);
                                    setState(1, 2);
                                    game.confirmed = false;
                                }
                                else
                                {
                                    dir = 1;
                                }

                                break;

                            case -3:
                            case 52:
                                if (game.confirmed)
                                {
                                    pos[0] = (short)(pos[0] - 16);
                                    setState(3, 2);
                                    game.confirmed = false;
                                }
                                else
                                {
                                    dir = 3;
                                }

                                break;

                            case -2:
                            case 56:
                                if (game.confirmed)
                                {
                                    pos[1] = (short)(pos[1] + 16);
                                    setState(0, 2);
                                    game.confirmed = false;
                                }
                                else
                                {
                                    dir = 0;
                                }

                                break;

                            case -1:
                            case 50:
                                if (game.confirmed)
                                {
                                    pos[1] = (short)(pos[1] - 16);
                                    setState(2, 2);
                                    game.confirmed = false;
                                }
                                else
                                {
                                    dir = 2;
                                }

                                break;

                            case 35:
                                // '#' moves on to the next slot as the stage. An empty slot at or
                                // before the selected one, or stepping past the last slot, resets
                                // placement.
                                if (game.selectedSlot != 0)
                                {
                                    utils.repaint();
                                    game.selectedSlot++;

                                    // The new slot's item becomes game.mode. Example: items {4, 0,
                                    // 0} with slot 1 selected: '#' gives slot 2 and mode 0, and
                                    // the scan then finds the empty entry 1 at or before slot 2
                                    // and resets placement.
                                    if (game.selectedSlot <= game.hero.items.length)
                                    {
                                        game.mode = game.hero.items[game.selectedSlot - 1];
                                        System.out.println(game.mode);
                                    }
                                for (int j = 0; j < game.hero.items.length; j++)
                            {
                                    if (game.hero.items[j] == 0 && game.selectedSlot - 1 >= j)
                                    {
                                        game.placing = false;
                                        game.armed = false;
                                        setState(0, 0);
                                        game.actionReady = false;
                                        game.confirmed = false;
                                        game.mode = 0;
                                        game.selectedSlot = 0;
                                        game.hero.changed = false;
                                        utils.repaint();
                                        break;
                                    }
                                }

                                    if (game.selectedSlot > game.hero.items.length)
                                    {
                                        game.placing = false;
                                        game.armed = false;
                                        setState(0, 0);
                                        game.actionReady = false;
                                        game.confirmed = false;
                                        game.mode = 0;
                                        game.selectedSlot = 0;
                                        game.hero.changed = false;
                                        utils.repaint();
                                    }
                                }

                                break;

                            case 42:
                                // '*' cancels placement, but only while no item slot is selected.
                                if (game.selectedSlot == 0)
                                {
                                    game.placing = false;
                                    game.armed = false;
                                    setState(0, 0);
                                    game.actionReady = false;
                                    game.confirmed = false;
                                    utils.repaint();
                                }

                                break;

                            case 53:
                                // '5' with the hero facing sideways and a confirm pending sets
                                // actionReady and a 2-tick hold.
                                if (game.hero.state[9] == 1 || game.hero.state[9] == 3)
                                {
                                    if (game.confirmed)
                                    {
                                        game.actionReady = true;
                                        game.wait = 2;
                                    }
                                }

                                // Modes 7, 8, 11 and 12 open the dialogue for that mode.
                                if (game.mode == 7 || game.mode == 8 || game.mode == 11 || game.mode == 12)
                                {
                                    utils.repaint();
                                    utils.runDialogue(game.mode);
                                }

                                if (game.mode == 6)
                            {
                                utils.repaint();
                                // A successful match empties the current slot and resets
                                // placement. game.selectedSlot is at least 1 here only if '#' was
                                // pressed first. Otherwise the index is -1.
                                boolean matched = game.tryPickup();
                                if (matched)
                                {
                                    game.hero.changed = true;
                                    game.hero.items[game.selectedSlot - 1] = 0;
                                    game.hero.canUse = false;

                                    // close the gap left by the used slot
                                    for (int i = 0; i < game.hero.items.length; i++)
                                    {
                                        // One forward pass moves each later item down into a gap:
                                        // items {3, 7, 5} with slot 2 used become {3, 0, 5} and
                                        // then {3, 5, 0}. The index guard keeps i + 1 in range.
                                        if (game.hero.items[i] == 0 && i < game.hero.items.length - 1)
                                        {
                                            game.hero.items[i] = game.hero.items[i + 1];
                                            game.hero.items[i + 1] = 0;
                                        }
                                    }

                                    game.placing = false;
                                    game.armed = false;
                                    setState(0, 0);
                                    game.actionReady = false;
                                    game.confirmed = false;
                                    game.mode = 0;
                                    game.selectedSlot = 0;
                                    game.hero.changed = false;
                                    utils.repaint();
                                }
                            }
                                else if (game.mode == 9)
                            {
                                utils.repaint();
                                // Mode 9 uses game.tryTarget and, on success, empties the slot and
                                // resets placement just as mode 6 does.
                                boolean matched = game.tryTarget();

                                if (matched)
                                {
                                    game.hero.changed = true;
                                    game.hero.items[game.selectedSlot - 1] = 0;
                                    game.hero.canUse = false;

                                    for (int i = 0; i < game.hero.items.length; i++)
                                    {
                                        if (game.hero.items[i] == 0 && i < game.hero.items.length - 1)
                                        {
                                            game.hero.items[i] = game.hero.items[i + 1];
                                            game.hero.items[i + 1] = 0;
                                        }
                                    }

                                    game.placing = false;
                                    game.armed = false;
                                    setState(0, 0);
                                    game.actionReady = false;
                                    game.confirmed = false;
                                    game.mode = 0;
                                    game.selectedSlot = 0;
                                    game.hero.changed = false;
                                    utils.repaint();
                                }
                            }
                                break;

                            default:
                                break;
                        }

                        if (dir >= 0)
                    {
                        // Pressing a new direction only turns the cursor. Pressing its current
                        // direction starts action 2 at frame 1, unless it is already in action 2
                        // or 3.
                        if (state[9] != dir)
                        {
                            setState(dir, state[10]);
                        }
                        else if (state[10] != 2 && state[10] != 3)
                        {
                            setState(dir, 2);
                            state[6] = 1;
                            game.flags |= 1;
                        }
                    }

                        // Every non-zero key ends here, so the settle step below runs only for key
                        // 0.
                        return;
                }

                // With no key and a frame just advanced, a cursor in any action other than 0, 1
                // and 3 returns to action 1, so a single press moves it only until the next frame
                // step.
                if (advanced && state[10] != 1 && state[10] != 3 && state[10] != 0)
                {
                    setState(state[9], 1);
                }
            }
            }
            else if (!game.placing && state[10] != 0)
                {
                    // Reached for kinds other than 1: outside placement any non-idle action is
                    // reset to idle facing down, clearing armed, actionReady and confirmed.
                    game.placing = false;
                    game.armed = false;
                    setState(0, 0);
                    game.actionReady = false;
                    game.confirmed = false;
                }
        }
    }
}
