import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Job 3: in a two-player RACE, player 1 drives the first section with no ghost; player 2 then sees
 * the marker (image 85) replay player 1's run of that section, at the place player 1 was at the
 * same time into the turn.
 */
public class MultiGhostTest {
	private static final int GHOST = 0x00E5FF;

	private static int intX(String path) throws Exception {
		// Positions are 16.16 fixed point; shifting right by 16 gives whole pixels, e.g. 0x50000
		// gives 5.
		return (int) ((Long) GameDriver.get(path + ".fixedX") >> 16);
	}

	/** Pixels within 12 per channel of the ghost colour (the nitro item is a similar blue). */
	private static int ghostPixels(int[] rgb, int x, int y, int w, int h) {
		int n = 0;
		// The box is clipped to the 176 x 208 screen, so negative or overflowing boxes are safe to
		// pass.
		for (int j = Math.max(0, y); j < Math.min(208, y + h); j++)
			for (int i = Math.max(0, x); i < Math.min(176, x + w); i++) {
				int c = rgb[j * 176 + i];
				// Red, green and blue are each compared with 0x00, 0xE5 and 0xFF.
				if (Math.abs(((c >> 16) & 0xff) - 0x00) < 12 && Math.abs(((c >> 8) & 0xff) - 0xE5) < 12 && Math.abs((c & 0xff) - 0xFF) < 12)
					n++;
			}
		return n;
	}

	@Test
	public void secondPlayerSeesTheFirstPlayersRun() throws Exception {
		GameDriver.startToMenu();
		GameDriver.startMultiRace();

		// Player 1's run: its position against its own clock; no ghost is shown.
		List<long[]> run = new ArrayList<long[]>();
		// Samples are taken until the checkpoint, when crashing turns true.
		while (!(Boolean) GameDriver.get("crashing")) {
			assertFalse((Boolean) GameDriver.get("map.showMarker"));
			if ((Integer) GameDriver.get("map.currentSection") == 0)
				run.add(new long[] {(Long) GameDriver.get("gameTime"), intX("meter.position")});
			Thread.sleep(40);
			assertEquals(1000, GameDriver.state());
		}
		// Over 200 samples at 40 ms is about 8 s of driving.
		assertTrue(run.size() > 200);
		assertTrue(GameDriver.waitFor("frozen", true, 4000));
		assertEquals(1, GameDriver.get("activeSlot"));
		// The marker is shown only from player 2's turn on.
		assertTrue((Boolean) GameDriver.get("map.showMarker"));
		GameDriver.press(GameDriver.FIRE);
		assertTrue(GameDriver.waitFor("countdownActive", false, 8000));
		// Player 2 brakes for a moment and so falls behind the ghost, which stays in view ahead.
		GameDriver.hold(GameDriver.FIRE);
		Thread.sleep(250);
		GameDriver.release(GameDriver.FIRE);

		// Player 2's turn: the marker is where player 1 was at the same turn time.
		int compared = 0, drawn = 0;
		long end = System.currentTimeMillis() + 12000;
		while (System.currentTimeMillis() < end) {
			// t is the time into player 2's turn.
			long t = (Long) GameDriver.get("gameTime") - ((long[]) GameDriver.get("slotTimes"))[1];
			int mx = (Integer) GameDriver.get("map.markerX");
			// markerX 0 counts as no marker. Comparison stops past the end of the recorded run,
			// where no sample matches.
			if (mx != 0 && t < run.get(run.size() - 1)[0]) {
				long[] best = run.get(0);
				// The comparison uses the sample of player 1 nearest in time to t.
				for (long[] p : run)
					if (Math.abs(p[0] - t) < Math.abs(best[0] - t))
						best = p;
				assertTrue("ghost at " + mx + ", player 1 at " + best[1] + " (t " + t + ")", Math.abs(mx - best[1]) < 40);
				compared++;
				// Every 20th comparison also checks the pixels on screen.
				if (compared % 20 == 0) {
					int[] rgb = GameDriver.paint();
					// Screen position is world position minus the camera.
					int x = mx - (Integer) GameDriver.get("map.cameraX");
					int y = (Integer) GameDriver.get("map.markerY") - (Integer) GameDriver.get("map.cameraY");
					// The marker is drawn under the car, so it is looked for only where they do not meet.
					if (x > 0 && x < 144 && y > 24 && y < 120 && Math.abs(mx - intX("meter.position")) > 40) {
						// The box starts 8 pixels left of and 24 above the marker point, 48 x 64
						// pixels, and needs over 200 ghost pixels.
						assertTrue(ghostPixels(rgb, x - 8, y - 24, 48, 64) > 200);
						drawn++;
					}
				}
			}
			Thread.sleep(40);
		}
		// Both counts must be reached, so the check cannot pass without comparing.
		assertTrue(compared > 100);
		assertTrue(drawn > 0);
	}
}
