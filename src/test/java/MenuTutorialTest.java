import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Font;

import org.junit.Test;

/** Job 5: TUTORIAL (540) shows the tutorial text, BACK returns to 500, OK starts the tutorial load (900). */
public class MenuTutorialTest {
	private static final int PANEL = 0x4e1807;

	private static void open() throws Exception {
		GameDriver.press(GameDriver.SOFT_LEFT);
		GameDriver.waitState(540, 3000);
	}

	@Test
	public void showsTextAndStartsTheTutorial() throws Exception {
		GameDriver.startToMenu();
		// Five DOWNs reach TUTORIAL, the sixth item.
		for (int i = 0; i < 5; i++)
			GameDriver.press(GameDriver.DOWN);
		open();
		Thread.sleep(200);
		int[] rgb = GameDriver.paint();
		// The menu text on this screen comes out in the Graphics' default font, with a shadow.
		Font font = Font.getDefaultFont();
		assertNotNull(GameDriver.find(rgb, GameDriver.label(20), font, 0xffd303, PANEL, true));
		assertNotNull(GameDriver.find(rgb, GameDriver.label(63).substring(0, 4), font, 0xc6682a, PANEL, true));
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.waitState(500, 3000);
		// BACK leaves the highlight on TUTORIAL.
		assertEquals(5, GameDriver.get("highlightIndex"));

		open();
		GameDriver.press(GameDriver.SOFT_LEFT);
		// The load (900) runs without sleeping, so wait for the race screen it hands over to.
		GameDriver.waitState(1000, 20000);
		// The race screen must be entered from the load screen 900.
		assertEquals(900, GameDriver.get("previousScreen"));
		// raceType 6 is the tutorial race.
		assertEquals((byte) 6, GameDriver.get("raceType"));
	}
}
