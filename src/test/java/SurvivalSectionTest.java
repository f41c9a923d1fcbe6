import static org.junit.Assert.assertEquals;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.TreeSet;

import org.junit.Test;

/**
 * Survival's random sections (TileMap.pickSection) are 0-based ids into the 21 loaded sections: a
 * checkpoint late in the run (section 18 on, window pinned to the last ids) loads every id up to
 * 20 without ArrayIndexOutOfBounds, and the first window offers section 0. Once a window is used
 * up its marks start over, and the picks still stay inside it.
 */
public class SurvivalSectionTest {
	@Test
	public void checkpointsPickEverySectionIdFromZeroToTwenty() throws Throwable {
		GameDriver.startToMenu();
		GameDriver.press(GameDriver.FIRE);
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitState(590, 3000);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitState(1000, 15000);
		// Paused (refused during the countdown), the game thread leaves the map alone.
		GameDriver.waitFor("countdownActive", Boolean.FALSE, 10000);
		// The map is changed by reflection below, so the race must be paused first.
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.waitState(570, 3000);

		Object map = GameDriver.get("map");
		Class<?> c = map.getClass();
		Field used = c.getDeclaredField("usedSections");
		used.setAccessible(true);
		// Clearing usedSections starts the picks with no section marked as used.
		used.set(map, null);
		// Section 18 puts the checkpoint in the last window, ids 13 to 20.
		c.getField("currentSection").setInt(map, 18);
		Method onDeath = c.getMethod("onDeath");
		TreeSet<Integer> late = new TreeSet<Integer>();
		// Eight deaths over an eight-id window: the assertion holds only if every pick is a
		// different id.
		for (int i = 0; i < 8; i++) {
			onDeath.invoke(map);
			// chosenSection is static, hence the null target.
			late.add(c.getField("chosenSection").getInt(null));
		}
		assertEquals("[13, 14, 15, 16, 17, 18, 19, 20]", late.toString());

		used.set(map, null);
		Method pick = c.getDeclaredMethod("pickSection", int.class);
		pick.setAccessible(true);
		TreeSet<Integer> first = new TreeSet<Integer>();
		// The window for 0 has six ids, so six picks must cover 0 to 5 once each.
		for (int i = 0; i < 6; i++)
			first.add((Integer) pick.invoke(map, 0));
		assertEquals("[0, 1, 2, 3, 4, 5]", first.toString());

		// Thousands of picks as reset() makes them (0 and 2) and as the late checkpoint does (20).
		// A method handle: core reflection called this often makes accessors the MIDlet's loader refuses.
		MethodHandle picks = MethodHandles.lookup().unreflect(pick);
		// Each window is used up many times over; the sets must not grow, so picks stay inside
		// their window after the marks start over.
		for (int i = 0; i < 5000; i++) {
			first.add((int) picks.invoke(map, 0));
			first.add((int) picks.invoke(map, 2));
			late.add((int) picks.invoke(map, 20));
		}
		assertEquals("[0, 1, 2, 3, 4, 5]", first.toString());
		assertEquals("[13, 14, 15, 16, 17, 18, 19, 20]", late.toString());
	}
}
