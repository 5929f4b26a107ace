/*
 * Answers Yes to the start-up sound question, which sets options[0] to 1 and options[2] to 40. It
 * then leaves the title with 5 for the main menu, with Play selected.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest
{
  @Test
  public void yesTurnsSoundOnAndFiveLeavesTheTitle()
  {
    Phone.start();
    assertEquals("Turn sound on?", GameScreen.dialogText);
    assertEquals(0, GameScreen.options[0]);
    Phone.press(Phone.LEFT_SOFT);
    assertFalse(GameScreen.dialogOpen);
    assertEquals(1, GameScreen.options[0]);
    assertEquals(40, GameScreen.options[2]);
    assertTrue(GameScreen.inTitle);
    assertNotNull(GameScreen.images[66]);
    // 5 ends the title at once, without waiting for its timed phases.
    Phone.press(Phone.digit(5));
    assertFalse(GameScreen.inTitle);
    // The title's images are unloaded, the menu header is loaded.
    assertNull(GameScreen.images[66]);
    assertNotNull(GameScreen.images[0]);
    assertEquals(0, GameScreen.menuDepth);
    assertEquals("Play", Phone.selected());
  }
}
