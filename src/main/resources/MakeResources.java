import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.zip.*;

/**
 * Generates every data resource the game reads (see RESOURCES.md): /pak.idx, /FILE, /FILE_OFF,
 * the single pack /r0.pak (ids 0..234 in id order), /logo0.png, /logo1.png and /icon.png.
 * Run from this directory: java MakeResources.java
 */
public class MakeResources {
	// Engine constants the data is built for.
	static final int T = 16;	// tile size (sheet height / 8), cellSize and UI unit
	static final int S = 21;	// Constants.vehicleSegments: frames in image 80, rows in table 84
	static final int F = 8;	// Constants.frameCount: frames in crash strip 86
	static final int IDS = 235;	// resource ids 0..234
	// Level sections (ids 25..55 = sections 0..30). Sample k lies at x = k*T/2.
	static final int C = 200, R = 16, K = 2 * C, H0 = 128;
	static final int FLAT_END_K = K - 24;	// samples >= this (last 12 tiles) stay flat H0, type 0
	// Race sections 0..26 and tutorial 30.
	static final int HILL_K = 64;	// 32 px hill over k 64..103
	static final int DIP_K = 128;	// 32 px dip over k 128..157
	static final int RAMP_K = 182, RAMP_LIP_K = 194;	// 24 px ramp, lip at x = 1552
	static final int HAZARD_K0 = 197, HAZARD_K1 = 204;	// type 1 right after the lip
	static final int TUT_HAZARD_K0 = 325, TUT_HAZARD_K1 = FLAT_END_K - 1;	// tutorial step 6 crash zone
	// Crash-mode sections 27..29.
	static final int CRASH_RAMP_K = 80, CRASH_LIP_K = 104;	// 48 px ramp, lip (type 2) at x = 832
	static final int CRASH_TARGET_K = 161;	// type 3 target, lip + 456 px: the middle of where the rear wheel is when the car crashes on full gas (415-505 px)
	static final int CRASH_FLOOR_END_K = FLAT_END_K - 17;	// floor at H0+32 up to here, then rises to H0
	// Replays 0..3: 80 frames each, x step per frame.
	static final int[] REPLAY_STEP = {3, 2, 4, 3};

	static byte[][] res = new byte[IDS][];

