/*
 * Answers No to the sound question and lets the title run out with no key pressed. introStart is
 * moved back so the game's own clock reaches the last phase, and the main menu then appears with
 * sound still off.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TitleEndTest
{
  @Test
  public void noLeavesSoundOffAndTheTitleEndsByItself()
  {
    Phone.start();
    Phone.press(Phone.RIGHT_SOFT);
    assertFalse(GameScreen.dialogOpen);
    assertEquals(0, GameScreen.options[0]);
    // Three frames with no key show that the title stays up by itself.
    Phone.frames(3);
    assertTrue(GameScreen.inTitle);
    // The title's last phase starts 28 s in; it is moved there rather than waited for.
    GameScreen.introStart = GameScreen.ticks - 28000;
    Phone.waitFor("the main menu", new Phone.Until()
    {
      public boolean done()
      {
        return !GameScreen.inTitle && GameScreen.menuDepth == 0;
      }
    });
    assertEquals(0, GameScreen.options[0]);
  }
}
