/*
 * Starts a single-player race without the cheat line, presses '*' followed by each cheat key, and
 * checks that no power-up, extra life, score, unlock, cheat mode, crash or added clock time
 * resulted.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 7: without Enable-Cheat in the JAD, '*' and a key do nothing. */
public class RaceCheatOffTest {
	@Test
	public void noCheatsWithoutTheJadLine() throws Exception {
		GameDriver.startToMenu();
		GameDriver.startRace();
		assertTrue(GameDriver.waitFor("countdownActive", Boolean.FALSE, 6000));
		// Before the first item on the track (x 440).
		int[] keys = {'2', '7', '8', '9', '#', '0', '1'};
		for (int key : keys) {
			GameDriver.press('*');
			GameDriver.press(key);
		}
		assertEquals("[false, false, false, false, false, false]", java.util.Arrays.toString((boolean[]) GameDriver.get("lockedButtons")));
		assertEquals(2, ((int[]) GameDriver.get("carLives"))[0]);
		assertEquals(0, GameDriver.get("score"));
		assertEquals(0, GameDriver.get("maxLevel"));
		assertEquals(Boolean.FALSE, GameDriver.get("cheatMode"));
		assertEquals(Boolean.FALSE, GameDriver.get("map.transition"));
		// The '#' key would add ten minutes, so a clock still under 60000 ms shows it was ignored.
		assertTrue(((Long) GameDriver.get("gameTime")).longValue() < 60000);
		assertTrue(((Long) GameDriver.get("meter.position.fixedX")).longValue() < (440L << 16));
	}
}
