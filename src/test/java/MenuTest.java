/*
 * Walks the main menu and its submenus with key presses: wrapping selection, the exit question,
 * options written to the "ropt" record store at once, and resetting records. It also covers the
 * statistics and high-score pages, the help and about text, and the cup and endless screens while
 * they are locked. The game starts once per class. Every test first backs out to Play, so the
 * tests do not depend on their order. The last test clears the in-memory options and scores and
 * loads them again, to check what saving and adding a score stored.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest
{
  @BeforeClass
  public static void start()
  {
    Phone.startToMenu();
  }

  @Before
  public void backToMainMenu()
  {
    Phone.toMainMenu();
  }

  @Test
  public void mainMenuWrapsAndExitAsksFirst()
  {
    // Five items in this order; DOWN from the last wraps to the first.
    String[] labels = {"Play", "Records", "Options", "About", "Help"};
    assertEquals(labels.length, GameScreen.menuCount);
    for (int i = 0; i < labels.length; i++)
    {
      assertEquals(labels[i], Phone.selected());
      Phone.press(Phone.DOWN);
    }
    assertEquals("Play", Phone.selected());
    // UP from the first wraps to the last.
    Phone.press(Phone.UP);
    assertEquals("Help", Phone.selected());
    Phone.press(Phone.DOWN);
    // From Play, RIGHT_SOFT asks before exiting. A second RIGHT_SOFT answers No, so the menu and
    // the game thread stay.
    Phone.press(Phone.RIGHT_SOFT);
    assertTrue(GameScreen.dialogOpen);
    assertEquals("Exit?", GameScreen.dialogText);
    Phone.press(Phone.RIGHT_SOFT);
    assertFalse(GameScreen.dialogOpen);
    assertEquals(0, GameScreen.menuDepth);
    assertNotNull(GameScreen.gameThread);
  }

  @Test
  public void optionsAreSavedAtOnceAndResetRecordsAsksFirst() throws Exception
  {
    Phone.choose("Options");
    assertEquals(1, GameScreen.menuStack[1]);
    Phone.press(Phone.FIRE);
    // The game started with sound off, so FIRE on the first option turns it on. storedOptions
    // shows the change is already in the record store.
    assertEquals(1, GameScreen.options[0]);
    assertEquals(1, storedOptions()[0]);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
    assertEquals(0, GameScreen.options[1]);
    assertEquals(0, storedOptions()[1]);

    GameScreen.addHighScore(0, "Tester", 50000, 0, 0, null);
    GameScreen.options[7] = 12;
    Phone.choose("Reset records");
    assertEquals("Reset records?", GameScreen.dialogText);
    // RIGHT_SOFT answers No and nothing is reset. FIRE then picks Reset records again, since the
    // selection stayed on it, and LEFT_SOFT answers Yes.
    Phone.press(Phone.RIGHT_SOFT);
    assertEquals(50000, GameScreen.highScores[0]);
    assertEquals(12, GameScreen.options[7]);
    Phone.press(Phone.FIRE);
    assertTrue(GameScreen.dialogOpen);
    Phone.press(Phone.LEFT_SOFT);
    assertFalse(GameScreen.dialogOpen);
    assertEquals(10000, GameScreen.highScores[0]);
    assertEquals("Comet", GameScreen.highScoreNames[0]);
    // Resetting records also clears options[7].
    assertEquals(0, GameScreen.options[7]);
  }

  @Test
  public void recordsShowStatisticsAndHighScores()
  {
    GameScreen.resetScores();
    GameScreen.options[8] = 9;
    Phone.choose("Records");
    Phone.choose("Statistics");
    assertEquals(1, GameScreen.menuKind);
    assertEquals("Silver Cup", GameScreen.lineTexts[1]);
    assertEquals("9", GameScreen.lineSubtexts[1]);
    assertEquals("9", GameScreen.lineSubtexts[3]);
    Phone.press(Phone.RIGHT_SOFT);
    Phone.choose("High scores");
    // resetScores left the default ten rows, each shown as rank and name with the score as its
    // value.
    assertEquals(10, GameScreen.lineCount);
    assertEquals("1 Comet", GameScreen.lineTexts[0]);
    assertEquals("10000", GameScreen.lineSubtexts[0]);
    assertEquals("10 Rookie", GameScreen.lineTexts[9]);
    assertEquals("1000", GameScreen.lineSubtexts[9]);
    assertNotNull(GameScreen.readRecord("4200"));
    // The table is taller than the screen, so it scrolls.
    assertScrolls();
  }

  @Test
  public void helpAndAboutPagesScroll()
  {
    Phone.choose("Help");
    // The help text runs from strings[0] to strings[2].
    assertTrue(GameScreen.menuText.startsWith(GameScreen.strings[0]));
    assertTrue(GameScreen.menuText.endsWith(GameScreen.strings[2]));
    assertScrolls();
    Phone.press(Phone.RIGHT_SOFT);
    Phone.choose("About");
    assertEquals("Version 1.0", GameScreen.lineTexts[0]);
    assertEquals(4, GameScreen.menuStack[1]);
  }

  @Test
  public void playOpensTheCupScreenAndTheLockedEndlessRace()
  {
    Phone.choose("Play");
    Phone.choose("Championship");
    assertEquals(2, GameScreen.menuKind);
    // Selection 0 is the cup screen's first cup. UP moves to selection 1, whose item 24 has flag
    // 1, and FIRE there leaves the game on the cup screen.
    assertEquals(0, GameScreen.menuSelect);
    assertEquals("Best: 0 points", GameScreen.bestText);
    Phone.press(Phone.UP);
    assertEquals(1, GameScreen.menuSelect);
    assertEquals(1, GameScreen.menuItems[24 * 3 + 1]);
    Phone.press(Phone.FIRE);
    assertFalse(GameScreen.inGame);
    assertEquals(2, GameScreen.menuKind);
    Phone.press(Phone.RIGHT_SOFT);
    Phone.choose("Endless race");
    // The endless race opens as menu 11 on the third menu level and shows strings[23]; FIRE does
    // not start it.
    assertEquals(11, GameScreen.menuStack[2]);
    assertEquals(GameScreen.strings[23], GameScreen.menuText);
    Phone.press(Phone.FIRE);
    assertFalse(GameScreen.inGame);
  }

  @Test
  public void optionsAndScoresAreReadBackFromTheRecordStore()
  {
    GameScreen.options[1] = 0;
    GameScreen.options[11] = 4;
    GameScreen.saveOptions();
    GameScreen.addHighScore(0, "Keeper", 60000, 0, 0, null);
    // What a new start reads.
    GameScreen.options = null;
    // With both arrays null, only the stored records can answer the assertions below.
    GameScreen.highScores = null;
    GameScreen.loadOptions();
    GameScreen.loadScores(0);
    assertEquals(0, GameScreen.options[1]);
    assertEquals(4, GameScreen.options[11]);
    assertEquals(60000, GameScreen.highScores[0]);
    assertEquals("Keeper", GameScreen.highScoreNames[0]);
    // Only the in-memory level is cleared here.
    GameScreen.options[11] = 0;
  }

  private static void assertScrolls()
  {
    // DOWN is pressed once more than extraLines, to show that scrolling stops at extraLines; one
    // UP then moves back a line.
    assertTrue(GameScreen.extraLines > 0);
    for (int i = 0; i <= GameScreen.extraLines; i++)
      Phone.press(Phone.DOWN);
    assertEquals(GameScreen.extraLines, GameScreen.scrollPos);
    Phone.press(Phone.UP);
    assertEquals(GameScreen.extraLines - 1, GameScreen.scrollPos);
  }

  private static byte[] storedOptions() throws Exception
  {
    // Reads record 1 of "ropt" straight from the record store, so the assertions see what was
    // written rather than the in-memory options.
    RecordStore store = RecordStore.openRecordStore("ropt", false);
    byte[] data = store.getRecord(1);
    store.closeRecordStore();
    return data;
  }
}
