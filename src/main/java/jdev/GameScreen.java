/*
 * Runs one level of a tile-based game. It builds actors from a level's packed map cells, steps
 * them each frame and interprets packed int event scripts. It also moves the camera, converts
 * between cells and pixels, paints ground tiles, depth-sorted sprites and full-screen overlays,
 * and saves progress. A level change goes through startLevel, then centerOn, then a rebuild of
 * drawList with the hero, with transition set so that paint shows nothing until the next update.
 * update advances a small state kept in a byte field of vars, and paint draws only when flags bit
 * 0 or 1 is set. view is shared: camera data sits in its later entries, while view[0] and view[1]
 * also take scratch output from coordinate conversions.
 */
package jdev;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * gridToScreen, projectDir and screenToGrid may write into view[0..1], so a caller that needs
 * those values must read them before the next such call.
 */
public final class GameScreen {
    int mode;                       // 当前使用的道具类型: 0=未使用道具
    boolean scrolling;
    boolean scrollLeft;            // 镜头向左滚动
    boolean halted;                // 停止脚步声
    boolean pending;               // 同伴待处理的动作
    boolean pendingLeft;           // 同伴动作的方向
    boolean menuOpen;
    boolean showEndText;            // 显示结局文字标志
    boolean showInfo;               // 显示信息标志
    /**
     * It becomes nonzero only through script special codes: 66 and 67 set it to 120, and 68 and 69
     * set it to 12000. tickSpawn leaves delay untouched while it is nonzero.
     */
    int cooldown;                   // 冷却时间计数（帧数），为0时才会生成追兵
    /**
     * enterLevel writes each newly visited level id into the first zero entry. When the last entry
     * fills, the chase ends and the array is zeroed, so a length of n ends the chase after n
     * distinct levels. A script spawn of kind 2 reallocates it with a length of 2 to 6.
     */
    int[] seen;                     // 追击状态下已进入过的关卡ID列表
    /**
     * enterLevel sets it to 55..114 frames while the hero is alerted. tickSpawn counts it down and
     * adds one pursuer when it reaches zero.
     */
    int delay;                      // 追兵生成倒计时
    boolean reset;                 // 重置标志
    /**
     * Set by enterLevel. Until then, update's play state sets hero.restart on every frame.
     */
    boolean started;               // 进入关卡标志
    int choice;                  // 菜单索引
    boolean inMenu;           // 菜单可见标志
    static byte speaker8 = 8;      // 话者8
    static byte speaker3 = 3;      // 话者3
    static byte speaker5 = 5;      // 话者5
    byte speaker;                   // 当前说话者
    static byte speaker7 = 7;      // 话者7
    static byte speaker9 = 9;      // 话者9
    static byte speaker4 = 4;      // 话者4
    static byte speaker6 = 6;      // 话者6
    int selectedSlot;               // 选中的物品槽位（从1开始，0=未选中）
    /**
     * Filled by the slot-write script actions when slotByte returns 7 because the target level has
     * no slot array yet. removePlaced applies one entry when that level is entered, and
     * saveRecords and loadRecords persist the list.
     */
    Vector placed;     // 目标关卡尚未加载时暂存的槽位修改 {关卡, 索引, 值}
    /**
     * This store holds a single record with hero.alerted, the placed list and 14 item ints, apart
     * from the full save kept under recordName.
     */
    static String saveName = "yesaveid";  // 保存文件名
    String[] itemNames;            // 物品名称列表
    int scrollPos;                      // 当前行已显示的宽度（像素）
    byte textIndex;                  // 文本索引（用于对话显示）
    boolean inDialog;             // 文本显示标志
    boolean removePending;        // 删除待处理标志
    /**
     * While set, paint returns at once; the next update clears it between two wipes.
     */
    private boolean transition;    // 过渡状态标志
    /**
     * While true, update returns at once. startLevel sets it when a level fails to load; newGame
     * and a successful resume clear it.
     */
    private boolean noSave = true;            // 未载入关卡标志（为true时不更新）
    private boolean firstRun = true;        // 首次运行标志
    /**
     * paint draws when bit 0 or 1 is set and then clears the whole byte. update rebuilds drawList
     * when bit 1 is set.
     */
    protected byte flags;         // 重绘标志（127=全部重绘，2=重建绘制列表）
    boolean soundOn;               // 声音开关
    boolean ended;                  // 游戏结束标志
    int camY;                      // 镜头Y坐标
    boolean confirmed;        // 待处理动作标志
    /**
     * spriteAt sets it to a point inside a trigger cell, and script action 4 walks the hero toward
     * it.
     */
    int[] target;                 // 目标坐标（[x,y]）- 英雄的移动目标
    protected short[] frameData; // 帧数据数组
    protected Util util;             // 工具类引用
    int scrollX;                       // 镜头滚动时的X坐标
    protected Vector drawList;   // 绘制列表（用于深度排序后的精灵绘制）
    /**
     * runScript consumes it: each action in its first switch clears it, and only event type 0,
     * action 5 or a positive wait sets it again.
     */
    boolean actionReady = true;    // 动作准备就绪标志（true=可以执行新动作）
    boolean armed;            // 光标就绪标志（松开按键后才响应）
    boolean gameEnding;           // 游戏结束标志
    /**
     * Filled by the cutscene portal action just before enterLevel decodes the same token.
     */
    int[] lastScript;            // 最后执行的脚本引用
    int lastIndex;                  // 最后执行的脚本索引
    /**
     * startLevel overwrites it per layout type. spriteAt and screenToGrid use it to turn cells
     * into grid-space pixels.
     */
    protected byte[] tileSize = {16, 16};  // 瓦片尺寸 [宽, 高]（像素），默认16x16

    /**
     * As the code reads it: [0] layout type; [1] [2] [3] [4] bit shifts of the ground, obstacle,
     * actor type and actor subtype fields in mapData; [6] [7] pixel step per column; [8] [9] pixel
     * step per row; [10] [11] tile width and height.
     */
    protected byte[] mapInfo;      // 地图信息数组（包含地图类型、偏移量等参数）
    protected short[] tileImages;    // 瓦片图片资源ID数组
    /**
     * Index 0 is +y, 1 is +x, 2 is -y and 3 is -x. projectDir scales them by a distance.
     */
    static byte[][] DIRS = {        // 方向向量数组: {dx, dy}
        {0, 1},
        {1, 0},
        {0, -1},
        {-1, 0}
    };
    /**
     * packedVar splits vars[1] into four byte fields: 0 is the game state, 1 the id runEvent
     * passes to runScript, and 2 the current level. It splits vars[2] into two 16-bit frame
     * countdowns, fields 4 and 5.
     */
    protected int[] vars;  // 游戏变量数组: [0]=帧计数, [1]=字节变量集, [2]=字变量集
    private int[] extraVars;  // 扩展变量数组（32个额外变量）
    /**
     * scripts[0] is the level script that runEvent runs. Its length also sets the size of a new
     * level's slot array.
     */
    protected int[][] scripts;      // 游戏事件脚本（格式: [脚本索引][token索引]）
    protected int[][] mapData;
    protected int[] maskBits;            // 位掩码数组: [0]=地形掩码, [1]=障碍掩码, [2]=NPC类型掩码, [3]=NPC子类型掩码
    /**
     * Indexed by level id. An entry is null until the level is first entered, then holds
     * scripts.length + 1 bytes all set to 1. Byte 0 of the current level is the nId given to the
     * level script.
     */
    private byte[][] slots;       // 每个关卡的状态槽位

    protected short[][] imageIds;      // 里面装着 图片id数组
    // [0]=地形id数组, [1]=NPC的id数组  数组内部是id值

    private short[] clip;            // 裁剪区域 [left, top, right, bottom]
    protected short[] view;             // 视角数据数组 - 用于屏幕坐标计算
    /* 包含信息如：
     *   [0]=camera.x, [1]=camera.y
     *   [2]-[5]=可见格子范围
     *   [6]=camera.xOff, [7]=camera.yOff（绘制偏移）
     *   [8]=总地图像素宽度, [9]=总地图像素高度
     *   [10]=mapWidth（瓦片数）, [11]=mapHeight（瓦片数）
     */

    protected Vector actors;   // 精灵对象列表
    /**
     * Message codes 239 and 238 in an event 4 script turn it on and off. While it is on, runScript
     * skips its normal action switch and uses the cutscene switch when confirmed is set or placing
     * is clear.
     */
    boolean cutscene;         // 过场动画标志
    /**
     * Cleared by many actions. While set, cutscene tokens run only after confirmed has been set.
     */
    boolean placing;                // 可移动标志
    /**
     * Message codes 250 and up set it, and every full-screen overlay in drawScene draws this
     * frame.
     */
    int popupFrame;                 // 弹窗帧索引
    boolean showPopup;            // 显示弹窗标志
    protected Hero hero;           // 主角对象
    byte stepPhase;                  // 脚步声相位
    private Random rnd;
    boolean exitRequested;         // 程序退出请求标志
    /**
     * Cleared on every level entry; cutscene special codes 1 and 72 set it.
     */
    boolean levelDone;            // 关卡完成标志
    /**
     * messages[0] goes to the level script, so that script's message indexes refer to this array.
     */
    protected String[][] messages;             // 关卡消息数组

    private String recordName = "game"; // 记录存储名称
    /**
     * While it is positive, each matching script token forces actionReady and decrements it, so a
     * value of n lets n more tokens act.
     */
    int wait;                       // 等待计数

    /**
     * slotCount sizes slots, one entry per level id that startLevel may receive. The clip starts
     * as the full screen size from Util.
     */
    public GameScreen(Util dest, int slotCount) {
        flags = 127;
        extraVars = new int[32];
        vars = new int[3];
        rnd = new Random();
        transition = false;
        target = new int[2];
        speaker = speaker3;
        scrolling = false;
        camY = 144;
        placed = new Vector();
        removePending = false;
        cooldown = 0;
        // Item id n shows entry n - 1, so this order must match the ids stored in hero.items.
        itemNames = new String[]{"\u94f6\u8272\u94a5\u5319", "\u51b0\u5757", "\u94dc\u94a5\u5319", "\u8f66\u94a5\u5319",
                "\u7ea2\u8272\u94a5\u5319", "\u7eff\u8272\u836f\u6c34\u74f6", "\u5170\u7b14\u8bb0\u672c",
                "\u7ea2\u8272\u7b14\u8bb0\u672c", "\u7167\u7247", "\u706b\u82b1\u585e", "\u4fe1\u5c01", "\u7834\u7eb8",
                "\u9524\u5b50", "\u9879\u94fe"};
        this.util = dest;
        view=new short[12];        //12个长度
        imageIds=new short[2][];             //2行不定列
        clip=new short[4];  // 4个长度
        clip[0] = 0;
        clip[1] = 0;
        clip[2] = Util.screenWidth;
        clip[3] = Util.screenHeight;
        slots =new byte[slotCount][];
        actors =new Vector();
        drawList =new Vector();          // 绘制列表
        hero = new Hero(this);       // 创建主角对象

        rnd.setSeed(System.currentTimeMillis());    // 设置随机数种子为当前时间
    }

    /**
     * Removes only the first actor whose type field, bits 4 to 9 of flags, equals 2. removePending
     * is cleared first, so one request removes one actor.
     */
    private void removeDone() {
        removePending = false;    //标志设置为false
        for (int i = 0; i < actors.size(); ++i) {
            int j;
            if ((j = ((Sprite) actors.elementAt(i)).flags >> 4 & 0x3F) != 2) {
                continue;     // 继续循环
            }
            actors.removeElementAt(i);      //删除
            return;
        }
    }

