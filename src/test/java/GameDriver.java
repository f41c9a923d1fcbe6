import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Starts JTCMIDlet in the headless emulator (once per JVM) and drives it: keys in through the
 * emulator's event queue, game state read by reflection from the MIDlet's own class loader, and
 * pixels painted into an image.
 */
public final class GameDriver {
	/**
	 * These are the negative key codes sent to the display. press('2') passes a character code
	 * instead.
	 */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	public static MIDlet midlet;
	public static Canvas canvas;
	/**
	 * Loaded through the MIDlet's class loader so its fields belong to the running game. The same
	 * name from the test class path would be a different class.
	 */
	private static Class<?> game;

	private GameDriver() {
	}

	/** Starts the suite with the given extra JAD lines and waits for the canvas. */
	public static void start(String... jadLines) throws Exception {
		File jad = File.createTempFile("jtc", ".jad");
		jad.deleteOnExit();
		FileWriter w = new FileWriter(jad);
		w.write("MIDlet-1: JTC, /icon.png, JTCMIDlet\nMIDlet-Name: JTC\nMIDlet-Vendor: JTC\nMIDlet-Version: 1.0.0\n");
		for (String line : jadLines)
			w.write(line + "\n");
		w.close();
		org.microemu.app.Headless.main(new String[] {"--logCallLocation", "false", "JTCMIDlet", "--propertiesjad", jad.getPath()});
		midlet = MIDletBridge.getCurrentMIDlet();
		long end = System.currentTimeMillis() + 20000;
		// The wait is up to 20 s. If nothing appears, canvas is null and later reads fail.
		while (Display.getDisplay(midlet).getCurrent() == null && System.currentTimeMillis() < end)
			Thread.sleep(50);
		canvas = (Canvas) Display.getDisplay(midlet).getCurrent();
		game = midlet.getClass().getClassLoader().loadClass("Game");
	}

	/** Starts the suite and waits for the main menu, pressing FIRE to skip the title. */
	public static void startToMenu(String... jadLines) throws Exception {
		start(jadLines);
		waitState(400, 15000);
		press(FIRE);
		waitState(500, 10000);
	}

	private static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	/** Waits until the emulator's event queue has handled everything sent so far. */
	public static void sync() throws Exception {
		final CountDownLatch latch = new CountDownLatch(1);
		// callSerially runs after the events already queued. The await gives up silently after 5
		// s.
		Display.getDisplay(midlet).callSerially(new Runnable() {
			public void run() {
				latch.countDown();
			}
		});
		latch.await(5, TimeUnit.SECONDS);
	}

	/** Presses and releases a key, then lets the game loop see it for a few ticks. */
	public static void press(int key) throws Exception {
		display().keyPressed(key);
		sync();
		// The key is held for 150 ms so the game loop sees it down before the release.
		Thread.sleep(150);
		display().keyReleased(key);
		sync();
		Thread.sleep(150);
	}

	public static void hold(int key) throws Exception {
		display().keyPressed(key);
		sync();
	}

	public static void release(int key) throws Exception {
		display().keyReleased(key);
		sync();
	}

	public static int state() throws Exception {
		return ((Integer) get("screenState")).intValue();
	}

	public static void waitState(int state, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (state() != state && System.currentTimeMillis() < end)
			Thread.sleep(20);
		// Checked once more after the deadline, so a state reached at the last poll still passes.
		if (state() != state)
			throw new AssertionError("screen " + state + " not reached, at " + state());
	}

