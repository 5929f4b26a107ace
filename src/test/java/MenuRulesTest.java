/*
 * Calls GameScreen's menu, text-wrap, high-score, option-record and image code directly and checks
 * the arrays they fill. No key press runs between the calls. GameScreen's static state is shared
 * between the tests, so each one puts back the options, scores, tables or images it changed.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the menus and their images rest on, checked while the game waits at its sound question. */
public class MenuRulesTest
{
  @BeforeClass
  public static void start()
  {
    Phone.start();
  }

  @Test
  public void buildMenusEditsTheTablesInPlace()
  {
    GameScreen.initMenuState();
    // The main menu's table as initMenuState leaves it. buildMenus then changes entries in this
    // same array rather than building a new one.
    assertArrayEquals(new int[] {0, 7, 0, 1, 3, 2, 6, 5, -1, -1}, GameScreen.menuTables[0]);
    GameScreen.options[6] = 0;
    GameScreen.options[11] = 0;
    GameScreen.buildMenus();
    assertArrayEquals(new int[] {0, 7, 0, 16, 3, 2, 6, 5, -1, -1}, GameScreen.menuTables[0]);
    // Each menu item is three ints. menuItems[3 * k] packs one value in its upper 16 bits and one
    // in its lower. menuItems[3 * k + 1] is the item's flag, and menuItems[3 * k + 2] is its
    // label's string index, as Phone.selected reads it.
    assertEquals(7 << 16 | 1, GameScreen.menuItems[3 * 3]);
    assertEquals(3, GameScreen.menuItems[10 * 3]);
    assertEquals(11 << 16 | 1, GameScreen.menuItems[18 * 3]);
    assertEquals(2, GameScreen.menuItems[0 * 3 + 1]);
    GameScreen.insertItem(0, 9, 3);
    // The 9 lands ahead of the 3 and the entries after it move one slot right, so the last -1
    // drops off. removeItem below moves the rest left and fills the end with -1.
    assertArrayEquals(new int[] {0, 7, 0, 16, 9, 3, 2, 6, 5, -1}, GameScreen.menuTables[0]);
    GameScreen.removeItem(0, 0);
    assertArrayEquals(new int[] {0, 7, 16, 9, 3, 2, 6, 5, -1, -1}, GameScreen.menuTables[0]);
    GameScreen.options[6] = 1;
    GameScreen.options[11] = 3;
    // updateMenuFlags recomputes item values from the current options: item 18's first int and
    // item 0's flag both change.
    GameScreen.updateMenuFlags();
    assertEquals(3, GameScreen.menuItems[18 * 3]);
    assertEquals(0, GameScreen.menuItems[0 * 3 + 1]);
    GameScreen.options[6] = 0;
    GameScreen.options[11] = 0;
    // Puts the options and tables back to their defaults for the tests that follow.
    GameScreen.initMenuState();
  }

  @Test
  public void wrapTextSplitsLabelValueLinesAndPages()
  {
    GameScreen.wrapText(0, "\u0014Bronze Cup\u00157\u0016Centred", 124, 100);
    assertEquals(2, GameScreen.lineCount);
    assertEquals(-65535, GameScreen.lineFlags[0]);
    assertEquals("Bronze Cup", GameScreen.lineTexts[0]);
    assertEquals("7", GameScreen.lineSubtexts[0]);
    assertEquals(17, GameScreen.lineFlags[1]);
    assertEquals("Centred", GameScreen.lineTexts[1]);

    // A label and value too wide for one line: the value goes right-aligned onto the next.
    GameScreen.wrapText(0, "\u0014A long label here\u0015and a long value", 124, 100);
    assertEquals(2, GameScreen.lineCount);
    assertEquals(20, GameScreen.lineFlags[0]);
    assertEquals("A long label here", GameScreen.lineTexts[0]);
    assertEquals(24, GameScreen.lineFlags[1]);
    assertEquals("and a long value", GameScreen.lineTexts[1]);

    int height = GameScreen.fontHeight(0);
    // A page height of 2 * height + 1 holds two whole lines. Five lines therefore give
    // linesPerPage 2, pageCount 3 (five over two, rounded up) and extraLines 3, the lines past the
    // first page that scrolling can reach.
    GameScreen.wrapText(0, "a\nb\nc\nd\ne", 124, 2 * height + 1);
    assertEquals(5, GameScreen.lineCount);
    assertEquals("e", GameScreen.lineTexts[4]);
    assertEquals(2, GameScreen.linesPerPage);
    assertEquals(3, GameScreen.pageCount);
    assertEquals(3, GameScreen.extraLines);
    GameScreen.wrapText(0, "word word word word word word word word word word word", 124, 100);
    assertTrue(GameScreen.lineCount > 1);
    // Breaks fall between words, so the first line ends on a whole word.
    assertTrue(GameScreen.lineTexts[0].endsWith("word"));
  }

