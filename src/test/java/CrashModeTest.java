import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Crash mode (raceType 5): SINGLEPLAYER > CRASH MODE > OIL RUSH, the camera fly-over to the JUMP HERE
 * flag and the CRASH HERE target (FIRE skips the rest), one jump on auto gas that crashes on the
 * floor near the target, the score from length, height and precision, and the name in that level's table.
 */
public class CrashModeTest {
	private static int intOf(String path) throws Exception {
		return ((Integer) GameDriver.get(path)).intValue();
	}

	@Test
	public void flyOverThenOneJumpScoredByPrecisionIntoTheLevelTable() throws Exception {
		GameDriver.startToMenu();
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitState(560, 3000);
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitState(580, 3000);
		// Crash mode's menu shows exactly these three lines.
		assertArrayEquals(new int[] {87, 88, 89}, (int[]) GameDriver.get("menuLines"));
		// The second entry is taken, as placeIndex 1 below confirms.
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitState(1000, 15000);
		assertEquals(5, ((Byte) GameDriver.get("raceType")).intValue());
		assertEquals(1, intOf("placeIndex"));
		assertEquals(Boolean.TRUE, GameDriver.get("replaying"));

		// Phase 1 waits at the lip with the start flag (image 99, green), phase 3 at the target (100, magenta).
		// The tip's text is drawn over the top of the flag: the flag is counted in the rows clear of it.
		assertTrue(GameDriver.waitFor("replayPhase", 1, 20000));
		assertTrue(GameDriver.countClearOfTip(GameDriver.paint(), 0x228B22, 0, 150) > 200);
		assertTrue(GameDriver.waitFor("replayPhase", 3, 20000));
		assertTrue(GameDriver.count(GameDriver.paint(), 0xFF00FF, 0, 0, 176, 150) > 400);
		GameDriver.press(GameDriver.FIRE);
		assertTrue(GameDriver.waitFor("replaying", Boolean.FALSE, 10000));

		// Auto gas: the car jumps from the lip and crashes on the floor (type 1) before any finish.
		int span = intOf("endLeft") - intOf("startLeft");
		GameDriver.waitState(1200, 30000);
		int distance = intOf("distance"), height = intOf("height"), accuracy = intOf("accuracy");
		int score = intOf("score");
		// The distance is in yards at 8 px each and must land within a quarter of the span.
		assertTrue("landed " + distance + " yd for a span of " + span + " px", Math.abs(distance * 8 - span) < span / 4);
		assertTrue(accuracy > 0 && height > 0);
		// Precedence is * then >>. Accuracy becomes a 16.16 fraction. Example: distance 50, height
		// 3, accuracy 80 gives 800 * 52428 >> 16 = 639.
		assertEquals((distance * 10 + height * 100) * ((accuracy << 16) / 100) >> 16, score);

		GameDriver.enterName();
		GameDriver.waitState(1100, 5000);
		// The result screen lists JUMP LENGTH, JUMP HEIGHT, JUMP PRECISION and POINTS in the shown language.
		String[] rows = (String[]) GameDriver.get("optionTexts");
		assertEquals(GameDriver.label(113) + distance + GameDriver.label(131), rows[1]);
		assertTrue(GameDriver.label(113).length() > 0 && GameDriver.label(114).length() > 0 && GameDriver.label(115).length() > 0);
		assertTrue(GameDriver.count(GameDriver.paint(), 0xc6682a, 0, 16, 176, 70) > 150);
		// OIL RUSH keeps its scores in table charSpacing + 1 = 10, five rows each.
		assertEquals("A", ((String[]) GameDriver.get("scoreNames"))[50]);
		assertEquals(score, ((long[]) GameDriver.get("scoreTimes"))[50]);
	}
}