	/** Waits until a static or instance field of Game (or a path like "meter.boost") equals value. */
	public static boolean waitFor(String path, Object value, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			if (value.equals(get(path)))
				return true;
			Thread.sleep(20);
		}
		// A last read after the deadline, as in waitState.
		return value.equals(get(path));
	}

	/** Reads a field of the Game canvas, following dots: "meter.position.fixedX". */
	public static Object get(String path) throws Exception {
		Object o = canvas;
		Class<?> c = game;
		for (String name : path.split("\\.")) {
			Field f = field(c, name);
			// Field.get ignores the object for static fields and boxes primitives.
			o = f.get(o);
			if (o == null)
				return null;
			// The next name is looked up on the runtime class of the value just read. A null
			// anywhere ends the path with null.
			c = o.getClass();
		}
		return o;
	}

	public static void set(String name, Object value) throws Exception {
		field(game, name).set(canvas, value);
	}

	public static Object call(String name, Class<?>[] types, Object... args) throws Exception {
		Method m = game.getMethod(name, types);
		return m.invoke(canvas, args);
	}

	private static Field field(Class<?> c, String name) throws NoSuchFieldException {
		// Superclasses are searched too, and the nearest declaration wins.
		for (Class<?> k = c; k != null; k = k.getSuperclass()) {
			try {
				Field f = k.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** Label text of the string table the game shows. */
	public static String label(int i) throws Exception {
		return ((String[]) get("labels"))[i];
	}

	/** Paints the canvas into a 176x208 image and returns its pixels. */
	public static int[] paint() throws Exception {
		return paint(false);
	}

	private static int[] paint(final boolean full) throws Exception {
		// The size is fixed at 176x208, and count, find and rowOf all index rows with stride 176.
		final Image img = Image.createImage(176, 208);
		final int[] rgb = new int[176 * 208];
		final Exception[] error = new Exception[1];
		final CountDownLatch latch = new CountDownLatch(1);
		// Painting runs on the event thread. An exception there is passed back through error[0]
		// and rethrown by the caller.
		Display.getDisplay(midlet).callSerially(new Runnable() {
			public void run() {
				try {
					if (full) {
						set("needsHudRedraw", Boolean.TRUE);
						set("needsTopRedraw", Boolean.TRUE);
						set("needsStatusRedraw", Boolean.TRUE);
					}
					display().paint(img.getGraphics());
					img.getRGB(rgb, 0, 176, 0, 0, 176, 208);
				} catch (Exception e) {
					error[0] = e;
				} finally {
					latch.countDown();
				}
			}
		});
		// If the latch times out, the pixels may be partly or wholly unpainted.
		latch.await(5, TimeUnit.SECONDS);
		if (error[0] != null)
			throw error[0];
		return rgb;
	}

	/** True when each channel differs by less than 40 (the emulator dithers some colours). */
	public static boolean near(int a, int b) {
		// Shifts 0, 8 and 16 cover blue, green and red. Alpha is ignored.
		for (int shift = 0; shift < 24; shift += 8)
			if (Math.abs(((a >> shift) & 0xff) - ((b >> shift) & 0xff)) >= 40)
				return false;
		return true;
	}

	/** Number of pixels near the given colour inside a rectangle. */
	public static int count(int[] rgb, int colour, int x, int y, int w, int h) {
		int n = 0;
		// There is no bounds check, so the rectangle must lie inside 176x208.
		for (int j = y; j < y + h; j++)
			for (int i = x; i < x + w; i++)
				if (near(rgb[j * 176 + i], colour))
					n++;
		return n;
	}

	/**
	 * Number of pixels near the colour in the full-width rows y..y+h-1, leaving out each row that
	 * the shown tip's yellow text (0xffd303), or the shadow under it, reaches: how much of what is
	 * behind the text it covers depends on the machine's font.
	 */
	public static int countClearOfTip(int[] rgb, int colour, int y, int h) {
		int n = 0;
		boolean text = false;
		for (int j = y; j < y + h; j++) {
			// The row after a text row is skipped too, since that row may hold the shadow.
			boolean shadow = text;
			text = count(rgb, 0xffd303, 0, j, 176, 1) > 0;
			if (!text && !shadow)
				n += count(rgb, colour, 0, j, 176, 1);
		}
		return n;
	}

	/**
	 * Where the string, drawn as the game draws text (small system font) in the given colour over
	 * the given background, appears in the pixels: the top-left corner {x, y}, or null.
	 */
	public static int[] find(int[] rgb, String s, int colour, int background) {
		return find(rgb, s, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), colour, background, false);
	}

	/** As find, in the given font, with or without the game's black shadow one pixel down-right. */
	public static int[] find(int[] rgb, String s, Font font, int colour, int background, boolean shadow) {
		int d = shadow ? 1 : 0, w = font.stringWidth(s) + d, h = font.getHeight() + d;
		Image img = Image.createImage(w, h);
		Graphics g = img.getGraphics();
		g.setColor(background);
		g.fillRect(0, 0, w, h);
		g.setFont(font);
		if (shadow) {
			g.setColor(0);
			g.drawString(s, 1, 1, Graphics.TOP | Graphics.LEFT);
		}
		g.setColor(colour);
		g.drawString(s, 0, 0, Graphics.TOP | Graphics.LEFT);
		int[] t = new int[w * h];
		img.getRGB(t, 0, w, 0, 0, w, h);
		// Rows are scanned top to bottom, then x left to right, so the first match found is
		// returned.
		for (int y = 0; y + h <= rgb.length / 176; y++)
			search: for (int x = 0; x + w <= 176; x++) {
				for (int j = 0; j < h; j++)
					for (int i = 0; i < w; i++)
						if (!near(t[j * w + i], rgb[(y + j) * 176 + x + i]))
							continue search;
				return new int[] {x, y};
			}
		return null;
	}

	/** Mean row of the pixels near the colour (the highlighted menu item's outline), or -1. */
	public static int rowOf(int[] rgb, int colour) {
		int n = 0, sum = 0;
		for (int i = 0; i < rgb.length; i++)
			if (near(rgb[i], colour)) {
				n++;
				sum += i / 176;
			}
		// Integer mean, so the row is rounded down.
		return n == 0 ? -1 : sum / n;
	}

	/** An image of the game's cache (Assets.image), loaded or null. */
	public static Image image(int id) throws Exception {
		Class<?> assets = midlet.getClass().getClassLoader().loadClass("Assets");
		return (Image) assets.getMethod("image", new Class<?>[] {int.class}).invoke(null, Integer.valueOf(id));
	}

	/** On the name entry screen 1200: waits for the result panel, types A (key 2) and confirms with the left soft key. */
	public static void enterName() throws Exception {
		long end = System.currentTimeMillis() + 10000;
		// The wait ends once cameraY reaches -viewHeight or after 10 s, without failing.
		while (((Integer) get("map.cameraY")).intValue() > -((Integer) get("map.viewHeight")).intValue() && System.currentTimeMillis() < end)
			Thread.sleep(20);
		press('2');
		press(SOFT_LEFT);
	}

	/** From the main menu: SINGLEPLAYER, RACE, the highlighted track; waits for the race screen 1000. */
	public static void startRace() throws Exception {
		press(FIRE);
		waitState(560, 5000);
		press(FIRE);
		waitState(580, 5000);
		press(FIRE);
		waitState(1000, 15000);
	}

	/** From the main menu: MULTIPLAYER, RACE, the highlighted track, two players; waits for the race screen 1000. */
	public static void startMultiRace() throws Exception {
		press(DOWN);
		press(FIRE);
		waitState(565, 3000);
		press(FIRE);
		waitState(580, 3000);
		press(FIRE);
		waitState(610, 3000);
		press(FIRE);
		waitState(1000, 20000);
	}

	/** Like paint(), but the HUD and soft-key bar are redrawn in full, as on a fresh screen. */
	public static int[] paintAll() throws Exception {
		return paint(true);
	}

	/**
	 * Pixels of status-row icon i in its colour, or in the pink of the burst that a pickup draws
	 * over the row for up to 2 s (frontLayer): under the burst the icon is still there.
	 */
	public static int statusIcon(int[] rgb, int colour, int i) throws Exception {
		int barY = ((Integer) get("barY")).intValue();
		// Icon i sits at x 92 + 16i. Example: i 2 covers x 124..139.
		return count(rgb, colour, 92 + 16 * i, barY, 16, 16) + count(rgb, 0xffc0e0, 92 + 16 * i, barY, 16, 16);
	}

	/** A string-table label with its %0.. placeholders filled, as the game formats it. */
	public static String format(int label, String... args) throws Exception {
		Class<?> assets = midlet.getClass().getClassLoader().loadClass("Assets");
		return (String) assets.getMethod("formatString", String.class, String[].class).invoke(null, label(label), args);
	}

	/**
	 * Life icons (frame 5 of image 88) drawn in the race's bottom bar. The bar is repainted only on
	 * request, so the request is set before each try.
	 */
	public static int lifeIcons() throws Exception {
		int n = 0;
		// Up to ten paints, stopping at the first that shows any icon pixels.
		for (int i = 0; i < 10 && n == 0; i++) {
			int[] rgb = paintAll();
			int cell = (Integer) get("cellSize");
			int px = count(rgb, 0xFF69B4, (Integer) get("iconX"), (Integer) get("iconY"), 3 * cell, cell);
			// Rounded to whole icons: a few icon pixels can be overdrawn.
			n = (px + cell * cell / 2) / (cell * cell);
		}
		return n;
	}
}
