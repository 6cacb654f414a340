package jdev;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Vector;

import javax.imageio.ImageIO;

/**
 * Writes the game's data into the folder named by the first argument: res.png and resimg.png in
 * the format that Util reads, and the ten sounds of Util.soundFiles, all silent. The art is blank:
 * each image is one flat colour, and sprites are blocks cut from it.
 */
public final class DataBuilder
{
    // images: one flat colour each, 240x320
    static final int[] COLOURS = {0xFFFFFF, 0x303848, 0x8B5A2B, 0xE8C840, 0x4A3020, 0xC03030, 0x30A040, 0x3060C0, 0xE08020, 0x8040A0, 0x40C0C0, 0xE080A0, 0x909090, 0x000000};
    static final int WHITE = 0, WALL = 1, FLOOR = 2, MARK = 3, DOOR = 4, RED = 5, GREEN = 6, BLUE = 7, ORANGE = 8, PURPLE = 9, CYAN = 10, PINK = 11, GREY = 12, BLACK = 13;

    private final Vector sprites = new Vector();
    private final Vector composites = new Vector();
    private final Vector sets = new Vector();
    private final Vector animations = new Vector();
    private final Vector levels = new Vector();

    /**
     * A sprite is a w x h block of an image, drawn turned or flipped by transform.
     */
    final int sprite(int image, int w, int h, int transform)
    {
        // Image in the top byte and two 12-bit fields set to 2048 in the first int. Transform in
        // the top byte, then w and h in 12 bits each in the second, so w and h stay below 4096.
        // sprite(BLUE, 120, 40, 0) gives 0x07800800 and 0x00078028.
        sprites.addElement(new int[] {image << 24 | 2048 << 12 | 2048, transform << 24 | w << 12 | h});
        // Ids are positions in call order. Every call adds a sprite, even for a size and colour
        // already made.
        return sprites.size() - 1;
    }

    static int part(int sprite, int dx, int dy)
    {
        // Offsets are stored plus 512 in 10 bits each, so dx and dy must lie in -512..511. part(3,
        // 0, -12) is 0x3801F4. A sprite id of 2048 or more would set the top bit that composite
        // uses to mark its ids.
        return sprite << 20 | (dx + 512) << 10 | (dy + 512);
    }

    final int composite(int[] parts)
    {
        composites.addElement(parts);
        // The subtraction binds tighter than the or. The top bit marks a composite and the rest is
        // its index, so frame lists can mix parts and composites.
        return 0x80000000 | composites.size() - 1;
    }

    /**
     * An animation set: flags (frame delay, kind, speed, half width, half height) and one frame
     * list for each action and direction, list action * 4 + direction.
     */
    final int set(int delay, int kind, int speed, int halfWidth, int halfHeight, int[][] lists)
    {
        // Bits: delay 0-3, kind 4-9, speed 10-15, half width 16-23, half height 24-31, and a field
        // too wide runs into the next. The hero's walker(1, 0, 2, 6, 12, ...) gives 0x0C060801.
        sets.addElement(new Object[] {Integer.valueOf(delay | kind << 4 | speed << 10 | halfWidth << 16 | halfHeight << 24), lists});
        return sets.size() - 1;
    }

    /**
     * A set for a walker whose left frames are its right ones flipped: frames[action] lists the
     * sprites of one action facing right, each drawn dy above the feet.
     */
    final int walker(int delay, int kind, int speed, int halfWidth, int halfHeight, int image, int w, int h, int actions, int frameCount)
    {
        // Transform 4 is the flip the left frames use. Each walker adds these two sprites of the
        // same size.
        int right = sprite(image, w, h, 0);
        int left = sprite(image, w, h, 4);
        int[][] lists = new int[actions * 4][];
        for (int a = 0; a < actions; a++)
        {
            for (int d = 0; d < 4; d++)
            {
                lists[a * 4 + d] = new int[frameCount];
                for (int f = 0; f < frameCount; f++)
                {
                    // a walk bobs by a pixel, other actions keep still
                    int dy = 8 - h / 2 - (a == 1 ? f & 1 : 0);
                    // Only direction 3 takes the flipped sprite, matching Hero's left keys, which
                    // set direction 3. For h 28 the offset is -6, and -7 on odd frames of action
                    // 1.
                    lists[a * 4 + d][f] = part(d == 3 ? left : right, 0, dy);
                }
            }
        }
        return set(delay, kind, speed, halfWidth, halfHeight, lists);
    }

    final void animation(int id, int[] frames)
    {
        // Ids may be set in any order: the vector grows to fit and ids not yet set stay null.
        // Setting an id again replaces its frames.
        if (animations.size() <= id)
        {
            animations.setSize(id + 1);
        }
        animations.setElementAt(frames, id);
    }

