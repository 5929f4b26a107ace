/*
 * Plays the three Bronze Cup races through the keys and checks what follows each finish. That is
 * the result message, then the race table (state 5), the cup standings (state 6) and the next
 * track screen (state 1). Winning all three at the default difficulty gives 6 points a race, 18 in
 * all, which opens the Silver Cup. Picking the Bronze Cup again then asks for a difficulty.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ResultsTest
{
  @Test
  public void threeWonRacesWinTheCupAndOpenTheNext()
  {
    Phone.startToMenu();
    Phone.startBronzeRace();
    Phone.finishPlayer();
    assertEquals("You won! Cup: 1st with 6 points.", Phone.message());
    Phone.closeMessage();
    assertEquals(5, GameScreen.gameState);
    // rankAsc lists runners by this race's place, so the player, runner 0, comes first with 6
    // points.
    assertEquals(0, GameScreen.rankAsc[0]);
    assertEquals(6, GameScreen.rankScores[0]);
    Phone.press(Phone.DOWN);
    // DOWN scrolls the race table by one row.
    assertEquals(1, GameScreen.scrollRow);
    Phone.press(Phone.digit(5));
    assertEquals(6, GameScreen.gameState);
    // After 5, rankOrder lists runners by cup total.
    assertEquals(0, GameScreen.rankOrder[0]);
    Phone.press(Phone.digit(5));
    assertEquals(1, GameScreen.gameState);
    // Another 5 shows the second track: stage and level are both 1.
    assertEquals(1, GameScreen.stage);
    assertEquals(1, GameScreen.level);

    Phone.press(Phone.digit(5));
    Phone.waitForState(3);
    Phone.finishPlayer();
    assertEquals("You won! Cup: 1st with 12 points.", Phone.message());
    Phone.closeMessage();
    Phone.press(Phone.digit(5));
    Phone.press(Phone.digit(5));
    assertEquals(2, GameScreen.stage);
    Phone.press(Phone.digit(5));
    Phone.waitForState(3);
    Phone.finishPlayer();
    assertEquals("You won the Bronze Cup with 18 points! The Silver Cup is open.", Phone.message());
    // options[4] marks the Silver Cup open, and options[7] keeps the Bronze Cup's best total.
    assertEquals(1, GameScreen.options[4]);
    assertEquals(18, GameScreen.options[7]);
    Phone.closeMessage();
    Phone.press(Phone.digit(5));
    Phone.press(Phone.digit(5));
    Phone.waitFor("the cup screen", new Phone.Until()
    {
      public boolean done()
      {
        return !GameScreen.inGame && GameScreen.menuKind == 2;
      }
    });
    // The cup screen comes back with the newly opened selection 1 chosen; item 24's flag is now 0.
    assertEquals(1, GameScreen.menuSelect);
    assertEquals(0, GameScreen.menuItems[24 * 3 + 1]);

    // A cup already won asks for the difficulty first.
    Phone.press(Phone.DOWN);
    assertEquals("Best: 18 points", GameScreen.bestText);
    Phone.press(Phone.FIRE);
    assertEquals(10, GameScreen.menuStack[GameScreen.menuDepth]);
    Phone.choose("Hard");
    Phone.waitForState(1);
    assertEquals(1, GameScreen.difficulty);
    assertEquals(0, GameScreen.level);
  }
}
