import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/**
 * Job 4: OPTIONS (520). KEY CONFIG (1233) picks a key layout; SOUNDS (521) picks MUSIC, which
 * starts the title tune, or NO SOUNDS, which stops it. Both are saved in the "settings" store.
 */
public class MenuOptionsTest {
	private static final int OUTLINE = 0x0623fd;
	private static final Class<?>[] NONE = {};

	/**
	 * The field is overwritten with a different value before the reload, so the returned value can
	 * only come from the "settings" store.
	 */
	private static int loaded(String field, int overwrite) throws Exception {
		GameDriver.set(field, Integer.valueOf(overwrite));
		GameDriver.call("loadSettings", NONE);
		return ((Integer) GameDriver.get(field)).intValue();
	}

	/** Waits until the title tune's player is (or is not) started; the game loop starts it after 520. */
	private static boolean tuneStarted(boolean started) throws Exception {
		// The class is loaded through the midlet's class loader to reach the game's own static
		// players array.
		java.lang.reflect.Field f = GameDriver.midlet.getClass().getClassLoader().loadClass("MidiPlayer").getDeclaredField("players");
		f.setAccessible(true);
		long end = System.currentTimeMillis() + 5000;
		do {
			Player[] players = (Player[]) f.get(null);
			// A null array or an empty slot 0 counts as not started.
			if ((players != null && players[0] != null && players[0].getState() == Player.STARTED) == started)
				return true;
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		return false;
	}

	/** On 520 with SOUNDS highlighted: opens 521, moves with key, picks, and is back on 520. */
	private static void chooseSound(int key) throws Exception {
		GameDriver.press(GameDriver.SOFT_LEFT);
		GameDriver.waitState(521, 3000);
		GameDriver.press(key);
		GameDriver.press(GameDriver.SOFT_LEFT);
		GameDriver.waitState(520, 3000);
	}

	@Test
	public void keyLayoutAndSoundsAreChosenAndSaved() throws Exception {
		GameDriver.startToMenu();
		for (int i = 0; i < 4; i++)
			GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.SOFT_LEFT);
		GameDriver.waitState(520, 3000);
		Thread.sleep(200);
		// This is the outline row while KEY CONFIG is highlighted. The outline must later move
		// below it.
		int keyRow = GameDriver.rowOf(GameDriver.paint(), OUTLINE);

		GameDriver.press(GameDriver.SOFT_LEFT);
		GameDriver.waitState(1233, 3000);
		GameDriver.press(GameDriver.DOWN);
		// Two DOWNs pick the third layout, which is gameMode 2.
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.SOFT_LEFT);
		GameDriver.waitState(520, 3000);
		assertEquals(2, GameDriver.get("gameMode"));
		assertEquals(2, loaded("gameMode", 0));

		// SOUNDS, the second item, takes the highlight and shows its label.
		GameDriver.press(GameDriver.DOWN);
		assertEquals(1, GameDriver.get("highlightIndex"));
		Thread.sleep(200);
		int[] rgb = GameDriver.paint();
		// SOUNDS sits more than 8 pixel rows below KEY CONFIG.
		assertTrue(GameDriver.rowOf(rgb, OUTLINE) > keyRow + 8);
		assertTrue(GameDriver.count(rgb, OUTLINE, 0, 0, 176, 208) > 20);

		GameDriver.press(GameDriver.SOFT_LEFT);
		GameDriver.waitState(521, 3000);
		// 521 opens on the current setting: item 0 (NO SOUNDS) here, item 1 (MUSIC) once MUSIC is
		// saved.
		assertEquals(0, GameDriver.get("highlightIndex"));
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.SOFT_LEFT);
		GameDriver.waitState(520, 3000);
		assertEquals(1, GameDriver.get("highlightIndex"));
		assertTrue(tuneStarted(true));
		// MUSIC is saved as soundSetting 2, not as its item index 1.
		assertEquals(2, loaded("soundSetting", 0));

		GameDriver.press(GameDriver.SOFT_LEFT);
		GameDriver.waitState(521, 3000);
		assertEquals(1, GameDriver.get("highlightIndex"));
		GameDriver.press(GameDriver.UP);
		GameDriver.press(GameDriver.SOFT_LEFT);
		GameDriver.waitState(520, 3000);
		assertEquals(1, GameDriver.get("highlightIndex"));
		assertTrue(tuneStarted(false));
		// The overwrite is 2 this time, so reading 0 proves NO SOUNDS was stored.
		assertEquals(0, loaded("soundSetting", 2));

		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.waitState(500, 3000);
		assertEquals(4, GameDriver.get("highlightIndex"));

		// A tune the device could make no player for leaves its slot empty. MUSIC, NO SOUNDS and the
		// release when a race starts pass over it.
		java.lang.reflect.Field players = GameDriver.midlet.getClass().getClassLoader().loadClass("MidiPlayer").getDeclaredField("players");
		players.setAccessible(true);
		// A one-slot array whose only slot is null: the title tune has no player.
		players.set(null, new Player[1]);
		GameDriver.press(GameDriver.SOFT_LEFT);
		GameDriver.waitState(520, 3000);
		GameDriver.press(GameDriver.DOWN);
		chooseSound(GameDriver.DOWN);
		assertEquals(2, loaded("soundSetting", 0));
		chooseSound(GameDriver.UP);
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.waitState(500, 3000);
		// Four UPs take the highlight from OPTIONS (4) back to the top item before the race
		// starts.
		for (int i = 0; i < 4; i++)
			GameDriver.press(GameDriver.UP);
		GameDriver.startRace();
		// Starting a race releases the tunes and sets the array to null, even when its slot was
		// empty.
		assertEquals(null, players.get(null));
	}
}
