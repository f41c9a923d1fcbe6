import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/**
 * Job 3: driving over items takes them with their tip; the left soft key (or 1) fires a ready nitro
 * for 10 s with flame particles; timed power-ups expire after 28 s and blink from 25 s; extra lives
 * stop at 3.
 */
public class RacePowerUpTest {
	/**
	 * lockedButtons[i] is true while power-up slot i is held: 0 NITRO, 1 SUPER BRAKES, 2 AIR
	 * CONTROL, as the steps below use them.
	 */
	private static boolean locked(int i) throws Exception {
		return ((boolean[]) GameDriver.get("lockedButtons"))[i];
	}

	private static long time() throws Exception {
		return ((Long) GameDriver.get("gameTime")).longValue();
	}

	/**
	 * Polls every 10 ms and returns the last read, so a timeout gives false instead of throwing;
	 * callers assert the result.
	 */
	private static boolean waitLocked(int i, boolean value, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (locked(i) != value && System.currentTimeMillis() < end)
			Thread.sleep(10);
		return locked(i) == value;
	}

	/** Pixels of power-up icon i in the status row, painted at a moment when (gameTime - since) / 300 has the given parity. */
	private static int iconAt(int i, long since, int phase) throws Exception {
		long t;
		// Accepts only 20 to 120 ms into a 300 ms step, away from a blink edge; e.g. t = 25250 is
		// step 84 (even) at 50 ms, so phase 0.
		while (((t = time() - since) / 300) % 2 != phase || t % 300 < 20 || t % 300 > 120)
			Thread.sleep(5);
		// Icon colours by slot index, so i can only be 0 to 2.
		return GameDriver.statusIcon(GameDriver.paintAll(), new int[] {0x00bfff, 0xdc143c, 0x9370db}[i], i);
	}

	@Test
	public void itemsAreTakenNitroFiresAndTimedPowerUpsExpire() throws Exception {
		GameDriver.startToMenu();
		GameDriver.startRace();

		// NITRO (x 440) is taken with its tip and its icon, and waits until fired: flames for 10 s.
		assertTrue(waitLocked(0, true, 20000));
		assertEquals(GameDriver.label(120), GameDriver.get("tipText"));
		assertEquals(Boolean.FALSE, GameDriver.get("meter.boost"));
		assertTrue(iconAt(0, 0, 0) > 200);
		GameDriver.press(GameDriver.SOFT_LEFT);
		assertEquals(Boolean.TRUE, GameDriver.get("meter.boost"));
		// The boost length is measured from this stamp, taken right after the press.
		long fired = ((Long) GameDriver.get("lastCheckTime")).longValue();
		// Leaves the effect layer time to spawn particles before they are checked.
		Thread.sleep(300);
		assertFalse(((Vector) GameDriver.get("effectLayer.particles")).isEmpty());
		int[] rgb = GameDriver.paint();
		int flames = GameDriver.count(rgb, 0xff6600, 0, 0, 176, 150) + GameDriver.count(rgb, 0xffff66, 0, 0, 176, 150);
		assertTrue("flames " + flames, flames > 20);

		// SUPER BRAKES (x 1000) with its tip and a stronger brake.
		assertTrue(waitLocked(1, true, 15000));
		// Pickup time of SUPER BRAKES; the blink and expiry checks below are measured from it.
		long taken = ((long[]) GameDriver.get("buttonTimes"))[1];
		assertEquals(GameDriver.label(121), GameDriver.get("tipText"));
		assertEquals(209714L + 52428L, GameDriver.get("meter.leanTarget"));

		// The boost ends 10 s after it was fired and uses up the charge.
		assertTrue(GameDriver.waitFor("meter.boost", Boolean.FALSE, 15000));
		long boosted = time() - fired;
		// The 500 ms margin absorbs polling delay.
		assertTrue("boost " + boosted, boosted >= 10000 && boosted < 10500);
		assertFalse(locked(0));

		// EXTRA LIFE (x 1800): a third life.
		long end = System.currentTimeMillis() + 15000;
		// Polled by hand because waitFor is not used on an array element.
		while (((int[]) GameDriver.get("carLives"))[0] < 3 && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertEquals(3, ((int[]) GameDriver.get("carLives"))[0]);
		assertEquals(GameDriver.label(125), GameDriver.get("tipText"));

		// Second section: the next NITRO is fired with the 1 key, AIR CONTROL (x 1000) steers harder,
		// and a further EXTRA LIFE only shows MAXIMUM LIVES.
		assertTrue(waitLocked(0, true, 20000));
		GameDriver.press('1');
		assertEquals(Boolean.TRUE, GameDriver.get("meter.boost"));
		assertTrue(waitLocked(2, true, 15000));
		assertEquals(GameDriver.label(122), GameDriver.get("tipText"));
		assertEquals(131072L + 65536L, GameDriver.get("meter.steerTarget"));
		// Phase 1 still shows the icon because blinking only starts at 25 s.
		assertTrue(iconAt(1, taken, 1) > 200);
		// Tip 129 shows that a fourth life was refused and the count stays at 3.
		assertTrue(GameDriver.waitFor("tipText", GameDriver.label(129), 15000));
		assertEquals(3, ((int[]) GameDriver.get("carLives"))[0]);

		// SUPER BRAKES blinks from 25 s (shown on even 300 ms steps, hidden on odd) and ends at 28 s.
		while (time() - taken < 25000)
			Thread.sleep(20);
		assertTrue(iconAt(1, taken, 0) > 200);
		assertEquals(0, iconAt(1, taken, 1));
		assertTrue(waitLocked(1, false, 5000));
		long expired = time() - taken;
		assertTrue("expired " + expired, expired > 28000 && expired < 28500);
		assertEquals(209714L, GameDriver.get("meter.leanTarget"));
		assertEquals(0, iconAt(1, taken, 0));
	}
}
