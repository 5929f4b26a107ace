/*
 * Runs a game on an MIDP GameCanvas whose state lives in static fields shared by one game thread
 * and the key callbacks. Packed jar resources are read through one shared stream: lookup tables
 * ("i"), palettes ("p"), indexed images ("g"), sounds ("s"), strings ("l") and data blocks ("b").
 * The run loop times each pass, drains the key queue and runs either the menu tick or the race
 * update, then asks paint to draw the loading screen, the menus or the race. A race moves seven
 * runners on a 140 by 20 tile grid in fixed 30 ms steps, with collisions, falls and a finish line,
 * and its results feed the standings. Options and high scores are kept in record stores, and
 * loaders call advanceFrame so the loading screen can repaint between steps once initialized.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public class GameScreen extends GameCanvas implements Runnable
{
  /**
   * The one open resource stream. openResource replaces it and closeStream nulls it, so every
   * reader works on whichever resource was opened last and only one can be read at a time.
   */
  public static DataInputStream resStream;
  public static Font fontSmall = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
  public static Font fontBold = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
  public static Font fontLarge = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
  public static Font fontPlain = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  /**
   * fontIndex, fontFrame and lastGraphics cache the last font set by setFontFor; the -1 start
   * values force the first call to set a font.
   */
  public static int fontIndex = -1;
  public static int fontFrame = -1;
  public static Graphics lastGraphics = null;
  public static short[][] paletteData;
  public static boolean paletteLoaded = false;
  /**
   * Holds the palette indexes of one image while it is decoded, so each image's pixel data must
   * fit in this length.
   */
  public static byte[] pixelBuffer = new byte[19983];
  /**
   * Indexed by image id. A group owns a contiguous run of ids that starts at tableData[13][group]
   * and has tableData[12][group] entries.
   */
  public static Image[] images = new Image[134];
  public static int clipX = 0, clipY = 0;
  /**
   * The remembered clip starts as the whole 132 by 176 screen; applyClip sets it again on a
   * Graphics.
   */
  public static int clipWidth = 132, clipHeight = 176;
  /**
   * Filled by loadTables in this order. dataBlocks[0] holds the kind of each sound entry.
   * tableData rows 0..10 are key lists, 11 string ranges, 12 and 13 image group counts and first
   * ids, 14 and 15 sound group counts and first entries, 16 sound slots. tableOffsets rows hold
   * string offsets, image sizes, sound offsets and sound sizes.
   */
  public static byte[][] dataBlocks = new byte[1][];
  public static short[][] tableData = new short[17][];
  public static int[][] tableOffsets = new int[4][];
  public static boolean[] sfxLoaded;
  public static int sfxCount;
  public static int playingSfx;
  public static byte[][] sfxData;
  /**
   * Receives player events and ignores them.
   */
  public static PlayerListener playerListener = new PlayerListener()
  {
    public final void playerUpdate(Player player, String event, Object data)
    {
    }
  };

  public static Player player;

  public static VolumeControl volumeControl;
  public static boolean sfxInitialized = false;
  public static String[] strings = new String[115];
  /**
   * Key queue written by the key callbacks and drained by processKeys. keyBuffer holds codes
   * shifted by 63 into 0..187 and also serves as the lock; keyPending marks presses (true) and
   * releases (false); keyState is the current down state per shifted code.
   */
  public static int[] keyBuffer = new int[20];
  public static boolean[] keyState = new boolean[188];
  public static boolean[] keyPending = new boolean[20];
  public static int keyCount = 0;
  public static boolean inputPending;
  public static Graphics currentGraphics;
  /**
   * repaintPending lets paint tell a frame requested by requestRepaint from a system paint;
   * frameDone tells the game thread that the requested frame has been drawn.
   */
  public static boolean repaintPending = false;
  public static boolean frameDone;
  /**
   * frameCounter counts passes, ticks is smoothed elapsed milliseconds, gameTime advances only
   * while racing and not held, and frameDelta is the tick step of the last pass.
   */
  public static int frameCounter, ticks, gameTime, frameDelta;
  public static boolean blinkPhase;
  public static int blinkLastTick;
  public static boolean stateHold;
  public static int frameTimeMs, prevTick, sampleCount, avgFrameTime, startMillis;
  /**
   * The last four elapsed readings; updateTimer averages over them.
   */
  public static int[] frameTimes = new int[4];
  public static boolean raceActive, inGame, loadingFrame, needsRedraw, dirty;
  public static AppMidlet midlet;
  public static Thread gameThread;
  public static GameScreen instance;
  public static boolean initialized = false;
  /**
   * Fourteen persisted option bytes, laid out as in loadOptions.
   */
  public static byte[] options;
  /**
   * Fifty ints in five columns of ten rows: score at 0, shown rank at 10, rank argument at 20,
   * seconds timestamp at 30 and tag at 40. highScoreNames has a name column at 0 and an extra-text
   * column at 10.
   */
  public static int[] highScores;
  public static String[] highScoreNames;
  public static int scoreSlot;
  public static int linesPerPage, lineCount, pageCount, extraLines;
  /**
   * Output of wrapText: up to 100 lines, each with an anchor flag, its text and, for split rows, a
   * right-hand part.
   */
  public static int[] lineFlags = new int[100];
  public static String[] lineTexts = new String[100];
  public static String[] lineSubtexts = new String[100];
  public static int lineWidth;
  public static boolean pendingAction, inTitle, dialogOpen, introStarted, menusBuilt;
  public static int dialogTarget;
  public static String dialogText;
  /**
   * Three ints per menu item, 27 items in all: packed word (high half argument, low half type),
   * flags (0 enabled, 1 greyed, 2 hidden) and label string index.
   */
  public static int[] menuItems = new int[81];
  /**
   * Per menu: [0] kind (0 list, 1 text page, 2 championship select), [1] title string, then for
   * lists the item indexes padded with -1, or for text pages one packed content word.
   */
  public static int[][] menuTables = new int[22][];
  /**
   * Stack of open menu ids with the selection saved for each level, plus the indexes of the
   * visible items in the current list menu.
   */
  public static int[] menuStack = new int[5];
  public static int[] menuSavedIdx = new int[5];
  public static int[] menuVisible = new int[8];
  public static int menuDepth, menuSelect, menuCount, menuKind, menuTitleIdx, menuTop;
  public static String menuText;
  public static int pendingMenu, queuedMenu;
  public static int scrollPos, visibleRows, highlightY;
  public static boolean leaveRace;
  public static int accum;
  public static int gameState, lastState, stateStartTime, baseTime;
  public static byte nextFinishPlace;
  public static int level, stage, startTime;
  /**
   * rankValues and rankScores hold places and points for three stages of seven runners, then the
   * championship totals from index 21; rankAsc lists runners by stage place and rankOrder by
   * total.
   */
  public static int[] rankValues, rankScores, rankAsc, rankOrder;
  public static int leadX, leadY;
  public static int visualIdxA, flickerTime, visualIdxB, playerPlace;
  public static int endlessMode, stageIdx, difficulty;
  public static boolean dialogActive, dialogBlocking;
  public static int dialogPage, dialogStart, dialogY, dialogHeight, dialogNext, dialogTimeout, leaderIdx;
  /**
   * 1024 tile kinds, 0..4, for the scrolling rows of the title animation.
   */
  public static byte[] randomSeq;
  public static boolean loadingTips;
  public static int introStart;
  public static String bestText;
  public static int unlockCodeIdx;
  public static boolean cheatOn;
  public static Random random;
  public static byte[] spriteIndexTable, spriteSizeTable;
  /**
   * Current 140 by 20 grids of terrain values and route directions, one byte per cell, taken from
   * the banks by level.
   */
  public static byte[] terrain, route;
  public static int cameraX, cameraY, terrainBase;
  public static short[] baseX, baseY;
  public static int worldIdx;
  public static int[] runnerState;
  public static boolean[] hitFlags;
  public static boolean[] prevHit;
  public static boolean runnersAllocated;
  public static int lastHitTime;
  public static int scrollRow, visibleRowsLocal;
  public static boolean highlightFlag;
  public static short[] mapPoints;
  public static int lastSel;
  public static int selTime;
  /**
   * Fifteen particles; fxLife holds a start time in gameTime, or -65536 for a free slot.
   */
  public static int[] fxX, fxY, fxVelX, fxVelY, fxLife;
  /**
   * Nine preloaded terrain and route grids, one pair per level modulo 9.
   */
  public static byte[][] terrainBanks = new byte[9][], routeBanks = new byte[9][];
  public static int lastCountdown;
  public static boolean showContinue;
  public static int[] tileKinds;
  public static int loadingPaintTime, tipScrollTime, tipLine, tipStep;

  /**
   * Returns record 1 of the named store, or null when the store is missing (openRecordStore with
   * create false throws) or the read fails.
   */
  public static byte[] readRecord(String storeName)
  {
    RecordStore store = null;
    byte[] data = null;
    try
    {
      store = RecordStore.openRecordStore(storeName, false);
      data = store.getRecord(1);
    }
    catch (Exception e)
    {
    }
    // Closing runs apart from the read, so a store that opened is closed even when getRecord
    // throws.
    try
    {
      if (store != null)
        store.closeRecordStore();
    }
    catch (Exception e)
    {
    }
    return data;
  }

  /**
   * Keeps data as the single record of the store, creating the store when needed. A new store gets
   * addRecord, any later write replaces record 1. Returns false if any step throws.
   */
  public static boolean writeRecord(String storeName, byte[] data)
  {
    RecordStore store = null;
    boolean ok = true;
    try
    {
      store = RecordStore.openRecordStore(storeName, true);
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      stream.write(data, 0, data.length);
      byte[] bytes = stream.toByteArray();
      // addRecord on an empty store yields record id 1, which readRecord and setRecord expect.
      if (store.getNumRecords() == 0)
        store.addRecord(bytes, 0, bytes.length);
      else
        store.setRecord(1, bytes, 0, bytes.length);
    }
    catch (Exception e)
    {
      ok = false;
    }
    try
    {
      if (store != null)
        store.closeRecordStore();
    }
    catch (Exception e)
    {
    }
    return ok;
  }

  /**
   * Close errors are ignored; clearing the field lets the next openResource start fresh.
   */
  public static void closeStream()
  {
    if (resStream != null)
    {
      try
      {
        resStream.close();
      }
      catch (Exception e)
      {
      }
      resStream = null;
    }
  }

  /**
   * Opens "/" plus name from the jar and skips to offset, closing the previous stream first.
   * advanceFrame runs before the open, so a load can repaint the loading screen. Any failure is
   * swallowed and leaves resStream as closeStream set it.
   */
  public static void openResource(String name, long offset)
  {
    try
    {
      advanceFrame(4, (int) offset);
      closeStream();
      DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream(new StringBuffer("/").append(name).toString()));
      // skip may move fewer bytes than asked, so it is repeated until the whole offset is
      // consumed.
      for (; offset > 0; offset -= stream.skip(offset))
        ;
      resStream = stream;
    }
    catch (Exception e)
    {
    }
  }

  /**
   * read may return fewer bytes than asked, so the loop keeps reading into buf until count bytes
   * have arrived.
   */
  public static void readFully(int offset, int count, byte[] buf) throws IOException
  {
    int read;
    for (; count > 0; count -= read)
    {
      read = resStream.read(buf, offset, count);
      offset += read;
    }
  }

  public static void skipBytes(long count) throws IOException
  {
    for (; count > 0; count -= resStream.skip(count))
      ;
  }

  /**
   * Reads length bytes at offset from resource "b" plus id. buf is reused when it is at least
   * length long, otherwise a new array is made; e.g. loadByteBlock(0, 40, 17, null) returns bytes
   * 40..56 of b0 in a new 17-byte array. On an I/O error buf comes back filled only as far as the
   * read got.
   */
  public static byte[] loadByteBlock(int id, int offset, int length, byte[] buf)
  {
    if (buf == null || buf.length < length)
      buf = new byte[length];
    try
    {
      openResource(new StringBuffer("b").append(id).toString(), offset);
      readFully(0, length, buf);
      closeStream();
    }
    catch (IOException e)
    {
    }
    return buf;
  }

  /**
   * length counts bytes, so length >> 1 big-endian shorts are read; e.g. a length of 20 at offset
   * 20 fills ten shorts from bytes 20..39.
   */
  public static short[] loadShortBlock(int id, int offset, int length, short[] buf)
  {
    if (buf == null || buf.length < length >> 1)
      buf = new short[length >> 1];
    try
    {
      openResource(new StringBuffer("b").append(id).toString(), offset);
      for (int i = 0; i < length >> 1; i++)
        buf[i] = resStream.readShort();
      closeStream();
      return buf;
    }
    catch (Exception e)
    {
    }
    return buf;
  }

  /**
   * Vibrates only while the vibration option, options[1], is on.
   */
  public static void vibrate(int duration)
  {
    if (options[1] != 0)
      AppMidlet.display.vibrate(duration);
  }

  /**
   * Turns anchor bits into a left offset: bit 1 (Graphics.HCENTER) subtracts half the width, bit 8
   * (Graphics.RIGHT) the full width; e.g. width 24 with flags 3 gives 12.
   */
  public static int alignX(int flags, int width)
  {
    if ((flags & 1) != 0)
      return width >> 1;
    if ((flags & 8) != 0)
      return width;
    return 0;
  }

  /**
   * Same for y: bit 2 (Graphics.VCENTER) gives half the height, bit 32 (Graphics.BOTTOM) the full
   * height; flags 36 on a 29 pixel image moves the top up by 29.
   */
  public static int alignY(int flags, int height)
  {
    if ((flags & 2) != 0)
      return height >> 1;
    if ((flags & 32) != 0)
      return height;
    return 0;
  }

  public static void drawFontString(Graphics graphics, int fontId, String text, int x, int y, int anchor)
  {
    setFontFor(graphics, fontId);
    graphics.drawString(text, x, y, anchor);
  }

  public static int stringWidthFor(int fontId, String text)
  {
    return fontFor(fontId).stringWidth(text);
  }

  /**
   * Font ids are 0, 1, 2 and 16; any other id gets null.
   */
  public static Font fontFor(int fontId)
  {
    switch (fontId)
    {
      case 0:
        return fontSmall;
      case 1:
        return fontBold;
      case 2:
        return fontLarge;
      case 16:
        return fontPlain;
    }
    return null;
  }

  /**
   * Skips setFont when the same Graphics already got this font in the current frame; keying on
   * frameCounter makes each new frame set its font again.
   */
  public static void setFontFor(Graphics graphics, int fontId)
  {
    if (lastGraphics == graphics && fontFrame == frameCounter && fontIndex == fontId)
      return;
    lastGraphics = graphics;
    fontFrame = frameCounter;
    fontIndex = fontId;
    graphics.setFont(fontFor(fontId));
  }

  /**
   * Unknown ids give -1, which callers such as wrapText divide by.
   */
  public static int fontHeight(int fontId)
  {
    switch (fontId)
    {
      case 0:
        return fontSmall.getHeight();
      case 1:
        return fontBold.getHeight();
      case 2:
        return fontLarge.getHeight();
      case 16:
        return fontPlain.getHeight();
    }
    return -1;
  }

  /**
   * The "p" file is a palette count byte, then per palette an entry-count byte and count - 1
   * shorts. Entry 0 is never read and stays 0, matching decodeImage's use of index 0 as
   * transparent. A failed read leaves paletteLoaded false, so the next call tries again.
   */
  public static void loadPalettes()
  {
    if (paletteLoaded)
      return;
    try
    {
      openResource("p", 0);
      int paletteCount = resStream.readByte();
      // readByte is signed, so adding 256 maps counts above 127 back to 128..255.
      if (paletteCount < 0)
        paletteCount += 256;
      paletteData = new short[paletteCount][];
      for (int i = 0; i < paletteCount; i++)
      {
        int entryCount = resStream.readByte();
        if (entryCount < 0)
          entryCount += 256;
        paletteData[i] = new short[entryCount];
        for (int j = 1; j < entryCount; j++)
          paletteData[i][j] = resStream.readShort();
      }
      paletteLoaded = true;
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Decoded images keep their own pixels, so palettes can be dropped once the needed groups are
   * loaded; the next loadImageGroup reads them again.
   */
  public static void unloadPalettes()
  {
    paletteData = null;
    paletteLoaded = false;
  }

  /**
   * Ids whose image is not loaded report 0 for both height and width.
   */
  public static int imageHeight(int id)
  {
    if (images[id] == null)
      return 0;
    return images[id].getHeight();
  }

  public static int imageWidth(int id)
  {
    if (images[id] == null)
      return 0;
    return images[id].getWidth();
  }

  /**
   * Decodes every image of a group from "g" plus id, in file order, into consecutive ids. Only the
   * first image is checked, so a group counts as loaded as a whole. loadPalettes runs before that
   * check, so even a call for a loaded group reloads palettes that were freed.
   */
  public static void loadImageGroup(int id)
  {
    short count = tableData[12][id];
    int imageId = tableData[13][id];
    loadPalettes();
    if (images[imageId] != null)
      return;
    try
    {
      openResource(new StringBuffer("g").append(id).toString(), 0);
      for (int i = 0; i < count; i++)
      {
        // Lets the loading screen update between images.
        advanceFrame(2, imageId);
        decodeImage(imageId);
        imageId++;
      }
      closeStream();
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Clears the group's whole id range from the first id given by tableData[13].
   */
  public static void unloadImageGroup(int id)
  {
    // Clearing the group's first image makes loadImageGroup load the group again.
    int imageId = tableData[13][id];
    for (int i = 0; i < tableData[12][id]; i++)
      images[imageId + i] = null;
  }

  /**
   * Reads a 5-byte header (unsigned short width, unsigned short height, palette set byte), then
   * dataSize - 5 index bytes, where dataSize from tableOffsets[1] counts the header; e.g. a 24 by
   * 24 image has dataSize 581. Each byte indexes the chosen palette.
   */
  public static void decodeImage(int id)
  {
    try
    {
      int dataSize = tableOffsets[1][id];
      int imgWidth = resStream.readUnsignedShort();
      int imgHeight = resStream.readUnsignedShort();
      int paletteSet = resStream.readUnsignedByte();
      readFully(0, dataSize - 5, pixelBuffer);
      boolean hasTransparent = false;
      int[] argb = new int[imgWidth * imgHeight];
      for (int i = 0; i < imgWidth * imgHeight; i++)
      {
        int index = pixelBuffer[i] & 0xff;
        short color = paletteData[paletteSet][index];
        int pixel = 0;
        // RGB565 palette entry expanded to opaque ARGB; index 0 is transparent
        if (index != 0)
          pixel = (color & 0x1f) << 3 | (color >> 5 & 0x3f) << 2 << 8 | (color >> 11 & 0x1f) << 3 << 16 | 0xff000000;
        else
          hasTransparent = true;
        argb[i] = pixel;
      }
      // processAlpha is requested only when some pixel used index 0.
      images[id] = Image.createRGBImage(argb, imgWidth, imgHeight, hasTransparent);
    }
    catch (Exception e)
    {
    }
  }

  /**
   * flags pick the alignment through alignX and alignY, and the image is then drawn with anchor 0
   * (top left) at the adjusted point; an id with no image draws nothing.
   */
  public static void drawSprite(Graphics graphics, int id, int x, int y, int flags, int anchor)
  {
    int imgWidth = imageWidth(id);
    int imgHeight = imageHeight(id);
    int drawX = x - alignX(flags, imgWidth);
    int drawY = y - alignY(flags, imgHeight);
    if (images[id] == null)
      return;
    graphics.drawImage(images[id], drawX, drawY, 0);
  }

  /**
   * The rectangle is kept in the clip fields so applyClip can apply it again later.
   */
  public static void setClipRect(Graphics graphics, int x, int y, int width, int height)
  {
    clipX = x;
    clipY = y;
    clipWidth = width;
    clipHeight = height;
    applyClip(graphics);
  }

  public static void applyClip(Graphics graphics)
  {
    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
  }

  /**
   * The run covers x1 up to but not including x2, so equal ends fill nothing.
   */
  public static void drawHLine(Graphics graphics, int x1, int y, int x2)
  {
    if (x2 < x1)
    {
      int tmp = x1;
      x1 = x2;
      x2 = tmp;
    }
    graphics.fillRect(x1, y, x2 - x1, 1);
  }

  /**
   * Fills with horizontal runs after three compare-and-swap steps sort the vertices so that y1 <=
   * y2 <= y3. Edges step in 8.8 fixed point; rows y1..y2 - 1 span edges 1-2 and 1-3, rows y2..y3 -
   * 1 span edges 2-3 and 1-3, and row y3 is left out. E.g. (0,0), (10,10), (0,20) gives slopes
   * 256, 0 and -256, so row 5 runs from x 0 to 5.
   */
  public static void fillTriangle(Graphics graphics, int x1, int y1, int x2, int y2, int x3, int y3)
  {
    if (y2 < y1)
    {
      int tmp = y2;
      y2 = y1;
      y1 = tmp;
      int tmpX = x2;
      x2 = x1;
      x1 = tmpX;
    }
    if (y3 < y2)
    {
      int tmp = y3;
      y3 = y2;
      y2 = tmp;
      int tmpX = x3;
      x3 = x2;
      x2 = tmpX;
    }
    if (y2 < y1)
    {
      int tmp = y2;
      y2 = y1;
      y1 = tmp;
      int tmpX = x2;
      x2 = x1;
      x1 = tmpX;
    }
    // Skips triangles lying wholly above the screen or below row 176.
    if (y3 < 0 || y1 > 176)
      return;
    int dy1 = y2 - y1;
    int dy2 = y3 - y1;
    int dy3 = y3 - y2;
    int slope1 = 0;
    int slope2 = 0;
    int slope3 = 0;
    // A flat edge keeps slope 0, avoiding a division by zero.
    if (dy1 != 0)
      slope1 = (x2 - x1 << 8) / dy1;
    if (dy2 != 0)
      slope2 = (x3 - x1 << 8) / dy2;
    if (dy3 != 0)
      slope3 = (x3 - x2 << 8) / dy3;
    int xa = 0, xb = 0;
    for (int y = y1; y < y2; y++)
    {
      drawHLine(graphics, x1 + (xa >> 8), y, x1 + (xb >> 8));
      xa += slope1;
      xb += slope2;
    }
    int xc = 0;
    for (int y = y2; y < y3; y++)
    {
      drawHLine(graphics, x2 + (xc >> 8), y, x1 + (xb >> 8));
      xc += slope3;
      xb += slope2;
    }
  }

  /**
   * The "i" file is a series of blocks, each a signed short length followed by that many entries:
   * one byte block, seventeen short tables, then four int tables. The loop counts must match the
   * file.
   */
  public static void loadTables()
  {
    try
    {
      openResource("i", 0);
      for (int i = 0; i < 1; i++)
      {
        short length = resStream.readShort();
        dataBlocks[i] = new byte[length];
        readFully(0, length, dataBlocks[i]);
      }
      for (int i = 0; i < 17; i++)
      {
        short length = resStream.readShort();
        tableData[i] = new short[length];
        for (int j = 0; j < length; j++)
          tableData[i][j] = resStream.readShort();
      }
      for (int i = 0; i < 4; i++)
      {
        short length = resStream.readShort();
        tableOffsets[i] = new int[length];
        for (int j = 0; j < length; j++)
          tableOffsets[i][j] = resStream.readInt();
      }
      closeStream();
    }
    catch (IOException e)
    {
    }
  }

  public static void setVolume(int volume)
  {
    if (player != null)
    {
      // Scales 0..64 to 0..100 and then halves it; e.g. options[2] of 40 gives 4000 >> 6 = 62,
      // then 62 * 128 >> 8 = 31.
      int level = (volume * 100 >> 6) * 128 >> 8;
      if (level > 100)
        level = 100;
      else if (level < 0)
        level = 0;
      // The control is fetched from the current player each time, as playMidi makes a new player
      // per tune.
      volumeControl = (VolumeControl) player.getControl("VolumeControl");
      volumeControl.setLevel(level);
    }
  }

  /**
   * Sets up two sound groups and six tune slots, none loaded and nothing playing.
   */
  public static void initSfx()
  {
    player = null;
    sfxCount = 0;
    playingSfx = -1;
    sfxLoaded = new boolean[2];
    sfxData = new byte[6][];
    for (int i = 0; i < 2; i++)
      sfxLoaded[i] = false;
    sfxInitialized = true;
  }

  /**
   * Reads sound group index: its entries start at tableData[15][index], number
   * tableData[14][index] and are read back to back from "s" starting at the first entry's offset.
   * Entries of kind 1 are stored in the slot tableData[16] gives; other kinds are skipped by their
   * size, which keeps the stream aligned with the next entry. The group counts as loaded only when
   * every entry was read.
   */
  public static void loadSfx(int index)
  {
    if (!sfxInitialized)
      initSfx();
    if (sfxLoaded[index])
      return;
    short start = tableData[15][index];
    short count = tableData[14][index];
    int offset = tableOffsets[2][start];
    try
    {
      openResource("s", offset);
      for (int i = start; i < start + count; i++)
      {
        advanceFrame(3, i);
        byte kind = dataBlocks[0][i];
        int size = tableOffsets[3][i];
        if (kind == 1)
        {
          short slot = tableData[16][i];
          sfxData[slot] = new byte[size];
          readFully(0, size, sfxData[slot]);
        }
        else
        {
          skipBytes(size);
        }
      }
      sfxLoaded[index] = true;
    }
    catch (Exception e)
    {
    }
  }

  public static void stopSfxIfActive(int index)
  {
    if (!sfxInitialized)
      return;
    stopSfxFor(index);
  }

  /**
   * Any current tune is stopped first. The player is prefetched before start, and the volume
   * applied comes from options[2].
   */
  public static void playMidi(int index, int volume)
  {
    stopMusic();
    try
    {
      player = Manager.createPlayer(new ByteArrayInputStream(sfxData[index]), "audio/midi");
      player.prefetch();
      player.addPlayerListener(playerListener);
      setVolume(options[2]);
      player.start();
    }
    catch (Exception e)
    {
    }
  }

  /**
   * index is a sound entry, not a slot. Nothing plays while the sound option, options[0], is off,
   * or for entries whose kind is not 1. playingSfx is set after playMidi, because stopMusic acts
   * only when it is not -1.
   */
  public static void playCueSfx(int index, int unused, int volume)
  {
    if (options[0] == 0)
      return;
    stopMusic();
    if (dataBlocks[0][index] == 1)
    {
      playMidi(tableData[16][index], volume);
      playingSfx = index;
    }
  }

  /**
   * Stops the tune only if the entry now playing belongs to group index, i.e. lies in start..start
   * + count - 1.
   */
  public static void stopSfxFor(int index)
  {
    if (!sfxLoaded[index])
      return;
    short start = tableData[15][index];
    short count = tableData[14][index];
    if (start <= playingSfx && start + count > playingSfx)
      stopMusic();
  }

  /**
   * Does nothing when no tracked entry is playing; otherwise closes the player and clears the
   * tracking.
   */
  public static void stopMusic()
  {
    if (playingSfx == -1)
      return;
    try
    {
      player.stop();
      player.close();
    }
    catch (Exception e)
    {
    }
    player = null;
    playingSfx = -1;
  }

  /**
   * Leaves the strings in place, so a later loadStrings for the group finds them loaded.
   */
  public static void unloadStrings(int index)
  {
  }

  /**
   * Group index covers strings tableData[11][index] up to, not including, tableData[11][index +
   * 1], read as UTF from "l" at tableOffsets[0][index]. A non-null first string means the group is
   * loaded.
   */
  public static void loadStrings(int index)
  {
    if (strings[tableData[11][index]] != null)
      return;
    try
    {
      openResource("l", tableOffsets[0][index]);
      for (int i = tableData[11][index]; i < tableData[11][index + 1]; i++)
        strings[i] = resStream.readUTF();
      closeStream();
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Replaces only the first "%" plus token and removes two characters, so tokens must be single
   * digits; e.g. "Place %1" with "3rd" gives "Place 3rd". Text without the token comes back
   * unchanged.
   */
  public static String replaceToken(String text, String value, int token)
  {
    int found = text.indexOf(new StringBuffer("%").append(token).toString());
    if (found == -1)
      return text;
    return new StringBuffer().append(text.substring(0, found)).append(value).append(text.substring(found + 2, text.length())).toString();
  }

  /**
   * values[0] fills %1, values[1] fills %2 and so on.
   */
  public static String replaceTokens(String text, String[] values)
  {
    for (int i = 0; i < values.length; i++)
      text = replaceToken(text, values[i], i + 1);
    return text;
  }

  /**
   * Runs under the queue lock, so a key callback cannot append while the queue and down states are
   * reset.
   */
  public static void clearKeys()
  {
    synchronized (keyBuffer)
    {
      keyCount = 0;
      for (int i = 0; i < 188; i++)
        keyState[i] = false;
    }
  }

  /**
   * Platform codes in -63..124 are shifted by 63 into keyState's 188 slots and queued as presses;
   * others are dropped. When 19 entries are waiting the queue is cleared first, losing them, so an
   * entry is always free. inputPending makes the run loop keep waiting while keys keep arriving.
   */
  public void keyPressed(int code)
  {
    int overflow = 0;
    if (code + 63 >= 188)
      overflow = 1;
    int underflow = 0;
    if (code < -63)
      underflow = 1;
    if ((overflow | underflow) != 0)
      return;
    inputPending = true;
    synchronized (keyBuffer)
    {
      if (keyCount >= 19)
        clearKeys();
      code += 63;
      keyBuffer[keyCount] = code;
      keyPending[keyCount] = true;
      keyCount++;
    }
  }

  /**
   * Same as keyPressed, but the entry is queued as a release.
   */
  public void keyReleased(int code)
  {
    int overflow = 0;
    if (code + 63 >= 188)
      overflow = 1;
    int underflow = 0;
    if (code < -63)
      underflow = 1;
    if ((overflow | underflow) != 0)
      return;
    inputPending = true;
    synchronized (keyBuffer)
    {
      if (keyCount >= 19)
        clearKeys();
      code += 63;
      keyBuffer[keyCount] = code;
      keyPending[keyCount] = false;
      keyCount++;
    }
  }

  /**
   * Handles queued events in arrival order. A press marks the key down and goes to the menu or
   * race handler, chosen by inGame when it is handled. A release is handled only if the key is
   * still down, so releases after clearKeys are dropped.
   */
  public void processKeys()
  {
    for (int i = 0; ; i++)
    {
      // The queue is emptied under its lock, so a key queued after the last look is not lost. The
      // handlers run outside the lock, as they may wait for a frame that the key thread paints.
      synchronized (keyBuffer)
      {
        if (i >= keyCount)
        {
          keyCount = 0;
          return;
        }
      }
      int key = keyBuffer[i];
      if (keyPending[i])
      {
        keyState[key] = true;
        if (!inGame)
          handleInput(key);
        else
          handlePlayKey(key);
      }
      else if (keyState[key])
      {
        keyState[key] = false;
        if (!inGame)
          handleRelease(key);
        else
          onKeyUpPlay(key);
      }
    }
  }

  public static boolean isKeyDown(int key)
  {
    return keyState[key];
  }

  public static boolean equalsInt(int a, int b)
  {
    return a == b;
  }

  /**
   * The keys arrays hold codes already shifted by 63, as stored in keyState.
   */
  public static boolean anyKeyDown(short[] keys)
  {
    for (int i = 0; i < keys.length; i++)
    {
      if (keyState[keys[i]])
        return true;
    }
    return false;
  }

  public static boolean containsKey(int key, short[] keys)
  {
    for (int i = 0; i < keys.length; i++)
    {
      if (key == keys[i])
        return true;
    }
    return false;
  }

  /**
   * frameDone is cleared before asking for the repaint, and serviceRepaints waits for pending
   * paints, so frameDone turning true marks this frame.
   */
  public void requestRepaint()
  {
    frameDone = false;
    repaintPending = true;
    repaint();
    serviceRepaints();
  }

  /**
   * System paints that were not requested draw nothing, so only frames asked for through
   * requestRepaint are drawn.
   */
  public void paint(Graphics g)
  {
    if (!repaintPending)
      return;
    repaintPending = false;
    currentGraphics = g;
    if (loadingFrame)
    {
      drawLoading();
    }
    else if (!inGame)
    {
      paintMenu();
    }
    else
    {
      paintGame();
    }
    frameDone = true;
  }

  /**
   * Draws one loading frame in the middle of a load. If the last requested frame has not finished
   * it returns at once instead of stalling the load; otherwise it flags the frame as a loading
   * frame and yields until paint sets frameDone.
   */
  public static void waitFrame()
  {
    if (!frameDone)
      return;
    needsRedraw = false;
    loadingFrame = true;
    instance.requestRepaint();
    do
      try
      {
        Thread.yield();
      }
      catch (Exception e)
      {
      }
    while (!frameDone);
    loadingFrame = false;
  }

  /**
   * Restarts all timing from the current clock, with ticks, gameTime and the averaging window at
   * zero and the blink phase on.
   */
  public static void resetTimer()
  {
    frameCounter = 0;
    frameTimeMs = 0;
    prevTick = 0;
    sampleCount = 0;
    startMillis = (int) System.currentTimeMillis();
    frameDelta = 0;
    gameTime = 0;
    ticks = 0;
    stateHold = false;
    for (int i = 0; i < 4; i++)
      frameTimes[i] = 0;
    blinkPhase = true;
    blinkLastTick = 0;
  }

  /**
   * frameTimeMs is milliseconds since startMillis; ticks follows it smoothly. A jump of more than
   * a second from the last ticks value, as after a pause, moves startMillis so elapsed time
   * resumes at the old ticks. The average is the span over the last up to four readings divided by
   * their count; then a quarter of the remaining error is added. E.g. ticks 60, readings 0, 30,
   * 60, 90: average 22, ticks 82, plus (90 - 82) >> 2 = 2 gives 84 and frameDelta 24.
   */
  public static void updateTimer()
  {
    frameCounter++;
    prevTick = ticks;
    frameTimeMs = (int) System.currentTimeMillis() - startMillis;
    int drift = frameTimeMs - prevTick;
    if (drift < -1000 || drift > 1000)
    {
      startMillis += drift;
      frameTimeMs = (int) System.currentTimeMillis() - startMillis;
    }
    for (int i = 0; i < 3; i++)
      frameTimes[i] = frameTimes[i + 1];
    frameTimes[3] = frameTimeMs;
    if (sampleCount < 4)
      sampleCount++;
    avgFrameTime = (frameTimeMs - frameTimes[4 - sampleCount]) / sampleCount;
    ticks += avgFrameTime;
    ticks += frameTimeMs - ticks >> 2;
    frameDelta = ticks - prevTick;
    if (inGame && !stateHold)
      gameTime += frameDelta;
    // The blink phase flips after more than 300 ticks, driving blinking highlights and prompts.
    if (ticks - blinkLastTick > 300)
    {
      blinkPhase = !blinkPhase;
      blinkLastTick = ticks;
    }
  }

  /**
   * Runs once. Options come first because loaders read them; initialized is set before the first
   * image load, since advanceFrame ignores calls until then, so loading frames start with that
   * load. loadTables runs before this in run and shows no loading frames.
   */
  public static void initGame()
  {
    if (initialized)
      return;
    loadOptions();
    loadStrings(1);
    initialized = true;
    loadImageGroup(1);
    loadSfx(0);
    resetMenuState();
    loadGameData();
  }

  /**
   * Game thread body, which ends once stopGame clears gameThread. When updateMenuTick returns
   * false the race starts, or resumes without a restart if raceActive is still set. When
   * updatePlay returns false the race resources are freed and the menus return.
   */
  public void run()
  {
    scoreSlot = -1;
    frameDone = true;
    loadTables();
    initGame();
    raceActive = false;
    inGame = false;
    loadingFrame = false;
    needsRedraw = false;
    dirty = true;
    refreshMenu();
    clearKeys();
    while (gameThread != null)
    {
      updateTimer();
      processKeys();
      if (gameThread == null)
        return;
      if (inGame)
      {
        if (!updatePlay())
        {
          if (gameThread == null)
            return;
          resetStageState();
          resetTimer();
          raceActive = false;
          inGame = false;
          dirty = true;
          needsRedraw = false;
          refreshMenu();
          clearKeys();
        }
      }
      else if (!updateMenuTick())
      {
        if (gameThread == null)
          return;
        needsRedraw = false;
        dirty = true;
        if (!raceActive)
        {
          resetDialogs();
          resetTimer();
          startLevel();
        }
        raceActive = true;
        inGame = true;
        clearKeys();
      }
      if (gameThread == null)
        return;
      // After a requested frame, the thread keeps yielding while the frame is unfinished or while
      // a key arrived during the last yield, so bursts of input are queued before the next update.
      if (needsRedraw)
      {
        instance.requestRepaint();
        do
        {
          inputPending = false;
          try
          {
            Thread.yield();
          }
          catch (Exception e)
          {
          }
        }
        while (!frameDone || inputPending);
        needsRedraw = false;
      }
      else
      {
        if (gameThread == null)
          return;
        try
        {
          Thread.yield();
        }
        catch (Exception e)
        {
        }
      }
    }
  }

  /**
   * Called from loading loops with a step kind (2 image, 3 sound, 4 resource open) and index,
   * which are passed on to updateLoading; does nothing before initGame sets initialized.
   */
  public static void advanceFrame(int stepKind, int stepIndex)
  {
    if (!initialized)
      return;
    updateTimer();
    updateLoading(stepKind, stepIndex);
    dirty = true;
  }

  /**
   * When the canvas is hidden during a race the game drops to the pause menu; raceActive stays
   * set, so leaving that menu resumes the race.
   */
  public void hideNotify()
  {
    dirty = true;
    if (inGame)
      pauseGame();
  }

  /**
   * Marks the screen for a full redraw when the canvas becomes visible again.
   */
  public void showNotify()
  {
    dirty = true;
    needsRedraw = true;
  }

  /**
   * Clearing gameThread ends run at its next check; music is stopped and options saved first.
   */
  public static void stopGame()
  {
    gameThread = null;
    stopMusic();
    saveOptions();
  }

  public static void exitMidlet()
  {
    midlet.shutdown();
  }

  public static void pauseGame()
  {
    // Leaving inGame with raceActive still set makes refreshMenu open the in-race menu.
    inGame = false;
    dirty = true;
    refreshMenu();
  }

  public static void loadOptions()
  {
    options = readRecord("ropt");
    // options indexes: 0 sound, 1 vibration, 2 volume, 4..6 cleared championships, 7..9 totals and
    // stats, 10 tip, 11 endless level, 12 selected championship.
    if (options == null || options.length != 14)
    {
      // A missing or wrongly sized record is replaced by defaults: sound on, vibration on, volume
      // 0 and every other byte 0.
      options = new byte[14];
      for (int i = 0; i < 14; i++)
        options[i] = 0;
      options[0] = 1;
      options[1] = 1;
      options[2] = 0;
    }
  }

  public static void saveOptions()
  {
    writeRecord("ropt", options);
  }

  /**
   * Inserts score into the descending ten-row table of slot and returns its row or -1. A score
   * goes above the first row it beats, so ties rank below older entries. Tag 0 always inserts,
   * shifting rows down and dropping row 9. A nonzero tag keeps one row per tag: with no row for
   * the tag it inserts like tag 0; with the tag's row at or below the new place the rows between
   * shift down over it; with the tag's row above it nothing changes. E.g. the tag at row 5 and a
   * score fitting row 2 moves rows 2..4 to 3..5.
   */
  public static int addHighScore(int slot, String name, int score, int rank, int tag, String extra)
  {
    // Loads the slot's table when another slot or nothing is in memory.
    if (scoreSlot != slot || highScores == null)
      loadScores(slot);
    int insertAt = -1;
    for (int pos = 0; pos < 10; pos++)
    {
      if (score > highScores[pos])
      {
        if (tag == 0)
        {
          // Moves rows pos..8 down one in all five int columns and both name columns, dropping row
          // 9.
          for (int i = 8; i >= pos; i--)
          {
            for (int j = 0; j < 5; j++)
              highScores[i + 1 + 10 * j] = highScores[i + 10 * j];
            for (int j = 0; j < 2; j++)
              highScoreNames[i + 1 + 10 * j] = highScoreNames[i + 10 * j];
          }
        }
        else
        {
          int existing = -1;
          for (int j = 0; j < 10; j++)
          {
            if (highScores[j + 40] == tag)
              existing = j;
          }
          if (existing == -1)
          {
            for (int j = 8; j >= pos; j--)
            {
              for (int k = 0; k < 5; k++)
                highScores[j + 1 + 10 * k] = highScores[j + 10 * k];
              for (int k = 0; k < 2; k++)
                highScoreNames[j + 1 + 10 * k] = highScoreNames[j + 10 * k];
            }
          }
          else if (existing >= pos)
          {
            if (existing > pos)
            {
              // Shifting only rows pos..existing - 1 overwrites the tag's old row instead of
              // dropping the last row.
              for (int j = existing - 1; j >= pos; j--)
              {
                for (int k = 0; k < 5; k++)
                  highScores[j + 1 + 10 * k] = highScores[j + 10 * k];
                for (int k = 0; k < 2; k++)
                  highScoreNames[j + 1 + 10 * k] = highScoreNames[j + 10 * k];
              }
            }
          }
          else
            break;
        }
        if (name == null)
        {
          Calendar calendar = Calendar.getInstance();
          calendar.setTime(new Date());
          // MONTH counts from 0. The default name
          // is day/month/two-digit year, with the year padded when below 10.
          int yearShort = calendar.get(Calendar.YEAR) - 2000;
          name = new StringBuffer().append(calendar.get(Calendar.DAY_OF_MONTH)).append('/').append(calendar.get(Calendar.MONTH) + 1).append('/').append(yearShort < 10 ? new StringBuffer("0").append(yearShort).toString() : new StringBuffer().append(yearShort).toString()).toString();
        }
        highScores[pos] = score;
        // The rank column gets a temporary value here; the loop below recomputes every rank.
        highScores[pos + 10] = pos;
        highScores[pos + 20] = rank;
        highScores[pos + 30] = (int) (System.currentTimeMillis() / 1000);
        highScores[pos + 40] = tag;
        highScoreNames[pos] = name;
        highScoreNames[pos + 10] = extra == null ? "" : extra;
        insertAt = pos;
        break;
      }
    }
    if (insertAt < 0)
      return -1;
    // equal scores share the same displayed rank
    int runIdx = 1, lastScore = -1;
    // E.g. scores 900, 800, 800, 700 get ranks 1, 2, 2, 4.
    for (int i = 0; i < 10; i++)
    {
      if (highScores[i] == lastScore)
      {
        highScores[i + 10] = runIdx;
      }
      else
      {
        highScores[i + 10] = i + 1;
        runIdx = i + 1;
        lastScore = highScores[i];
      }
    }
    saveScores();
    return insertAt;
  }

  /**
   * The store name is "420" plus slot. The arrays are made on first use. With no store the slot
   * gets default rows, saved at once, and false is returned. A record that ends early still
   * returns true, keeping the values read before the failure.
   */
  public static boolean loadScores(int slot)
  {
    if (highScores == null)
    {
      highScores = new int[50];
      highScoreNames = new String[20];
    }
    scoreSlot = slot;
    byte[] data = readRecord(new StringBuffer("420").append(scoreSlot).toString());
    if (data != null)
    {
      try
      {
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
        for (int i = 0; i < highScores.length; i++)
          highScores[i] = stream.readInt();
        for (int i = 0; i < highScoreNames.length; i++)
          highScoreNames[i] = stream.readUTF();
        return true;
      }
      catch (Exception e)
      {
        return true;
      }
    }
    else
    {
      createDefaultScores(slot);
      return false;
    }
  }

  /**
   * Returns false when no slot has been loaded. Writes the 50 ints and then the 20 names in the
   * order loadScores reads them.
   */
  public static boolean saveScores()
  {
    if (scoreSlot < 0)
      return false;
    ByteArrayOutputStream stream;
    try
    {
      stream = new ByteArrayOutputStream();
      DataOutputStream stream1 = new DataOutputStream(stream);
      for (int i = 0; i < highScores.length; i++)
        stream1.writeInt(highScores[i]);
      for (int i = 0; i < highScoreNames.length; i++)
        stream1.writeUTF(highScoreNames[i]);
    }
    catch (Exception e)
    {
      return false;
    }
    return writeRecord(new StringBuffer("420").append(scoreSlot).toString(), stream.toByteArray());
  }

  /**
   * Resets slot 0 only and puts scoreSlot back, though the arrays now hold slot 0's defaults.
   */
  public static void resetScores()
  {
    int savedSlot = scoreSlot;
    for (int i = 0; i < 1; i++)
      createDefaultScores(i);
    scoreSlot = savedSlot;
  }

  /**
   * Default row i scores 10000 - 1000 * i (10000 down to 1000) with rank i + 1, tag 0, an empty
   * extra and the current time.
   */
  public static void createDefaultScores(int slot)
  {
    if (highScores == null)
    {
      highScores = new int[50];
      highScoreNames = new String[20];
    }
    scoreSlot = slot;
    for (int i = 0; i < 10; i++)
    {
      highScores[i + 10] = i + 1;
      highScores[i] = scoreFor(slot, i);
      highScores[i + 20] = defaultExtra(slot, i);
      highScoreNames[i] = defaultName(slot, i);
      highScores[i + 40] = 0;
      highScores[i + 30] = (int) (System.currentTimeMillis() / 1000);
      highScoreNames[i + 10] = "";
    }
    saveScores();
  }

  public static int currentSeconds()
  {
    return (int) (System.currentTimeMillis() / 1000);
  }

  public static String formatScores(int slot)
  {
    if (scoreSlot != slot)
      loadScores(slot);
    StringBuffer buffer = new StringBuffer();
    for (int i = 0; i < 10; i++)
    {
      buffer.append('\u0014');
      buffer.append(highScores[i + 10]);
      buffer.append(' ');
      buffer.append(highScoreNames[i]);
      buffer.append('\u0015');
      buffer.append(highScores[i]);
    }
    return buffer.toString();
  }

  public static void wrapText(int fontId, String text, int maxWidth, int lineHeight)
  {
    int lineStart = 0;
    int lastBreak = -1;
    int spaceBreak = -1;
    int lineFlag = 17;
    for (int i = 0; i < 100; i++)
    {
      lineTexts[i] = null;
      lineSubtexts[i] = null;
    }
    System.gc();
    lineWidth = maxWidth;
    // fontHeight returns -1 for an unknown id, so only ids 0, 1, 2 and 16 give a meaningful page
    // size.
    linesPerPage = lineHeight / fontHeight(fontId);
    if (linesPerPage < 1)
      linesPerPage = 1;
    lineCount = 0;
    int subIdx = 0;
    String subText = null;
    int subStart = -1;
    int lineBegin = 0;
    for (; lineStart < text.length(); lineStart++)
    {
      char charAt = text.charAt(lineStart);
      int endFlag = 0;
      int rowNoWrap = 0;
      int lineEnd = lineStart;
      int newFlag = -1;
      if (charAt == '\n')
      {
        endFlag = 1;
      }
      else if (charAt == '\u0014')
      {
        endFlag = 1;
        newFlag = 20;
      }
      else if (charAt == '\u0016')
      {
        endFlag = 1;
        newFlag = 17;
      }
      else if (charAt == '\u0015')
      {
        if (lineFlag == 20)
        {
          subIdx = 1;
          subText = text.substring(lastBreak + 1, lineStart);
          subStart = lineStart;
          charAt = ' ';
        }
        else
        {
          endFlag = 1;
          newFlag = 24;
        }
      }
      else
      {
        lineBegin = 1;
      }
      // A control character before any visible character of a line changes the anchor without
      // writing an empty line; lastBreak is moved past it.
      if (lineBegin == 0 && newFlag != -1)
      {
        lineFlag = newFlag;
        endFlag = 0;
        newFlag = -1;
        lastBreak++;
      }
      else if (endFlag == 0 && stringWidthFor(fontId, text.substring(lastBreak + 1, lineStart)) >= lineWidth)
      {
        endFlag = 1;
        if (subIdx != 0)
        {
          subIdx = 0;
          lineEnd = subStart;
          newFlag = 24;
        }
        else if (spaceBreak != -1)
        {
          lineEnd = spaceBreak;
        }
        else
        {
          // lastBreak is decremented below, so the next line starts one character earlier than the
          // break.
          lineEnd = lineStart - 1;
          rowNoWrap = 1;
        }
      }
      if (charAt == ' ')
        spaceBreak = lineStart;
      // The last character always closes the final line, so text without a trailing newline is not
      // lost.
      if (endFlag == 0 && lineStart == text.length() - 1)
      {
        endFlag = 1;
        lineEnd = text.length();
      }
      if (endFlag != 0)
      {
        if (subIdx != 0)
        {
          lineTexts[lineCount] = subText;
          lineSubtexts[lineCount] = text.substring(subStart + 1, lineEnd);
          lineFlags[lineCount] = -65535;
          subIdx = 0;
        }
        else
        {
          lineTexts[lineCount] = text.substring(lastBreak + 1, lineEnd);
          lineFlags[lineCount] = lineFlag;
        }
        // Scanning resumes after the break point; the loop increment moves past it.
        lastBreak = lineEnd;
        lineStart = lineEnd;
        if (rowNoWrap != 0)
          lastBreak--;
        lineCount++;
        spaceBreak = -1;
        lineBegin = 0;
        if (newFlag != -1)
          lineFlag = newFlag;
      }
    }
    // Rounds up, e.g. 12 lines at 7 per page give 2 pages. extraLines is the last first-line a
    // scroll may show, negative when the text fits on one page.
    pageCount = 0;
    while (pageCount * linesPerPage < lineCount)
      pageCount++;
    extraLines = lineCount - linesPerPage;
    System.gc();
  }

  /**
   * Draws at most linesPerPage lines from startLine, one font height apart. Centred lines are
   * placed at the middle of lineWidth and right-aligned ones at its right edge; split rows draw
   * their left part at x and their right part right-aligned at x + lineWidth.
   */
  public static void drawWrapped(Graphics graphics, int fontId, int x, int y, int startLine)
  {
    int line = startLine;
    int maxLines = 20;
    while (line < startLine + linesPerPage && line < lineCount)
    {
      if (line < 0 || line >= 100)
      {
        line++;
        continue;
      }
      int flags = lineFlags[line];
      int lineX = x;
      int hasSub = 0;
      if (flags == -65535)
      {
        flags = 20;
        hasSub = 1;
      }
      if ((flags & 1) != 0)
        lineX = x + (lineWidth >> 1);
      if ((flags & 8) != 0)
        lineX = x + lineWidth;
      drawFontString(graphics, fontId, lineTexts[line], lineX, y, flags);
      if (hasSub != 0)
        drawFontString(graphics, fontId, lineSubtexts[line], lineX + lineWidth, y, 24);
      y += fontHeight(fontId);
      line++;
    }
  }

  /**
   * Builds the title-time menus. items holds groups of four (item index, packed word, flags,
   * label) for loadMenuTables; e.g. 2, 65537, 0, 36 makes item 2 type 1 with argument 1, a link to
   * menu 1. items2 holds menu blocks for parseAllMenus; its first block 0, 0, 7, 6, 2 and items 0,
   * 1, 3, 2, 6, 5 defines list menu 0 with title 7, six items and two spare slots.
   */
  public static void initMenuState()
  {
    int[] items = new int[64];
    items[1] = 3;
    items[2] = 2;
    items[3] = 42;
    items[4] = 1;
    items[5] = 3;
    items[7] = 3;
    items[8] = 2;
    items[9] = 65537;
    items[11] = 36;
    items[12] = 3;
    items[13] = 327681;
    items[15] = 4;
    items[16] = 4;
    items[17] = 65538;
    items[19] = 37;
    items[20] = 5;
    items[21] = 196609;
    items[23] = 5;
    items[24] = 6;
    items[25] = 262145;
    items[27] = 6;
    items[28] = 7;
    items[29] = 4;
    items[31] = 43;
    items[32] = 8;
    items[33] = 65538;
    items[35] = 71;
    items[36] = 9;
    items[37] = 65540;
    items[39] = 44;
    items[40] = 10;
    items[41] = 2;
    items[43] = 39;
    items[44] = 11;
    items[45] = 65539;
    items[47] = 40;
    items[48] = 12;
    items[49] = 2;
    items[51] = 30;
    items[52] = 15;
    items[53] = 65538;
    items[55] = 8;
    items[56] = 13;
    items[57] = 2;
    items[59] = -1;
    items[60] = 14;
    items[61] = 2;
    items[63] = -1;
    int[] items2 = new int[39];
    items2[2] = 7;
    items2[3] = 6;
    items2[4] = 2;
    items2[6] = 1;
    items2[7] = 3;
    items2[8] = 2;
    items2[9] = 6;
    items2[10] = 5;
    items2[11] = 1;
    items2[13] = 36;
    items2[14] = 3;
    items2[15] = 2;
    items2[16] = 7;
    items2[17] = 9;
    items2[18] = 4;
    items2[19] = 2;
    items2[21] = 41;
    items2[22] = 3;
    items2[23] = 2;
    items2[24] = 10;
    items2[25] = 2;
    items2[26] = 11;
    items2[27] = 3;
    items2[28] = 1;
    items2[29] = 5;
    items2[30] = 1;
    items2[31] = 4;
    items2[32] = 1;
    items2[33] = 6;
    items2[34] = 65537;
    items2[35] = 5;
    items2[36] = 1;
    items2[37] = 4;
    items2[38] = 2;
    loadMenuTables(items);
    parseAllMenus(items2);
  }

  /**
   * Puts the menus in their title-screen state: intro not started, main menu not built, nothing
   * pending and no dialog.
   */
  public static void resetMenuState()
  {
    initMenuState();
    inTitle = true;
    introStarted = false;
    menusBuilt = false;
    pendingMenu = -1;
    queuedMenu = -1;
    highlightY = -1;
    dialogOpen = false;
  }

  public static void setPendingMenu(int menu)
  {
    pendingMenu = menu;
  }

  /**
   * In the title state this loads the title resources, turns sound off and calls confirmItem(8),
   * which opens the question for item 8; answering yes runs action 8, which turns sound back on.
   * Otherwise the menu stack is rebuilt: while a race is active it opens the queued menu or the
   * pause menu 2; else it shows main menu 0, built once, with any pending menu pushed on top.
   */
  public static void refreshMenu()
  {
    if (inTitle)
    {
      loadImageGroup(4);
      loadStrings(2);
      options[0] = 0;
      confirmItem(8);
    }
    else
    {
      // Rows between the header at 36 and the soft-key bar; e.g. a font height of 13 gives (175 -
      // 13 - 36) / 13 = 9 rows.
      visibleRows = (175 - fontSmall.getHeight() - 36) / fontSmall.getHeight();
      pendingAction = false;
      clearMenuSel();
      if (raceActive)
      {
        if (queuedMenu != -1)
        {
          pushMenu(queuedMenu);
          queuedMenu = -1;
        }
        else
        {
          pushMenu(2);
        }
      }
      else
      {
        loadImageGroup(0);
        loadStrings(0);
        if (!menusBuilt)
        {
          buildMenus();
          menusBuilt = true;
        }
        pushMenu(0);
        if (pendingMenu != -1)
        {
          pushMenu(pendingMenu);
          pendingMenu = -1;
        }
      }
    }
  }

  public static void resetDialogs()
  {
    unloadImageGroup(0);
    unloadStrings(0);
    menuText = null;
    dialogText = null;
  }

  /**
   * Returns false only once an action has set pendingAction, which makes run start or resume the
   * race. Otherwise it keeps the list window (menuTop, visibleRows rows) covering the selection
   * and asks for a redraw.
   */
  public static boolean updateMenuTick()
  {
    if (inTitle)
    {
      if (!introStarted && !dialogOpen)
      {
        initRandomSeq();
        introStarted = true;
      }
      needsRedraw = true;
      return true;
    }
    if (pendingAction)
      return false;
    while (menuTop > menuSelect)
      menuTop--;
    while (menuTop + visibleRows <= menuSelect)
      menuTop++;
    needsRedraw = true;
    return true;
  }

  // opens a confirmation dialog for items that need one; returns true when the item may run now
  public static boolean confirmItem(int index)
  {
    // High half 1 marks items of types 2 and 3 that need a yes/no question. The dialog text is
    // strings[28] with %1 replaced by the item's label; items 13 and 14 answer it.
    int kind = menuItems[index * 3] >> 16;
    if (!dialogOpen && kind == 1)
    {
      dialogOpen = true;
      dialogTarget = index;
      dialogText = replaceToken(strings[28], strings[menuItems[index * 3 + 2]], 1);
      return false;
    }
    return true;
  }

  /**
   * pressed is 1 for the select keys and 2 or 3 for the alternate key lists handleInput checks.
   */
  public static void activateItem(int index, int pressed)
  {
    int packed = menuItems[index * 3];
    int arg = packed >> 16;
    // The low 16 bits are the type. Types are 1 open submenu arg, 2 run action,
    // 3 menu option, 4 toggle options[arg]. Only pressed == 1 activates.
    int type = packed & 0xffff;
    if (type == 1 && pressed == 1)
      pushMenu(arg);
    if (type == 4 && pressed == 1)
    {
      options[arg] = (byte) (1 - options[arg]);
      saveOptions();
      // Turning sound off stops any tune; turning vibration on gives a 300 ms pulse as feedback.
      if (arg == 0)
        stopMusic();
      if (arg == 1 && options[1] != 0)
        vibrate(300);
    }
    if (type == 2 && pressed == 1 && confirmItem(index))
      runAction(index);
    if (type == 3 && pressed == 1 && confirmItem(index))
      handleMenuOption(index);
  }

  /**
   * action is an item index: 10 sets pendingAction, 15 exits, 12 goes back a level, 13 and 14
   * answer the yes/no question, 4 resets scores and stats, and 8 turns sound on with volume 40
   * when it was 0.
   */
  public static void runAction(int action)
  {
    if (action == 10)
      pendingAction = true;
    if (action == 15)
      exitMidlet();
    if (action == 12)
      popMenu();
    if (action == 13)
    {
      // dialogOpen is cleared only after this call, so confirmItem sees the question open and lets
      // the target item run.
      activateItem(dialogTarget, 1);
      dialogOpen = false;
    }
    if (action == 14)
      dialogOpen = false;
    if (action == 4)
    {
      resetScores();
      clearStats();
    }
    if (action == 8)
    {
      if (options[2] == 0)
        options[2] = 40;
      options[0] = 1;
      setVolume(options[2]);
    }
  }

  /**
   * Keys go first to an open question (select means yes, shifted key 59 means no), then to the
   * title screen, where a key of tableData[4] leaves it. Otherwise the current menu kind handles
   * the key, and key 59 then goes back a level, or at the top resumes the race (item 10) or asks
   * to exit (item 15).
   */
  public static void handleInput(int key)
  {
    if (dialogOpen)
    {
      if (containsKey(key, tableData[2]))
        activateItem(13, 1);
      if (equalsInt(key, 59))
        activateItem(14, 1);
      return;
    }
    if (inTitle)
    {
      if (containsKey(key, tableData[4]))
      {
        inTitle = false;
        unloadImageGroup(4);
        unloadStrings(2);
        refreshMenu();
      }
      return;
    }
    switch (menuKind)
    {
      case 0:
      {
        int delta = 0;
        if (containsKey(key, tableData[0]))
          delta = -1;
        if (containsKey(key, tableData[1]))
          delta = 1;
        // Moves the selection with wrap-around and keeps moving while the item reached is greyed,
        // so only enabled items are selected. Restarting the blink phase keeps the new highlight
        // visible at once.
        while (delta != 0)
        {
          blinkPhase = true;
          blinkLastTick = ticks;
          menuSelect += delta;
          if (menuSelect < 0)
            menuSelect = menuCount - 1;
          if (menuSelect >= menuCount)
            menuSelect = 0;
          if (menuItems[menuVisible[menuSelect] * 3 + 1] == 0)
            delta = 0;
        }
        int itemIdx = menuVisible[menuSelect];
        // Select keys give mode 1, keys of tableData[5] mode 2 and of tableData[6] mode 3;
        // activateItem acts only on mode 1.
        if (containsKey(key, tableData[2]) || containsKey(key, tableData[5]) || containsKey(key, tableData[6]))
        {
          int mode = 1;
          if (!containsKey(key, tableData[2]))
          {
            if (containsKey(key, tableData[5]))
              mode = 2;
            else if (containsKey(key, tableData[6]))
              mode = 3;
          }
          activateItem(itemIdx, mode);
        }
        break;
      }
      case 1:
        if (containsKey(key, tableData[1]))
          scrollPos++;
        if (containsKey(key, tableData[0]))
          scrollPos--;
        // Scrolling is limited to 0..extraLines, so the last page ends with the last line.
        if (scrollPos > extraLines)
          scrollPos = extraLines;
        if (scrollPos < 0)
          scrollPos = 0;
        break;
      case 2:
        // The championship select handles every key itself, including back, so the shared back
        // handling below is skipped.
        handleSelect(key, menuStack[menuDepth]);
        if (containsKey(key, tableData[0]) || containsKey(key, tableData[1]))
        {
          blinkPhase = true;
          blinkLastTick = ticks;
        }
        return;
      default:
        break;
    }
    if (equalsInt(key, 59))
    {
      if (menuDepth == 0)
      {
        if (raceActive)
          activateItem(10, 1);
        else
          activateItem(15, 1);
      }
      else
      {
        activateItem(12, 1);
      }
    }
  }

  public static void handleRelease(int key)
  {
    if (menuKind == 2 && !equalsInt(key, 59))
      handleSelectRelease(key, menuStack[menuDepth]);
  }

  /**
   * With depth -1, the next pushMenu saves no selection and opens at depth 0.
   */
  public static void clearMenuSel()
  {
    menuDepth = -1;
  }

  /**
   * Prepares the menu on top of the stack. List menus keep only item slots that are not -1 padding
   * and not hidden (flags 2). A text page takes its text from the content word's type (1 string, 2
   * high-score table, 3 stats); menu 3 also gets strings[2] appended, and the text is wrapped to
   * 124 pixels with one selectable entry. Menu kind 2 opens the championship select.
   */
  public static void loadMenu()
  {
    int menuId = menuStack[menuDepth];
    menuKind = menuTables[menuId][0];
    menuTitleIdx = menuTables[menuId][1];
    menuCount = 0;
    menuTop = 0;
    if (menuKind == 0)
    {
      for (int i = 2; i < menuTables[menuId].length; i++)
      {
        int item = menuTables[menuId][i];
        if (item != -1 && menuItems[item * 3 + 1] != 2)
        {
          menuVisible[menuCount] = item;
          menuCount++;
        }
      }
      return;
    }
    if (menuKind == 1)
    {
      int packed = menuTables[menuId][2];
      int arg = packed >> 16;
      switch (packed & 0xffff)
      {
        case 1:
          menuText = strings[arg];
          if (menuId == 3)
            menuText = new StringBuffer().append(menuText).append("\n\n").append(strings[2]).toString();
          break;
        case 2:
          if (arg < 256)
            menuText = formatScores(arg);
          break;
        case 3:
          if (arg < 256)
            menuText = buildStatsText(arg);
          break;
        default:
          break;
      }
      wrapText(0, menuText, 124, 175 - fontSmall.getHeight() - 36);
      scrollPos = 0;
      menuCount++;
    }
    else if (menuKind == 2)
    {
      enterSelectMenu(menuId);
    }
  }

  /**
   * Saves the current selection for the level being left, then opens menu at selection 0.
   */
  public static void pushMenu(int menu)
  {
    if (menuDepth >= 0)
      menuSavedIdx[menuDepth] = menuSelect;
    menuDepth++;
    menuStack[menuDepth] = menu;
    menuSelect = 0;
    loadMenu();
  }

  /**
   * Returns to the level below and restores the selection saved when it was left.
   */
  public static void popMenu()
  {
    menuDepth--;
    menuSelect = menuSavedIdx[menuDepth];
    loadMenu();
  }

  /**
   * Returns the position among the item slots (after the two header ints), or -1 when the item is
   * absent.
   */
  public static int indexOfItem(int menu, int item)
  {
    int[] table = menuTables[menu];
    for (int i = 2; i < table.length; i++)
    {
      if (table[i] == item)
        return i - 2;
    }
    return -1;
  }

  /**
   * Puts item in the slot of before and shifts later slots right by one, dropping the last, so the
   * table needs a spare -1 slot. E.g. menu 0's slots 0, 1, 3, 2, 6, 5, -1, -1 with insertItem(0,
   * 16, 1) become 0, 16, 1, 3, 2, 6, 5, -1.
   */
  public static void insertItem(int menu, int item, int before)
  {
    int insertAt = indexOfItem(menu, before);
    int[] table = menuTables[menu];
    for (int i = table.length - 2; i >= insertAt + 2; i--)
      table[i + 1] = table[i];
    table[insertAt + 2] = item;
  }

  /**
   * Inserting before removing gives the new item the old one's position: with the example above,
   * removing 1 leaves 0, 16, 3, 2, 6, 5, -1, -1.
   */
  public static void replaceItem(int menu, int newItem, int oldItem)
  {
    insertItem(menu, newItem, oldItem);
    removeItem(menu, oldItem);
  }

  /**
   * Shifts later slots left over the removed item and pads the end with -1.
   */
  public static void removeItem(int menu, int item)
  {
    int removeAt = indexOfItem(menu, item);
    int[] table = menuTables[menu];
    for (int i = 2 + removeAt; i < table.length - 1; i++)
      table[i] = table[i + 1];
    table[table.length - 1] = -1;
  }

  public static void setMenuItem(int index, int packed, int flags, int extra)
  {
    menuItems[index * 3] = packed;
    menuItems[index * 3 + 1] = flags;
    menuItems[index * 3 + 2] = extra;
  }

  public static void setMenuTable(int menu, int[] table)
  {
    menuTables[menu] = table;
  }

  /**
   * Parses one menu block at offset: menu id, kind and title, then for kind 0 an item count, a
   * spare-slot count and the items; for kind 1 one content word; kind 2 has nothing more. Returns
   * the block length: count + 5 for lists, 4 for text pages and 3 for kind 2.
   */
  public static int parseMenuBlock(int[] data, int offset)
  {
    int packed = data[offset];
    int kind = data[offset + 1];
    int extraCount = 2;
    int subCount = 0;
    if (kind == 0)
    {
      subCount = data[offset + 3];
      extraCount += subCount + data[offset + 4];
    }
    else if (kind == 1)
    {
      extraCount++;
    }
    int[] table = new int[extraCount];
    table[0] = kind;
    table[1] = data[offset + 2];
    if (kind == 0)
    {
      for (int i = 2; i < extraCount; i++)
      {
        if (i - 2 < subCount)
          table[i] = data[offset + 3 + i];
        else
          table[i] = -1;
      }
    }
    else if (kind == 1)
    {
      table[2] = data[offset + 3];
    }
    setMenuTable(data[offset], table);
    if (kind == 0)
      return subCount + 5;
    return extraCount + 1;
  }

  public static void parseAllMenus(int[] data)
  {
    for (int i = 0; i < data.length; i += parseMenuBlock(data, i))
      ;
  }

  /**
   * data holds groups of four ints: item index, packed word, flags and label string.
   */
  public static void loadMenuTables(int[] data)
  {
    for (int i = 0; i < data.length; i += 4)
      setMenuItem(data[i], data[i + 1], data[i + 2], data[i + 3]);
  }

  /**
   * Draws the text four times offset by one pixel in the outline colour, then once in the fill
   * colour on top.
   */
  public static void drawOutlinedText(Graphics graphics, int fontId, String text, int outlineColor, int fillColor, int x, int y, int anchor)
  {
    graphics.setColor(outlineColor);
    drawFontString(graphics, fontId, text, x + 1, y, anchor);
    drawFontString(graphics, fontId, text, x - 1, y, anchor);
    drawFontString(graphics, fontId, text, x, y + 1, anchor);
    drawFontString(graphics, fontId, text, x, y - 1, anchor);
    graphics.setColor(fillColor);
    drawFontString(graphics, fontId, text, x, y, anchor);
  }

  /**
   * Draws up and down arrows in the soft-key bar at x 66: a black pass, then a white pass one
   * pixel right and up, giving a shadow.
   */
  public static void drawScrollArrows(boolean up, boolean down)
  {
    currentGraphics.setColor(0);
    int baseY = 175 - fontSmall.getHeight() + (fontSmall.getHeight() >> 1);
    int halfH = fontSmall.getHeight() >> 1;
    int cx = 66, halfW = halfH;
    if (up)
      fillTriangle(currentGraphics, cx - halfW, baseY - 1, cx, baseY - halfH - 1, cx + halfW, baseY - 1);
    if (down)
      fillTriangle(currentGraphics, cx - halfW, baseY + 1, cx, baseY + halfH + 1, cx + halfW, baseY + 1);
    currentGraphics.setColor(-1);
    cx += 1;
    baseY -= 1;
    if (up)
      fillTriangle(currentGraphics, cx - halfW, baseY - 1, cx, baseY - halfH - 1, cx + halfW, baseY - 1);
    if (down)
      fillTriangle(currentGraphics, cx - halfW, baseY + 1, cx, baseY + halfH + 1, cx + halfW, baseY + 1);
  }

  /**
   * The left label is anchored top left at x 2 and the right one top right at x 130; -1 skips a
   * label.
   */
  public static void drawSoftKeys(int idxA, int idxB)
  {
    if (idxA != -1)
      drawOutlinedText(currentGraphics, 0, strings[idxA], 0, 6336767, 2, 175 - fontSmall.getHeight(), 20);
    if (idxB != -1)
      drawOutlinedText(currentGraphics, 0, strings[idxB], 0, 6336767, 130, 175 - fontSmall.getHeight(), 24);
  }

  /**
   * Draws the current menu screen: the question overlay, the title intro, or the header and the
   * current menu kind. The right soft key reads back (30) in submenus, and at the top level 33
   * during a race or 32 otherwise.
   */
  public static void paintMenu()
  {
    setClipRect(currentGraphics, 0, 0, 132, 176);
    if (menuKind == 0)
      highlightY = 36 + (menuSelect - menuTop) * (fontSmall.getHeight() + 1);
    else
      highlightY = -1;
    if (dialogOpen)
    {
      highlightY = -1;
      drawHeader();
      drawOutlinedText(currentGraphics, 0, dialogText, 0, 16777215, 66, 88, 33);
      drawSoftKeys(26, 27);
      return;
    }
    if (inTitle)
    {
      drawIntro();
      drawSoftKeys(72, -1);
      return;
    }
    drawHeader();
    int y = 36;
    int leftKeyIdx = -1;
    boolean scrollUp = false;
    boolean scrollDown = false;
    int rightKeyIdx;
    if (menuDepth > 0)
    {
      rightKeyIdx = 30;
    }
    else if (raceActive)
    {
      rightKeyIdx = 33;
    }
    else
    {
      rightKeyIdx = 32;
    }
    switch (menuKind)
    {
      case 0:
        for (int visible = menuTop; visible < menuCount && visible - menuTop < visibleRows; visible++)
        {
          int base = menuVisible[visible] * 3;
          int packed = menuItems[base];
          int kind = packed >> 16;
          int type = packed & 0xffff;
          int flags = menuItems[base + 1];
          int strIdx = menuItems[base + 2];
          String label = strings[strIdx];
          int color = 6336767;
          // Option items show their label, " : " and strings[34] or strings[35] depending on
          // whether options[argument] is 1.
          if (type == 4)
          {
            String prefix = new StringBuffer().append(label).append(" : ").toString();
            if (options[kind] == 1)
              label = new StringBuffer().append(prefix).append(strings[34]).toString();
            else
              label = new StringBuffer().append(prefix).append(strings[35]).toString();
          }
          // Greyed items get their own colour; the selected enabled item is white and sets the
          // left soft-key label (31 for types 4 and 5, else 29).
          if (flags == 1)
          {
            color = 6316128;
          }
          else if (visible == menuSelect)
          {
            color = 16777215;
            if (type != 4 && type != 5)
              leftKeyIdx = 29;
            else
              leftKeyIdx = 31;
          }
          drawOutlinedText(currentGraphics, 0, label, 0, color, 66, y, 17);
          y += fontSmall.getHeight() + 1;
        }
        if (menuTop > 0)
          scrollUp = true;
        // The down arrow shows while rows remain below the window.
        if (menuTop < menuCount - visibleRows)
          scrollDown = true;
        drawScrollArrows(scrollUp, scrollDown);
        drawSoftKeys(leftKeyIdx, rightKeyIdx);
        break;
      case 1:
      {
        currentGraphics.setColor(6336767);
        drawWrapped(currentGraphics, 0, 4, 36, scrollPos);
        if (scrollPos > 0)
          scrollUp = true;
        if (scrollPos < extraLines)
          scrollDown = true;
        drawScrollArrows(scrollUp, scrollDown);
        drawSoftKeys(leftKeyIdx, rightKeyIdx);
        break;
      }
      case 2:
        drawDetail(menuStack[menuDepth]);
        break;
      default:
        break;
    }
  }

  /**
   * Keeps menu flags in step with the options. Indexes 73 and 76 are the flags of items 24 and 25,
   * greyed until championships 0 and 1 are cleared. Index 54 is item 18's packed word: type 3 once
   * options[6] is set, else 720897 = 11 << 16 | 1, a link to text menu 11.
   */
  public static void updateMenuFlags()
  {
    menuItems[73] = 1 - options[4];
    menuItems[76] = 1 - options[5];
    if (options[6] == 1)
      menuItems[54] = 3;
    else
      menuItems[54] = 720897;
    int continueFlags = 2;
    // Item 0 is hidden (flags 2) until options[11] holds an endless level to continue.
    if (options[11] > 0)
      continueFlags = 0;
    menuItems[1] = continueFlags;
  }

  /**
   * Builds the main-menu items and menus once. Items 16, 17, 21 and 22 link to menus 6, 9, 8 and 5
   * (e.g. 393217 = 6 << 16 | 1); items 18..20 and 23..25 are type 3. The blocks define text menus
   * 8 (stats) and 11 (strings[23], as 1507329 = 23 << 16 | 1), list menus 7 (items 21, 22), 6
   * (items 17, 18) and 10 (items 19, 20), and select menu 9. Dropping randomSeq and stopping music
   * ends the intro.
   */
  public static void buildMenus()
  {
    int[] items = new int[40];
    items[0] = 16;
    items[1] = 393217;
    items[3] = 17;
    items[4] = 17;
    items[5] = 589825;
    items[7] = 18;
    items[8] = 18;
    items[9] = 3;
    items[11] = 19;
    items[12] = 19;
    items[13] = 3;
    items[15] = 20;
    items[16] = 20;
    items[17] = 3;
    items[19] = 21;
    items[20] = 21;
    items[21] = 524289;
    items[23] = 9;
    items[24] = 22;
    items[25] = 327681;
    items[27] = 10;
    items[28] = 23;
    items[29] = 3;
    items[31] = 45;
    items[32] = 24;
    items[33] = 3;
    items[35] = 46;
    items[36] = 25;
    items[37] = 3;
    items[39] = 47;
    int[] items2 = new int[32];
    items2[0] = 8;
    items2[1] = 1;
    items2[2] = 9;
    items2[3] = 3;
    items2[4] = 11;
    items2[5] = 1;
    items2[7] = 1507329;
    items2[8] = 7;
    items2[10] = 4;
    items2[11] = 2;
    items2[13] = 21;
    items2[14] = 22;
    items2[15] = 6;
    items2[17] = 17;
    items2[18] = 2;
    items2[20] = 17;
    items2[21] = 18;
    items2[22] = 9;
    items2[23] = 2;
    items2[24] = 18;
    items2[25] = 10;
    items2[27] = 22;
    items2[28] = 2;
    items2[30] = 19;
    items2[31] = 20;
    randomSeq = null;
    stopMusic();
    loadMenuTables(items);
    parseAllMenus(items2);
    // Item 3 becomes a link to menu 7 (458753 = 7 << 16 | 1), and item 16 takes item 1's place in
    // menu 0.
    menuItems[9] = 458753;
    replaceItem(0, 16, 1);
    menuItems[30] = 3;
    updateMenuFlags();
  }

  /**
   * Starting needs only pendingAction; run then calls startLevel while no race is active.
   */
  public static void startWithDifficulty(int value)
  {
    setDifficulty(value);
    pendingAction = true;
  }

  /**
   * Clears the best totals of the three championships.
   */
  public static void clearStats()
  {
    options[7] = 0;
    options[8] = 0;
    options[9] = 0;
  }

  /**
   * Runs type 3 items; loadingTips makes the loading screen show tips during the loads that
   * follow. Items 19 and 20 start at difficulty 0 or 1, 11 leaves the race, 23..25 choose a
   * championship, 18 starts endless mode at level 0, 0 continues endless mode and 10 shows
   * strings[96] before going on.
   */
  public static void handleMenuOption(int index)
  {
    loadingTips = true;
    if (index == 19 || index == 20)
      startWithDifficulty(index - 19);
    if (index == 11)
    {
      pendingAction = true;
      requestLeaveRace();
    }
    if (index >= 23 && index <= 25)
    {
      int championship = index - 23;
      options[12] = (byte) championship;
      setMode(0, championship);
      // A cleared championship opens difficulty menu 10; otherwise it starts at difficulty 0.
      if (options[4 + championship] == 1)
        pushMenu(10);
      else
        startWithDifficulty(0);
    }
    if (index == 18)
    {
      setMode(1, 0);
      setDifficulty(0);
      pendingAction = true;
    }
    if (index == 0)
    {
      // options[11] stores the endless level plus 1, with 0 meaning none.
      setMode(1, options[11] - 1);
      setDifficulty(0);
      pendingAction = true;
    }
    if (index == 10)
    {
      if (!dialogActive)
        showMessage(strings[96], true, -1, -1);
      pendingAction = true;
    }
  }

  /**
   * Fills the title sequence with values 0..4 and starts the title tune, entry 4.
   */
  public static void initRandomSeq()
  {
    randomSeq = new byte[1024];
    int previous = -1;
    for (int i = 0; i < 1024; i++)
    {
      int value;
      // no value repeats its predecessor
      for (value = previous; value == previous; value = randomInt() % 5)
        ;
      randomSeq[i] = (byte) value;
      previous = value;
    }
    playCueSfx(4, 128, 1);
  }

  /**
   * Animates the title in 2000 ms phases of ticks since the first call. Logos slide in over phases
   * 2 and 7, with offset (2000 - t) >> 3 going from 250 to 0, and out over phases 5 and 12. Two
   * scrolling tile rows move apart once the car sprite drives past x 0. Phase 14 stops music and
   * queues a select press, ending the title like a key would.
   */
  public static void drawIntro()
  {
    if (introStart == -1)
      introStart = ticks;
    int elapsed = ticks - introStart;
    int topY = 48;
    int bottomY = 128;
    int logoOffset = 0;
    int logoSprite = -1;
    int carX = -65536;
    int showCredits = 0;
    int showPrompt = 0;
    int phase = elapsed / 2000;
    int phaseTime = elapsed - 2000 * phase;
    switch (phase)
    {
      case 0:
      case 1:
        logoSprite = -1;
        break;
      case 2:
        logoSprite = 67;
        logoOffset = 2000 - phaseTime >> 3;
        if (logoOffset < 0)
          logoOffset = 0;
        break;
      case 3:
      case 4:
        logoSprite = 67;
        logoOffset = 0;
        break;
      case 5:
        logoSprite = 67;
        logoOffset = -(phaseTime >> 3);
        if (phaseTime > 1000)
          showPrompt = 1;
        break;
      case 6:
        showPrompt = 1;
        break;
      case 7:
        logoSprite = 66;
        logoOffset = 2000 - phaseTime >> 3;
        break;
      case 8:
        logoSprite = 66;
        logoOffset = 0;
        break;
      case 9:
        logoSprite = 66;
        logoOffset = 0;
        break;
      case 10:
      case 11:
        // Over phases 10 and 11 the car moves from x -29 by one pixel per 16 ms and stops at 0
        // after 464 ms.
        carX = (phaseTime + 2000 * (phase - 10) >> 4) - 29;
        if (carX > 0)
          carX = 0;
        logoSprite = 66;
        logoOffset = 0;
        break;
      case 12:
        carX = 0;
        logoSprite = 66;
        logoOffset = -(phaseTime >> 3);
        showCredits = 1;
        break;
      case 13:
        carX = phaseTime * phaseTime >> 14;
        break;
      case 14:
      {
        stopMusic();
        instance.keyPressed(tableData[2][0] - 63);
        return;
      }
      default:
        break;
    }
    // Once carX is positive the two row stacks spread by carX >> 2 pixels each way.
    if (carX > 0)
    {
      bottomY += carX >> 2;
      topY -= carX >> 2;
    }
    // Fifteen bands of 11 pixels shade from one colour to the other; after phase 1 only bands
    // between the two rows are drawn.
    for (int i = 0; i < 15; i++)
    {
      int bandTop = i * 176 >> 4;
      int bandBottom = (i + 1) * 176 >> 4;
      if (phase < 2 || bandBottom >= topY && bandTop <= bottomY)
      {
        int bandColor = blendColor(1079247, 9568, i << 4);
        currentGraphics.setColor(bandColor);
        currentGraphics.fillRect(0, bandTop, 132, bandBottom);
      }
    }
    int roadBottom = bottomY;
    int roadTop = topY;
    int speed = 3;
    // Each pass draws a top row moving left and a bottom row moving right, 37 pixels per tile,
    // then steps outward by 24 pixels with a faster speed until the screen bottom. Tile kinds come
    // from randomSeq by each tile's scroll count, so a tile keeps its kind as it moves.
    while (bottomY < 176)
    {
      int xTop = -((elapsed * speed >> 5) % 37);
      int xBottom = -((Integer.MAX_VALUE - elapsed * speed >> 5) % 37);
      int baseTop = 100 + speed * 51;
      int baseBottom = 100 + speed * 171;
      int seqTop = (elapsed * speed >> 5) / 37 + baseTop;
      int seqBottom = (Integer.MAX_VALUE - elapsed * speed >> 5) / 37 + baseBottom;
      int endBottom = baseBottom + 1813753;
      while (xTop < 132 || xBottom < 132)
      {
        byte kindTop = 4;
        if (seqTop - baseTop > 13)
          kindTop = randomSeq[seqTop % 1024];
        if (seqTop - baseTop > 6)
          drawSprite(currentGraphics, 61 + kindTop, xTop, topY, 36, 0);
        byte kindBottom = 4;
        if (seqBottom - endBottom < -11)
          kindBottom = randomSeq[seqBottom % 1024];
        if (seqBottom - endBottom < -5)
          drawSprite(currentGraphics, 61 + kindBottom, xBottom, bottomY, 20, 0);
        xTop += 37;
        xBottom += 37;
        seqTop++;
        seqBottom++;
      }
      bottomY += 24;
      topY -= 24;
      speed++;
    }
    int lineBottom = roadBottom;
    int lineTop = roadTop;
    if (lineTop < 22)
      lineTop = 22;
    currentGraphics.setColor(37119);
    for (int i = 0; i < 3; i++)
    {
      int inset = 1000 * (i + 2) - elapsed >> 3;
      if (inset < 0)
        inset = 0;
      currentGraphics.fillRect(0, lineTop + (i + 1) * 3, 132 - inset, 1);
      currentGraphics.fillRect(inset, lineBottom - (i + 1) * 3, 132 - inset, 1);
    }
    if (logoSprite != -1)
      drawSprite(currentGraphics, logoSprite, 66 + logoOffset, 88, 3, 0);
    // A change time far ahead of the clock, as after a timer reset, is dropped. The next change
    // comes 100 to 829 ms later, as each factor is 0..9.
    if (flickerTime > elapsed + 1000)
      flickerTime = 0;
    if (elapsed > flickerTime)
    {
      flickerTime = elapsed + randomInt() % 10 * (randomInt() % 10) * (randomInt() % 10) + 100;
      visualIdxA = randomInt() % 4;
      visualIdxB = randomInt() % 4;
    }
    if (carX != -65536)
      drawSprite(currentGraphics, 16 + visualIdxA, carX, lineBottom - 9, 36, 0);
    currentGraphics.setColor(16777215);
    int textY = 88 - (fontSmall.getHeight() >> 1);
    if (showCredits != 0)
    {
      drawFontString(currentGraphics, 0, strings[73], 80, textY - fontSmall.getHeight(), 17);
      drawFontString(currentGraphics, 0, strings[74], 80, textY + fontSmall.getHeight(), 17);
    }
    if (showPrompt != 0)
      drawFontString(currentGraphics, 0, strings[75], 66, textY, 17);
  }

  /**
   * Draws the background; during a race the menu title is written in bold, otherwise the logo
   * sprite is drawn unless a question is open.
   */
  public static void drawHeader()
  {
    drawBackground();
    if (raceActive)
    {
      currentGraphics.setColor(0);
      drawFontString(currentGraphics, 1, strings[menuTitleIdx], 66, 11, 17);
    }
    else if (!dialogOpen)
    {
      drawSprite(currentGraphics, 0, 66, 1, 17, 0);
    }
  }

  /**
   * options[7 + index] holds championship index's best total; it fills %1 of strings[12 + index].
   */
  public static void updateBestText(int index)
  {
    byte best = options[7 + index];
    String value = new StringBuffer().append(best).toString();
    bestText = replaceToken(strings[12 + index], value, 1);
  }

  /**
   * %1..%3 receive the three best totals and %4 their sum.
   */
  public static String buildStatsText(int index)
  {
    String[] values = {new StringBuffer().append(options[7]).toString(), new StringBuffer().append(options[8]).toString(), new StringBuffer().append(options[9]).toString(), new StringBuffer().append(options[7] + options[8] + options[9]).toString()};
    return replaceTokens(strings[11], values);
  }

  /**
   * Shows the map with the highlighted championship and, below it, the best-total text when item
   * 23 + selection is enabled, else strings[16]. The select soft key appears only when enabled.
   */
  public static void drawDetail(int index)
  {
    drawCupMap(menuSelect, -1);
    int base = (23 + menuSelect) * 3;
    int flags = menuItems[base + 1];
    currentGraphics.setColor(0);
    String title = strings[15];
    drawFontString(currentGraphics, 1, title, 66, 11, 17);
    String body;
    if (flags == 0)
      body = bestText;
    else
      body = strings[16];
    // Shifts bind below + and -, so the whole sum is halved: 145 - h for font height h, e.g. 132
    // for h = 13, which the clamp below leaves unchanged.
    int bodyY = 175 - fontSmall.getHeight() + 61 + 54 - fontSmall.getHeight() >> 1;
    if (bodyY > 175 - fontSmall.getHeight() - fontHeight(0))
      bodyY = 175 - fontSmall.getHeight() - fontHeight(0);
    drawOutlinedText(currentGraphics, 0, body, 0, 6336767, 66, bodyY, 17);
    drawScrollArrows(true, true);
    if (flags == 0)
      drawSoftKeys(3, 30);
    else
      drawSoftKeys(-1, 30);
  }

  public static void handleSelect(int key, int menu)
  {
    // A fixed six-key sequence: each matching key advances unlockCodeIdx, any other key resets it.
    // Completing it marks all three championships cleared, updates the menu flags, flips cheatOn
    // and saves.
    int[] keys = {105, 98, 117, 118, 115, 98};
    if (key == keys[unlockCodeIdx])
    {
      unlockCodeIdx++;
      if (unlockCodeIdx == keys.length)
      {
        options[4] = 1;
        options[5] = 1;
        options[6] = 1;
        updateMenuFlags();
        unlockCodeIdx = 0;
        cheatOn = !cheatOn;
        saveOptions();
      }
    }
    else
    {
      unlockCodeIdx = 0;
    }
    int delta = 0;
    // Keys of tableData[0] step the championship forward and tableData[1] back, wrapping within
    // 0..2.
    if (containsKey(key, tableData[0]))
      delta = 1;
    if (containsKey(key, tableData[1]))
      delta = -1;
    if (delta != 0)
    {
      menuSelect += delta;
      if (menuSelect < 0)
        menuSelect = 2;
      if (menuSelect >= 3)
        menuSelect = 0;
      updateBestText(menuSelect);
    }
    // Select starts the highlighted championship only when its item, 23 + selection, is enabled.
    if (containsKey(key, tableData[2]))
    {
      int item = 23 + menuSelect;
      if (menuItems[item * 3 + 1] == 0)
        activateItem(item, 1);
    }
    if (equalsInt(key, 59))
      activateItem(12, 1);
  }

  public static void handleSelectRelease(int key, int menu)
  {
  }

  /**
   * Opens on the last chosen championship, options[12], and plays sound entry 5.
   */
  public static void enterSelectMenu(int menu)
  {
    menuSelect = options[12];
    updateBestText(menuSelect);
    playCueSfx(5, 128, 1);
  }

  public static int absInt(int value)
  {
    if (value < 0)
      return -value;
    return value;
  }

  /**
   * The Random is made on first use.
   */
  public static int randomInt()
  {
    if (random == null)
      random = new Random();
    return absInt(random.nextInt());
  }

  /**
   * Keeps only the current world's tile images: worlds 1, 2 and 3 use image groups 7, 6 and 3,
   * whose sprites start at ids 110, 86 and 37. Other worlds' groups are unloaded before the load.
   * The grids come from bank level % 9.
   */
  public static void setupWorld()
  {
    if (worldIdx != 1)
      unloadImageGroup(7);
    if (worldIdx != 2)
      unloadImageGroup(6);
    if (worldIdx != 3)
      unloadImageGroup(3);
    terrain = terrainBanks[level % 9];
    route = routeBanks[level % 9];
    if (worldIdx == 1)
    {
      loadImageGroup(7);
      terrainBase = 110;
    }
    if (worldIdx == 2)
    {
      loadImageGroup(6);
      terrainBase = 86;
    }
    if (worldIdx == 3)
    {
      loadImageGroup(3);
      terrainBase = 37;
    }
  }

  /**
   * Coordinates are clamped into the 140 by 20 grid, so reads off the edge return edge cells; e.g.
   * (-5, 25) reads cell (0, 19), index 2660.
   */
  public static int terrainAt(int x, int y)
  {
    if (x < 0)
      x = 0;
    if (y < 0)
      y = 0;
    if (x >= 140)
      x = 139;
    if (y >= 20)
      y = 19;
    return terrain[x + y * 140];
  }

  public static int routeAt(int x, int y)
  {
    if (x < 0)
      x = 0;
    if (y < 0)
      y = 0;
    if (x >= 140)
      x = 139;
    if (y >= 20)
      y = 19;
    return route[x + y * 140];
  }

  /**
   * World units are 256 per cell and cells are 24 pixels. offX and offY are minus the pixel offset
   * of the camera inside its cell; adding 1572864, a multiple of 24, keeps the remainder
   * non-negative for negative camera positions. E.g. cameraX 300 gives 28 pixels, offset -4 and
   * tile column 1. Terrain values are 1-based sprite offsets from terrainBase.
   */
  public static void drawTerrain()
  {
    int offX = -(((cameraX * 24 >> 8) + 1572864) % 24);
    int offY = -(((cameraY * 24 >> 8) + 1572864) % 24);
    int tileX = cameraX >> 8;
    int tileY = cameraY >> 8;
    for (int py = offY; py <= 158; py += 24)
    {
      int tx = tileX;
      for (int px = offX; px <= 132; px += 24)
      {
        int tile = terrainAt(tx, tileY) - 1;
        drawSprite(currentGraphics, terrainBase + tile, px, py, 20, 0);
        tx++;
      }
      tileY++;
    }
  }

  // runnerState holds blocks of 7 entries: 0 jump offset x, 7 jump offset y, 14 jump height,
  // 21 velocity x, 28 velocity y, 35 position x, 42 position y, 49 draw order, 56 animation time,
  // 63 cell x, 70 cell y, 77/84 last safe position, 91 state, 98 finish place, 112 previous velocity x, 119 strength
  public static void initRunners()
  {
    if (!runnersAllocated)
    {
      runnerState = new int[126];
      prevHit = new boolean[7];
      hitFlags = new boolean[7];
      runnersAllocated = true;
    }
    for (int i = 0; i < 7; i++)
    {
      // Draw order restarts as 0..6 and each runner starts at rest in state 4, unfinished, 4 cells
      // across and 8 down plus its base offsets.
      runnerState[49 + i] = i;
      runnerState[21 + i] = 0;
      runnerState[112 + i] = 0;
      runnerState[28 + i] = 0;
      runnerState[35 + i] = 1024 + baseX[i];
      runnerState[42 + i] = 2048 + baseY[i];
      runnerState[77 + i] = runnerState[35 + i];
      runnerState[84 + i] = runnerState[42 + i];
      runnerState[63 + i] = runnerState[35 + i] >> 8;
      runnerState[70 + i] = runnerState[42 + i] >> 8;
      runnerState[56 + i] = i << 8;
      runnerState[i] = 0;
      runnerState[7 + i] = 0;
      runnerState[14 + i] = 0;
      runnerState[91 + i] = 4;
      runnerState[105 + i] = i;
      runnerState[98 + i] = -1;
      hitFlags[i] = false;
      prevHit[i] = false;
      // Strength falls for later runners, lower difficulty and earlier levels; e.g. runner 6 at
      // difficulty 0, level 0 gets 110 - 0 - 6 - 12 - 5 = 87. Runner 0 is overwritten to 110 below.
      runnerState[119 + i] = 110 - (6 - i) * 5 - (1 - difficulty) * 6 - ((8 - level) * 3 >> 1) - 5;
    }
    runnerState[105] = 0;
    runnerState[119] = 110;
    lastHitTime = 0;
  }

  /**
   * Updates all seven runners for one frame. Input gives the player's direction; the camera lead
   * eases an eighth of the way per frame toward (inputX - 1) * 132 and inputY * 176. Fixed steps
   * then apply terrain effects, steering, acceleration, friction and movement, and separate
   * overlapping runners. After the steps come dust puffs, finish places, falls and animation
   * states.
   */
  public static void moveRunners()
  {
    int inputX = 0;
    int inputY = 0;
    if (anyKeyDown(tableData[9]) || isKeyDown(114) || isKeyDown(112))
      inputY--;
    if (anyKeyDown(tableData[10]) || isKeyDown(120) || isKeyDown(118))
      inputY++;
    if (anyKeyDown(tableData[7]) || isKeyDown(114) || isKeyDown(120))
      inputX++;
    if (anyKeyDown(tableData[8]) || isKeyDown(112) || isKeyDown(118))
      inputX--;
    // Keeps each runner's x velocity from before this frame for the dust-puff check below.
    for (int i = 0; i < 7; i++)
      runnerState[112 + i] = runnerState[21 + i];
    int targetVX = (inputX - 1) * 132;
    int targetVY = inputY * 176;
    leadX = leadX * 7 + targetVX >> 3;
    leadY = leadY * 7 + targetVY >> 3;
    accum += frameDelta;
    // fixed 30 ms physics steps
    while (accum > 30)
    {
      // The remainder carries into later frames; e.g. a 100 ms frame runs three steps and keeps 10
      // ms.
      accum -= 30;
      for (int b = 0; b < 7; b++)
      {
        if (runnerState[91 + b] != 5)
        {
          int cellY = runnerState[42 + b] >> 8;
          int cellX = runnerState[35 + b] >> 8;
          int stepX = 0;
          int stepY = 0;
          // Above 8192, 16 units per step, the steering looks one cell ahead in that direction.
          if (runnerState[21 + b] > 8192)
            stepX = 1;
          if (runnerState[21 + b] < -8192)
            stepX = -1;
          if (runnerState[28 + b] > 8192)
            stepY = 1;
          if (runnerState[28 + b] < -8192)
            stepY = -1;
          int nextX = cellX + stepX;
          int nextY = cellY + stepY;
          // Cells 63 and 70 hold the cell of the previous step, so comparing with them detects a
          // cell change.
          int kindHere = tileKinds[terrainAt(cellX, cellY)];
          // A diagonal cell change that passes a kind 3 tile on either side cannot bounce, so the
          // runner always starts falling.
          if (cellX != runnerState[63 + b] && cellY != runnerState[70 + b])
          {
            int kindA = tileKinds[terrainAt(cellX, runnerState[70 + b])];
            int kindB = tileKinds[terrainAt(runnerState[63 + b], cellY)];
            if (kindA == 3 || kindB == 3)
            {
              runnerState[91 + b] = 5;
              runnerState[56 + b] = gameTime;
            }
          }
          else if (kindHere == 3)
          {
            int vertical = 0;
            int side = 1;
            if (cellY > runnerState[70 + b])
            {
              vertical = 1;
              side = 1;
            }
            else if (cellY < runnerState[70 + b])
            {
              vertical = 1;
              side = 0;
            }
            else if (cellX > runnerState[63 + b])
            {
              vertical = 0;
              side = 1;
            }
            else if (cellX < runnerState[63 + b])
            {
              vertical = 0;
              side = 0;
            }
            // Below 10000 the runner bounces: it is put back 20 or 235 units into the cell it came
            // from, toward the side it entered from, and the blocked velocity is zeroed. Faster
            // impacts make it fall.
            if (vertical == 0 && absInt(runnerState[21 + b]) < 10000)
            {
              if (b == 0)
              {
                vibrate(150);
                spawnFx(2, runnerState[35], runnerState[42], runnerState[21] * 3, runnerState[28] * 3);
              }
              runnerState[35 + b] = (runnerState[63 + b] << 8) + 20 + side * 215;
              runnerState[21 + b] = 0;
              cellX = runnerState[63 + b];
            }
            else if (vertical == 1 && absInt(runnerState[28 + b]) < 10000)
            {
              if (b == 0)
              {
                vibrate(150);
                spawnFx(2, runnerState[35], runnerState[42], runnerState[21] * 3, runnerState[28] * 3);
              }
              runnerState[42 + b] = (runnerState[70 + b] << 8) + 20 + side * 215;
              runnerState[28 + b] = 0;
              cellY = runnerState[70 + b];
            }
            else
            {
              runnerState[91 + b] = 5;
              runnerState[56 + b] = gameTime;
              if (b == 0)
              {
                vibrate(300);
                spawnFx(6, runnerState[35], runnerState[42], runnerState[21] * 3, runnerState[28] * 3);
              }
              else
              {
                spawnFx(4, runnerState[35 + b], runnerState[42 + b], runnerState[21 + b] * 3, runnerState[28 + b] * 3);
              }
            }
          }
          else if (kindHere == 1)
          {
            if (runnerState[21 + b] > 4096)
              runnerState[21 + b] = 4096;
            if (runnerState[21 + b] < -4096)
              runnerState[21 + b] = -4096;
            if (runnerState[28 + b] > 4096)
              runnerState[28 + b] = 4096;
            if (runnerState[28 + b] < -4096)
              runnerState[28 + b] = -4096;
          }
          else if (absInt(runnerState[77 + b] - runnerState[35 + b]) + absInt(runnerState[84 + b] - runnerState[42 + b]) > 512)
          {
            runnerState[77 + b] = runnerState[35 + b];
            runnerState[84 + b] = runnerState[42 + b];
          }
          runnerState[63 + b] = cellX;
          runnerState[70 + b] = cellY;
          int dirX;
          int dirY;
          if (b == 0)
          {
            dirX = inputX;
            dirY = inputY;
          }
          else
          {
            // Route values keep x in the low two bits and y above them, each 0 none, 1 positive, 2
            // negative; e.g. 6 gives x -1 and y +1.
            int cell = routeAt(nextX, nextY);
            int cellKind = tileKinds[terrainAt(nextX, nextY)];
            // Look one cell ahead when the runner is moving fast. If that cell has no route value or
            // is terrain kind 3 or 1, fall back to the current cell.
            if (cell < 1 || cellKind == 3 || cellKind == 1)
              cell = routeAt(cellX, cellY);
            dirX = cell % 4;
            if (dirX == 2)
              dirX = -1;
            dirY = cell >> 2;
            if (dirY == 2)
              dirY = -1;
            // With no vertical route direction, steer against a vertical drift above 2048 so the
            // runner drifts back.
            if (dirY == 0)
            {
              if (runnerState[28 + b] > 2048)
                dirY = -1;
              else if (runnerState[28 + b] < -2048)
                dirY = 1;
            }
            // Finished runners stop steering and coast to rest through friction.
            if (runnerState[98 + b] != -1)
            {
              dirX = 0;
              dirY = 0;
            }
          }
          int signX = 0;
          if (runnerState[21 + b] > 0)
            signX = 1;
          else if (runnerState[21 + b] < 0)
            signX = -1;
          int signY = 0;
          if (runnerState[28 + b] > 0)
            signY = 1;
          else if (runnerState[28 + b] < 0)
            signY = -1;
          // Acceleration is (strength - 5) << 1 across and << 2 down, less |vx| >> 9 when already
          // moving in the steered direction; e.g. strength 110 at vx 16384 gives 210 - 32 = 178
          // across.
          int accelX = runnerState[119 + b] - 5 << 1;
          if (signX == dirX)
            accelX -= absInt(runnerState[21 + b] >> 9);
          if (accelX < 0)
            accelX = 0;
          int accelY = runnerState[119 + b] - 5 << 2;
          if (signY == dirY)
            accelY -= absInt(runnerState[21 + b] >> 9);
          if (accelY < 0)
            accelY = 0;
          int limit = 16384;
          if (b == 0)
          {
            // The player's horizontal velocity changes only while a horizontal key is held.
            // Vertical velocity below is updated for every runner.
            if (dirX != 0)
            {
              runnerState[21] += dirX * accelX;
              runnerState[21] -= (signX << 4) + (runnerState[21] >> 6);
              if (signX == -1 && runnerState[21] > 0) runnerState[21] = 0;
              if (signX == 1 && runnerState[21] < 0) runnerState[21] = 0;
              // The limit 16384 moves a runner 16384 >> 9 = 32 units, an eighth of a cell, per 30 ms
              // step.
              if (runnerState[21] > limit) runnerState[21] = limit;
              if (runnerState[21] < -limit) runnerState[21] = -limit;
            }
          }
          else
          {
            runnerState[21 + b] += dirX * accelX;
            // Friction removes 16 in the direction of motion plus 1/64 of the velocity; a sign
            // change is cut to 0, so friction alone stops a runner without reversing it.
            runnerState[21 + b] -= (signX << 4) + (runnerState[21 + b] >> 6);
            if (signX == -1 && runnerState[21 + b] > 0) runnerState[21 + b] = 0;
            if (signX == 1 && runnerState[21 + b] < 0) runnerState[21 + b] = 0;
            if (runnerState[21 + b] > limit) runnerState[21 + b] = limit;
            if (runnerState[21 + b] < -limit) runnerState[21 + b] = -limit;
          }
          runnerState[28 + b] += dirY * accelY;
          runnerState[28 + b] -= (signY << 4) + (runnerState[28 + b] >> 6);
          if (signY == -1 && runnerState[28 + b] > 0) runnerState[28 + b] = 0;
          if (signY == 1 && runnerState[28 + b] < 0) runnerState[28 + b] = 0;
          if (runnerState[28 + b] > limit) runnerState[28 + b] = limit;
          if (runnerState[28 + b] < -limit) runnerState[28 + b] = -limit;
          // Positions advance by velocity >> 9 per step.
          runnerState[35 + b] += runnerState[21 + b] >> 9;
          runnerState[42 + b] += runnerState[28 + b] >> 9;
        }
      }
      for (int b = 0; b < 7; b++)
      {
        for (int c = b + 1; c < 7; c++)
        {
          // Two non-falling runners overlap when they are closer than 160 units in x and 96 in y.
          // Each overlapping pair is pushed 16 units apart on both axes.
          if (runnerState[91 + b] < 5 && runnerState[91 + c] < 5 && absInt(runnerState[35 + b] - runnerState[35 + c]) < 160 && absInt(runnerState[42 + b] - runnerState[42 + c]) < 96)
          {
            hitFlags[b] = true;
            hitFlags[c] = true;
            int bx = runnerState[35 + b];
            int by = runnerState[42 + b];
            int cx = runnerState[35 + c];
            int cy = runnerState[42 + c];
            if (bx < cx)
            {
              runnerState[35 + b] -= 16;
              runnerState[35 + c] += 16;
            }
            else
            {
              runnerState[35 + b] += 16;
              runnerState[35 + c] -= 16;
            }
            if (by < cy)
            {
              runnerState[42 + b] -= 16;
              runnerState[42 + c] += 16;
            }
            else
            {
              runnerState[42 + b] += 16;
              runnerState[42 + c] -= 16;
            }
            // Velocities are exchanged only on the first step of contact, since prevHit keeps the
            // last frame's overlaps, so a held overlap does not keep trading velocity.
            if (!prevHit[b] && !prevHit[c])
            {
              // Contacts involving the player make a puff and a short vibration at most once per
              // 300 ticks.
              if ((b == 0 || c == 0) && ticks - lastHitTime > 300)
              {
                lastHitTime = ticks;
                spawnFx(4, runnerState[35], runnerState[42], runnerState[21] * 3, runnerState[28] * 3);
                vibrate(100);
              }
              int vbx = runnerState[21 + b];
              int vby = runnerState[28 + b];
              int vcx = runnerState[21 + c];
              int vcy = runnerState[28 + c];
              int dvbx = (vcx << 1) - vbx - runnerState[21 + b];
              int dvby = (vcy << 1) - vby - runnerState[28 + b];
              int dvcx = (vbx << 1) - vcx - runnerState[21 + c];
              int dvcy = (vby << 1) - vcy - runnerState[28 + c];
              // The weight is 64 ± the strength difference, floored at 8, then >> 6. Equal
              // strengths give a full exchange. A runner 32 stronger takes only 32/64 of its change,
              // while the weaker one takes 96/64.
              int massB = runnerState[119 + b] - runnerState[119 + c];
              int massC = -massB;
              massC += 64;
              massB += 64;
              if (massC < 8)
                massC = 8;
              if (massB < 8)
                massB = 8;
              runnerState[21 + b] += dvbx * massC >> 6;
              runnerState[28 + b] += dvby * massC >> 6;
              runnerState[21 + c] += dvcx * massB >> 6;
              runnerState[28 + c] += dvcy * massB >> 6;
            }
          }
        }
      }
    }
    for (int i = 0; i < 7; i++)
    {
      int distance = absInt(runnerState[35 + i] - runnerState[35]) + absInt(runnerState[42 + i] - runnerState[42]);
      int speedDelta = absInt(runnerState[112 + i] - runnerState[21 + i]);
      // The chance of a dust puff grows with the velocity change this frame, relative to the frame
      // length. Only runners within 1024 units of runner 0 are considered.
      if (distance < 1024 && speedDelta > 0 && randomInt() % ((frameDelta << 4) + 1) < speedDelta)
        spawnFx(1, runnerState[35 + i], runnerState[42 + i], runnerState[21 + i], runnerState[28 + i]);
      // Past 34560, 135 cells, a runner takes the next finish place.
      if (runnerState[98 + i] == -1 && runnerState[35 + i] > 34560)
      {
        runnerState[98 + i] = nextFinishPlace;
        nextFinishPlace++;
        // In endless mode the saved progress level is cleared once two runners have finished.
        if (endlessMode != 0 && nextFinishPlace == 3)
          options[11] = 0;
      }
    }
    for (int i = 0; i < 7; i++)
    {
      prevHit[i] = hitFlags[i];
      hitFlags[i] = false;
      int speed = absInt(runnerState[21 + i]) + absInt(runnerState[28 + i] >> 1);
      // A falling runner's height is (age² >> 14) - (age >> 4): slightly negative at first, then
      // growing; e.g. age 1000 gives -1 and age 1300 gives 22. When it passes 18 two splashes
      // spawn and the fall clock restarts; 1000 ms later the runner returns to its safe position
      // at rest.
      if (runnerState[91 + i] == 5)
      {
        int age = gameTime - runnerState[56 + i];
        if (runnerState[14 + i] > 18)
        {
          if (gameTime - runnerState[56 + i] > 1000)
          {
            runnerState[35 + i] = runnerState[77 + i];
            runnerState[42 + i] = runnerState[84 + i];
            runnerState[63 + i] = runnerState[35 + i] >> 8;
            runnerState[70 + i] = runnerState[42 + i] >> 8;
            runnerState[91 + i] = 4;
            runnerState[21 + i] = 0;
            runnerState[28 + i] = 0;
          }
        }
        else
        {
          runnerState[14 + i] = (age * age >> 14) - (age >> 4);
          // Horizontal and vertical drift during the fall is velocity * age * 3 >> 16.
          runnerState[i] = runnerState[21 + i] * age * 3 >> 16;
          runnerState[7 + i] = runnerState[28 + i] * age * 3 >> 16;
          if (runnerState[14 + i] > 18)
          {
            spawnFx(6, runnerState[35 + i] + runnerState[i], runnerState[42 + i] + runnerState[7 + i] - 96, runnerState[21 + i] * 3, runnerState[28 + i] * 3);
            spawnFx(6, runnerState[35 + i] + runnerState[i], runnerState[42 + i] + runnerState[7 + i] - 96, runnerState[21 + i] * 3, runnerState[28 + i] * 3);
            runnerState[56 + i] = gameTime;
          }
        }
      }
      else
      {
        runnerState[i] = 0;
        runnerState[7 + i] = 0;
        runnerState[14 + i] = 0;
        // Animation states: 0 just stopped, 3 after 1 s, 4 after 1.5 s still, 1 moving, 2 fast
        // (speed at least 10000 and not moving left). A runner resting in state 4 passes through 3
        // when it starts moving.
        if (speed < 256)
        {
          if (runnerState[91 + i] == 1 || runnerState[91 + i] == 2)
            runnerState[56 + i] = gameTime;
          if (gameTime - runnerState[56 + i] < 1000)
            runnerState[91 + i] = 0;
          else if (gameTime - runnerState[56 + i] < 1500)
            runnerState[91 + i] = 3;
          else
            runnerState[91 + i] = 4;
        }
        else if (runnerState[91 + i] == 4)
        {
          runnerState[91 + i] = 3;
        }
        else if (speed >= 10000 && runnerState[21 + i] >= 0)
        {
          if (runnerState[91 + i] != 2)
            runnerState[56 + i] = 0;
          runnerState[91 + i] = 2;
          speed -= 5000;
        }
        else
        {
          if (runnerState[91 + i] != 1)
            runnerState[56 + i] = 0;
          runnerState[91 + i] = 1;
        }
        // Animation time advances with speed, so walk and run frames cycle faster for faster
        // runners.
        runnerState[56 + i] += frameDelta * speed * 3 >> 14;
      }
      // Past 35840 (140 cells, the grid width) a runner wraps back to x 0.
      if (runnerState[35 + i] > 35840)
      {
        runnerState[35 + i] = 0;
      }
    }
  }

  public static void sortRunners()
  {
    // Selection sort of runner indexes by y gives back-to-front drawing order. The order is rebuilt
    // from scratch each call.
    for (int i = 0; i < 7; i++)
      runnerState[49 + i] = i;
    for (int i = 0; i < 7; i++)
    {
      int minVal = runnerState[42 + runnerState[49 + i]];
      int minIdx = i;
      for (int j = i + 1; j < 7; j++)
      {
        if (runnerState[42 + runnerState[49 + j]] < minVal)
        {
          minVal = runnerState[42 + runnerState[49 + j]];
          minIdx = j;
        }
      }
      if (minIdx != i)
      {
        int swap = runnerState[49 + i];
        runnerState[49 + i] = runnerState[49 + minIdx];
        runnerState[49 + minIdx] = swap;
      }
    }
  }

  /**
   * Draws runners back to front. Walk frames cycle 3..9 and run frames 10..16, offset by runner
   * index so the runners are out of step. Positions map to pixels at 24 per 256 units. The
   * runner's overlay sprite is 8 + index, or sprite 15 while fall height exceeds 18, and the
   * championship leader gets sprite 82 above it.
   */
  public static void drawRunners()
  {
    for (int i = 0; i < 7; i++)
    {
      int runner = runnerState[49 + i];
      int frame = 0;
      switch (runnerState[91 + runner])
      {
        case 0:
          frame = 0;
          break;
        case 1:
          frame = 3 + ((runnerState[56 + runner] >> 7) + runner) % 7;
          break;
        case 2:
          frame = 10 + ((runnerState[56 + runner] >> 7) + runner) % 7;
          break;
        case 3:
          frame = 1;
          break;
        case 4:
          frame = 2;
          break;
        case 5:
          frame = 0;
          break;
        default:
          break;
      }
      int screenX = (runnerState[35 + runner] - cameraX) * 24 >> 8;
      int screenY = ((runnerState[42 + runner] - cameraY) * 24 >> 8) + 6;
      byte spriteIdx = spriteIndexTable[frame];
      int sizeIdx = spriteIdx * 2;
      byte halfW = spriteSizeTable[sizeIdx];
      byte halfH = spriteSizeTable[sizeIdx + 1];
      // Overlay and strength lookups use the runner index capped at 6.
      int layer = runner;
      if (layer > 6)
        layer = 6;
      if (runnerState[91 + runner] == 5)
      {
        // A falling runner's shadow stays on the ground and only the body moves down.
        drawSprite(currentGraphics, 85, screenX + (runnerState[runner] * 24 >> 8), screenY - halfH + 2 + (runnerState[7 + runner] * 24 >> 8) + 23, 33, 0);
      }
      // Runners of strength 95 or more, except runner 0, use a different body sprite.
      if (runnerState[119 + layer] >= 95 && layer != 0)
      {
        int offset = 13;
        halfH = 21;
        drawSprite(currentGraphics, 83 + spriteIdx % 2, screenX - offset, screenY, 36, 0);
      }
      else
      {
        drawSprite(currentGraphics, 20 + spriteIdx, screenX - halfW, screenY, 36, 0);
      }
      if (runnerState[14 + runner] > 18)
        layer = 7;
      drawSprite(currentGraphics, 8 + layer, screenX + (runnerState[runner] * 24 >> 8), screenY - halfH + 2 + (runnerState[7 + runner] * 24 >> 8) + runnerState[14 + runner], 33, 0);
      if (layer == leaderIdx)
        drawSprite(currentGraphics, 82, screenX + (runnerState[runner] * 24 >> 8), screenY - halfH + 2 + (runnerState[7 + runner] * 24 >> 8) + runnerState[14 + runner] - 26 - 2, 33, 0);
    }
  }

  /**
   * Counts 29-pixel standings rows that fit between y 36 and the bottom limit, then scrolls so the
   * player's row is the last visible one. E.g. font height 13 gives a limit of 136 and 4 rows; a
   * player in row 5 gives scrollRow 2.
   */
  public static void computeScroll(int mode)
  {
    int top = 36;
    int rows = 0;
    while (top < 175 - fontSmall.getHeight() - 26)
    {
      top += 29;
      rows++;
    }
    int selected = 0;
    for (int i = 0; i < 7; i++)
    {
      int value;
      if (mode == 0)
        value = rankAsc[i];
      else
        value = rankOrder[i];
      // The row holding runner 0 is scrolled to be the last visible one.
      if (value == 0)
        selected = i;
    }
    visibleRowsLocal = rows;
    scrollRow = selected - visibleRowsLocal + 1;
    if (scrollRow < 0)
      scrollRow = 0;
  }

  /**
   * Keeps the window inside the seven rows: 0..7 - visible rows.
   */
  public static void scrollRows(int delta)
  {
    scrollRow += delta;
    if (scrollRow < 0)
      scrollRow = 0;
    if (scrollRow >= 7 - visibleRowsLocal)
      scrollRow = 7 - visibleRowsLocal;
  }

  /**
   * Mixes each channel as c1 * (256 - amount) + c2 * amount, then >> 8, with amount in 0..256; 0
   * gives c1 and 128 an even mix.
   */
  public static int blendColor(int c1, int c2, int amount)
  {
    int inv = 256 - amount;
    return ((c1 & 0xff) * inv + (c2 & 0xff) * amount >> 8) + (((c1 >> 8 & 0xff) * inv + (c2 >> 8 & 0xff) * amount >> 8) << 8) + (((c1 >> 16 & 0xff) * inv + (c2 >> 16 & 0xff) * amount >> 8) << 16);
  }

  /**
   * Draws 15 shaded bands and three lines at y 25, 28 and 31. highlightFlag selects the second
   * colour set for one call only, as it is cleared at the end.
   */
  public static void drawBackground()
  {
    int colorA = 1079247, colorB = 9568;
    if (highlightFlag)
    {
      colorA = 11586268;
      colorB = 5267312;
    }
    for (int i = 0; i < 15; i++)
    {
      int top = i * 176 >> 4;
      int bottom = (i + 1) * 176 >> 4;
      int bandColor = blendColor(colorA, colorB, i << 4);
      currentGraphics.setColor(bandColor);
      currentGraphics.fillRect(0, top, 132, bottom);
    }
    int lineY = 25;
    if (highlightFlag)
      currentGraphics.setColor(16777215);
    else
      currentGraphics.setColor(37119);
    for (int i = 0; i < 3; i++)
    {
      currentGraphics.fillRect(0, lineY, 132, 1);
      lineY += 3;
    }
    highlightFlag = false;
  }

  /**
   * Mode 0 lists the current stage by finish place with stage points; mode 1 lists championship
   * totals by rank with the leader mark on the first row. The player's row gets a blinking bar.
   * Names are strings[55 + runner] and sprites 8 + runner.
   */
  public static void drawStandings(int mode)
  {
    if (mode == 1)
      highlightFlag = true;
    drawBackground();
    currentGraphics.setColor(0);
    String title;
    if (mode == 1)
      title = strings[45 + stageIdx];
    else
      title = strings[97 + level % 9];
    drawFontString(currentGraphics, 1, title, 66, 11, 17);
    int rowScroll = scrollRow;
    int rowY = 36;
    int rowH = fontSmall.getHeight();
    if (mode == 1 && rowScroll == 0)
      drawSprite(currentGraphics, 82, 23, rowY - 3, 33, 0);
    while (rowY < 175 - fontSmall.getHeight() - 26 && rowScroll < 7)
    {
      int rank;
      if (mode == 0)
        rank = rankAsc[rowScroll];
      else
        rank = rankOrder[rowScroll];
      String numberText = new StringBuffer().append(rowScroll + 1).append('.').toString();
      int textY = rowY + 26 - fontSmall.getHeight();
      if (rank == 0 && blinkPhase)
      {
        currentGraphics.setColor(14737632);
        currentGraphics.fillRect(0, rowY - 1, 132, 29);
      }
      drawOutlinedText(currentGraphics, 0, numberText, 0, 6336767, 2, textY, 20);
      drawSprite(currentGraphics, 8 + rank, 15, rowY, 20, 0);
      int nameColor = 6336767;
      if (mode == 1)
        nameColor = 16777215;
      drawOutlinedText(currentGraphics, 0, strings[55 + rank], 0, nameColor, 36, textY, 20);
      int scoreX = 132 - rowH;
      int scoreVal;
      if (mode == 0)
        scoreVal = rankScores[stage * 7 + rank];
      else
        scoreVal = rankScores[21 + rank];
      String scoreText = new StringBuffer().append(scoreVal).toString();
      drawOutlinedText(currentGraphics, 0, scoreText, 0, 16777215, scoreX, textY, 17);
      rowScroll++;
      rowY += 29;
      currentGraphics.setColor(37119);
      if (mode == 1)
        currentGraphics.setColor(14737632);
      currentGraphics.fillRect(0, rowY - 2, 132, 1);
    }
    boolean up = false;
    boolean down = false;
    if (scrollRow > 0)
      up = true;
    if (scrollRow < 7 - visibleRowsLocal)
      down = true;
    drawScrollArrows(up, down);
  }

  /**
   * Draws the map with nine points, three per championship; lines join only points of the same
   * championship. Point sprites are 2 + state: 0 other, 1 highlighted championship, 2 the target
   * level when it is the first point, 4 when the previous championship is uncleared. A marker
   * moves from the previous point to target over 2048 ticks, blinking while it moves; a negative
   * target draws no marker.
   */
  public static void drawCupMap(int index, int target)
  {
    drawBackground();
    int mapX = 16;
    int mapY = 61;
    drawSprite(currentGraphics, 1, mapX, mapY, 20, 0);
    int prevX = 0, prevY = 0;
    // Each championship owns 3 of the 9 map points. remaining > 0 means the level is past the
    // first point of this championship.
    int remaining = target - index * 3;
    for (int i = 0; i < 9; i++)
    {
      int px = mapPoints[i * 2] + mapX;
      int py = mapPoints[i * 2 + 1] + mapY;
      if (i < index * 3 + 3 && i >= index * 3)
        currentGraphics.setColor(0xffff);
      else
        currentGraphics.setColor(6710920);
      if (i % 3 != 0)
        currentGraphics.drawLine(px, py, prevX, prevY);
      prevX = px;
      prevY = py;
    }
    for (int i = 0; i < 9; i++)
    {
      int state = 0;
      short px = mapPoints[i * 2];
      short py = mapPoints[i * 2 + 1];
      if (i < index * 3 + 3 && i >= index * 3)
        state = 1;
      if (target == i && remaining == 0)
        state = 2;
      if (index > 0 && options[3 + index] == 0 && state == 1)
        state = 4;
      drawSprite(currentGraphics, 2 + state, mapX + px, mapY + py, 3, 0);
    }
    if (remaining > 0)
    {
      if (target != lastSel)
        selTime = ticks;
      int elapsed = ticks - selTime;
      int phase = (ticks >> 8) % 2;
      if (elapsed > 2048)
      {
        elapsed = 2048;
        phase = 0;
      }
      int rest = 2048 - elapsed;
      // Interpolates in 11-bit fixed point, as elapsed / 2048 of the way; target is above the
      // championship's first point, so target - 1 is a valid point.
      int animX = mapPoints[target * 2] * elapsed + mapPoints[target * 2 - 2] * rest >> 11;
      int animY = mapPoints[target * 2 + 1] * elapsed + mapPoints[target * 2 - 1] * rest >> 11;
      drawSprite(currentGraphics, 4 + phase, mapX + animX, mapY + animY, 3, 0);
      lastSel = target;
    }
    else
    {
      lastSel = -1;
    }
  }

  /**
   * All fifteen particle slots start free.
   */
  public static void allocFx()
  {
    fxX = new int[15];
    fxY = new int[15];
    fxVelX = new int[15];
    fxVelY = new int[15];
    fxLife = new int[15];
    for (int i = 0; i < 15; i++)
      fxLife[i] = -65536;
  }

  /**
   * Returns the first free slot; when none is free, the slot with the largest start time.
   */
  public static int freeFxSlot()
  {
    int best = 0, bestLife = -1000;
    for (int i = 0; i < 15; i++)
    {
      int life = fxLife[i];
      if (life == -65536)
        return i;
      if (life > bestLife)
      {
        bestLife = life;
        best = i;
      }
    }
    return best;
  }

  /**
   * Staggers count particles 80 ms apart, starting 300 ms back, so the first ones are already
   * visible; e.g. with count 6 the fifth appears 20 ms later and the sixth 100 ms later. Each is
   * scattered randomly over a square count * 24 units wide around the point.
   */
  public static void spawnFx(int count, int x, int y, int vx, int vy)
  {
    if (count > 15)
      count = 15;
    int startLife = gameTime;
    for (int n = 0; n < count; n++)
    {
      int slot = freeFxSlot();
      fxLife[slot] = startLife + n * 80 - 300;
      fxX[slot] = x + randomInt() % (count * 24) - (count * 24 >> 1);
      fxY[slot] = y + randomInt() % (count * 24) - (count * 24 >> 1);
      fxVelX[slot] = vx;
      fxVelY[slot] = vy;
    }
  }

  /**
   * Draws and moves particles aged 0..1200 ms and frees older ones. The frame is |age - 600| /
   * 200, capped at 2. Motion adds random jitter to the spawn velocity, scaled by frameDelta.
   * Pixels are snapped to even values plus a one-pixel offset alternating with the frame counter.
   */
  public static void updateFx()
  {
    int flickerA = frameCounter & 1;
    int flickerB = frameCounter >> 1 & 1;
    for (int i = 0; i < 15; i++)
    {
      int life = fxLife[i];
      if (life != -65536)
      {
        int age = gameTime - life;
        if (age > 1200)
        {
          fxLife[i] = -65536;
        }
        else if (age > 0)
        {
          int frame = absInt(age - 600) / 200;
          int sx = (fxX[i] - cameraX) * 24 >> 8;
          int sy = (fxY[i] - cameraY) * 24 >> 8;
          fxX[i] += ((randomInt() % 48 - 24 << 10) + fxVelX[i]) * frameDelta >> 16;
          fxY[i] += ((randomInt() % 48 - 24 << 10) + fxVelY[i]) * frameDelta >> 16;
          if (frame > 2)
            frame = 2;
          drawSprite(currentGraphics, 79 + frame, (sx & 0xfffffe) + flickerB, (sy & 0xfffffe) + flickerA, 3, 0);
        }
      }
    }
  }

  public static int scoreFor(int unusedA, int rank)
  {
    return 10000 - 1000 * rank;
  }

  /**
   * Rows 0..6 take strings 61 down to 55, rows 7..9 strings 52..54.
   */
  public static String defaultName(int unusedA, int index)
  {
    if (index < 7)
      return strings[61 - index];
    return strings[52 + index - 7];
  }

  public static int defaultExtra(int unusedA, int index)
  {
    return -1;
  }

  /**
   * mode 0 is a championship, with stageValue its index; mode 1 is endless, with stageValue its
   * level.
   */
  public static void setMode(int mode, int stageValue)
  {
    endlessMode = mode;
    stageIdx = stageValue;
  }

  public static void setDifficulty(int value)
  {
    difficulty = value;
  }

  /**
   * Sets race defaults and loads fixed race data: terrain kinds (3 bounces or drops, 1 caps
   * speed), start offsets, sprite tables, map points and all nine terrain and route grids. Files
   * b3, b2 and b1 each hold three back-to-back pairs of 2800-byte grids, filling banks 0..8 in
   * that order.
   */
  public static void loadGameData()
  {
    int[] kinds = new int[25];
    kinds[0] = 3;
    kinds[1] = 2;
    kinds[7] = 3;
    kinds[8] = 1;
    kinds[9] = 2;
    kinds[10] = 1;
    kinds[11] = 2;
    kinds[13] = 3;
    kinds[14] = 3;
    kinds[15] = 2;
    kinds[16] = 3;
    kinds[17] = 2;
    kinds[18] = 2;
    kinds[19] = 3;
    kinds[20] = 2;
    kinds[21] = 3;
    kinds[22] = 3;
    kinds[23] = 3;
    kinds[24] = 3;
    tileKinds = kinds;
    dialogBlocking = false;
    runnersAllocated = false;
    loadingPaintTime = 0;
    tipScrollTime = 0;
    tipLine = 0;
    tipStep = -1;
    unlockCodeIdx = 0;
    cheatOn = false;
    lastSel = -1;
    selTime = 0;
    highlightFlag = false;
    introStart = -1;
    loadingTips = false;
    rankValues = new int[28];
    rankScores = new int[28];
    rankAsc = new int[7];
    rankOrder = new int[7];
    allocFx();
    // Block 0 holds start x and y shorts, 17 sprite indexes for animation frames 0..16, 17
    // half-width/half-height pairs and 9 map point pairs.
    baseX = loadShortBlock(0, 0, 20, null);
    baseY = loadShortBlock(0, 20, 20, null);
    mapPoints = loadShortBlock(0, 91, 36, null);
    spriteIndexTable = loadByteBlock(0, 40, 17, null);
    spriteSizeTable = loadByteBlock(0, 57, 34, null);
    terrain = null;
    route = null;
    int bank = 0;
    int file = 0;
    try
    {
      for (; file < 3; file++)
      {
        if (file == 0)
          openResource("b3", 0);
        else if (file == 1)
          openResource("b2", 0);
        else
          openResource("b1", 0);
        for (int i = 0; i < 3; i++)
        {
          terrainBanks[bank] = new byte[2800];
          routeBanks[bank] = new byte[2800];
          readFully(0, 2800, terrainBanks[bank]);
          readFully(0, 2800, routeBanks[bank]);
          bank++;
        }
        closeStream();
      }
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Loads race resources and sets up level, world and stage, then resets the race. Palettes are
   * freed once the images are decoded. A championship plays levels championship * 3 onward in
   * world championship + 1. Endless mode uses world (1 + level / 9) % 3 + 1, e.g. level 0 world 2,
   * level 9 world 3, level 18 world 1, and shows strings[83] first.
   */
  public static void startLevel()
  {
    lastCountdown = -1;
    visualIdxA = 0;
    flickerTime = 0;
    visualIdxB = 0;
    startTime = currentSeconds();
    leaveRace = false;
    loadSfx(1);
    loadImageGroup(5);
    loadImageGroup(2);
    unloadPalettes();
    loadStrings(3);
    for (int i = 0; i < rankScores.length; i++)
    {
      rankValues[i] = 0;
      rankScores[i] = 0;
    }
    leaderIdx = -1;
    if (endlessMode == 0)
    {
      dirty = true;
      worldIdx = stageIdx + 1;
      stage = 0;
      level = stageIdx * 3;
      resetRace();
    }
    else
    {
      level = stageIdx;
      worldIdx = (1 + level / 9) % 3;
      worldIdx++;
      stageIdx = 0;
      resetRace();
      showMessage(strings[83], true, -1, 2);
    }
    System.gc();
  }

  /**
   * Resets runners, input and finish order for the current level. Championships open with the map
   * screen (state 1, held until a key); endless races go straight to the countdown and store level
   * + 1 as the level to continue. baseTime starts the countdown clock.
   */
  public static void resetRace()
  {
    setupWorld();
    initRunners();
    clearKeys();
    leadX = 0;
    leadY = 0;
    playerPlace = 6;
    nextFinishPlace = 1;
    lastState = -1;
    if (endlessMode == 0)
    {
      playCueSfx(8, 128, 1);
      gameState = 1;
      stateHold = true;
    }
    else
    {
      gameState = 2;
      stateHold = false;
      options[11] = (byte) (level + 1);
    }
    baseTime = gameTime;
    sortRunners();
    dialogTimeout = -1;
    dialogActive = false;
    saveOptions();
  }

  public static void requestLeaveRace()
  {
    leaveRace = true;
  }

  /**
   * Stops race sounds and frees race and world images, so a new race loads them again.
   */
  public static void resetStageState()
  {
    stopSfxIfActive(1);
    unloadImageGroup(5);
    unloadImageGroup(2);
    unloadImageGroup(7);
    unloadImageGroup(6);
    unloadImageGroup(3);
    unloadStrings(3);
  }

  /**
   * Game states are 1 map screen, 2 countdown, 3 racing, 4 results message, 5 stage standings and
   * 6 totals. A blocking message takes only keys of tableData[4], which page it; in states 5 and 6
   * up and down scroll the rows.
   */
  public static void handlePlayKey(int key)
  {
    if (dialogBlocking)
    {
      if (containsKey(key, tableData[4]))
        advanceDialog();
      return;
    }
    if (gameState == 1)
    {
      if (containsKey(key, tableData[4]))
      {
        dialogNext = 2;
        advanceDialog();
      }
      return;
    }
    if (gameState == 5 || gameState == 6)
    {
      if (containsKey(key, tableData[0]))
        scrollRows(-1);
      if (containsKey(key, tableData[1]))
        scrollRows(1);
    }
    if (gameState == 5)
    {
      if (containsKey(key, tableData[4]))
      {
        dialogNext = 5;
        advanceDialog();
      }
      return;
    }
    if (gameState == 6)
    {
      if (containsKey(key, tableData[4]))
      {
        if (stage < 2)
          dialogNext = 1;
        else
          dialogNext = 3;
        advanceDialog();
      }
      return;
    }
    // Keys of tableData[3] pause the race outside the screens above.
    if (containsKey(key, tableData[3]))
      pauseGame();
  }

  public static void onKeyUpPlay(int key)
  {
  }

  /**
   * Wraps text in bold to 100 pixels with up to 110 pixels per page and sizes the box to the lines
   * shown plus 10, ending 5 pixels above y 131; e.g. a 16-pixel font and 3 lines give height 58
   * and y 68. A blocking message holds the race and clears keys. timeout is in ticks, -1 for none,
   * and next is the step advanceDialog runs.
   */
  public static void showMessage(String text, boolean blocking, int timeout, int next)
  {
    wrapText(1, text, 100, 110);
    dialogActive = true;
    dialogBlocking = blocking;
    dialogPage = 0;
    dialogTimeout = timeout;
    dialogNext = next;
    int shownLines = linesPerPage;
    if (lineCount < shownLines)
      shownLines = lineCount;
    dialogHeight = fontBold.getHeight() * shownLines + 10;
    dialogY = 131 - dialogHeight - 5;
    if (dialogBlocking)
    {
      stateHold = true;
      clearKeys();
    }
    dialogStart = ticks;
  }

  public static void computeResults()
  {
    // runners that have not finished are placed behind the finishers by their x position
    for (int i = 0; i < 7; i++)
    {
      if (runnerState[98 + i] == -1)
      {
        int maxPlace = 0;
        int ahead = 0;
        int x = runnerState[35 + i];
        for (int j = 0; j < 7; j++)
        {
          int place = runnerState[98 + j];
          if (place > maxPlace)
            maxPlace = place;
          if (place == -1 && runnerState[35 + j] > x)
            ahead++;
        }
        // The x velocity slot is reused to hold the computed place. Unfinished runners are placed
        // after the last finisher, one further back for each unfinished runner further right.
        runnerState[21 + i] = maxPlace + 1 + ahead;
      }
    }
    for (int i = 0; i < 7; i++)
    {
      int place = runnerState[98 + i];
      if (place == -1)
        place = runnerState[21 + i];
      // rankValues and rankScores hold 3 stages × 7 runners, then the 7 championship totals from
      // index 21.
      rankValues[stage * 7 + i] = place;
      // Points are (7 - place) * (difficulty + 1); e.g. first place at difficulty 1 earns 12.
      int points = (7 - place) * (difficulty + 1);
      rankScores[stage * 7 + i] = points;
      rankAsc[place - 1] = i;
    }
    // Totals add stages 0 through the current one; -1 marks a runner not yet ranked in the loop
    // below.
    for (int i = 0; i < 7; i++)
    {
      int total = 0;
      for (int j = 0; j <= stage; j++)
        total += rankScores[j * 7 + i];
      rankScores[21 + i] = total;
      rankValues[21 + i] = -1;
    }
    for (int i = 0; i < 7; i++)
    {
      int best = -1;
      int bestIdx = -1;
      for (int j = 0; j < 7; j++)
      {
        if (rankValues[21 + j] == -1)
        {
          int total = rankScores[21 + j];
          // The strict comparison means equal totals rank the lower runner index first.
          if (total > best)
          {
            best = total;
            bestIdx = j;
          }
        }
      }
      rankValues[21 + bestIdx] = i + 1;
      rankOrder[i] = bestIdx;
    }
    leaderIdx = rankOrder[0];
  }

  /**
   * A blocking message pages forward and continues only after its last page; a timed message
   * closes at once and runs its next step.
   */
  public static void advanceDialog()
  {
    dirty = true;
    if (dialogBlocking)
    {
      dialogPage++;
      dialogStart = ticks;
      if (dialogPage < pageCount)
        return;
      dialogBlocking = false;
      stateHold = false;
    }
    dialogActive = false;
    // Next steps: 1 next race, 2 start countdown, 3 end the championship to menu 9, 4 race
    // results, 5 totals, 6 end the endless race to menu 5.
    switch (dialogNext)
    {
      case 1:
        // In endless mode every 9 levels move to the next of the 3 worlds.
        level++;
        // Championships move to the next stage; in endless mode the world changes every 9 levels,
        // wrapping 3 to 1.
        if (endlessMode == 0)
        {
          stage++;
        }
        else if (level % 9 == 0)
        {
          worldIdx++;
          if (worldIdx > 3)
            worldIdx = 1;
        }
        resetRace();
        break;
      case 2:
        stateHold = false;
        gameState = 2;
        break;
      case 3:
        stateHold = false;
        setPendingMenu(9);
        leaveRace = true;
        break;
      case 4:
        gameState = 5;
        stateHold = true;
        computeScroll(0);
        break;
      case 5:
        gameState = 6;
        stateHold = true;
        computeScroll(1);
        break;
      case 6:
        stateHold = false;
        setPendingMenu(5);
        leaveRace = true;
        break;
      default:
        break;
    }
  }

  /**
   * Draws a white box with a black border, a pointer sprite under it and the current page of the
   * wrapped text.
   */
  public static void drawMessageBox()
  {
    currentGraphics.setColor(16777215);
    currentGraphics.fillRect(8, dialogY, 116, dialogHeight);
    currentGraphics.setColor(0);
    currentGraphics.drawRect(8, dialogY, 116, dialogHeight);
    drawSprite(currentGraphics, 68, 37, dialogY + dialogHeight, 17, 0);
    drawWrapped(currentGraphics, 1, 16, dialogY + 5, dialogPage * linesPerPage);
  }

  /**
   * Places 1..3 have their own suffix strings; every other place uses strings[82].
   */
  public static String ordinalSuffix(int place)
  {
    switch (place)
    {
      case 1:
        return strings[79];
      case 2:
        return strings[80];
      case 3:
        return strings[81];
      default:
        return strings[82];
    }
  }

  /**
   * Runs one race update and returns false once the race should end and the menus return. Timed
   * messages expire here. While held only the prompt flag updates; otherwise the countdown lasts
   * 4000 ms, then racing runs until the player finishes. The camera and countdown messages follow.
   */
  public static boolean updatePlay()
  {
    showContinue = false;
    if (leaveRace)
    {
      updateMenuFlags();
      return false;
    }
    if (gameState == 1)
      showContinue = true;
    else if (stateHold)
      showContinue = true;
    needsRedraw = true;
    // Timed messages close after their timeout in ticks, then run their next step.
    if (dialogActive && dialogTimeout != -1 && ticks - dialogStart > dialogTimeout)
      advanceDialog();
    if (stateHold)
      return true;
    if (lastState != gameState)
    {
      stateStartTime = gameTime;
      lastState = gameState;
    }
    switch (gameState)
    {
      case 2:
        if (gameTime - stateStartTime > 4000)
          gameState = 3;
        break;
      case 3:
        moveRunners();
        sortRunners();
        // The player's finish ends racing: a championship computes results, plays entry 13 for a
        // win or 7 otherwise and shows the results message; endless mode scores the run instead.
        if (runnerState[98] != -1)
        {
          if (endlessMode == 0)
          {
            computeResults();
            if (runnerState[98] == 1)
              playCueSfx(13, 128, 1);
            else
              playCueSfx(7, 128, 1);
            gameState = 4;
            int totalPlace = rankValues[21];
            int totalScore = rankScores[21];
            int won = 0;
            if (runnerState[98] == 1)
              won = 1;
            int leading = 0;
            if (totalPlace == 1)
              leading = 1;
            String[] values = {new StringBuffer().append(runnerState[98]).append(ordinalSuffix(runnerState[98])).toString(), new StringBuffer().append(totalPlace).append(ordinalSuffix(totalPlace)).toString(), new StringBuffer().append(totalScore).toString()};
            String message;
            if (stage < 2)
            {
              message = strings[86 + won];
            }
            else
            {
              // After the third stage a championship win marks it cleared and preselects the next
              // one, and a higher total becomes the best. The message depends on winning the race,
              // leading overall and whether the championship was cleared before.
              byte wasCleared = options[4 + stageIdx];
              if (totalPlace == 1)
              {
                if (stageIdx < 2)
                  options[12] = (byte) (stageIdx + 1);
                options[4 + stageIdx] = 1;
              }
              if (options[7 + stageIdx] < totalScore)
                options[7 + stageIdx] = (byte) totalScore;
              saveOptions();
              updateMenuFlags();
              if (leading == 0)
                message = strings[88 + won];
              else
                message = strings[90 + stageIdx + wasCleared * 3];
            }
            showMessage(replaceTokens(message, values), true, -1, 4);
            break;
          }
          // E.g. level 4, place 2 scores 5000 - 200 plus 0..99, so 4800..4899.
          int score = (level + 1) * 1000 - runnerState[98] * 100 + randomInt() % 100;
          gameState = 4;
          String[] values = {new StringBuffer().append(level + 1).toString(), new StringBuffer().append(runnerState[98]).append(ordinalSuffix(runnerState[98])).toString(), new StringBuffer().append(score).toString()};
          // The session start time is the tag, so one endless race keeps only its best row.
          addHighScore(0, null, score, 0, startTime, null);
          // A top-three finish goes to the next level (step 1); any other ends the run (step 6).
          if (runnerState[98] <= 3)
          {
            showMessage(replaceTokens(strings[84], values), true, -1, 1);
            break;
          }
          showMessage(replaceTokens(strings[85], values), true, -1, 6);
        }
        break;
      default:
        break;
    }
    // The camera follows runner 0 including its fall offset and eased lead, with the view shifted so
    // the runner is not at the edge.
    cameraX = runnerState[35] - 192 + runnerState[0] + leadX;
    cameraY = runnerState[42] + runnerState[7] - 1045 + leadY;
    // The countdown messages show at seconds 0, 2 and 4 of gameTime since baseTime, each once and
    // for 1000 ms; gameTime is frozen while a blocking message holds the race.
    int second = (gameTime - baseTime) / 1000;
    if (lastCountdown != second && second < 5)
    {
      if (second == 0)
      {
        showMessage(strings[76], false, 1000, 0);
        stopMusic();
      }
      else if (second == 2)
      {
        showMessage(strings[77], false, 1000, 0);
      }
      else if (second == 4)
      {
        showMessage(strings[78], false, 1000, 0);
        playCueSfx(10, 128, 1);
      }
    }
    lastCountdown = second;
    return true;
  }

  /**
   * Draws by state: the map with championship and level names for state 1, standings for 5 and 6,
   * and otherwise the play area clipped above y 158 with the panel, place sprite 72 + place and
   * any message.
   */
  public static void paintGame()
  {
    if (gameState == 1)
    {
      drawCupMap(stageIdx, level);
      currentGraphics.setColor(0);
      drawFontString(currentGraphics, 1, strings[45 + stageIdx], 66, 11, 17);
      currentGraphics.setColor(6336767);
      drawFontString(currentGraphics, 1, strings[106 + level % 9], 66, 176 - fontBold.getHeight(), 17);
      drawFontString(currentGraphics, 1, strings[97 + level % 9], 66, 176 - fontBold.getHeight() * 2, 17);
    }
    else if (gameState != 5 && gameState != 6)
    {
      setClipRect(currentGraphics, 0, 0, 132, 158);
      drawTerrain();
      drawRunners();
      updateFx();
      setClipRect(currentGraphics, 0, 0, 132, 176);
      currentGraphics.setColor(16777215);
      if (flickerTime > ticks + 1000)
        flickerTime = 0;
      if (ticks > flickerTime)
      {
        flickerTime = ticks + randomInt() % 10 * (randomInt() % 10) * (randomInt() % 10) + 100;
        visualIdxA = randomInt() % 4;
        visualIdxB = randomInt() % 4;
      }
      drawSprite(currentGraphics, 69, 0, 176, 36, 0);
      drawSprite(currentGraphics, 16 + visualIdxA, 0, 176, 36, 0);
      if (visualIdxB < 2)
        drawSprite(currentGraphics, 70 + visualIdxB, 29, 176, 36, 0);
      int place = 0;
      int playerX = runnerState[35];
      if (runnerState[98] == -1)
      {
        // The player's live place counts finished runners and those further right.
        for (int i = 1; i < 7; i++)
        {
          if (runnerState[98 + i] != -1 || runnerState[35 + i] > playerX)
            place++;
        }
      }
      else
      {
        place = runnerState[98] - 1;
      }
      playerPlace = place;
      drawSprite(currentGraphics, 72 + place, 106, 167, 33, 0);
      if (dialogActive)
        drawMessageBox();
    }
    else
    {
      drawStandings(gameState - 5);
    }
    // The blinking continue sprite appears on the map screen and whenever a message holds the
    // race.
    if (showContinue && blinkPhase)
      drawSprite(currentGraphics, 7, 132, 176, 40, 0);
    dirty = false;
  }

  // repaints the loading screen while resources load and cycles through tip texts
  public static void updateLoading(int stepKind, int stepIndex)
  {
    if (loadingPaintTime > ticks)
      loadingPaintTime = -65536;
    if (tipScrollTime > ticks)
      tipScrollTime = -65536;
    if (ticks - loadingPaintTime > 200)
    {
      if (loadingTips && (ticks - tipScrollTime > 1200 + 700 * tipStep || extraLines != 65536))
      {
        tipLine += tipStep;
        if (extraLines != 65536)
          tipLine = lineCount;
        if (options[10] == -1 || tipLine >= lineCount)
        {
          // Tip numbers run 1..8 and wrap after 8; tip n uses text strings[62 + n], title
          // strings[54 + n] and sprite 7 + n.
          options[10]++;
          if (options[10] >= 9)
            options[10] = 1;
          tipLine = 0;
          wrapText(0, strings[63 + options[10] - 1], 124, 176 - (36 + fontSmall.getHeight() + 26 + 11));
          extraLines = 65536;
          tipStep = linesPerPage;
        }
        tipScrollTime = ticks;
      }
      waitFrame();
      loadingPaintTime = ticks;
    }
  }

  /**
   * Draws the loading screen: background, a strip of squares moving right one pixel per 64 ticks,
   * the title strings[48] and, once a tip is wrapped, the tip's title, sprite and current lines.
   */
  public static void drawLoading()
  {
    int offset = ticks >> 6;
    drawBackground();
    currentGraphics.setColor(37119);
    for (int x = offset % 16 - 8; x < 132; x += 16)
      currentGraphics.fillRect(x, 11 + ((fontBold.getHeight() >> 1) - 4), 8, 8);
    currentGraphics.setColor(0);
    drawFontString(currentGraphics, 1, strings[48], 66, 11, 17);
    currentGraphics.setColor(6336767);
    if (loadingTips && extraLines == 65536)
    {
      int y = 36;
      drawFontString(currentGraphics, 0, strings[55 + options[10] - 1], 66, y, 17);
      int spriteY = y + fontSmall.getHeight();
      drawSprite(currentGraphics, 8 + options[10] - 1, 66, spriteY, 17, 0);
      drawWrapped(currentGraphics, 0, 4, 36 + fontSmall.getHeight() + 26 + 11, tipLine);
    }
  }

  /**
   * Keeps the midlet and instance for the static code, switches to full screen and creates the
   * game thread without starting it.
   */
  public GameScreen(AppMidlet owner)
  {
    super(false);
    midlet = owner;
    instance = this;
    setFullScreenMode(true);
    gameThread = new Thread(this);
  }
}
