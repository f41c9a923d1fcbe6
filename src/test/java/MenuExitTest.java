import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 7: EXIT (600): NO returns to the menu, YES ends the MIDlet and releases the tune. */
public class MenuExitTest {
	@Test
	public void noReturnsAndYesEndsTheMidlet() throws Exception {
		GameDriver.startToMenu();
		// Eight DOWNs reach EXIT, item 8.
		for (int i = 0; i < 8; i++)
			GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.SOFT_LEFT);
		GameDriver.waitState(600, 3000);
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.waitState(500, 3000);
		assertEquals(8, GameDriver.get("highlightIndex"));

		// Music on, as after OPTIONS > SOUNDS > MUSIC, so there is a player to release.
		GameDriver.set("soundSetting", GameDriver.get("musicSetting"));
		Class<?> midi = GameDriver.midlet.getClass().getClassLoader().loadClass("MidiPlayer");
		midi.getMethod("play", new Class<?>[] {int.class, int.class}).invoke(null, Integer.valueOf(0), Integer.valueOf(-1));
		Field players = midi.getDeclaredField("players");
		players.setAccessible(true);
		// A player must exist before YES, so the null below shows it was released.
		assertNotNull(players.get(null));

		GameDriver.press(GameDriver.SOFT_LEFT);
		GameDriver.waitState(600, 3000);
		// YES: only the press, since the MIDlet is gone before a release could be sent.
		GameDriver.hold(GameDriver.SOFT_LEFT);
		long end = System.currentTimeMillis() + 5000;
		// The MIDlet's context is polled for up to 5 s until it is gone.
		while (MIDletBridge.getMIDletContext(GameDriver.midlet) != null && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertNull("notifyDestroyed", MIDletBridge.getMIDletContext(GameDriver.midlet));
		assertEquals(Boolean.FALSE, GameDriver.get("running"));
		assertNull(players.get(null));
	}
}
