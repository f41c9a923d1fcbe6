/*
 * Drives the game from its menu through key presses, picks a setting that stores gameMode 2,
 * starts the tutorial and checks that its prompts and step changes follow that layout. Each
 * waitState or waitFor blocks until the game reaches the expected state, so every press lands on
 * the intended screen and the order of presses matters.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The tutorial's first prompts follow the chosen key layout: GAS OK accelerates on FIRE, brakes on DOWN. */
public class TutorialLayoutTest {
	@Test
	public void gasOkLayoutPromptsAndKeys() throws Exception {
		GameDriver.startToMenu();
		for (int i = 0; i < 4; i++)
			GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.SOFT_LEFT);
		GameDriver.waitState(520, 2000);
		GameDriver.press(GameDriver.SOFT_LEFT);
		GameDriver.waitState(1233, 2000);
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.SOFT_LEFT);
		assertEquals(Integer.valueOf(2), GameDriver.get("gameMode"));
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.waitState(500, 2000);
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.SOFT_LEFT);
		GameDriver.waitState(540, 2000);
		GameDriver.press(GameDriver.SOFT_LEFT);
		GameDriver.waitState(1000, 20000);
		// The tutorial pauses at a prompt, and the header and footer must then show labels 153 and
		// 163.
		assertTrue(GameDriver.waitFor("tutorialWaiting", true, 10000));
		assertEquals(GameDriver.label(153), GameDriver.get("headerText"));
		assertEquals(GameDriver.label(163), GameDriver.get("footerText"));
		// Holding FIRE continues and drives on to the brake prompt.
		GameDriver.hold(GameDriver.FIRE);
		assertTrue(GameDriver.waitFor("tutorialStep", 1, 2000));
		assertTrue(GameDriver.waitFor("tutorialWaiting", true, 30000));
		GameDriver.release(GameDriver.FIRE);
		assertEquals(GameDriver.label(166), GameDriver.get("footerText"));
		// Under this layout FIRE leaves tutorialStep at 1, while DOWN advances it to 2.
		GameDriver.press(GameDriver.FIRE);
		assertEquals(Integer.valueOf(1), GameDriver.get("tutorialStep"));
		GameDriver.press(GameDriver.DOWN);
		assertTrue(GameDriver.waitFor("tutorialStep", 2, 2000));
	}
}
