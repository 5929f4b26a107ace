/*
 * Places the player's runner by hand near the track edge and in mud during a live race, then
 * watches the next frames. A slow approach is stopped at the edge, a fast one falls and is set
 * back, and mud limits the x speed.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Edges and mud in a running Bronze Cup race (track 1: edge from row 13, mud at columns 94-96, rows 5-7). */
public class MotionRulesTest
{
  static final int EDGE_Y = 13 * 256;

  @BeforeClass
  public static void start()
  {
    Phone.startToMenu();
    Phone.startBronzeRace();
  }

  @Test
  public void aSlowRunnerBouncesOffTheEdgeAndAFastOneFallsAndComesBack()
  {
    final int[] state = GameScreen.runnerState;
    Phone.place(0, 70 * 256 + 128, EDGE_Y - 40, 0, 4000);
    Phone.sleep(400);
    // Slot 91 reads 5 during a fall; the slow runner never gets there.
    assertTrue(state[91] != 5);
    assertEquals(0, state[28]);
    // Held at EDGE_Y - 256 + 235 = 3307, 21 below where row 13 begins in these units.
    assertEquals(EDGE_Y - 256 + 235, state[42]);

    final int y = EDGE_Y - 40;
    Phone.place(0, 70 * 256 + 128, y, 0, 14000);
    Phone.waitFor("the fall", new Phone.Until()
    {
      public boolean done()
      {
        return state[91] == 5;
      }
    });
    Phone.waitFor("the way back", new Phone.Until()
    {
      public boolean done()
      {
        return state[91] != 5;
      }
    });
    // After the fall the runner is back at the y it was placed at, with no y speed.
    assertEquals(y, state[42]);
    assertEquals(0, state[28]);
  }

  @Test
  public void mudCapsTheSpeed()
  {
    int[] state = GameScreen.runnerState;
    Phone.place(0, 40 * 256, 6 * 256 + 128, 16000, 0);
    Phone.sleep(100);
    assertEquals(16000, state[21]);
    Phone.place(0, 94 * 256 + 8, 6 * 256 + 128, 16000, 0);
    Phone.sleep(100);
    // Column 94 is mud, so the same 16000 is cut to 4096; at column 40 it was kept.
    assertEquals(4096, state[21]);
  }
}
