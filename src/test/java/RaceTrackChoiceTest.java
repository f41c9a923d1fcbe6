import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1: track choice 580 shows nine tracks, locked ones do not start, an open one loads (900) into the race (1000). */
public class RaceTrackChoiceTest {
	@Test
	public void lockedTracksDoNotStartAndAnOpenTrackLoadsTheRace() throws Exception {
		GameDriver.startToMenu();
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitState(560, 5000);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitState(580, 5000);
		// Nine lines, one per track.
		assertEquals(9, ((int[]) GameDriver.get("menuLines")).length);
		// With maxLevel 0 only track 0 is open, so tracks 1 to 8 are all locked.
		assertEquals(0, GameDriver.get("maxLevel"));
		assertEquals(GameDriver.label(71), GameDriver.get("leftHint"));
		int[] open = GameDriver.paintAll();

		// Every track above the first is locked: LOCKED replaces SELECT TRACK, the SELECT soft key goes
		// and neither FIRE nor the left soft key starts it.
		for (int i = 1; i < 9; i++) {
			GameDriver.press(GameDriver.DOWN);
			assertEquals(i, GameDriver.get("highlightIndex"));
			assertNull(GameDriver.get("leftHint"));
		}
		int[] locked = GameDriver.paintAll();
		// The soft-key bar is the green ground strip; the SELECT label is the only other colour there.
		assertTrue(600 - GameDriver.count(open, 0x6b8e23, 0, 198, 60, 10) > 10);
		assertEquals(600, GameDriver.count(locked, 0x6b8e23, 0, 198, 60, 10));
		// White text in the title area changes when LOCKED replaces SELECT TRACK.
		assertNotEquals(GameDriver.count(open, 0xffffff, 16, 69, 144, 32), GameDriver.count(locked, 0xffffff, 16, 69, 144, 32));
		GameDriver.press(GameDriver.FIRE);
		GameDriver.press(GameDriver.SOFT_LEFT);
		// Gives a wrongly started load time to switch state before the check.
		Thread.sleep(300);
		assertEquals(580, GameDriver.state());

		while (((Integer) GameDriver.get("highlightIndex")).intValue() > 0)
			GameDriver.press(GameDriver.UP);
		assertEquals(GameDriver.label(71), GameDriver.get("leftHint"));
		// OK on the open track: the loading screen fills its red progress bar, then the race starts.
		GameDriver.hold(GameDriver.FIRE);
		int firstRed = -1, maxRed = -1;
		long end = System.currentTimeMillis() + 15000;
		while (GameDriver.state() != 1000 && System.currentTimeMillis() < end) {
			if (GameDriver.state() == 900) {
				int[] rgb = GameDriver.paint();
				// Checked again after painting so a frame drawn once the race began is not counted
				// as loading.
				if (GameDriver.state() == 900) {
					int red = GameDriver.count(rgb, 0xff0000, 0, 0, 176, 208);
					if (firstRed < 0)
						firstRed = red;
					maxRed = Math.max(maxRed, red);
				}
			}
			Thread.sleep(5);
		}
		GameDriver.release(GameDriver.FIRE);
		assertEquals(1000, GameDriver.state());
		assertTrue("progress bar seen", firstRed >= 0);
		// Growth needs at least two loading frames sampled with different red counts.
		assertTrue("progress bar grows: " + firstRed + " -> " + maxRed, maxRed > firstRed);
		assertEquals(0, GameDriver.get("currentLevel"));
		assertEquals((byte) 0, GameDriver.get("raceType"));
		assertNotNull(GameDriver.get("map"));
		// The first track has three sections.
		assertEquals(3, GameDriver.get("map.sectionCount"));
		assertEquals(Boolean.TRUE, GameDriver.get("countdownActive"));
	}
}
