import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 4: in a two-player RACE each crash (cheat '*' '1') costs the active car a life and restarts
 * its section; a car with no life left is out and skipped; when every car is out the game ends.
 */
public class MultiCrashTest {
	private static int[] lives() throws Exception {
		// The copy keeps a snapshot; later crashes change the game's array, not this one.
		return ((int[]) GameDriver.get("carLives")).clone();
	}

	/** Crashes the active car and waits until it is back on the track or the turn has moved on. */
	private static void crash() throws Exception {
		// 42 is the key code of '*'.
		GameDriver.press(42);
		GameDriver.press('1');
		// A crash counts only once the section transition has begun within 2 s.
		assertTrue(GameDriver.waitFor("map.transition", true, 2000));
		long end = System.currentTimeMillis() + 6000;
		// The wait ends early when the state leaves 1000, as it does on the crash that ends the
		// game.
		while (Boolean.TRUE.equals(GameDriver.get("map.transition")) && GameDriver.state() == 1000 && System.currentTimeMillis() < end)
			Thread.sleep(20);
		Thread.sleep(200);
	}

	private static int whiteInTimerRow(int row) throws Exception {
		int[] rgb = GameDriver.paint();
		int h = (Integer) GameDriver.get("heartHeight");
		// A player's timer row spans x 24..84 and is heartHeight tall from y 2. Row 1 starts at 2
		// + heartHeight.
		return GameDriver.count(rgb, 0xFFFFFF, 24, 2 + row * h, 60, h);
	}

	@Test
	public void crashesCostLivesAndCarsWithoutLivesAreSkipped() throws Exception {
		GameDriver.startToMenu("Enable-Cheat: ON");
		GameDriver.startMultiRace();
		// Crashes are only checked once the countdown is over.
		assertTrue(GameDriver.waitFor("countdownActive", false, 8000));

		// Player 1 crashes: a life less, the same section again from its checkpoint.
		assertArrayEquals(new int[] {2, 2}, lives());
		crash();
		// Lives run 2, 1, 0. A car with 0 still drives, and only -1 means out.
		assertArrayEquals(new int[] {1, 2}, lives());
		assertEquals(0, GameDriver.get("activeSlot"));
		// A crash restarts the same section: currentSection stays 0.
		assertEquals(0, GameDriver.get("map.currentSection"));
		assertEquals(1, GameDriver.lifeIcons());
		crash();
		assertArrayEquals(new int[] {0, 2}, lives());
		assertEquals(0, GameDriver.get("activeSlot"));

		// With no life left the next crash puts player 1 out; player 2 takes the section.
		crash();
		assertArrayEquals(new int[] {-1, 2}, lives());
		// The next car waits, frozen, for OK before its turn.
		assertTrue(GameDriver.waitFor("frozen", true, 4000));
		assertEquals(1, GameDriver.get("activeSlot"));
		assertEquals(0, GameDriver.get("map.currentSection"));
		assertEquals(2, GameDriver.lifeIcons());
		// Only player 2's clock is shown.
		assertEquals(0, whiteInTimerRow(0));
		// Over 50 white pixels means a clock is drawn in that row; none in player 1's row.
		assertTrue(whiteInTimerRow(1) > 50);

		// Player 2 reaches the checkpoint; player 1 is skipped, so player 2 starts the next section.
		GameDriver.press(GameDriver.FIRE);
		// crashing turns true on reaching the checkpoint; driving the section may take up to 45 s.
		assertTrue(GameDriver.waitFor("crashing", true, 45000));
		assertTrue(GameDriver.waitFor("frozen", true, 4000));
		assertEquals(1, GameDriver.get("activeSlot"));
		assertEquals(1, GameDriver.get("map.currentSection"));
		assertEquals(1, GameDriver.get("map.retryCount"));
		assertEquals(-1, lives()[0]);

		// Player 2 crashes until out: every car is out and the race ends, lost.
		GameDriver.press(GameDriver.FIRE);
		assertTrue(GameDriver.waitFor("countdownActive", false, 8000));
		// With 2 lives, three crashes put player 2 out. The bound of 5 stops the loop if the race
		// never ends.
		for (int i = 0; i < 5 && GameDriver.state() == 1000; i++) {
			int before = lives()[1];
			crash();
			// After the last crash the state may already have left 1000, so lives and slot are
			// checked only while racing.
			if (GameDriver.state() == 1000) {
				assertEquals(before - 1, lives()[1]);
				assertEquals(1, GameDriver.get("activeSlot"));
			}
		}
		GameDriver.waitState(1100, 3000);
		assertArrayEquals(new int[] {-1, -1}, lives());
		// lastResult 0 is a lost race.
		assertEquals((byte) 0, GameDriver.get("lastResult"));
		// The result panel rises into view and offers RESTART / MAIN MENU.
		int h = (Integer) GameDriver.get("map.viewHeight");
		// The panel has fully risen when cameraY reaches -viewHeight.
		assertTrue(GameDriver.waitFor("map.cameraY", -h, 10000));
		// No other track is open yet, so CHANGE LEVEL is left out.
		assertArrayEquals(new int[] {21, 24}, (int[]) GameDriver.get("menuLines"));
		Thread.sleep(300);
		// Over 2000 panel-coloured pixels show the result panel is on screen.
		assertTrue(GameDriver.count(GameDriver.paint(), 0x4e1807, 0, 0, 176, 190) > 2000);
	}
}
