import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Job 6: HELP (576) and ABOUT (575) show their text and scroll with UP/DOWN, with the arrows shown
 * only while more text is there; ABOUT shows the suite's MIDlet-Version.
 */
public class MenuHelpAboutTest {
	private static final int WHITE = 0xffffff, PANEL = 0x4e1807;

	private static int[] page() throws Exception {
		// The delay gives the game time to draw the new page before it is captured.
		Thread.sleep(200);
		return GameDriver.paint();
	}

	/** Pixels of the arrow image (18 up, 19 down) in the top or bottom 40 rows of the text panel. */
	private static boolean arrow(int[] rgb, boolean up) throws Exception {
		Image img = GameDriver.image(up ? 18 : 19);
		int[] colour = new int[1];
		img.getRGB(colour, 0, 1, img.getWidth() / 2, img.getHeight() / 2, 1, 1);
		// The panel's text ends 8 px above the bottom bar. Each arrow is looked for in x 60..115,
		// within 40 rows of the top or of that end.
		int bottom = ((Integer) GameDriver.get("screenHeight")).intValue() - ((Integer) GameDriver.get("bottomBarHeight")).intValue() - 8;
		return GameDriver.count(rgb, colour[0], 60, up ? 8 : bottom - 40, 56, 40) > 20;
	}

	private static int line() throws Exception {
		return ((Integer) GameDriver.get("firstVisibleLine")).intValue();
	}

	/**
	 * Thirteen one-letter parts give 26 offsets, more than the splitter's first buffer (20) and
	 * than half the text's length: each part keeps its own pair.
	 */
	private static void splitsEveryPart() throws Exception {
		// The pairs are (offset, length): part n starts at 2n and is 1 long.
		int[] pairs = (int[]) GameDriver.call("wrapText", new Class<?>[] {int.class, String.class, char.class, int.class}, 0, "A|A|A|A|A|A|A|A|A|A|A|A|A", '|', 160);
		assertEquals(26, pairs.length);
		for (int i = 0; i < 26; i += 2) {
			assertEquals(i, pairs[i]);
			assertEquals(1, pairs[i + 1]);
		}
	}

	@Test
	public void helpScrollsAndAboutShowsTheVersion() throws Exception {
		GameDriver.startToMenu();
		// The menu splits with the bitmap font, HELP with its own width-aware splitter.
		splitsEveryPart();
		for (int i = 0; i < 6; i++)
			GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.SOFT_LEFT);
		GameDriver.waitState(576, 3000);
		splitsEveryPart();
		int[] rgb = page();
		assertNotNull(GameDriver.find(rgb, GameDriver.label(19), WHITE, PANEL));
		assertFalse(arrow(rgb, true));
		assertTrue(arrow(rgb, false));
		GameDriver.press(GameDriver.DOWN);
		// One DOWN moves by exactly one line.
		assertEquals(1, line());
		rgb = page();
		assertTrue(arrow(rgb, true));
		assertTrue(arrow(rgb, false));
		// Skip to one line before the end, then DOWN reaches it and a further DOWN stays there.
		int last = ((Integer) GameDriver.get("totalLines")).intValue() - ((Integer) GameDriver.get("visibleCount")).intValue();
		GameDriver.set("firstVisibleLine", Integer.valueOf(last - 1));
		GameDriver.press(GameDriver.DOWN);
		// The second DOWN checks that scrolling stops at last.
		GameDriver.press(GameDriver.DOWN);
		assertEquals(last, line());
		rgb = page();
		assertTrue(arrow(rgb, true));
		assertFalse(arrow(rgb, false));
		GameDriver.press(GameDriver.UP);
		assertEquals(last - 1, line());
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.waitState(500, 3000);
		assertEquals(6, GameDriver.get("highlightIndex"));

		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.SOFT_LEFT);
		GameDriver.waitState(575, 3000);
		rgb = page();
		assertNotNull(GameDriver.find(rgb, GameDriver.label(16), WHITE, PANEL));
		// GameDriver's JAD says MIDlet-Version: 1.0.0. The about text fits: no arrows, no scroll.
		String version = (String) GameDriver.midlet.getClass().getField("title").get(null);
		assertTrue(version.endsWith("v1.0.0"));
		assertNotNull(GameDriver.find(rgb, version, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0xc6682a, PANEL, true));
		assertFalse(arrow(rgb, true));
		assertFalse(arrow(rgb, false));
		GameDriver.press(GameDriver.DOWN);
		// When the text fits, DOWN leaves the first line at 0.
		assertEquals(0, line());
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.waitState(500, 3000);
		assertEquals(7, GameDriver.get("highlightIndex"));
	}
}
