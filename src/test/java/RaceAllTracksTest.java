import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Job 5, last track: with tracks 1-8 won (maxLevel 8), winning track 9 shows the all-tracks message
 * once before the result menu, saves the unlock, and CHANGE LEVEL then offers every track.
 */
public class RaceAllTracksTest {
	@Test
	public void winningTheLastTrackShowsTheAllTracksMessage() throws Exception {
		GameDriver.startToMenu();
		// Tracks 1-8 counted as won, so track 9 (index 8) can be picked.
		GameDriver.set("maxLevel", Integer.valueOf(8));
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitState(560, 5000);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitState(580, 5000);
		// Eight DOWN presses move from track 1 to track 9.
		for (int i = 0; i < 8; i++)
			GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitState(1000, 15000);
		assertEquals(8, GameDriver.get("currentLevel"));

		// The long wait covers driving the whole track on AUTO GAS.
		GameDriver.waitState(1200, 110000);
		int viewHeight = ((Integer) GameDriver.get("map.viewHeight")).intValue();
		long end = System.currentTimeMillis() + 5000;
		// Keys are sent only once the result panel has slid fully in (cameraY at -viewHeight).
		while (((Integer) GameDriver.get("map.cameraY")).intValue() > -viewHeight && System.currentTimeMillis() < end)
			Thread.sleep(20);
		// One letter and OK end the name entry.
		GameDriver.press('2');
		GameDriver.press(GameDriver.SOFT_LEFT);
		GameDriver.waitState(1100, 2000);

		// The all-tracks message with OK only; every track stays unlocked in the saved settings.
		assertEquals(Boolean.TRUE, GameDriver.get("gameWon"));
		RecordStore rs = RecordStore.openRecordStore("settings", false);
		// The first int of the settings record is maxLevel, so at least 9 means track 9's win was
		// saved.
		assertTrue(new DataInputStream(new ByteArrayInputStream(rs.getRecord(1))).readInt() >= 9);
		rs.closeRecordStore();
		GameDriver.paint();
		assertArrayEquals(new String[] {GameDriver.label(170), GameDriver.label(178)}, (String[]) GameDriver.get("optionTexts"));
		assertEquals(GameDriver.label(76), GameDriver.get("leftHint"));
		// No right soft key: OK is the only way out of the message.
		assertEquals(null, GameDriver.get("rightHint"));

		// OK gives the result menu, without NEXT LEVEL.
		GameDriver.press(GameDriver.SOFT_LEFT);
		assertFalse(((Boolean) GameDriver.get("gameWon")).booleanValue());
		assertArrayEquals(new int[] {21, 22, 24}, (int[]) GameDriver.get("menuLines"));
		// The message is shown once: with the settings read back as at the next start of the game,
		// coming back to the result screen (RESTART > NO) gives the result menu again.
		GameDriver.call("loadSettings", new Class<?>[0]);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitState(607, 2000);
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.waitState(1100, 2000);
		assertFalse(((Boolean) GameDriver.get("gameWon")).booleanValue());
		assertEquals(GameDriver.label(71), GameDriver.get("leftHint"));
		// CHANGE LEVEL opens the track list with every track open.
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitState(580, 3000);
		// With all nine tracks open, UP steps from index 8 down to 0, and each track keeps the
		// select hint.
		for (int i = 8; i >= 0; i--) {
			assertEquals(i, GameDriver.get("highlightIndex"));
			assertEquals(GameDriver.label(71), GameDriver.get("leftHint"));
			GameDriver.press(GameDriver.UP);
		}
	}
}
