/*
 * Runs the game in MicroEmulator's headless host and drives it from the JUnit thread. Keys go in
 * through GameScreen's keyPressed and keyReleased. Each helper then polls GameScreen's static
 * fields until the game thread has caught up. waitFor is the one wait loop; frames builds on it to
 * wait for whole game frames, and press, place and the menu helpers build on frames.
 */
import static org.junit.Assert.assertEquals;

import org.microemu.app.Headless;

/**
 * Test helper: starts AppMidlet in MicroEmulator's headless host with the phone's device profile,
 * presses the phone's keys through GameScreen, and waits for the game thread.
 */
public final class Phone
{
  /**
   * Key codes as keyPressed receives them; digits, * and # use their character codes.
   */
  public static final int LEFT_SOFT = -1, RIGHT_SOFT = -4, UP = -59, DOWN = -60, RIGHT = -62, FIRE = -26;
  public static final int STAR = 42, POUND = 35;

  /** A state the game is waited for. */
  public abstract static class Until
  {
    public abstract boolean done();
  }

  public static void start()
  {
    Headless.main(new String[] {"--appclassloader", "system", "--device", "phone/device.xml", "AppMidlet"});
    // The game runs on its own thread, so readiness is seen only through GameScreen's fields.
    waitFor("the sound question", new Until()
    {
      public boolean done()
      {
        return GameScreen.inTitle && GameScreen.dialogOpen;
      }
    });
    // The question is asked just before the game loop starts and clears the keys.
    frames(2);
  }

  /** Starts the game, answers No to the sound question and leaves the title for the main menu. */
  public static void startToMenu()
  {
    start();
    // RIGHT_SOFT answers the sound question No; 5 then leaves the title.
    press(RIGHT_SOFT);
    press(digit(5));
    waitFor("the main menu", new Until()
    {
      public boolean done()
      {
        return !GameScreen.inTitle && GameScreen.menuDepth == 0;
      }
    });
  }

  /** Backs out of menus and dialogs to the main menu's Play. */
  public static void toMainMenu()
  {
    // RIGHT_SOFT closes dialogs and backs out one menu level. The main menu wraps, so the UP loop
    // always reaches Play.
    while (GameScreen.dialogOpen || GameScreen.menuDepth > 0)
      press(RIGHT_SOFT);
    while (!"Play".equals(selected()))
      press(UP);
  }

  /** Moves down the current menu to the item with this label and picks it. */
  public static void choose(String label)
  {
    // At most ten DOWN presses; a label not reached fails the assertion instead of looping.
    for (int i = 0; i < 10 && !label.equals(selected()); i++)
      press(DOWN);
    assertEquals(label, selected());
    press(FIRE);
  }

  /** From the main menu: the Bronze Cup's first race, waited for until "Go!" has gone. */
  public static void startBronzeRace()
  {
    choose("Play");
    choose("Championship");
    // FIRE picks the cup screen's first selection, and 5 on the track screen starts the race.
    press(FIRE);
    waitForState(1);
    press(digit(5));
    waitFor("the race", new Until()
    {
      public boolean done()
      {
        // Both conditions are needed: the wait ends only once state 3 runs with no message shown.
        return GameScreen.gameState == 3 && !GameScreen.dialogActive;
      }
    });
  }

  public static void waitForState(final int state)
  {
    waitFor("game state " + state, new Until()
    {
      public boolean done()
      {
        return GameScreen.inGame && GameScreen.gameState == state;
      }
    });
  }

  /**
   * Lets the runners spread out for a second, then puts the player's runner just before the finish
   * line at full speed and waits for its finish.
   */
  public static void finishPlayer()
  {
    sleep(1000);
    // Keeps the player's current y and sets the x speed to 16384. The race then ends by itself in
    // state 4 with the blocking result message.
    place(0, 34400, GameScreen.runnerState[42], 16384, 0);
    waitFor("the result message", new Until()
    {
      public boolean done()
      {
        return GameScreen.gameState == 4 && GameScreen.dialogBlocking;
      }
    });
  }

  /** Holds the race for a moment and puts a runner at (x, y) with velocity (vx, vy). */
  public static void place(int runner, int x, int y, int vx, int vy)
  {
    // stateHold stops the race update. The two frames make sure the game thread has seen it before
    // the arrays are written, so no frame sees half a placement.
    GameScreen.stateHold = true;
    frames(2);
    int[] state = GameScreen.runnerState;
    // Slots 77 and 84 get the same x and y as 35 and 42, and slots 63 and 70 get the tile column
    // and row (x >> 8: 40 * 256 gives 40), so every copy of the position agrees.
    state[35 + runner] = state[77 + runner] = x;
    state[42 + runner] = state[84 + runner] = y;
    state[63 + runner] = x >> 8;
    state[70 + runner] = y >> 8;
    state[21 + runner] = vx;
    state[28 + runner] = vy;
    GameScreen.stateHold = false;
  }

  /** The message box's text, its lines joined by spaces. */
  public static String message()
  {
    StringBuffer text = new StringBuffer();
    for (int i = 0; i < GameScreen.lineCount; i++)
      text.append(i == 0 ? "" : " ").append(GameScreen.lineTexts[i]);
    return text.toString();
  }

  /** Closes the message shown after a race with 5. */
  public static void closeMessage()
  {
    while (GameScreen.dialogBlocking)
      press(digit(5));
  }

  public static int digit(int d)
  {
    // A digit's key code is its character code: digit(5) is 53.
    return '0' + d;
  }

  /** Presses and releases a key, each handled on the game thread before this returns. */
  public static void press(int code)
  {
    // Two frames after each edge let the game thread handle the press before the release is
    // queued.
    queue(code, true);
    frames(2);
    queue(code, false);
    frames(2);
  }

  public static void hold(int code, int ms)
  {
    // No frames are waited between the edges, so the key stays down for ms of wall time, however
    // many frames that takes.
    queue(code, true);
    sleep(ms);
    queue(code, false);
    frames(2);
  }

  /** Queues a key event from this thread, as the phone's key thread does. */
  private static void queue(int code, boolean down)
  {
    if (down)
      GameScreen.instance.keyPressed(code);
    else
      GameScreen.instance.keyReleased(code);
  }

  /**
   * Waits until the game thread has taken the queued keys and run the given number of frames; the
   * frame counter starts again from 0 when a race starts or ends.
   */
  public static void frames(int count)
  {
    // Example: from counter 10 and count 2, the wait ends at 12, or at once if a race start or end
    // has reset the counter below 10. keyCount must also be 0, so the queued keys have been taken.
    final int start = GameScreen.frameCounter;
    final int target = start + count;
    waitFor("the game thread", new Until()
    {
      public boolean done()
      {
        int frame = GameScreen.frameCounter;
        return GameScreen.keyCount == 0 && (frame >= target || frame < start);
      }
    });
  }

  public static void waitFor(String what, Until until)
  {
    // Polls every 5 ms and fails the test after 20 s, naming the state it waited for.
    long end = System.currentTimeMillis() + 20000;
    while (!until.done())
    {
      if (System.currentTimeMillis() > end)
        throw new AssertionError("timed out waiting for " + what);
      sleep(5);
    }
  }

  public static void sleep(int ms)
  {
    try
    {
      Thread.sleep(ms);
    }
    catch (InterruptedException e)
    {
    }
  }

  /** The label of the selected item of the current menu. */
  public static String selected()
  {
    // menuVisible maps the selection to an item index, and the item's third int is its label's
    // string index.
    return GameScreen.strings[GameScreen.menuItems[GameScreen.menuVisible[GameScreen.menuSelect] * 3 + 2]];
  }
}
