import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 5: a whole two-player RACE on track 0 (each turn started with OK). After the last section
 * the fastest player wins; both times are entered one player after another on 1200 into track 0's
 * table; the result screen offers RESTART / NEXT LEVEL / CHANGE LEVEL / MAIN MENU.
 */
public class MultiEndTest {
	@Test
	public void fastestPlayerWinsAndBothTimesAreEntered() throws Exception {
		GameDriver.startToMenu();
		GameDriver.startMultiRace();
		// The whole race is allowed 240 s. OK is pressed whenever a turn waits frozen, so every
		// turn starts.
		long end = System.currentTimeMillis() + 240000;
		while (GameDriver.state() == 1000 && System.currentTimeMillis() < end) {
			if (Boolean.TRUE.equals(GameDriver.get("frozen")))
				GameDriver.press(GameDriver.FIRE);
			Thread.sleep(100);
		}
		// The loop ends as soon as the state leaves 1000, so 1200 should already be showing.
		GameDriver.waitState(1200, 1000);

		long[] t = (long[]) GameDriver.get("slotTimes");
		// On equal times player 1 counts as the faster.
		int fast = t[0] <= t[1] ? 0 : 1, slow = 1 - fast;
		// selectedIndex is the 1-based number of the player now entering a name.
		assertEquals(fast + 1, GameDriver.get("selectedIndex"));
		assertEquals(2, GameDriver.get("finishedCount"));
		assertArrayEquals(new int[] {fast, slow}, (int[]) GameDriver.get("sortedSlots"));
		// The prompt is label 184 with the player number and label 186; the second player's prompt
		// uses label 187.
		assertEquals(GameDriver.format(184, Integer.toString(fast + 1), GameDriver.label(186)), GameDriver.get("itemName"));

		// Names are typed once the result panel has risen: 2 gives A for the winner, 3 gives D.
		int h = (Integer) GameDriver.get("map.viewHeight");
		assertTrue(GameDriver.waitFor("map.cameraY", -h, 10000));
		GameDriver.press('2');
		GameDriver.press(GameDriver.SOFT_LEFT);
		GameDriver.waitState(1200, 1000);
		// sortedIndex 1: the second of the sorted players is now entering.
		assertEquals(1, GameDriver.get("sortedIndex"));
		assertEquals(GameDriver.format(184, Integer.toString(slow + 1), GameDriver.label(187)), GameDriver.get("itemName"));
		GameDriver.press('3');
		GameDriver.press(GameDriver.SOFT_LEFT);
		// After the second name the result screen 1100 follows.
		GameDriver.waitState(1100, 1000);

		// Track 0's table (entries 0..4) holds both, fastest first.
		long[] scores = (long[]) GameDriver.get("scoreTimes");
		String[] names = (String[]) GameDriver.get("scoreNames");
		assertEquals(t[fast], scores[0]);
		assertEquals("A", names[0]);
		assertEquals(t[slow], scores[1]);
		assertEquals("D", names[1]);
		// Only two entries were made, so the third slot of the table stays 0.
		assertEquals(0L, scores[2]);

		// Result: Player n won, with the winner's time; track 1 is now open.
		assertEquals(GameDriver.format(185, Integer.toString(fast + 1)), GameDriver.get("itemName"));
		// Winning track 0 opens track 1: maxLevel 1.
		assertEquals(1, GameDriver.get("maxLevel"));
		// With track 1 open, CHANGE LEVEL (22) is offered as the third of four items.
		assertArrayEquals(new int[] {21, 23, 22, 24}, (int[]) GameDriver.get("menuLines"));
		Thread.sleep(300);
		assertTrue(GameDriver.count(GameDriver.paint(), 0x4e1807, 0, 0, 176, 190) > 2000);
		// CHANGE LEVEL goes back to the track list.
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.DOWN);
		// Two DOWNs reach CHANGE LEVEL; FIRE picks it.
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitState(580, 3000);
		// The track list is the multiplayer RACE one, raceType 3.
		assertEquals((byte) 3, GameDriver.get("raceType"));
	}
}
