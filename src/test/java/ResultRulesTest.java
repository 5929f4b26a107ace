/*
 * Calls computeResults and updatePlay directly on runner states set by hand. rankScores holds
 * points in blocks of seven, one per runner: block 0 for the first race's points and block 3 (from
 * index 21) for cup totals. newCup clears all four blocks and resets mode, difficulty and stage
 * before every test. lastRaceOfSilverCup puts the game straight into the Silver Cup's last race,
 * so one updatePlay call ends it.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Places, points and cup totals, checked while the game waits at its sound question. */
public class ResultRulesTest
{
  @BeforeClass
  public static void start()
  {
    Phone.start();
    GameScreen.loadStrings(3);
  }

  @Before
  public void newCup()
  {
    GameScreen.initRunners();
    for (int i = 0; i < 28; i++)
      GameScreen.rankScores[i] = 0;
    GameScreen.endlessMode = 0;
    GameScreen.difficulty = 0;
    GameScreen.stage = 0;
  }

  @Test
  public void computeResultsPlacesUnfinishedRunnersByDistanceAndRanksTotals()
  {
    int[] state = GameScreen.runnerState;
    GameScreen.difficulty = 1;
    state[98 + 3] = 1;
    state[98 + 0] = 2;
    // Runners 3 and 0 finished first and second. The rest have not finished and are ranked by x
    // (9000, 8000, 7000, 5000, 100), which gives runners 2, 5, 4, 1, 6.
    int[] x = {0, 5000, 9000, 0, 7000, 8000, 100};
    for (int i = 0; i < 7; i++)
      state[35 + i] = x[i];
    GameScreen.computeResults();
    assertArrayEquals(new int[] {3, 0, 2, 5, 4, 1, 6}, GameScreen.rankAsc);
    // At difficulty 1, first place earns 12, second 10 and last 0.
    assertEquals(10, GameScreen.rankScores[0]);
    assertEquals(12, GameScreen.rankScores[3]);
    assertEquals(0, GameScreen.rankScores[6]);
    assertEquals(3, GameScreen.leaderIdx);

    // Second race: equal totals rank the lower runner first.
    GameScreen.stage = 1;
    int[] places = {1, 4, 3, 2, 6, 5, 7};
    for (int i = 0; i < 7; i++)
      state[98 + i] = places[i];
    // Runner 0 wins for 12 more and runner 3 comes second for 10 more, so both totals are 22. The
    // tie is ordered by runner index, so rankOrder starts 0, 3 and runner 3's rankValues entry is
    // 2.
    GameScreen.computeResults();
    assertEquals(22, GameScreen.rankScores[21]);
    assertEquals(22, GameScreen.rankScores[21 + 3]);
    assertArrayEquals(new int[] {0, 3, 2, 5, 1, 4, 6}, GameScreen.rankOrder);
    assertEquals(2, GameScreen.rankValues[21 + 3]);
    assertEquals(0, GameScreen.leaderIdx);
  }

  @Test
  public void aWonCupOpensTheNextAndKeepsTheBestTotal()
  {
    // options[5] at 0 marks the Silver Cup as not yet won. options[8] at 30 is a best total above
    // what this cup will reach.
    GameScreen.options[5] = 0;
    GameScreen.options[8] = 30;
    assertEquals(6, lastRaceOfSilverCup(1));
    assertEquals("You won the Silver Cup with 6 points! The Gold Cup is open.", Phone.message());
    assertEquals(1, GameScreen.options[5]);
    assertEquals(2, GameScreen.options[12]);
    assertEquals(30, GameScreen.options[8]);
    // Item 25's flag drops to 0, so the Gold Cup can be picked.
    assertEquals(0, GameScreen.menuItems[25 * 3 + 1]);

    newCup();
    assertEquals(6, lastRaceOfSilverCup(1));
    assertEquals("You won the Silver Cup again with 6 points!", Phone.message());

    // Lost on points: nothing opens, the best total still rises.
    newCup();
    GameScreen.options[5] = 0;
    GameScreen.options[8] = 0;
    // Runner 1's 20 first-race points beat the player's 6, so the cup is lost. options[8] still
    // rises from 0 to 6, while options[5] stays 0.
    GameScreen.rankScores[1] = 20;
    assertEquals(6, lastRaceOfSilverCup(1));
    assertEquals("You won the race; the cup ends 2nd with 6 points.", Phone.message());
    assertEquals(0, GameScreen.options[5]);
    assertEquals(6, GameScreen.options[8]);
  }

  /** Runs the Silver Cup's last race to the player's finish in the given place; returns its total. */
  private static int lastRaceOfSilverCup(int place)
  {
    GameScreen.stageIdx = 1;
    GameScreen.stage = 2;
    GameScreen.terrain = GameScreen.terrainBanks[5];
    GameScreen.route = GameScreen.routeBanks[5];
    GameScreen.gameState = 3;
    GameScreen.lastState = 3;
    GameScreen.stateHold = false;
    GameScreen.leaveRace = false;
    // baseTime is set 10000 before gameTime, so the race has ten seconds behind it when updatePlay
    // runs.
    GameScreen.baseTime = GameScreen.gameTime - 10000;
    for (int i = 1; i < 7; i++)
      GameScreen.runnerState[35 + i] = 2000 + 100 * i;
    GameScreen.runnerState[98] = place;
    // With the player's place already set, one updatePlay call ends the race and moves to state 4.
    GameScreen.updatePlay();
    assertEquals(4, GameScreen.gameState);
    GameScreen.stateHold = false;
    // Clears the hold and message flags the finish set, so the next call can run updatePlay again.
    GameScreen.dialogActive = false;
    return GameScreen.rankScores[21];
  }
}
