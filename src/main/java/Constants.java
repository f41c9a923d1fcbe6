import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas base that owns the four shared fonts and their colours, the saved clip rectangle, and a
 * width-aware text splitter.
 */
public abstract class Constants extends Canvas
{
	public static int noActionKeyCode = -21, offsetY = -6, 
			offsetX = -7, exitKeyCode = -22,
			lineSpacing = 5, vehicleSegments = 21, 
			paddingLeft = 8, paddingTop = 3, charSpacing = 9, sectionCount = 21, lineGap = 2;
	public static long frameDelayMs = 70;
	public static int unit = 16;
	public long timeoutMs = 1000;
	public int screenWidthHint = 90;
	public int screenHeightHint = 10;
	private static BitmapFont[] fFonts = null;
	private static int aiFCol[] = null;
	private static int[] aiFBO = new int[4];

	public Constants()
	{
		setFullScreenMode(true);
		// The font and colour tables are static, so every new instance reloads all four fonts and
		// replaces them for every instance.
		fFonts = new BitmapFont[4];
		aiFCol = new int[4];
		byte[] abyFnt = null;
		abyFnt = Assets.readResource(0xe3);
		fFonts[(int) 0] = new BitmapFont(abyFnt);
		abyFnt = Assets.readResource(0xe4);
		fFonts[(int) 3] = new BitmapFont(abyFnt);
		abyFnt = Assets.readResource(0xe1);
		fFonts[(int) 1] = new BitmapFont(abyFnt);
		abyFnt = Assets.readResource(0xe2);
		fFonts[(int) 2] = new BitmapFont(abyFnt);
		aiFCol[(int) 0] = 0xc6682a;
		aiFCol[(int) 1] = 0xff8100;
		aiFCol[(int) 2] = 0xffd303;
		aiFCol[(int) 3] = 0xff8100;
	}
	private static int iCFont = 0;
	private static int iFOffset = 0;
	public int[] splitX = new int[20];

	public final void setFont(Graphics graphics, int i)
	{
		// The colour changes only in these two modes; in other modes the current colour is kept.
		if (Game.screenState == 0x23f || Game.screenState == 0x240)
			graphics.setColor(aiFCol[i]);
		iCFont = i;
		iFOffset = aiFBO[i];
	}

	public final void drawOutlinedText(Graphics graphics, String s, int x, int y, int mW)
	{
		// The clip is kept in one set of instance fields, so a nested saveClip on the same
		// instance overwrites the outer saved clip.
		saveClip(graphics);
		UiText.drawOutlinedText(graphics, x, y, s, 0xff5400, 0xffffff, mW);
		restoreClip(graphics);
	}

	// draws a substring with a black shadow one pixel to the lower right
	public final void drawRange(Graphics graphics, String s, int offset, int len, int x, int y, int anchor)
	{
		if (0 == len)
			return ;
		// The black copy goes first so the coloured text is painted over it.
		graphics.setColor(0);
		graphics.drawSubstring(s, offset, len, x + 1, y + 1 + iFOffset, anchor);
		graphics.setColor(aiFCol[iCFont]);
		graphics.drawSubstring(s, offset, len, x, y + iFOffset, anchor);
		return ;
	}

	public final void drawText(Graphics graphics, String s, int x, int y, int iFlag, int i1, int i2)
	{
		saveClip(graphics);
		fFonts[(int) iCFont].drawText(graphics, s, x, y, iFlag, i1 + iFOffset, i2);
		restoreClip(graphics);
		return ;
	}

	// draws the whole string
	public final void drawText(Graphics graphics, String s, int x, int y, int anchor)
	{
		drawText(graphics, s, 0, s.length(), x, y, anchor);
	}

	public final int stringWidth(String s1)
	{
		return fFonts[(int) iCFont].sw(s1);
	}

	public final int lineHeight()
	{
		return fFonts[iCFont].iFH;
	}

