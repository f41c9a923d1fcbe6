/*
 * Streams a side-scrolling level made of sections, keeps the camera on a vehicle, and draws the
 * visible part. Two sections are held at once: the current one in the primary arrays and the next
 * one in the Alt/B arrays. loadLevel only fills the secondary set and swapBuffers exchanges the
 * two, so advancing is a swap plus a reload. update drives each frame: it moves the camera,
 * collects items, records or replays a trail, and runs onDeath when the checkpoint is passed after
 * a section change. Tile columns are cached in a ring-buffer image and redrawn only as they scroll
 * in; setTileSheet must set tileSize before setViewport divides by it.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap
{
	/**
	 * Section picked at random in onDeath; written there and not read here.
	 */
	public static int chosenSection;
	public static int viewWidth;
	public static int viewHeight;
	/**
	 * Together with scrollZoneStart, defines a vertical dead zone in which the vehicle moves
	 * without the camera following.
	 */
	private int scrollZoneSize;
	private int scrollZoneStart;
	/**
	 * Number of tile columns kept in scrollBuffer, which is one or two more than fit on screen.
	 */
	private int visibleCols;
	private int visibleRows;
	public static int clearColor = 0xb5dffa;
	private int cols, rows;
	private int mapHeightPx;
	/**
	 * Tiles of the current section, row-major: the tile at column x and row y is at x + y * cols.
	 * A value of 0 is empty.
	 */
	private byte[] tilesA;
	private byte[] tilesB;
	private byte[] sectionIds;
	private byte[][] sectionData;
	private boolean randomMode;
	private Random random;
	/**
	 * In random mode this is Integer.MAX_VALUE, so the last-section checks (finish line, camera
	 * clamp) never match.
	 */
	public int sectionCount = 2;
	public int currentSection = 0;
	/**
	 * True while the right edge of the view lies past the end of the current section, so the next
	 * section's items and overlays are drawn shifted by mapWidthPx.
	 */
	public boolean wrapped;
	public long lastTickTime;
	public int checkpointX;
	public int retryCount;
	private Image scrollBuffer;
	private Graphics scrollGraphics;
	/**
	 * Number of columns scrolled since the last buffer draw. It is positive when scrolling right,
	 * negative when scrolling left, and 0 when there is nothing to redraw.
	 */
	private int pendingShift;
	/**
	 * Ring slot that holds the leftmost visible column. Slots after it hold the columns to its
	 * right, wrapping at visibleCols.
	 */
	private int bufferColumn;
	private int cellSize;
	/**
	 * Four ints per item: frame index, state (0 means shown and collectable, 1 means hidden or
	 * taken), x, and bottom y.
	 */
	private int[] items;
	private int[] itemsAlt;
	public Image itemImage;
	/**
	 * Five ints per sprite: tileImages index, x, y, width and height. Width and height are 0 when
	 * the image is missing.
	 */
	private int[] tileSprites;
	private int[] overlaySprites;
	private int[] columnSprites;
	private int[] tileSpritesAlt;
	private int[] overlaySpritesAlt;
	private int[] columnSpritesAlt;
	private Image[] tileImages;
	private int firstColumn;
	private Image tileSheet;
	private int tileSize;
	private int halfTile;
	private int sheetColumns;
	/**
	 * cameraX % tileSize, the pixel offset of the camera inside its first column.
	 */
	private int subTileOffset;
	public int cameraX, cameraY;
	public static int lastColumnX = 0;
	public static int mapWidthPx = 0;
	public static int finishX;
	/**
	 * Ground height samples of the current section, one every half tile, cols * 2 + 1 in all.
	 * bottomHeights holds the next section's samples.
	 */
	private short[] topHeights;
	private short[] bottomHeights;
	private byte[] groundTypes;
	private byte[] groundTypesAlt;
	private Vehicle game;
	private int bestTrailTime;
	/**
	 * Four ints per point: time since the slot started, x, y and 0. 6144 ints give room for 1536
	 * points.
	 */
	private int[] trail;
	private int[] savedTrail;
	private int savedTrailCount;
	private int trailCount;
	private int trailIndex;
	private int lastTrailX;
	private int markerX, markerY;
	public static boolean showMarker;
	public static boolean recording;
	public int animFrame;
	public boolean transition;
	private Image progressImage;
	public long tickDeadline;
	/**
	 * One flag per section, shared across pickSection calls so picks avoid repeats until a range
	 * runs out.
	 */
	private boolean[] usedSections;
	private int halfViewWidth;
	public boolean finishPending;
	public int hitX;
	public int hitY;
	public int pointerX;
	public int pointerY;

	/**
	 * When data is null, the map runs in random mode over every section. Otherwise byte 1 gives
	 * the section count and the ids follow from byte 2. tileImages needs at least 38 entries
	 * because slot 37 is overwritten.
	 */
	public TileMap(byte[] data)
	{
		recording = false;
		showMarker = false;
		if(data != null)
		{
			randomMode = false;
			sectionCount = data[1];
			sectionIds = new byte[sectionCount];
			System.arraycopy(data, 2, sectionIds, 0, sectionCount);
			sectionData = new byte[sectionCount][];
			for(int i = 0; i < sectionData.length; i++)
			{
				sectionData[i] = Assets.readResource(25 + sectionIds[i]);
			}
		}
		else
		{
			randomMode = true;
			random = new Random();
			sectionCount = 0x7FFFFFFF;
			sectionData = new byte[Constants.sectionCount][];
			for(int i = 0; i < sectionData.length; i++)
			{
				sectionData[i] = Assets.readResource(25 + i);
			}
		}
		tileImages = new Image[GameScreen.fontSize];
		int id = 102 + GameScreen.fontSize * Game.placeIndex;
		for(int i = 0; i < tileImages.length; i++)
		{
			tileImages[i] = Assets.image(id + i);
		}
		tileImages[37] = Assets.image(6);
		// Loads the first section into the primary set and the second into the secondary set.
		reset();
	}

	/**
	 * Chooses a random section for position relIndex. Groups of 3 map to a window of 6 section
	 * numbers; near the end the window is pinned to the last third. For example, relIndex 4 gives
	 * base 4 and end 9. The 1-based pick is returned as a 0-based section id.
	 */
	private final int pickSection(int relIndex)
	{
		int nSections = Constants.sectionCount;
		if(usedSections == null)
		{
			usedSections = new boolean[nSections];
		}
		int range = nSections / 3;
		int base = relIndex / 3 * 3 + 1;
		int nextBase = base + 5;
		int finalIndex;
		// Near the end the window is pinned. For example, with 12 sections (range 4) and relIndex
		// 9, base is 10 > 7, so the window becomes 8..12.
		if(base > nSections - 5)
		{
			base = nSections - range;
			nextBase = nSections;
		}
		finalIndex = pickUnusedSection(base, nextBase);
		return finalIndex - 1;
	}

	private int pickUnusedSection(int base, int end)
	{
		// Bounds are inclusive and 1-based. For example, base 4 and end 9 give range 6 and indexes
		// 4..9.
		int range = end - base + 1;
		int index = base + (Math.abs(random.nextInt()) % range);
		// When the random pick was used already, the scan takes the lowest unused index in the
		// window instead.
		if(usedSections[index - 1])
		{
			int j;
			for(j = base; j < base + range; j++)
			{
				if(!usedSections[j - 1])
				{
					break;
				}
			}
			if(j < base + range)
			{
				index = j;
			}
			else
			{
				// every section in the range was used: start over
				for(j = base + range - 1; j >= base; j--)
				{
					usedSections[j - 1] = false;
				}
				index = base + (Math.abs(random.nextInt()) % range + index - base - 1 + range) % range;
			}
		}
		usedSections[index - 1] = true;
		return index;
	}

	/**
	 * Reads one section into the secondary set. The layout is 32 skipped bytes, cols, rows, tiles,
	 * height shorts, ground bytes, items, then three sprite lists. Arrays allocated on the first
	 * load are reused and readFully reads their full length, so each section must share the first
	 * one's cols and rows. Errors are printed and swallowed, which can leave the arrays partly
	 * filled.
	 */
	private void loadLevel(byte[] data)
	{
		System.gc();
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		try
		{
			in.skipBytes(32);
			cols = in.readInt();
			rows = in.readInt();
			if(tilesB == null)
			{
				tilesB = new byte[cols * rows];
			}
			in.readFully(tilesB);
			if(bottomHeights == null)
			{
				bottomHeights = new short[cols * 2 + 1];
			}
			for(int i = 0; i < bottomHeights.length; i++)
			{
				bottomHeights[i] = in.readShort();
			}
			if(groundTypesAlt == null)
			{
				groundTypesAlt = new byte[bottomHeights.length];
			}
			in.readFully(groundTypesAlt); //Ground masks
			// The count is a signed byte, so a value above 127 reads as negative and the loop
			// reads no items.
			int itemCount = in.readByte();
			itemsAlt = new int[itemCount * 4];
			for(int i = 0; i < itemCount * 4; )
			{
				itemsAlt[i] = in.readShort();
				// The item state is set here rather than read. In race type 2 every item shows;
				// otherwise frames up to 5 show and higher frames start hidden.
				if(Game.raceType == 2)
				{
					itemsAlt[i + 1] = 0;
				}
				else
				{
					if(itemsAlt[i] <= 5)
					{
						itemsAlt[i + 1] = 0;
					}
					else
					{
						itemsAlt[i + 1] = 1;
					}
				}
				itemsAlt[i + 2] = in.readShort();
				itemsAlt[i + 3] = in.readShort();
				i += 4;
			}
			itemCount = in.readByte();
			tileSpritesAlt = new int[itemCount * 5];
			readSprites(in, itemCount, tileSpritesAlt); //Background
			itemCount = in.readByte();
			columnSpritesAlt = new int[itemCount * 5];
			readSprites(in, itemCount, columnSpritesAlt); //Column
			itemCount = in.readByte();
			overlaySpritesAlt = new int[itemCount * 5];
			readSprites(in, itemCount, overlaySpritesAlt); //Foreground
			in.close();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Reads three shorts per sprite and takes its width and height from the loaded image. This
	 * makes the drawn tileImages entries a precondition of loading.
	 */
	private void readSprites(DataInputStream in, int itemCount, int[] sprites) throws IOException
	{
		for(int i = 0; i < itemCount * 5; )
		{
			sprites[i] = in.readShort();
			sprites[i + 1] = in.readShort();
			sprites[i + 2] = in.readShort();
			if(tileImages[sprites[i]] != null)
			{
				sprites[i + 3] = tileImages[sprites[i]].getWidth();
				sprites[i + 4] = tileImages[sprites[i]].getHeight();
			}
			else
			{
				sprites[i + 3] = 0;
				sprites[i + 4] = 0;
			}
			i += 5;
		}
	}

	public final void setViewport(int w, int h)
	{
		viewWidth = w;
		viewHeight = h;
		// Dead zone from 3/8 to 5/8 of the height. For example, h = 320 gives a start of 120 and
		// an end of 200.
		scrollZoneSize = h / 4;
		scrollZoneStart = h / 8 * 3;
		halfViewWidth = w / 2;
		// For example, with tileSize 16, w = 240 gives 16 columns and w = 250 gives 17. The extra
		// column covers a partly scrolled edge.
		visibleCols = w / tileSize + 1;
		if(w % tileSize != 0)
		{
			visibleCols++;
		}
		visibleRows = w / tileSize + 1;
		if(h % tileSize != 0)
		{
			visibleRows++;
		}
		mapHeightPx = rows * tileSize;
		checkpointX = w / 3 * 2;
		rebuildBuffer();
	}

	/**
	 * The image is created only on the first call. Setting pendingShift to visibleCols makes
	 * drawScrollBuffer refill every slot from firstColumn, and the reset to slot 0 afterwards
	 * makes slot 0 the leftmost column.
	 */
	private void rebuildBuffer()
	{
		if(scrollBuffer == null)
		{
			scrollBuffer = Image.createImage(visibleCols * tileSize, rows * tileSize);
			scrollGraphics = scrollBuffer.getGraphics();
		}
		bufferColumn = 0;
		pendingShift = visibleCols;
		drawScrollBuffer(GameScreen.paintGraphics);
		bufferColumn = 0;
		pendingShift = 0;
	}

	/**
	 * Must run after the constructor, because restart uses items and calls rebuildBuffer.
	 */
	public final void attach(Vehicle v)
	{
		game = v;
		itemImage = Assets.image(88);
		progressImage = Assets.image(86);
		Game.gameTime = 0L;
		cellSize = GameScreen.cellSize;
		restart();
	}

	public final void startCrashAnimation(long startTime)
	{
		transition = true;
		animFrame = 0;
		tickDeadline = startTime;
	}

	/**
	 * Advances at most one frame per call, so a call made long after the deadline catches up over
	 * later calls.
	 */
	public final void updateTick(long gameTime)
	{
		if(gameTime > tickDeadline + 70L)
		{
			animFrame++;
			tickDeadline += 70L;
		}
	}

	public final void reset()
	{
		currentSection = 0;
		wrapped = false;
		retryCount = 0;
		showMarker = false;
		int firstSection = 0;
		int nextSection = 1;
		if(randomMode)
		{
			// Index 0 and index 2 fall in the same first window of six sections.
			firstSection = pickSection(0);
			nextSection = pickSection(2);
		}
		loadLevel(sectionData[firstSection]);
		// The first section is loaded into the secondary set and then swapped into the primary set
		// before the next section is read.
		swapBuffers();
		if(sectionCount > 1)
		{
			loadLevel(sectionData[nextSection]);
		}
		else
		{
			loadLevel(sectionData[firstSection]);
		}
		// A null trail makes restart allocate new trail buffers for race types 3 and 4.
		trail = null;
	}

	public final void restart()
	{
		lastTickTime = Game.gameTime;
		animFrame = 0;
		transition = false;
		firstColumn = 0;
		if(trail == null)
		{
			if(Game.raceType == 3 || Game.raceType == 4)
			{
				trail = new int[6144];
				savedTrail = new int[6144];
				recording = true;
				// Any finished run is at most this value, so the first run is always kept as the
				// replay trail.
				bestTrailTime = 0x7FFFFFFF;
			}
		}
		game.reset(checkpointX);
		// Steps back one section and swaps the sets back, so the section numbered retryCount is
		// current again when the two differ by one.
		if(retryCount != currentSection)
		{
			currentSection--;
			swapBuffers();
		}
		wrapped = false;
		for(int i = 0; i < items.length; )
		{
			if(Game.raceType == 2)
			{
				items[i + 1] = 0;
			}
			else
			{
				// Same rule as loadLevel: frames up to 5 show again and higher frames stay hidden.
				if(items[i] < 6)
				{
					items[i + 1] = 0;
				}
				else
				{
					items[i + 1] = 1;
				}
			}
			i += 4;
		}
		firstColumn = 0;
		cameraX = cameraY = 0;
		for(int i = 0; i < Game.screen.lockedButtons.length; i++)
		{
			Game.screen.lockedButtons[i] = false;
		}
		GameScreen.needsStatusRedraw = true;
		GameScreen.needsTopRedraw = true;
		// Runs one simulation step and moves the camera to the vehicle, and only then rebuilds the
		// column cache at the new firstColumn.
		game.simulate(this, Constants.frameDelayMs);
		update(game.frontWheel.position);
		rebuildBuffer();
	}

	/**
	 * Draws back to front: cached tiles, background sprites, items, marker, finish image 73 behind
	 * the vehicle, the vehicle or crash layers, finish image 72 in front, the checkpoint,
	 * overlays, and race-type-5 markers.
	 */
	public final void render(Graphics g, int waterX, int waterY)
	{
		drawScrollBuffer(g);
		drawSprites(g, tileSprites, 0);
		drawItems(g, items, 0);
		if(wrapped)
		{
			// The next section's items sit one map width to the right of the current section's
			// coordinates.
			drawItems(g, itemsAlt, mapWidthPx);
		}
		if(showMarker)
		{
			g.setClip(0, 0, viewWidth, viewHeight);
			g.setColor(0xffffff);
			// A markerX of 0 is the "no position" value set by update.
			if(markerX != 0)
			{
				g.drawImage(Assets.image(85), markerX - cameraX, markerY - cameraY, 20);
			}
		}
		if(currentSection == sectionCount - 1)
		{
			if(cameraX + viewWidth > finishX)
			{
				g.setClip(0, 0, viewWidth, viewHeight);
				int y = screenYAt(finishX << 16) + halfTile - cameraY;
				g.drawImage(Assets.image(73), finishX - cameraX, y, 36);
			}
		}
		if(game.boost && !transition && !Game.screen.frozen && !Game.crashing)
		{
			g.setClip(0, 0, viewWidth, viewHeight);
			((GameScreen)Game.screen).enemyLayer.draw(g, cameraX, cameraY);
			((GameScreen)Game.screen).itemLayer.draw(g, cameraX, cameraY);
			((GameScreen)Game.screen).effectLayer.draw(g, cameraX, cameraY);
		}
		if(!transition)
		{
			g.setClip(0, 0, viewWidth, viewHeight);
			game.paint(g, cameraX, cameraY);
		}
		else
		{
			g.setClip(0, 0, viewWidth, viewHeight);
			((GameScreen)Game.screen).bulletLayer.draw(g, cameraX, cameraY);
			((GameScreen)Game.screen).tileLayer.draw(g, cameraX, cameraY);
			((GameScreen)Game.screen).particleLayer.draw(g, cameraX, cameraY);
			((GameScreen)Game.screen).labelLayer.draw(g, cameraX, cameraY);
			((GameScreen)Game.screen).cursorLayer.draw(g, cameraX, cameraY);
			if(progressImage != null)
			{
				g.setClip(0, 0, viewWidth, viewHeight);
				// The progress image is a horizontal strip of frames, and animFrame selects the
				// frame.
				drawImageAligned(g, game.position.intX() - cameraX, (game.frontWheel.position.intY() - cameraY) + game.height + game.height / 2, Graphics.BOTTOM | Graphics.LEFT, progressImage, progressImage.getWidth() / Constants.paddingLeft, animFrame);
			}
		}
		if(currentSection == sectionCount - 1)
		{
			if(cameraX + viewWidth > finishX)
			{
				g.setClip(0, 0, viewWidth, viewHeight);
				int y = screenYAt(finishX << 16) + halfTile - cameraY;
				g.drawImage(Assets.image(72), finishX - cameraX, y, 40);
			}
		}
		g.setClip(0, 0, viewWidth, viewHeight);
		if(wrapped)
		{
			// The next section's checkpoint is at world x checkpointX + mapWidthPx. Its screen x
			// simplifies to checkpointX - (cameraX - mapWidthPx), and its height is read from the
			// next section's samples.
			if(cameraX - mapWidthPx < checkpointX && cameraX - mapWidthPx + viewWidth > checkpointX)
			{
				g.drawImage(Assets.image(98), checkpointX - (cameraX - mapWidthPx), screenYAt(checkpointX + mapWidthPx << 16) - cameraY + 10, 40);
			}
		}
		else
		{
			if(cameraX < checkpointX && cameraX + viewWidth > checkpointX)
			{
				g.drawImage(Assets.image(98), checkpointX - cameraX, screenYAt(checkpointX << 16) - cameraY + 10, 40);
			}
		}
		drawSprites(g, overlaySprites, 0);
		if(wrapped)
		{
			drawSprites(g, overlaySpritesAlt, mapWidthPx);
		}
		if(Game.raceType == 5)
		{
			g.setClip(0, 0, viewWidth, viewHeight);
			if(cameraX < Game.screen.startLeft && cameraX + viewWidth > Game.screen.startLeft)
			{
				g.drawImage(Assets.image(99), Game.screen.startLeft - cameraX, Game.screen.startTop - cameraY + halfTile, 33);
			}
			if(cameraX < Game.screen.endLeft && cameraX + viewWidth > Game.screen.endLeft)
			{
				g.drawImage(Assets.image(100), Game.screen.endLeft - cameraX, Game.screen.endTop - cameraY + halfTile, 33);
			}
			// Extra markers sit ten tiles before and after the end position. Each is placed on the
			// ground height at its x.
			int x = Game.screen.endLeft - tileSize * 10;
			int y = screenYAt(x << 16);
			if(cameraX < x && cameraX + viewWidth > x)
			{
				g.drawImage(Assets.image(101), x - cameraX, y - cameraY + halfTile, 33);
			}
			x = Game.screen.endLeft + tileSize * 10;
			y = screenYAt(x << 16);
			if(cameraX < x && cameraX + viewWidth > x)
			{
				g.drawImage(Assets.image(101), x - cameraX, y - cameraY + halfTile, 33);
			}
		}
		g.setClip(0, 0, viewWidth, viewHeight);
	}

	/**
	 * Redraws only the columns named by pendingShift into their ring slots, then copies the ring
	 * to g.
	 */
	private final void drawScrollBuffer(Graphics g)
	{
		if(pendingShift != 0)
		{
			int count = absValue(pendingShift);
			int firstCol = firstColumn;
			if(pendingShift > 0)
			{
				// When scrolling right, the new columns are the rightmost pendingShift columns of
				// the visible span. Each is written into the slot of the column that just left on
				// the left.
				firstCol += visibleCols - pendingShift;
			}
			for(int i = firstCol; i < firstCol + count; i++)
			{
				if(pendingShift < 0)
				{
					// When scrolling left, the slot is stepped back before each write so the new
					// column becomes the leftmost.
					bufferColumn--;
					if(bufferColumn < 0)
					{
						bufferColumn = visibleCols - 1;
					}
				}
				int px = bufferColumn * tileSize;
				scrollGraphics.setColor(clearColor);
				// Each slot is cleared to clearColor over the full map height before sprites and
				// tiles are drawn into it.
				scrollGraphics.setClip(px, 0, tileSize, mapHeightPx);
				scrollGraphics.fillRect(px, 0, tileSize, mapHeightPx);
				int[] list = columnSprites;
				int colX = i * tileSize;
				if(pendingShift < 0)
				{
					colX += tileSize;
				}
				// Column sprites must be sorted by x, because the scan stops at the first sprite
				// that starts past this column.
				for(int j = 0; j < list.length; j += 5)
				{
					int spriteX = list[j + 1];
					if(pendingShift < 0)
					{
						spriteX += subTileOffset;
					}
					int spriteW = list[j + 3];
					if(spriteX > (viewWidth << 1) && spriteX + spriteW > colX && spriteX < colX + tileSize)
					{
						if(pendingShift > 0)
						{
							spriteX += subTileOffset;
						}
						int spriteY = 0;
						int clipX = spriteX - cameraX + px + tileSize;
						int clipW;
						if(pendingShift > 0)
						{
							clipW = clipX - scrollBuffer.getWidth();
							if(pendingShift == 2 && i == firstCol)
							{
								clipW += tileSize;
							}
						}
						else
						{
							clipW = clipX - tileSize;
						}
						int spriteY2 = list[j + 2];
						int id = list[j];
						if(tileImages[id] != null)
						{
							if(pendingShift > 0)
							{
								scrollGraphics.setClip(px, 0, tileSize, scrollBuffer.getHeight());
								scrollGraphics.drawImage(tileImages[id], clipW, spriteY2, 0x24);
							}
							else
							{
								scrollGraphics.setClip(px, 0, tileSize + tileSize, scrollBuffer.getHeight());
								scrollGraphics.drawImage(tileImages[id], clipW, spriteY2, 0x24);
							}
						}
					}
					else if(spriteX > colX + tileSize)
					{
						break;
					}
				}
				int tileIndex = 0;
				int row = 0;
				// Columns beyond the current section come from the next section's tiles at column
				// i - cols. This lets the buffer span the seam between sections.
				if(i < cols)
				{
					tileIndex = i;
					for(int j = 0; j < rows; j++)
					{
						drawTile(scrollGraphics, tilesA[tileIndex], px, row);
						tileIndex += cols;
						row += tileSize;
					}
				}
				else
				{
					tileIndex = i - cols;
					for(int j = 0; j < rows; j++)
					{
						drawTile(scrollGraphics, tilesB[tileIndex], px, row);
						tileIndex += cols;
						row += tileSize;
					}
				}
				if(pendingShift > 0)
				{
					bufferColumn++;
					bufferColumn %= visibleCols;
				}
			}
		}
		// the buffer is a ring of columns: draw it in one or two parts
		if(bufferColumn == 0)
		{
			g.setClip(0, 0, viewWidth, viewHeight);
			g.drawImage(scrollBuffer, -subTileOffset, -cameraY, 20);
		}
		else
		{
			// For example, with visibleCols 16, tileSize 16 and bufferColumn 5, px is 80 and clipX
			// is 176. Slots 5..15 are drawn first at the left of the screen, then slots 0..4 after
			// them.
			int px = bufferColumn * tileSize;
			int clipX = scrollBuffer.getWidth() - px;
			g.setClip(0, 0, clipX - subTileOffset, viewHeight);
			g.drawImage(scrollBuffer, -subTileOffset - px, -cameraY, 20);
			g.setClip(clipX - subTileOffset, 0, px, viewHeight);
			g.drawImage(scrollBuffer, -subTileOffset + clipX, -cameraY, 20);
		}
		pendingShift = 0;
	}

	/**
	 * Moves the world one section to the left. The next section becomes current, and the camera
	 * and every vehicle point shift by mapWidthPx. For example, cameraX 1290 with a 1280-pixel map
	 * becomes 10.
	 */
	private void advanceSection()
	{
		currentSection++;
		swapBuffers();
		cameraX -= mapWidthPx;
		firstColumn = cameraX / tileSize;
		game.frontWheel.position.addInts(-mapWidthPx, 0);
		game.rearWheel.position.addInts(-mapWidthPx, 0);
		game.position.addInts(-mapWidthPx, 0);
		game.frontSpring.target.addInts(-mapWidthPx, 0);
		game.rearSpring.target.addInts(-mapWidthPx, 0);
		rebuildBuffer();
		// Arms the checkpoint, so the next time update sees the vehicle pass checkpointX it runs
		// onDeath or starts the crash.
		finishPending = true;
	}

	/**
	 * Exchanges all seven primary/secondary pairs. Afterwards the old primary arrays become the
	 * ones loadLevel reuses.
	 */
	public final void swapBuffers()
	{
		byte[] tmpTiles = tilesA;
		tilesA = tilesB;
		tilesB = tmpTiles;
		short[] tmpHeights = topHeights;
		topHeights = bottomHeights;
		bottomHeights = tmpHeights;
		int[] tmpBack = tileSprites;
		tileSprites = tileSpritesAlt;
		tileSpritesAlt = tmpBack;
		int[] tmpColumn = columnSprites;
		columnSprites = columnSpritesAlt;
		columnSpritesAlt = tmpColumn;
		int[] tmpOverlay = overlaySprites;
		overlaySprites = overlaySpritesAlt;
		overlaySpritesAlt = tmpOverlay;
		int[] tmpItems = items;
		items = itemsAlt;
		itemsAlt = tmpItems;
		byte[] tmpGround = groundTypes;
		groundTypes = groundTypesAlt;
		groundTypesAlt = tmpGround;
	}

	/**
	 * Outside race types 0 and 2, the slot run ends here: a time that is no worse is kept as the
	 * replay trail. Then either the next slot is tried on the same section, or the run moves to
	 * the next section and loads the one after it. In race types 0 and 2 only the section after
	 * the current one is preloaded.
	 */
	public final void onDeath()
	{
		if(Game.raceType != 0 && Game.raceType != 2)
		{
			int levelIndex = Game.activeSlot;
			// Time elapsed since the active slot started, compared with the best replay time.
			int timeTicks = (int)(Game.gameTime - Game.screen.slotTimes[levelIndex]);
			if(trail != null && timeTicks <= bestTrailTime)
			{
				savedTrailCount = trailCount;
				System.arraycopy(trail, 0, savedTrail, 0, savedTrailCount * 4);
				showMarker = true;
				trailIndex = 0;
				trailCount = 0;
				bestTrailTime = timeTicks;
			}
			else
			{
				trailCount = 0;
				trailIndex = 0;
				showMarker = true;
			}
			if(!Game.screen.nextSlot())
			{
				showMarker = false;
				bestTrailTime = 0x7FFFFFFF;
				retryCount++;
				currentSection = retryCount;
				// Preloads the section after the new current one into the secondary set, ready for
				// the next swap.
				if(currentSection < sectionCount - 1)
				{
					loadLevel(sectionData[currentSection + 1]);
				}
			}
			else if(currentSection != retryCount)
			{
				currentSection = retryCount;
				swapBuffers();
			}
			restart();
			((GameScreen)Game.screen).setTip(Assets.formatString(GameScreen.labels[141], new String[]
			{
				Integer.toString(Game.activeSlot + 1)
			}), true);
			Game.screen.frozen = true;
			game.simulate(this, 1L);
			update(game.frontWheel.position);
		}
		else
		{
			retryCount++;
			if(!randomMode)
			{
				if(currentSection < sectionCount - 1)
				{
					loadLevel(sectionData[currentSection + 1]);
				}
			}
			else
			{
				chosenSection = absValue(random.nextInt()) % Constants.sectionCount;
				// Picks from the window of sections two ahead of the current one.
				chosenSection = pickSection(currentSection + 2);
				loadLevel(sectionData[chosenSection]);
			}
		}
		if(Game.raceType != 3 && Game.raceType != 4)
		{
			((GameScreen)Game.screen).setTip(GameScreen.labels[134] + Game.formatTime(Game.gameTime - lastTickTime, true, true), true);
		}
		lastTickTime = Game.gameTime;
	}

	/**
	 * Shows only items with state 0 whose cellSize-wide box overlaps the view. The frame index
	 * selects a cellSize-wide frame of itemImage.
	 */
	private void drawItems(Graphics g, int[] list, int offsetX)
	{
		for(int i = 0; i < list.length; i += 4)
		{
			int x = list[i + 2] + offsetX;
			int activity = list[i + 1];
			if(x + tileSize > cameraX && x < cameraX + viewWidth)
			{
				if(activity == 0)
				{
					int frame = list[i];
					x -= cameraX;
					int y = list[i + 3] - cameraY;
					g.setClip(0, 0, viewWidth, viewHeight);
					drawImageAligned(g, x, y, Graphics.BOTTOM | Graphics.LEFT, itemImage, cellSize, frame);
				}
			}
		}
	}

	/**
	 * Draws frame pos of a strip of width-wide frames by clipping to one frame and shifting the
	 * image. For example, with width 16 and pos 3, the image is drawn at x - 48 and clipped to
	 * x..x+16. The previous clip is restored before returning.
	 */
	public final void drawImageAligned(Graphics g, int x, int y, int anchor, Image img, int width, int pos)
	{
		if((anchor & Graphics.HCENTER) != 0)
		{
			x -= width >> 1;
		}
		if((anchor & Graphics.VCENTER) != 0)
		{
			y -= img.getHeight() >> 1;
		}
		if((anchor & Graphics.BOTTOM) != 0)
		{
			y -= img.getHeight();
		}
		// Bit 8 is Graphics.RIGHT.
		if((anchor & 8) != 0)
		{
			x -= width;
		}
		int clipX = g.getClipX();
		int clipW = g.getClipWidth();
		int clipY = g.getClipY();
		int clipH = g.getClipHeight();
		int drawY = y;
		int drawH = img.getHeight();
		// Returns early when the frame lies wholly below or above the current clip.
		if(y > clipY + clipH)
		{
			return;
		}
		if(y + img.getHeight() > clipY + clipH)
		{
			drawH = clipH - y;
		}
		if(y + img.getHeight() < clipY)
		{
			return;
		}
		if(y < clipY)
		{
			drawY = clipY;
		}
		g.setClip(x, drawY, width, drawH);
		g.drawImage(img, x - width * pos, y, 20);
		g.setClip(clipX, clipY, clipW, clipH);
	}

	/**
	 * The list must be sorted by x, because drawing stops at the first sprite that starts right of
	 * the view.
	 */
	private void drawSprites(Graphics g, int[] list, int offsetX)
	{
		for(int i = 0; i < list.length; i += 5)
		{
			int x = list[i + 1] + offsetX;
			if(x + list[i + 3] > cameraX && x < cameraX + viewWidth)
			{
				int flag = 0;
				x -= cameraX;
				int y = list[i + 2] - cameraY;
				int id = list[i];
				if(tileImages[id] != null)
				{
					g.setClip(0, 0, viewWidth, viewHeight);
					g.drawImage(tileImages[id], x, y, 0x24);
				}
				else continue;
			}
			else if(x > cameraX + viewWidth)
			{
				return;
			}
		}
	}

	/**
	 * Tile value v draws sheet cell v - 1. For example, with 10 sheet columns and tileSize 16,
	 * value 23 is cell 22, which is column 2 and row 2, so the sheet is drawn at x - 32, y - 32.
	 */
	public final void drawTile(Graphics g, byte val, int x, int y)
	{
		if(val == 0)
		{
			return;
		}
		val--;
		g.setClip(x, y, tileSize, tileSize);
		g.drawImage(tileSheet, x - val % sheetColumns * tileSize, y - val / sheetColumns * tileSize, 20);
	}

	public final void scrollHorizontal(int dx)
	{
		cameraX += dx;
		// On a section that is not the last, the first overrun only sets wrapped. The section
		// advances once the camera's left edge passes the end. On the last section the camera is
		// clamped to the map end.
		if(cameraX + viewWidth > mapWidthPx)
		{
			if(currentSection < sectionCount - 1)
			{
				if(cameraX > mapWidthPx)
				{
					if(wrapped)
					{
						advanceSection();
					}
					wrapped = false;
				}
				else
				{
					wrapped = true;
				}
			}
			else
			{
				cameraX = mapWidthPx - viewWidth;
			}
		}
		if(cameraX < 0)
		{
			cameraX = 0;
		}
		int oldColumn = firstColumn;
		firstColumn = cameraX / tileSize;
		// Column delta for the next buffer draw. For example, cameraX moving from 31 to 49 with
		// tileSize 16 moves firstColumn from 1 to 3, so pendingShift is 2.
		pendingShift = firstColumn - oldColumn;
		updateSubTile();
	}

	public final void scrollVertical(int dy, int minY)
	{
		cameraY += dy;
		// The bottom clamp is applied first, so minY wins when the map is shorter than the view.
		if(cameraY + viewHeight > mapHeightPx)
		{
			cameraY = mapHeightPx - viewHeight;
		}
		if(cameraY < minY)
		{
			cameraY = minY;
		}
		updateSubTile();
	}

	private void updateSubTile()
	{
		subTileOffset = cameraX % tileSize;
	}

	/**
	 * Returns false without moving the camera once the vehicle passes finishX on the last section.
	 */
	public final boolean update(Vec2 vec)
	{
		int x = vec.intX();
		if(x > finishX)
		{
			if(currentSection == sectionCount - 1)
			{
				return false;
			}
		}
		// Places the vehicle half a view from the left, less a lead of speed × 8 shifted right by
		// 16.
		scrollHorizontal(x - cameraX - (halfViewWidth - (game.getSpeed() * 8 >> 16)));
		int y = vec.intY() - cameraY;
		int zoneEnd = scrollZoneStart + scrollZoneSize;
		if(y > zoneEnd)
		{
			// Passing -viewHeight lets the camera rise up to one view above the map top.
			scrollVertical(y - zoneEnd, -viewHeight);
		}
		else
		{
			if(y < scrollZoneStart)
			{
				scrollVertical(-(scrollZoneStart - y), -viewHeight);
			}
		}
		// Gets -1 when no item was touched.
		int nearTile = findPickup();
		Game.screen.collectPowerUp(nearTile);
		if(recording)
		{
			if(trailCount == 0)
			{
				trail[trailCount + 0] = 0;
				trail[trailCount + 1] = game.position.intX();
				trail[trailCount + 2] = game.position.intY();
				trail[trailCount + 3] = 0;
				lastTrailX = trail[trailCount + 1];
				trailCount++;
			}
			else
			{
				int cx = game.position.intX();
				// A new point is stored only after the vehicle has moved at least one tile
				// horizontally since the last stored point.
				if(absValue(cx - lastTrailX) >= tileSize)
				{
					int timeTicks = (int)(Game.gameTime - Game.screen.slotTimes[Game.activeSlot]);
					trail[trailCount * 4 + 0] = timeTicks;
					trail[trailCount * 4 + 1] = game.position.intX();
					trail[trailCount * 4 + 2] = game.position.intY();
					trail[trailCount * 4 + 3] = 0;
					lastTrailX = trail[trailCount * 4 + 1];
					trailCount++;
				}
			}
		}
		if(showMarker)
		{
			int timeTicks = (int)(Game.gameTime - Game.screen.slotTimes[Game.activeSlot]);
			// The search starts at trailIndex, so it only moves forward through the saved points.
			for(int n = trailIndex; n * 4 < savedTrail.length; n++)
			{
				if(savedTrail[n * 4 + 0] > timeTicks)
				{
					trailIndex = n;
					break;
				}
			}
			int nearX, nearY;
			long frac = 0L;
			// interpolate the recorded position between two trail points (16.16 fixed point)
			if(trailIndex > 0 && trailIndex < savedTrailCount - 1)
			{
				// For example, with a point at time 1000 and x 320, a next point at 1200 and x
				// 352, and now at 1100, frac is 0x8000 and nearX is 320 + 16 = 336.
				frac = (timeTicks - savedTrail[trailIndex * 4 - 4 + 0] << 16) / (savedTrail[trailIndex * 4 + 0] - savedTrail[trailIndex * 4 - 4 + 0]);
				nearX = (int)(savedTrail[trailIndex * 4 - 4 + 1] + (((savedTrail[trailIndex * 4 + 1] - savedTrail[trailIndex * 4 - 4 + 1]) * frac) >> 16));
				nearY = (int)(savedTrail[trailIndex * 4 - 4 + 2] + (((savedTrail[trailIndex * 4 + 2] - savedTrail[trailIndex * 4 - 4 + 2]) * frac) >> 16));
				// A jump of more than two tiles to the left marks a section change in the trail,
				// so the marker is hidden there.
				if(savedTrail[trailIndex * 4 + 1] - savedTrail[trailIndex * 4 - 4 + 1] < -(tileSize << 1))
				{
					nearX = 0;
				}
			}
			else
			{
				nearX = 0;
				nearY = 0;
			}
			markerX = nearX;
			markerY = nearY;
		}
		x = vec.intX();
		if(x > checkpointX)
		{
			// finishPending is set only by advanceSection, so this runs once per section change.
			if(finishPending)
			{
				finishPending = false;
				if(Game.raceType == 3 || Game.raceType == 4)
				{
					Game.crashing = true;
					Game.crashStart = Game.now;
					((GameScreen)Game.screen).setTip(Assets.formatString(GameScreen.labels[142], new String[]
					{
						Integer.toString(Game.activeSlot + 1), Integer.toString(currentSection), Integer.toString(sectionCount)
					}), true);
				}
				else
				{
					onDeath();
				}
			}
		}
		return true;
	}

	/**
	 * Returns the frame of the first shown item whose box, from x to x + cellSize and from y -
	 * cellSize to y, overlaps the vehicle box. It marks the item taken and stores its centre in
	 * hitX and hitY. Only one item is taken per call.
	 */
	private int findPickup()
	{
		int nearIndex = -1;
		int vehLeft = game.position.intX();
		int vehRight = vehLeft + game.width;
		int vehTop = game.position.intY();
		int vehBottom = vehTop + game.height;
		for(int i = 0; i < items.length && nearIndex == -1; i += 4)
		{
			int itemX = items[i + 2];
			int itemY = items[i + 3];
			int hit = cellSize;
			if(items[i + 1] == 0 && vehTop <= itemY && vehBottom >= itemY - hit && vehLeft <= itemX + hit && vehRight >= itemX)
			{
				int tile = items[i];
				nearIndex = tile;
				items[i + 1] = 1;
				hitX = itemX + cellSize / 2;
				hitY = itemY - cellSize / 2;
			}
		}
		return nearIndex;
	}

	/**
	 * Scans the vehicle's column and the one to its right, from its row down to maxRow, for a tile
	 * that is not empty and not 44, 51, 60 or 70. A position above the map counts as a hit.
	 */
	public final boolean checkGround(int maxRow)
	{
		boolean hit = false;
		pointerX = game.position.intX();
		pointerY = game.position.intY();
		int pointerCol = pointerX / tileSize;
		int pointerRow = pointerY / tileSize;
		if(pointerRow < 0)
		{
			return true;
		}
		for(int y = pointerRow; y < maxRow + 1; y++)
		{
			for(int x = pointerCol; x < pointerCol + 2; x++)
			{
				int tile = tilesA[x + y * cols];
				if(tile != 0 && tile != 44 && tile != 51 && tile != 60 && tile != 70)
				{
					hit = true;
					// Setting both loop variables past their limits ends both loops after the
					// break.
					x = pointerCol + 2;
					y = maxRow;
					break;
				}
			}
		}
		return hit;
	}

	public final int screenYAt(long worldXFixed)
	{
		long h = heightAtFixed(worldXFixed);
		return (int)(h >> 16);
	}

	// ground height at a 16.16 fixed point x, interpolated between half-tile samples
	public final long heightAtFixed(long worldXFixed)
	{
		if(worldXFixed < 0L)
		{
			worldXFixed = 0L;
		}
		// The quotient keeps the 16.16 form: its integer part is the sample index and its low 16
		// bits are the fraction between two samples.
		long idx = worldXFixed / halfTile;
		int col = (int)(idx >> 16);
		int pairs = cols * 2;
		long slope = 0L;
		if(col < pairs)
		{
			slope = topHeights[col + 1] - topHeights[col] << 16;
		}
		else
		{
			// The last sample of the current section is paired with the first sample of the next
			// section, so heights stay continuous across the seam.
			if(col == pairs)
			{
				slope = bottomHeights[0] - topHeights[col] << 16;
			}
			else
			{
				slope = bottomHeights[col + 1 - pairs] - bottomHeights[col - pairs] << 16;
			}
		}
		long frac = idx & 0xFFFFL;
		long blend = frac * tileSize;
		blend *= slope;
		blend /= tileSize;
		long offset = blend >> 16;
		// The result is lowered by a quarter tile. For example, with tileSize 16, x = 20 px, a
		// sample of 100 at index 2 and 104 at index 3, the result is 102 - 4 = 98 px.
		offset -= (halfTile >> 1) << 16;
		if(col < pairs + 1)
		{
			offset += topHeights[col] << 16;
		}
		else
		{
			offset += bottomHeights[col - pairs] << 16;
		}
		return offset;
	}

	public final int groundTypeAt(int worldXPx)
	{
		byte type = 0;
		if(worldXPx < 0)
		{
			worldXPx = 0;
		}
		// For example, with halfTile 8, x = 20 gives samples 2 and 3. A type is returned only when
		// both agree, and 0 is returned otherwise or near the end of the section.
		int col = worldXPx / halfTile;
		if(col < cols * 2 - 1)
		{
			if(groundTypes[col] == groundTypes[col + 1])
			{
				type = groundTypes[col];
			}
		}
		return type;
	}

	public final void setTileSheet(Image img)
	{
		tileSheet = img;
		// The sheet is eight tiles tall. For example, a height of 128 px gives tileSize 16 and
		// halfTile 8.
		tileSize = img.getHeight() / 8;
		halfTile = tileSize / 2;
		img.getHeight();
		sheetColumns = img.getWidth() / tileSize;
		lastColumnX = (cols - 1) * tileSize;
		mapWidthPx = cols * tileSize;
		// Uses viewWidth as it stands at this call, and setViewport does not recompute finishX.
		finishX = lastColumnX - viewWidth / 2;
	}

	public static final int absValue(int v)
	{
		if(v > 0)
		{
			return v;
		}
		else
		{
			return -v;
		}
	}

	// x of the last half-tile sample with the given ground type, 0 if none
	public final int indexOfType(int type)
	{
		int x = 0;
		// Scans only the current section's samples, and later matches overwrite earlier ones.
		for(int i = 0; i < groundTypes.length; i++)
		{
			if(groundTypes[i] == type)
			{
				x = i * halfTile;
			}
		}
		return x;
	}
}
