/*
 * Base canvas that loads four bitmap fonts, each with a color, and gives subclasses text drawing,
 * measuring, wrapping and clip save and restore. setFont picks the font slot that the later
 * drawing and measuring calls use. Wrapping uses the font's glyph-based splitter, except in two
 * screen states, where a character-based splitter breaks at spaces instead. The canvas reports a
 * fixed 176 by 208 size.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class Constants extends Canvas
{
	public static int noActionKeyCode = -21, leftSoftKey = -6, 
			rightSoftKey = -7, exitKeyCode = -22,
			lineSpacing = 5, vehicleSegments = 21, 
			paddingLeft = 8, paddingTop = 3, charSpacing = 9, sectionCount = 21, lineGap = 2;
	public static long frameDelayMs = 70;
	public static int unit = 16;
	public long timeoutMs = 1000;
	public int screenWidthHint = 90;
	public int screenHeightHint = 10;
	private static BitmapFont[] fFonts = null;
	private static int aiFCol[] = null;
	private static int[] fontOffsets = new int[4];

	public Constants()
	{
		setFullScreenMode(true);
		// The font and color arrays are static, so each construction replaces them for every
		// instance.
		fFonts = new BitmapFont[4];
		aiFCol = new int[4];
		byte[] abyFnt = null;
		// Resource ids go to slots out of order: 0xe3 to slot 0, 0xe4 to 3, 0xe1 to 1 and 0xe2 to
		// 2.
		abyFnt = Assets.readResource(0xe3);
		fFonts[0] = new BitmapFont(abyFnt);
		abyFnt = Assets.readResource(0xe4);
		fFonts[3] = new BitmapFont(abyFnt);
		abyFnt = Assets.readResource(0xe1);
		fFonts[1] = new BitmapFont(abyFnt);
		abyFnt = Assets.readResource(0xe2);
		fFonts[2] = new BitmapFont(abyFnt);
		aiFCol[0] = 0xc6682a;
		aiFCol[1] = 0xff8100;
		aiFCol[2] = 0xffd303;
		aiFCol[3] = 0xff8100;
	}
	private static int iCFont = 0;
	private static int iFOffset = 0;
	public int[] splitX = new int[20];

	public final void setFont(Graphics graphics, int i)
	{
		// The color changes only in these two screen states; the font slot and offset always
		// change.
		if (Game.screenState == 0x23f || Game.screenState == 0x240)
			graphics.setColor(aiFCol[i]);
		iCFont = i;
		iFOffset = fontOffsets[i];
	}

	public final void drawOutlinedText(Graphics graphics, String s, int x, int y, int anchor)
	{
		saveClip(graphics);
		UiText.drawOutlinedText(graphics, x, y, s, 0xff5400, 0xffffff, anchor);
		restoreClip(graphics);
	}

	// draws a substring with a black shadow one pixel to the lower right
	public final void drawRange(Graphics graphics, String s, int offset, int len, int x, int y, int anchor)
	{
		if (0 == len)
			return ;
		// The black copy is drawn first so the colored text lands on top.
		graphics.setColor(0);
		graphics.drawSubstring(s, offset, len, x + 1, y + 1 + iFOffset, anchor);
		graphics.setColor(aiFCol[iCFont]);
		graphics.drawSubstring(s, offset, len, x, y + iFOffset, anchor);
	}

	public final void drawText(Graphics graphics, String s, int offset, int length, int x, int y, int anchor)
	{
		// The clip is saved into instance fields, so nested save and restore calls on one instance
		// overwrite each other.
		saveClip(graphics);
		fFonts[iCFont].drawText(graphics, s, offset, length, x, y + iFOffset, anchor);
		restoreClip(graphics);
	}

	// draws the whole string
	public final void drawText(Graphics graphics, String s, int x, int y, int anchor)
	{
		drawText(graphics, s, 0, s.length(), x, y, anchor);
	}

	public final int stringWidth(String s)
	{
		return fFonts[iCFont].stringWidth(s);
	}

	public final int lineHeight()
	{
		return fFonts[iCFont].height;
	}

	// splits the text into (start, length) pairs at the separator and at spaces where the width limit is reached
	public final int[] wrapText(int font, String s, char separator, int maxWidth)
	{
		if (Game.screenState != 0x23f && Game.screenState != 0x240)
			return fFonts[font].splitString(s, separator, maxWidth);
		else
		{

			int len = s.length();
			// The current font slot is switched for measuring and put back before returning.
			int iOldFont = iCFont;
			iCFont = font;
			int iCount = 0;
			int iPos = 0;
			int iChar = 0;
			// The work buffer is reused between calls and grows only when len * 2 + 2 exceeds its
			// length, the most that len characters can write; callers get a trimmed copy, never the
			// buffer.
			if (this.splitX.length < (len * 2 + 2))
				this.splitX = new int[len * 2 + 2];
			int[] splitOff = this.splitX;
			for (int idx = 0; idx < len; idx++)
			{
				if (s.charAt(idx) == separator)
				{
					splitOff[iCount++] = iPos;
					splitOff[iCount++] = idx - iPos;
					iChar = idx;
					iPos = iChar + 1;
				}
				else if (s.charAt(idx) == space || idx == len - 1)
				{
					// Example: "ab cd" with a limit narrower than "ab c" gives (0, 2) at the end
					// and then (3, 2) for "cd", so [0, 2, 3, 2]; a wider limit gives [0, 5].
					int iTxtWidth = fFonts[iCFont].substringWidth(s, iPos, idx - iPos);
					if (iTxtWidth > maxWidth || idx == len - 1)
					{
						if (idx == len - 1 && iTxtWidth <= maxWidth)
						{
							iChar = len;
						}
						splitOff[iCount++] = iPos;
						splitOff[iCount++] = iChar - iPos;
						iPos = iChar + 1;
						if (idx == len - 1 && iTxtWidth > maxWidth)
						{
							iChar = len;
							splitOff[iCount++] = iPos;
							splitOff[iCount++] = iChar - iPos;
						}
					}
					else
					{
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
	public char space = ' ';
 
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
		// Image 58 must already be cached by Assets, or image() returns null here.
		int iImgH = Assets.image(58).getHeight();
		// One extra tile covers the remainder: a height of 208 with 50-pixel tiles draws 5 tiles
		// starting at y 0.
		int tileCount = iH / iImgH + 1;
		int tileY = 0;
		for (int i = 0; i < tileCount; i++)
		{
			graphics.drawImage(Assets.image(58), 0, tileY, Graphics.TOP | Graphics.LEFT);
			tileY += iImgH;
		}
	}
	
	/**
	 * The fixed size replaces what the Canvas would report, so layout code works with 176 by 208.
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
