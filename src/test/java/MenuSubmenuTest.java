/*
 * Opens the singleplayer (560) and multiplayer (565) submenus from the main menu, checks how many
 * items each has, checks that the highlight index and the drawn outline both move down, and checks
 * that SOFT_RIGHT returns to 500 with the item that opened the submenu highlighted.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 1: SINGLEPLAYER (560) and MULTIPLAYER (565) open from the main menu, move their highlight,
 * and go back to 500 with the highlight on the item that opened them.
 */
public class MenuSubmenuTest {
	private static final int OUTLINE = 0x0623fd;

	/**
	 * Waits 200 ms, paints, and returns the row where the outline colour is found.
	 */
	private static int highlightRow() throws Exception {
		Thread.sleep(200);
		return GameDriver.rowOf(GameDriver.paint(), OUTLINE);
	}

	@Test
	public void submenusOpenMoveAndReturn() throws Exception {
		GameDriver.startToMenu();
		GameDriver.press(GameDriver.SOFT_LEFT);
		GameDriver.waitState(560, 3000);
		assertEquals(3, ((int[]) GameDriver.get("menuLines")).length);
		int first = highlightRow();
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.DOWN);
		assertEquals(2, GameDriver.get("highlightIndex"));
		// Two DOWN presses move the outline at least 20 pixels; in the multiplayer submenu one
		// press needs only 8.
		assertTrue("the outline moves down to CRASH MODE", highlightRow() > first + 20);
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.waitState(500, 3000);
		assertEquals(0, GameDriver.get("highlightIndex"));

		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.SOFT_LEFT);
		GameDriver.waitState(565, 3000);
		assertEquals(2, ((int[]) GameDriver.get("menuLines")).length);
		first = highlightRow();
		GameDriver.press(GameDriver.DOWN);
		assertEquals(1, GameDriver.get("highlightIndex"));
		assertTrue("the outline moves down to RANDOM RACE", highlightRow() > first + 8);
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.waitState(500, 3000);
		assertEquals(1, GameDriver.get("highlightIndex"));
		// The outline is drawn on the main menu again after the return.
		assertTrue(highlightRow() > 0);
	}
}
