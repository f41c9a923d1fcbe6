import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Fault: going back from the player count (610) to the track list (580) put the highlight on the
 * last raced track while the picked track stayed, so the race loaded a track other than the one
 * highlighted.
 */
public class MultiTrackBackTest {
	@Test
	public void backFromPlayerCountKeepsThePickedTrackHighlighted() throws Exception {
		GameDriver.startToMenu("Enable-Cheat: ON");
		GameDriver.startMultiRace();
		// Cheat '*' '9' opens track 1; then pause > main menu > yes.
		GameDriver.press(42);
		GameDriver.press('9');
		// The cheat opens track 1 at once, before any race is won.
		assertEquals(1, GameDriver.get("maxLevel"));
		GameDriver.waitFor("countdownActive", false, 8000);
		// SOFT_RIGHT pauses the race (570).
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.waitState(570, 3000);
		// Four DOWNs reach the main menu item; 605 asks to confirm.
		for (int i = 0; i < 4; i++)
			GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitState(605, 3000);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitState(400, 3000);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitState(500, 5000);

		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitState(565, 3000);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitState(580, 3000);
		// The list opens with the highlight on track 0.
		assertEquals(0, GameDriver.get("highlightIndex"));
		GameDriver.press(GameDriver.DOWN);
		assertEquals(1, GameDriver.get("currentLevel"));
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitState(610, 3000);
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.waitState(580, 3000);
		// After BACK the highlight must stay on the picked track, matching currentLevel.
		assertEquals("highlight after back", 1, GameDriver.get("highlightIndex"));
		assertEquals(1, GameDriver.get("currentLevel"));
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitState(610, 3000);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitState(1000, 20000);
		// The race loads track 1's sections, not track 0's.
		assertArrayEquals(new byte[] {3, 4, 5}, (byte[]) GameDriver.get("map.sectionIds"));
	}
}
