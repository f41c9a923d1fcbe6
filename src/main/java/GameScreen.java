/*
 * Draws every screen of the game with the MIDP lcdui Graphics API. paint caches the Graphics in
 * paintGraphics, draws the bottom hint bar, then drawState switches on Game.screenState to draw
 * logos, menus, rank tables, setup and result panels, or the running game with its HUD. The
 * helpers share static layout state (menuY, wrappedLines, optionCodes and optionTexts, scroll
 * indices) and the flags menuVisible, needsHudRedraw, needsTopRedraw and needsStatusRedraw. These
 * flags let a panel be laid out fully once, after which later frames repaint only the parts that
 * change. initLayout must run before any HUD drawing, because it creates the digit buffers and
 * loads the images that drawHud and drawTimer read.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameScreen extends Constants {
	/**
	 * Static, so every instance shares the size cached by the constructor; code that runs before
	 * any GameScreen is built sees zeros.
	 */
	public static int screenWidth, screenHeight;
	public static int fontSize = 41;
	/**
	 * Indexed by number everywhere in this class, so it must be filled before the first paint;
	 * each index used here must exist or drawing throws.
	 */
	public static String[] labels = null;
	public Image logoImage0 = null, logoImage1 = null;
	public boolean logoDrawn;
	public Game game;
	public TileMap map;
	public Vehicle meter;
	public ParticleEmitter backgroundLayer, effectLayer, enemyLayer, itemLayer,
			playerLayer, bulletLayer, tileLayer, particleLayer, labelLayer,
			cursorLayer, overlayLayer, frontLayer;
	/**
	 * drawProgress fills progressValue/progressMax of the bar width; setProgressMax resets
	 * progressValue to 0.
	 */
	public int progressValue, progressMax, selectedIndex;
	/**
	 * highlightIndex is the row drawMenuList outlines; drawSetup also compares it with
	 * Game.maxLevel. scrollIndex and visibleRows select the window of menuLines that is shown.
	 */
	public static int barHeight = unit / 3, highlightIndex = 0,
			visibleRows = 3, scrollIndex = 0;
	private static int barMargin = 8;
	/**
	 * The y where the last full layout ended. States that skip the full redraw (menuVisible false)
	 * read it back to place the parts they repaint.
	 */
	public static int menuY;
	/**
	 * menuLines holds label indices for the selectable list. wrappedLines holds start/end pairs
	 * from the latest wrapText call, and drawMenu overwrites it for each text.
	 */
	public static int[] menuLines, wrappedLines;
	public static String leftHint, rightHint;
	public int variant;
	public boolean indentFirstItem;
	/**
	 * Parallel to optionTexts: the font code used for each text by drawMenu, where 2 marks titles
	 * and 0 marks body lines in the calls below.
	 */
	public static int[] optionCodes=null;
	public static String[] optionTexts=null;
	public long messageTime;
	/**
	 * Set at the start of each paint, so helpers without a Graphics parameter draw into the
	 * current frame.
	 */
	public static Graphics paintGraphics = null;
	public String tipText, itemName, ownerName;
	/**
	 * Holds the latest non-sticky tip that arrived while a sticky tip was showing; setTip keeps
	 * only the newest one.
	 */
	public String pendingTip;
	public boolean tipSticky;
	private int[] tipLines;
	/**
	 * Derived from cellSize and bottomBarY in initLayout, so they are zero until it runs.
	 */
	public int barTopOffset, barX, barWidth, iconX, iconY, barY, menuBottom;
	public int halfCell = unit / 2;
	public int iconSize = 24;
	/**
	 * Computed once from iconSize at construction time; changing iconSize later does not move
	 * rightEdge.
	 */
	public int rightEdge = iconSize - 2;
	public static int bottomBarY, bottomBarHeight;
	public static int cellSize, meterHeight;
	public int heartHeight;
	private Image[] digitImages;
	/**
	 * digitBuffer has seven slots, so drawNumber can show at most seven digits; statusX in
	 * initLayout leaves room for exactly seven digit widths.
	 */
	private byte[] digitWidths, digitHeights, digitBuffer;
	private Image barBackground, heartImage;
	public static int statusX;
	/**
	 * Set when the bottom hint bar must be repainted; drawBottomBar clears it after drawing.
	 */
	public static boolean needsHudRedraw = false;
	/**
	 * Doubles as the "draw the whole panel" switch. Setup states draw the backdrop and menu text
	 * only while it is true, then clear it so later frames repaint only values such as counters
	 * and lists.
	 */
	public static boolean menuVisible = false;
	/**
	 * needsTopRedraw repaints the lives row and needsStatusRedraw repaints the item slots in
	 * drawHud. The bar background is redrawn only when both are set.
	 */
	public static boolean needsTopRedraw = true;
	public static boolean needsStatusRedraw = true;

    private String headerText, footerText;

    /**
     * Caches the display size in the static fields, so the last constructed instance decides the
     * size seen by all.
     */
    public GameScreen() {
		screenWidth = getWidth();
		screenHeight = getHeight();
	}

	/**
	 * Logs the state, then draws the whole frame for Game.screenState. Several branches return
	 * early instead of breaking, which skips nothing after the switch but marks that the frame is
	 * complete.
	 */
	public final void drawState(Graphics g) {
		JTCMIDlet.log("当前状态：" + Game.screenState);
		switch (Game.screenState) {
		case 250:
			logoDrawn = true;
			g.setColor(16777215);
			g.setClip(0, 0, screenWidth, screenHeight);
			g.fillRect(0, 0, screenWidth, screenHeight);
			// The logo is loaded once and kept; on an IOException a blank 1x1 image is used, so
			// drawImage still has something to draw.
			if (null == logoImage0)
				try {
					logoImage0 = Image.createImage("/logo0.png");
				} catch (IOException ioexception) {
					logoImage0 = Image.createImage(1, 1);
				}
			g.drawImage(logoImage0, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
			break;

		case 300:
			logoDrawn = true;
			// Clears the hint-bar flag so the bar is not repainted over the second logo.
			needsHudRedraw = false;
			g.setColor(16777215);
			g.setClip(0, 0, screenWidth, screenHeight);
			g.fillRect(0, 0, screenWidth, screenHeight);
			if (null == logoImage1)
                try {
                    logoImage1 = Image.createImage("/logo1.png");
                } catch (IOException _ex) {
                    logoImage1 = Image.createImage(1, 1);
                }
            g.drawImage(logoImage1, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
			break;

		case 400:
			// Drops both logo images, since neither logo state is drawn again after this point.
			logoImage0 = null;
			logoImage1 = null;
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(11984891);
			g.fillRect(0, 0, screenWidth, screenHeight);
			// The background image is anchored at the screen bottom and shifted by
			// game.introOffset, so the intro can slide it. Without the image, a plain fill stands
			// in.
			if (Assets.image(5) != null)
				g.drawImage(Assets.image(5), 0, screenHeight
						+ game.introOffset, Graphics.BOTTOM | Graphics.LEFT);
			else
				g.fillRect(0, 0, screenWidth, screenHeight - bottomBarHeight);
			if (Assets.image(6) != null)
				g.drawImage(Assets.image(6), game.scrollX, game.scrollY + game.introOffset,
						Graphics.TOP | Graphics.LEFT);
			// Image 4 appears only from introPhase 2 onward, at the vertical position
			// game.introScroll.
			if (game.introPhase >= 2)
				g.drawImage(Assets.image(4), screenWidth / 2, game.introScroll,
						Graphics.BOTTOM | Graphics.HCENTER);
			// During a replay the meter paints over the intro and the method returns at once.
			if (game.replayActive) {
				meter.paint(g, 0, 0);
				return;
			}
			break;

		case 1000: {
			drawGame();
			break;
		}

		case 500:
		case 520:
		case 521:
		case 522:
		case 550:
		case 560:
		case 565:
		case 570:
		case 1233:
			// Menu states have two layouts. Unpaused, the backdrop is drawn and the menu list sits
			// at the middle of the area above the bottom bar. Paused, the map and HUD are drawn
			// under a translucent shade with the list at a quarter of the height. Titles differ
			// between the two: 560 and 565 have a title only unpaused, 570 only paused, and 500
			// never.
			if (!Game.paused)
			{
				drawBackdrop(g, true);
				// In state 500 during a replay, the meter is painted and the hint bar is left
				// alone; outside a replay the bar is flagged for repaint on the next frame.
				if (game.replayActive && Game.screenState == 500) {
					meter.paint(g, 0, 0);
					needsHudRedraw = false;
				}
				if (!game.replayActive)
					needsHudRedraw = true;
				// Example: screenHeight 320 and bottomBarHeight 20 put the title at y 150; the
				// list then starts one line height plus two gaps lower.
				menuY = (screenHeight - bottomBarHeight) / 2;
				if (Game.screenState == 560) {
					setFont(g, 2);
					drawText(g, labels[1], getWidth() / 2, menuY,
							Graphics.TOP | Graphics.HCENTER);
					menuY += lineHeight() + (lineGap << 1);
				} else if (Game.screenState == 565) {
					setFont(g, 2);
					drawText(g, labels[7], getWidth() / 2, menuY,
							Graphics.TOP | Graphics.HCENTER);
                    menuY += lineHeight() + (lineGap << 1);
				} else if (Game.screenState == 520) {
					setFont(g, 2);
					drawText(g, labels[13], getWidth() / 2, menuY,
							Graphics.TOP | Graphics.HCENTER);
					menuY += lineHeight() + (lineGap << 1);
				} else if (Game.screenState == 1233) {
					setFont(g, 2);
					drawText(g, labels[107], getWidth() / 2, menuY,
							Graphics.TOP | Graphics.HCENTER);
                    menuY += lineHeight() + (lineGap << 1);
				} else if (Game.screenState == 521)
				{
					setFont(g, 2);
					drawText(g, labels[17], getWidth() / 2, menuY,
							Graphics.TOP | Graphics.HCENTER);
					menuY += lineHeight() + (lineGap << 1);
				} else if (Game.screenState == 522) {
					setFont(g, 2);
					drawText(g, labels[18], getWidth() / 2, menuY,
							Graphics.TOP | Graphics.HCENTER);
					menuY += lineHeight() + (lineGap << 1);
				} else if (Game.screenState == 550) {
					setFont(g, 2);
					drawText(g, labels[36], getWidth() / 2, menuY,
							Graphics.TOP | Graphics.HCENTER);
					menuY += lineHeight() + (lineGap << 1);
				}
				drawMenuList(menuY);
				return;
			}
			// 地图已显示：先绘制地图和HUD，再加半透明遮罩
			g.setClip(0, 0, screenWidth, TileMap.viewHeight);
			g.setColor(TileMap.clearColor);
			g.fillRect(0, 0, screenWidth, TileMap.viewHeight);
			map.render(g, 0, 0);
			// Both HUD flags are forced on because the map render just covered the HUD, so drawHud
			// must repaint every part of it.
			needsStatusRedraw = needsTopRedraw = true;
			drawHud(g);
			g.setClip(0, 0, screenWidth, screenHeight - bottomBarHeight);
			// Alpha 0xaa in the top byte darkens the map while keeping it visible behind the title
			// and list.
			drawShade(g, 0, 0, screenWidth, screenHeight - bottomBarHeight,
					0xaa000000);

			menuY = screenHeight >> 2;
			if (Game.screenState == 520) {
				setFont(g, 2);
				drawText(g, labels[13], getWidth() / 2, menuY, Graphics.TOP
						| Graphics.HCENTER);
				menuY += lineHeight() + (lineGap << 1);
			} else if (Game.screenState == 570)
			{
				setFont(g, 2);
				drawText(g, labels[73], getWidth() / 2, menuY, Graphics.TOP
						| Graphics.HCENTER);
				menuY += lineHeight() + (lineGap << 1);
			} else if (Game.screenState == 1233) {
				setFont(g, 2);
				drawText(g, labels[107], getWidth() / 2, menuY, Graphics.TOP
						| Graphics.HCENTER);
				menuY += lineHeight() + (lineGap << 1);
			} else if (Game.screenState == 521) {
				setFont(g, 2);
				drawText(g, labels[17], getWidth() / 2, menuY, Graphics.TOP
						| Graphics.HCENTER);
				menuY += lineHeight() + (lineGap << 1);
			} else if (Game.screenState == 522) {
				setFont(g, 2);
				drawText(g, labels[18], getWidth() / 2, menuY, Graphics.TOP
						| Graphics.HCENTER);
				menuY += lineHeight() + (lineGap << 1);

			} else if (Game.screenState == 550) {
				setFont(g, 2);
				drawText(g, labels[36], getWidth() / 2, menuY, Graphics.TOP
						| Graphics.HCENTER);
				menuY += lineHeight() + (lineGap << 1);

			}

			drawMenuList(menuY);
			return;

		case 510:
			// Game.menuCursor picks the rank-table page to show.
			drawRankList(g, Game.menuCursor);
			break;

		case 530: {

            drawBackdrop(g, false);
            // Draws the controls panel and sets both flags each frame, so this state always
            // repaints fully.
            drawControlsHelp(unit / 2);
            menuVisible = true;
            indentFirstItem = true;
            return;
        }

		case 540: {

            drawBackdrop(g, false);
            // Font code 2 is used for the title and 0 for the body text; the same arrays are
            // stored in the statics that drawMenu and others read.
            int r1labelCodes[] = {2, 0};
            optionCodes = r1labelCodes;
            String r1labelTexts[] = {labels[20], labels[63]};
            optionTexts = r1labelTexts;
            drawMenu(g, true, false, true, unit * 3, unit / 2, optionCodes,
                    optionTexts, 2, 0x4e1807);
            menuVisible = true;
            return;
        }

		case 575:
		case 576:
			drawBackdrop(g, false);
			drawScrollList(g);
			break;

		case 580:
			// The backdrop is repainted only on a full redraw. The setup method then reads menuY
			// on later frames, and menuVisible is cleared to stop the next full redraw.
			if (menuVisible)
				drawBackdrop(g, false);
			drawSetup();
			menuVisible = false;
			break;

		case 590:
			if (menuVisible)
				drawBackdrop(g, false);
			drawSurvivalSetup();
			menuVisible = false;
			break;

		case 595:
			if (menuVisible)
				drawBackdrop(g, false);
			drawRandomRaceSetup();
			menuVisible = false;
			break;

		case 600:
			// Paused: the map and HUD are drawn under a shade with labels[25] centred in the map
			// view. Unpaused: labels[25] is drawn over the backdrop, which is blacked out when
			// image 5 is missing.
			if (Game.paused) {
				g.setClip(0, 0, screenWidth, TileMap.viewHeight);
				map.render(g, 0, 0);
				needsStatusRedraw = needsTopRedraw = true;
				drawHud(g);
				g.setClip(0, 0, screenWidth, screenHeight - bottomBarHeight);
				drawShade(g, 0, 0, screenWidth, screenHeight - bottomBarHeight,
						0xaa000000);
				g.setClip(0, 0, screenWidth, screenHeight);
				setFont(g, 2);
				drawText(g, labels[25], screenWidth / 2, TileMap.viewHeight / 2,
						Graphics.BASELINE | Graphics.HCENTER);
				break;
			}

			drawBackdrop(g, true);
			g.setClip(0, 0, screenWidth, screenHeight);
			if (Assets.image(5) == null) {
				g.setColor(0);
				g.fillRect(0, 0, screenWidth, screenHeight - bottomBarHeight);
			}
			setFont(g, 2);
			drawText(g, labels[25], screenWidth / 2, screenHeight / 2,
					Graphics.BASELINE | Graphics.HCENTER);
			break;

		case 605:
		case 607:
			// The 600 test can never match inside this case, since only 605 and 607 reach it;
			// titleText stays null for any other value.
			String titleText = null;
			if (Game.screenState == 607) {
				titleText = labels[27];
			} else if (Game.screenState == 605) {
				titleText = labels[26];
			} else if (Game.screenState == 600) {
				titleText = labels[25];
			}
			if (Game.paused) {
				g.setClip(0, 0, screenWidth, TileMap.viewHeight);
				g.setColor(TileMap.clearColor);
				g.fillRect(0, 0, screenWidth, TileMap.viewHeight);
				map.render(g, 0, 0);
				needsStatusRedraw = true;
				needsTopRedraw = true;
				drawHud(g);
				g.setClip(0, 0, screenWidth, screenHeight - bottomBarHeight);
				drawShade(g, 0, 0, screenWidth, screenHeight - bottomBarHeight,
						0xaa000000);
				g.setClip(0, 0, screenWidth, screenHeight);
				setFont(g, 2);
				drawText(g, titleText, screenWidth / 2, screenHeight / 2,
						Graphics.BASELINE | Graphics.HCENTER);
			} else {
				// Unpaused, the title alone becomes a one-line panel drawn by drawMenu.
				optionCodes = (new int[] { 2 });
				optionTexts = (new String[] { titleText });
				drawMenu(g, true, false, true, 0, unit / 4, optionCodes,
						optionTexts, 2, 0x4e1807);
			}
			break;

		case 610:
			if (menuVisible)
				drawBackdrop(g, false);
			drawCountMenu();
			menuVisible = false;
			break;

		case 1200: {
			// Clears only the map viewport, then puts the bar background back at bottomBarY before
			// the form is drawn over it.
			g.setColor(TileMap.clearColor);
			g.fillRect(0, 0, TileMap.viewWidth, TileMap.viewHeight);
			g.drawImage(barBackground, 0, bottomBarY, Graphics.TOP
					| Graphics.LEFT);
			menuVisible = true;
			drawNameEntry(g);
			break;
		}

		case 1100:
			g.setColor(TileMap.clearColor);
			g.fillRect(0, 0, TileMap.viewWidth, TileMap.viewHeight);
			g.drawImage(barBackground, 0, bottomBarY, Graphics.TOP
					| Graphics.LEFT);
			menuVisible = true;
			drawResults(g);
			break;

		case 900: {
			int nextIndex;
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(TileMap.clearColor);
			// Clears the whole screen only on a full redraw; otherwise the earlier panel stays and
			// only the text and progress bar are repainted.
			if (menuVisible)
				g.fillRect(0, 0, this.getWidth(), this.getHeight());
			// 保存裁剪区域，菜单绘制后恢复
			int menuRecord[] = new int[4];
			menuRecord[0] = g.getClipX();
			menuRecord[1] = g.getClipY();
			menuRecord[2] = g.getClipWidth();
			menuRecord[3] = g.getClipHeight();
			// Once Game.initialized is set, the controls help is drawn. If image 24 is present,
			// menuVisible is cleared so the panel is not laid out again.
			if (Game.initialized) {
				nextIndex = drawControlsHelp(unit / 2);
				if (Assets.image(24) != null)
					menuVisible = false;
			} else if (menuVisible) {
				// variant picks which pair of labels forms the panel; on full redraws the panel
				// bottom is stored in menuBottom so partial frames keep the same layout.
				String r1Items[] = {labels[143 + variant], labels[147 + variant]};
				int r1labelCodes[] = {2, 0};
				nextIndex = drawMenu(g, true, false, false, 2, 2 * unit, r1labelCodes,
						r1Items, 2, 0x813a0c) + unit;
				menuBottom = nextIndex;
			} else
				nextIndex = menuBottom;
			// 恢复裁剪区域
			g.setClip(menuRecord[0], menuRecord[1], menuRecord[2],
					menuRecord[3]);
			setFont(g, 2);
			// The label and progress bar sit below nextIndex. The label offset is 1.5 units when
			// unit is 12 and 1.25 units otherwise, and the bar sits 2.5 units down.
			nextIndex += unit / 4;
			if(unit == 12)
			drawText(g, labels[55], getWidth() / 2, 3 * unit / 2 + nextIndex,
					Graphics.TOP | Graphics.HCENTER);
			else
			drawText(g, labels[55], getWidth() / 2, 5 * unit / 4 + nextIndex,
					Graphics.TOP | Graphics.HCENTER);
			drawProgress(g, nextIndex + 5 * unit / 2);
			break;
		}

		case 200:
		case 551:
			// Only the area above the bottom bar is cleared, since the clip is set before the
			// fill.
			g.setClip(0, 0, screenWidth, screenHeight - bottomBarHeight);
			g.setColor(0);
			g.fillRect(0, 0, this.getWidth(), this.getHeight());
			setFont(g, 2);

			needsHudRedraw = true;
			if (Game.screenState == 200) {
				int currentY = getHeight() / 4;
				int k = 0;
				// wrappedLines is read as start/end pairs into labels[30]. It is the same static
				// that drawMenu overwrites, so it must hold the wrap of labels[30] when this state
				// is drawn.
				for (k = 0; k < wrappedLines.length; k += 2) {
					drawRange(g, labels[30], wrappedLines[k],
							wrappedLines[k + 1], getWidth() / 2, currentY,
							Graphics.BASELINE | Graphics.HCENTER);
					currentY += lineHeight() + (lineHeight() / 4);
				}
			}
			if (Game.screenState == 200)
				drawMenuList(screenHeight / 2);
			else
				drawMenuList(screenHeight / 4);
			break;

		default:
			break;
		}
	}

	/**
	 * The first paint sets bottomBarHeight to the line height of font 2, and drawState relies on
	 * it to size every area. The hint bar is drawn before the state so state drawing can cover it
	 * when needed.
	 */
	public final void paint(Graphics g) {
		paintGraphics = g;
		if (bottomBarHeight == 0)
		{
			setFont(paintGraphics, 2);
			bottomBarHeight = lineHeight();
		}
		drawBottomBar(paintGraphics);
		drawState(paintGraphics);
	}

	/**
	 * Draws one page h of the rank table. Pages below charSpacing show formatted times, pages up
	 * to charSpacing+paddingTop use a second label set, and later pages show raw numbers. Each
	 * page has lineSpacing rows.
	 */
	private void drawRankList(Graphics g, int h) {
		String tableRank = null, tableName = null;
		String tableTitle = null;
		String playerLabel = labels[50];
		if (h < Constants.charSpacing) {
			tableTitle = labels[78 + h];
			tableRank = labels[4];
			tableName = labels[51];
		} else if (h < Constants.charSpacing + Constants.paddingTop)
		{
			// Pages from charSpacing onward take titles starting at labels[87], counting from zero
			// again; for example h = charSpacing + 1 picks labels[88].
			tableTitle = labels[78 + 9 + h - Constants.charSpacing];
			tableRank = labels[6];
			tableName = labels[52];
		} else {
			tableTitle = labels[57];
			tableRank = labels[5];
			tableName = labels[52];
		}
		drawBackdrop(g, false);
		int i = unit / 2;
		drawFrame(g, unit / 4, unit / 2, screenWidth - (unit / 2), screenHeight
				- bottomBarHeight - (unit / 2), 2, 0x4e1807);
		i += unit / 4;
		setFont(g, 2);
		stringWidth(labels[15]);
		drawText(g, labels[15], screenWidth / 2, i, Graphics.TOP | Graphics.HCENTER);
		i += unit;
		setFont(g, 1);
		stringWidth(tableTitle);
		int k = lineHeight();
		drawText(g, tableRank, screenWidth / 2, i, Graphics.TOP | Graphics.HCENTER);
		i += k + lineGap;
		drawText(g, tableTitle, screenWidth / 2, i, Graphics.TOP | Graphics.HCENTER);
		// The two arrow images sit 25 px beyond each side of the title, centred on the line
		// height. Image 16 goes right while more pages follow, and image 17 goes left whenever h
		// is above 0.
		int l = Assets.image(16).getHeight();
		if (h < Constants.charSpacing + Constants.paddingTop)
			g.drawImage(Assets.image(16), (screenWidth >> 1)
					+ (stringWidth(tableTitle) / 2) + 25 , i + ((k - l) / 2)
					, Graphics.TOP | Graphics.LEFT);
		if (h > 0)
			g.drawImage(Assets.image(17), (screenWidth >> 1)
					- ((stringWidth(tableTitle) / 2) + 25), i + ((k - l) / 2)
					, Graphics.TOP | Graphics.RIGHT);
		// An empty page is detected only by its first entry's time being 0; it shows labels[49] in
		// the screen centre instead of the table.
		if (Game.scoreTimes[h * lineSpacing] == 0L) {
			setFont(g, 1);
			drawText(g, labels[49], screenWidth >> 1, screenHeight >> 1,
					Graphics.TOP | Graphics.HCENTER);
			return;
		}
		i += unit * 3 / 2;
		// i1 is the x of the second column; at unit 12 it moves half a unit left. The divider bar
		// is drawn 20 px left of it.
		int i1 = (screenWidth >> 1) + unit * 3 / 2;
		if (unit == 12)
			i1 -= unit >> 1;
		setFont(g, 0);
		drawText(g, playerLabel, unit << 1, i, Graphics.TOP | Graphics.LEFT);
		drawText(g, tableName, i1 + unit / 2, i, Graphics.TOP | Graphics.LEFT);
		i += lineHeight();
		g.setColor(0xffb800);
		g.drawLine(unit, i, screenWidth - unit, i);
		i += unit >> 2;
		g.setColor(0x813a0c);
		g.fillRect(unit, i, screenWidth - (unit << 1), lineSpacing
				* (lineHeight() + lineGap));
		g.setColor(0x4e1807);
		g.fillRect(i1 - 20, i, lineGap, lineSpacing
				* (lineHeight() + lineGap));
		setFont(g, 0);
		int j1 = screenWidth >> 3;
		// The page's rows are entries h*lineSpacing onward; for example, lineSpacing 5 and h = 2
		// give entries 10 to 14, numbered 1 to 5.
		int k1 = h * lineSpacing;
		JTCMIDlet.log(new StringBuffer("startH的值：").append(k1)
				.toString());

		for (int l1 = k1; l1 < k1 + lineSpacing; l1++) {
			drawText(g,
					(new StringBuffer(String.valueOf((l1 - k1) + 1)))
							.append(".").toString(), j1, i, Graphics.TOP | Graphics.LEFT);
			drawText(g, (new StringBuffer(" ")).append(Game.scoreNames[l1])
					.toString(), j1 + unit / 2, i, Graphics.TOP | Graphics.LEFT);
			if (h >= Constants.charSpacing)
				drawText(g, Long.toString(Game.scoreTimes[l1]), screenWidth
						- j1, i, Graphics.TOP | Graphics.RIGHT);
			else
				drawText(g, Game.formatTime(Game.scoreTimes[l1], true, true),
						screenWidth - j1, i, Graphics.TOP | Graphics.RIGHT);
			i += lineHeight();
			g.setColor(0x4e1807);
			g.fillRect(unit, i, screenWidth - (unit << 1), lineGap);
			i += lineGap;
		}

	}

	// 绘制输入行，光标闪烁
	private void drawNameInput(int x, int y) {
		paintGraphics.setColor(2105376);
		paintGraphics.fillRect(x, y - 2, screenWidth - x * 2, lineHeight() + 3);
		setFont(paintGraphics, 0);
		// Game.nameScroll characters are cut from the front, so only the tail of a long name is
		// shown and centred.
		String text = Game.nameBuffer.toString().substring(Game.nameScroll);
		drawText(paintGraphics, text, screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
		// The cursor shows during the second half of each second and the clock is reset to 0 after
		// 1000 ms, so it blinks. This resets the shared Game.gameTime.
		if (Game.gameTime > 500L && Game.gameTime < 1000L) {
			// The cursor goes just right of the centred text: half the text width past the centre
			// plus 1 px, drawn two pixels wide.
			int cursorX = screenWidth / 2 + stringWidth(text) / 2 + 1;
			paintGraphics.setColor(16777215);
			paintGraphics.drawLine(cursorX, y, cursorX, y + lineHeight());
			paintGraphics.drawLine(cursorX + 1, y, cursorX + 1, y + lineHeight());
			return;
		}
		if (Game.gameTime > 1000L) {
			Game.gameTime = 0L;
		}
	}

	/**
	 * Until the map has scrolled up by a full view height, each frame moves it by half a cell and
	 * renders it instead of the form. The scroll is skipped when the previous screen was already
	 * this one.
	 */
	private void drawNameEntry(Graphics g) {
		if (map.cameraY > -TileMap.viewHeight && Game.previousScreen != 1200)
        {
            g.setColor(TileMap.clearColor);
            g.fillRect(0, 0, TileMap.viewWidth, TileMap.viewHeight);
            map.scrollVertical(-halfCell, -TileMap.viewHeight);
            map.render(g, 0, 0);
        } else
        {
        	String pName = ownerName;
        	String result;
        	// The result line depends on raceType. Type 3 shows the time of the slot at
        	// Game.sortedIndex in the sorted order, types 2 and 5 show Game.score, and all others
        	// show Game.resultTime.
        	if (Game.raceType == 3)
        		result = Game.formatTime(game.slotTimes[Game.sortedSlots[Game.sortedIndex]], true, true);
        	else if (Game.raceType != 2 && Game.raceType != 5)
        		result = Game.formatTime(Game.resultTime, true, true);
        	else
        		result = Integer.toString(Game.score);
        	String iName = itemName;
            String r1Items[] = {labels[170], pName, result, iName, labels[48]};
            optionCodes = (new int[] {
                2, 0, 2, 0, 0
            });
            optionTexts = r1Items;
            int pad=0;
            // On a full redraw the panel is laid out and its bottom is kept in menuY. Later frames
            // reuse menuY and repaint only the input line half a unit below it.
            if (menuVisible)
                pad = drawMenu(g, true, false, true, unit, unit / 4, optionCodes, optionTexts, 2, 0x4e1807);
            else
                pad = menuY;
            menuY = pad;
            pad+=unit>>1;
            drawNameInput(unit, pad);
            menuVisible = false;
        }
	}

	private void drawResults(Graphics g) {
		// Same scroll-in gate as drawNameEntry, also skipped when coming from state 607.
		if (map.cameraY > -TileMap.viewHeight
				&& Game.previousScreen != 1200
				&& Game.previousScreen != 607) {
			g.setColor(TileMap.clearColor);
			g.fillRect(0, 0, TileMap.viewWidth, TileMap.viewHeight);
			map.scrollVertical(-halfCell, -TileMap.viewHeight);
			map.render(g, 0, 0);
			return;
		}
		// Type 5 shows three results each followed by a count line; the counts are distance × 10,
		// height × 100 and the score.
		if (Game.raceType == 5) {
			String alphabetRes = labels[113];
			alphabetRes = alphabetRes + game.distance + labels[131];
			String alphabetCount = labels[118]
					+ game.distance * 10;
			String animalRes = labels[114];
			animalRes = animalRes + game.height + labels[131];
			String animalCount = labels[118]
					+ game.height * 100;
			String numberRes = labels[115];
			numberRes = numberRes + game.accuracy + "%";
			String numberCount = labels[118] + Game.score;
			int r1labelCodes[] = { 2, 0, 0, 0, 0, 0, 0 };
			String r1labelTexts[] = { labels[119], alphabetRes,
                                alphabetCount, animalRes, animalCount,
                                numberRes, numberCount };
            optionCodes = r1labelCodes;
            optionTexts = r1labelTexts;
		} else if (Game.lastResult == 0) {
			if (Game.raceType == 0) {
				int r1labelCodes[] = {2, 0};
				String r1labelTexts[] = {labels[42], labels[175]};
				optionCodes = r1labelCodes;
				optionTexts = r1labelTexts;
			} else if (Game.raceType == 2) {
				int r1labelCodes[] = {2, 0, 2};
				String r1labelTexts[] = {labels[42], Assets.formatString(
						labels[180], new String[]{labels[5]}),
						Integer.toString(Game.score)};
				optionCodes = r1labelCodes;
				optionTexts = r1labelTexts;
			} else {
				int r1labelCodes[] = {2};
				String r1labelTexts[] = {labels[42]};
				optionCodes = r1labelCodes;
				optionTexts = r1labelTexts;
			}
		} else if (Game.raceType == 0) {
			if (!Game.gameWon) {
				String pName = ownerName;
				String timeStay = Game.formatTime(Game.resultTime, true, true);
				if (Game.levelWon) {
					// While maxLevel is below charSpacing, the panel names the level title
					// labels[78 + maxLevel]; otherwise labels[173] is shown.
					if (Game.maxLevel < Constants.charSpacing) {
						int r1labelCodes[] = {2, 0, 2, 0, 0};
						String r1labelTexts[] = {labels[170], pName, timeStay,
								labels[171], labels[78 + Game.maxLevel]};
						optionCodes = r1labelCodes;
						optionTexts = r1labelTexts;
					} else {
						int r1labelCodes[] = {2, 0, 2, 0};
						String r1labelTexts[] = {labels[170], pName, timeStay,
								labels[173]};
						optionCodes = r1labelCodes;
						optionTexts = r1labelTexts;
					}
				} else if (Game.findScoreSlot(Game.resultTime, Game.currentLevel) == -1) {
					int r1labelCodes[] = {2, 0, 2, 0};
					String r1labelTexts[] = {labels[170],
                                        pName, timeStay, labels[176]};
                    optionCodes = r1labelCodes;
                    optionTexts = r1labelTexts;

				} else {
					int r1labelCodes[] = {2, 0, 2};
					String r1labelTexts[] = {labels[170],
                                        pName, timeStay};
                    optionCodes = r1labelCodes;
                    optionTexts = r1labelTexts;

				}
			} else {
				int r1labelCodes[] = {2, 2};
				String r1labelTexts[] = {labels[170], labels[178]};
				optionCodes = r1labelCodes;
				optionTexts = r1labelTexts;
			}
		} else if (Game.raceType == 3) {
			String pName = ownerName;
			// game.selectedIndex must be at least 1 here, since slot times are read at
			// selectedIndex - 1.
			String timeStay = Game.formatTime(game.slotTimes[game.selectedIndex - 1],
					true, true);
			String iName = itemName;
			int r1labelCodes[] = {2, 0, 2, 0};
			String r1labelTexts[] = {labels[170], pName, timeStay, iName};
            optionCodes = r1labelCodes;
            optionTexts = r1labelTexts;

		} else {
			String timeStay = Game.formatTime(game.slotTimes[game.selectedIndex - 1],
					true, true);
			// The time comes from game.selectedIndex, while the formatted count uses this screen's
			// own selectedIndex field.
			String score = Assets.formatString(labels[185],
					new String[]{Integer.toString(selectedIndex)});
			int r1labelCodes[] = {2, 2, 0};
			String r1labelTexts[] = {labels[170], timeStay, score};
			optionCodes = r1labelCodes;
			optionTexts = r1labelTexts;
		}
		// After a win the panel has no selectable list; otherwise drawMenu also draws the menu
		// list below the text.
		if (Game.gameWon)
			drawMenu(g, true, false, true, 0, unit / 4, optionCodes, optionTexts,
					2, 0x4e1807);
		else
			drawMenu(g, true, true, true, 0, unit / 4, optionCodes, optionTexts,
					2, 0x4e1807);
		menuVisible = false;
	}

	/**
	 * Runs only when flagged or while paused, so the hint bar is not repainted every frame. The
	 * clip keeps all drawing inside the bar strip.
	 */
	private void drawBottomBar(Graphics g) {
		if (needsHudRedraw || Game.paused) {
			g.setClip(0, screenHeight - bottomBarHeight, screenWidth, bottomBarHeight);
			// Image 5 is anchored at the screen bottom, and the clip leaves only its bottom strip
			// visible as the bar background.
			if (Assets.image(5) != null)
				g.drawImage(Assets.image(5), 0, screenHeight,
						Graphics.BOTTOM | Graphics.LEFT);
			else {
				if (barBackground != null)
					g.setColor(3158064);
				else
					g.setColor(0);
				g.setClip(0, screenHeight - bottomBarHeight, screenWidth, bottomBarHeight);
				g.fillRect(0, screenHeight - bottomBarHeight, screenWidth,
						bottomBarHeight);
			}
			setFont(g, 2);
			int y = screenHeight - bottomBarHeight;
			if (leftHint != null) {
				setFont(g, 2);
				drawText(g, leftHint, unit / 2, y, Graphics.TOP | Graphics.LEFT);
			}
			if (rightHint != null) {
				setFont(g, 2);
				drawText(g, rightHint, screenWidth - unit / 2, y, Graphics.TOP | Graphics.RIGHT);
			}
			needsHudRedraw = false;
		}
	}

	private void drawGame() {
		paintGraphics.setColor(TileMap.clearColor);
		// With a positive cameraY, only the strip above the map is cleared, since render covers
		// the rest.
		if (map.cameraY > 0) {
			paintGraphics.setClip(0, 0, TileMap.viewWidth, map.cameraY);
			paintGraphics.fillRect(0, 0, TileMap.viewWidth, map.cameraY);
		} else {
			paintGraphics.setClip(0, 0, TileMap.viewWidth, TileMap.viewHeight);
			paintGraphics.fillRect(0, 0, TileMap.viewWidth, TileMap.viewHeight);
		}

		map.render(paintGraphics, 0, 0);
		// Sprite layers are skipped while the game is frozen, the map is changing, a countdown
		// runs or a crash is playing, so only the map and HUD show then.
		if (!game.frozen && !map.transition && !game.countdownActive
				&& !Game.crashing) {
			backgroundLayer.draw(paintGraphics, map.cameraX, map.cameraY);
			playerLayer.draw(paintGraphics, map.cameraX, map.cameraY);
			overlayLayer.draw(paintGraphics, map.cameraX, map.cameraY);
		}
		drawHud(paintGraphics);
		// The front layer is drawn at screen offset (0,0), not at camera coordinates, so it stays
		// fixed over the map.
		frontLayer.draw(paintGraphics, 0, 0);
		if (game.tutorialWaiting)
			drawTutorialPanel(paintGraphics);
	}

	/**
	 * Stores both labels for drawTutorialPanel and wraps them to the screen width less two units.
	 */
	public final void setHeaderFooter(int i, int j) {
		headerText = labels[i];
		wrapText(0, headerText, '|', screenWidth - (2 * unit));
		footerText = labels[j];
		wrapText(1, footerText, '|', screenWidth - (2 * unit));
	}

	public final void drawTutorialPanel(Graphics g) {
		int r1labelCodes[] = {0, 2};
		String r1labelTexts[] = {headerText, footerText};
		drawMenu(g, true, false, true, 0, unit * 2, r1labelCodes, r1labelTexts,
				2, 0x4e1807);
	}

	// 绘制游戏HUD
	private void drawHud(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		// Race types 0 and 6 show one timer next to image 94. Types 3 and 4 show a row per slot
		// beside the heart image, and type 2 shows the timer at fixed positions. Other types draw
		// no timer.
		if (Game.raceType != 0 && Game.raceType != 6)
		{
			if (Game.raceType == 3 || Game.raceType == 4)
	        {
	                g.setClip(rightEdge - heartImage.getWidth(), 2, heartImage.getWidth(), heartHeight * Game.slotCount);
	                g.drawImage(heartImage, 22, 2, Graphics.TOP | Graphics.RIGHT);
	                // The active slot shows the live Game.gameTime. Other slots show their stored
	                // time, and a slot whose carLives is -1 is left blank.
	                for(int k = 0; k < Game.slotCount; k++){
	                if(k == Game.activeSlot)
	                	drawTimer(1, Game.gameTime, iconSize, 2 + heartHeight * k);
	                else
	                if(game.carLives[k] != -1)
	                	drawTimer(1, game.slotTimes[k], iconSize, 2 + heartHeight * k);
	             }
	        } else if (Game.raceType == 2)
	        {
	        	g.drawImage(Assets.image(94), 22, 2, Graphics.TOP | Graphics.RIGHT);
	        	drawTimer(0, Game.gameTime, 24, 1);
	        }
		} else {
			g.drawImage(Assets.image(94), rightEdge, 2, Graphics.TOP | Graphics.RIGHT);
			drawTimer(0, Game.gameTime, iconSize, 1);
		}
		if (needsTopRedraw && needsStatusRedraw) {
			g.setClip(0, bottomBarY, screenWidth, barBackground.getHeight());
			g.drawImage(barBackground, 0, bottomBarY, Graphics.TOP
					| Graphics.LEFT);
		}
		// Every type except 2 and 5 shows a counter of retryCount + 1, glyph 11, and sectionCount.
		// The counter sits left of image 95, four digit widths in from the right edge.
		if (Game.raceType != 2 && Game.raceType != 5) {
			setFont(g, 1);
			int k = screenWidth - (digitWidths[0] << 2);
			g.setClip(0, 0, screenWidth, screenHeight);
			g.drawImage(Assets.image(95), k - 2, 3,
					Graphics.TOP | Graphics.RIGHT);
			int x;
			// From retryCount 9 on, the first number can reach two digits, so drawNumber is used;
			// below that one digit is drawn directly.
			if (map.retryCount >= 9)
				x = drawNumber(map.retryCount + 1, 0, k, 2, 2);
			else
				x = k + drawDigit(0, (byte) (map.retryCount + 1), k, 2, digitWidths[0], digitHeights[0]);
			x += drawDigit(0, (byte) 11, x, 2, digitWidths[0], digitHeights[0]);
			drawDigit(0, (byte) map.sectionCount, x, 2, digitWidths[0],
					digitHeights[0]);
		}
		if (Game.raceType == 2)
		{
			drawNumber(Game.score, 0, statusX, 2, 6);
		}
		if (needsTopRedraw) {
               g.setColor(0);
               // At unit 12, lives are drawn as filled boxes one unit apart; otherwise as
               // item-image cells on a cleared bar-background strip three cells wide.
               if (unit == 12)
               {
                   for(int k = 0; k < game.carLives[Game.activeSlot]; k++)
                   {
                       g.setColor(0xffff00);
                       g.setClip(iconX + k * unit, iconY, unit - 2, cellSize / 3);
                       g.fillRect(iconX + k * unit, iconY, unit - 2, cellSize / 3);
                   }

               } else
               {
                   g.setClip(iconX, iconY, 3 * cellSize, cellSize);
                   g.drawImage(barBackground, 0, screenHeight - bottomBarHeight, Graphics.BOTTOM
                               | Graphics.LEFT);
                   for(int l = 0; l < game.carLives[Game.activeSlot]; l++)
                       map.drawImageAligned(g, iconX + l * cellSize, iconY, Graphics.TOP | Graphics.LEFT, map.itemImage, cellSize, 5);

               }
               needsTopRedraw = false;
        }
		if (needsStatusRedraw) {
			// The item row starts five and a quarter cells in from the right edge, and the bar
			// background is redrawn first so expired items disappear.
			int k = screenWidth - cellSize * 5 - cellSize / 4;
			g.setColor(0xaaaaaa);
			g.setClip(k, barY, cellSize * 6, cellSize);
			g.drawImage(barBackground, 0, screenHeight - bottomBarHeight,
					Graphics.BOTTOM | Graphics.LEFT);
			// lockedButtons.length - 1 bounds the loop, so the last entry is never drawn here.
			for (int i1 = 0; i1 < game.lockedButtons.length - 1; i1++)
				if (game.lockedButtons[i1])
				{
					// 快到期的道具闪烁显示
					long l1 = Game.gameTime - game.buttonTimes[i1];
					// Items older than 25 s flash and vanish after 28 s. From 25 s to 28 s they
					// show only when (age / 300) is even; for example, age 25 400 ms gives 84, so
					// the item shows. Slot 0 is exempt and stays on.
					boolean j2 = l1 <= 28000L && l1 / 300L % 2L == 0L;
					if (i1 == 0) {
						j2 = true;
					}
					if (l1 <= 25000L || j2)
						map.drawImageAligned(g, k + i1 * cellSize, barY,
								Graphics.TOP | Graphics.LEFT, map.itemImage, cellSize, i1);
				}

			needsStatusRedraw = false;
		}
		// i is the vertical space taken by the timer rows (two rows' worth for a single slot), so
		// the countdown and tip start below them.
		int i = 0;
		if (Game.slotCount == 1)
			i += digitHeights[0] * 2;
		else
			i += digitHeights[0] * Game.slotCount;
		if (game.countdownActive && !game.frozen)
		{
			g.setColor(0);
			g.setClip(0, 0, screenWidth, screenHeight);
			g.drawImage(Assets.image(89), screenWidth >> 1, unit + i
					, Graphics.VCENTER | Graphics.HCENTER);
			// The clip is one digit wide, and the strip is shifted left by countdownTicks cells so
			// that digit shows through it. At zero ticks, image 92 replaces the number.
			if (game.countdownTicks > 0) {
				g.setClip((screenWidth - digitWidths[0]) / 2, unit + i
                        - digitHeights[0] / 2, digitWidths[0], digitHeights[0]);
                g.drawImage(digitImages[0], (screenWidth - digitWidths[0]) / 2
                        - digitWidths[0] * game.countdownTicks, unit + i, Graphics.VCENTER | Graphics.LEFT);
			} else {
				g.drawImage(Assets.image(92), screenWidth >> 1, unit + i
						, Graphics.VCENTER | Graphics.HCENTER);
			}
		}
		g.setClip(barX, barY, barWidth + 1, meterHeight + 1);
		g.setColor(0);
		g.fillRect(barX, barY, barWidth, meterHeight);
		g.setColor(0x33dd55);
		if (meter.getSpeed() < 0) {
			g.setColor(0xff0000);
			// The fill width scales speed against the divisor 249036. For example, barWidth 58 and
			// speed 124518 give 124518 × 56 / 249036 = 28 px. Negative speed draws in the other
			// colour, scaled by barWidth - 1.
			g.fillRect(barX + 1, barY + 1,
					(int) (abs(meter.getSpeed()) * (barWidth - 1) / 249036L),
					meterHeight - 1);
		} else {
			g.fillRect(barX + 1, barY + 1,
					(int) (meter.getSpeed() * (barWidth - 2) / 249036L),
					meterHeight - 1);
		}
		g.setColor(0x33dd55);
		g.drawRect(barX, barY, barWidth, meterHeight);
		// The tip is drawn only in the running-game state, even though drawHud is also used by
		// paused overlays.
		if (tipText != null && Game.screenState == 1000)
			drawTip(g, i);
	}

	private void drawTip(Graphics g, int i) {
		setFont(g, 2);
		g.setClip(0, 0, screenWidth, screenHeight);
		// Lines start a quarter unit below the timer block height passed in, each 1.25 line
		// heights apart.
		int k = (unit >> 2) + i;
		int l = lineHeight() + (lineHeight() / 4);
		for (int i1 = 0; i1 < tipLines.length; i1 += 2) {
			drawRange(g, tipText, tipLines[i1], tipLines[i1 + 1],
					screenWidth >> 1, k, Graphics.TOP | Graphics.HCENTER);
			k += l;
		}
	}

	/**
	 * A null clears the tip and the pending one. A non-sticky tip sent while a sticky one shows
	 * only replaces pendingTip. Otherwise the tip is replaced, rewrapped to the screen width less
	 * one unit, and its start time is stamped in messageTime.
	 */
	public final void setTip(String s, boolean flag) {
		if (s == null) {
			pendingTip = null;
			tipText = null;
			tipSticky = false;
			return;
		}
		if (tipSticky && !flag) {
			pendingTip = s;
			return;
		}
		tipText = s;
		tipSticky = flag;
		tipLines = wrapText(2, tipText, '|', screenWidth - unit);
		messageTime = Game.gameTime;
	}

	/**
	 * Example: cellSize 24 gives barTopOffset 6, iconX 12, barX 18 and barWidth 60. At unit 12,
	 * the meter aligns with the lives icons, its width becomes 3 × 12 - 3 = 33, and the icons move
	 * down a quarter cell.
	 */
	public final void initLayout() {
		meterHeight = unit / 4;
		barTopOffset = cellSize / 4;
		iconX = cellSize / 2;
		barX = cellSize / 2 + cellSize / 4;
		barWidth = (cellSize * 3) - (cellSize / 2);
		barY = bottomBarY + barTopOffset;
		iconY = barY + meterHeight;
		if (unit == 12) {
			iconY += cellSize / 4;
			barX = iconX;
			barWidth = 3 * unit - 3;
		}
		digitBuffer = new byte[7];
		digitImages = new Image[2];
		digitWidths = new byte[2];
		digitHeights = new byte[2];
		digitImages[1] = Assets.image(90);
		// Each digit image is a strip of 12 equal glyph cells; drawDigit picks a cell by index,
		// and indices 10 and 11 serve as separators.
		digitWidths[1] = (byte) (digitImages[1].getWidth()
                        / 12);
		digitHeights[1] = (byte) digitImages[1].getHeight();
		if (unit != 12) {
			digitImages[0] = Assets.image(91);
			digitWidths[0] = (byte) (digitImages[0].getWidth()
                                / 12);
			digitHeights[0] = (byte) digitImages[0].getHeight();
		}
                // 小屏幕下两套数字共用同一张图
                else
                {
                    digitImages[0] = digitImages[1];
                    digitWidths[0] = digitWidths[1];
                    digitHeights[0] = digitHeights[1];
                }
		barBackground = Assets.image(93);
		heartImage = Assets.image(97);
		if (heartImage != null) {
			// The heart image is divided into four rows, one per timer slot, so one slot's row is
			// a quarter of its height.
			heartHeight = heartImage.getHeight() / 4;
		}
		// Leaves room for seven digits at the right edge, matching the capacity of digitBuffer.
		statusX = screenWidth - digitWidths[0] * 7;
	}

	// 以 分:秒:百分秒 格式绘制时间
	private void drawTimer(int i, long l, int j, int k)
	{
		// Splits milliseconds into minutes, seconds and hundredths, each drawn as two digits with
		// glyph 10 between them. Example: 125430 ms gives minutes 2, seconds 5, hundredths 43.
		// Each part after the first starts one pixel left, overlapping by a pixel. Minutes above
		// 99 show only their last two digits.
		byte byte0 = digitWidths[i];
		byte byte1 = digitHeights[i];
		int x = drawNumber((int)(l / 60000L), i, j, k, 2);
		x += drawDigit(i, (byte)10, x - 1, k, byte0, byte1);
	    x = drawNumber((int)((l / 1000L) % 60L), i, x - 1, k, 2);
	    x += drawDigit(i, (byte)10, x - 1, k, byte0, byte1);
	    drawNumber((int)((l / 10L) % 100L), i, x - 1, k, 2);
	}

	/**
	 * Draws the absolute value of i with digit image j starting at x k, and returns the x just
	 * past the last digit. A non-zero zero draws exactly that many trailing digits with leading
	 * zeros; zero 0 drops leading zeros but keeps at least one digit.
	 */
	private int drawNumber(int i, int j, int k, int l, int zero)
	{
		int i1 = abs(i);
		int maxLength = 1;
		// Fills the seven slots from the right using divisors 1, 10, …, 1 000 000; digits above
		// the seventh are dropped. Example: 42 fills 0000042.
		for (int j1 = digitBuffer.length - 1; j1 >= 0; j1--) {
			digitBuffer[j1] = (byte) ((i1 / maxLength) % 10);
			maxLength *= 10;
		}
		// With zero 2, drawing starts at slot 5, so 42 prints "42" and 7 prints "07". With zero 0,
		// the scan stops at the first non-zero slot or at the last slot, so 0 still prints one
		// digit.
		int k1 = (zero != 0 ? (digitBuffer.length - zero) : 0);
		if (zero == 0) {
			while ((k1 < (digitBuffer.length - 1))
                                && (digitBuffer[k1] == 0))
                            k1++;
        }
		byte byte0 = digitWidths[j];
		byte byte1 = digitHeights[j];
		for (int l1 = k1; l1 < digitBuffer.length; l1++) {
			k += drawDigit(j, digitBuffer[l1], k, l, byte0, byte1);
		}
		return k;
	}

	private int drawDigit(int i, byte byte0, int j, int k, int l, int i1) {
		// The clip is one cell wide, and the strip is shifted left by digit × width so only that
		// glyph shows; the clip stays set afterwards.
		paintGraphics.setClip(j, k, l, i1);
		paintGraphics.drawImage(digitImages[i], j - (byte0 * l), k,
				Graphics.TOP | Graphics.LEFT);
		return l;
	}

	public final void setProgressMax(int i) {
		progressMax = i;
		progressValue = 0;
	}

	public final void resetProgress() {
		progressMax = 0;
		progressValue = 0;
	}

	/**
	 * progressMax must be non-zero here, since the fill width divides by it; a value of half the
	 * maximum fills half the bar.
	 */
	private void drawProgress(Graphics g, int i) {
		int width = screenWidth - (2 * barMargin);
		int j = barMargin;
		g.setColor(0);
		g.drawRect(j - 2, i - 2, width + 4, barHeight + 3);
		g.setColor(0xff0000);
		g.fillRect(j, i, (progressValue * width) / progressMax, barHeight);
	}

	/**
	 * On a full redraw, draws the controls panel and a frame three units tall half a unit below
	 * it; otherwise reuses menuY. Returns the y just past that frame area.
	 */
	private int drawControlsHelp(int i) {
		int j = 0;
		if (menuVisible) {
			optionCodes = (new int[] {
				2, 0, 0, 0
			});
			optionTexts = (new String[] {
				labels[64], labels[65+Game.gameMode],labels[68],labels[69]
			});
			j = drawMenu(paintGraphics, true, false, true, 3 * unit, i,
					optionCodes, optionTexts, 2, 0x4e1807);
			drawFrame(paintGraphics, unit, j + (unit / 2), screenWidth - 2
					* unit, 3 * unit, 0, 0x813a0c);
		} else {
			j = menuY;
		}
		// Image 21 + gameMode is chosen by the current game mode and drawn only when both images
		// exist.
		if (Assets.image(20) != null && Assets.image(21+Game.gameMode) != null) {
			paintGraphics.setClip(0, 0, screenWidth, screenHeight);
			paintGraphics.drawImage(Assets.image(20), 2 * unit, j
					+ unit * 5 / 4, Graphics.TOP | Graphics.LEFT);
			paintGraphics.drawImage(Assets.image(21+Game.gameMode), unit * 11 / 2, j
					+ unit * 3 / 4, Graphics.TOP | Graphics.LEFT);
		}
		menuY = j;
		return (j + (3 * unit));
	}

	private void drawCountMenu() {
		int r1labelCodes[] = {2};
		String r1labelTexts[] = {labels[9]};
		optionCodes = r1labelCodes;
		optionTexts = r1labelTexts;
		int j = drawMenu(paintGraphics, true, false, true, 2 * unit, unit,
				optionCodes, optionTexts, 2, 0x4e1807);
		int k = (5 * unit) >> 2;

		// On partial frames the stored menuY replaces drawMenu's result, so the counter box stays
		// where the full layout put it.
		j = menuVisible ? j : menuY;
		drawFrame(paintGraphics, (screenWidth >> 1) - (2 * unit), j, (unit) << 2, k,
				0, 0x4e1807);
		drawFrame(paintGraphics, (screenWidth >> 1) - unit, j, (unit) << 1, k,
				0, 0x813a0c);
		setFont(paintGraphics, 2);
		drawText(paintGraphics, Integer.toString(Game.slotCount),
                        screenWidth >> 1, j + (unit >> 3),
                        Graphics.TOP | Graphics.HCENTER);
		paintGraphics.setClip(0, 0, screenWidth, screenHeight);
		// The side images are drawn only while Game.slotCount is below 4 and above 2 respectively,
		// so each hides at its end of the range.
		if (Game.slotCount < 4)
			paintGraphics.drawImage(Assets.image(16), (screenWidth >> 1)
					+ unit, j + (k >> 1),
					Graphics.VCENTER | Graphics.LEFT);
		if (Game.slotCount > 2)
			paintGraphics.drawImage(Assets.image(17), (screenWidth >> 1)
					- unit, j + (k >> 1),
					Graphics.VCENTER | Graphics.RIGHT);
		menuY = j;
	}

	private void drawSetup() {
		// Types 0 and 3 fill four rows, two of them blank strings; type 5 fills three. Any other
		// type keeps whatever option arrays are already set.
		switch (Game.raceType) {
		case 0:
		case 3:
			int r2labelCodes[] = {2, 0, 2, 2};
			optionCodes = r2labelCodes;
			if (Game.raceType == 0) {
				String r2labelTexts[] = {labels[2], labels[58], " ", " "};
				optionTexts = r2labelTexts;
				break;
			}
			String r3labelTexts[] = {labels[2], labels[61], " ", " "};
			optionTexts = r3labelTexts;
			break;

		case 5:
			int r3labelCodes[] = {2, 0, 2};
			String r4labelTexts[] = {labels[6], labels[60], labels[53]};
			optionCodes = r3labelCodes;
			optionTexts = r4labelTexts;
			break;

		default:
			break;
		}
		menuY = drawMenu(paintGraphics, false, true, true, 0, unit / 2, optionCodes,
                        optionTexts, 2, 0x4e1807);
		if (Game.raceType == 0 || Game.raceType == 3) {
		// The status box is placed two units and 3 px above the screen middle, one unit higher at
		// unit 12.
		int i = (screenHeight >> 1) - (unit << 1) - 3;
		if (unit == 12)
                        i -= unit;
                    int j;
                    String labelText;
                    // If Game.maxLevel reaches highlightIndex, the box shows labels[53] in font 2;
                    // otherwise it shows labels[56] in font 1.
                    if (Game.maxLevel >= highlightIndex)
                    {
                        j = 2;
                        labelText = labels[53];
                    } else
                    {
                        j = 1;
                        labelText = labels[56];
                    }
                    paintGraphics.setClip(0, 0, screenWidth, screenHeight);
                    paintGraphics.setColor(0x4e1807);
                    paintGraphics.fillRect(unit, i, screenWidth - (unit << 1), unit * 2);
                    setFont(paintGraphics, j);
                    drawText(paintGraphics, labelText,
                            screenWidth >> 1, i + 3,
                            Graphics.TOP | Graphics.HCENTER);
                    setFont(paintGraphics, 0);
                    Assets.formatString(labels[97 + Game.placeIndex],
                            new String[] {
                                labels[100 + Game.placeIndex]
                            });
                }
	}

	private void drawSurvivalSetup() {
		int r3labelCodes[] = {2, 0, 2};
		String r3labelTexts[] = {labels[5], labels[59], labels[54]};
		optionCodes = r3labelCodes;
		optionTexts = r3labelTexts;
		menuY = drawMenu(paintGraphics, false, true, true, 0, unit / 2, optionCodes,
                        optionTexts, 2, 0x4e1807);
	}

	private void drawRandomRaceSetup() {
		int r2labelCodes[] = {2, 0};
		String r2labelTexts[] = {labels[8], labels[62]};
		optionCodes = r2labelCodes;
		optionTexts = r2labelTexts;
		int k = 0;
		// drawMenu here also draws the list; k then moves below it by the list's height plus half
		// a unit and 15 px.
		k += drawMenu(paintGraphics, false, true, true, (5 * unit) / 2, (unit / 2) - 34,
                        optionCodes, optionTexts, 2, 0x4e1807);
		paintGraphics.setClip(0, 0, screenWidth, screenHeight);
		k += measureMenu() + (unit / 2)+15;
		setFont(paintGraphics, 2);
		// On partial frames, k is set one line above the stored menuY, so after the label line is
		// added it lands on the same box top as the full layout.
		if (!menuVisible)
			k = menuY - lineHeight();
		drawText(paintGraphics, labels[11], screenWidth / 2, k,
                        Graphics.TOP | Graphics.HCENTER);
		k += lineHeight();
		int i = (5 * unit) >> 2;
		paintGraphics.setColor(0x4e1807);
		paintGraphics.fillRect((screenWidth >> 1) - (2 * unit), k, (unit) << 2, i);
		drawFrame(paintGraphics, (screenWidth >> 1) - unit, k, (unit) << 1, i, 0,
                        0x813a0c);
		paintGraphics.setClip(0, 0, screenWidth, screenHeight);
		setFont(paintGraphics, 2);
		drawText(paintGraphics, Integer.toString(Game.survivalLimit),
                        screenWidth >> 1, k + (unit >> 3), Graphics.TOP
                        | Graphics.HCENTER);
		// The side images show while survivalLimit is below 6 and above 3 respectively.
		if (Game.survivalLimit < 6)
                    paintGraphics.drawImage(Assets.image(16), (screenWidth >> 1)
                            + unit, k + (i >> 1), Graphics.VCENTER | Graphics.LEFT);
                if (Game.survivalLimit > 3)
                    paintGraphics.drawImage(Assets.image(17), (screenWidth >> 1)
                            - unit, k + (i >> 1), Graphics.VCENTER | Graphics.RIGHT);
		menuY = k;
	}

	/**
	 * Fills the area above the bottom bar and draws the scrolling background. game.scrollTicker
	 * runs on every call, so each backdrop draw also advances the scroll.
	 */
	private void drawBackdrop(Graphics g, boolean withLogo) {
		g.setClip(0, 0, screenWidth, screenHeight - bottomBarHeight);
		g.setColor(0xb6dffb);
		g.fillRect(0, 0, this.getWidth(), this.getHeight());
		if (Assets.image(5) != null)
			g.drawImage(Assets.image(5), 0, screenHeight,
					Graphics.BOTTOM | Graphics.LEFT);
		else
			g.fillRect(0, 0, screenWidth, screenHeight - bottomBarHeight);
		if (Assets.image(6) != null) {
			game.scrollTicker();
			g.drawImage(Assets.image(6), game.scrollX, game.scrollY,
					Graphics.TOP | Graphics.LEFT);
		}
		// With withLogo set, image 4 is drawn bottom-anchored at y super.screenWidthHint.
		if (withLogo && Assets.image(4) != null)
			g.drawImage(Assets.image(4), screenWidth / 2, super.screenWidthHint,
					Graphics.BOTTOM | Graphics.HCENTER);
	}

	/**
	 * Draws a framed panel from y down toward the bottom bar, with texts spread evenly inside and
	 * an optional menu list near the panel bottom. Returns the y below the last text, or y
	 * unchanged when menuVisible is false.
	 */
	private int drawMenu(Graphics g, boolean withBar, boolean withList, boolean aboveBottomBar,
                        int listOffset, int y, int[] fontCodes, String[] texts, int border, int fillColor) {
            int frameX = unit / 4;
            int frameW = screenWidth - (unit / 2);
            int frameH;
            // The panel reaches the bottom bar when aboveBottomBar is set, or a quarter unit from
            // the screen bottom otherwise. withBar also removes half of y plus the bar background
            // height, or a unit if it is missing.
            if (aboveBottomBar) {
                    frameH = screenHeight - y - bottomBarHeight;
            } else {
                    frameH = screenHeight - y - (unit / 4);
            }
            if (withBar) {
                    if (barBackground != null)
                            frameH -= (y / 2) + barBackground.getHeight();
                    else
                            frameH -= (y / 2) + unit;
            }
            // listY is the top of the list area: the frame bottom less the border and half a unit,
            // less the measured list height (or half a unit if there is no list), and less
            // listOffset.
            int listY = y + frameH - border - (unit / 2);
            if (withList)
                    listY -= measureMenu();
            else
                    listY -= (unit >> 1);
            if (withBar)
                    listY -= (unit >> 4);
            listY -= listOffset;

            if (menuVisible) {
                int menuHeight = 0;
                int linesDrawn = 0;
                int textWidth = screenWidth - (unit * 2);
                if (indentFirstItem)
                    textWidth -= (unit >> 1);
                // The first pass only measures: wrapped texts count lineHeight - 2 per line,
                // single-line texts a full line height.
                for (int n = 0; n < texts.length; n++) {
                    setFont(g, fontCodes[n]);
                    wrappedLines = wrapText(fontCodes[n], texts[n], '|', textWidth);
                    if (wrappedLines.length > 1) {
                        for (int o = 0; o < wrappedLines.length; o += 2) {
                            menuHeight += lineHeight() - 2;
                            linesDrawn++;
                        }

                    } else {
                        menuHeight += lineHeight();
                    }
                }
                drawFrame(g, frameX, y, frameW, frameH, border, 0x4e1807);
                // 剩余空间平均分配到各项之间
                if (menuHeight <= listY - y - border) {
                    // Free space is shared across items plus three extra gaps. For example, 60 px
                    // free with 3 items gives 10 px per gap. menuHeight2 divides by linesDrawn,
                    // which counts every line of a non-empty text, so it is zero only when all
                    // texts are empty.
                    int menuHeightOff = (listY - y - border - menuHeight) / (texts.length + 3);
                    int menuHeight2 = menuHeightOff / linesDrawn - 1;
                    y += menuHeightOff;
                    for (int n = 0; n < texts.length; n++) {
                        setFont(g, fontCodes[n]);
                        y += menuHeightOff;
                        // With indentFirstItem, font-0 texts are left-aligned 1.5 units in, with
                        // image 24 drawn beside them as a marker.
                        if (indentFirstItem && fontCodes[n] == 0 && Assets.image(24) != null) {
                            g.setClip(0, 0, screenWidth, screenHeight);
                            g.drawImage(Assets.image(24), unit,
                                    y + (unit / 2),
                                    Graphics.BOTTOM | Graphics.LEFT);
                        }
                        wrappedLines = wrapText(fontCodes[n], texts[n], '|', textWidth);
                        if (wrappedLines.length > 1) {
                            for (int o = 0; o < wrappedLines.length; o += 2) {
                                if (indentFirstItem && fontCodes[n] == 0) {
                                    drawRange(g, texts[n], wrappedLines[o],
                                            wrappedLines[o + 1], unit * 3 / 2,
                                            y, Graphics.TOP
                                                    | Graphics.LEFT);
                                } else {
                                    drawRange(g, texts[n], wrappedLines[o],
                                            wrappedLines[o + 1], screenWidth / 2,
                                            y, Graphics.TOP
                                                    | Graphics.HCENTER);
                                }
                                y += lineHeight() + menuHeight2;
                            }

                        } else {
                            if (indentFirstItem && fontCodes[n] == 0) {
                                drawText(g, texts[n], unit * 3 / 2, y,
                                        Graphics.TOP | Graphics.LEFT);
                            } else {
                                drawText(g, texts[n], screenWidth / 2, y,
                                        Graphics.TOP | Graphics.HCENTER);
                            }
                            y += lineHeight() + menuHeightOff - 2;
                        }
                    }
                }
            }
            if (withList) {
                drawFrame(g, unit, listY, screenWidth - (unit * 2),
                        measureMenu(), 0, 0x813a0c);
                drawMenuList(listY);
            }
		return y;
	}

	private int[][] wrappedOptions;
	private int[] optionCodesPrivate;
	private String[] optionTextsPrivate;
	private int panelX, panelY, panelW, panelH;
	public int firstVisibleLine, totalLines, visibleCount;

	/**
	 * Stores the panel and wraps each option once to the panel width less 1.5 units. totalLines
	 * counts lines across all options, since each line is one start/end pair.
	 */
	public final void setOptions(int x, int y, int w, int h,
			int[] aOptionCodes, String[] aOptionTexts) {
		panelX = x;
		panelY = y;
		panelW = w;
		panelH = h;
		wrappedOptions = new int[aOptionTexts.length][];
		optionCodesPrivate = aOptionCodes;
		optionTextsPrivate = aOptionTexts;
		visibleCount = 0;
		firstVisibleLine = 0;
		totalLines = 0;
		for (int i = 0; i < aOptionTexts.length; i++) {
			wrappedOptions[i] = wrapText(aOptionCodes[i], aOptionTexts[i], '|',
					w - unit - (unit / 2));
			totalLines += wrappedOptions[i].length / 2;
		}
	}

	private void drawScrollList(Graphics g) {
		drawFrame(g, panelX, panelY, panelW, panelH, 2, 0x4e1807);
		// Draws the state title, then wrapped option lines starting at firstVisibleLine. Lines are
		// drawn only while they fit inside the panel, and visibleCount counts them for the scroll
		// arrows.
		int y = panelY + (unit / 4);
		setFont(g, 2);
		String msgLabel = null;
		if (Game.screenState == 575)
			msgLabel = labels[16];
		else if (Game.screenState == 576)
			msgLabel = labels[19];
		drawText(g, msgLabel, getWidth() / 2, y,
				Graphics.TOP | Graphics.HCENTER);
		y += lineHeight() + lineGap;
		int index = 0;
		int margin = Assets.image(18).getHeight();
		int maxHeight = panelH - margin * 2 - (unit / 2);
		y += margin + (unit / 2);
		visibleCount = 0;
		for (int i = 0; i < optionTextsPrivate.length; i++) {
			setFont(g, optionCodesPrivate[i]);
			for (int j = 0; j < wrappedOptions[i].length; j += 2) {
				// index counts every wrapped line, drawn or not, so firstVisibleLine scrolls by
				// lines rather than by options.
				if (index >= firstVisibleLine
						&& y + lineHeight() < panelY + margin + (unit / 4)
						+ maxHeight) {
					visibleCount++;
					drawRange(g, optionTextsPrivate[i], wrappedOptions[i][j],
							wrappedOptions[i][j + 1], screenWidth / 2, y,
							Graphics.TOP | Graphics.HCENTER);
					y += lineHeight() + (lineHeight() / 4);
				}
				index++;
			}
		}
		g.setClip(panelX, panelY, panelW, panelH);
		if (firstVisibleLine > 0)
			g.drawImage(Assets.image(18), panelX + panelW / 2, panelY + (unit
					* 5 / 4), Graphics.TOP | Graphics.HCENTER);
		// The lower arrow shows while lines remain past the visible window, for example 10 lines,
		// 4 visible and firstVisibleLine 5.
		if (firstVisibleLine < totalLines - visibleCount)
			g.drawImage(Assets.image(19), panelX + panelW / 2, panelY + panelH
					- (unit / 4), Graphics.BOTTOM | Graphics.HCENTER);
	}

	// fills the rectangle with a translucent colour; the alpha byte of argb sets the blend
	private void drawShade(Graphics g, int x, int y, int w, int h, int argb) {
		// Allocates w × h pixels on every call; createRGBImage with processAlpha true applies the
		// alpha byte of argb.
		int[] shade = new int[w * h];
		for (int i = 0; i < shade.length; i++)
			shade[i] = argb;
		g.drawImage(Image.createRGBImage(shade, w, h, true), x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws a bevelled frame with border i: top and right edges in one colour, left and bottom in
	 * another, and an inner outline when i is non-zero. The interior is filled with colour j. The
	 * clip stays set to the frame, so callers reset it before drawing outside.
	 */
	private void drawFrame(Graphics g, int x, int y, int w, int h, int i, int j) {
		g.setClip(x, y, w, h);
		g.setColor(0xfdb500);
		g.fillRect(x + i, y, w - i, i);
		g.fillRect(x + w - i, y, i, h);
		g.setColor(0xbd7c03);
		g.fillRect(x, y, i, h);
		g.fillRect(x, y + h - i, w - i, i);
		if (i != 0) {
			g.setColor(0xff0000);
			g.drawRect(x + i, y + i, w - (i << 1) - 1, h - (i << 1) - 1);
		}
		g.setColor(j);
		g.fillRect(x + i + 1, y + i + 1, w - (i << 1) - 2, h - (i << 1) - 2);
	}

	/**
	 * Shows rows scrollIndex up to scrollIndex + visibleRows, bounded by menuLines.length.
	 * Example: 5 lines, visibleRows 3, scrollIndex 2 show rows 2 to 4 with the upper arrow and no
	 * lower one. The highlighted row uses font 2 with an outline.
	 */
	private void drawMenuList(int y) {
		setFont(paintGraphics, 1);
		int lineH = lineHeight();
		y += unit >> 2;
		if (menuLines.length > visibleRows) {
			if (scrollIndex > 0)
				paintGraphics.drawImage(Assets.image(18), screenWidth / 2, y,
						Graphics.TOP | Graphics.HCENTER);
			// When the list can scroll, space for the upper arrow is kept even while it is hidden,
			// so rows do not jump.
			y += Assets.image(18).getHeight();
		}
		y += lineGap;
		int endPos = (menuLines.length < scrollIndex + visibleRows ? menuLines.length
				: scrollIndex + visibleRows);
		for (int i = scrollIndex; i < endPos; i++) {
			if (i == highlightIndex) {
				setFont(paintGraphics, 2);
				stringWidth(labels[menuLines[i]]);
				Assets.image(16).getHeight();
				UiText.drawOutlinedText(paintGraphics, getWidth() / 2, y,
						labels[menuLines[i]], 0x0623fd, 0xffffff,
						Graphics.TOP | Graphics.HCENTER);
			} else {
				setFont(paintGraphics, 1);
				drawText(paintGraphics, labels[menuLines[i]],
						getWidth() / 2, y, Graphics.TOP | Graphics.HCENTER);
			}
			y += lineH + lineGap;
		}
		if (scrollIndex + visibleRows < menuLines.length)
			paintGraphics.drawImage(Assets.image(19), screenWidth / 2, y,
					Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * Returns the height drawMenuList needs. Lists over three lines are measured as three rows
	 * plus both arrows, matching the initial visibleRows of 3; shorter lists use their own row
	 * count.
	 */
	private int measureMenu() {
		int h = 0;
		setFont(paintGraphics, 1);
		if (menuLines.length > 3) {
			if (Assets.image(18) != null)
				h += Assets.image(18).getHeight() * 2;
			h += lineHeight() * 3;
			h += 5 * lineGap;
		} else {
			h += lineHeight() * menuLines.length;
			h += (1 + menuLines.length) * lineGap;
		}
		h += unit / 4;
		return h;
	}

	public final int getHeight() {
		return super.getHeight();
	}

	public final int getWidth() {
		return super.getWidth();
	}

	/**
	 * Returns -i for zero and negative values, and i otherwise.
	 */
	public static final int abs(int i) {
		return i <= 0 ? -i : i;
	}


}
