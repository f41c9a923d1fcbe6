import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Job 6: the right soft key (not during the countdown) or hiding the app pauses the race (570) over
 * the dimmed race; RESUME keeps the clock right; RESTART, MAIN MENU and EXIT ask first; CONTROLS and
 * OPTIONS open and come back.
 */
public class RacePauseTest {
	private static long time() throws Exception {
		return ((Long) GameDriver.get("gameTime")).longValue();
	}

	/** Pixels of the race sky (0xb5dffa) under the 0xaa black shade. */
	private static int dimmedSky() throws Exception {
		// The shade leaves a third of each sky channel: 0xb5 (181) becomes 0x3c (60), 0xdf becomes
		// 0x4a, 0xfa becomes 0x53.
		return GameDriver.count(GameDriver.paint(), 0x3c4a53, 0, 20, 176, 60);
	}

	private static void choose(int index, int state) throws Exception {
		// Steps from the current highlight toward the wanted item.
		while (((Integer) GameDriver.get("highlightIndex")).intValue() != index)
			GameDriver.press(((Integer) GameDriver.get("highlightIndex")).intValue() < index ? GameDriver.DOWN : GameDriver.UP);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitState(state, 3000);
	}

	private static void back(int highlight) throws Exception {
		// Leaving a sub-screen comes back to the pause menu with the same item highlighted.
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.waitState(570, 2000);
		assertEquals(highlight, GameDriver.get("highlightIndex"));
	}

	private static void pause() throws Exception {
		// Pausing only works once the countdown is over.
		assertTrue(GameDriver.waitFor("countdownActive", Boolean.FALSE, 6000));
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.waitState(570, 2000);
		assertEquals(Boolean.TRUE, GameDriver.get("paused"));
	}

	@Test
	public void pauseMenuItemsDoWhatTheySay() throws Exception {
		GameDriver.startToMenu();
		GameDriver.startRace();
		// No pause during the countdown.
		GameDriver.press(GameDriver.SOFT_RIGHT);
		assertEquals(1000, GameDriver.state());
		assertEquals(Boolean.TRUE, GameDriver.get("countdownActive"));

		// The pause menu over the dimmed race; the clock stands, and RESUME goes on from there.
		pause();
		// Items 0 to 5: RESUME, RESTART, CONTROLS, OPTIONS, MAIN MENU, EXIT, the indices used with
		// choose below.
		assertArrayEquals(new int[] {40, 21, 14, 13, 41, 70}, (int[]) GameDriver.get("menuLines"));
		assertTrue(dimmedSky() > 3000);
		long paused = time();
		Thread.sleep(600);
		assertEquals(paused, time());
		choose(0, 1000);
		assertEquals(Boolean.FALSE, GameDriver.get("paused"));
		Thread.sleep(300);
		// After 300 ms running, under 600 ms gained shows the paused time was not counted.
		assertTrue(time() > paused && time() < paused + 600);

		// CONTROLS and OPTIONS open (OPTIONS over the dimmed race) and come back.
		pause();
		choose(2, 530);
		back(2);
		choose(3, 520);
		assertTrue(dimmedSky() > 3000);
		back(3);

		// RESTART asks ARE YOU SURE? over the dimmed race; NO comes back, YES starts the track again.
		choose(1, 607);
		assertTrue(dimmedSky() > 3000);
		assertEquals(GameDriver.label(74), GameDriver.get("leftHint"));
		assertEquals(GameDriver.label(75), GameDriver.get("rightHint"));
		back(1);
		choose(1, 607);
		GameDriver.press(GameDriver.SOFT_LEFT);
		GameDriver.waitState(1000, 2000);
		assertEquals(Boolean.FALSE, GameDriver.get("paused"));
		assertEquals(Boolean.TRUE, GameDriver.get("countdownActive"));
		// YES starts over with the countdown and the clock at 0.
		assertEquals(0L, GameDriver.get("gameTime"));

		// Hiding the app pauses; coming back keeps the pause menu until RESUME.
		assertTrue(GameDriver.waitFor("countdownActive", Boolean.FALSE, 6000));
		// pauseApp is what the platform calls when the app is hidden.
		MIDletBridge.getMIDletAccess(GameDriver.midlet).pauseApp();
		GameDriver.waitState(570, 2000);
		paused = time();
		// Coming back must not resume by itself.
		MIDletBridge.getMIDletAccess(GameDriver.midlet).startApp();
		Thread.sleep(300);
		assertEquals(570, GameDriver.state());
		assertEquals(paused, time());
		choose(0, 1000);

		// MAIN MENU and EXIT ask first; NO comes back, YES on MAIN MENU leaves for the title.
		pause();
		choose(4, 605);
		back(4);
		choose(5, 600);
		assertTrue(dimmedSky() > 3000);
		back(5);
		choose(4, 605);
		GameDriver.press(GameDriver.SOFT_LEFT);
		GameDriver.waitState(400, 3000);
		assertEquals(null, GameDriver.get("map"));

		// EXIT > YES quits the game.
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitState(500, 5000);
		// A new race from the main menu, to try EXIT.
		GameDriver.startRace();
		pause();
		choose(5, 600);
		// Only the press: the MIDlet is gone before the key would be released.
		GameDriver.hold(GameDriver.SOFT_LEFT);
		// running turns false once the MIDlet has quit.
		assertTrue(GameDriver.waitFor("running", Boolean.FALSE, 3000));
	}
}
