/*
 * Drives the game from the main menu to the controls screen (530) with key layout 2 set, paints
 * one frame and checks the heading, the layout text and both pictures, then leaves with
 * SOFT_RIGHT. GameDriver presses keys, waits on the screen number and reads and writes game fields
 * by name.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Job 3: CONTROLS (530) shows the picture and the text of the current key layout. */
public class MenuControlsTest {
	private static final int PANEL = 0x4e1807, TEXT = 0xc6682a;

	/**
	 * Takes the middle pixel of an image as the colour to count on screen.
	 */
	private static int centre(Image img) {
		int[] p = new int[1];
		img.getRGB(p, 0, 1, img.getWidth() / 2, img.getHeight() / 2, 1, 1);
		return p[0];
	}

	@Test
	public void showsTheCurrentLayout() throws Exception {
		GameDriver.startToMenu();
		// The layout is set before the screen opens, so the screen is expected to show layout 2's
		// text and picture.
		GameDriver.set("gameMode", Integer.valueOf(2));
		for (int i = 0; i < 3; i++)
			GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.SOFT_LEFT);
		GameDriver.waitState(530, 3000);
		Thread.sleep(200);
		int[] rgb = GameDriver.paint();
		// The menu text on this screen comes out in the Graphics' default font, with a shadow.
		Font font = Font.getDefaultFont();
		assertNotNull(GameDriver.find(rgb, GameDriver.label(64), font, 0xffd303, PANEL, true));
		assertNotNull(GameDriver.find(rgb, GameDriver.label(67), font, TEXT, PANEL, true));
		// Label 67 must appear and label 65 must not, so only the current layout's text is drawn.
		assertNull(GameDriver.find(rgb, GameDriver.label(65), font, TEXT, PANEL, true));
		Image pad = GameDriver.image(20), layout = GameDriver.image(23);
		assertNotNull(layout);
		// A picture counts as drawn when at least half its area in pixels matches its centre
		// colour anywhere in the 176x208 frame; a 40x40 picture needs 800.
		assertTrue(GameDriver.count(rgb, centre(pad), 0, 0, 176, 208) >= pad.getWidth() * pad.getHeight() / 2);
		assertTrue(GameDriver.count(rgb, centre(layout), 0, 0, 176, 208) >= layout.getWidth() * layout.getHeight() / 2);

		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.waitState(500, 3000);
		// Back on the menu, the highlight returns to item 3, the one the three DOWN presses
		// reached.
		assertEquals(3, GameDriver.get("highlightIndex"));
	}
}
