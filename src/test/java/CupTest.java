/*
 * Drives one Bronze Cup race through the phone's keys: the track screen (state 1), the ready
 * message (state 2), the running race (state 3) and the result. Runner positions are in 1/256 of a
 * tile. runnerState keeps each field for the seven runners in a block of seven, so state[21 + i]
 * is runner i's x speed and state[28 + i] its y speed.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class CupTest
{
  @Test
  public void bronzeCupRaceFromTrackScreenToFinish()
  {
    Phone.startToMenu();
    Phone.choose("Play");
    Phone.choose("Championship");
    Phone.press(Phone.FIRE);
    Phone.waitForState(1);
    assertEquals(0, GameScreen.level);
    assertEquals("Bronze Cup", GameScreen.strings[45 + GameScreen.stageIdx]);
    assertEquals("Meadow", GameScreen.strings[97 + GameScreen.level]);
    assertEquals(110, GameScreen.terrainBase);
    assertNotNull(GameScreen.images[110]);

    Phone.press(Phone.digit(5));
    assertEquals(2, GameScreen.gameState);
    assertEquals("Ready", Phone.message());
    Phone.waitForState(3);
    int[] state = GameScreen.runnerState;

    // Steering, away from the other runners.
    Phone.place(0, 40 * 256, 2048, 0, 0);
    // The key is held for 300 ms rather than pressed, so the speed builds over many frames before
    // it is read.
    Phone.hold(Phone.RIGHT, 300);
    int vx = state[21];
    assertTrue(vx > 0);
    Phone.hold(Phone.digit(7), 300);
    assertTrue(state[21] < vx);
    assertTrue(state[28] > 0);
    int vy = state[28];
    Phone.hold(Phone.digit(3), 300);
    assertTrue(state[28] < vy);

    Phone.sleep(500);
    // 1024 + 64 is four tiles and a quarter, so every computer runner must have left its start
    // column and still be moving right.
    for (int i = 1; i < 7; i++)
      assertTrue("runner " + i + " runs the route", state[35 + i] > 1024 + 64 && state[21 + i] > 0);

    // Two runners on the same spot are pushed apart until they no longer touch.
    Phone.place(1, 15000, 2048, 0, 0);
    Phone.place(2, 15000, 2048, 0, 0);
    Phone.waitFor("the bump", new Phone.Until()
    {
      public boolean done()
      {
        int[] s = GameScreen.runnerState;
        // A gap of 160 across or 96 down counts as no longer touching.
        return Math.abs(s[35 + 1] - s[35 + 2]) >= 160 || Math.abs(s[42 + 1] - s[42 + 2]) >= 96;
      }
    });

    Phone.finishPlayer();
    // Slot 98 is the player's place.
    assertEquals(1, state[98]);
    assertTrue(GameScreen.dialogBlocking);
    assertEquals("You won! Cup: 1st with 6 points.", Phone.message());
  }
}