    final void moveActor(int nX, int nY, int dir, int heroX, int heroY) {
        // 把所有类型为4的精灵移动到目标格子并设置方向，
        // 然后把主角放到 (heroX, heroY)。

        // 遍历列表中的所有精灵对象
        for (int i = 0; i < actors.size(); i++) {
            int actorType;

            // flags 的第4-9位表示精灵类型
            if ((actorType = ((Sprite) actors.elementAt(i)).flags >> 4 & 0x3F) == 4) {
                // 设置该精灵的逻辑格子坐标为目标位置
                ((Sprite) actors.elementAt(i)).state[0] = (byte) nX;
                ((Sprite) actors.elementAt(i)).state[1] = (byte) nY;

                // 将逻辑格子坐标转换为屏幕坐标并存入 actor.pos
                gridToScreen(nX, nY, ((Sprite) actors.elementAt(i)).pos);

                // 设置该精灵的方向
                ((Sprite) actors.elementAt(i)).setState(dir, 0);
            }
        }

        // Clearing placing lets runScript's cutscene branch run tokens again without waiting for
        // confirmed.
        placing = false;

        // 设置主角的逻辑格子坐标
        hero.state[0] = (byte) heroX;
        hero.state[1] = (byte) heroY;

        // 根据主角逻辑格子坐标计算主角的屏幕位置并存入 hero.pos
        gridToScreen(heroX, heroY, hero.pos);

    }

    /**
     * Spawns an actor using graphics set imageIds[1][nGameState] and also sets the hero alerted
     * and moves it to (heroX, heroY).
     */
    final void spawnActor(int nX, int nY, int nAction, int nGameState, int heroX, int heroY) {
        // 创建新的 Sprite 实例
        Sprite sprite = new Sprite(this, 0, 0);

        // 从 imageIds 获取一个 short ID，用于选择图形/帧集
        short gfxId = imageIds[1][nGameState];

        // util.sizes holds a packed info word per shape. It is the same word startLevel copies
        // straight into hero.flags, and other methods read the type from its bits 4 to 9.
        int frameCount = util.sizes[gfxId];

        // 取出该 gfx 对应的 frames 数组
        int[][] frames = util.shapes[gfxId];

        // 初始化 Sprite 的基本参数（格子坐标）
        sprite.setup(nX, nY, frames, frameCount, 0);

        // 将新创建的 sprite 添加到 actors 列表中
        actors.addElement(sprite);

        // 设置刚添加的 Sprite 的状态
        ((Sprite) actors.elementAt(actors.size() - 1)).setState(nAction, 0);

        // As in moveActor, clearing placing reopens the cutscene branch.
        placing = false;

        // 将主角标记为 alerted（真）
        hero.alerted = true;

        // 将主角的逻辑格子坐标设置为传入的 heroX, heroY
        hero.state[0] = (byte) heroX;
        hero.state[1] = (byte) heroY;

        // 根据主角逻辑格子坐标计算主角的屏幕位置并存入 hero.pos
        gridToScreen(heroX, heroY, hero.pos);

    }

    /**
     * Counts delay down only while cooldown is zero. On the frame it hits zero, it adds one sprite
     * with graphic imageIds[1][2] on row 11, at column 2 or view[10] - 2, on the side with more
     * map hidden off screen.
     */
    private void tickSpawn() {
        if (delay > 0 && cooldown == 0) {
            int k = 0; //生成位置的列
            delay--;
            if (delay == 0) {
                Sprite sprite = new Sprite(this, 0, 0);     //创建精灵
                int i = 0;
                Object obj = null;
                short qinbinId;
                qinbinId = imageIds[1][2];      //获取亲兵id
                int qinbingNum = util.sizes[qinbinId];
                int lastfarme[][];
                lastfarme = util.shapes[qinbinId];

                // The side choice uses a fixed 240-pixel screen width, not clip.
                int width=240;      //屏幕宽度

               //判断在哪个位置生成
                int heroCurrentMapX = -view[6];
                int mapLeftEdge = view[8] + view[6] - width;
                int screenLeft = width - view[6];

                // view[6] is the camera offset and is at most zero. So -view[6] is the map width
                // hidden on the left, and view[8] + view[6] - 240 is the width hidden on the
                // right. For example, view[8] = 480 and view[6] = -100 give 100 on the left and
                // 140 on the right, so k = view[10] - 2. At either map end the first two tests
                // pick the far side; equal hidden widths leave k at 0.
                if (screenLeft == view[8]) {
                    k = 2;
                } else if (-view[6] == 0) {
                    k = view[10] - 2;
                } else if (heroCurrentMapX > mapLeftEdge) {
                    k = 2;
                } else if (heroCurrentMapX < mapLeftEdge) {
                    k = view[10] - 2;
                }

                sprite.setup(k, 11, lastfarme, qinbingNum, 0);
                actors.addElement(sprite);  //亲兵加入列表
                ((Sprite) actors.elementAt(actors.size() - 1)).setState(1, 0);
            }
        }
    }

    /**
     * Reads record 1 of the saveName store in the order saveRecords writes it: the alerted flag,
     * an entry count, that many triples, then 14 item ints. A missing store or a short record
     * throws, and the exception is swallowed, so fields keep whatever was read before the failure.
     */
    public final void loadRecords() {
        RecordStore recordstore = null;
        try {
            recordstore = RecordStore.openRecordStore(saveName, false);
            byte[] record;

            record = recordstore.getRecord(1);  //读取数据


            ByteArrayInputStream bytearrayinputstream;
            bytearrayinputstream = new ByteArrayInputStream(record);


            DataInputStream datainputstream;
                datainputstream = new DataInputStream(bytearrayinputstream);
               hero. alerted =  datainputstream.readBoolean();                //读 hero.alerted

                // Clearing first stops a reload from appending to entries that are already queued.
                placed.removeAllElements();                            //清空placed
                int j = datainputstream.readInt();                        //读取长度
                for (int k = 0; k < j; k++) {
                    int[] entry = new int[3];                           //三个元素的数组
                    entry[0] = datainputstream.readInt();
                    entry[1] = datainputstream.readInt();
                    entry[2] = datainputstream.readInt();
                    placed.addElement(entry);                    //添加到placed
                }

                for (int l = 0; l < 14; l++)
                    hero. items[l] = datainputstream.readInt();
                datainputstream.close();            //关闭流
                bytearrayinputstream.close();

        } catch (Exception ex) {
        }

        finally {
            try {
                recordstore.closeRecordStore();
            } catch (Exception ex1) {
            }

        }
    }

    /**
     * First tries to overwrite record 1 in an existing store. Any failure, such as the store or
     * record not existing yet, lands in the catch. That path reopens with creation enabled and
     * appends the same bytes; in a freshly created store the new record gets id 1, the id
     * loadRecords reads.
     */
    private void saveRecords() {

        RecordStore recordstore = null;

        try {
            recordstore = RecordStore.openRecordStore(saveName, false);
            ByteArrayOutputStream bytearrayoutputstream;

            DataOutputStream dataoutputstream;
            bytearrayoutputstream = new ByteArrayOutputStream();
            dataoutputstream = new DataOutputStream(bytearrayoutputstream);

            // The write order here must match loadRecords field for field.
            dataoutputstream.writeBoolean(hero.alerted);            //写
            dataoutputstream.writeInt(placed.size());

            for (int i = 0; i < placed.size(); i++) {
                dataoutputstream.writeInt(((int[]) placed.elementAt(i))[0]);
                dataoutputstream.writeInt(((int[]) placed.elementAt(i))[1]);
                dataoutputstream.writeInt(((int[]) placed.elementAt(i))[2]);
            }

            for (int j = 0; j < 14; j++)
                dataoutputstream.writeInt(hero.items[j]);

            byte data[] = bytearrayoutputstream.toByteArray();    //写记录
            recordstore.setRecord(1, data, 0, data.length);
            dataoutputstream.close();
            bytearrayoutputstream.close();
        } catch (Exception exception)
        {
            try {
                if (recordstore != null) {
                    recordstore.closeRecordStore();
                }
                recordstore = RecordStore.openRecordStore(saveName, true);
                ByteArrayOutputStream bytearrayoutputstream1 = new ByteArrayOutputStream();
                DataOutputStream dataoutputstream1 = new DataOutputStream(bytearrayoutputstream1);
                dataoutputstream1.writeBoolean(hero.alerted);
                dataoutputstream1.writeInt(placed.size());
                for (int k = 0; k < placed.size(); k++) {
                    dataoutputstream1.writeInt(((int[]) placed.elementAt(k))[0]);
                    dataoutputstream1.writeInt(((int[]) placed.elementAt(k))[1]);
                    dataoutputstream1.writeInt(((int[]) placed.elementAt(k))[2]);
                }

                for (int l = 0; l < 14; l++)
                    dataoutputstream1.writeInt(hero.items[l]);

                byte data1[] = bytearrayoutputstream1.toByteArray();
                recordstore.addRecord(data1, 0, data1.length);
                dataoutputstream1.close();
                bytearrayoutputstream1.close();
            } catch (Exception exception2) {
                System.out.println("error");
            }


        } finally {
            try {
                recordstore.closeRecordStore();

            } catch (Exception exception3) {
            }
        }


    }

    /**
     * Applies and removes only the first queued entry whose level equals i, writing its value
     * through slotByte. Other entries for that level stay queued. enterLevel calls this after
     * startLevel has created the slot array, so the write lands.
     */
    private void removePlaced(int i) {
        if (placed.size() == 0)
            return;
        int j;
        int k;
        int l;
        for (j = 0; j < placed.size(); j++)
            if ((((int[]) placed.elementAt(j))[0] == i))       //index,x,y
            {
                k = ((int[]) placed.elementAt(j))[0];
                l = ((int[]) placed.elementAt(j))[1];
                int l1 = ((int[]) placed.elementAt(j))[2];
                slotByte(k, l, l1, true);
                if (k == packedVar(2, 0, false)) {
                    for (int i1 = 0; i1 < actors.size(); i1++) {
                        Object obj = actors.elementAt(i1);
                    }


                }


                placed.removeElementAt(j);
                break;
            }

    }


    static void log(int i) {
        System.out.println("id" + i);
    }


    /**
     * Nothing is drawn during a level transition. Otherwise the scene is drawn only when bit 0 or
     * 1 of flags is set. flags is cleared every call, even when nothing was drawn.
     */
    final void paint(Graphics g) {
        if (transition) {
            return;
        }
        // The background goes first because drawBackground fills the clip black and draws ground
        // tiles, which drawScene then draws over.
        if ((flags & 3) != 0) {
            drawBackground(g);
            drawScene(g);
        }
        flags = 0;
    }

