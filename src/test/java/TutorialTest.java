import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** MAIN MENU > TUTORIAL: every step's prompt stops the clock until its key, then the title. */
public class TutorialTest {
	private static void prompt(int step, int header, int key) throws Exception {
		assertTrue("step " + step, GameDriver.waitFor("tutorialStep", step, 5000));
		assertTrue("prompt " + step, GameDriver.waitFor("tutorialWaiting", true, 60000));
		assertEquals(GameDriver.label(header), GameDriver.get("headerText"));
		// While a prompt waits the clock must stand: gameTime unchanged over 300 ms.
		long clock = ((Long) GameDriver.get("gameTime")).longValue();
		Thread.sleep(300);
		assertEquals(clock, ((Long) GameDriver.get("gameTime")).longValue());
		GameDriver.press(key);
	}

	@Test
	public void stepsRunInOrderBackToTitle() throws Exception {
		GameDriver.startToMenu();
		// Five DOWNs highlight TUTORIAL.
		for (int i = 0; i < 5; i++)
			GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.SOFT_LEFT);
		GameDriver.waitState(540, 2000);
		GameDriver.press(GameDriver.SOFT_LEFT);
		GameDriver.waitState(1000, 20000);
		// raceType 6 is the tutorial.
		assertEquals(Byte.valueOf((byte) 6), GameDriver.get("raceType"));
		// Key layout 0 (AUTO GAS): FIRE starts and brakes.
		prompt(0, 151, GameDriver.FIRE);
		prompt(1, 154, GameDriver.FIRE);
		prompt(2, 155, GameDriver.LEFT);
		prompt(3, 156, GameDriver.SOFT_LEFT);
		prompt(4, 157, GameDriver.SOFT_LEFT);
		prompt(5, 158, GameDriver.SOFT_LEFT);
		// Cheat mode ends with step 5, so the traps of section 30 crash the car.
		prompt(6, 159, GameDriver.SOFT_LEFT);
		prompt(7, 160, GameDriver.SOFT_LEFT);
		// After the last prompt the game returns to the title, state 400.
		GameDriver.waitState(400, 5000);
	}
}