	public static void main(String[] a) throws IOException {
		// The crash target must lie on the floor between the lip and the point where the floor
		// rises. Otherwise the type 3 cell would sit on the lip, on the rise or in the flat end.
		if (CRASH_TARGET_K <= CRASH_LIP_K + 1 || CRASH_TARGET_K >= CRASH_FLOOR_END_K)
			throw new IllegalStateException("crash target outside the crash floor");
		// Ids that are never assigned stay zero-length, so their pak.idx offset equals the next
		// id's offset.
		Arrays.fill(res, new byte[0]);
		for (int i = 0; i < 4; i++) res[i] = replay(REPLAY_STEP[i]);
		res[9] = hex("4D546864 00000006 0000 0001 0060 4D54726B 00000026 00FF510307A120 00C000"
			+ " 00903C40 60803C40 00904040 60804040 00904340 60804340 00FF2F00");	// SMF 0: C-E-G, 1.5 s
		Object[][] solids = {	// id, w, h, colour
			{4, 144, 40, 0xE87722}, {5, 176, 48, 0x6B8E23}, {6, 64, 24, 0xFFFFFF},
			{16, 8, 12, 0x1E3A8A}, {17, 8, 12, 0x1E40AF}, {18, 12, 8, 0x2563EB}, {19, 12, 8, 0x3B82F6},
			{20, 40, 40, 0x9CA3AF}, {21, 64, 36, 0xA78BFA}, {22, 64, 36, 0x8B5CF6}, {23, 64, 36, 0x7C3AED},
			{24, 8, 8, 0xF59E0B}, {64, 4, 4, 0xFF6600}, {65, 6, 6, 0xFFFF66}, {66, 4, 4, 0xFFC0E0},
			{67, 4, 4, 0xC2A878}, {68, 6, 6, 0x606060}, {69, 10, 6, 0x8B0000}, {70, 8, 8, 0x444444},
			{71, 12, 6, 0xA0522D}, {72, 12, 64, 0x111111}, {73, 12, 64, 0x888888}, {85, 32, 16, 0x00E5FF},
			{87, 8, 8, 0x202020}, {89, 32, 24, 0x4B0082}, {92, 40, 20, 0x00C000}, {93, 176, 24, 0x303030},
			{94, 16, 12, 0xF0F0F0}, {95, 16, 12, 0xFF8C00}, {98, 16, 40, 0x0000CD}, {99, 16, 32, 0x228B22},
			{100, 32, 32, 0xFF00FF}, {101, 8, 24, 0x8B008B}};
		for (Object[] s : solids) res[(int) s[0]] = solid((int) s[1], (int) s[2], (int) s[3]);
		res[86] = strip(F * 32, 32, F, false, 0xFF4500, 0xFFA500);
		res[88] = strip(9 * T, T, 9, false, 0x00BFFF, 0xDC143C, 0x9370DB, 0xFFD700, 0x8B4513, 0xFF69B4,
			0xC0C0C0, 0xDAA520, 0x50C878);
		res[90] = strip(72, 9, 12, false, 0xFFFFFF, 0xC8C8C8);
		res[91] = strip(96, 12, 12, false, 0xFFFF00, 0xD8B800);
		res[97] = strip(20, 40, 4, true, 0xD01010, 0x1040E0, 0x10B020, 0xF0D000);
		int[][] env = {{0x8B5A2B, 0x3CB043, 0xE02020, 0x6B4423}, {0xD2B48C, 0xE8C872, 0xE02020, 0xB8956A},
			{0x7A828C, 0xF0F8FF, 0xE02020, 0x5A626C}};	// dirt, grass top, hazard, other cells
		for (int e = 0; e < 3; e++) {
			byte[] px = new byte[128 * 128];
			// Cell index = tile row * 8 + tile column, capped at 3. Cells 0, 1 and 2 get dirt,
			// grass top and hazard, and every other cell gets palette entry 3. Example: pixel y
			// 20, x 40 is tile row 1, column 2, so 10, capped to 3.
			for (int i = 0; i < px.length; i++) px[i] = (byte) Math.min(3, (i / 128 / T) * 8 + i % 128 / T);
			res[74 + e] = png(128, 128, env[e], false, px);
		}
		int[] pal = new int[16];	// 0 transparent, 1 body, 2 window, 3 dark, rest grey
		Arrays.fill(pal, 0x808080);
		pal[0] = 0; pal[1] = 0xD01010; pal[2] = 0x99CCFF; pal[3] = 0x202020;
		res[80] = car(pal);
		int[] patch = {0x1040E0, 0x10B020, 0xF0D000};	// players 2..4: blue, green, yellow
		for (int i = 0; i < 3; i++) {
			pal[1] = patch[i];
			// The raw 16-entry RGB palette (48 bytes) is stored, not a PNG. Only index 1, the body
			// colour, differs from image 80.
			res[81 + i] = palette(pal);
		}
		res[84] = out(d -> {
			// Row k starts at 32*k, the left edge of frame k in image 80, whose frames are 32 px
			// wide.
			for (int k = 0; k < S; k++) for (int v : new int[] {32 * k, 0, 32, 16, 5, 11}) d.writeInt(v);
		});
		for (int id = 0; id <= 30; id++) res[25 + id] = section(id);
		byte[] font = font();
		for (int i = 0xE1; i <= 0xE4; i++) res[i] = font;

		ByteArrayOutputStream pak = new ByteArrayOutputStream();
		// There are IDS + 1 offsets, so id i spans off[i]..off[i+1] and the last entry is the pack
		// length.
		int[] off = new int[IDS + 1];
		for (int i = 0; i < IDS; i++) {
			off[i] = pak.size();
			pak.write(res[i]);
		}
		off[IDS] = pak.size();
		write("pak.idx", out(d -> { for (int o : off) d.writeInt(o); }));
		write("FILE", out(d -> { d.writeShort(1); d.writeUTF("/r0.pak"); }));
		write("FILE_OFF", out(d -> { d.writeShort(1); d.writeInt(0); }));
		write("r0.pak", pak.toByteArray());
		write("logo0.png", solid(120, 60, 0x1E90FF));
		write("logo1.png", solid(120, 60, 0xFF8C00));
		write("icon.png", solid(16, 16, 0xD01010));
	}

	interface W { void w(DataOutputStream d) throws IOException; }