	// splits the text into (start, length) pairs at the separator and at spaces where the width limit is reached
	public final int[] wrapText(int iCFont1, String s, char c, int i)
	{
		if (Game.screenState != 0x23f && Game.screenState != 0x240)
			return fFonts[iCFont1].strS(s, c, i);
		else
		{

			int len = s.length();
			// The font slot is switched only for this measurement and restored before returning,
			// so the caller's selected font stays unchanged.
			int iOldFont = iCFont;
			iCFont = iCFont1;
			int iCount = 0;
			int iPos = 0;
			int iChar = 0;
			// The work buffer is reused between calls and grows only when len * 2 + 2 exceeds its
			// length, the most that len characters can write; callers get a trimmed copy, never the
			// buffer.
			if (this.splitX.length < (len * 2 + 2))
				this.splitX = new int[(int) len * 2 + 2];
			int[] splitOff = this.splitX;
			int index = 0;
			// Example: "a|b" with '|' as the separator and a wide limit gives the pairs (0,1) and
			// (2,1).
			for (int idx = 0; idx < len; idx++)
			{
				if (s.charAt(idx) == c)
				{
					index = iPos;
					splitOff[iCount++] = index;
					splitOff[iCount++] = idx - index;
					iChar = idx;
					index = iChar + 1;
					iPos = index;
				}
				else if (s.charAt(idx) == SPACESWA || idx == len - 1)
				{
					// This measures the run from the current line start up to, but not including,
					// the character at idx.
					int iTxtWidth = fFonts[(int) iCFont].sr(s, iPos, idx - iPos);
					if (iTxtWidth > i || idx == len - 1)
					{
						if (idx == len - 1 && iTxtWidth <= i)
						{
							// The rest fits on the line, so the last pair runs to the end of the
							// string.
							iChar = len;
						}
						index = iPos;
						splitOff[iCount++] = index;
						index = iChar - iPos;
						splitOff[iCount++] = index;
						iPos = iChar + 1;
						// The tail is too wide, so the line is cut at the last space and the rest
						// becomes its own pair.
						if (idx == len - 1 && iTxtWidth > i)
						{
							iChar = len;
							index = iPos;
							splitOff[iCount++] = index;
							index = iChar - iPos;
							splitOff[iCount++] = index;
						}
					}
					else
					{
						// This remembers the space as the latest place where a line can break.
						iChar = idx;
					}
				}
			}
			int[] retSplit = new int[iCount];
			System.arraycopy(splitOff, 0, retSplit, 0, retSplit.length);
			iCFont = iOldFont;
			return retSplit;
		}
	}
	public char SPACESWA = ' ';
 
	public final void saveClip(Graphics graphics)
	{
		iCX = graphics.getClipX();
		iCY = graphics.getClipY();
		iCW = graphics.getClipWidth();
		iCH = graphics.getClipHeight();
	}
	private int iCX, iCY, iCW, iCH;
	
	public final void restoreClip(Graphics graphics)
	{
		 graphics.setClip(iCX, iCY, iCW, iCH);
	}

	public final void drawBackground(Graphics graphics, int iX, int iY, int iW, int iH, int iType)
	{
		// Image 58 must already be cached by Assets, or getImage returns null here.
		int iImgH = Assets.image(58).getHeight();
		// Only iH is used. Example: iH 208 and tile height 50 give 208 / 50 + 1 = 5 tiles,
		// covering 250 pixels from y = 0.
		int iRet = iH / iImgH + 1;
		int iTemp = 0;
		for (int i = 0; i < iRet; i++)
		{
			// Anchor 20 is TOP | LEFT.
			graphics.drawImage(Assets.image(58), 0, iTemp, 20);
			iTemp += iImgH;
		}
		return;
	}
	
	/**
	 * The layout works to a fixed 176 x 208 screen instead of the real canvas size.
	 */
	public int getWidth()
	{
		 return 176;
	}
	public int getHeight()
	{
		return 208;
	}
}
