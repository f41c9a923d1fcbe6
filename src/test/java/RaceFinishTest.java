import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Job 5: driving track 1 over the finish line gives the result with the time; the time enters the
 * empty table, so the name is typed by multi-tap (1200), stored, saved in "hiScores" and shown on
 * HIGHSCORE; the win unlocks track 2 and saves it; RESTART asks first, NEXT LEVEL loads track 2.
 */
public class RaceFinishTest {
	private static String name() throws Exception {
		return GameDriver.get("nameBuffer").toString();
	}

	/** A quick press, well inside the 650 ms multi-tap repeat. */
	private static void tap(int key) throws Exception {
		GameDriver.hold(key);
		Thread.sleep(60);
		GameDriver.release(key);
		// The pause after release keeps taps apart as separate presses.
		Thread.sleep(60);
	}

	private static DataInputStream record(String store) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(store, false);
		// Only record 1 is read; the bytes are already copied, so the store can be closed before
		// parsing.
		byte[] data = rs.getRecord(1);
		rs.closeRecordStore();
		return new DataInputStream(new ByteArrayInputStream(data));
	}

	@Test
	public void finishEntersNameUnlocksNextTrackAndShowsHighscore() throws Exception {
		GameDriver.startToMenu();
		GameDriver.startRace();
		// Long enough to drive the whole track on AUTO GAS.
		GameDriver.waitState(1200, 110000);
		assertEquals((byte) 2, GameDriver.get("lastResult"));
		long time = ((Long) GameDriver.get("resultTime")).longValue();
		assertTrue("time " + time, time > 50000 && time < 90000);

		// Once the result panel is in, the empty name line shows a blinking cursor.
		int viewHeight = ((Integer) GameDriver.get("map.viewHeight")).intValue();
		long end = System.currentTimeMillis() + 5000;
		while (((Integer) GameDriver.get("map.cameraY")).intValue() > -viewHeight && System.currentTimeMillis() < end)
			Thread.sleep(20);
		GameDriver.paint();
		// The name line sits 8 pixels below menuY.
		int lineY = ((Integer) GameDriver.get("menuY")).intValue() + 8;
		int cursor = 0;
		for (int i = 0; i < 40 && cursor == 0; i++) {
			long t = ((Long) GameDriver.get("gameTime")).longValue();
			// Looked for only while gameTime is between 550 and 850; up to 40 tries 50 ms apart, 2
			// s in all.
			if (t > 550 && t < 850)
				cursor = GameDriver.count(GameDriver.paint(), 0xffffff, 84, lineY, 10, 10);
			Thread.sleep(50);
		}
		assertTrue("cursor", cursor >= 10);
		// No OK hint while the name is still empty.
		assertEquals(null, GameDriver.get("leftHint"));

		// Multi-tap on 2 runs A, B, C, 2 and round again; a pause over 650 ms starts a new letter.
		String[] taps = {"A", "B", "C", "2", "A", "B"};
		for (String expected : taps) {
			tap('2');
			assertEquals(expected, name());
		}
		// 800 ms is over the 650 ms repeat, so the next tap starts a new letter.
		Thread.sleep(800);
		tap('2');
		assertEquals("BA", name());
		// DELETE on the right soft key, OK on the left.
		tap(GameDriver.SOFT_RIGHT);
		assertEquals("B", name());
		Thread.sleep(800);
		// Also after a pause, so 5 starts its first letter, J.
		tap('5');
		assertEquals("BJ", name());
		assertEquals(GameDriver.label(76), GameDriver.get("leftHint"));
		assertEquals(GameDriver.label(77), GameDriver.get("rightHint"));
		int[] typed = GameDriver.paint();
		// The name is written in the line, left of where the cursor blinks.
		assertTrue(GameDriver.count(typed, 0x202020, 60, lineY, 32, 10) < 300);
		GameDriver.press(GameDriver.SOFT_LEFT);
		GameDriver.waitState(1100, 2000);

		// Stored first in track 1's table and saved; track 2 unlocked and saved.
		assertEquals("BJ", ((String[]) GameDriver.get("scoreNames"))[0]);
		assertEquals(time, ((long[]) GameDriver.get("scoreTimes"))[0]);
		// The first long in hiScores is the top row's time.
		assertEquals(time, record("hiScores").readLong());
		assertEquals(1, GameDriver.get("maxLevel"));
		assertEquals(1, record("settings").readInt());
		GameDriver.paint();
		String[] texts = (String[]) GameDriver.get("optionTexts");
		// The panel's time matches formatTime with both flags set.
		assertEquals(GameDriver.call("formatTime", new Class<?>[] {long.class, boolean.class, boolean.class}, time, true, true), texts[2]);
		assertEquals(GameDriver.label(171), texts[3]);
		assertEquals(GameDriver.label(79), texts[4]);
		// 23 (NEXT LEVEL) appears after a win, second in the list.
		assertArrayEquals(new int[] {21, 23, 22, 24}, (int[]) GameDriver.get("menuLines"));

		// RESTART asks ARE YOU SURE? and NO keeps the result; NEXT LEVEL loads track 2.
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitState(607, 2000);
		assertEquals(GameDriver.label(74), GameDriver.get("leftHint"));
		assertEquals(GameDriver.label(75), GameDriver.get("rightHint"));
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.waitState(1100, 2000);
		// One DOWN reaches NEXT LEVEL.
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitState(1000, 15000);
		// currentLevel counts from 0, so track 2 is 1.
		assertEquals(1, GameDriver.get("currentLevel"));

		// Pause > MAIN MENU > YES, then HIGHSCORE shows the entry on track 1's page.
		assertTrue(GameDriver.waitFor("countdownActive", Boolean.FALSE, 6000));
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.waitState(570, 2000);
		// Four DOWNs reach MAIN MENU, item 4 of the pause menu.
		for (int i = 0; i < 4; i++)
			GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitState(605, 2000);
		GameDriver.press(GameDriver.SOFT_LEFT);
		GameDriver.waitState(400, 3000);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitState(500, 5000);
		// Two DOWNs in the main menu reach HIGHSCORE.
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitState(510, 2000);
		// Page 0 shows track 1's table.
		assertEquals(0, GameDriver.get("menuCursor"));
		int[] table = GameDriver.paint();
		// Rows 1 and 2 share the row colour; row 1 also has the name and a time, row 2 only 00:00:00.
		int rowH = 0;
		// Scans column 20 down from y 100 for the first row's top edge.
		for (int y = 100; y < 190 && rowH == 0; y++)
			if (GameDriver.near(table[y * 176 + 20], 0x813a0c))
				rowH = y;
		assertTrue(rowH > 0);
		// Rows are 17 pixels apart; the name and time in row 1 cover row colour that row 2 keeps.
		assertNotEquals(GameDriver.count(table, 0x813a0c, 16, rowH, 144, 12), GameDriver.count(table, 0x813a0c, 16, rowH + 17, 144, 12));
	}
}
