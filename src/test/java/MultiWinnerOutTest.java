import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Fault: when the last car of a round went out in the last section, findMinSlot started from that
 * car and kept it unless a car still in was strictly faster, so a car out of the race could be
 * named the winner (with its unfinished time). Player 1 finishes a two-player RACE; player 2
 * crashes out (cheat '*' '1') on the last section.
 */
public class MultiWinnerOutTest {
	@Test
	public void aCarOutOfTheRaceDoesNotWin() throws Exception {
		GameDriver.startToMenu("Enable-Cheat: ON");
		GameDriver.startMultiRace();
		// A four-minute cap, so a race that never ends fails the checks below instead of hanging
		// the run.
		long end = System.currentTimeMillis() + 240000;
		while (GameDriver.state() == 1000 && System.currentTimeMillis() < end) {
			if (Boolean.TRUE.equals(GameDriver.get("frozen")))
				GameDriver.press(GameDriver.FIRE);
			else if ((Integer) GameDriver.get("map.retryCount") == 2 && (Integer) GameDriver.get("activeSlot") == 1
					&& !(Boolean) GameDriver.get("countdownActive") && !(Boolean) GameDriver.get("map.transition")) {
				GameDriver.press(42);
				GameDriver.press('1');
			}
			Thread.sleep(100);
		}
		GameDriver.waitState(1200, 1000);
		// -1 marks player 2 as out of the race, not just out of lives.
		assertEquals(-1, ((int[]) GameDriver.get("carLives"))[1]);
		long[] t = (long[]) GameDriver.get("slotTimes");
		// Player 2 stopped short of the finish with less time on its clock than player 1.
		assertTrue(t[1] < t[0]);
		assertEquals(1, GameDriver.get("selectedIndex"));
		// Only slot 0 is ranked, even though the out car shows the smaller time.
		assertArrayEquals(new int[] {0}, (int[]) GameDriver.get("sortedSlots"));

		int h = (Integer) GameDriver.get("map.viewHeight");
		assertTrue(GameDriver.waitFor("map.cameraY", -h, 10000));
		GameDriver.press('2');
		GameDriver.press(GameDriver.SOFT_LEFT);
		GameDriver.waitState(1100, 1000);
		// The table entry is named for player 1 and keeps player 1's time.
		assertEquals(GameDriver.format(185, "1"), GameDriver.get("itemName"));
		assertEquals(t[0], ((long[]) GameDriver.get("scoreTimes"))[0]);
	}
}
