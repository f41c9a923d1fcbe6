/*
 * Opens the highscore screen (510) as the third main-menu item, checks that the first table is
 * empty, stores two entries through insertScore, and pages with RIGHT and LEFT to check which
 * table is shown and what its rows hold. Text is found in a painted frame by its colour over a
 * given background colour.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * Job 2: HIGHSCORE (510) pages through the 13 tables with LEFT/RIGHT; an empty table says NO
 * HIGHSCORES, a stored entry shows rank, name and formatted time (track tables) or score.
 */
public class MenuHighscoreTest {
	private static final int WHITE = 0xffffff, PANEL = 0x4e1807, ROW = 0x813a0c;

	/**
	 * Waits 200 ms so the captured frame reflects the latest state.
	 */
	private static int[] page() throws Exception {
		Thread.sleep(200);
		return GameDriver.paint();
	}

	@Test
	public void pagesShowEmptyTablesAndEntries() throws Exception {
		GameDriver.startToMenu();
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.SOFT_LEFT);
		GameDriver.waitState(510, 3000);
		assertEquals(0, GameDriver.get("menuCursor"));
		int[] rgb = page();
		assertNotNull(GameDriver.find(rgb, GameDriver.label(78), WHITE, PANEL));
		assertNotNull(GameDriver.find(rgb, GameDriver.label(49), WHITE, PANEL));

		// As the race does on a finish: 65430 ms on track 0, a score of 4321 in survival (table 12).
		Class<?>[] types = {long.class, String.class, int.class};
		GameDriver.call("insertScore", types, Long.valueOf(65430), "ANNA", Integer.valueOf(0));
		GameDriver.call("insertScore", types, Long.valueOf(4321), "BOB", Integer.valueOf(12));
		rgb = page();
		assertNull(GameDriver.find(rgb, GameDriver.label(49), WHITE, PANEL));
		int[] rank = GameDriver.find(rgb, "1.", WHITE, ROW);
		int[] name = GameDriver.find(rgb, "ANNA", WHITE, ROW);
		// 65430 ms is shown as minutes, seconds and hundredths: 65 s gives 1:05, and 430 ms gives
		// 43.
		int[] time = GameDriver.find(rgb, "1:05:43", WHITE, ROW);
		assertNotNull(rank);
		assertNotNull(name);
		assertNotNull(time);
		// Rank, name and time share the same second coordinate, so they sit on one row.
		assertEquals(rank[1], name[1]);
		assertEquals(rank[1], time[1]);

		// Thirteen RIGHT presses from table 0 end on 12, not 0, so paging stops at the last table
		// instead of wrapping.
		for (int i = 0; i < 13; i++)
			GameDriver.press(GameDriver.RIGHT);
		assertEquals(12, GameDriver.get("menuCursor"));
		rgb = page();
		assertNotNull(GameDriver.find(rgb, GameDriver.label(57), WHITE, PANEL));
		assertNotNull(GameDriver.find(rgb, "BOB", WHITE, ROW));
		assertNotNull(GameDriver.find(rgb, "4321", WHITE, ROW));

		GameDriver.press(GameDriver.LEFT);
		assertEquals(11, GameDriver.get("menuCursor"));
		rgb = page();
		// Table 11 has no entry and shows the empty-table label.
		assertNotNull(GameDriver.find(rgb, GameDriver.label(89), WHITE, PANEL));
		assertNotNull(GameDriver.find(rgb, GameDriver.label(49), WHITE, PANEL));

		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.waitState(500, 3000);
		// Leaving restores the highlight to item 2, the highscore entry.
		assertEquals(2, GameDriver.get("highlightIndex"));
	}
}
