import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Job 1: MULTIPLAYER > RACE picks an open track on 580, MULTIPLAYER > RANDOM RACE picks 3..6
 * checkpoints and an environment on 595, then both pick 2..4 players on 610, arrows shown only
 * while the count can move.
 */
public class MultiSetupTest {
	private static final int RIGHT_ARROW = 0x1E3A8A, LEFT_ARROW = 0x1E40AF;

	/** Arrow pixels right and left of the counter box, which starts at menuY. */
	private static int[] arrows() throws Exception {
		Thread.sleep(200);
		int[] rgb = GameDriver.paint();
		int y = (Integer) GameDriver.get("menuY");
		// The right arrow is looked for at x 100..116, the left at x 60..76, 24 rows from menuY.
		return new int[] {GameDriver.count(rgb, RIGHT_ARROW, 100, y, 16, 24), GameDriver.count(rgb, LEFT_ARROW, 60, y, 16, 24)};
	}

	private static void assertArrows(boolean right, boolean left) throws Exception {
		int[] a = arrows();
		// More than 20 pixels counts as an arrow shown.
		assertEquals("right arrow", right, a[0] > 20);
		assertEquals("left arrow", left, a[1] > 20);
	}

	@Test
	public void raceAndRandomRaceSetup() throws Exception {
		GameDriver.startToMenu();
		GameDriver.press(GameDriver.DOWN);
		// FIRE selects like SOFT_LEFT.
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitState(565, 3000);

		// RACE: the nine tracks, only track 0 open; a locked track cannot be picked.
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitState(580, 3000);
		assertEquals((byte) 3, GameDriver.get("raceType"));
		assertEquals(9, ((int[]) GameDriver.get("menuLines")).length);
		assertEquals(0, GameDriver.get("highlightIndex"));
		GameDriver.press(GameDriver.DOWN);
		// Moving the highlight sets currentLevel at once, even onto a locked track.
		assertEquals(1, GameDriver.get("currentLevel"));
		// A locked track has no select hint, and FIRE leaves the screen unchanged.
		assertNull(GameDriver.get("leftHint"));
		GameDriver.press(GameDriver.FIRE);
		assertEquals(580, GameDriver.state());
		GameDriver.press(GameDriver.UP);
		// An open track shows label 71 as its hint.
		assertEquals(GameDriver.label(71), GameDriver.get("leftHint"));
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitState(610, 3000);

		// Players 2..4, clamped at both ends.
		assertEquals(2, GameDriver.get("slotCount"));
		assertArrows(true, false);
		GameDriver.press(GameDriver.RIGHT);
		assertEquals(3, GameDriver.get("slotCount"));
		assertArrows(true, true);
		GameDriver.press(GameDriver.RIGHT);
		GameDriver.press(GameDriver.RIGHT);
		assertEquals(4, GameDriver.get("slotCount"));
		assertArrows(false, true);
		GameDriver.press(GameDriver.LEFT);
		// Three LEFTs from 4 stop at 2: the count does not go below 2.
		GameDriver.press(GameDriver.LEFT);
		GameDriver.press(GameDriver.LEFT);
		assertEquals(2, GameDriver.get("slotCount"));
		assertArrows(true, false);

		// Back to 580 and 565, then RANDOM RACE.
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.waitState(580, 3000);
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.waitState(565, 3000);
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitState(595, 3000);
		assertEquals((byte) 4, GameDriver.get("raceType"));
		// 595 lists three environments; LEFT and RIGHT change the checkpoint count instead of
		// moving the highlight.
		assertEquals(3, ((int[]) GameDriver.get("menuLines")).length);

		// Checkpoints 3..6 with LEFT/RIGHT, clamped at both ends.
		GameDriver.press(GameDriver.LEFT);
		// One LEFT reaches the lower end, 3.
		assertEquals(3, GameDriver.get("survivalLimit"));
		assertArrows(true, false);
		// Four RIGHTs from 3 would give 7; the count stops at 6.
		for (int i = 0; i < 4; i++)
			GameDriver.press(GameDriver.RIGHT);
		assertEquals(6, GameDriver.get("survivalLimit"));
		assertArrows(false, true);
		GameDriver.press(GameDriver.LEFT);
		GameDriver.press(GameDriver.LEFT);
		assertEquals(4, GameDriver.get("survivalLimit"));
		assertArrows(true, true);

		// Environment 1 (the second of three), then 3 players.
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitState(610, 3000);
		// The highlighted environment line becomes placeIndex.
		assertEquals(1, GameDriver.get("placeIndex"));
		GameDriver.press(GameDriver.RIGHT);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitState(1000, 20000);

		// A random race of 4 sections from 0..25, 3 cars, environment 1's tile sheet.
		assertEquals(3, GameDriver.get("slotCount"));
		assertEquals(3, ((int[]) GameDriver.get("carLives")).length);
		assertEquals(3, ((long[]) GameDriver.get("slotTimes")).length);
		// The section count follows the checkpoint count chosen, 4.
		assertEquals(4, GameDriver.get("map.sectionCount"));
		for (byte id : (byte[]) GameDriver.get("map.sectionIds"))
			assertTrue(id >= 0 && id <= 25);
		assertEquals(1, GameDriver.get("placeIndex"));
		assertEquals(0, GameDriver.get("activeSlot"));
		Thread.sleep(300);
		int[] rgb = GameDriver.paint();
		// Environment 1's grass top (0xE8C872) is on screen, environment 0's (0x3CB043) is not.
		assertTrue(GameDriver.count(rgb, 0xE8C872, 0, 24, 176, 140) > 100);
		assertEquals(0, GameDriver.count(rgb, 0x3CB043, 0, 24, 176, 140));
		// Every car starts with 2 lives, whatever the player count.
		assertArrayEquals(new int[] {2, 2, 2}, (int[]) GameDriver.get("carLives"));

		// A car strip with 64 colours, whose palette is 192 bytes long (0xC0 in the length's low
		// byte), still takes a player's colour patch: here all red.
		BufferedImage strip = new BufferedImage(4, 4, BufferedImage.TYPE_BYTE_INDEXED, new IndexColorModel(8, 64, new byte[64], new byte[64], new byte[64]));
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(strip, "png", png);
		// Sixty-four RGB triples of ff 00 00 fill the patch: every third byte from 0 is red.
		byte[] red = new byte[192];
		for (int i = 0; i < red.length; i += 3)
			red[i] = (byte) 0xff;
		ClassLoader loader = GameDriver.midlet.getClass().getClassLoader();
		Class<?> vehicle = loader.loadClass("Vehicle");
		// The car sheet and its patch are set straight into Vehicle's static fields before the
		// image is built.
		vehicle.getField("imageData").set(null, png.toByteArray());
		vehicle.getField("frameData").set(null, new byte[][] {red});
		Image car = (Image) loader.loadClass("Assets").getMethod("createCompositeImage", int.class, int.class).invoke(null, 81, 1);
		assertNotNull(car);
		int[] pixel = new int[1];
		car.getRGB(pixel, 0, 1, 0, 0, 1, 1);
		// Alpha is masked off; only the colour is compared.
		assertEquals(0xff0000, pixel[0] & 0xffffff);
	}
}
