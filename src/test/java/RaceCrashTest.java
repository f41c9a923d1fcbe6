import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 4: touching a hazard, or turning the car over in the air so that it lands on its roof, plays
 * the crash animation and restarts the car at the last checkpoint with one life less; with no life
 * left the race ends in GAME OVER.
 */
public class RaceCrashTest {
	private static int lives() throws Exception {
		return ((int[]) GameDriver.get("carLives"))[0];
	}

	private static long x() throws Exception {
		// Positions are 16.16 fixed point; shifting by 16 gives whole pixels.
		return ((Long) GameDriver.get("meter.position.fixedX")).longValue() >> 16;
	}

	@Test
	public void crashesCostLivesUntilGameOver() throws Exception {
		GameDriver.startToMenu();
		GameDriver.startRace();
		int checkpointX = ((Integer) GameDriver.get("map.checkpointX")).intValue();
		// No loop condition: it ends only at the break, when a crash happens with no life left.
		for (int crash = 1;; crash++) {
			assertTrue(GameDriver.waitFor("countdownActive", Boolean.FALSE, 6000));
			// Each round starts once the restart after the last crash has settled.
			assertTrue(GameDriver.waitFor("finishing", Boolean.FALSE, 6000));
			if (crash == 1) {
				// Over the ramp, past the hazard strip behind its lip (x 1576-1639), then back onto it
				// (an EXTRA LIFE at x 1800 may be taken on the way).
				long end = System.currentTimeMillis() + 30000;
				while (x() < 1700 && System.currentTimeMillis() < end)
					Thread.sleep(20);
				// FIRE brakes and then reverses, rolling the car back onto the hazard strip.
				GameDriver.hold(GameDriver.FIRE);
				assertTrue(GameDriver.waitFor("map.transition", Boolean.TRUE, 15000));
				GameDriver.release(GameDriver.FIRE);
				assertEquals(1, GameDriver.get("meter.rearWheel.groundType"));
			} else {
				// LEFT all the way: a wheelie, then over the hill the car turns on its back in the air.
				GameDriver.hold(GameDriver.LEFT);
				assertTrue(GameDriver.waitFor("map.transition", Boolean.TRUE, 20000));
				GameDriver.release(GameDriver.LEFT);
			}
			// Lives are read before the animation ends, since the life is taken only after it.
			int before = lives();
			// The crash strip (orange frames) is painted where the car was.
			Thread.sleep(150);
			int[] rgb = GameDriver.paint();
			// Both crash colours are counted over the top 150 rows of the 176-pixel-wide screen.
			assertTrue(GameDriver.count(rgb, 0xff4500, 0, 0, 176, 150) + GameDriver.count(rgb, 0xffa500, 0, 0, 176, 150) > 200);
			// With no life left there is no restart to check, so the loop ends here.
			if (before == 0)
				break;
			// After the animation the car is back at the checkpoint of section 0 with one life less.
			assertTrue(GameDriver.waitFor("map.transition", Boolean.FALSE, 6000));
			assertEquals(before - 1, lives());
			assertEquals(0, GameDriver.get("map.currentSection"));
			long rearX = ((Long) GameDriver.get("meter.rearWheel.position.fixedX")).longValue() >> 16;
			// The restart puts the rear wheel exactly on the checkpoint's x.
			assertEquals(checkpointX, rearX);
		}
		// No life left: GAME OVER on the result screen, which offers RESTART and MAIN MENU.
		GameDriver.waitState(1100, 8000);
		// 0 is GAME OVER, as against 2 after a finish.
		assertEquals((byte) 0, GameDriver.get("lastResult"));
		long end = System.currentTimeMillis() + 5000;
		while (((Integer) GameDriver.get("map.cameraY")).intValue() > -((Integer) GameDriver.get("map.viewHeight")).intValue() && System.currentTimeMillis() < end)
			Thread.sleep(20);
		GameDriver.paint();
		assertEquals(GameDriver.label(42), ((String[]) GameDriver.get("optionTexts"))[0]);
		// Only RESTART and MAIN MENU, with no NEXT LEVEL after GAME OVER.
		assertArrayEquals(new int[] {21, 24}, (int[]) GameDriver.get("menuLines"));
		// RESTART asks first; NO comes back, then MAIN MENU leaves the race for the title.
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitState(607, 2000);
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.waitState(1100, 2000);
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitState(400, 3000);
		// Leaving for the title drops the map.
		assertEquals(null, GameDriver.get("map"));
	}
}