  @Test
  public void addHighScoreKeepsOrderTiesAndOneRowPerTag()
  {
    GameScreen.resetScores();
    // The score takes row 5 and the rows below move down one, so 5000 is now row 6 and row 9 holds
    // 2000. The 1500 is under the new last row and is refused with -1.
    assertEquals(5, GameScreen.addHighScore(0, "A", 5500, 0, 0, null));
    assertEquals(5000, GameScreen.highScores[6]);
    assertEquals(2000, GameScreen.highScores[9]);
    assertEquals(-1, GameScreen.addHighScore(0, "Low", 1500, 0, 0, null));

    // A tie goes below the existing row and shares its displayed rank.
    assertEquals(4, GameScreen.addHighScore(0, "B", 7000, 0, 0, null));
    assertEquals("B", GameScreen.highScoreNames[4]);
    // highScores[10 + i] is row i's displayed rank. Rows 3 and 4 both show 4, and row 5 shows 6,
    // skipping 5.
    assertEquals(4, GameScreen.highScores[13]);
    assertEquals(4, GameScreen.highScores[14]);
    assertEquals(6, GameScreen.highScores[15]);

    assertEquals(2, GameScreen.addHighScore(0, null, 8500, 0, 77, null));
    // A null name is replaced with digits separated by slashes.
    assertTrue(GameScreen.highScoreNames[2].matches("\\d+/\\d+/\\d\\d"));
    // The fifth argument is a tag that keeps one row per tag. A lower score for tag 77 is refused.
    // A higher one takes its new row and the old row is removed, so 9000 and 8000 move back up to
    // rows 2 and 3.
    assertEquals(-1, GameScreen.addHighScore(0, "T", 8200, 0, 77, null));
    assertEquals(1, GameScreen.addHighScore(0, "T", 9500, 0, 77, null));
    int rows = 0;
    for (int i = 0; i < 10; i++)
      if (GameScreen.highScores[40 + i] == 77)
        rows++;
    assertEquals(1, rows);
    assertEquals(9000, GameScreen.highScores[2]);
    assertEquals(8000, GameScreen.highScores[3]);
    GameScreen.resetScores();
  }

  @Test
  public void loadOptionsResetsARecordOfTheWrongLength()
  {
    // Five bytes where the options need 14, so loadOptions discards the record and fills in the
    // defaults asserted below.
    GameScreen.writeRecord("ropt", new byte[] {0, 0, 9, 1, 1});
    GameScreen.loadOptions();
    assertEquals(14, GameScreen.options.length);
    assertEquals(1, GameScreen.options[0]);
    assertEquals(1, GameScreen.options[1]);
    assertEquals(0, GameScreen.options[2]);
    assertEquals(0, GameScreen.options[4]);
    // Puts sound back off in the shared options.
    GameScreen.options[0] = 0;
  }

  @Test
  public void decodeImageReadsPaletteIndexesAbove127()
  {
    // Saves the palettes, image 133 and its size entry, then swaps in a one-palette table where
    // only index 200 is set.
    short[][] palettes = GameScreen.paletteData;
    Image image = GameScreen.images[133];
    int size = GameScreen.tableOffsets[1][133];
    GameScreen.paletteData = new short[1][256];
    GameScreen.paletteData[0][200] = (short) 0xf800;
    GameScreen.tableOffsets[1][133] = 7;
    // resStream and the size entry point at a seven-byte stream. Everything swapped is restored
    // before the assertions, so a failing check cannot leave GameScreen altered.
    GameScreen.resStream = new DataInputStream(new ByteArrayInputStream(new byte[] {0, 2, 0, 1, 0, (byte) 200, 0}));
    GameScreen.decodeImage(133);
    GameScreen.resStream = null;
    GameScreen.paletteData = palettes;
    GameScreen.tableOffsets[1][133] = size;
    Image decoded = GameScreen.images[133];
    GameScreen.images[133] = image;
    assertNotNull(decoded);
    int[] argb = new int[2];
    decoded.getRGB(argb, 0, 2, 0, 0, 2, 1);
    // Index 200 is above 127, where a signed byte read would go negative. Read as 200, it gives
    // 0xf800, which comes out opaque as 0xfff80000, its top five bits becoming the red byte. The
    // second pixel's alpha is 0.
    assertEquals(0xfff80000, argb[0]);
    assertEquals(0, argb[1] >>> 24);
  }
}
