/*
 * Plays the endless race from the main menu. A first place moves on a level, and quitting keeps
 * the level for a later "Continue endless race". A fourth place ends the run and stores its score
 * in the high-score table. Levels are shown one higher than GameScreen.level, so index 1 reads
 * "Level 2".
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class EndlessTest
{
  @Test
  public void levelsGoOnWhileInTheFirstThreeAndScoresAreKept()
  {
    Phone.startToMenu();
    // The Gold Cup is won.
    GameScreen.options[6] = 1;
    // updateMenuFlags is what carries the changed option into the menu items' flags.
    GameScreen.updateMenuFlags();
    Phone.choose("Play");
    Phone.choose("Endless race");
    Phone.waitFor("the endless race", new Phone.Until()
    {
      public boolean done()
      {
        return GameScreen.inGame && GameScreen.dialogBlocking;
      }
    });
    assertEquals("Endless race: finish in the first three to go on.", Phone.message());
    assertEquals(0, GameScreen.level);
    Phone.closeMessage();
    Phone.waitForState(3);
    Phone.finishPlayer();
    assertTrue(Phone.message().matches("Level 1: you came 1st and score 9\\d\\d. On you go!"));
    Phone.closeMessage();
    assertEquals(1, GameScreen.level);
    // options[11] holds one more than the level reached, here 2 for level 1, and the main menu
    // continues from it.
    assertEquals(2, GameScreen.options[11]);

    // Quitting keeps the level; the main menu continues from it.
    Phone.waitForState(3);
    Phone.press(Phone.LEFT_SOFT);
    Phone.choose("Quit race");
    Phone.press(Phone.LEFT_SOFT);
    Phone.waitFor("the main menu", new Phone.Until()
    {
      public boolean done()
      {
        return !GameScreen.inGame && !GameScreen.raceActive && GameScreen.menuDepth == 0;
      }
    });
    assertEquals("Continue endless race", Phone.selected());
    Phone.press(Phone.FIRE);
    Phone.waitFor("the endless race", new Phone.Until()
    {
      public boolean done()
      {
        return GameScreen.inGame && GameScreen.dialogBlocking;
      }
    });
    assertEquals(1, GameScreen.level);
    Phone.closeMessage();
    Phone.waitForState(3);

    // Fourth place ends it, and the high scores show.
    for (int i = 1; i < 4; i++)
      Phone.place(i, 34500, 2048 + (i - 2) * 128, 16384, 0);
    Phone.finishPlayer();
    assertEquals(4, GameScreen.runnerState[98]);
    int row = -1;
    // The new row is found by its tag, which the game sets to the race's startTime. highScores[40
    // + i] is row i's tag and highScores[i] its score.
    for (int i = 0; i < 10; i++)
      if (GameScreen.highScores[40 + i] == GameScreen.startTime)
        row = i;
    int score = GameScreen.highScores[row];
    assertTrue(score >= 1600 && score < 1700);
    assertEquals("Level 2: you came 4th and score " + score + ". The race is over.", Phone.message());
    Phone.closeMessage();
    Phone.waitFor("the high scores", new Phone.Until()
    {
      public boolean done()
      {
        return !GameScreen.inGame && GameScreen.menuKind == 1;
      }
    });
    assertEquals(5, GameScreen.menuStack[1]);
    // Ending the run clears options[11], so the main menu's first item is Play again.
    assertEquals(0, GameScreen.options[11]);
    Phone.press(Phone.RIGHT_SOFT);
    assertEquals("Play", Phone.selected());
  }
}
