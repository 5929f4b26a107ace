/*
 * Types *#674# on the cup screen and checks that only the last key opens everything. options[4],
 * [5] and [6] all become 1, and the Gold Cup's item 25 can be picked. The Gold Cup's first race is
 * then level 6.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class UnlockTest
{
  @Test
  public void unlockCodeOnTheCupScreenOpensAllCupsAndTheEndlessRace()
  {
    Phone.startToMenu();
    Phone.choose("Play");
    Phone.choose("Championship");
    int[] code = {Phone.STAR, Phone.POUND, Phone.digit(6), Phone.digit(7), Phone.digit(4), Phone.POUND};
    for (int i = 0; i < code.length; i++)
    {
      // Checked before every key, so no shorter part of the sequence has any effect.
      assertEquals(0, GameScreen.options[6]);
      Phone.press(code[i]);
    }
    assertEquals(1, GameScreen.options[4]);
    assertEquals(1, GameScreen.options[5]);
    assertEquals(1, GameScreen.options[6]);
    assertEquals(0, GameScreen.menuItems[25 * 3 + 1]);
    // Two UPs from the first cup reach the Gold Cup.
    Phone.press(Phone.UP);
    Phone.press(Phone.UP);
    Phone.press(Phone.FIRE);
    // options[6] also marks the Gold Cup as won, so it asks for the difficulty.
    Phone.choose("Normal");
    Phone.waitForState(1);
    assertEquals("Gold Cup", GameScreen.strings[45 + GameScreen.stageIdx]);
    assertEquals(6, GameScreen.level);
    assertEquals(37, GameScreen.terrainBase);
  }
}
