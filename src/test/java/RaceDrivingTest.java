import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

/**
 * Job 2: the countdown holds the clock; each key layout drives as its CONTROLS text says; LEFT/RIGHT
 * lift a wheel on the ground and turn the car in the air; the HUD shows timer, checkpoint counter,
 * speed bar (red when reversing) and lives.
 */
public class RaceDrivingTest {
	private static int speed() throws Exception {
		return ((Long) GameDriver.get("meter.speed")).intValue();
	}

	/** Waits until a numeric field (see GameDriver.get) is above the given value. */
	private static boolean waitAbove(String path, long value, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (((Number) GameDriver.get(path)).longValue() <= value && System.currentTimeMillis() < end)
			Thread.sleep(20);
		return ((Number) GameDriver.get(path)).longValue() > value;
	}

	/** Holds a key for ms and returns the speed change. */
	private static int holdFor(int key, long ms) throws Exception {
		// Speed before and after the hold; the difference is the change during the hold.
		int before = speed();
		GameDriver.hold(key);
		Thread.sleep(ms);
		int after = speed();
		GameDriver.release(key);
		return after - before;
	}

	/** Pause > OPTIONS > KEY CONFIG > layout, back to the pause menu and RESUME. */
	private static void chooseLayout(int layout) throws Exception {
		// From the race: pause, then three DOWNs reach OPTIONS, and the first FIRE opens KEY
		// CONFIG.
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.waitState(570, 2000);
		for (int i = 0; i < 3; i++)
			GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitState(520, 2000);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitState(1233, 2000);
		// Steps from whatever is highlighted toward the wanted layout.
		while (((Integer) GameDriver.get("highlightIndex")).intValue() != layout)
			GameDriver.press(((Integer) GameDriver.get("highlightIndex")).intValue() < layout ? GameDriver.DOWN : GameDriver.UP);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitState(520, 2000);
		assertEquals(layout, GameDriver.get("gameMode"));
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.waitState(570, 2000);
		// The first right soft key leaves OPTIONS for the pause menu; this one resumes the race.
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.waitState(1000, 2000);
	}

