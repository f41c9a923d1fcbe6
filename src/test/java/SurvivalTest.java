import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Survival (raceType 2): SINGLEPLAYER > SURVIVAL > DESERT, the endless random track past the first
 * checkpoint on auto gas, score from the +200/+500/+1000 items and jumps, then every life lost by
 * leaning back (LEFT) until the car flips, the score on the name entry and in the survival table.
 */
public class SurvivalTest {
	private static int intOf(String path) throws Exception {
		return ((Integer) GameDriver.get(path)).intValue();
	}

	@Test
	public void endlessRunScoresThenLastLifeEndsInTheSurvivalTable() throws Exception {
		GameDriver.startToMenu();
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitState(560, 3000);
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitState(590, 3000);
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitState(1000, 15000);
		// raceType 2 is survival.
		assertEquals(2, ((Byte) GameDriver.get("raceType")).intValue());
		assertEquals(1, intOf("placeIndex"));
		Thread.sleep(1000);
		// DESERT (placeIndex 1) picks tile sheet 74 + 1 = 75: sand dirt, no countryside dirt.
		int[] rgb = GameDriver.paint();
		// Over 1000 sand pixels and no countryside dirt show that sheet 75 was loaded.
		assertTrue(GameDriver.count(rgb, 0xD2B48C, 0, 0, 176, 150) > 1000);
		assertEquals(0, GameDriver.count(rgb, 0x8B5A2B, 0, 0, 176, 150));

		// The first checkpoint loads another section and the run goes on; by then the three score
		// items of the first section (1700 points) have been taken.
		assertTrue(GameDriver.waitFor("map.retryCount", 1, 60000));
		assertEquals(1000, GameDriver.state());
		assertTrue("score " + intOf("score"), intOf("score") >= 1700);

		// Each crash costs a life and the run restarts at the checkpoint; the crash with none left ends it.
		for (int i = 0; i < 8 && GameDriver.state() == 1000; i++) {
			GameDriver.hold(GameDriver.LEFT);
			assertTrue(GameDriver.waitFor("map.transition", Boolean.TRUE, 20000));
			GameDriver.release(GameDriver.LEFT);
			// Read during the crash transition, before any life is deducted.
			int lives = ((int[]) GameDriver.get("carLives"))[0];
			long end = System.currentTimeMillis() + 10000;
			// Waits until the transition ends or the game leaves the race.
			while (GameDriver.state() == 1000 && Boolean.TRUE.equals(GameDriver.get("map.transition")) && System.currentTimeMillis() < end)
				Thread.sleep(20);
			// Only a crash with no lives left may end the run.
			if (GameDriver.state() == 1000)
				assertEquals(lives - 1, ((int[]) GameDriver.get("carLives"))[0]);
			else
				assertEquals(0, lives);
		}
		GameDriver.waitState(1200, 5000);
		int score = intOf("score");
		GameDriver.enterName();
		GameDriver.waitState(1100, 5000);
		// Survival keeps one table, charSpacing + paddingTop = 12, five rows each.
		assertEquals("A", ((String[]) GameDriver.get("scoreNames"))[60]);
		assertEquals(score, ((long[]) GameDriver.get("scoreTimes"))[60]);
	}
}
