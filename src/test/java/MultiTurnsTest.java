import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 2: a two-player RACE on track 0. Player 1 drives the first section to the next checkpoint,
 * which shows PLAYER 1 CHECKPOINT 1/3 COMPLETED and after 2 s hands the same section to player 2,
 * frozen with PLAYER 2 / PRESS OK/5 TO START in a blue car; OK starts the countdown and player 2's
 * own clock; when player 2 has driven it, player 1 starts the next section on its own clock.
 */
public class MultiTurnsTest {
	/**
	 * These are player 1's car, player 2's car and the countdown plate.
	 */
	static final int RED = 0xD01010, BLUE = 0x1040E0, PLATE = 0x4B0082;

	static long time() throws Exception {
		return (Long) GameDriver.get("gameTime");
	}

	static long[] times() throws Exception {
		return ((long[]) GameDriver.get("slotTimes")).clone();
	}

	/**
	 * Whether the map view below the player rows of the HUD comes to show least..most pixels of a
	 * colour within 2 s: the game thread moves the camera after it sets the flag a test waits on.
	 * While a tip is shown, least is counted only in the rows that its text does not reach (the
	 * countdown plate has the tip's yellow inside, so not otherwise); most counts in every row.
	 */
	static boolean inView(int colour, int least, int most) throws Exception {
		int bottom = (Integer) GameDriver.get("bottomBarY");
		long end = System.currentTimeMillis() + 2000;
		while (true) {
			int[] rgb = GameDriver.paint();
			// Counting starts at y 26, below the HUD's player rows, and ends at the bottom bar.
			int all = GameDriver.count(rgb, colour, 0, 26, 176, bottom - 26);
			int clear = GameDriver.get("tipText") == null ? all : GameDriver.countClearOfTip(rgb, colour, 26, bottom - 26);
			// least is a lower bound and most an upper one, so least 0 with most 0 means the
			// colour is absent.
			if (clear >= least && all <= most)
				return true;
			if (System.currentTimeMillis() > end)
				return false;
			Thread.sleep(20);
		}
	}

	@Test
	public void playersTakeTurnsOnTheirOwnClocks() throws Exception {
		GameDriver.startToMenu();
		GameDriver.startMultiRace();

		// Player 1, red car, countdown.
		assertEquals(0, GameDriver.get("activeSlot"));
		assertEquals(3, GameDriver.get("map.sectionCount"));
		// Over 200 red pixels: player 1's car is in view.
		assertTrue(inView(RED, 201, 176 * 208));
		assertTrue(GameDriver.waitFor("countdownActive", false, 8000));

		// Checkpoint: the clock stands while the message shows, then the section goes to player 2.
		assertTrue(GameDriver.waitFor("crashing", true, 45000));
		assertEquals(0, GameDriver.get("activeSlot"));
		assertEquals(1, GameDriver.get("map.currentSection"));
		// Label 142 takes the player, the checkpoint number and the section count: 1, 1, 3.
		assertEquals(GameDriver.format(142, "1", "1", "3"), GameDriver.get("tipText"));
		// The shown text names the player and the checkpoint count.
		assertTrue(((String) GameDriver.get("tipText")).indexOf("1/3") > 0);
		long t1 = time();
		Thread.sleep(1000);
		// The clock stands while the message shows.
		assertEquals(t1, time());
		assertTrue(GameDriver.waitFor("frozen", true, 4000));

		// Player 2: frozen on the same section, own clock at 0, player 1's time kept.
		assertEquals(1, GameDriver.get("activeSlot"));
		assertEquals(0, GameDriver.get("map.currentSection"));
		assertEquals(0, GameDriver.get("map.retryCount"));
		assertEquals(GameDriver.format(141, "2"), GameDriver.get("tipText"));
		assertTrue(((String) GameDriver.get("tipText")).indexOf('2') >= 0);
		// Player 1's time is kept in slotTimes[0] while player 2 drives.
		assertEquals(t1, times()[0]);
		assertEquals(0L, time());
		// The text covers the top of the car, on some machines more of it than here: 14 pixels, one
		// row of the car between its wheels, must show below the text.
		assertTrue(inView(BLUE, 14, 176 * 208));
		// Player 1's car and the countdown plate are not in view before OK.
		assertTrue(inView(RED, 0, 0));
		assertTrue(inView(PLATE, 0, 0));
		assertEquals(2, GameDriver.lifeIcons());
		Thread.sleep(1000);
		// While frozen, player 2's clock stays at 0.
		assertEquals(0L, time());
		assertTrue((Boolean) GameDriver.get("frozen"));

		// OK starts the countdown, then player 2's clock runs while player 1's stays.
		GameDriver.press(GameDriver.FIRE);
		// FIRE takes effect at once: no wait is needed before these checks.
		assertFalse((Boolean) GameDriver.get("frozen"));
		assertTrue((Boolean) GameDriver.get("countdownActive"));
		// Over 300 plate pixels show the countdown plate.
		assertTrue(inView(PLATE, 301, 176 * 208));
		assertTrue(GameDriver.waitFor("countdownActive", false, 8000));
		Thread.sleep(1000);
		// Player 2's clock has run for at least 500 ms of the 1 s after the countdown.
		assertTrue(time() > 500);
		assertEquals(t1, times()[0]);
		// Both players' timers are drawn, one row each, right of the player strip.
		int[] rgb = GameDriver.paint();
		int row = (Integer) GameDriver.get("heartHeight");
		// Each row spans x 24..84 and is heartHeight tall; over 50 white pixels means a timer is
		// drawn there.
		assertTrue(GameDriver.count(rgb, 0xFFFFFF, 24, 2, 60, row) > 50);
		assertTrue(GameDriver.count(rgb, 0xFFFFFF, 24, 2 + row, 60, row) > 50);

		// Player 2's checkpoint: player 1 starts the next section, frozen, on its own clock.
		assertTrue(GameDriver.waitFor("crashing", true, 45000));
		assertEquals(1, GameDriver.get("activeSlot"));
		long t2 = time();
		assertTrue(GameDriver.waitFor("frozen", true, 4000));
		assertEquals(0, GameDriver.get("activeSlot"));
		assertEquals(1, GameDriver.get("map.currentSection"));
		assertEquals(1, GameDriver.get("map.retryCount"));
		assertEquals(GameDriver.format(141, "1"), GameDriver.get("tipText"));
		// gameTime goes back to player 1's saved time, t1, rather than to 0.
		assertEquals(t1, time());
		assertEquals(t2, times()[1]);
		// Player 1's red car is back in view and player 2's blue one is gone.
		assertTrue(inView(RED, 14, 176 * 208));
		assertTrue(inView(BLUE, 0, 0));
	}
}