    /**
     * One frame: a block of the colour, w x h.
     */
    final int[] block(int image, int w, int h)
    {
        // A single part at no offset, on a fresh sprite each call.
        return new int[] {part(sprite(image, w, h, 0), 0, 0)};
    }

    static int script(int event, int need, int action, int fields)
    {
        // Bits: event 28-31, need 24-27, action 20-23, fields the low 20. Events 8 and up make the
        // int negative. message(4, 1, 0) is 0x41000000.
        return event << 28 | need << 24 | action << 20 | fields;
    }

    static int portal(int event, int need, int level, int x, int y, int dir)
    {
        // Level in bits 14-19 (0-63, enough for 40), x in 8-13, y in 2-7, dir in 0-1. The global
        // script's portal(0, 0, 0, 5, 11, 1) is 0x0010052D.
        return script(event, need, 1, level << 14 | x << 8 | y << 2 | dir);
    }

    static int message(int event, int need, int index)
    {
        // The index takes bits 10-19, so it must stay below 1024.
        return script(event, need, 0, index << 10);
    }

    static int slotWrite(int event, int need, int level, int index, int value)
    {
        // Level in bits 12-19, index in 4-11 and value in 0-3, so value stays below 16.
        return script(event, need, 3, level << 12 | index << 4 | value);
    }

    static int give(int event, int need, int item)
    {
        // The 64 bit is what makes Hero.hasItem give the item when it is missing, so item itself
        // must stay below 64.
        return script(event, need, 6, (64 | item) << 10);
    }

    static int special(int event, int need, int param)
    {
        return script(event, need, 9, param);
    }

    /**
     * Lets the next n actions of a script through.
     */
    static int letThrough(int event, int need, int n)
    {
        return script(event, need, 10, n << 1);
    }

    /**
     * A door that takes the hero on as soon as it is touched: a cutscene around a portal with row
     * 13.
     */
    static int[] door(int need, int level, int x, int dir)
    {
        // All three entries share need, so the door acts as one step. Row 13 is the portal's y.
        return new int[] {message(4, need, 239), portal(4, need, level, x, 13, dir), message(4, need, 238)};
    }

    /**
     * A level of 30 x 20 cells: walls above the floor, the walk on row 11. Hotspot 0 holds the
     * level's own messages and scripts; hotspots 1.. sit on row 11, each on a marked cell.
     */
    static final class Level
    {
        String name;
        Vector messages = new Vector();
        Vector scripts = new Vector();
        /**
         * Indexed [row][column], while put and the other helpers take the column first.
         */
        int[][] cells = new int[20][30];

        Level(String name, String[] messages, int[] scripts)
        {
            this.name = name;
            for (int r = 0; r < 20; r++)
            {
                for (int c = 0; c < 30; c++)
                {
                    // A cell keeps its ground in the low byte, a second value in bits 8-15, the
                    // actor type in 16-23 and the hotspot index in 24-31.
                    cells[r][c] = r < 12 ? 1 : 2;
                }
            }
            // Entry 0 of messages and scripts is the level's own, which is why hotspots number
            // from 1. The two vectors must grow together.
            this.messages.addElement(messages);
            this.scripts.addElement(scripts);
            // the look cursor
            actor(1, 1, 2);
        }

        final void put(int column, int row, int value)
        {
            cells[row][column] = value;
        }

        final void crate(int column)
        {
            // Ground 1, with 1 in bits 8-15.
            put(column, 11, 1 | 1 << 8);
        }

        final void actor(int column, int row, int type)
        {
            // & binds tighter than |, so only the actor byte is replaced and the ground and
            // hotspot bits stay.
            put(column, row, cells[row][column] & ~(0xFF << 16) | type << 16);
        }

        final int hotspot(int column, int ground, String[] messages, int[] script)
        {
            this.messages.addElement(messages);
            scripts.addElement(script);
            // Overwrites the whole cell, dropping a crate or actor put there earlier. An actor
            // sharing a hotspot's cell must be put after it.
            put(column, 11, ground | scripts.size() - 1 << 24);
            return scripts.size() - 1;
        }
    }

