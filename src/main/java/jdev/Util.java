/*
 * Runs a game on a canvas. The constructor unpacks a packed resource blob from "/res.png" into
 * lookup tables and starts a thread whose run method shows a splash countdown and a title, then
 * loops over screen states 99 (wait for a key), 100 (main menu) and 101 (in game). Sprites are
 * drawn from packed integers in spriteInfo and compositeSprites, and their images come from
 * "/resimg.png" on demand through per-image reference counts kept by applyImageRefs. Key callbacks
 * only record heldKey, keyReleased and timers, which the loop thread reads through pollInput. The
 * modal loops (runMenuLoop, runChoiceLoop, runTextBox, runSelection and the run* sequences) block
 * that thread and repaint through repaintNow, while paint picks what to draw from screenState and
 * the fields those loops set.
 */
package jdev;

import com.alcatelonetouchx.CanvasPlus;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class Util
  extends CanvasPlus
  implements Runnable
{
  /**
   * Box mode passed to runTextBox; drawMessageBox draws nothing while it is 4, the value
   * runTextBox stores when a dialogue box closes.
   */
  int menuState;
  /**
   * While true, drawPrologue paints the black prologue screen with its revealed lines; runPrologue
   * sets it for the length of the sequence.
   */
  boolean showText;
  /**
   * Main menu entry picked last; runMenuLoop starts its cursor here, and paint uses it to choose
   * the menu animation frame.
   */
  private byte lastChoice = 0;
  boolean busy;
  /**
   * Per-line fade levels for lines, raised in steps of 10 up to 255 by runCountdownEnding and
   * runCredits.
   */
  int[] textAlpha;
  /**
   * Page of eight lines shown by runDialogue; it never drops below 0.
   */
  int pageIndex;
  /**
   * Text lines of the running sequence, one entry per newline-separated line of a texts entry;
   * drawPrologue draws them 20 pixels apart.
   */
  String[] lines;
  /**
   * True while runTitle waits for its choice; paint then draws only the commands animation on
   * black.
   */
  boolean splashActive;
  boolean musicOn = true;
  /**
   * Small plain system font, used for the prologue lines.
   */
  public static final Font textFont = Font.getFont(0, 0, 8);
  private boolean allowBack = true;
  private boolean showProgress = true;
  private boolean paused = false;
  private boolean exiting = false;
  /**
   * Default size; the constructor overwrites it from the resource header and then again from the
   * canvas size.
   */
  static short screenHeight = 320;
  static short screenWidth = 240;
  protected Image[] images;
  protected Font font;
  private GameScreen level;
  /**
   * Animation slot for the game-over picture loaded by runGameOver, flushed again after three
   * seconds.
   */
  Vector pending;
  boolean ignoreInput = false;
  private int[] choiceValues = null;
  boolean showBackArrow = true;
  /**
   * Pairs of bytes (device code, code to use) that keyPressed applies before recording a key; null
   * when the resource has none.
   */
  private byte[] keyMap = null;
  /**
   * Visible height of the prologue text area; runPrologue grows it to 210 so drawPrologue's clip
   * uncovers one 20-pixel line after another.
   */
  int boxHeight;
  /**
   * Two ints per sprite: the first holds the image index in bits 24-31 and the source x and y in
   * bits 12-23 and 0-11, each stored plus 2048; the second holds the transform code in bits 24-31,
   * width in bits 12-23 and height in bits 0-11.
   */
  private int[] spriteInfo;
  /**
   * Direction of the screen wipe drawn at the end of paint, or -1 for none; 1 and 3 draw
   * horizontal bands, every other value vertical ones.
   */
  private byte wipeDirection = -1;
  /**
   * Parts lists for sprite frames whose top bit is set; each part packs a sprite id in bits 20-30
   * and an x and y offset in bits 10-19 and 0-9, each stored plus 512.
   */
  protected int[][] compositeSprites;
  protected int[] frameTable;
  /**
   * Reference count per image; applyImageRefs loads an image while its count is above zero and
   * drops it when the count reaches zero or below.
   */
  private byte[] imageRefs;
  private short panelHeight;
  private byte selectedItem;
  /**
   * Flag bits of the open text box, as described at runTextBox; paint reads bits 1, 2 and 4 to
   * draw the button labels.
   */
  private byte boxFlags;
  private short panelWidth;
  private short panelY;
  /**
   * Key code currently held down, or 0; pollInput reports it and keyPressed replaces it.
   */
  private int heldKey = 0;
  protected byte lineHeight;
  /**
   * Progress of image loading in percent; paint draws the bar only while it is above zero, and
   * applyImageRefs sets it to -1 when it finishes.
   */
  private byte loadPercent;
  /**
   * Number of scroll positions of the help screen or the open text box; 0 when everything fits.
   */
  private int scrollMax;
  private byte itemCount;
  private int menuX;
  private int menuY;
  protected int[][][] shapes;
  protected int[] sizes;
  /**
   * Shared cursor: the highlighted row in menus, or the first visible line when the help text or a
   * text box scrolls.
   */
  private int selectedIndex;
  private byte wipeSize;
  /**
   * Repeat delay of the held key: -1 marks a fresh press, positive values are polls still to skip,
   * 0 means repeat on every poll.
   */
  private byte keyHoldTimer = 0;
  /**
   * Polls left after a release; a press arriving while it is above zero gets no repeat delay.
   */
  private byte keyCooldown = 0;
  /**
   * Whole resource file in memory; the first four bytes stay zero because reading starts at offset
   * 4, so table offsets count from the start of the file.
   */
  private byte[] resourceBytes;
  /**
   * Tables read from the resource header; entry 3 holds image offsets into "/resimg.png", entry 4
   * animation offsets and entry 5 level offsets into resourceBytes.
   */
  private int[][] resourceTable;
  /**
   * Screen the paint and run loops are in: 0 splash countdown, 1 after the countdown, 3 help, 99
   * waiting for a key, 100 main menu, 101 in game.
   */
  private byte screenState;
  /**
   * Set to -1 by keyReleased; the next pollInput clears the held key and starts the cooldown.
   */
  private int keyReleased = 0;
  /**
   * Counts splash seconds down, then serves as the animation frame for menus and boxes; modal
   * loops reset it when they start.
   */
  private int frameCounter = 0;
  /**
   * Sound resources by index; playSound opens entries 0 to 4 as MIDI and the rest as WAV.
   */
  static String[] soundFiles = { "/zong.mid", "/2(cuowu).mid", "/3(cuowu).mid", "/jz.mid", "/shengmi.mid", "/bolt.wav", "/door close.wav", "/scream.wav", "/xg3.wav", "/s2.wav" };
  Vector overlays;
  boolean transitioning;
  /**
   * One Player per sound file, created on the first playSound call and kept for the rest of the
   * run.
   */
  static Player[] players;
  /**
   * Index last started by playSound; passing -1 replays it.
   */
  static int currentPlayer;
  static boolean soundEnabled = true;
  /**
   * String table from the resource; many entries hold several lines separated by newlines, read
   * through getLine and splitLines.
   */
  protected String[] texts;
  /**
   * Help text wrapped to screen width once in initLevel, drawn by drawTextPanel in state 3.
   */
  private String[] helpLines;
  private String imagePath = "/resimg.png";
  /**
   * Wrapped text of the open text box; paint draws the box only while it is non-null.
   */
  private String[] menuItems = null;
  /**
   * Options of the open choice menu, shown by drawHud while non-null.
   */
  private String[] dialogLines = null;
  /**
   * Answers listed under a text box's text, or null; runTextBox reports the picked one in the high
   * bits of its result.
   */
  private String[] menuDescriptions = null;
  private String dataPath = "/res.png";
  private Thread loopThread;
  /**
   * Animation for the full-screen pictures (splash, title, menu), kept as element 0 image ids and
   * element 1 frame table.
   */
  private Vector commands;
  /**
   * Animation 2, whose frames supply the box border pieces, arrows and speaker pictures drawn by
   * the helpers.
   */
  Vector cursorSprites;
  
  /**
   * Reads the resource blob and then starts the loop thread; if any read throws, the remaining
   * setup and the thread start are skipped.
   */
  public Util()
  {
    // Medium plain system font for all other text; lineHeight adds two pixels of spacing to its
    // height.
    this.font = Font.getFont(0, 0, 0);
    this.lineHeight = ((byte)(this.font.getHeight() + 2));
    this.cursorSprites = new Vector();
    this.commands = new Vector();
    new Vector();
    this.overlays = new Vector();
    this.pending = new Vector();
    try
    {
      InputStream localInputStream = getClass().getResourceAsStream(this.dataPath);
      DataInputStream localDataInputStream = new DataInputStream(localInputStream);
      // Header word: bits 24-31 count the tables, bits 0-22 give the total length. For example
      // 0x06800100 gives 6 tables, the extra-data flag and 256 bytes.
      int i = localDataInputStream.readInt();
      // bit 23 of the header marks extra screen and key data at the end
      boolean hasScreenInfo = (i >> 23 & 0x1) != 0;
      this.resourceTable = new int[i >> 24][];
      int j = i & 0x7FFFFF;
      this.resourceBytes = new byte[j];
      // The header's four bytes are already consumed, so the rest fills the array from index 4 and
      // offsets stored in the tables line up with the array index.
      localDataInputStream.readFully(this.resourceBytes, 4, j - 4);
      localDataInputStream.close();
      
      ByteArrayInputStream localByteArrayInputStream = new ByteArrayInputStream(this.resourceBytes);
      localDataInputStream = new DataInputStream(localByteArrayInputStream);
      localDataInputStream.skip(4L);
      
      for (int k = 0; k < this.resourceTable.length; k++) {
        this.resourceTable[k] = ((int[])readArray(localDataInputStream, 0, 1));
      }
      // One image slot per entry of table 3, all empty until applyImageRefs loads them.
      this.images = new Image[this.resourceTable[3].length];
      this.imageRefs = new byte[this.images.length];
      // Every count starts at 1, so the first bit-2 pass (from loadAnimation at the end of the
      // constructor) loads every image, and an image is dropped only after more releases than
      // acquisitions.
      for (int k = 0; k < this.imageRefs.length; k++) {
        this.imageRefs[k] = ((byte)1);
      }
      // A string in the blob that is read past and not kept.
      localDataInputStream.readUTF();
      
      this.texts = ((String[])readArray(localDataInputStream, 0, 0));
      this.frameTable = ((int[])readArray(localDataInputStream, 0, 1));
      
      // The short counts sprites; two ints each, read without a length prefix because readArray
      // gets a fixed count.
      this.spriteInfo = new int[localDataInputStream.readShort() << 1];
      this.spriteInfo = ((int[])readArray(localDataInputStream, this.spriteInfo.length, 1));
      
      short s1 = localDataInputStream.readShort();
      this.compositeSprites = new int[s1][];
      for (int k = 0; k < s1; k++) {
        this.compositeSprites[k] = ((int[])readArray(localDataInputStream, 0, 1));
      }
      int m;
      // The shape count is stored as one unsigned byte, so negative values are shifted back into
      // 128..255.
      if ((m = localDataInputStream.readByte()) < 0) {
        m += 256;
      }
      this.sizes = new int[m];
      this.shapes = new int[m][][];
      for (int k = 0; k < m; k++)
      {
        this.sizes[k] = localDataInputStream.readInt();
        // Per-shape part count, one signed byte.
        short s = (short)localDataInputStream.readByte();
        this.shapes[k] = new int[s][];
        for (int n = 0; n < s; n++) {
          this.shapes[k][n] = ((int[])readArray(localDataInputStream, 0, 1));
        }
      }
      if (hasScreenInfo)
      {
        // One byte of the extra block that is read past and not kept.
        localDataInputStream.readByte();
        
        screenWidth = localDataInputStream.readShort();
        screenHeight = localDataInputStream.readShort();
        byte b;
        if ((b = localDataInputStream.readByte()) > 0) {
          // The byte counts remapping pairs, so twice as many bytes are read.
          this.keyMap = ((byte[])readArray(localDataInputStream, b << 1, 3));
        }
      }
      localDataInputStream.close();
      // The real canvas size replaces whatever the header said.
      screenWidth = (short)getWidth();
      screenHeight = (short)getHeight();
      // Animation 0 is loaded with bit 2 set, which also loads all images, as the counts at this
      // point are all at least 1.
      loadAnimation(0, this.commands, true);
      
      this.loopThread = new Thread(this);
      this.loopThread.start();
    }
    catch (Exception localException) {}
  }
  
  /**
   * Shows a box with no button labels (flag 8 only); any confirm key steps through it, and the
   * screen is fully repainted when it closes.
   */
  final void showMessage(String text, int[] frame)
  {
    runTextBox(text, 8, 0, null, frame);
  }
  
  /**
   * Flags 11 show a confirm and a back label; runTextBox returns 1 for confirm, so only that
   * counts as yes.
   */
  final boolean confirmMessage(String text)
  {
    if (runTextBox(text, 11, 0, null, null) == 1) {
      return true;
    }
    return false;
  }
  
  /**
   * Forgets any held or released key, so a key still down when a modal loop starts or ends is not
   * seen again.
   */
  protected final void resetInput()
  {
    this.keyReleased = 0;
    this.heldKey = 0;
    this.keyHoldTimer = 0;
    this.keyCooldown = 0;
  }
  
  /**
   * Called repeatedly in state 99; nothing happens until pollInput reports a key, then the menu
   * picture loads and state 100 begins.
   */
  private void initLevel()
  {
    flushCommands(this.commands);
    if (pollInput() != 0)
    {
      loadAnimation(3, this.commands, true);
      this.screenState = 100;
      // texts[3] is cleared below, so the help text is wrapped only on the first pass; later
      // returns to state 99 keep the existing helpLines.
      if (this.helpLines == null) {
        this.helpLines = wrapText(this.texts[3], screenWidth - 8);
      }
      this.texts[3] = null;
      // The level count is the length of table 5, or 0 when the resource has no levels.
      this.level = new GameScreen(this, this.resourceTable[5] == null ? 0 : this.resourceTable[5].length);
      repaintNow();
    }
  }
  
  /**
   * Acts on a menu result. In state 100 the entries are continue, new game, sound, help and quit;
   * in state 101 (the in-game menu) entry 1 opens help, 2 and 4 leave the game through exitGame,
   * and -1 (back) matches no case.
   */
  private void handleState(int choice)
  {
    switch (choice)
    {
    case 0: 
      if (this.screenState == 101)
      {
        // Inside the game, entry 0 only passes the choice to GameScreen.log.
        GameScreen.log(choice);
        return;
      }
      repaintNow();
      
      flushCommands(this.commands);
      if (!this.level.resume(this.screenState == 101))
      {
        loadAnimation(3, this.commands, true);
        showMessage(getLine(this.texts[4], 2), null);
        if (!this.level.newGame())
        {
          loadAnimation(1, this.commands, true);
          return;
        }
        this.screenState = 101;
      }
      this.level.loadRecords();
      this.screenState = 101;
      return;
    case 1: 
      if (this.screenState == 101)
      {
        byte b = this.screenState;
        this.screenState = 3;
        // Scroll range of the help text: lines plus five minus the rows that fit. For example 40
        // lines, height 320 and lineHeight 16 give 40 + 5 - 20 = 25 positions.
        int j = this.helpLines.length + 5 - screenHeight / this.lineHeight;
        System.out.println("help " + j);
        if (j < 0) {
          j = 0;
        }
        // Blocks until the help screen is closed, then state b is restored.
        runSelection(j, b);
        return;
      }
      repaintNow();
      flushCommands(this.commands);
      if (this.level.newGame())
      {
        this.screenState = 101;
        break;
      }
      showMessage(getLine(this.texts[4], 3), null);
      return;
    case 2: 
      if (this.screenState == 101)
      {
        if (this.level.exitGame())
        {
          loadAnimation(1, this.commands, true);
          this.screenState = 99;
          // Sets the two low bits of level.flags before the repaint, as the other full-screen
          // switches do.
          this.level.flags |= 3;
          repaintNow();
        }
        return;
      }
      // Sound toggle: turning it on enables sound and loops entry 0 forever (loop count -1);
      // turning it off stops every playing sound.
      this.musicOn = !this.musicOn;
      if (this.musicOn)
      {
        setSoundEnabled(this.musicOn);
        playSound(0, -1);
        return;
      }
      setSoundEnabled(this.musicOn);
      break;
    case 3: 
    {
      byte b = this.screenState;
      this.screenState = 3;
      int j = this.helpLines.length + 5 - screenHeight / this.lineHeight;
      System.out.println("help " + j);
      if (j < 0) {
        j = 0;
      }
      runSelection(j, b);
      return;
    }
    case 4: 
      if (this.screenState == 101)
      {
        if (this.level.exitGame())
        {
          loadAnimation(1, this.commands, true);
          this.screenState = 100;
        }
        return;
      }
      this.exiting = true;
      // Sets exiting first so the run loop ends even if quitApp returns.
      CatMID.quitApp();
      return;
    }
  }
  
  /**
   * Draws text with a one-pixel shadow below right; anchor 20 is top-left.
   */
  private static void drawShadowText(String text, int x, int y, Graphics g, int color, int shadowColor)
  {
    g.setColor(shadowColor);
    g.drawString(text, x + 1, y + 1, 20);
    g.setColor(color);
    g.drawString(text, x, y, 20);
  }
  
  /**
   * Fills the rectangle and frames it with cursorSprites frame 0: parts 0 to 3 at the corners,
   * part 4 every 10 pixels along the top and bottom, part 5 every 8 pixels down the sides.
   */
  private void drawFrame(Graphics g, int x, int y, int width, int height, int color)
  {
    g.setColor(color);
    g.fillRect(x, y, width, height);
    drawVectorSprite(g, this.cursorSprites, x, y, 0, 0);
    drawVectorSprite(g, this.cursorSprites, x + width, y, 0, 1);
    drawVectorSprite(g, this.cursorSprites, x + width, y + height, 0, 2);
    drawVectorSprite(g, this.cursorSprites, x, y + height, 0, 3);
    for (int i = 10; i < width - 10; i += 10)
    {
      drawVectorSprite(g, this.cursorSprites, x + i, y, 0, 4);
      drawVectorSprite(g, this.cursorSprites, x + i, y + height + 4, 0, 4);
    }
    for (int i = 8; i < height - 8; i += 8)
    {
      drawVectorSprite(g, this.cursorSprites, x, y + i, 0, 5);
      drawVectorSprite(g, this.cursorSprites, x + width + 4, y + i, 0, 5);
    }
  }
  
  /**
   * Draws one frame of an animation frame table, wrapping the frame number with a modulo so
   * callers can pass an ever-growing counter. For example part 0x00A815FD draws sprite 10 at x +
   * 5, y - 3 (517 - 512 and 509 - 512). A negative part draws all parts, otherwise only that
   * index.
   */
  final void drawSpriteGroup(Graphics g, int[] frames, int x, int y, int frame, int part, short[] clip)
  {
    int i = frame % frames.length;
    int[] parts = { frames[i] };
    // a set top bit refers to a composite sprite
    if (parts[0] >> 31 != 0) {
      parts = this.compositeSprites[(parts[0] & 0x7FFFFFFF)];
    }
    for (int j = 0; j < parts.length; j++) {
      if ((part < 0) || (j == part))
      {
        int k = parts[j] >> 20 & 0x7FF;
        int m = x + ((parts[j] >> 10 & 0x3FF) - 512);
        int n = y + ((parts[j] & 0x3FF) - 512);
        drawSprite(g, k, m, n, clip, 0);
      }
    }
  }
  
  /**
   * Draws sprite spriteId centred on (x, y), cut to the optional clip rectangle (left, top, right,
   * bottom), and leaves the clip reset to the full screen.
   */
  final void drawSprite(Graphics g, int spriteId, int x, int y, short[] clip, int shiftX)
  {
    int i = spriteId << 1;	// 序列化精灵定义
	Image image = this.images[(this.spriteInfo[i] >> 24 & 0xFF)];	// 取图像id
	int sourceX = (this.spriteInfo[i] >> 12 & 0xFFF) - 2048 + shiftX;	// 偏移
	int sourceY = (this.spriteInfo[i] & 0xFFF) - 2048;	// 偏移
	int transform = this.spriteInfo[(i + 1)] >> 24 & 0xFF;	// 翻转
	int width = this.spriteInfo[(i + 1)] >> 12 & 0xFFF;	// 宽度
	int height = this.spriteInfo[(i + 1)] & 0xFFF;	// 高度
    // An image whose count dropped to zero has been dropped, so its sprites are skipped.
    if (image == null) {
      return;
    }
    // The sprite is centred: for example width 20 and height 10 at (100, 50) occupy (90, 45) to
    // (110, 55).
    int left = x - (width >> 1);
    int top = y - (height >> 1);
    
    int clipLeft = left;
    int clipTop = top;
    int clipRight = width + clipLeft;
    int clipBottom = height + clipTop;
    if (clip != null)
    {
      if (clipLeft < clip[0]) {
        clipLeft = clip[0];
      }
      if (clipTop < clip[1]) {
        clipTop = clip[1];
      }
      if (clipRight > clip[2]) {
        clipRight = clip[2];
      }
      if (clipBottom > clip[3]) {
        clipBottom = clip[3];
      }
    }
    // Nothing is drawn when the clipped area is empty or lies wholly off screen; for an empty area
    // setClip would also be given a negative size.
    if ((clipRight <= clipLeft) || (clipBottom <= clipTop)) {
      return;
    }
    if ((clipLeft >= screenWidth) || (clipTop >= screenHeight)) {
      return;
    }
    if ((clipRight <= 0) || (clipBottom <= 0)) {
      return;
    }
    // The clip cuts the sprite's rectangle out of the whole sheet image, which is drawn shifted so
    // the source rectangle lands at (left, top).
    g.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
    // Only transformed sprites need Nokia DirectGraphics; codes 1 to 3 rotate by 90, 180 and 270
    // degrees, 4 and 5 flip horizontally (8192) and vertically (16384), and other codes draw
    // nothing.
    DirectGraphics directGraphics = transform == 0 ? null : DirectUtils.getDirectGraphics(g);
    switch (transform)
    {
    case 0: 
      g.drawImage(image, left - sourceX, top - sourceY, 20);
      break;
    case 1: 
      // After rotating or flipping, the source rectangle sits at a different corner of the turned
      // image, so the offset is measured from the opposite edge.
      directGraphics.drawImage(image, left - sourceY, top - (image.getWidth() - sourceX - width), 20, 90);
      break;
    case 2: 
      directGraphics.drawImage(image, left - (image.getWidth() - sourceX - width), top - (image.getHeight() - sourceY - height), 20, 180);
      break;
    case 3: 
      directGraphics.drawImage(image, left - (image.getHeight() - sourceY - height), top - sourceX, 20, 270);
      break;
    case 4: 
      directGraphics.drawImage(image, left - (image.getWidth() - sourceX - width), top - sourceY, 20, 8192);
      break;
    case 5: 
      directGraphics.drawImage(image, left - sourceX, top - (image.getHeight() - sourceY - height), 20, 16384);
    }
    g.setClip(0, 0, screenWidth, screenHeight);
  }
  
  /**
   * Draws a bevelled box. Style bit 1 gives a raised box in the given colour, lighter on top and
   * left and darker bottom and right, and bit 2 adds a darker outline; without bit 1 the box is
   * sunken with a fixed fill, darker top-left and lighter bottom-right.
   */
  private void drawBox(int x, int y, int width, int height, Graphics g, int style, int color)
  {
    if ((style & 0x1) != 0)
    {
      if ((style & 0x2) != 0)
      {
        setTint(g, color, -120);
        g.drawRect(x - 1, y - 1, width + 1, height + 1);
      }
      g.setColor(color);
      g.fillRect(x, y, width, height);
      setTint(g, color, 40);
      g.fillRect(x, y + 1, 1, height - 2);
      g.fillRect(x + 1, y, width - 2, 1);
      setTint(g, color, -60);
    }
    else
    {
      g.setColor(12079);
      g.fillRect(x + 1, y + 1, width - 2, height - 2);
      setTint(g, color, -60);
      g.fillRect(x, y + 1, 1, height - 2);
      g.fillRect(x + 1, y, width - 2, 1);
      setTint(g, color, 40);
    }
    // The bottom and right edges use whichever tint the branch above set last.
    g.fillRect(x + 1, y + height - 1, width - 2, 1);
    g.fillRect(x + width - 1, y + 1, 1, height - 2);
  }
  
  /**
   * Draws a raised, outlined label box sized to the text plus 8 pixels and lineHeight plus 4; y is
   * the box's bottom edge, and x its right edge when alignRight is set.
   */
  private void drawLabel(int x, int y, Graphics g, String text, boolean alignRight, int color)
  {
    int width = this.font.stringWidth(text) + 8;
    int height = this.lineHeight + 4;
    if (alignRight) {
      x -= width;
    }
    y -= height;
    drawBox(x, y, width, height, g, 3, color);
    drawShadowText(text, x + 4, y + 3, g, 4144959, 16777215);
  }
  
  /**
   * Paints the prologue: a black screen, overlay frame 15 in the centre, and the lines from y 60,
   * clipped to boxHeight so only the uncovered lines show.
   */
  private void drawPrologue(Graphics g)
  {
    if (this.showText)
    {
      g.setColor(0);
      g.fillRect(0, 0, screenWidth, screenHeight);
      drawVectorSprite(g, this.overlays, screenWidth / 2, screenHeight / 2, 15, 0);
      int j = 60;
      g.clipRect(15, 60, 240, this.boxHeight);
      g.setFont(textFont);
      for (int i = 0; i < this.lines.length; i++)
      {
        g.setColor(6310721);
        g.drawString(this.lines[i], 15, j, 20);
        j += 20;
      }
    }
  }
  
  /**
   * Draws a framed, centred list: the width is the widest entry plus 16, a non-positive row count
   * shows all entries, and a negative x or y centres the box on screen.
   */
  private void drawMenu(Graphics paramGraphics, String[] paramArrayOfString, int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    int[] widths = new int[paramArrayOfString.length];
    int k = measureLines(paramArrayOfString, widths) + 16;
    if (paramInt3 <= 0) {
      paramInt3 = paramArrayOfString.length;
    }
    int m = this.lineHeight * paramInt3;
    if (paramInt1 < 0) {
      paramInt1 = screenWidth - k >> 1;
    }
    if (paramInt2 < 0) {
      paramInt2 = screenHeight - m >> 1;
    }
    drawFrame(paramGraphics, paramInt1, paramInt2, k, m, 15466420);
    // Scrolls so the selected entry is in the last row once it passes the visible rows. For
    // example 7 entries, 4 rows and selection 5 show entries 2 to 5.
    int n = this.selectedIndex - paramInt3 + 1;
    if (n < 0) {
      n = 0;
    }
    int y = paramInt2 + 1;
    int centerX = paramInt1 + k / 2;
    for (int row = 0; row < paramInt3; row++)
    {
      int item = (row + n) % paramArrayOfString.length;
      drawShadowText(paramArrayOfString[item], centerX - widths[item] / 2, y, paramGraphics, item == this.selectedIndex ? 12845056 : 1064767, 13619151);
      if (row > 0)
      {
        paramGraphics.setColor(13755801);
        paramGraphics.drawLine(paramInt1, y - 1, paramInt1 + k - 1, y - 1);
      }
      if (item == this.selectedIndex)
      {
        // Arrows beside the selected entry pulse 1, 1, 2, 2, 3, 3 pixels out as the frame counter
        // grows.
        int offset = paramInt4 / 2 % 3 + 1 + widths[item] / 2;
        drawVectorSprite(paramGraphics, this.cursorSprites, centerX - offset, y + this.lineHeight / 2, 2, 0);
        drawVectorSprite(paramGraphics, this.cursorSprites, centerX + offset, y + this.lineHeight / 2, 2, 1);
      }
      y += this.lineHeight;
    }
  }
  
  /**
   * Draws the current line (level.textIndex) of a text box; in a dialogue a speaker picture
   * replaces the frame and the line shows only up to level.scrollPos pixels wide, which runTextBox
   * grows to reveal the text.
   */
  private void drawMessageBox(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4, String[] paramArrayOfString)
  {
    if (this.menuState == 4) {
      return;
    }
    if (!this.level.inDialog) {
      drawFrame(paramGraphics, paramInt1, paramInt2, paramInt3, paramInt4, 15466420);
    }
    if (this.level.inDialog) {
      drawVectorSprite(paramGraphics, this.cursorSprites, 22, 296, this.level.speaker, 0);
    }
    paramGraphics.setClip(paramInt1, paramInt2, paramInt3, paramInt4 + 20);
    int i = paramInt2 + 1;
    int j;
    // Once textIndex passes the last line nothing more is drawn, including the scroll arrows.
    if ((j = this.level.textIndex) >= paramArrayOfString.length) {
      return;
    }
    if (this.level.inDialog)
    {
      paramGraphics.setClip(0, 0, 240, 320);
      paramGraphics.setColor(0);
      paramGraphics.fillRect(40, 273, 240, 48);
    }
    paramGraphics.setClip(paramInt1, paramInt2, this.level.scrollPos, paramInt4);
    // A line starting with '#' is drawn without the '#' in another colour and one pixel lower.
    if ((paramArrayOfString[j].length() > 0) && (paramArrayOfString[j].charAt(0) == '#'))
    {
      i++;
      drawShadowText(paramArrayOfString[j].substring(1), paramInt1 + 0 + 1, i, paramGraphics, 127, 13619151);
    }
    else
    {
      drawShadowText(paramArrayOfString[j], 0 + paramInt1 + 1, i, paramGraphics, 14277080, 0);
    }
    paramGraphics.setClip(0, 0, screenWidth, screenHeight);
    // Arrows show when the box can scroll up or down.
    if (this.selectedIndex > 0) {
      drawVectorSprite(paramGraphics, this.cursorSprites, screenWidth / 2 + 1, screenHeight - 1, 1, 0);
    }
    if (this.selectedIndex + 1 < this.scrollMax) {
      drawVectorSprite(paramGraphics, this.cursorSprites, screenWidth / 2 - 1, screenHeight - 1, 1, 3);
    }
  }
  
  /**
   * Draws a scrolling list in a frame, starting at line paramInt5. An optional sprite frame table
   * is drawn at the top-left corner and the text is indented by the width of its first frame.
   */
  private void drawTextPanel(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4, String[] paramArrayOfString, int paramInt5, int[] paramArrayOfInt)
  {
    drawFrame(paramGraphics, paramInt1, paramInt2, paramInt3, paramInt4, 15466420);
    int i = 0;
    if (paramArrayOfInt != null)
    {
      short[] arrayOfShort1 = { 0, 0, 0, 0 };
      // Finds the bounds of the first frame so its top-left corner can be placed exactly at the
      // panel corner.
      collectBounds(0, 0, paramArrayOfInt[0], arrayOfShort1, -1);
      drawSpriteGroup(paramGraphics, paramArrayOfInt, paramInt1 - arrayOfShort1[0], paramInt2 - arrayOfShort1[1], this.frameCounter, -1, null);
      i += arrayOfShort1[2] - arrayOfShort1[0];
    }
    paramGraphics.setClip(paramInt1, paramInt2, paramInt3, paramInt4);
    int j = paramInt2 + 1;
    // Rows that fit; one is kept free when a text box with button labels is open.
    int k = paramInt4 / this.lineHeight;
    if ((this.menuItems != null) && ((this.boxFlags & 0x7) != 0)) {
      k--;
    }
    for (int m = 0; m < k; m++)
    {
      int n;
      if ((n = m + paramInt5) >= paramArrayOfString.length) {
        break;
      }
      if (m > 0)
      {
        paramGraphics.setColor(13755801);
        paramGraphics.drawLine(paramInt1 + i, j - 1, paramInt1 + paramInt3 - 1, j - 1);
      }
      if ((paramArrayOfString[n].length() > 0) && (paramArrayOfString[n].charAt(0) == '#'))
      {
        // A '#' line gets two extra pixels of spacing and a different colour, without the '#'.
        j++;
        drawShadowText(paramArrayOfString[n].substring(1), paramInt1 + i + 1, j, paramGraphics, 127, 13619151);
        j++;
      }
      else
      {
        drawShadowText(paramArrayOfString[n], i + paramInt1 + 1, j, paramGraphics, 24320, 13619151);
      }
      j += this.lineHeight;
    }
    paramGraphics.setClip(0, 0, screenWidth, screenHeight);
    if (this.selectedIndex + 1 < this.scrollMax) {
      drawVectorSprite(paramGraphics, this.cursorSprites, screenWidth / 2 - 1, screenHeight - 1, 1, 3);
    }
  }
  
  /**
   * In game, shows the softkey arrows; while a choice menu is open, other arrows and the menu
   * itself.
   */
  private void drawHud(Graphics g)
  {
    if (this.dialogLines == null)
    {
      if (this.showBackArrow) {
        drawVectorSprite(g, this.cursorSprites, 1, screenHeight - 1, 1, 0);
      }
      if (!this.level.inDialog) {
        drawVectorSprite(g, this.cursorSprites, screenWidth - 1, screenHeight - 1, 1, 3);
      }
    }
    else
    {
      drawVectorSprite(g, this.cursorSprites, 1, screenHeight - 1, 1, 1);
      if (this.allowBack) {
        drawVectorSprite(g, this.cursorSprites, screenWidth - 1, screenHeight - 1, 1, 2);
      }
      drawMenu(g, this.dialogLines, this.menuX, this.menuY, this.itemCount, this.frameCounter);
    }
  }
  
  /**
   * An animation vector holds element 0 image ids and element 1 frame table; with fewer than two
   * elements (nothing loaded or flushed) nothing is drawn.
   */
  final void drawVectorSprite(Graphics g, Vector animation, int x, int y, int frame, int part)
  {
    if (animation.size() < 2) {
      return;
    }
    drawSpriteGroup(g, (int[])animation.elementAt(1), x, y, frame, part, null);
  }
  
  /**
   * Replaces "%0" to "%9" with the matching argument. For example "Wait %0s" with {"7"} gives
   * "Wait 7s", and "%%" gives "%". An index beyond the arguments or a null argument inserts
   * nothing.
   */
  static String formatText(String paramString, String[] paramArrayOfString)
  {
    String str = "";
    for (int i = 0; i < paramString.length(); i++)
    {
      char c;
      if ((c = paramString.charAt(i)) != '%')
      {
        str = str + c;
      }
      else
      {
        // "%0".."%9" insert an argument, any other character after '%' is kept
        if (((c = paramString.charAt(++i)) >= '0') && (c <= '9'))
        {
          int j;
          if ((j = c - '0') < paramArrayOfString.length) {
            if (paramArrayOfString[j] != null) {
              str = str + paramArrayOfString[j];
            }
          }
        }
        else {
          str = str + c;
        }
      }
    }
    return str;
  }
  
  /**
   * Empties the level's actor and draw lists, releases its image references and clears its loaded
   * data; the images themselves are dropped only at the next applyImageRefs call with bit 2.
   */
  final void clearLevel(GameScreen game)
  {
    game.actors.removeAllElements();
    game.drawList.removeAllElements();
    
    applyImageRefs(game.frameData, 0);
    game.frameData = null;
    game.mapInfo = null;
    game.maskBits = null;
    game.tileImages = null;
    game.messages = null;
    game.scripts = null;
    game.mapData = null;
  }
  
  /**
   * Releases the animation's image references and empties the vector, which also stops
   * drawVectorSprite from drawing it.
   */
  private void flushCommands(Vector animation)
  {
    if (animation.size() > 0) {
      applyImageRefs((short[])animation.elementAt(0), 0);
    }
    animation.removeAllElements();
  }
  
  /**
   * Shows animation 14 for three seconds, then leaves the game through exitGame; on success state
   * 99 waits for a key.
   */
  final void runGameOver()
  {
    this.ignoreInput = true;
    loadAnimation(14, this.pending, true);
    sleep(50);
    this.level.flags |= 3;
    repaintNow();
    sleep(3000);
    flushCommands(this.pending);
    this.ignoreInput = false;
    if (this.level.exitGame())
    {
      loadAnimation(1, this.commands, true);
      this.screenState = 99;
      this.level.flags |= 3;
      repaintNow();
    }
  }
  
  /**
   * Computes the bounding box (left, top, right, bottom) of a sprite frame placed at (paramInt1,
   * paramInt2), over all its parts or only part paramInt4; an empty parts list, or no matching
   * part, leaves the output untouched.
   */
  final void collectBounds(int paramInt1, int paramInt2, int paramInt3, short[] paramArrayOfShort, int paramInt4)
  {
    short[] arrayOfShort = { 0, 0, 0, 0 };
    boolean bool = false;
    int[] arrayOfInt = { paramInt3 };
    if (paramInt3 >> 31 != 0) {
      arrayOfInt = this.compositeSprites[(paramInt3 & 0x7FFFFFFF)];
    }
    if (arrayOfInt.length <= 0) {
      return;
    }
    for (int i = 0; i < arrayOfInt.length; i++) {
      if ((paramInt4 < 0) || (i == paramInt4))
      {
        int j = arrayOfInt[i] >> 20 & 0x7FF;
        int k = (arrayOfInt[i] >> 10 & 0x3FF) - 512;
        int m = (arrayOfInt[i] & 0x3FF) - 512;
        // The first matching part initialises the output, later parts only widen it.
        if (!bool)
        {
          computeBounds(paramInt1 + k, paramInt2 + m, j, paramArrayOfShort);
          bool = true;
        }
        else
        {
          computeBounds(paramInt1 + k, paramInt2 + m, j, arrayOfShort);
          if (paramArrayOfShort[0] > arrayOfShort[0]) {
            paramArrayOfShort[0] = arrayOfShort[0];
          }
          if (paramArrayOfShort[1] > arrayOfShort[1]) {
            paramArrayOfShort[1] = arrayOfShort[1];
          }
          if (paramArrayOfShort[2] < arrayOfShort[2]) {
            paramArrayOfShort[2] = arrayOfShort[2];
          }
          if (paramArrayOfShort[3] < arrayOfShort[3]) {
            paramArrayOfShort[3] = arrayOfShort[3];
          }
        }
      }
    }
  }
  
  /**
   * Same centring as drawSprite: for example width 20 at x 100 gives left 90 and right 110.
   */
  private void computeBounds(int x, int y, int spriteId, short[] bounds)
  {
    int i = spriteId << 1;
    int width = this.spriteInfo[(i + 1)] >> 12 & 0xFFF;
    int height = this.spriteInfo[(i + 1)] & 0xFFF;
    bounds[0] = ((short)(x - (width >> 1)));
    bounds[1] = ((short)(y - (height >> 1)));
    bounds[2] = ((short)(bounds[0] + width));
    bounds[3] = ((short)(bounds[1] + height));
  }
  
  /**
   * Returns the key to act on in this poll. After a fresh press the key is returned once, then
   * four polls return -1000, then the key on every poll while it is held. A press that arrives
   * during cooldown starts with no delay.
   */
  private int pollInput()
  {
    int i = 0;
    if (this.keyCooldown > 0) {
      this.keyCooldown = ((byte)(this.keyCooldown - 1));
    }
    if (this.keyHoldTimer > 0)
    {
      this.keyHoldTimer = ((byte)(this.keyHoldTimer - 1));
      i = -1000;
    }
    else if (this.heldKey != 0)
    {
      i = this.heldKey;
      if (this.keyHoldTimer < 0) {
        this.keyHoldTimer = ((byte)4);
      }
    }
    // A pending release still lets this poll report the key, then clears it and blocks the repeat
    // delay for the next 16 polls.
    if (this.keyReleased != 0)
    {
      this.keyReleased = 0;
      this.heldKey = 0;
      this.keyHoldTimer = 0;
      this.keyCooldown = ((byte)16);
    }
    return i;
  }
  
  /**
   * Returns the widest string's pixel width and, when widths is given, stores each string's width;
   * null text gives 0.
   */
  private int measureLines(String[] textLines, int[] widths)
  {
    if (textLines == null) {
      return 0;
    }
    int j = this.font.stringWidth(textLines[0]);
    if (widths != null) {
      widths[0] = j;
    }
    for (int k = 1; k < textLines.length; k++)
    {
      int m = this.font.stringWidth(textLines[k]);
      if (widths != null) {
        widths[k] = m;
      }
      if (j < m) {
        j = m;
      }
    }
    return j;
  }
  
  /**
   * Main menu over five entries, navigated up/down or left/right with wrap (flags 7). Returns the
   * chosen entry, or -1 when back is pressed and allowed.
   */
  private int runMenuLoop()
  {
    this.selectedIndex = this.lastChoice;
    this.frameCounter = 0;
    this.level.flags = 127;
    resetInput();
    int i = 1;
    while (i != 0)
    {
      this.frameCounter += 1;
      int j = pollInput();
      // Input is cleared after each poll, so each press moves the cursor by one entry with no
      // auto-repeat.
      resetInput();
      if (j != 0)
      {
        this.selectedIndex = nextIndex(this.selectedIndex, 5, j, 7);
        // The position is remembered even when the menu is left with back.
        this.lastChoice = ((byte)this.selectedIndex);
        switch (j)
        {
        case -8: 
        case -7: 
          if (this.allowBack)
          {
            i = 0;
            this.selectedIndex = -1;
          }
          break;
        case -6: 
        case -5: 
          i = 0;
          break;
        }
      }
      if (i != 0)
      {
        repaintNow();
        sleep(50);
      }
    }
    resetInput();
    this.dialogLines = null;
    this.level.flags = 127;
    // In state 100 the next menu loop repaints anyway, so a repaint is only needed when leaving
    // it.
    if (this.screenState != 100) {
      repaintNow();
    }
    return this.selectedIndex;
  }
  
  /**
   * Shows options as a choice menu (drawn by drawHud through dialogLines) at x, y with at most
   * rows visible; returns the chosen index or -1 on back when backAllowed.
   */
  private int runChoiceLoop(String[] options, int rows, int x, int y, boolean backAllowed)
  {
    if (rows > options.length) {
      rows = options.length;
    }
    this.allowBack = backAllowed;
    this.dialogLines = options;
    this.selectedIndex = 0;
    this.frameCounter = 0;
    this.itemCount = ((byte)rows);
    this.menuX = x;
    this.menuY = y;
    this.level.flags = 127;
    resetInput();
    int i = 1;
    while (i != 0)
    {
      this.frameCounter += 1;
      int j = pollInput();
      resetInput();
      if (j != 0)
      {
        this.selectedIndex = nextIndex(this.selectedIndex, this.dialogLines.length, j, 7);
        switch (j)
        {
        case -8: 
        case -7: 
          if (this.allowBack)
          {
            i = 0;
            this.selectedIndex = -1;
          }
          break;
        case -6: 
        case -5: 
          i = 0;
          break;
        }
      }
      if (i != 0)
      {
        repaintNow();
        sleep(50);
      }
    }
    resetInput();
    this.dialogLines = null;
    this.level.flags = 127;
    if (this.screenState != 100) {
      repaintNow();
    }
    return this.selectedIndex;
  }
  
  /**
   * Returns line of texts[textId], or the whole entry when line is negative; an out-of-range id
   * gives null.
   */
  final String getChoiceText(int textId, int line)
  {
    if ((textId < 0) || (textId >= this.texts.length)) {
      return null;
    }
    if (line < 0) {
      return this.texts[textId];
    }
    return getLine(this.texts[textId], line);
  }
  
  /**
   * Counts newline-separated lines; an empty string counts as one line.
   */
  private static int countLines(String text)
  {
    int i = 0;
    for (int j = 0; j < text.length(); j++)
    {
      if (text.charAt(j) == '\n') {
        i++;
      }
    }
    return i + 1;
  }
  
  private static String getLine(String text, int line)
  {
    while (text.length() > 0)
    {
      int i;
      String first;
      String rest;
      if ((i = text.indexOf('\n')) < 0)
      {
        first = text;
        rest = "";
      }
      else
      {
        first = text.substring(0, i);
        rest = text.substring(i + 1);
      }
      text = rest;
      if (line <= 0) {
        return first;
      }
      line--;
    }
    return "";
  }
  
  /**
   * Pauses the run loop while the canvas is hidden.
   */
  protected final void hideNotify()
  {
    this.paused = true;
  }
  
  /**
   * Shrinks overlap to its intersection with rect (left, top, right, bottom) and reports whether
   * it is non-empty. For example (0,0,10,10) and (5,5,20,20) leave (5,5,10,10) and true; on a miss
   * in x the y values are left as they were.
   */
  static boolean intersects(short[] rect, short[] overlap)
  {
    overlap[0] = ((short)Math.max(rect[0], overlap[0]));
    overlap[2] = ((short)Math.min(rect[2], overlap[2]));
    if (overlap[2] <= overlap[0]) {
      return false;
    }
    overlap[1] = ((short)Math.max(rect[1], overlap[1]));
    overlap[3] = ((short)Math.min(rect[3], overlap[3]));
    if (overlap[3] <= overlap[1]) {
      return false;
    }
    return true;
  }
  
  /**
   * Records a press for pollInput. During the splash countdown a key only cuts the countdown to
   * its last step, and pressing the key already held changes nothing.
   */
  protected final void keyPressed(int keyCode)
  {
    if (this.keyMap != null) {
      for (int i = 0; i < this.keyMap.length; i += 2) {
        if (keyCode == this.keyMap[i])
        {
          keyCode = this.keyMap[(i + 1)];
          break;
        }
      }
    }
    if ((this.screenState == 0) && (this.frameCounter > 1)) {
      this.frameCounter = 1;
    } else if (this.heldKey != keyCode) {
      if ((this.heldKey == 0) && (this.keyCooldown <= 0)) {
        this.keyHoldTimer = -1;
      } else {
        this.keyHoldTimer = 0;
      }
      this.heldKey = keyCode;
      this.keyReleased = 0;
    }
  }
  
  /**
   * Marks the held key as released; pollInput clears it on its next call, and the cooldown starts
   * at 8 unless one is running.
   */
  protected final void keyReleased(int keyCode)
  {
    if (this.heldKey != 0)
    {
      this.keyReleased = -1;
      if (this.keyCooldown <= 0) {
        this.keyCooldown = 8;
      }
    }
  }
  
  /**
   * Reads a length-prefixed array of strings (0), ints (1), shorts (2) or bytes (3); a positive
   * paramInt1 gives a fixed count with no prefix. A count of zero or less yields null, so empty
   * arrays come back as null.
   */
  protected static Object readArray(DataInputStream paramDataInputStream, int paramInt1, int paramInt2)
    throws Exception
  {
    if (paramInt1 <= 0) {
      paramInt1 = paramDataInputStream.readShort();
    }
    if (paramInt1 <= 0) {
      return null;
    }
    Object localObject = null;
    switch (paramInt2)
    {
    case 0: 
      String[] arrayOfString = new String[paramInt1];
      for (int i = 0; i < paramInt1; i++) {
        arrayOfString[i] = paramDataInputStream.readUTF();
      }
      localObject = arrayOfString;
      break;
    case 1: 
      int[] arrayOfInt = new int[paramInt1];
      for (int j = 0; j < paramInt1; j++) {
        arrayOfInt[j] = paramDataInputStream.readInt();
      }
      localObject = arrayOfInt;
      break;
    case 2: 
      short[] arrayOfShort = new short[paramInt1];
      for (int k = 0; k < paramInt1; k++) {
        arrayOfShort[k] = paramDataInputStream.readShort();
      }
      localObject = arrayOfShort;
      break;
    case 3: 
      byte[] arrayOfByte = new byte[paramInt1];
      paramDataInputStream.read(arrayOfByte);
      localObject = arrayOfByte;
    }
    return localObject;
  }
  
  /**
   * Draws the screen for screenState, then the progress bar or open text box, then the wipe bands
   * on top.
   */
  protected final void paint(Graphics paramGraphics)
  {
    paramGraphics.setFont(this.font);
    switch (this.screenState)
    {
    case 0: 
    case 1: 
    case 99: 
    case 100: 
      // While the title waits, only the centred commands animation is drawn on black.
      if (this.splashActive)
      {
        paramGraphics.setColor(0);
        paramGraphics.fillRect(0, 0, screenWidth, screenHeight);
        
        drawVectorSprite(paramGraphics, this.commands, screenWidth / 2, screenHeight / 2, 0, -1);
        return;
      }
      if ((this.commands.size() > 0) && (this.screenState == 99))
      {
        paramGraphics.setColor(16777215);
        paramGraphics.fillRect(0, 0, screenWidth, screenHeight);
        drawVectorSprite(paramGraphics, this.commands, screenWidth / 2, screenHeight / 2, 0, -1);
        System.out.println("PAINT");
      }
      if ((this.commands.size() > 0) && (this.screenState == 0))
      {
        paramGraphics.setColor(16777215);
        paramGraphics.fillRect(0, 0, screenWidth, screenHeight);
        drawVectorSprite(paramGraphics, this.commands, screenWidth / 2, screenHeight / 2, this.frameCounter, -1);
      }
      if (this.screenState == 100)
      {
        // Frame 2 or 5 shows the sound entry with music on or off; every other entry uses its own
        // index as the frame.
        byte b = this.lastChoice;
        // the sound entry shows the frame matching the current music setting
        if ((this.musicOn) && (this.lastChoice == 2))
		{
          b = 2;
        }
        else if ((!this.musicOn) && (this.lastChoice == 2))
		{
          b = 5;
        }
        paramGraphics.setColor(203059);
        paramGraphics.fillRect(0, 0, screenWidth, screenHeight);
        drawVectorSprite(paramGraphics, this.commands, screenWidth / 2, screenHeight / 2, b, -1);
        drawPrologue(paramGraphics);
        break;
      }
      String str = this.screenState == 0 ? formatText(getLine(this.texts[4], 0), new String[] { "" + this.frameCounter }) : getLine(this.texts[4], 1);
      drawShadowText(str, 2, screenHeight - this.lineHeight, paramGraphics, 3166256, 14737632);
      break;
    case 3: 
      drawTextPanel(paramGraphics, 4, 4, screenWidth - 8, screenHeight - 8, this.helpLines, this.selectedIndex, null);
      
      drawVectorSprite(paramGraphics, this.cursorSprites, screenWidth - 4, screenHeight - 1, 1, 2);
      break;
    case 101: 
      this.level.paint(paramGraphics);
      // The HUD is drawn while the level is running, or whenever a choice menu is open.
      if ((!this.level.isDone()) || (this.dialogLines != null)) {
        drawHud(paramGraphics);
      }
      break;
    }
    if ((this.loadPercent > 0) && (this.showProgress))
    {
      String str = getLine(this.texts[4], 1);
      int width = this.font.stringWidth(str) + 4;
      int x = screenWidth - width >> 1;
      int y = screenHeight - this.lineHeight - 16;
      drawFrame(paramGraphics, x, y, width, this.lineHeight, 15466420);
      paramGraphics.setColor(12308356);
      // The bar fills in proportion to loadPercent: for example width 100 and 55 percent fill 55
      // pixels.
      paramGraphics.fillRect(x, y, width * this.loadPercent / 100, this.lineHeight);
      drawShadowText(str, x + 2, y + 1, paramGraphics, 24320, 13619151);
    }
    else if (this.menuItems != null)
    {
      int x = (screenWidth - this.panelWidth) / 2;
      short y = this.panelY;
      int bottom = y + this.panelHeight;
      if (this.level.inDialog) {
        // A dialogue box is 48 pixels narrower than the screen and shifted right, leaving room for
        // the speaker picture.
        x += 30;
      }
      drawMessageBox(paramGraphics, x, y, this.panelWidth, this.panelHeight, this.menuItems);
      paramGraphics.setClip(x, y, this.panelWidth, this.panelHeight);
      if (this.menuDescriptions != null)
      {
        // Answers are centred below the text lines and stop at the panel bottom; the selected one
        // is highlighted and has arrows.
        int n = y + (this.menuItems.length * this.lineHeight + 2);
        int k = x + this.panelWidth / 2;
        for (int m = 0; (m < this.menuDescriptions.length) && (n < bottom); m++)
        {
          int half = this.font.stringWidth(this.menuDescriptions[m]) / 2;
          drawShadowText(this.menuDescriptions[m], k - half, n, paramGraphics, m == this.selectedItem ? 9568433 : 7340168, 13619151);
          if (m == this.selectedItem)
          {
            drawVectorSprite(paramGraphics, this.cursorSprites, k - half - 2, n + this.lineHeight / 2, 2, 0);
            drawVectorSprite(paramGraphics, this.cursorSprites, k + half + 2, n + this.lineHeight / 2, 2, 1);
          }
          n += this.lineHeight;
        }
      }
      int labelY = bottom - 2;
      paramGraphics.setClip(0, 0, screenWidth, screenHeight);
      String[] arrayOfString = splitLines(this.texts[5]);
      // Without labels a blinking arrow shows for two of every three 3-frame blocks: frames 0-2
      // hidden, 3-8 shown.
      if (((this.boxFlags & 0x7) == 0) && (this.frameCounter / 3 % 3 != 0)) {
        drawVectorSprite(paramGraphics, this.cursorSprites, screenWidth - 1, bottom + 3, 1, 3);
      }
      if ((this.boxFlags & 0x4) == 4) {
        drawLabel(screenWidth - 8, labelY, paramGraphics, arrayOfString[3], true, 14546333);
      }
      if ((this.boxFlags & 0x2) == 2) {
        drawLabel(screenWidth - 8, labelY, paramGraphics, arrayOfString[1], true, 14546333);
      }
      if ((this.boxFlags & 0x1) == 1) {
        drawLabel(8, labelY, paramGraphics, arrayOfString[0], false, 14546333);
      }
    }
    if (this.wipeDirection >= 0)
    {
      boolean bool = true;
      int pos = 0;
      // Draws bands wipeSize pixels thick every 10 pixels across the screen, from the edge the
      // direction names; at 10 pixels or more they cover the screen.
      while (bool)
      {
        int x;
        int y;
        short width;
        short height;
        switch (this.wipeDirection)
        {
        case 1: 
        case 3: 
          if (pos + 10 >= screenHeight) {
            bool = false;
          }
          y = this.wipeDirection == 1 ? pos : screenHeight - pos - this.wipeSize;
          x = 0;
          width = screenWidth;
          height = this.wipeSize;
          break;
        default: 
          if (pos + 10 >= screenWidth) {
            bool = false;
          }
          x = this.wipeDirection == 0 ? pos : screenWidth - pos - this.wipeSize;
          y = 0;
          width = this.wipeSize;
          height = screenHeight;
        }
        paramGraphics.setColor(0);
        paramGraphics.fillRect(x, y, width, height);
        pos += 10;
      }
    }
  }
  
  /**
   * Plays sound paramInt1 with loop count paramInt2 (-1 loops forever, 1 plays once), stopping any
   * other sound. -1 replays the last one, and any other negative index only stops all sounds. A
   * request for a sound already playing is ignored.
   */
  public static void playSound(int paramInt1, int paramInt2)
  {
    if (!soundEnabled) {
      return;
    }
    if (players == null)
    {
      players = new Player[soundFiles.length];
      for (int i = 0; i < players.length; i++)
      {
        InputStream localInputStream = new Object().getClass().getResourceAsStream(soundFiles[i]);
        try
        {
          // A sound that fails to load stays null and is skipped by the checks below.
          players[i] = Manager.createPlayer(localInputStream, i > 4 ? "audio/x-wav" : "audio/midi");
          players[i].prefetch();
          players[i].realize();
        }
        catch (Exception localException)
        {
          localException.printStackTrace();
        }
      }
    }
    if (paramInt1 == -1) {
      paramInt1 = currentPlayer;
    }
    if ((paramInt1 >= 0) && (players[paramInt1] != null) && (players[paramInt1].getState() == Player.STARTED)) {
      return;
    }
    for (int i = 0; i < players.length; i++) {
      if ((players[i] != null) && (players[i].getState() == Player.STARTED)) {
        try
        {
          players[i].stop();
        }
        catch (Exception localException1) {}
      }
    }
    if (paramInt1 < 0) {
      return;
    }
    currentPlayer = paramInt1;
    if (!soundEnabled) {
      return;
    }
    try
    {
      players[paramInt1].setLoopCount(paramInt2);
      players[paramInt1].start();
    }
    catch (Exception localException2)
    {
      return;
    }
  }
  
  /**
   * Loads level paramInt from the blob into the given GameScreen after clearing its old data.
   * Returns false when the index has no entry in table 5, otherwise true even if reading stopped
   * early.
   */
  final boolean loadLevel(int paramInt, GameScreen paramGameScreen, boolean paramBoolean)
  {
    clearLevel(paramGameScreen);
    if ((this.resourceTable[5] == null) || (paramInt < 0) || (paramInt >= this.resourceTable[5].length)) {
      return false;
    }
    ByteArrayInputStream localByteArrayInputStream = new ByteArrayInputStream(this.resourceBytes);
    DataInputStream localDataInputStream = new DataInputStream(localByteArrayInputStream);
    try
    {
      try
      {
        localDataInputStream.skip(this.resourceTable[5][paramInt]);
        localDataInputStream.readUTF();
        paramGameScreen.frameData = ((short[])readArray(localDataInputStream, 0, 2));
        String[] arrayOfString = (String[])readArray(localDataInputStream, 0, 0);
        int[] arrayOfInt = (int[])readArray(localDataInputStream, 0, 1);
        
        paramGameScreen.mapInfo = new byte[12];
        localDataInputStream.read(paramGameScreen.mapInfo);
        
        // Five mask ints with no length prefix, then an optional list of two shorts per tile.
        paramGameScreen.maskBits = ((int[])readArray(localDataInputStream, 5, 1));
        int i;
        if ((i = localDataInputStream.readShort()) > 0) {
          paramGameScreen.tileImages = ((short[])readArray(localDataInputStream, i * 2, 2));
        }
        for (int j = 0; j < 2; j++)
        {
          i = localDataInputStream.readShort();
          paramGameScreen.imageIds[j] = new short[i];
          for (int k = 0; k < i; k++)
          {
            // Image ids are unsigned bytes, so negatives are shifted back into 128..255.
            paramGameScreen.imageIds[j][k] = ((short)localDataInputStream.readByte());
            if (paramGameScreen.imageIds[j][k] < 0) {
              paramGameScreen.imageIds[j][k] = ((short)(paramGameScreen.imageIds[j][k] + 256));
            }
          }
        }
        i = localDataInputStream.readShort();
        // Slot 0 holds the messages and script read above; the i further pairs follow in the blob.
        paramGameScreen.messages = new String[i + 1][];
        paramGameScreen.scripts = new int[i + 1][];
        paramGameScreen.messages[0] = arrayOfString;
        paramGameScreen.scripts[0] = arrayOfInt;
        
        for (int j = 0; j < i; j++)
        {
          paramGameScreen.messages[(j + 1)] = ((String[])readArray(localDataInputStream, 0, 0));
          paramGameScreen.scripts[(j + 1)] = ((int[])readArray(localDataInputStream, 0, 1));
        }
        int k = localDataInputStream.readByte();
        int m = localDataInputStream.readByte();
        paramGameScreen.mapData = new int[m][];
        for (int n = 0; n < m; n++) {
          // m rows of k ints each, with no length prefix.
          paramGameScreen.mapData[n] = ((int[])readArray(localDataInputStream, k, 1));
        }
        // For example, k=10, m=8, mapInfo[6]=16 and mapInfo[9]=8 give 10*16 + 8*8 = 224.
        paramGameScreen.view[8] = ((short)(k * paramGameScreen.mapInfo[6] + m * paramGameScreen.mapInfo[9]));
        paramGameScreen.view[9] = ((short)(m * paramGameScreen.mapInfo[8] + k * paramGameScreen.mapInfo[7]));
        paramGameScreen.view[10] = ((short)k);
        paramGameScreen.view[11] = ((short)m);
      }
      catch (Exception localException1) {}
      localDataInputStream.close();
      // Adds references for the level's images; with paramBoolean the missing ones are also
      // loaded.
      applyImageRefs(paramGameScreen.frameData, paramBoolean ? 3 : 1);
    }
    catch (Exception localException2) {}
    return true;
  }
  
  /**
   * Replaces the animation in paramVector with animation paramInt from table 4, as element 0 image
   * ids and element 1 frame table. Returns true in every case.
   */
  final boolean loadAnimation(int paramInt, Vector paramVector, boolean paramBoolean)
  {
    // Flushing first only lowers the old counts; images are dropped in the bit-2 pass below, after
    // the new ids are counted, so images both animations use stay loaded.
    flushCommands(paramVector);
    
    ByteArrayInputStream localByteArrayInputStream = new ByteArrayInputStream(this.resourceBytes);
    DataInputStream localDataInputStream = new DataInputStream(localByteArrayInputStream);
    
    short[] arrayOfShort1 = null;
    try
    {
      try
      {
        localDataInputStream.skip(this.resourceTable[4][paramInt]);
        arrayOfShort1 = (short[])readArray(localDataInputStream, 0, 2);
        int[] arrayOfInt2 = (int[])readArray(localDataInputStream, 0, 1);
        
        paramVector.addElement(arrayOfShort1);
        paramVector.addElement(arrayOfInt2);
      }
      catch (Exception localException) {}
      localDataInputStream.close();
      
      applyImageRefs(arrayOfShort1, paramBoolean ? 3 : 1);
    }
    catch (Exception localException1) {}
    return true;
  }
  
  // bit 1 adds a reference to each image (else removes one), bit 2 loads and frees images
  private void applyImageRefs(short[] paramArrayOfShort, int paramInt)
  {
    if (paramArrayOfShort != null) {
      for (int i = 0; i < paramArrayOfShort.length; i++)
      {
        short s;
        if (((s = paramArrayOfShort[i]) >= 0) && (s < this.images.length)) {
          if ((paramInt & 0x1) != 0) {
            this.imageRefs[s] = ((byte)(this.imageRefs[s] + 1));
          } else {
            this.imageRefs[s] = ((byte)(this.imageRefs[s] - 1));
          }
        }
      }
    }
    if ((paramInt & 0x2) != 0)
    {
      int i = 0;
      for (int j = 0; j < this.imageRefs.length; j++) {
        if (this.imageRefs[j] <= 0)
        {
          this.images[j] = null;
        }
        else if (this.images[j] == null)
        {
          i++;
        }
      }
      if (i > 0)
      {
        // The bar starts at 10 percent and only shows once past the splash state.
        if (this.screenState >= 1)
        {
          this.loadPercent = 10;
          repaintNow();
        }
        int j = 0;
        try
        {
          InputStream localInputStream = getClass().getResourceAsStream(this.imagePath);
          DataInputStream localDataInputStream = new DataInputStream(localInputStream);
          // The image file holds records at the offsets in table 3; each loaded record is a 2-byte
          // length plus data, and images not needed are skipped up to the next offset.
          localDataInputStream.skipBytes(this.resourceTable[3][0]);
          for (int k = 0; k < this.imageRefs.length; k++) {
            if ((this.imageRefs[k] > 0) && (this.images[k] == null))
            {
              short s = localDataInputStream.readShort();
              byte[] arrayOfByte = new byte[s];
              localDataInputStream.readFully(arrayOfByte);
              this.images[k] = Image.createImage(arrayOfByte, 0, s);
              j++;
              if (this.screenState >= 1)
              {
                // Progress runs from 10 to 100: for example 3 missing images give 40, 70 and 100.
                this.loadPercent = ((byte)(10 + 90 * j / i));
                repaintNow();
              }
            }
            else if (k + 1 < this.imageRefs.length)
            {
              localDataInputStream.skipBytes(this.resourceTable[3][(k + 1)] - this.resourceTable[3][k]);
            }
          }
          if (this.loadPercent >= 0)
          {
            this.loadPercent = -1;
            repaintNow();
          }
          localDataInputStream.close();
        }
        catch (Exception localException) {}
      }
    }
  }
  
  /**
   * Loop thread: splash countdown, title choice, then the state loop until exiting is set.
   */
  public final void run()
  {
    // Ten steps of 500 ms, which keyPressed can cut short; the last step loads animation 1 and
    // moves to state 1.
    this.frameCounter = 10;
    while (this.frameCounter > 0)
    {
      this.frameCounter -= 1;
      if (this.frameCounter <= 0)
      {
        loadAnimation(1, this.commands, true);
        this.screenState = 1;
      }
      sleep(500);
      repaintNow();
    }
    flushCommands(this.commands);
    
    runTitle();
    
    playSound(1, -1);
    loadAnimation(2, this.cursorSprites, true);
    this.screenState = 99;
    resetInput();
    repaintNow();
    try
    {
      long l1 = System.currentTimeMillis();
      while (!this.exiting)
      {
        if (this.paused)
        {
          sleep(50);
        }
        else
        {
          switch (this.screenState)
          {
          case 99: 
            initLevel();
            resetInput();
            break;
          case 100: 
            handleState(runMenuLoop());
            resetInput();
            break;
          case 101: 
          {
            int i = pollInput();
            // update returning true ends the game and goes back to the main menu; -6 or -9 during
            // play opens the in-game menu listed in texts[1].
            if (this.level.update(i))
            {
              this.screenState = 100;
              loadAnimation(1, this.commands, true);
            }
            else if ((i != 0) && (!this.level.isDone()) && ((i == -6) || (i == -9)))
            {
              handleState(runChoiceLoop(splitLines(this.texts[1]), 0, -1, -1, true));
              resetInput();
            }
            break;
          }
          }
        }
        // one loop step takes at least 75 ms
        long l2 = System.currentTimeMillis();
        // For example a step that took 30 ms sleeps another 45.
        if (l2 - l1 < 75L) {
          Thread.sleep(75L - (l2 - l1));
        }
        l1 = System.currentTimeMillis();
        this.frameCounter += 1;
      }
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
  }
  
  /**
   * Animates the screen wipe in a direction from level.randomInt(4). A positive step shrinks the
   * bands from 9 pixels by step every 10 ms and removes the wipe once below zero; a negative step
   * grows them from 1 until above 10 and leaves the screen covered.
   */
  final void startWipe(int step)
  {
    this.wipeDirection = ((byte)this.level.randomInt(4));
    if (step > 0)
    {
      this.wipeSize = 9;
      for (;;)
      {
        if (this.wipeSize < 0)
        {
          this.wipeDirection = -1;
          this.level.flags = 127;
          return;
        }
        this.level.flags = 127;
        repaintNow();
        sleep(10);
        this.wipeSize = ((byte)(this.wipeSize - step));
      }
    }
    this.wipeSize = 1;
    for (;;)
    {
      if (this.wipeSize > 10) {
        return;
      }
      repaintNow();
      sleep(10);
      this.wipeSize = ((byte)(this.wipeSize - step));
    }
  }
  
  // flag 1: left/right move, flag 2: up/down move, flag 4: wrap around
  private static int nextIndex(int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    if (((paramInt3 == -2) && ((paramInt4 & 0x2) != 0)) || ((paramInt3 == -4) && ((paramInt4 & 0x1) != 0))) {
      if (paramInt1 + 1 < paramInt2) {
        paramInt1++;
      } else if ((paramInt4 & 0x4) != 0) {
        paramInt1 = 0;
      }
    }
    if (((paramInt3 == -1) && ((paramInt4 & 0x2) != 0)) || ((paramInt3 == -3) && ((paramInt4 & 0x1) != 0))) {
      if (paramInt1 > 0) {
        paramInt1--;
      } else if ((paramInt4 & 0x4) != 0) {
        paramInt1 = paramInt2 - 1;
      }
    }
    return paramInt1;
  }
  
  /**
   * Scrolls the help screen through maxScroll positions until -5, -7 or -8 restores returnState.
   * Input is not reset between polls, so a held key repeats.
   */
  private void runSelection(int maxScroll, byte returnState)
  {
    this.scrollMax = ((short)maxScroll);
    this.selectedIndex = 0;
    int i = 1;
    this.frameCounter = 0;
    repaintNow();
    while (i != 0)
    {
      int j;
      if ((j = pollInput()) != 0)
      {
        this.selectedIndex = nextIndex(this.selectedIndex, maxScroll, j, 2);
        switch (j)
        {
        case -8: 
        case -7: 
        case -5: 
          i = 0;
          this.screenState = returnState;
          resetInput();
          this.level.flags = 127;
        }
        repaintNow();
      }
      this.frameCounter += 1;
      sleep(50);
    }
  }
  
  /**
   * Asks question with the answers listed below it; returns the chosen answer index, or -1 unless
   * confirmed. For example confirming answer 2 gives 0x201 from runTextBox and returns 2.
   */
  final int selectOption(String question, String[] answers)
  {
    int i;
    if (((i = runTextBox(question, 11, 0, answers, null)) & 0xFF) != 1) {
      return -1;
    }
    return i >> 8;
  }
  
  /**
   * Sets the colour shifted by delta on each channel, clamped to 0..255. For example 0x804020 with
   * +40 gives red 168, green 104, blue 72.
   */
  private static void setTint(Graphics g, int color, int delta)
  {
    int[] channels = { 0, 0, 0 };
    for (int i = 0; i < 3; i++)
    {
      channels[i] = (color >> i * 8 & 0xFF);
      channels[i] += delta;
      channels[i] = Math.min(255, Math.max(0, channels[i]));
    }
    g.setColor(channels[2], channels[1], channels[0]);
  }
  
  /**
   * Plays sound 4, fades in the lines of texts[14] one after another, then shows animation 7 with
   * sound 7 for three seconds and leaves the game.
   */
  final void runCountdownEnding()
  {
    playSound(4, -1);
    
    this.level.showEndText = true;
    int i = countLines(this.texts[14]);
    this.lines = null;
    this.lines = new String[i];
    this.textAlpha = null;
    this.textAlpha = new int[i];
    for (int j = 0; j < i; j++)
    {
      this.lines[j] = getChoiceText(14, j);
      this.textAlpha[j] = 0;
    }
    this.level.flags |= 3;
    repaintNow();
    sleep(100);
    int j = 0;
    for (;;)
    {
      // fade in one line after the other
      if (this.textAlpha[j] < 245)
      {
        this.textAlpha[j] += 10;
      }
      else
      {
        this.textAlpha[j] = 255;
        if (++j > this.textAlpha.length - 1)
        {
          sleep(1000);
          loadAnimation(7, this.overlays, true);
          this.transitioning = true;
          this.level.flags |= 3;
          repaintNow();
          
          playSound(7, 1);
          sleep(3000);
          this.transitioning = false;
          flushCommands(this.overlays);
          if (this.level.exitGame())
          {
            loadAnimation(1, this.commands, true);
            this.screenState = 99;
            this.level.flags |= 3;
            repaintNow();
          }
          // Stops every playing sound, then re-enables sound only if music is on.
          setSoundEnabled(false);
          setSoundEnabled(this.musicOn);
          return;
        }
      }
      sleep(100);
      this.level.flags |= 3;
      repaintNow();
    }
  }
  
  /**
   * Shows the level's info, then animation 12 with sound 7 for three seconds, and leaves the game
   * through exitGame.
   */
  final void runEnding()
  {
    this.level.showInfo = true;
    this.level.flags |= 3;
    repaintNow();
    sleep(100);
    
    loadAnimation(12, this.overlays, true);
    this.transitioning = true;
    this.level.flags |= 3;
    repaintNow();
    
    playSound(7, 1);
    sleep(3000);
    this.transitioning = false;
    flushCommands(this.overlays);
    if (this.level.exitGame())
    {
      loadAnimation(1, this.commands, true);
      this.screenState = 99;
      this.level.flags |= 3;
      repaintNow();
    }
    setSoundEnabled(false);
    setSoundEnabled(this.musicOn);
  }

  /**
   * Like runCountdownEnding but with texts[15], animation 13 and no closing sound.
   */
  final void runCredits()
  {
    playSound(4, -1);
    
    this.level.showEndText = true;
    int i = countLines(this.texts[15]);
    this.lines = null;
    this.lines = new String[i];
    this.textAlpha = null;
    this.textAlpha = new int[i];
    for (int j = 0; j < i; j++)
    {
      this.lines[j] = getChoiceText(15, j);
      this.textAlpha[j] = 0;
    }
    this.level.flags |= 3;
    repaintNow();
    sleep(100);
    int j = 0;
    for (;;)
    {
      if (this.textAlpha[j] < 245)
      {
        this.textAlpha[j] += 10;
      }
      else
      {
        this.textAlpha[j] = 255;
        if (++j > this.textAlpha.length - 1)
        {
          sleep(1000);
          loadAnimation(13, this.overlays, true);
          this.transitioning = true;
          this.level.flags |= 3;
          repaintNow();
          
          sleep(3000);
          this.transitioning = false;
          flushCommands(this.overlays);
          if (this.level.exitGame())
          {
            loadAnimation(1, this.commands, true);
            this.screenState = 99;
            this.level.flags |= 3;
            repaintNow();
          }
          setSoundEnabled(false);
          setSoundEnabled(this.musicOn);
          return;
        }
      }
      sleep(100);
      this.level.flags |= 3;
      repaintNow();
    }
  }
  
  // flag bits: 1 confirm label, 2 and 4 back labels, 8 full repaint when closed
  private int runTextBox(String paramString, int paramInt1, int paramInt2, String[] paramArrayOfString, int[] paramArrayOfInt)
  {
    this.menuState = paramInt1;
    this.panelWidth = ((short)(this.level.inDialog ? screenWidth - 48 : screenWidth - 8));
    
    this.choiceValues = paramArrayOfInt;
    int i = this.panelWidth - 8;
    int j = this.lineHeight * 2;
    this.boxFlags = ((byte)paramInt1);
    this.menuItems = wrapText(paramString, i);
    // At least two lines high, plus a label row when any label flag is set, plus one row per
    // answer.
    this.panelHeight = ((short)Math.max(this.menuItems.length * this.lineHeight, j));
    if ((this.boxFlags & 0x7) != 0) {
      this.panelHeight = ((short)(this.panelHeight + (this.lineHeight + 8)));
    }
    if (paramArrayOfString != null)
    {
      this.menuDescriptions = paramArrayOfString;
      this.panelHeight = ((short)(this.panelHeight + paramArrayOfString.length * this.lineHeight));
    }
    if (this.panelHeight > screenHeight - 24)
    {
      // For example 25 lines of 16 pixels on a 320-pixel screen: 400 exceeds 296, giving (400 -
      // 296) / 16 = 6 scroll positions and height 296.
      this.scrollMax = ((this.panelHeight - screenHeight + 24) / this.lineHeight);
      this.panelHeight = ((short)(screenHeight - 24));
      if ((this.boxFlags & 0x7) != 0) {
        this.scrollMax += 2;
      }
    }
    else
    {
      this.scrollMax = 0;
    }
    int k = 0;
    this.selectedIndex = 0;
    this.selectedItem = 0;
    int m = 4;
    this.panelY = screenHeight;
    this.panelY = ((short)(screenHeight - this.panelHeight - 4));
    resetInput();
    while (k == 0)
    {
      int n = pollInput();
      if (this.level.inDialog)
      {
        // reveal the current line step by step
        if (this.level.textIndex < this.panelHeight / this.lineHeight + 1)
        {
          while (this.level.scrollPos < this.panelWidth)
          {
            this.level.scrollPos += 5;
            repaintNow();
            sleep(10);
          }
          m = 0;
        }
      }
      else
      {
        this.level.scrollPos = this.panelWidth;
      }
      if (n != 0)
      {
        if (paramArrayOfString != null)
        {
          this.selectedItem = ((byte)nextIndex(this.selectedItem, paramArrayOfString.length, n, 6));
          // When the box scrolls, moving through the answers also scrolls it down by one.
          if ((this.scrollMax > 0) && (paramArrayOfString.length - this.selectedItem > this.scrollMax - this.selectedIndex)) {
            this.selectedIndex += 1;
          }
        }
        else if (this.scrollMax > 0)
        {
          this.selectedIndex = nextIndex(this.selectedIndex, this.scrollMax, n, 2);
        }
        switch (n)
        {
        case -8: 
        case -7: 
          // Without labels the back keys close the box (4); bit 2 answers 2 and takes precedence
          // over bit 4, and with only bit 1 set the back keys do nothing.
          if ((this.boxFlags & 0x7) == 0) {
            k = 4;
          }
          if ((this.boxFlags & 0x2) == 2)
          {
            k = 2;
            break;
          }
          if ((this.boxFlags & 0x4) == 4) {
            k = 4;
          }
          break;
        case -6: 
        case -5: 
        // 53 is the number key 5. Without labels each confirm steps to the next line and closes
        // the box after the last; bits 1 and 4 return 1 or 4 at once.
        case 53: 
          if ((this.boxFlags & 0x7) == 0)
          {
            if (this.level.textIndex >= this.menuItems.length - 1)
            {
              k = 4;
              this.menuState = 4;
              this.level.inDialog = false;
              this.level.scrollPos = 0;
              
              // Closing a dialogue stops the hero if it was moving with lastDir -1 or 4, putting
              // it into state[9].
              if ((this.level.hero.moving) && ((this.level.hero.lastDir == -1) || (this.level.hero.lastDir == 4)))
              {
                this.level.hero.moving = false;
                this.level.hero.setState(this.level.hero.state[9], 0);
                
                this.level.hero.lastDir = -1;
              }
            }
            else
            {
              this.level.textIndex += 1;
              this.level.scrollPos = 0;
            }
            resetInput();
          }
          if ((this.boxFlags & 0x1) == 1) {
            k = 1;
          }
          if ((this.boxFlags & 0x4) == 4) {
            k = 4;
          }
          break;
        }
      }
      repaintNow();
      sleep(50);
      m++;
      this.frameCounter += 1;
      // The timeout closes the box with result 1 only for boxes with bit 4 or no flags at all.
      if ((paramInt2 > 0) && (m > paramInt2) && (((this.boxFlags & 0x4) == 4) || (this.boxFlags == 0))) {
        k = 1;
      }
    }
    this.level.speaker = GameScreen.speaker3;
    resetInput();
    this.choiceValues = null;
    if (this.menuDescriptions != null) {
      k |= this.selectedItem << 8;
    }
    this.menuItems = null;
    this.menuDescriptions = null;
    if ((paramInt1 & 0x8) != 0)
    {
      this.level.flags = 127;
      repaintNow();
    }
    return k;
  }
  
  /**
   * Shows a texts entry as pages of eight lines until 35 or 53 (pound or 5) is pressed. Ids 7, 8,
   * 11 and 12 map to 8, 9, 10 and 11.
   */
  final void runDialogue(int paramInt)
  {
    if (paramInt == 7) {
      paramInt = 8;
    } else if (paramInt == 8) {
      paramInt = 9;
    } else if (paramInt == 11) {
      paramInt = 10;
    } else if (paramInt == 12) {
      paramInt = 11;
    }
    int i = 1;
    int j = countLines(this.texts[paramInt]);
    this.lines = null;
    this.lines = new String[j];
    for (int k = 0; k < j; k++) {
      this.lines[k] = getChoiceText(paramInt, k);
    }
    while (i != 0)
    {
      int k = pollInput();
      this.busy = true;
      this.level.flags |= 3;
      repaintNow();
      sleep(100);
      if (k != 0)
      {
        switch (k)
        {
        case -4: 
        case 54: 
          // Moves forward only while a later page exists: for example 20 lines give 20 / 8 = 2, so
          // pages 0 to 2.
          if (j / 8 > this.pageIndex)
          {
            this.pageIndex += 1;
            this.showBackArrow = true;
          }
          else
          {
            this.showBackArrow = false;
          }
          this.level.flags |= 3;
          repaintNow();
          break;
        case -3: 
        case 52: 
          this.pageIndex -= 1;
          this.showBackArrow = (j / 8 > this.pageIndex ? true : false);
          if (this.pageIndex < 0) {
            this.pageIndex = 0;
          }
          this.level.flags |= 3;
          repaintNow();
          break;
        case 35: 
        case 53: 
          i = 0;
          this.busy = false;
          this.pageIndex = 0;
          this.showBackArrow = true;
          break;
        default: 
          continue;
        }
        resetInput();
      }
    }
  }
  
  /**
   * Lets the player pick level.choice 0 to 2 with up and down; 5 plays a sound for 8 seconds and
   * then moves actor 15 (choice 0) or spawns one (choices 1 and 2).
   */
  final void runOptions()
  {
    this.level.inMenu = true;
    int i = 0;
    while (i == 0)
    {
      this.level.flags = 127;
      repaintNow();
      sleep(200);
      int j;
      if ((j = pollInput()) != 0)
      {
        switch (j)
        {
        case -2: 
          this.level.choice++;
          if (this.level.choice > 2) {
            this.level.choice = 2;
          }
          this.level.flags |= 3;
          repaintNow();
          break;
        case -1: 
          this.level.choice--;
          if (this.level.choice < 0) {
            this.level.choice = 0;
          }
          this.level.flags |= 3;
          repaintNow();
          break;
        case 53: 
          if (this.level.choice == 0)
          {
            playSound(0, -1);
            sleep(8000);
            this.level.moveActor(15, 10, 1, 11, 11);
            
            i = 1;
            this.level.inMenu = false;
            flushCommands(this.overlays);
            playSound(4, -1);
          }
          else if ((this.level.choice == 1) || (this.level.choice == 2))
          {
            playSound(this.level.choice == 1 ? 1 : 2, -1);
            sleep(8000);
            this.level.spawnActor(15, 11, 3, 2, 11, 11);
            
            i = 1;
            this.level.inMenu = false;
            flushCommands(this.overlays);
          }
          this.busy = false;
          this.pageIndex = 0;
          break;
        default: 
          continue;
        }
        resetInput();
      }
    }
  }
  
  /**
   * After one second shows the level popup for 21 passes of 100 ms, then hides it and flushes the
   * overlays.
   */
  final void runPopup()
  {
    sleep(1000);
    this.level.showPopup = true;
    int i = 0;
    int j = 0;
    while (j == 0)
    {
      this.level.flags = 127;
      repaintNow();
      sleep(100);
      if (++i > 20)
      {
        j = 1;
        i = 0;
        flushCommands(this.overlays);
        this.level.showPopup = false;
      }
    }
  }
  
  /**
   * Shows animation 16 and waits for -7 (continue with sound off) or -6 (continue with sound on);
   * other keys are ignored.
   */
  private void runTitle()
  {
    this.splashActive = true;
    loadAnimation(16, this.commands, true);
    repaintNow();
    for (;;)
    {
      int i;
      if ((i = pollInput()) != 0) {
        switch (i)
        {
        case -7: 
          setSoundEnabled(false);
          this.splashActive = false;
          flushCommands(this.commands);
          loadAnimation(1, this.commands, true);
          this.musicOn = false;
          return;
        case -6: 
          setSoundEnabled(true);
          this.splashActive = false;
          flushCommands(this.commands);
          loadAnimation(1, this.commands, true);
          return;
        }
      }
    }
  }
  
  /**
   * Turning sound off stops every playing sound; turning it on starts nothing, so music needs a
   * later playSound call.
   */
  public static void setSoundEnabled(boolean enabled)
  {
    soundEnabled = enabled;
    if (players == null) {
      return;
    }
    if (!soundEnabled) {
      for (int i = 0; i < players.length; i++) {
        if ((players[i] != null) && (players[i].getState() == Player.STARTED)) {
          try
          {
            players[i].stop();
          }
          catch (Exception localException) {}
        }
      }
    }
  }
  
  /**
   * Plays sound 4 and shows animation 15 while the lines of texts[12] are uncovered 2 pixels every
   * 100 ms up to 210, which from 0 takes about 10.5 seconds.
   */
  final void runPrologue()
  {
    playSound(4, -1);
    this.showText = true;
    loadAnimation(15, this.overlays, true);
    int i = countLines(this.texts[12]);
    this.lines = null;
    this.lines = new String[i];
    this.textAlpha = null;
    this.textAlpha = new int[i];
    for (int j = 0; j < i; j++)
    {
      this.lines[j] = getChoiceText(12, j);
      this.textAlpha[j] = 0;
    }
    this.level.flags |= 3;
    repaintNow();
    sleep(100);
    while (this.boxHeight < 210)
    {
      this.boxHeight += 2;
      sleep(100);
      this.level.flags |= 3;
      repaintNow();
    }
    this.boxHeight = 210;
    
    sleep(1000);
    this.transitioning = false;
    flushCommands(this.overlays);
    
    setSoundEnabled(false);
    setSoundEnabled(this.musicOn);
    
    this.showText = false;
  }
  
  /**
   * Resumes the run loop, asks the level for a full redraw and forgets keys pressed while hidden.
   */
  protected final void showNotify()
  {
    this.paused = false;
    if (this.level != null) {
      this.level.flags = 127;
    }
    resetInput();
  }
  
  final void sleep(int millis)
  {
    try
    {
      Thread.sleep(millis);
    }
    catch (Exception e) {}
  }
  
  /**
   * Breaks text into lines no wider than paramInt by characters, not words: a character that would
   * overflow starts the next line, and a newline always breaks. An empty string gives an empty
   * array.
   */
  private String[] wrapText(String paramString, int paramInt)
  {
    Vector localVector = new Vector();
    int j = paramString.length();
    String line = "";
    for (int k = 0; k < j; k++)
    {
      char c;
      if ((c = paramString.charAt(k)) == '\n')
      {
        localVector.addElement(line);
        line = "";
      }
      else
      {
        String str = line + c;
        if (this.font.stringWidth(str) > paramInt)
        {
          localVector.addElement(line);
          line = "" + c;
        }
        else
        {
          line = str;
        }
      }
    }
    if (line.length() > 0) {
      localVector.addElement(line);
    }
    String[] arrayOfString = new String[localVector.size()];
    for (int m = 0; m < localVector.size(); m++) {
      arrayOfString[m] = ((String)localVector.elementAt(m));
    }
    localVector.removeAllElements();
    return arrayOfString;
  }
  
  /**
   * Splits on newlines keeping empty pieces: "a\n" gives {"a", ""}.
   */
  static String[] splitLines(String text)
  {
    Vector parts = new Vector();
    int i;
    while ((i = text.indexOf(10)) >= 0)
    {
      parts.addElement(text.substring(0, i));
      text = text.substring(i + 1);
    }
    parts.addElement(text);
    String[] result = new String[parts.size()];
    for (int j = 0; j < parts.size(); j++) {
      result[j] = ((String)parts.elementAt(j));
    }
    parts.removeAllElements();
    return result;
  }
  
  /**
   * serviceRepaints waits for the pending paint, so the frame is on screen before a following
   * sleep.
   */
  final void repaintNow()
  {
    repaint();
    serviceRepaints();
  }
  
  /**
   * Writes an array in readArray's format with a short length prefix; null writes count 0, which
   * readArray turns back into null.
   */
  protected static void writeArray(DataOutputStream paramDataOutputStream, Object paramObject, int paramInt)
    throws Exception
  {
    if (paramObject == null)
    {
      paramDataOutputStream.writeShort(0);
      return;
    }
    switch (paramInt)
    {
    case 0: 
      String[] arrayOfString = (String[])paramObject;
      paramDataOutputStream.writeShort(arrayOfString.length);
      for (int i = 0; i < arrayOfString.length; i++) {
        paramDataOutputStream.writeUTF(arrayOfString[i]);
      }
      break;
    case 1: 
      int[] arrayOfInt = (int[])paramObject;
      paramDataOutputStream.writeShort(arrayOfInt.length);
      for (int j = 0; j < arrayOfInt.length; j++) {
        paramDataOutputStream.writeInt(arrayOfInt[j]);
      }
      break;
    case 2: 
      short[] arrayOfShort = (short[])paramObject;
      paramDataOutputStream.writeShort(arrayOfShort.length);
      for (int k = 0; k < arrayOfShort.length; k++) {
        paramDataOutputStream.writeShort(arrayOfShort[k]);
      }
      break;
    case 3: 
      byte[] arrayOfByte = (byte[])paramObject;
      paramDataOutputStream.writeShort(arrayOfByte.length);
      paramDataOutputStream.write(arrayOfByte);
    }
  }
}
