import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The start job: splash 250, splash 300, title 400, main menu 500 with its nine items. */
public class StartTest {
	@Test
	public void startsThroughSplashAndTitleToMainMenu() throws Exception {
		GameDriver.start();
		GameDriver.waitState(250, 5000);
		GameDriver.waitState(300, 5000);
		GameDriver.waitState(400, 5000);
		// The title runs its intro and demo replay, then opens the menu by itself.
		GameDriver.waitState(500, 20000);
		assertEquals(9, ((int[]) GameDriver.get("menuLines")).length);
		Thread.sleep(300);
		int[] rgb = GameDriver.paint();
		// The highlighted item is drawn with a blue outline, the soft-key labels in the bottom bar.
		assertTrue(GameDriver.count(rgb, 0x0623fd, 0, 0, 176, 190) > 20);
		// Pixel at row 200, column 88 of the 176-wide frame gives the bottom bar's ground colour.
		int ground = rgb[176 * 200 + 88];
		// The bar is 176 × 18 from row 190; more than 20 pixels differing from ground means labels
		// are drawn.
		assertTrue(176 * 18 - GameDriver.count(rgb, ground, 0, 190, 176, 18) > 20);
	}
}