    // 绘制整个场景：地图、紧凑的 actor/hero 绘制、物品栏与UI浮层
    private void drawScene(Graphics g) {
        // With no map loaded nothing is drawn, not even the item bar or the overlays.
        if (mapData == null) {
            return;
        }

        // Puts into view[0..1] the pixel position of the last visible column, view[4] - 1, on the
        // top visible row, view[3]. Rows then step by mapInfo[9] and mapInfo[8]; columns step
        // leftward by -mapInfo[6] and +mapInfo[7].
        gridToScreen((int) view[4] - 1, (int) view[3], view);

        // x and y only drive the clip test. Tiles take their x from the column index at a fixed 16
        // pixels.
        int x = view[0];
        int y = view[1];
        x += view[6];
        y += view[7];

        int index = 0;

        // Half tile size, used to cull each cell against clip.
        int nw = (int) (mapInfo[10] >> 1);
        int nh = (int) (mapInfo[11] >> 1);


        for (int j = (int) view[3]; j < (int) view[5]; j++) {
            int tileBaseX = x;
            int tileBaseY = y;

            // Layout 5 shifts every even row by half a tile width.
            if ((int) mapInfo[0] == 5 && j % 2 == 0) {
                tileBaseX += mapInfo[10] >> 1;
            }

            // Scans a fixed window of columns from view[2] + 16 down to view[2] - 6, clamped to
            // the map. With view[2] = 10 on a 40-column map, that is 26 down to 4.
            int start = (int) view[2] + 16;
            int end = (int) view[2] - 6;

            if (start > (int) view[8] / 16 - 1) {
                start = (int) view[8] / 16 - 1;
            }

            if (end < 0) {
                end = 0;
            }

            // Columns run right to left so that the draw list, sorted by getSortKey, can be
            // drained in step with the tiles.
            for (int i1 = start; i1 >= end; i1--) {


                boolean flag = false;
                // Layouts 0 and 1 skip culling. Other layouts draw only cells whose half-tile box
                // meets clip.
                if ((int) mapInfo[0] < 2 || tileBaseX + nw > (int) clip[0] && tileBaseY + nh > (int) clip[1] && tileBaseX - nw < (int) clip[2] && tileBaseY - nh < (int) clip[3]) {
                    flag = true;

                    int j1;


                    // An obstacle field value of n draws frame group 0 of shape imageIds[0][n-1],
                    // animated by the frame count vars[0].
                    if ((j1 = mapData[j][i1] >> (int) mapInfo[2] & maskBits[1]) > 0) {
                        util.drawSpriteGroup(g, util.shapes[imageIds[0][j1 - 1]][0], (int) (i1 * 16 + view[6] + 8), (int) tileBaseY, (int) vars[0], -1, clip);
                    }
                }

                // Before moving on, emits every listed sprite whose row is above this row, or on
                // this row at or right of this column. The list is consumed in order, so a sprite
                // that is not due yet holds back all that follow. A sprite reached on a culled
                // cell is consumed without being drawn.
                while (index < drawList.size()) {
                    Sprite sprite;
                    int k1 = (sprite = (Sprite) drawList.elementAt(index)).flags >> (int) 4 & 63;
                    if (sprite.state[1] <= j && (sprite.state[1] != j || sprite.state[0] >= i1)) {
                        if (flag) {
                            // While an item slot is selected, type 1 sprites are drawn as the
                            // selected item's icon at their position.
                            if (selectedSlot != 0 && k1 == 1) {
                                int itemX = sprite.pos[0] + view[6];
                                int itemY = sprite.pos[1] + view[7];
                                util.drawVectorSprite(g, hero.imageId, itemX, itemY, hero.items[selectedSlot - 1] - 1, 0);
                            } else {
                                sprite.draw(g, clip);
                            }
                        }
                        index++;
                    } else {
                        break;
                    }
                }
                // Moving one column left shifts the cell anchor by -mapInfo[6] in x and by
                // +mapInfo[7] in y.
                tileBaseX -= mapInfo[6];
                tileBaseY += mapInfo[7];
            }

            x += mapInfo[9];
            y += mapInfo[8];
        }
        // A second pass calls drawImage on every listed sprite after the whole tile pass, so what
        // it draws lies above every tile.
        for (int i = 0; i < drawList.size(); i++) {
            ((Sprite) drawList.elementAt(i)).drawImage(g, clip);
        }

        // The bar and overlays assume a 240 by 320 screen. The bar fills y 273 to 320 and shows
        // frame speaker of util.cursorSprites as the portrait.
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 273, 240, 48);
        util.drawVectorSprite(g, util.cursorSprites, 22, 296, speaker, 0);

        int nStartX = 54;
        int ny = 288;

        // The bar shows only while a slot is selected. Positions advance 18 pixels; after slot 6
        // the row moves to y 308 and x restarts at 54. So slots 0 to 6 sit at x 54 to 162 on y
        // 288, and slot 7 starts the second row at x 54.
        if (selectedSlot != 0) {
            for (int i = 0; i < hero.items.length; i++) {

                if (hero.items[i] != 0) {
                    util.drawVectorSprite(g, hero.imageId, nStartX, ny, hero.items[i] - 1, 0);
                }

                // The selected slot gets a frame whose colour dims by hero.flash, and its name
                // appears in a box at the top left. That slot must hold a nonzero item, since the
                // name index is the item id minus one.
                if (selectedSlot - 1 == i) {
                    g.setColor(142 - hero.flash, 203 - hero.flash, 221 - hero.flash);
                    g.drawRect(nStartX - 8, ny - 8, 16, 16);


                    g.setColor(3170450);
                    g.drawRoundRect(0, 2, 130, 30, 20, 20);
                    g.setColor(5227203);
                    g.drawRoundRect(0, 2, 130, 30, 20, 20);

                    g.setColor(13360287);
                    g.drawString(itemNames[hero.items[i] - 1], 2, 4, 20);


                }

                nStartX += 18;
                if (i > 5) {
                    ny = 308;
                }
                if (i == 6) {
                    nStartX = 54;
                }
            }
        }


