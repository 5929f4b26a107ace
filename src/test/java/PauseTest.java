/*
 * Leaves a Bronze Cup race with LEFT_SOFT, with RIGHT_SOFT and by hiding the screen, and each time
 * the race stops and a menu shows. Continue shows "Get ready!" before the race runs again. Quit
 * race asks first and then returns to the main menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PauseTest
{
  @Test
  public void pauseMenuContinuesShowsOptionsAndQuitsAfterAsking()
  {
    Phone.startToMenu();
    Phone.startBronzeRace();
    Phone.press(Phone.LEFT_SOFT);
    assertFalse(GameScreen.inGame);
    assertEquals(2, GameScreen.menuStack[0]);
    assertEquals("Continue", Phone.selected());
    Phone.press(Phone.FIRE);
    assertTrue(GameScreen.inGame);
    assertEquals("Get ready!", Phone.message());
    Phone.closeMessage();
    assertEquals(3, GameScreen.gameState);

    Phone.press(Phone.RIGHT_SOFT);
    assertFalse(GameScreen.inGame);
    Phone.choose("Options");
    assertEquals(1, GameScreen.menuStack[1]);
    Phone.press(Phone.RIGHT_SOFT);
    Phone.choose("Quit race");
    assertEquals("Quit race?", GameScreen.dialogText);
    // RIGHT_SOFT answers No; FIRE picks Quit race again and LEFT_SOFT confirms.
    Phone.press(Phone.RIGHT_SOFT);
    assertFalse(GameScreen.dialogOpen);
    Phone.press(Phone.FIRE);
    Phone.press(Phone.LEFT_SOFT);
    Phone.waitFor("the main menu", new Phone.Until()
    {
      public boolean done()
      {
        return !GameScreen.inGame && !GameScreen.raceActive && GameScreen.menuDepth == 0;
      }
    });
    assertEquals(0, GameScreen.menuStack[0]);

    // A hidden screen pauses the race.
    Phone.toMainMenu();
    Phone.startBronzeRace();
    // Called directly, as the platform does when the screen is hidden.
    GameScreen.instance.hideNotify();
    assertFalse(GameScreen.inGame);
    assertEquals(2, GameScreen.menuStack[0]);
  }
}