	static byte[] out(W w) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		w.w(d);
		d.flush();
		return b.toByteArray();
	}

	static void write(String name, byte[] data) throws IOException {
		Files.write(Paths.get(name), data);
		System.out.println(name + " " + data.length);
	}

	static byte[] hex(String s) {
		s = s.replace(" ", "");
		byte[] b = new byte[s.length() / 2];
		// Pairs of hex digits are read after the spaces are removed. A trailing odd digit is
		// dropped by the length / 2.
		for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	// 8-bit indexed PNG: IHDR, PLTE, optional tRNS (index 0 transparent), IDAT, IEND
	static byte[] png(int w, int h, int[] pal, boolean trans0, byte[] px) throws IOException {
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		// Every PNG scanline starts with its filter-type byte, so each row here is w + 1 bytes.
		for (int y = 0; y < h; y++) {
			raw.write(0);	// filter: none
			raw.write(px, y * w, w);
		}
		Deflater def = new Deflater(9);
		def.setInput(raw.toByteArray());
		def.finish();
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		while (!def.finished()) z.write(buf, 0, def.deflate(buf));
		def.end();
		return out(d -> {
			d.write(hex("89504E470D0A1A0A"));
			// Bit depth 8, colour type 3 (palette), then compression, filter and interlace all 0.
			chunk(d, "IHDR", out(c -> { c.writeInt(w); c.writeInt(h); c.write(new byte[] {8, 3, 0, 0, 0}); }));
			chunk(d, "PLTE", palette(pal));
			// A one-byte tRNS gives index 0 alpha 0. Indices past the table stay opaque.
			if (trans0) chunk(d, "tRNS", new byte[1]);
			chunk(d, "IDAT", z.toByteArray());
			chunk(d, "IEND", new byte[0]);
		});
	}

	static void chunk(DataOutputStream d, String type, byte[] data) throws IOException {
		CRC32 crc = new CRC32();
		crc.update(type.getBytes("US-ASCII"));
		crc.update(data);
		d.writeInt(data.length);
		d.writeBytes(type);
		d.write(data);
		// Per PNG, the CRC covers the type and the data but not the length field.
		d.writeInt((int) crc.getValue());
	}

	static byte[] palette(int[] pal) {
		byte[] b = new byte[3 * pal.length];
		for (int i = 0; i < pal.length; i++) {
			b[3 * i] = (byte) (pal[i] >> 16);
			b[3 * i + 1] = (byte) (pal[i] >> 8);
			b[3 * i + 2] = (byte) pal[i];
		}
		return b;
	}

	static byte[] solid(int w, int h, int rgb) throws IOException {
		return png(w, h, new int[] {rgb}, false, new byte[w * h]);
	}

	// n equal frames side by side (or stacked), frame i in colour cols[i % cols.length]
	static byte[] strip(int w, int h, int n, boolean vertical, int... cols) throws IOException {
		byte[] px = new byte[w * h];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) px[y * w + x] = (byte) ((vertical ? y / (h / n) : x / (w / n)) % cols.length);
		return png(w, h, cols, false, px);
	}

	// S identical 32x16 car frames: cabin rows 0..3 with windows, body rows 4..13, rows 14..15 empty
	static byte[] car(int[] pal) throws IOException {
		int w = 32 * S;
		byte[] px = new byte[w * 16];
		for (int y = 0; y < 16; y++)
			for (int x = 0; x < w; x++) {
				int fx = x % 32, v = 0;
				// The body covers columns 1..30 with its four corners cut. The cabin is columns
				// 10..21 on row 0 and 9..22 on rows 1..3. Windows on rows 1..3 are columns 11..15
				// and 17..20, with column 16 kept in body colour.
				if (y >= 4 && y <= 13 && fx >= 1 && fx <= 30) v = (y == 4 || y == 13) && (fx == 1 || fx == 30) ? 0 : 1;
				else if (y < 4 && fx >= 10 - (y > 0 ? 1 : 0) && fx <= 21 + (y > 0 ? 1 : 0))
					v = y > 0 && (fx >= 11 && fx <= 15 || fx >= 17 && fx <= 20) ? 2 : 1;
				px[y * w + x] = (byte) v;
			}
		return png(w, 16, pal, true, px);
	}

	// demo stream: int16 frame count, then 80 frames of x, y, segment, rear dx/dy, front dx/dy
	static byte[] replay(int step) throws IOException {
		return out(d -> {
			d.writeShort(80);
			for (int n = 0; n < 80; n++) {
				// x starts at -24 and gains step px per frame. Example: step 3 puts frame 79 at x
				// 213.
				d.writeShort(-24 + step * n);
				d.writeShort(150);
				// Segment S >> 1 = 10 is the middle of frames 0..20.
				d.write(new byte[] {(byte) (S >> 1), -11, 6, 11, 6});
			}
		});
	}

	// BitmapFont placeholder: chars 0x20..0x7E, width 5 (space 3), unmapped width 11, spacing 1
	static byte[] font() throws IOException {
		byte[] img = solid(1, 1, 0xFFFFFF);
		return out(d -> {
			d.writeInt(0);
			d.writeInt(95);
			for (int c = 0x20; c < 0x7F; c++) d.writeByte(c == ' ' ? 3 : 5);
			d.write(new byte[] {11, 1, 0});
			d.writeInt(img.length);
			d.write(img);
			d.write(new byte[] {12, 16});	// size (unused), glyphs per row
			for (int c = 0x20; c < 0x7F; c++) d.writeChar(c);
		});
	}

	static int raceHeight(int k) {
		// A smaller value is higher ground. The hill climbs 2 px per sample over 16 samples (128
		// to 96), stays flat for 8 and falls back over 16. Example: k 72 gives 112.
		if (k >= HILL_K && k < HILL_K + 16) return H0 - 2 * (k - HILL_K);
		if (k >= HILL_K + 16 && k < HILL_K + 24) return H0 - 32;
		if (k >= HILL_K + 24 && k < HILL_K + 40) return H0 - 32 + 2 * (k - HILL_K - 24);
		// The dip falls 4 px per sample to H0 + 32, holds for 6 samples and climbs back at 2 px
		// per sample.
		if (k >= DIP_K && k < DIP_K + 8) return H0 + 4 * (k - DIP_K);
		if (k >= DIP_K + 8 && k < DIP_K + 14) return H0 + 32;
		if (k >= DIP_K + 14 && k < DIP_K + 30) return H0 + 32 - 2 * (k - DIP_K - 14);
		// The lip at k 194 is 24 px up. k 195 is back at H0, so the ramp ends in a sheer drop.
		if (k >= RAMP_K && k <= RAMP_LIP_K) return H0 - 2 * (k - RAMP_K);
		return H0;
	}

	static int crashHeight(int k) {
		if (k < CRASH_RAMP_K) return H0;
		if (k <= CRASH_LIP_K) return H0 - 2 * (k - CRASH_RAMP_K);
		// The floor stays at H0 + 32 and then rises 2 px per sample past CRASH_FLOOR_END_K.
		// Example: 359 + 8 gives 144, and H0 is reached at 375, before the flat end.
		return Math.max(H0, H0 + 32 - 2 * Math.max(0, k - CRASH_FLOOR_END_K));
	}

	// section layout as read by TileMap.loadLevel
	static byte[] section(int id) throws IOException {
		boolean crash = id >= 27 && id <= 29;
		// There are K + 1 samples so h[k + 1] exists for the interpolation below.
		int[] h = new int[K + 1];
		byte[] g = new byte[K + 1];
		List<int[]> items = new ArrayList<>();	// frame, x
		for (int k = 0; k <= K; k++) h[k] = crash ? crashHeight(k) : raceHeight(k);
		if (crash) {
			// The whole run after the lip is type 1. The lip and the target are then set to 2 and
			// 3 on top of it.
			for (int k = CRASH_LIP_K + 1; k < FLAT_END_K; k++) g[k] = 1;
			g[CRASH_LIP_K] = 2;
			g[CRASH_TARGET_K] = 3;
		} else {
			for (int k = HAZARD_K0; k <= HAZARD_K1; k++) g[k] = 1;
			for (int[] it : new int[][] {{0, 440}, {1 + id % 4, 1000}, {5, 1800}, {6, 2200}, {7, 2400}, {8, 2600}})
				items.add(it);
			if (id == 30) {
				for (int x : new int[] {640, 1200, 1700, 2000}) items.add(new int[] {0, x});
				for (int k = TUT_HAZARD_K0; k <= TUT_HAZARD_K1; k++) g[k] = 1;
			}
			// Items are written in ascending x.
			items.sort((p, q) -> p[1] - q[1]);
		}
		return out(d -> {
			d.write(Arrays.copyOf("JTCSECT".getBytes("US-ASCII"), 32));
			d.writeInt(C);
			d.writeInt(R);
			for (int y = 0; y < R; y++)
				for (int c = 0; c < C; c++) {
					// This is the tile row holding the ground under column c's centre sample,
					// rounded up. Example: h 104 gives (104 + 15) / 16 = 7. Rows above it are 0,
					// that row is 2 (or 3 on type 1) and rows below are 1.
					int r0 = (h[2 * c + 1] + T - 1) / T;
					d.writeByte(y < r0 ? 0 : y > r0 ? 1 : g[2 * c + 1] == 1 ? 3 : 2);
				}
			for (int v : h) d.writeShort(v);
			d.write(g);
			// The item count is a single byte.
			d.writeByte(items.size());
			for (int[] it : items) {
				// Sample index and offset within the 8 px sample. Example: x 1700 gives k 212 and
				// f 4, halfway to h[213].
				int k = it[1] / (T / 2), f = it[1] % (T / 2);
				d.writeShort(it[0]);
				d.writeShort(it[1]);
				d.writeShort(h[k] + (h[k + 1] - h[k]) * f / (T / 2));	// y = ground height at x
			}
			d.write(new byte[3]);	// no background, column or foreground sprites
		});
	}
}