    static int[] join(int[] a, int[] b)
    {
        int[] c = new int[a.length + b.length];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    public static void main(String[] args) throws Exception
    {
        File folder = new File(args[0]);
        // Needs the folder as the first argument. content has to run before write, which reads the
        // fields it fills in.
        folder.mkdirs();
        DataBuilder builder = new DataBuilder();
        builder.content();
        builder.write(folder);
    }

    private int[] groundTiles;
    private int[] actorSets;
    private int crate;
    private String[] texts;
    private int[] global;

    /**
     * The game's content: texts, the global script, the animations and sets the code fixes, and
     * the levels.
     */
    final void content()
    {
        texts = new String[] {
            "",
            "返回游戏\n帮助\n回到标题\n帮助\n回到主菜单",
            "",
            "【操作说明】\n左右方向键或4、6键：向左右行走。\n走到发亮的地方会停下来，那里有东西可以查看。\n5键或确认键：拿出光标，光标会跳到刚才碰到的东西上。\n再按5键：查看它，或者和它说话。\n方向键：移动光标。\n*键：收起光标。\n按#键：拿出光标和物品栏，再按#键换下一件物品，换过最后一件就收起来。\n选好物品后按5键：对着光标下的东西使用它。\n笔记本、信封和破纸选好后按5键可以阅读，左右翻页，5键合上。\n左软键：游戏菜单。\n\n【提示】\n每进入一个新的房间，游戏都会自动存档。\n主菜单的“继续游戏”从上次存档的地方开始。\n有人追你的时候，不要停下来，多跑过几个房间就能甩掉他。\n绿色药水可以对追你的人使用。\n照片也许能让某个人停下来。\n锁着的门需要对的钥匙。\n回答问题之前想清楚，不同的回答会有不同的结果。\n\n【声音】\n主菜单第三项可以打开或关闭声音。\n\n按确认键或右软键返回。",
            "读取中 %0\n读取中\n没有存档，开始新游戏\n无法开始游戏",
            "确定\n返回\n-\n关闭",
            "读取上次的存档吗？",
            "",
            "蓝笔记本 第一页\n今天搬进了这座老房子。\n房东说地下室的门一直锁着。\n钥匙据说放在书房里。\n晚上听见楼下有脚步声。\n我决定明天去看看。\n窗外的树影一直在晃。\n猫一整晚都没有睡。\n蓝笔记本 第二页\n书房的抽屉里有一把银色钥匙。\n还有一张旧照片。\n照片上的人我不认识。\n",
            "红色笔记本\n不要相信那个穿红衣服的人。\n他会一直追着你。\n只要跑得够远，他就会放弃。\n",
            "信封\n里面是一封没有寄出的信。\n“如果你看到这封信，请快离开。”\n",
            "破纸\n纸上只剩下几个字：\n“……地下室……钥匙……”\n",
            "那天晚上，猫又一次走进了这座老房子。\n门在身后轻轻关上了。\n屋里很暗，只有走廊尽头亮着一盏灯。\n它记得主人说过，\n房子里藏着一个秘密。\n这一次，它一定要把它找出来。",
            "管家：你终于来了。\n管家：主人等你很久了。\n管家：他说你一定会回来。\n管家：这把钥匙交给你。\n管家：地下室的门就在走廊尽头。\n管家：小心那个穿红衣服的人。\n管家：他不是这里的人。\n管家：去吧。\n管家：我会在这里等你。\n",
            "时间到了。\n大火吞没了整座房子。\n猫从窗口跳了出去。\n它回头看了一眼。\n秘密永远留在了火里。",
            "谢谢游玩\n策划：jdev\n程序：jdev\n美术：jdev\n音乐：jdev\n测试：jdev",
        };

        // global script: event 0 enters level 0 at column 5, row 11, facing right
        global = new int[] {portal(0, 0, 0, 5, 11, 1)};

        int[] all = new int[COLOURS.length];

        // 0: the loading countdown, frames 10..1
        animation(0, block(BLUE, 120, 40));

        // 1 and 3: the menu, frames 0-4 one per entry, 5 entry 2 with the sound off; frame 0 is
        // also the press-a-key screen
        int panel = sprite(BLUE, 140, 170, 0);
        int chosen = sprite(ORANGE, 120, 24, 0);
        int[] menu = new int[6];
        for (int i = 0; i < 6; i++)
        {
            int entry = i == 5 ? 2 : i;
            // The bar sits at (entry - 2) * 32, from -64 to 64 for entries 0-4. Frame 5 keeps
            // entry 2's row, moved 30 to the right.
            menu[i] = composite(new int[] {part(panel, 0, 0), part(chosen, i == 5 ? 30 : 0, (entry - 2) * 32)});
        }
        animation(1, menu);
        animation(3, menu);

        // 2: the UI parts: box corners and edges, arrows, pointers, speaker portraits 3-9
        int corner = sprite(BLUE, 6, 6, 0);
        int edgeAcross = sprite(BLUE, 10, 4, 0);
        int edgeDown = sprite(BLUE, 4, 8, 0);
        int arrow = sprite(ORANGE, 8, 8, 0);
        int pointer = sprite(RED, 6, 6, 0);
        int[] ui = new int[10];
        ui[0] = composite(new int[] {part(corner, 0, 0), part(corner, 0, 0), part(corner, 0, 0), part(corner, 0, 0), part(edgeAcross, 5, 0), part(edgeDown, 0, 4)});
        ui[1] = composite(new int[] {part(arrow, 4, -4), part(arrow, 4, -4), part(arrow, -4, -4), part(arrow, -4, -4)});
        ui[2] = composite(new int[] {part(pointer, -4, 0), part(pointer, 4, 0)});
        int[] portraitColours = {GREEN, PINK, PURPLE, CYAN, RED, GREY, ORANGE};
        for (int i = 0; i < 7; i++)
        {
            ui[3 + i] = composite(new int[] {part(sprite(portraitColours[i], 36, 40, 0), 0, 0)});
        }
        animation(2, ui);

        // 4: the item icons, frame v-1 for item v
        int[] itemColours = {GREY, CYAN, ORANGE, BLACK, RED, GREEN, BLUE, RED, WHITE, ORANGE, WHITE, GREY, DOOR, PURPLE};
        int[] icons = new int[14];
        for (int i = 0; i < 14; i++)
        {
            icons[i] = part(sprite(itemColours[i], 12, 12, 0), 0, 0);
        }
        animation(4, icons);

        animation(5, block(GREY, 8, 8));
        // 6-11: the popups of message codes 250-255
        for (int i = 6; i <= 11; i++)
        {
            // i - 5 runs 1 to 6, so the popups take the portrait colours after the first.
            animation(i, block(portraitColours[i - 5], 160, 100));
        }
        animation(12, block(RED, 200, 120));
        animation(13, block(GREEN, 200, 120));
        animation(14, block(RED, 160, 60));
        animation(15, block(WHITE, 240, 320));
        // 16: the sound question: on at the left soft key, off at the right
        int answer = sprite(ORANGE, 60, 24, 0);
        animation(16, new int[] {composite(new int[] {part(answer, -80, 140), part(answer, 80, 140)})});

        // the sets; the hero's actions 0-6 in four directions
        int hero = walker(1, 0, 2, 6, 12, ORANGE, 14, 28, 7, 8);
        int cursorSprite = sprite(RED, 10, 10, 0);
        int nothing = sprite(WHITE, 0, 0, 0);
        // 16 lists are four actions in four directions, and list i is action i / 4.
        int[][] cursorLists = new int[16][];
        for (int i = 0; i < 16; i++)
        {
            // action 0 is the cursor put away: nothing shows
            cursorLists[i] = new int[] {part(i < 4 ? nothing : cursorSprite, 0, 0)};
        }
        int cursor = set(1, 1, 4, 4, 4, cursorLists);
        int chaser = walker(2, 2, 3, 6, 12, RED, 14, 30, 5, 4);
        int partner = walker(2, 3, 2, 6, 12, GREEN, 14, 26, 5, 4);
        int waiter = walker(2, 4, 2, 6, 12, PURPLE, 14, 28, 4, 4);
        crate = set(0, 0, 0, 8, 8, new int[][] {{part(sprite(DOOR, 16, 16, 0), 0, 0)}});
        // a barrier: shut in direction 1, struck in direction 2
        int shut = part(sprite(GREY, 12, 40, 0), 0, -12);
        int barrier = set(2, 5, 0, 8, 16, new int[][] {{shut}, {shut}, {part(sprite(RED, 12, 40, 0), 0, -12)}, {shut}});

        // Pairs of a tile sprite and 0, four ground kinds. They are written as shorts, so sprite
        // ids must fit a short.
        groundTiles = new int[] {sprite(WALL, 16, 16, 0), 0, sprite(FLOOR, 16, 16, 0), 0, sprite(MARK, 16, 16, 0), 0, sprite(DOOR, 16, 16, 0), 0};
        // actor types 1-6: the hero, the cursor, the chaser, its partner, the waiter and the barrier
        actorSets = new int[] {hero, cursor, chaser, partner, waiter, barrier};

        levels();
    }

    /**
     * The levels. Hotspots stand in the way while their scripts answer a touch, so most turn to a
     * state with no entries once used. Doors are marked ground 4, other hotspots ground 3.
     * A door's 238 runs after its portal and confirms the door's own cell in the room it leads to,
     * and the next cursor jumps to that cell, so no door stands on a cell that holds a hotspot in
     * the room it leads to. From the red room (2) to the library (8), room n has its doors at
     * columns n % 2 and 27 + n % 2, so neighbours alternate, and the hero arrives two cells in. A
     * chaser comes in at column 2 or 28 and sets off the doors it walks into: from 2, none.
     */
    final void levels()
    {
        String[] none = {""};

        // 0 hall: a crate at the left; a look, a cupboard of items and a popup on the way to the
        // door of the study
        Level hall = new Level("hall", none, new int[0]);
        hall.crate(2);
        // each look lets two actions through: a message and the slot write that moves on
        hall.hotspot(13, 3, new String[] {"3这里是走廊。\n@墙上挂着一幅旧画。", "3画上是一座老房子。\n@和这里一模一样。"},
            new int[] {message(4, 1, 0), slotWrite(4, 1, 0, 1, 2), message(4, 2, 1), slotWrite(4, 2, 0, 1, 3)});
        hall.hotspot(18, 3, new String[] {"4柜子里有好多东西。"},
            new int[] {letThrough(4, 1, 8), give(4, 1, 6), give(4, 1, 7), give(4, 1, 9), give(4, 1, 1), give(4, 1, 8), give(4, 1, 12), message(4, 1, 0), slotWrite(4, 1, 0, 2, 2)});
        hall.hotspot(23, 3, none, new int[] {message(4, 1, 250), slotWrite(4, 1, 0, 3, 2)});
        hall.hotspot(28, 4, none, door(0, 1, 3, 1));
        levels.addElement(hall);

        // 1 study: the door back plays the hero's action 6 first; a question, a drawer that wants
        // the silver key, and a door locked with the copper key. The silver key chosen from the bar
        // is taken (action 7) once the question is answered; on no it is given back.
        Level study = new Level("study", none, new int[0]);
        study.hotspot(1, 4, none, new int[] {message(4, 0, 239), portal(4, 0, 0, 26, 12, 3)});
        study.hotspot(8, 3, new String[] {"门上写着：猫有几条命？\n一条\n九条\n三条", "5门开了。", "5不对。", "5想一想再回答。"},
            new int[] {script(4, 1, 12, 0), letThrough(11, 1, 2), message(11, 1, 1), slotWrite(11, 1, 1, 2, 2), message(11, 2, 2), message(11, 0, 3)});
        study.hotspot(14, 3, new String[] {"用银色钥匙打开抽屉吗？", "6抽屉里有一把铜钥匙。", "6抽屉锁着。"},
            new int[] {script(4, 1, 11, 0 << 14 | 1 << 8 | 1), letThrough(9, 0, 4), script(9, 0, 7, 1 << 14 | 3), give(9, 0, 3), slotWrite(9, 0, 1, 3, 2), message(9, 0, 1),
                letThrough(10, 0, 2), script(10, 0, 7, 1 << 14 | 2), message(10, 0, 2), give(10, 0, 1)});
        study.hotspot(20, 4, new String[] {"6门锁着。", "6门开了。"},
            join(new int[] {message(4, 1, 0), script(4, 1, 7, 3 << 14 | 3), slotWrite(4, 1, 1, 4, 2), special(4, 1, 4), message(4, 1, 1)}, door(2, 2, 2, 1)));
        levels.addElement(study);

        // 2 red room: the stranger who starts the chase, a partner on the shelf
        Level red = new Level("red", none, new int[0]);
        red.hotspot(0, 4, none, door(0, 1, 18, 3));
        red.hotspot(14, 3, new String[] {"7站住！"},
            new int[] {letThrough(4, 1, 3), script(4, 1, 14, 2 << 14 | 3 << 8 | 2 << 6 | 1), message(4, 1, 0), slotWrite(4, 1, 2, 2, 2)});
        red.actor(20, 9, 4);
        red.hotspot(27, 4, none, door(0, 3, 3, 1));
        levels.addElement(red);

        // 3-7 corridors to cross
        for (int i = 3; i <= 7; i++)
        {
            Level corridor = new Level("corridor " + i, none, new int[0]);
            // For i = 3: a door at column 1 back to level 2, column 25, and one at column 28 on to
            // level 4, column 2. Both landings are two cells in from the doors there, at 27 and 0.
            corridor.hotspot(i % 2, 4, none, door(0, i - 1, 26 - i % 2, 3));
            corridor.hotspot(27 + i % 2, 4, none, door(0, i + 1, 3 - i % 2, 1));
            levels.addElement(corridor);
        }

        // 8 library: a dialogue, a clock, a secret passage past a pit that ends the game
        Level library = new Level("library", none, new int[0]);
        library.hotspot(0, 4, none, door(0, 7, 26, 3));
        library.hotspot(6, 3, none, new int[] {special(4, 1, 40), slotWrite(4, 1, 8, 2, 2)});
        library.hotspot(10, 3, new String[] {"8钟响了。"},
            new int[] {script(4, 1, 2, 20), letThrough(4, 1, 2), slotWrite(4, 1, 8, 3, 2), message(8, 2, 0)});
        library.hotspot(14, 3, none, new int[] {script(4, 1, 13, 22 << 10 | 11), slotWrite(4, 1, 8, 4, 2)});
        library.hotspot(18, 3, none, new int[] {message(4, 0, 252)});
        library.hotspot(27, 4, none, door(0, 9, 25, 3));
        levels.addElement(library);

        // 9 gallery: a bell that wakes the waiter on the shelf; the way on is at the left. The
        // envelope lies past where the library's door puts the hero, on the way back, so a player
        // may come to level 40 without it.
        Level gallery = new Level("gallery", none, new int[0]);
        gallery.hotspot(2, 4, none, door(0, 10, 14, 1));
        gallery.hotspot(14, 3, new String[] {"9铃响了。"},
            new int[] {letThrough(4, 1, 3), special(4, 1, 51), message(4, 1, 0), slotWrite(4, 1, 9, 2, 2)});
        gallery.actor(20, 9, 5);
        gallery.hotspot(28, 4, none, door(0, 8, 24, 3));
        // Added after the door at 28, so this is hotspot 4, as its slot write says.
        gallery.hotspot(26, 3, new String[] {"9地上有一个信封。"}, new int[] {letThrough(4, 1, 3), message(4, 1, 0), give(4, 1, 11), slotWrite(4, 1, 9, 4, 2)});
        levels.addElement(gallery);

        // 10 hub: the three-way choice before the rooms of the countdown and the credits; script 9's
        // endings run inside a cutscene, as soon as their hotspot is touched. The gallery's bell
        // wakes every waiter, so this one stands at the far left, where it walks into the wall.
        Level hub = new Level("hub", none, new int[0]);
        hub.hotspot(4, 4, none, door(0, 11, 5, 1));
        hub.hotspot(8, 3, none, new int[] {message(4, 1, 239), special(4, 1, 71), slotWrite(4, 1, 10, 2, 2), message(4, 1, 238)});
        hub.actor(1, 9, 5);
        hub.hotspot(28, 4, none, door(0, 12, 5, 1));
        // the floor gives way once: the hero falls (action 2) and lands in the cellar, level 20
        hub.hotspot(18, 3, new String[] {"6脚下的地板塌了！"}, new int[] {message(4, 1, 239), message(4, 1, 0), special(4, 1, 21), slotWrite(4, 1, 10, 4, 2), message(4, 1, 238)});
        levels.addElement(hub);

        Level countdown = new Level("countdown", none, new int[0]);
        countdown.hotspot(1, 4, none, door(0, 10, 6, 1));
        countdown.hotspot(10, 3, none, new int[] {message(4, 0, 239), special(4, 0, 66), message(4, 0, 238)});
        levels.addElement(countdown);

        Level credits = new Level("credits", none, new int[0]);
        credits.hotspot(1, 4, none, door(0, 10, 26, 3));
        credits.hotspot(10, 3, none, new int[] {message(4, 0, 239), special(4, 0, 72), message(4, 0, 238)});
        levels.addElement(credits);

        // 13-40: plain rooms, no way leads to them; 20 and 40 are put in their places below
        for (int i = 13; i <= 40; i++)
        {
            levels.addElement(new Level("room " + i, none, new int[0]));
        }

        // 20 cellar, where the fall lands at column 11: the way back up to the hub at the right; at
        // the left a slope that walks the hero (action 4) to the door of level 40; a spring that
        // makes him walk fast.
        Level cellar = new Level("cellar", none, new int[0]);
        cellar.hotspot(27, 4, none, door(0, 10, 22, 1));
        cellar.hotspot(2, 4, none, door(0, 40, 5, 1));
        cellar.hotspot(6, 3, new String[] {"6地面向左倾斜，你停不下来了！"}, new int[] {letThrough(4, 1, 3), message(4, 1, 0), script(4, 1, 4, 3), slotWrite(4, 1, 20, 3, 2)});
        cellar.hotspot(16, 3, new String[] {"6墙角有一口泉。\n6喝了一口，脚步变轻快了。"},
            new int[] {message(4, 1, 239), message(4, 1, 0), special(4, 1, 70), slotWrite(4, 1, 20, 4, 2), message(4, 1, 238)});
        levels.setElementAt(cellar, 20);

        // 40 store: the door back runs the items check (script 9's param 77) as the hero leaves,
        // and the keeper, hotspot 2, tells its outcome; before it, something else. A look lets two
        // actions through, so after the keeper's message the second stops the rest. A barrier
        // turns when struck (action 5), and a lever left of the way in takes it away (action 8).
        Level store = new Level("store", none, new int[0]);
        store.hotspot(1, 4, none, new int[] {message(4, 0, 239), special(4, 0, 77), portal(4, 0, 20, 4, 13, 1), message(4, 0, 238)});
        store.hotspot(24, 3, new String[] {"8出门时我看看你带了什么。", "8你带着药水，东西不全。", "8药水、笔记本和信封都在。"},
            new int[] {message(4, 1, 0), message(4, 2, 1), message(4, 3, 2), letThrough(4, 0, 0)});
        store.hotspot(3, 3, new String[] {"6你拉下了墙上的拉杆。"}, new int[] {letThrough(4, 1, 3), message(4, 1, 0), script(4, 1, 8, 40 << 12 | 3 << 9 | 4), slotWrite(4, 1, 40, 3, 2)});
        store.hotspot(12, 3, none, new int[] {script(1, 1, 5, 20 << 12 | 25 << 8 | 1), script(4, 1, 5, 20 << 12 | 25 << 8 | 2)});
        // Put after the hotspot on the same cell, so the hotspot's bits stay.
        store.actor(12, 11, 6);
        levels.setElementAt(store, 40);
    }

    /**
     * res.png: the header, six tables, then the global part and the records that tables 4 and 5
     * point at. resimg.png: a short length and the PNG bytes of each image.
     */
    final void write(File folder) throws Exception
    {
        ByteArrayOutputStream images = new ByteArrayOutputStream();
        DataOutputStream imageOut = new DataOutputStream(images);
        int[] imageOffsets = new int[COLOURS.length];
        for (int i = 0; i < COLOURS.length; i++)
        {
            // Offsets count from the start of resimg.png and point at each image's 2-byte length.
            // writeShort keeps only 16 bits, so each PNG must stay below 65536 bytes.
            imageOffsets[i] = imageOut.size();
            byte[] png = png(COLOURS[i]);
            imageOut.writeShort(png.length);
            imageOut.write(png);
        }
        save(new File(folder, "resimg.png"), images.toByteArray());

        short[] allImages = new short[COLOURS.length];
        // Every record lists all images, 0 to 13.
        for (short i = 0; i < allImages.length; i++)
        {
            allImages[i] = i;
        }

        ByteArrayOutputStream global = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(global);
        out.writeUTF("jdev");
        Util.writeArray(out, texts, 0);
        Util.writeArray(out, this.global, 1);
        out.writeShort(sprites.size());
        for (int i = 0; i < sprites.size(); i++)
        {
            int[] info = (int[])sprites.elementAt(i);
            out.writeInt(info[0]);
            out.writeInt(info[1]);
        }
        out.writeShort(composites.size());
        for (int i = 0; i < composites.size(); i++)
        {
            Util.writeArray(out, composites.elementAt(i), 1);
        }
        // The set count and each list count go out as single bytes.
        out.writeByte(sets.size());
        for (int i = 0; i < sets.size(); i++)
        {
            Object[] set = (Object[])sets.elementAt(i);
            int[][] lists = (int[][])set[1];
            out.writeInt(((Integer)set[0]).intValue());
            out.writeByte(lists.length);
            for (int j = 0; j < lists.length; j++)
            {
                Util.writeArray(out, lists[j], 1);
            }
        }

        Vector records = new Vector();
        for (int i = 0; i < animations.size(); i++)
        {
            ByteArrayOutputStream record = new ByteArrayOutputStream();
            DataOutputStream recordOut = new DataOutputStream(record);
            Util.writeArray(recordOut, allImages, 2);
            Util.writeArray(recordOut, animations.elementAt(i), 1);
            records.addElement(record.toByteArray());
        }
        for (int i = 0; i < levels.size(); i++)
        {
            records.addElement(level((Level)levels.elementAt(i), allImages));
        }

        // Two bytes for each of the six table counts, plus four per offset. 14 images, 17
        // animations and 41 levels give 12 + 4 * 72 = 300. The 4 below is the header int.
        int tables = 2 * 6 + 4 * (COLOURS.length + records.size());
        int offset = 4 + tables + global.size();
        int[] animationOffsets = new int[animations.size()];
        int[] levelOffsets = new int[levels.size()];
        for (int i = 0; i < records.size(); i++)
        {
            // Records hold the animations first, then the levels, so the index splits at
            // animations.size().
            if (i < animations.size())
            {
                animationOffsets[i] = offset;
            }
            else
            {
                levelOffsets[i - animations.size()] = offset;
            }
            offset += ((byte[])records.elementAt(i)).length;
        }

        ByteArrayOutputStream file = new ByteArrayOutputStream();
        out = new DataOutputStream(file);
        // Six tables in the top byte. offset now equals the whole file's length, which must fit
        // the low 24 bits.
        out.writeInt(6 << 24 | offset);
        // Three empty tables come before the image, animation and level offsets, and that order is
        // fixed.
        Util.writeArray(out, null, 1);
        Util.writeArray(out, null, 1);
        Util.writeArray(out, null, 1);
        Util.writeArray(out, imageOffsets, 1);
        Util.writeArray(out, animationOffsets, 1);
        Util.writeArray(out, levelOffsets, 1);
        out.write(global.toByteArray());
        for (int i = 0; i < records.size(); i++)
        {
            out.write((byte[])records.elementAt(i));
        }
        save(new File(folder, "res.png"), file.toByteArray());

        for (int i = 0; i < Util.soundFiles.length; i++)
        {
            // substring(1) drops each name's first character. Sounds 0-4 get MIDI and the rest
            // WAV.
            save(new File(folder, Util.soundFiles[i].substring(1)), i > 4 ? wav() : midi());
        }
    }

    final byte[] level(Level level, short[] images) throws Exception
    {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(record);
        out.writeUTF(level.name);
        Util.writeArray(out, images, 2);
        Util.writeArray(out, level.messages.elementAt(0), 0);
        Util.writeArray(out, level.scripts.elementAt(0), 1);
        out.write(new byte[] {0, 0, 8, 16, 24, 0, 16, 0, 16, 0, 16, 16});
        out.writeInt(0xFF);
        out.writeInt(0xFF);
        out.writeInt(0xFF);
        out.writeInt(0xFF);
        out.writeInt(0);
        // The count is of pairs, but every entry follows.
        out.writeShort(groundTiles.length / 2);
        for (int i = 0; i < groundTiles.length; i++)
        {
            out.writeShort(groundTiles[i]);
        }
        out.writeShort(1);
        out.writeByte(crate);
        out.writeShort(actorSets.length);
        for (int i = 0; i < actorSets.length; i++)
        {
            out.writeByte(actorSets[i]);
        }
        // Entry 0 already went out above, so this count and loop cover hotspots 1 and up.
        out.writeShort(level.scripts.size() - 1);
        for (int i = 1; i < level.scripts.size(); i++)
        {
            Util.writeArray(out, level.messages.elementAt(i), 0);
            Util.writeArray(out, level.scripts.elementAt(i), 1);
        }
        // Width 30 then height 20 as bytes, then the cells row by row.
        out.writeByte(level.cells[0].length);
        out.writeByte(level.cells.length);
        for (int r = 0; r < level.cells.length; r++)
        {
            for (int c = 0; c < level.cells[r].length; c++)
            {
                out.writeInt(level.cells[r][c]);
            }
        }
        return record.toByteArray();
    }

    static byte[] png(int colour) throws Exception
    {
        BufferedImage image = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 320; y++)
        {
            for (int x = 0; x < 240; x++)
            {
                image.setRGB(x, y, colour);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    /**
     * A format-0 MIDI file with one track that holds a quarter note of silence.
     */
    static byte[] midi() throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("MThd");
        out.writeInt(6);
        out.writeShort(0);
        out.writeShort(1);
        // 96 ticks per quarter note.
        out.writeShort(96);
        out.writeBytes("MTrk");
        out.writeInt(4);
        // A delta of 0x60, that is 96 ticks or one quarter note, then the end-of-track event FF 2F
        // 00. The track length of 4 counts these bytes.
        out.write(new byte[] {0x60, (byte)0xFF, 0x2F, 0});
        return bytes.toByteArray();
    }

    /**
     * A WAV file of a tenth of a second of silence, 8 kHz, 8 bits, mono.
     */
    static byte[] wav() throws Exception
    {
        int samples = 800;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("RIFF");
        // WAV is little-endian and DataOutputStream writes big-endian, hence the reversals. 36
        // covers "WAVE", the 24-byte fmt chunk and the 8-byte data header.
        out.writeInt(Integer.reverseBytes(36 + samples));
        out.writeBytes("WAVEfmt ");
        out.writeInt(Integer.reverseBytes(16));
        out.writeShort(Short.reverseBytes((short)1));
        out.writeShort(Short.reverseBytes((short)1));
        // Sample rate 8000, then byte rate 8000 × 1 channel × 1 byte. Block align 1 and 8 bits
        // follow.
        out.writeInt(Integer.reverseBytes(8000));
        out.writeInt(Integer.reverseBytes(8000));
        out.writeShort(Short.reverseBytes((short)1));
        out.writeShort(Short.reverseBytes((short)8));
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes(samples));
        for (int i = 0; i < samples; i++)
        {
            // In 8-bit PCM, 0x80 is the zero level. 800 samples at 8000 Hz last 0.1 s.
            out.writeByte(0x80);
        }
        return bytes.toByteArray();
    }

    static void save(File file, byte[] data) throws Exception
    {
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
    }
}