	@Test
	public void countdownThenEachLayoutDrivesAsItsControlsSay() throws Exception {
		GameDriver.startToMenu();
		assertEquals(0, GameDriver.get("gameMode"));
		GameDriver.startRace();

		// Countdown 3-2-1 on the plate with the clock at 0, then GO; no pause meanwhile.
		int[] seen = new int[4];
		while (Boolean.TRUE.equals(GameDriver.get("countdownActive"))) {
			int tick = ((Integer) GameDriver.get("countdownTicks")).intValue();
			// The loop adds each frame and takes it back while the count runs, so at most one frame shows.
			if (tick > 0)
				assertTrue(((Long) GameDriver.get("gameTime")).longValue() <= 140L);
			if (tick >= 0 && seen[tick] == 0) {
				int[] rgb = GameDriver.paint();
				// Digits are checked in one colour, GO (tick 0) in green, inside the plate area.
				seen[tick] = GameDriver.count(rgb, tick > 0 ? 0x4b0082 : 0x00c000, 64, 24, 48, 32);
				if (tick == 3) {
					// A pause attempt at tick 3 must leave the race running (1000).
					GameDriver.press(GameDriver.SOFT_RIGHT);
					assertEquals(1000, GameDriver.state());
				}
			}
			Thread.sleep(20);
		}
		for (int tick = 0; tick < 4; tick++)
			assertTrue("countdown " + tick + " drawn", seen[tick] > 100);
		// The clock runs only after GO.
		assertTrue(waitAbove("gameTime", 500, 2000));

		// AUTO GAS: the car drives off by itself.
		assertTrue(waitAbove("meter.speed", 30000, 4000));
		int[] hud = GameDriver.paintAll();
		assertTrue("clock", GameDriver.count(hud, 0xf0f0f0, 6, 2, 16, 12) > 150);
		assertTrue("timer", GameDriver.count(hud, 0xffff00, 24, 1, 64, 12) + GameDriver.count(hud, 0xd8b800, 24, 1, 64, 12) > 500);
		assertTrue("checkpoint icon", GameDriver.count(hud, 0xff8c00, 126, 3, 16, 12) > 150);
		// Counter 1/3: glyphs 1, 11 and 3, all from the darker half of the digit strip.
		assertTrue("checkpoint counter", GameDriver.count(hud, 0xd8b800, 144, 2, 24, 12) > 250);
		int barY = ((Integer) GameDriver.get("barY")).intValue();
		assertTrue("speed bar", GameDriver.count(hud, 0x33dd55, 12, barY, 41, 5) > 20);
		// Two spare lives: two car icons under the bar (whose frame covers their top row), no third.
		assertEquals(2 * 16 * 15, GameDriver.count(hud, 0xff69b4, 8, barY + 5, 32, 15));
		// x 40 is where a third icon would start.
		assertEquals(0, GameDriver.count(hud, 0xff69b4, 40, barY + 5, 16, 15));

		long end;
		// On the ground LEFT lifts the front wheel (a wheelie, with its tip), RIGHT the rear.
		GameDriver.hold(GameDriver.LEFT);
		assertTrue(waitAbove("meter.frontWheel.slack", 100000, 2000));
		end = System.currentTimeMillis() + 3000;
		while (GameDriver.get("tipText") == null && System.currentTimeMillis() < end)
			Thread.sleep(20);
		GameDriver.release(GameDriver.LEFT);
		assertTrue(((String) GameDriver.get("tipText")).startsWith(GameDriver.label(137)));
		// The front wheel must be back down before RIGHT, so the two lifts are measured apart; the
		// result is not checked.
		GameDriver.waitFor("meter.frontWheel.slack", 0L, 4000);
		GameDriver.hold(GameDriver.RIGHT);
		assertTrue(waitAbove("meter.rearWheel.slack", 50000, 2000));
		// Held on, the rear rises ever slower toward two thirds of the wheel spacing and never passes it.
		long top = 0;
		end = System.currentTimeMillis() + 1000;
		while (System.currentTimeMillis() < end) {
			top = Math.max(top, ((Long) GameDriver.get("meter.rearWheel.slack")).longValue());
			Thread.sleep(10);
		}
		GameDriver.release(GameDriver.RIGHT);
		// twoThirdScale is the upper bound for the rear wheel's rise.
		assertTrue(top + "", top <= ((Long) GameDriver.get("meter.twoThirdScale")).longValue());

		// FIRE brakes, then reverses: the speed bar turns red.
		GameDriver.hold(GameDriver.FIRE);
		end = System.currentTimeMillis() + 8000;
		// Waits for a clear reverse speed (below -50000), for at most 8 s.
		while (speed() > -50000 && System.currentTimeMillis() < end)
			Thread.sleep(20);
		// Painted before FIRE is released, while the car still reverses.
		int[] reversing = GameDriver.paintAll();
		GameDriver.release(GameDriver.FIRE);
		assertTrue(speed() < 0);
		assertTrue("red speed bar", GameDriver.count(reversing, 0xff0000, 12, barY, 41, 5) >= 15);
		// Inside the bar frame (x 13-50, rows barY+1 to barY+3) no green may be left.
		assertEquals(0, GameDriver.count(reversing, 0x33dd55, 13, barY + 1, 38, 3));

		// GAS UP: UP accelerates, DOWN brakes down to reversing.
		chooseLayout(1);
		// Without AUTO GAS the key alone must add more than 20000 in 2 s.
		assertTrue(holdFor(GameDriver.UP, 2000) > 20000);
		assertTrue(speed() > 0);
		assertTrue(holdFor(GameDriver.DOWN, 2000) < 0);
		assertTrue(speed() < 0);
		// GAS OK: FIRE accelerates, DOWN brakes down to reversing.
		chooseLayout(2);
		assertTrue(holdFor(GameDriver.FIRE, 2000) > 20000);
		assertTrue(speed() > 0);
		assertTrue(holdFor(GameDriver.DOWN, 2000) < 0);
		assertTrue(speed() < 0);

		// Back on AUTO GAS over the hill: in the air LEFT turns the nose up against the fall.
		chooseLayout(0);
		// x 600 in 16.16 fixed point, on the way over the hill.
		assertTrue(waitAbove("meter.position.fixedX", 600L << 16, 15000));
		assertTrue(GameDriver.waitFor("meter.airborne", Boolean.TRUE, 5000));
		long pitch = pitch();
		GameDriver.hold(GameDriver.LEFT);
		end = System.currentTimeMillis() + 1500;
		// The front must rise by more than 8 pixels relative to the rear within 1.5 s.
		while (pitch() >= pitch - 8 && System.currentTimeMillis() < end)
			Thread.sleep(20);
		long turned = pitch();
		GameDriver.release(GameDriver.LEFT);
		assertTrue(pitch + " -> " + turned, turned < pitch - 8);

		// A wheel in the air over this track, given one push in its step's force: the push speeds
		// it up on that step only, and on the next step drag slows it.
		ClassLoader loader = GameDriver.midlet.getClass().getClassLoader();
		// Chaser and TileMap come from the MIDlet's class loader, so the wheel uses the same
		// classes as the running map.
		Class<?> chaser = loader.loadClass("Chaser");
		// Placed at the car's x and 1000 pixels up (y -1000 << 16), so it starts in the air.
		Object wheel = chaser.getConstructor(long.class, long.class).newInstance(GameDriver.get("meter.position.fixedX"), Long.valueOf(-1000L << 16));
		Object push = chaser.getField("acceleration").get(wheel);
		// A push of 1.0 in 16.16 fixed point.
		push.getClass().getField("fixedX").setLong(push, 65536L);
		Object velocity = chaser.getField("velocity").get(wheel);
		Method update = chaser.getMethod("update", loader.loadClass("TileMap"), long.class, long.class);
		update.invoke(wheel, GameDriver.get("map"), 0L, 65536L);
		long pushed = velocity.getClass().getField("fixedX").getLong(velocity);
		update.invoke(wheel, GameDriver.get("map"), 0L, 65536L);
		long next = velocity.getClass().getField("fixedX").getLong(velocity);
		assertTrue(pushed + " -> " + next, pushed > 0 && next < pushed);
	}

	@Test
	public void lengthHoldsForLongVectors() {
		// 200 units: the square of the trial root passes the int range.
		assertEquals(200L << 16, new Vec2(200, 0).length());
	}

	/** Front wheel height minus rear wheel height, in pixels (down is positive). */
	private static long pitch() throws Exception {
		// Shifting by 16 gives pixels; the value is negative when the nose is up.
		return (((Long) GameDriver.get("meter.frontWheel.position.fixedY")).longValue()
				- ((Long) GameDriver.get("meter.rearWheel.position.fixedY")).longValue()) >> 16;
	}
}
