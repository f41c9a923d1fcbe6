/*
 * Starts a race with cheats enabled, then sends '*' and a key through cheat() and reads game
 * fields to check each effect in turn. Power-up keys fill lockedButtons slots and shift the
 * meter's tuning values, '7' raises lives, '8' and '9' raise score and maxLevel, '#' pushes the
 * clock past the power-ups' time, and '0' and '1' toggle cheat mode and crash. The steps depend on
 * order: the '#' check needs the power-ups set earlier, and the crash check needs cheat mode
 * toggled first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 7: with Enable-Cheat: ON in the JAD, '*' and a key during a race: 0 cheat mode, 1 crash, 2..7
 * power-ups, 8 +1000, 9 unlock a track, '#' +10 minutes.
 */
public class RaceCheatTest {
	private static void cheat(int key) throws Exception {
		GameDriver.press('*');
		GameDriver.press(key);
	}

	private static boolean locked(int i) throws Exception {
		return ((boolean[]) GameDriver.get("lockedButtons"))[i];
	}

	@Test
	public void starAndAKeyCheat() throws Exception {
		GameDriver.startToMenu("Enable-Cheat: ON");
		GameDriver.startRace();
		assertTrue(GameDriver.waitFor("countdownActive", Boolean.FALSE, 6000));

		cheat('2');
		assertTrue(locked(0));
		assertEquals(GameDriver.label(120), GameDriver.get("tipText"));
		cheat('3');
		cheat('4');
		cheat('5');
		cheat('6');
		// Key '2' filled slot 0; keys '3' to '6' fill slots 1 to 4, so all five slots are now
		// held.
		for (int i = 1; i <= 4; i++)
			assertTrue("power-up " + i, locked(i));
		assertEquals(GameDriver.label(124), GameDriver.get("tipText"));
		assertEquals(209714L + 52428L, GameDriver.get("meter.leanTarget"));
		assertEquals(131072L + 65536L, GameDriver.get("meter.steerTarget"));
		assertEquals(104857L + 21845L, GameDriver.get("meter.throttleLimit"));
		assertEquals(117964L - 19660L, GameDriver.get("meter.frontWheel.brakeForce"));
		int[] rgb = GameDriver.paintAll();
		int[] colours = {0x00bfff, 0xdc143c, 0x9370db, 0xffd700, 0x8b4513};
		for (int i = 0; i < 5; i++)
			assertTrue("icon " + i, GameDriver.statusIcon(rgb, colours[i], i) > 180);

		cheat('7');
		assertEquals(3, ((int[]) GameDriver.get("carLives"))[0]);
		// A second '7' leaves the count at three and shows tip 129 instead of adding another life.
		cheat('7');
		assertEquals(3, ((int[]) GameDriver.get("carLives"))[0]);
		assertEquals(GameDriver.label(129), GameDriver.get("tipText"));
		cheat('8');
		assertEquals(1000, GameDriver.get("score"));
		cheat('9');
		assertEquals(1, GameDriver.get("maxLevel"));

		// '#': ten minutes on the clock, so the 28 s power-ups are over.
		long before = ((Long) GameDriver.get("gameTime")).longValue();
		cheat('#');
		assertTrue(((Long) GameDriver.get("gameTime")).longValue() >= before + 600000);
		for (int i = 1; i <= 4; i++)
			assertTrue("expired " + i, !locked(i));

		// 1 crashes the car, except in cheat mode (0 toggles it).
		cheat('0');
		assertEquals(Boolean.TRUE, GameDriver.get("cheatMode"));
		cheat('1');
		// The pause gives the game thread time to start a crash if cheat mode had not blocked it,
		// so map.transition still being false shows the crash was suppressed.
		Thread.sleep(300);
		assertEquals(Boolean.FALSE, GameDriver.get("map.transition"));
		cheat('0');
		assertEquals(Boolean.FALSE, GameDriver.get("cheatMode"));
		cheat('1');
		assertTrue(GameDriver.waitFor("map.transition", Boolean.TRUE, 1000));
	}
}