        // Each overlay below clears the whole screen first, so when several flags are set the last
        // one painted is what shows.
        if (showPopup) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);

            util.drawVectorSprite(g, util.overlays, 240 / 2, 320 / 2, popupFrame, 0);
        }

        // Menu rows are 30 pixels apart: choice 0 outlines y 60 and choice 1 outlines y 90.
        if (inMenu) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            util.drawVectorSprite(g, util.overlays, 240 / 2, 320 / 2, popupFrame, 0);

            g.setColor(142, 203, 221);
            g.drawRect(45, 60 + choice * 30, 86, 25);
        }
        if (util.busy) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            g.setColor(9941945);
            int p = 20;
            for (int i = 0; i < 8; i++) {
                if (i + util.pageIndex * 8 <= util.lines.length - 1) {
                    g.drawString(util.lines[i + util.pageIndex * 8], 3, p, 20);
                    p += 25;
                }

            }
        }

        // Draws the game-over caption with frame popupFrame of util.pending below it.
        if (util.ignoreInput) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            g.setColor(16662040);
            g.drawString("游戏结束", 40, 40, 20);

            util.drawVectorSprite(g, util.pending, 240 / 2, 320 / 2, popupFrame, 0);
        }

        // Each line gets its own grey level from util.textAlpha and sits 16 pixels below the last.
        // While util.transitioning is set, the overlay frame covers the text.
        if (showEndText) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);

            int p = 20;
            for (int i = 0; i < util.lines.length; i++) {


                g.setColor(util.textAlpha[i], util.textAlpha[i], util.textAlpha[i]);
                g.drawString(util.lines[i], 20, p, 20);


                p += 16;

            }

            if (util.transitioning) {
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                util.drawVectorSprite(g, util.overlays, 240 / 2, 320 / 2, popupFrame, 0);
            }
        }
        // Blanks the screen, and shows the overlay frame only while util.transitioning is set.
        if (showInfo) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            if (util.transitioning) {
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                util.drawVectorSprite(g, util.overlays, 240 / 2, 320 / 2, popupFrame, 0);
            }
        }


    }

    /**
     * Clears the clip to black even when there is no map. It then draws the ground layer with the
     * same row walk and culling as drawScene, over a wider column window: view[2] + 20 down to
     * view[2] - 12.
     */
    private void drawBackground(Graphics g) {
        g.setColor(0);
        g.fillRect(clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1]);

        if (mapData == null) {
            return;
        }

        gridToScreen((int) view[4] - 1, (int) view[3], view);


        int x = view[0];
        int y = view[1];
        x += view[6];
        y += view[7];

        //绘制背景地图

        int nw = mapInfo[10] >> 1;
        int nh = mapInfo[11] >> 1;


        // 先循环行
        for (int i = view[3]; i < view[5]; i++) {
            int tileBaseX = x;
            int tileBaseY = y;

            if (mapInfo[0] == 5 && i % 2 == 0) {
                tileBaseX += mapInfo[10] >> 1;
            }

            int start = view[2] + 20;
            int end = view[2] - 12;

            if (start > view[10] - 1) {
                start = view[10] - 1;
            }

            // The lower clamp is 1, so this layer never draws column 0.
            if (end < 1) {
                end = 1;
            }
            for (int j = start; j >= end; j--) {


                if ((mapInfo[0] < 2 || tileBaseX + nw > (int) clip[0] && tileBaseY + nh > (int) clip[1] && tileBaseX - nw < (int) clip[2] && tileBaseY - nh < (int) clip[3])) {
                    int k;

                    // A ground field value of n maps to tileImages[2n - 2], so only even entries
                    // are used; for example, value 3 draws tileImages[4]. Values whose index would
                    // pass the end of the array are skipped.
                    if ((k = (mapData[i][j] >> mapInfo[1] & maskBits[0]) * 2) > 0 && k <= tileImages.length) {

                        util.drawSprite(g, tileImages[k - 2], (int) (j * 16 + view[6] + 8), (int) tileBaseY, clip, 0);
                    }
                }


                tileBaseX -= mapInfo[6];
                tileBaseY += mapInfo[7];

            }
            x += mapInfo[9];
            y += mapInfo[8];

        }

    }

    /**
     * Moves the pixel point (nX, nY) by distance along DIRS[dir], using the map's column and row
     * steps divided by tile height mapInfo[11]. It returns view, with the result in view[0..1].
     * With steps [6] = 16, [7] = 0, [8] = 16, [9] = 0 and [11] = 16, dir 1 and distance 16 add 16
     * to x and nothing to y.
     */
    final short[] projectDir(int nX, int nY, int distance, int dir) {
        int l = distance * DIRS[dir][0];
        int i1 = distance * DIRS[dir][1];
        nX += (l * mapInfo[6]) / mapInfo[11] + (i1 * mapInfo[9]) / mapInfo[11];
        nY += (i1 * mapInfo[8]) / mapInfo[11] + (-l * mapInfo[7]) / mapInfo[11];
        view[0] = (short) nX;
        view[1] = (short) nY;
        return view;

    }

    /**
     * For i > 0 the value is reduced into 0..i-1, so randomInt(60) + 55 gives 55 to 114. For i <=
     * 0 the absolute value comes back unreduced.
     */
    protected final int randomInt(int i) {
        int value = Math.abs(rnd.nextInt());
        if (i > 0) {
            value %= i;
        }
        return value;

    }

    /**
     * Reads byte j of a level's slot array, or writes it when flag is set; a negative slot means
     * the current level. A result of 7 marks a level with no array yet or an index out of range,
     * and the slot-write actions use it to queue the write in placed. A stored 7 therefore reads
     * the same as a missing entry. A write returns 0.
     */
    final byte slotByte(int slot, int j, int k, boolean flag) {
        if (slot < 0) {
            slot = packedVar(2, 0, false);     //当前关卡ID
        }

        byte[] currentData;

        if ((currentData = slots[slot]) == null) {
            return 7;
        }
        if (j < 0 || j >= currentData.length) {       //检查j索引
            return 7;
        }
        if (currentData == null) {
            return 0;
        }
        if (flag) {         //写
            currentData[j] = (byte) k;
            return 0;
        }
        return currentData[j];
    }

    /**
     * Fields 0 to 3 are the bytes of vars[1]. For fields 4 and up, Java takes the shift idx * 16
     * mod 32, so field 4 is the low half of vars[2] and field 5 the high half. A write ORs value
     * in without masking it, so the value must fit its field. For example, packedVar(2, 17, true)
     * puts 17 in bits 16 to 23 of vars[1], and packedVar(5, 0, false) reads vars[2] >> 16 &
     * 0xFFFF.
     */
    private int packedVar(int idx, int value, boolean isWrite) {
        if (isWrite) {
            int shift;
            if (idx < 4) {
                shift = idx * 8;
                vars[1] &= ~(0xFF << shift);
                vars[1] |= value << shift;
            } else {
                shift = idx * 16;
                vars[2] &= ~(0xFFFF << shift);
                vars[2] |= value << shift;
            }
        } else {
            int res;
            int mask;

            // 读取值
            if (idx < 4) {

                res = vars[1] >> idx * 8;
                mask = 0xFF;
            } else {

                res = vars[2] >> idx * 16;
                mask = 0xFFFF;
            }
            return res & mask;
        }
        return 0;
    }

    // portal 传送门信息数据
    final void enterLevel(int[] portal, int j) {
        // portal[j] packs the level in bits 14 to 19, the column in bits 8 to 13, the row in bits
        // 2 to 7 and the direction in bits 0 to 1. Row 12 or 13 becomes 11, and direction 0 forces
        // row 10. For example, (5<<14)|(3<<8)|(12<<2)|1 enters level 5 at column 3, row 11, with
        // direction 1.
        int nId;
        int nX;
        int nY;
        int nDir;

        // 从传送门数据中解析出目标关卡
        nId = portal[j] >> 14 & 0x3f;

        // 从传送门数据中解析出目标坐标
        nX = portal[j] >> 8 & 0x3f;
        nY = portal[j] >> 2 & 0x3f;

        // 从传送门数据中解析出进入方向
        nDir = portal[j] & 3;

        // 调整进入点的行坐标
        if (nY == 12) {
            --nY;
        }
        if (nY == 13) {
            nY = 11;
        }
        if (nDir == 0) {
            nY = 10;
        }
        // 关卡转换处理
        // 1. 运行类型3的关卡脚本
        runEvent(3, true);
        // 2. 通知所有精灵
        notifyActors(3, 0);

        // While transition is set, paint draws nothing until update performs the wipe, so the
        // half-built level never shows.
        transition = true;  // 设置为过渡状态

        // startLevel must come before centerOn and the draw-list rebuild, because both read the
        // new level's map data.
        startLevel(nId, nX, nY, nDir);

        // 重新居中视角到新入口位置
        centerOn(nX, nY, true, true);

        // 清空并重建精灵绘制列表
        drawList.removeAllElements();
        insertSorted(hero);

        hero.setState(nDir, 0);
        placing = false;

        hero.moving = false;

        scrolling = false;
        scrollX = 0;

        camY = 144;

        // During a chase, the next pursuer is scheduled and this level is counted in seen. With a
        // seen of length 3: entering levels 5 and 8 fills two entries, and re-entering 5 changes
        // nothing. Entering a third distinct level fills the last entry, which ends the chase and
        // clears the list.
        if (hero.alerted) {
            delay = randomInt(60) + 55;
            if (seen == null) {
                seen = new int[5];      //设置长度为5
            }
            for (int i = 0; i < seen.length; i++) {
                if (seen[i] == nId) {
                    break;
                }
                if (seen[i] == 0) {
                    seen[i] = nId;      //记录关卡ID
                    break;
                }
            }
            for (int j1 = 0; j1 < seen.length; j1++) {
                System.out.println("j " + seen[j1]);

                if (seen[j1] == 0) {
                    break;
                } else if (j1 == seen.length - 1 && seen[j1] != 0) {
                    hero.alerted = false;
                    delay = 0;
                    removePending = false;
                    for (int j2 = 0; j2 < seen.length; j2++) {
                        seen[j2] = 0;
                    }
                }
            }
        }
        started = true;

        Util.setSoundEnabled(false);
        Util.setSoundEnabled(util.musicOn);



        // This runs after startLevel, so the level's slot array exists and the queued write lands.
        removePlaced(nId);   //应用该关卡暂存的槽位修改
        // Entering level 17, 23 or 30 ends any chase. Those levels and levels 41 to 44 are never
        // saved.
        if (hero.alerted && (nId == 17 || nId == 23 || nId == 30)) {
            hero.alerted = false;
        }
        if (hero.alerted) {
            Util.playSound(3, -1);
        }
        if (nId != 17 && nId != 23 && nId != 30 && nId != 41 && nId != 42 && nId != 43 && nId != 44)  //限定关卡不保存
        {
            // The full state goes to recordName; the alerted flag, the queue and the items go to
            // saveName.
            saveGame();
            saveRecords();
        }
        if (reset) {
            reset = false;
        }

        levelDone = false;
        flags = 127;

    }

    // 将地图格坐标转换为屏幕像素坐标
    final short[] gridToScreen(int cellX, int cellY, short[] out) {

        // A null out writes into view. The result is the cell centre. With steps [6] = 16, [8] =
        // 16, [7] = [9] = 0, 16 by 16 tiles and layout 0, cell (3, 2) gives (56, 40). A nonzero
        // mapInfo[7] adds height that grows toward column 0, because the term uses view[10] -
        // cellX - 1.
        if (out == null) {
            out = view;
        }

        // 计算X和Y坐标（基于标准格子布局）
        out[0] = (short) (mapInfo[6] * cellX + mapInfo[9] * cellY);
        out[1] = (short) (mapInfo[8] * cellY + mapInfo[7] * (view[10] - cellX - 1));  //坐标反转计算

        // Layout 5 adds a further half tile in x to every cell.
        if ((int) mapInfo[0] == 5) {
            out[0] += mapInfo[10] >> 1;
        }

        out[0] += mapInfo[10] >> 1;      //坐标中点
        out[1] += mapInfo[11] >> 1;
        return out;

    }

    // 将精灵按深度/优先级插入绘制列表（drawList）以支持正确的遮挡/绘制顺序
    private boolean insertSorted(Sprite sprite) {
        // Sprites outside the clip are left out and false is returned. Otherwise binary insertion
        // by getSortKey for the current layout keeps drawList ascending. A key not above the first
        // element goes to the front and one not below the last goes to the end; a key equal to an
        // inner element goes right after it.
        if (!sprite.updateVisible(clip)) {
            return false;
        }


        if (drawList.size() == 0) {
            drawList.addElement(sprite);
        } else {
            int key;
            key = sprite.getSortKey((int) mapInfo[0]);
            int l = 0;
            int m = drawList.size() - 1;
            int n = (l + m) / 2;

            if (key <= ((Sprite) drawList.elementAt(0)).getSortKey((int) mapInfo[0])) {
                drawList.insertElementAt(sprite, 0);
            } else if (key >= ((Sprite) drawList.elementAt(m)).getSortKey((int) mapInfo[0])) {
                drawList.insertElementAt(sprite, m + 1);
            } else {
                while (m - l > 1) {
                    int k = ((Sprite) drawList.elementAt(n)).getSortKey((int) mapInfo[0]);
                    if (key == k) {
                        l = n;
                        break;
                    }
                    if (key > k) {
                        l = n;
                    } else {
                        m = n;
                    }
                    n = (l + m) / 2;
                }
                drawList.insertElementAt(sprite, l + 1);
            }
        }
        return true;
    }

    // 游戏状态变量不等于4时返回 true
    protected final boolean isDone() {
       // State 4 is the play state handled by update's case 4. startLevel leaves state 1 or 2
       // until the next update turns it into 4, so right after a level change this reports true.
       if (packedVar(0, 0, false) != 4) {
           return true;
       }
        return false;
    }

    // 从持久化存储中恢复游戏状态（读取上次保存的数据）
    final boolean resume(boolean flag) {
        // With flag set the player is asked first; declining returns true and changes nothing.
        if (flag && !util.confirmMessage(util.getChoiceText(6, -1))) {
            return true;
        }
        util.clearLevel(this);
        boolean flag1 = false;
        Object obj = null;
        try {
            transition = true;

            // Reads only the first non-empty record, in saveGame's order: firstRun, vars, each
            // slot array as a length byte followed by its bytes (0 meaning null), extraVars, the
            // hero, then one block per actor.
            RecordStore recordstore = RecordStore.openRecordStore(recordName, true);
            for (int i = 1; i < recordstore.getNextRecordID(); i++) {
                if (recordstore.getRecordSize(i) <= 0) {
                    continue;
                }
                byte record[] = recordstore.getRecord(i);
                if (record == null) {
                    continue;
                }
                ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(record, 0, record.length);
                DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
                try {
                    firstRun = datainputstream.readBoolean();
                    vars = (int[]) Util.readArray(datainputstream, 0, 1);
                    for (int j = 0; j < slots.length; j++) {
                        byte length;
                        if ((length = datainputstream.readByte()) == 0) {
                            slots[j] = null;
                        } else {
                            slots[j] = new byte[length];
                            datainputstream.read(slots[j]);
                        }
                    }

                    extraVars = (int[]) Util.readArray(datainputstream, 0, 1);
                    hero.load(datainputstream);
                    // x = -1 keeps the hero position just loaded. Loading the actors relies on
                    // startLevel rebuilding them from the map in the same order saveGame wrote
                    // them.
                    if (startLevel(packedVar(2, 0, false), -1, -1, 0)) {
                        for (int k = 0; k < actors.size(); k++) {
                            ((Sprite) actors.elementAt(k)).load(datainputstream);
                        }

                        centerOn(hero.pos[0], hero.pos[1], false, true);
                        // State 1 makes the next update run the re-entry scripts only, as for a
                        // level entered again: they start the actors and redraw the scene.
                        packedVar(0, 1, true);
                        // flag1 is the return value and becomes true only here, after the level
                        // has started.
                        flag1 = true;
                        noSave = false;
                    }
                } catch (Exception exception) {
                }
                datainputstream.close();
                break;
            }
            recordstore.closeRecordStore();
            return flag1;
        } catch (Exception _ex) {
        }
        return flag1;
    }

    // 开始一个新的关卡
    private boolean startLevel(int level, int x, int y, int dir) {

        // 检查是否有关卡数据及其是否有效
        if (!util.loadLevel(level, this, true)) {
            // On a failed load the player sees text 9 with the level number, and noSave stops
            // update until another level loads.
            String[] params = {level + ""};
            util.showMessage(Util.formatText(util.texts[9], params), null);
            noSave = true;
            return false;
        }

        switch (mapInfo[0]) {
            // mapInfo[0] 表示瓦片布局类型

            case 2:
                // Layouts 2 to 4 scale the tile width to a 24-pixel grid step: a 44-pixel tile in
                // layout 2, 42 in layout 3 and 33 in layout 4 each give 24. Layout 5 uses the
                // width for both sides; other layouts use the tile size as it is.
                tileSize[0] = tileSize[1] = (byte) (mapInfo[10] * 24 / 44);
                break;
            case 3:
                tileSize[0] = tileSize[1] = (byte) (mapInfo[10] * 24 / 42);
                break;
            case 4:
                tileSize[0] = tileSize[1] = (byte) (mapInfo[10] * 24 / 33);
                break;
            case 5:
                tileSize[0] = tileSize[1] = mapInfo[10];
                break;

            default:
                tileSize[0] = mapInfo[10];
                tileSize[1] = mapInfo[11];
                break;
        }

        // Stores the level in byte field 2. Zeroing vars[2] afterwards cancels both countdown
        // fields left from the previous level.
        packedVar(2, level, true);
        vars[2] = 0;

        // 设置主角的初始位置和图形帧
        if (imageIds[1].length > 0) {
            // 从imageIds[1]（角色资源ID数组）获取主角的图像数据
            short baseId;
            baseId = imageIds[1][0];

            // resume passes x = -1 to keep the loaded hero position; in that case only the hero's
            // frames and info word are refreshed.
            if (x >= 0) {
                // 如果指定了有效的坐标，则设置主角的初始位置和朝向
                hero.setup(x, y, util.shapes[baseId], util.sizes[baseId], 0);
                hero.setState(dir, 0);
            } else {
                hero.frames = util.shapes[baseId];
                hero.flags = util.sizes[baseId];
            }

        }

        // 清空当前的精灵列表（NPC等）
        actors.removeAllElements();

        // 初始化保存槽位的新关卡数据
        if (slots[level] == null) {
            // 如果该关卡还未有保存数据，创建新槽位
            slots[level] = new byte[scripts.length + 1];
            for (int i = 0; i < slots[level].length; i++) {
                slots[level][i] = 1;
            }
            // A first visit sets state 2, so the next update runs entry event 0 and then event 1.
            // A revisit sets state 1 and runs only event 1.
            packedVar(0, 2, true);
        } else {
            packedVar(0, 1, true);
        }

        // 遍历地图的每个格子，解析NPC和物品
        for (int row = 0; row < mapData.length; row++) {

            for (int col = 0; col < mapData[row].length; col++) {


                // Each cell with a nonzero actor type or subtype becomes one sprite. The scan goes
                // row by row, left to right, and this fixes the actor order that saved games
                // depend on.
                int type = mapData[row][col] >> mapInfo[3] & maskBits[2];
                int subType = mapData[row][col] >> mapInfo[4] & maskBits[3];

                if (type > 0 || subType > 0) {
                    Sprite sprite = new Sprite(this, 0, 0);
                    int nNum = 0;
                    int newFrames[][] = null;

                    // A subtype-only cell gives a sprite with null frames and 0 flags, an
                    // invisible trigger; spriteAt treats those specially.
                    if (type > 0) {
                        int nId;
                        // Type n uses graphic imageIds[1][n-1], so type 1 shares entry 0 with the
                        // hero.
                        nId = imageIds[1][type - 1];
                        nNum = util.sizes[nId];
                        newFrames = util.shapes[nId];
                    }

                    sprite.setup(col, row, newFrames, nNum, subType);
                    actors.addElement(sprite);
                }

            }
        }

        return true;

    }

    // 开始新游戏，重置所有游戏状态
    final boolean newGame() {

        util.runPrologue();
        // 清空所有保存槽位数据
        for (int j = 0; j < slots.length; j++) {
            slots[j] = null;
        }

        // 清空扩展变量（32个额外变量）
        for (int i = 0; i < extraVars.length; i++) {
            extraVars[i] = 0;
        }
        // 清空主要游戏变量
        for (int k = 0; k < vars.length; k++) {
            vars[k] = 0;
        }

        hero.reset();
        noSave = false;
        // State 4 is set before global event 0 runs, so the first update goes straight to play
        // handling.
        packedVar(0, 4, true);
        runEvent(0, false);

        // With actionReady false, only event 0 tokens, action 5 or a wait can start the next
        // script action.
        actionReady = false;
        delay = 0;
        cooldown = 0;
        removePending = false;

        util.boxHeight = 0;

        return true;
    }

    // 碰撞检测系统（用于移动和攻击判定）
    final Sprite spriteAt(int nX, int nY, int i, int j,
                         Sprite sprite, boolean flag) {
        // Probes a box of half-width i and half-height j around pixel (nX, nY) for anything that
        // blocks sprite. A non-null result means blocked: sprite itself for the map edge or a
        // solid tile, otherwise the hero or the actor that was hit. Null means free. screenToGrid
        // without the cell flag gives the point in grid pixels, so k and l are its cell.
        short[] gridPos = screenToGrid(nX, nY, null, false);
        short gridX = gridPos[0];
        short gridY = gridPos[1];
        int k = gridPos[0] / tileSize[0];
        int l = gridPos[1] / tileSize[1];

        short[] rectA = new short[]{
                /*
                 * left */(short) (gridPos[0] - i), /*
                 * top */(short) (gridPos[1] - j), /*
                 * right */(short) (gridPos[0] + i), /*
                 * bottom */(short) (gridPos[1] + j)
        };

        // Leaving the map counts as blocked and is reported as sprite itself.
        if ((rectA[0] < 0) || (rectA[1] < 0) || (rectA[2] >= view[10] * tileSize[0]) || (rectA[3] >= view[11] * tileSize[1])) {
            return sprite;
        }

        int spriteType = ((int) sprite.flags >> 4) & 0x3F;
        // The hero blocks every other sprite except type 1 ones.
        if ((sprite != hero) && hero.collidesWith(rectA) && spriteType != 1) {
            return hero;
        }

        for (int i1 = 0; i1 < actors.size(); i1++) {
            Sprite sprite1;
            if ((sprite1 = (Sprite) actors.elementAt(i1)) != sprite && sprite1.collidesWith(rectA)) {
                // With flag set, invisible trigger actors (those with null frames) do not block. A
                // trigger whose tick for event 4 returns true ends the probe and sets target to a
                // point in its cell: x is 10 for column 0 and column * 16 + 7 otherwise, and y is
                // row * 16 + 8. A trigger at (3, 2) gives (55, 40).
                if ((!(flag)) || (sprite1.frames != null)) {
                    return sprite1;
                }

                if (sprite1.tick(4, 0, false)) {
                    target[0] = sprite1.state[0] == 0 ? sprite1.state[0] * 16 + 10 : sprite1.state[0] * 16 + 7;
                    target[1] = sprite1.state[1] * 16 + 8;
                    return sprite1;
                }
            }
        }

        byte halfW = (byte) (tileSize[0] >> 1);
        byte halfH = (byte) (tileSize[1] >> 1);
        // l1 and i2 tell which side of its cell centre the point lies on. The 2 by 2 block of
        // cells checked starts one cell left or up unless the point lies past the centre. With
        // 16-pixel tiles, x = 40 sits on the centre of column 2 and checks columns 1 and 2, while
        // x = 45 checks columns 2 and 3.
        int l1 = gridX - (k * tileSize[0] + halfW);
        int i2 = gridY - (l * tileSize[1] + halfH);
        int j2 = -1;
        int k2 = -1;
        int l2 = (k - 1) * tileSize[0];
        int i3 = (l - 1) * tileSize[1];
        if (l1 > 0) {
            j2++;
            l2 += tileSize[0];
        }
        if (i2 > 0) {
            k2++;
            i3 += tileSize[1];
        }
        byte[][] nSubRects =
                {
                        {0, 0}, {halfW, 0}, {halfW, halfH}, {0, halfH}
                };
        for (int j3 = 0; j3 < 2; j3++) {
            for (int i4 = 0; i4 < 2; i4++) {
                int col;
                int row;
                if ((col = k + j2 + i4) >= 0 && col < view[10] && (row = l + k2 + j3) >= 0 && row < view[11]) {
                    int l5;
                    if ((l5 = mapData[row][col] >> mapInfo[2] & maskBits[1]) > 0) {
                        short shapeId = imageIds[0][l5 - 1];
                        int shapeInfo = util.sizes[shapeId];
                        // An obstacle shape whose type field is 0 blocks its whole cell. Otherwise
                        // bits 16 to 23 and 24 to 31 of its info word give the half extents of a
                        // box centred on the cell.
                        if ((shapeInfo >> 4 & 0x3F) == 0) {
                            short[] tileRect = new short[]{(short) (l2 + i4 * tileSize[0]), (short) i3, 0, 0};
                            tileRect[2] = (short) (tileRect[0] + tileSize[0]);
                            tileRect[3] = (short) (tileRect[1] + tileSize[1]);

                            if (Util.intersects(rectA, tileRect)) {
                                return sprite;
                            }
                        } else {
                            int maskHalfW = shapeInfo >> 16 & 0xFF;
                            int maskHalfH = shapeInfo >> 24 & 0xFF;

                            int centerX = l2 + (tileSize[0] >> 1) + i4 * tileSize[0];
                            int centerY = i3 + (tileSize[1] >> 1);
                            if (Util.intersects(rectA, new short[]{(short) (centerX - maskHalfW), (short) (centerY - maskHalfH),
                                    (short) (centerX + maskHalfW), (short) (centerY + maskHalfH)})) {
                                return sprite;
                            }
                        }
                    }

                    short[] cellRect = new short[]{(short) (l2 + i4 * tileSize[0]), (short) i3, 0, 0};
                    cellRect[2] = (short) (cellRect[0] + tileSize[0]);
                    cellRect[3] = (short) (cellRect[1] + tileSize[1]);
                    Util.intersects(rectA, cellRect);
                }
            }

            // Moves down one tile for the second row of the block.
            i3 += tileSize[1];
        }
        return null;
    }

    // 将屏幕像素坐标转换为地图格坐标
    final short[] screenToGrid(int nX, int nY, short[] ai, boolean flag) {
        // Inverts the linear part of gridToScreen, and a null ai writes into view. With flag set
        // it returns cell indexes, and -1 for points before the map; without it, results are
        // scaled by tileSize into grid pixels. With steps [6] = 16, [8] = 16, [7] = [9] = 0 and
        // 16-pixel tiles, (56, 40) gives cell (3, 2), or comes back as (56, 40) when unscaled.
        if (ai == null) {
            ai = view;
        }
        int j=mapInfo[7];

        int k = nY * mapInfo[6] +
                nX * j -
                view[10] * mapInfo[7] * mapInfo[6];
        if (!(flag)) {
            k *= tileSize[1];
        }
        ai[1] = (k < 0) && (flag) ? -1 : (short) (k / (mapInfo[7] * mapInfo[9] +
                mapInfo[6] * mapInfo[8]));
        if ((int) mapInfo[0] == 5) {
            nX -= mapInfo[10] >> 1;
        }
        k = nX * mapInfo[8] -
                nY * mapInfo[9] + mapInfo[9] * mapInfo[7] * view[10];
        if (!(flag))
            k *= tileSize[0];
        ai[0] = (k < 0) && (flag) ? -1 : (short) (k / (mapInfo[6] * mapInfo[8] +
                mapInfo[9] * mapInfo[7]));
        return ai;
    }

    // 正常退出游戏
    final boolean exitGame() {

        // Runs exit event 3 on the global script and then on the level script, lets the actors
        // react, then clears the level. It returns true in every case.
        runEvent(3, false);

        runEvent(3, true);
        notifyActors(3, 0);
        util.clearLevel(this);
        return true;
    }

    // 游戏主更新循环 - 处理所有游戏逻辑
    final boolean update(int nKey) {
        // Returns true only while noSave is set; every other path returns false.
        if (noSave)
            return true;
        // The frame count also drives tile animation in drawScene.
        vars[0]++;
        // 当前游戏状态


        int nState = packedVar(0, 0, false);

        // On the first update after a level change, transition is cleared between two wipes and a
        // repaint is forced, so the new level appears only once fully built. The sound plays only
        // outside a chase.
        if (transition) {
            util.startWipe(-1);
            transition = false;
            util.startWipe(1);
            util.repaintNow();
            if (!hero.alerted) {
                Util.playSound(6, 1);
            }
        }

        // The cases fall through: state 2 runs entry event 0 and then event 1, state 1 runs event
        // 1, and states 2, 1 and 3 all end in play state 4.
        switch (nState) {

            case 2:
                runEvent(0, true);
                notifyActors(0, 0);
            case 1:
                runEvent(1, true);
                notifyActors(1, 0);
                flags |= 3;
            case 3:
                packedVar(0, 4, true);
                break;

            case 4:
                if (!started) {
                    hero.restart = true;
                }     //勇者更新

                // When hero.tick returns true, the frame ends here and skips actors, timers and
                // redraw.
                if (!hero.tick(-1, nKey, true)) {
                    notifyActors(-1, nKey);
                    if (hero.alerted) {
                        tickSpawn();
                    }
                    if (removePending) {
                        removeDone();
                    }
                    break;
                }

                return false;
            case 5:

                return false;


            default:
                break;


        }


        // Field 4 counts down for the global script and field 5 for the level script. On the frame
        // one reaches 0, that script's event 8 runs, so a start value of 3 fires on the third
        // update.
        for (int state = 4; state <= 5; state++) {
            int nStateN;
            if ((nStateN = packedVar(state, 0, false)) > 0) {
                nStateN--;
                packedVar(state, nStateN, true);
                if (nStateN <= 0) {
                    runEvent(8, state == 5);
                }
            }

        }


        if (flags != 0) {
            // Rebuilds the sorted list from the hero and every actor except type 1, then appends
            // the first type 1 actor unsorted, so it comes after every sorted entry.
            if ((flags & 2) != 0) {
                int l;
                drawList.removeAllElements();
                insertSorted(hero);
                for (l = 0; l < actors.size(); l++) {
                    int k;
                    if (((k = ((Sprite) actors.elementAt(l)).flags >> 4 & 0x3f) != 1)) {
                        insertSorted((Sprite) actors.elementAt(l));
                    }
                }
                for (l = 0; l < actors.size(); l++) {
                    int k;
                    if ((k = ((Sprite) actors.elementAt(l)).flags >> 4 & 0x3f) == 1) {
                        drawList.insertElementAt((Sprite) actors.elementAt(l), drawList.size());
                        break;
                    }
                }
            }
            util.repaintNow();
        }

        return false;
    }

    private void notifyActors(int event, int key) {
        // Ticks actors in list order and stops at the first whose tick returns true, so a single
        // actor can consume an event.
        for (int i = 0; i < actors.size(); i++) {
            if (((Sprite) actors.elementAt(i)).tick(event, key, false)) {
                break;
            }
        }


    }

    // 将游戏状态保存到持久化存储
    private boolean saveGame() {
        // With no map there is nothing to save, and false is returned.
        if (mapData == null) {

            return false;
        }

        ByteArrayOutputStream bytearrayoutputstream;
        DataOutputStream dataoutputstream;
        boolean flag = false;
        Object g = null;
        bytearrayoutputstream = new ByteArrayOutputStream();
        dataoutputstream = new DataOutputStream(bytearrayoutputstream);
        try {
            try {
                // This order must match resume's reading order.
                dataoutputstream.writeBoolean(firstRun);
                Util.writeArray(dataoutputstream, vars, 1);
                for (int i = 0; i < slots.length; i++) {
                    if (slots[i] == null) {
                        dataoutputstream.writeByte(0);
                    } else {
                        dataoutputstream.writeByte(slots[i].length);
                        dataoutputstream.write(slots[i]);
                    }
                }

                Util.writeArray(dataoutputstream, extraVars, 1);
                hero.save(dataoutputstream);

                for (int j = 0; j < actors.size(); j++) {
                    ((Sprite) actors.elementAt(j)).save(dataoutputstream);
                }

                // The delete sits inside the inner try, so a missing store is ignored and the
                // write still goes ahead. Afterwards the store holds exactly this one record.
                RecordStore.deleteRecordStore(recordName);
            } catch (Exception e) {
            }
            dataoutputstream.close();
            byte data[] = bytearrayoutputstream.toByteArray();

            RecordStore recordstore;
            recordstore = RecordStore.openRecordStore(recordName, true);

            try {
                recordstore.addRecord(data, 0, data.length);
            } finally {
                recordstore.closeRecordStore();
            }
            // True only once the record has been added.
            flag = true;
        } catch (Exception e) {
        }

        return flag;
    }

    final boolean centerOn(int i, int j, boolean flag, boolean flag1) {
        // With flag set, (i, j) is a cell and is first turned into its pixel centre.
        if (flag) {
            gridToScreen(i, j, view);
            i = view[0];
            j = view[1];
        }
        short oldOffsetX = view[6];
        short oldOffsetY = view[7];
        // The x offset puts the point at the clip centre, then is kept between clip[2] - view[8]
        // and 0 so no space past the map shows. With a 240-wide clip, x = 50 gives 70, which is
        // clamped to 0; x = 400 on a 480-wide map gives -280, which is clamped to -240.
        i = (clip[2] + clip[0] >> 1) - i;
        view[6] = (short) i;
        if (view[6] > 0) {
            view[6] = 0;
        }
        if (view[6] > clip[0]) {
            view[6] = clip[0];
        }
        if (clip[2] - view[6] > view[8]) {
            view[6] = (short) (clip[2] - view[8]);
        }
        // y is clamped to the clip top and to the map bottom, with no separate clamp to 0.
        j = (clip[3] + clip[1] >> 1) - j;
        view[7] = (short) j;
        if (view[7] > clip[1]) {
            view[7] = clip[1];
        }
        if (clip[3] - view[7] > view[9]) {
            view[7] = (short) (clip[3] - view[9]);
        }
        // Without flag1, an unchanged offset returns false and skips the recount and the redraw.
        if ((!(flag1)) && (oldOffsetX == view[6]) && (oldOffsetY == view[7])) {
            return false;
        }
        // Layouts 0 and 1 store the visible cell range in view[2..5], rounding the far edge up.
        // With offset -240, 16-pixel tiles and a 240-wide clip, that is columns 15 to 30. Other
        // layouts treat the whole map as visible.
        if (mapInfo[0] < 2) {
            view[2] = (short) (((int) clip[0] - view[6]) / mapInfo[10]);
            view[4] = (short) (((int) clip[2] - view[6] + mapInfo[10] - 1) / mapInfo[10]);
            view[3] = (short) (((int) clip[1] - view[7]) / mapInfo[11]);
            view[5] = (short) (((int) clip[3] - view[7] + mapInfo[11] - 1) / mapInfo[11]);
            if (view[2] < 0) {
                view[2] = 0;
            }
            if (view[3] < 0) {
                view[3] = 0;
            }
            if (view[5] > view[11]) {
                view[5] = view[11];
            }
            if (view[4] > view[10]) {
                view[4] = view[10];
            }
        } else {
            view[2] = view[3] = 0;
            view[4] = view[10];
            view[5] = view[11];
        }
        flags |= 3;
        return true;
    }

    final boolean tryPickup() {
        // Finds the first type 2 actor and the last type 1 actor listed before it; without a type
        // 2 actor it returns false. A 30 by 35 box stands on the type 2 actor's position and an 8
        // by 8 box on the type 1 actor's. If they meet, the type 2 actor is stunned and true is
        // returned.
        int index = 0;
        short heroPosX = 0;
        short heroPosY = 0;
        short edibleX = 0;
        short edibleY = 0;
        for (int i = 0; i < actors.size(); i++) {
            int idx;
            if ((idx = ((Sprite) actors.elementAt(i)).flags >> 4 & 0x3f) == 1) {
                edibleX = ((Sprite) actors.elementAt(i)).pos[0];
                edibleY = ((Sprite) actors.elementAt(i)).pos[1];
            }
            if (idx == 2) {
                heroPosX = ((Sprite) actors.elementAt(i)).pos[0];
                heroPosY = ((Sprite) actors.elementAt(i)).pos[1];
                index = i;
                break;
            }
            if (idx == 2 || i != actors.size() - 1) {
                continue;
            }
            return false;
        }

        if (overlaps(heroPosX - 15, heroPosY - 35, 30, 35, edibleX - 4, edibleY - 8, 8, 8)) {

            ((Sprite) actors.elementAt(index)).stunned = true;
            return true;
        }
        return false;
    }

    final void restartLevel(int level, int x, int y, int dir) {
        // The same level switch as enterLevel, but with no chase bookkeeping, no slot queue and no
        // save; (x, y) is a cell.
        runEvent(3, true);
        notifyActors(3, 0);
        transition = true;
        startLevel(level, x, y, dir);

        centerOn(x, y, true, true);
        drawList.removeAllElements();
        insertSorted(this.hero);
        flags = 127;
    }

    final boolean tryTarget() {
        // The same scan, for the first type 4 actor; it returns false if that actor's state[9] or
        // state[10] is 0. Its 30 by 35 box starts 17 pixels left of and 66 above its position and
        // is tested against the type 1 actor's 8 by 8 box. On overlap the type 4 actor is locked.
        int nTargetIndex = 0;
        int i = 0;
        short heroPosX = 0;
        short heroPosY = 0;
        // nEnemyX,Y 为类型1精灵的坐标
        short nEnemyX = 0;
        short nEnemyY = 0;
        for (; i < actors.size(); i++) {
            int actorType;
            if ((actorType = ((Sprite) actors.elementAt(i)).flags >> 4 & 0x3f) == 1) {
                nEnemyX = ((Sprite) actors.elementAt(i)).pos[0];
                nEnemyY = ((Sprite) actors.elementAt(i)).pos[1];
            }
            if (actorType == 4) {
                if (((Sprite) actors.elementAt(i)).state[9] == 0) {
                    return false;
                }
                heroPosX = ((Sprite) actors.elementAt(i)).pos[0];
                heroPosY = ((Sprite) actors.elementAt(i)).pos[1];
                nTargetIndex = i;
                break;
            }
            if (actorType == 4 || i != actors.size() - 1)
                continue;
            return false;
        }

        if (((Sprite) actors.elementAt(nTargetIndex)).state[10] == 0) {
            return false;
        }
        if (overlaps(heroPosX - 17, heroPosY - 66, 30, 35, nEnemyX - 4, nEnemyY - 8, 8, 8)) {
            ((Sprite) actors.elementAt(nTargetIndex)).locked = true;
            return true;
        }
        return false;
    }

    // 两个矩形区域是否重叠（矩形由左上角坐标和宽高给出）
    private static boolean overlaps(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {

        // The comparisons are strict, so boxes that only share an edge do not overlap: (0, 0, 10,
        // 10) and (10, 0, 5, 5) give false.
        if ((x1 + w1 > x2) && (y1 + h1 > y2) && (x1 < x2 + w2) && (y1 < y2 + h2))
            return true;
        else
            return false;
    }

    // 执行特定事件对应的脚本
    final boolean runScript(int[] script, int nType, int nId, int actId, String[] message, Sprite sprite) {
        // Returns true when an event 4 token matched. It also returns true at once when action 1
        // changes level or when the cutscene portal action sets a hero state.
        boolean flag = false;
        System.out.println("-0-");
        // A null script runs nothing, and so does an nId of 7, the value slotByte gives for a
        // level without a slot array.
        if (script == null || nId == 7)
        {
            return flag;
        }

        for (int nIndex = 0; nIndex < script.length; nIndex++) {
            if (nType == 0) {
                actionReady = true;
            }
            int nHit;

            // Token layout: bits 28 to 31 give the event type, bits 24 to 26 an id filter where 0
            // matches anything, bit 27 selects actId instead of nId for the filter, and bits 20 to
            // 23 give the action. Tokens for other event types or ids are skipped.
            if ((script[nIndex] >> 28 & 0xf) != nType ||
                    ((nHit = script[nIndex] >> 24 & 7) != 0
                            && ((script[nIndex] >> 27 & 1) == 0 ? nHit != nId : nHit != actId))) {

                continue;
            }

            int nAction;
            nAction = script[nIndex] >> 20 & 15;

            // Event 4 tokens reset an idle hero to state[9], unless the action is 1 or state[10]
            // is 2. Message codes 239 and 238 open and close a cutscene; outside one, confirmed is
            // set and a repaint is forced.
            if (nType == 4) {
                if (!hero.moving && nAction != 1 && hero.state[10] != 2) {
                    hero.setState(hero.state[9], 0);
                }
                flag = true;
                int nMessage = 0;
                if (nAction == 0) {
                    nMessage = script[nIndex] >> 10 & 0xff;
                }
                if (nMessage == 239 && nAction == 0) {
                    cutscene = true;
                } else if (nMessage == 238 && nAction == 0) {
                    cutscene = false;
                }
                if (!cutscene) {
                    confirmed = true;
                    util.repaintNow();
                }
            }
            if (nAction == 5) {
                actionReady = true;
            }
            // A positive wait lets this token act and counts down, so a wait of n admits n more
            // tokens.
            if (wait > 0) {
                actionReady = true;
                wait--;
            }
            if (nAction == 0) {
                int nMessage = script[nIndex] >> 10 & 0xff;
                System.out.println("nAction " + nMessage);
            }

            // Outside a cutscene, a ready token runs the first switch and uses up actionReady.
            // Inside one, a ready token only spends the flag and is skipped, while tokens arriving
            // with the flag clear go to the second switch.
            if (actionReady) {
                actionReady = false;
                if (cutscene) {
                    continue;
                }
                switch (nAction) {
                    // 显示文本消息（对话等）
                    case 0: {

                        // While an item mode is active, most actions run only if a matching action
                        // 7 has set hero.canUse.
                        if (mode != 0) {
                            if (!hero.canUse) {
                                break;
                            }
                        }
                        inDialog = true;
                        textIndex = 0;

                        int nMessage;
                        // Codes below 238 index message lines. A leading digit 3 to 9 picks the
                        // speaker portrait and is dropped. A leading '@' attaches the given
                        // sprite's last frame and '^' the hero's. Each line must be non-empty.
                        if ((nMessage = script[nIndex] >> 10 & 0xff) < 238) {
                            String[] temp = Util.splitLines(message[nMessage]);
                            for (int i = 0; i < temp.length; i++) {
                                int[] framex = null;
                                char first = temp[i].charAt(0);
                                switch (first) {
                                    case '3':
                                        speaker = speaker3;
                                        temp[i] = temp[i].substring(1);
                                        break;

                                    case '4':
                                        speaker = speaker4;
                                        temp[i] = temp[i].substring(1);
                                        break;

                                    case '5':
                                        speaker = speaker5;
                                        temp[i] = temp[i].substring(1);
                                        break;

                                    case '6':
                                        speaker = speaker6;
                                        temp[i] = temp[i].substring(1);
                                        break;
                                    case '7':
                                        speaker = speaker7;
                                        temp[i] = temp[i].substring(1);
                                        break;
                                    case '8':
                                        speaker = speaker8;
                                        temp[i] = temp[i].substring(1);
                                        break;
                                    case '9':
                                        speaker = speaker9;
                                        temp[i] = temp[i].substring(1);
                                        break;
                                }
                                if (first == '@' && sprite != null) {
                                    framex = sprite.lastFrame();
                                    temp[i] = temp[i].substring(1);
                                } else if (first == '^') {
                                    framex = hero.lastFrame();
                                    temp[i] = temp[i].substring(1);

                                }
                                util.showMessage(temp[i], framex);
                            }

                            break;
                        }


                        if ((nMessage == 239) || (nMessage == 238)) {           //开始和结束标记
                            break;
                        }

                        // Codes 250 and up pick overlay frame code - 244. So 251 shows frame 7
                        // with a sound and a popup, while 252 loads frame 8 and runs the game over
                        // instead.
                        this.popupFrame = nMessage - 250 + 6;

                        util.loadAnimation(popupFrame, util.overlays, true);


                        if (nMessage == 252)
                        {

                            this.util.runGameOver();
                            break;
                        }
                        Util.playSound(3, 1);
                        util.runPopup();
                        break;
                    }
                    // 切换到另一个关卡
                    case 1: {
                        // 从script解析出目标关卡信息
                        int nlv = script[nIndex] >> 14 & 0x3f;
                        // Action 1 uses the portal layout (level in bits 14 to 19, column 8 to 13,
                        // row 2 to 7, direction 0 to 1) without enterLevel's row adjustments.
                        // Returning here stops the old level's script.
                        int nx = script[nIndex] >> 8 & 0x3f;
                        int ny = script[nIndex] >> 2 & 0x3f;
                        int ndir = script[nIndex] & 3;

                        // 关卡转换处理
                        this.runEvent(3, true);
                        this.notifyActors(3, 0);
                        transition = true;  //设置为过渡状态

                        startLevel(nlv, nx, ny, ndir);
                        centerOn(nx, ny, true, true);

                        this.drawList.removeAllElements();
                        this.insertSorted(this.hero);
                        flags = 127;
                        return true;
                    }

                    // 修改时间计数器
                    case 2: {
                        // The low 20 bits set a countdown: the given sprite's pos[2]; otherwise
                        // field 5 for the level script or field 4 for the global one, matching the
                        // events update fires.
                        int n = script[nIndex] & 0xfffff;
                        if (sprite!= null) {
                            sprite.pos[2] = (short)n;
                            break;
                        }
                        if (script == scripts[0]) {
                            packedVar(5, n, true);
                            break;
                        }
                        packedVar(4, n, true);
                        break;
                    }
                    // 修改保存槽位中的数据
                    case 3: {

                        if (mode != 0) {
                            if (!hero.canUse)
                                break;
                        }
                        // The level is in bits 12 to 19, the index in bits 4 to 11 and the value
                        // in bits 0 to 3. A 7 from slotByte queues the write in placed until that
                        // level is entered.
                        int slot = script[nIndex] >> 12 & 0xff;
                        int index = script[nIndex] >> 4 & 0xff;
                        int d2 = script[nIndex] & 0xf;
                       System.out.println( slot+" "+index+" "+d2);
                        byte data = slotByte(slot, index, d2, true);

                        if (data == 7) {
                            int newData[] = {slot, index, d2};
                            placed.addElement(newData);
                        }


                        if (slot == packedVar(2, 0, false)) {
                            for (int i2 = 0; i2 < actors.size(); i2++) {
                                Object obj = actors.elementAt(i2);
                            }

                        }

                        break;
                    }


                    // 使英雄移动
                    case 4: {

                        if (hero.blocked) {
                            break;
                        }

                        int nOpType;
                        // Op 3 always starts a walk in direction 3. Other ops need item mode 0,
                        // and op 1 is also refused during a chase. The walk heads toward target:
                        // an x beyond hero column * 16 gives direction 1, else 3, and a target row
                        // of 8 or less gives lastDir 2, else 4. For example, target[0] = 55 with
                        // the hero in column 2 gives direction 1.
                        if ((nOpType = script[nIndex] & 0xff) == 3) {
                            hero.moving = true;
                            hero.pendingDir = 3;
                            hero.lastDir = -1;
                            break;
                        }
                        if ((nOpType == 2 && mode != 0) || (nOpType != 2 && mode != 0) ||
                                (nOpType == 1 && hero.alerted)) {
                            break;
                        }
                        hero.moving = true;
                        hero.pendingDir = (byte) (target[0] > hero.state[0] * 16 ? 1 : 3);
                        hero.lastDir = (byte) (target[1] / 16 <= 8 ? 2 : 4);
                        break;
                    }

                    // 生成敌人并放置到地图上
                    case 14: {

                        if (mode != 0) {

                            if (!hero.canUse) {


                                break;
                            }
                        }

                        // The column is in bits 14 to 19, the state in 8 to 13 and the kind in 6
                        // to 7, which picks graphic imageIds[1][kind]; a second state value is in
                        // the low 6 bits. The row is always 11. Kind 2 starts a chase whose seen
                        // list has 2 to 6 entries.
                        int nEnemyX = script[nIndex] >> 14 & 0x3f;
                        int nEnemyY = script[nIndex] >> 8 & 0x3f;
                        int nKind = script[nIndex] >> 6 & 3;
                        int dir = script[nIndex] & 0x3f;

                        if (nKind == 2) {
                            seen = null;
                            seen = new int[randomInt(5) + 2];
                            hero.alerted = true;
                            Util.playSound(3, -1);

                        }

                        Sprite enemy = new Sprite(this, 0, 0);
                        short shapeId = this.imageIds[1][nKind];

                        int acNum = this.util.sizes[shapeId];
                        int[][] enemyFrames = this.util.shapes[shapeId];


                        enemy.setup(nEnemyX, 11, enemyFrames, acNum, 0);

                        this.actors.addElement(enemy);
                        if (dir != 0) {
                            ((Sprite) this.actors.elementAt(this.actors.size() - 1)).setState(nEnemyY, dir);
                        } else {
                            ((Sprite) this.actors.elementAt(this.actors.size() - 1)).setState(nEnemyY, 0);
                        }
                        placing = false;
                        break;
                    }

                    case 5:
                        if (sprite != null) {
                            // The timer values come from bits 12 to 19, from bits 8 to 15 less 25,
                            // and from hero.state[5]. The low 3 bits set the sprite state.
                            sprite.setTimer(script[nIndex] >> 12 & 0xFF, (script[nIndex] >> 8 & 0xFF) - 25, hero.state[5]);
                            sprite.setState(script[nIndex] & 7, 0);
                        }
                        break;
                    case 6: {


                        if (mode != 0) {
                            if (!hero.canUse) {


                                break;
                            }
                        }
                        int param;
                        param = script[nIndex] >> 10 & 1023;
                        hero.hasItem(param);
                        break;
                    }

                    // 使用道具
                    case 7:
                        // Only a token whose bits 14 to 19 equal the active mode acts. It sets
                        // wait from the low 6 bits, allows use, removes the selected item unless
                        // the mode is 4, and compacts the bar in one pass, so [3, 0, 5, 0] becomes
                        // [3, 5, 0, 0]. Then the selection and the mode are cleared.
                        if (mode != 0) {
                            int nModeType = script[nIndex] >> 14 & 0x3f;
                            int nCount = script[nIndex] & 0x3f;
                            if (nModeType == mode) {
                                wait = nCount;
                                hero.canUse = true;

                                if (nModeType != 4) {
                                    hero.items[selectedSlot - 1] = 0;
                                }

                                for (int i = 0; i < hero.items.length; i++) {
                                    if (hero.items[i] == 0 && i < hero.items.length - 1) {
                                        hero.items[i] = hero.items[i + 1];
                                        hero.items[i + 1] = 0;
                                    }
                                }

                                placing = false;
                                armed = false;
                                actionReady = false;
                                confirmed = false;
                                mode = 0;
                                selectedSlot = 0;
                                util.repaintNow();
                            }
                        }
                        break;

                    // 修改关卡槽位数据
                    case 8: {
                        if (mode != 0) {

                            if (!hero.canUse) {


                                break;
                            }
                        }

                        // 当前关卡ID
                        int currentLevel=packedVar(2, 0, false);

                        // 解析目标的地图索引
                        int nLevel = script[nIndex] >> 12 & 0xff;


                        // The level is in bits 12 to 19, the value in 9 to 11 and the index in 0
                        // to 8. Nothing is written when the level has no slot array or the value
                        // is 0. On the current level, every actor whose state[8] equals the index
                        // gets state[7] = -1.
                        int nStateM = script[nIndex] >> 9 & 7;
                        int nBlockIndex = script[nIndex] & 0x1ff;

                        if (slots[nLevel] != null) {
                            if (nStateM > 0) {
                                slots[nLevel][nBlockIndex] = (byte) nStateM;
                            }
                            // 如果目标地图是当前地图，通知关联该索引的精灵
                            if (nLevel == currentLevel) {
                                for (int i5 = 0; i5 < actors.size(); i5++) {
                                    Sprite sprite5;
                                    if ((sprite5 = (Sprite) actors.elementAt(i5)).state[8] == nBlockIndex) {
                                        sprite5.state[7] = -1;
                                    }
                                }
                            }
                        }
                        break;
                    }

                    // 执行音效等特殊指令
                    case 9: {

                        if (mode != 0) {

                            if (!hero.canUse) {


                                break;
                            }
                        }

                        int param;
                        // A low byte of 99 sets reset, 3 and 4 play sounds, 40 starts dialogue 13
                        // and 51 requests exit; other values do nothing.
                        if ((param = script[nIndex] & 0xff) == 99) {
                            reset = true;
                            placing = false;


                        } else if (param == 3) {
                            Util.playSound(5, 1);

                        } else if (param == 4) {
                            Util.playSound(6, 1);
                        }

                        else if (param == 40) {
                            util.runDialogue(13);
                        } else if (param == 51) {
                            exitRequested = true;
                        }

                        break;
                    }
                    case 10:


                        if (!hero.alerted)      //设置 wait 值
                        {


                            // Outside a chase, bits 1 to 10 set wait.
                            wait = script[nIndex] >> 1 & 0x3ff;

                        }
                        break;

                    case 11: {
                        int nItemType = script[nIndex] >> 14 & 0x3f;
                        int k3 = script[nIndex] >> 8 & 0x3f;
                        int i3 = script[nIndex] & 0xff;
                        // Asks a yes or no question from the message in bits 14 to 19. With a low
                        // byte above 0, the hero must also hold the item in bits 8 to 13. Yes runs
                        // this script's event 9 tokens and anything else its event 10 tokens, with
                        // the same ids.
                        if ((i3 > 0 && !hero.hasItem(k3)) || !util.confirmMessage(message[nItemType]))
                            runScript(script, 10, nId, actId, message, sprite);
                        else
                            runScript(script, 9, nId, actId, message, sprite);


                        break;
                    }

                    case 12: {


                        int nMessageD = script[nIndex] >> 14 & 0x3f;
                        int itemId = script[nIndex] >> 8 & 0x3f;
                        int i4 = script[nIndex] & 0xff;

                        // The message's first line is the question and the rest are answers, so it
                        // needs at least two lines. The chosen index becomes both nId and actId
                        // for the event 11 tokens; a negative choice runs nothing.
                        if (!(i4 > 0 && !hero.hasItem(itemId))) {
                            String parts[] = Util.splitLines(message[nMessageD]);

                            if (parts.length <= 1)
                                break;

                            String question = parts[0];
                            String answers[] = new String[parts.length - 1];
                            for (int i5 = 0; i5 < answers.length; i5++) {
                                answers[i5] = parts[i5 + 1];
                            }

                            int choice = util.selectOption(question, answers);
                            if (choice >= 0)
                                runScript(script, 11, choice, choice, message, sprite);
                        }
                        break;
                    }
                    case 13: {

                        if (mode != 0) {
                            if (!hero.canUse) {


                                break;
                            }
                        }


                            byte nX;
                        byte nY;
                        // Puts the hero on the cell given by bits 10 to 15 and the low 6 bits,
                        // then calls followHero 40 times.
                        nX = (byte) (script[nIndex] >> 10 & 0x3f);
                        nY = (byte) (script[nIndex] & 0x3f);
                        hero.state[0] = nX;
                        hero.state[1] = nY;
                        gridToScreen(nX, nY, hero.pos);
                        for (int j6 = 0; j6 < 40; j6++) {
                            hero.followHero();
                        }
                        break;
                    }


                }


            } else if ((cutscene && confirmed) || (cutscene && !placing)) {
                switch (nAction) {

                    case 0: {

                        this.inDialog = true;

                        this.textIndex = 0;

                        int nMessage;

                        // The line parsing matches the first switch, but codes 238 and up show
                        // nothing here. After a normal message, a lastDir of 2 is reset to 0.
                        if ((nMessage = script[nIndex] >> 10 & 0xff) < 238) {
                            String[] lines = Util.splitLines(message[nMessage]);

                            for (int i = 0; i < lines.length; i++) {
                                int[] lineFrame = null;
                                char first = lines[i].charAt(0);
                                switch (first) {
                                    case '3':
                                        speaker = speaker3;
                                        lines[i] = lines[i].substring(1);
                                        break;

                                    case '4':
                                        speaker = speaker4;
                                        lines[i] = lines[i].substring(1);
                                        break;

                                    case '5':
                                        speaker = speaker5;
                                        lines[i] = lines[i].substring(1);
                                        break;

                                    case '6':
                                        speaker = speaker6;
                                        lines[i] = lines[i].substring(1);
                                        break;
                                    case '7':
                                        speaker = speaker7;
                                        lines[i] = lines[i].substring(1);
                                        break;
                                    case '8':
                                        speaker = speaker8;
                                        lines[i] = lines[i].substring(1);
                                        break;
                                    case '9':
                                        speaker = speaker9;
                                        lines[i] = lines[i].substring(1);
                                        break;


                                }
                                if (first == '@' && sprite != null) {
                                    lineFrame = sprite.lastFrame();
                                    lines[i] = lines[i].substring(1);
                                } else if (first == '^') {
                                  lineFrame=hero.lastFrame( );
                                    lines[i] = lines[i].substring(1);
                                }

                                this.util.showMessage(lines[i], lineFrame);

                            }
                        }

                        if (nMessage != 238 && nMessage != 239 && this.hero.lastDir == 2)
                            this.hero.lastDir = 0;
                        break;
                    }

                    case 1: {
                        this.lastScript = script;
                        this.lastIndex = nIndex;
                        int portalDir;
                        // A row field of 13 passes this token to enterLevel, which saves and
                        // switches level. A row field of 12 sets hero state 6 and any other value
                        // sets state 4; both end the script.
                        if ((portalDir = script[nIndex] >> 2 & 63) == 13) {
                            placing = false;
                            armed = false;
                            actionReady = false;
                            confirmed = false;

                            enterLevel(this.lastScript, this.lastIndex);
                        } else if (portalDir == 12) {

                            this.hero.setState(this.hero.state[9], 6);
                            return true;
                        } else {

                            this.hero.setState(this.hero.state[9], 4);
                            return true;
                        }

                        break;
                    }

                    case 3: {
                        // The same queued slot write as action 3 in the first switch.
                        int slot = script[nIndex] >> 12 & 255;
                        int index = script[nIndex] >> 4 & 255;
                        int value = script[nIndex] & 15;
                        System.out.println(slot + " " + index + " " + value);

                        byte result = this.slotByte(slot, index, value, true);
                        if (result == 7) {
                            int entry[] = new int[]{slot, index, value};
                            this.placed.addElement(entry);
                        }

                        if (slot == packedVar(2, 0, false)) {

                            for (int i1 = 0; i1 < this.actors.size(); i1++) {
                                Object obj = this.actors.elementAt(i1);
                            }
                        }
                        break;
                    }

                    case 4: {
                        if (this.hero.blocked)
                            break;

                        int nOpType;
                        // Ops 3, 4 and 5 walk the hero in directions 3, 2 and 1, with no target or
                        // item checks.
                        if ((nOpType = script[nIndex] & 255) == 3) {

                            hero.moving = true;
                            hero.pendingDir = 3;
                            hero.lastDir = -1;
                        } else if (nOpType == 4) {

                            hero.moving = true;
                            hero.pendingDir = 2;
                            hero.lastDir = -1;
                        } else if (nOpType == 5) {

                            hero.moving = true;
                            hero.pendingDir = 1;
                            hero.lastDir = -1;
                        }
                        break;
                    }

                    case 6: {

                        int param = script[nIndex] >> 10 & 1023;
                        hero.hasItem(param);
                        break;
                    }

                    case 8: {
                        int currentLevel = this.packedVar(2, 0, false);

                        int nLevel = script[nIndex] >> 12 & 255;

                        int nStateM = script[nIndex] >> 9 & 7;

                        int nBlockIndex = script[nIndex] & 511;

                        if (this.slots[nLevel] != null) {

                            if (nStateM > 0) {
                                this.slots[nLevel][nBlockIndex] = (byte) nStateM;

                            }

                            if (nLevel == currentLevel) {

                                for (int i2 = 0; i2 < this.actors.size(); i2++) {
                                    Sprite linked;
                                    if ((linked = (Sprite) this.actors.elementAt(i2)).state[8] == nBlockIndex) {

                                        linked.state[7] = -1;
                                    }
                                }
                            }
                        }

                        break;
                    }

                    case 9:
                        // Special codes: 1 and 72 mark the level done, 66 and 67 set cooldown to
                        // 120, 68 and 69 set it to 12000, 70 makes the hero fast and 71 starts the
                        // ending. Codes 21, 67 and 69 also set hero states.
                        switch (script[nIndex] & 255) {
                            case 0:
                              Util.playSound(0,-1);
                              break;

                            case 1:
                                Util.playSound(4,-1);
                                levelDone=true;
                                break;

                            case 21:
                                hero.setState(3,2);
                                break;

                            case 66:
                                cooldown=120;
                                break;
                            case 72:
                                Util.playSound(4,-1);
                                levelDone=true;
                                break;
                            case 67:
                                hero.setState(1,hero.state[10]);
                                cooldown=120;
                                break;
                            case 68:

                                cooldown=12000;
                                break;
                            case 69:
                                cooldown=12000;
                                hero.setState(3,hero.state[10]);
                                break;

                            case 70:
                                hero.fast = true;
                                break;
                            case 71:
                                gameEnding = true;
                                break;


                            case 77:

                                // Code 77 grades the bar. Holding item 6 gives 2, and item 6 plus
                                // exactly three entries among ids 7, 8 and 11 gives 3; the grade
                                // is written to byte 2 of level 40. Without item 6 nothing is
                                // written. The write is also dropped if level 40 has no slot
                                // array, because this path does not queue it.
                                int fruit=0;
                                for (int j1 = 0; j1 < this.hero.items.length; j1++) {
                                    if (this.hero.items[j1] == 6) {
                                        fruit = 2;
                                        break;
                                    } else if (this.hero.items[j1] == 6 || j1 != this.hero.items.length - 1)
                                        continue;

                                    fruit = 1;

                                }

                                if (fruit == 2) {

                                    int a = 0;
                                    for (int k1 = 0; k1 < this.hero.items.length; k1++)

                                        if (this.hero.items[k1] == 7 || this.hero.items[k1] == 8 || this.hero.items[k1] == 11)
                                            a++;

                                    fruit = a == 3 ? 3 : 2;

                                }

                                if (fruit == 2)
                                {
                                    this.slotByte(40, 2, 2, true);

                                    if (40 == this.packedVar(2, 0, false)) {


                                        for (int i1 = 0; i1 < this.actors.size(); i1++) {
                                            this.actors.elementAt(i1);

                                        }
                                    }
                                } else if (fruit == 3) {

                                    this.slotByte(40, 2, 3, true);

                                    if (40 == this.packedVar(2, 0, false)) {
                                        for (int i1 = 0; i1 < this.actors.size(); i1++) {

                                            this.actors.elementAt(i1);

                                        }
                                    }
                                }

                                break;
                        }

                        break;

                    case 14: {

                        if (mode != 0) {
                            if (!hero.canUse) {
                                break;
                            }
                        }

                        int nEnemyX = script[nIndex] >> 14 & 0x3f;
                        int nEnemyY = script[nIndex] >> 8 & 0x3f;
                        int nKind = script[nIndex] >> 6 & 3;
                        int dir = script[nIndex] & 0x3f;

                        // The same enemy spawn as action 14 in the first switch.
                        if (nKind == 2) {
                            seen = null;
                            seen = new int[randomInt(5) + 2];
                            hero.alerted = true;
                            Util.playSound(3, -1);

                        }

                        Sprite enemy = new Sprite(this, 0, 0);
                        short shapeId = this.imageIds[1][nKind];

                        int acNum = this.util.sizes[shapeId];
                        int[][] enemyFrames = this.util.shapes[shapeId];


                        enemy.setup(nEnemyX, 11, enemyFrames, acNum, 0);

                        this.actors.addElement(enemy);
                        if (dir != 0) {
                            ((Sprite) this.actors.elementAt(this.actors.size() - 1)).setState(nEnemyY, dir);
                        } else {
                            ((Sprite) this.actors.elementAt(this.actors.size() - 1)).setState(nEnemyY, 0);
                        }
                        placing = false;


                        break;
                    }
                }
            }

        }


        return flag;
    }


    // 运行游戏事件脚本
    // flag=true 运行关卡脚本，否则运行全局脚本
    private void runEvent(int mode, boolean flag) {
        // The parameter mode is the event type and hides the item-mode field. The level script
        // gets byte 0 of the current level's slot as nId and byte field 1 as actId. The global
        // script uses field 1 for both ids and util.texts for its messages.
        int i = packedVar(1, 0, false);
        if (flag) {
            if (scripts == null) {
                return;
            }
            runScript(scripts[0], mode, slotByte(-1, 0, 0, false), i, messages[0], null);
        } else {
            runScript(util.frameTable, mode, i, i, util.texts, null);
        }
    }


}
