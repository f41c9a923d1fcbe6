/*
 * Holds a glyph width table and a character map for a bitmap font, and measures and splits text
 * with them; drawing goes through LineWrapper with the system font. The constructor reads the font
 * record from a byte array, sorts its character map alongside a glyph-number array, and computes
 * glyph offsets per row. The width methods sum glyph widths plus spacing. splitByIndex uses those
 * widths to turn glyph numbers into (start, length) pairs.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont
{
	/**
	 * Line height comes from the small system font, not from the glyph data.
	 */
	public final int height;
	public int iFW;
	public int letterSpacing;
	/**
	 * Width in pixels of each glyph, indexed by glyph number.
	 */
	private byte[] abyBt;
	private int[] iBofX;
	private int iFIT;
	private int iFSize;
	/**
	 * Characters in ascending order; aBCC[k] is the glyph number of acSortedCMap[k].
	 */
	private char[] acSortedCMap;
	private short[] aBCC;
	public static Font systemFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public LineWrapper lineWrapper;
	public String tempStr;
	public int[] splitX = new int[20];

	public BitmapFont(byte[] abyUi)
	{
		char[] sortMap = null;
		DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(abyUi));
		try
		{
			// Record layout: a skipped int, a glyph count and that many width bytes, the default
			// width, the spacing, a skipped byte, an image length and its bytes, the glyph size,
			// the glyphs per row, then one char per glyph.
			dataInputStream.readInt();
			int iTL1 = dataInputStream.readInt();
			abyBt = new byte[iTL1];
			for (int i = 0; i < abyBt.length; i++)
				abyBt[i] = dataInputStream.readByte();
			iFW = dataInputStream.readByte();
			letterSpacing = dataInputStream.readByte();
			dataInputStream.readByte();
			iTL1 = dataInputStream.readInt();
			abyUi = new byte[iTL1];
			for (int i = 0; i < abyUi.length; i++)
				abyUi[i] = dataInputStream.readByte();
			Image.createImage(abyUi, 0, abyUi.length);
			iFSize = dataInputStream.readByte();
			iFIT = dataInputStream.readByte();
		}
		catch (IOException exception)
		{
			exception.printStackTrace();
		}
		try
		{
			// One character is read per glyph, so the map lines up with abyBt.
			sortMap = new char[abyBt.length];
			for (int i = 0; i < sortMap.length; i++)
				sortMap[i] = dataInputStream.readChar();
			sortCharMap(sortMap);
		}
		catch (EOFException eofexception)
		{
			eofexception.printStackTrace();
		}
		catch (IOException ioexception)
		{
			ioexception.printStackTrace();
		}
		try
		{
			dataInputStream.close();
		}
		catch (IOException ioexception)
		{
			ioexception.printStackTrace();
		}
		height = systemFont.getHeight();
		computeGlyphOffsets(iFSize, iFIT, abyBt);
	}

	// computes each glyph's x offset within its row and returns the widest glyph
	private int computeGlyphOffsets(int iSize, int iCWT, byte[] abyBT )
	{
		iBofX = new int[abyBt.length];
		int iCX = 0;
		byte iMaxW = 0;
		for (int i = 0; i < abyBt.length; i++)
		{
			// Offsets restart at zero every iCWT glyphs, so with 10 per row glyph 10 starts a new
			// row at x 0; iCWT must not be zero.
			if (i % iCWT == 0)
				iCX = 0;
			iBofX[i] = iCX;
			iCX += abyBt[i];
			if (abyBt[i] > iMaxW )
				iMaxW = abyBt[i];
		}
		return iMaxW;

	}

	public final void sortCharMap(char[] acUi)
	{
		acSortedCMap = new char[acUi.length];
		System.arraycopy(acUi, 0, acSortedCMap, 0, acUi.length);
		aBCC = new short[acSortedCMap.length];
		for (int i = 0; i < aBCC.length; i++)
			aBCC[i] = (short) i;
		char iTempCharCode = '\0';
		short e = 0;
		for (int j = 1; j < acSortedCMap.length; j++)
		{
			// Insertion sort that carries each glyph number with its character: ['b','a','c']
			// gives ['a','b','c'] with aBCC [1,0,2]; equal characters keep their original order.
			for (int k = j; k > 0 && acSortedCMap[k - 1] > acSortedCMap[k]; k--)
			{
				iTempCharCode = acSortedCMap[k];
				e = aBCC[k];
				acSortedCMap[k] = acSortedCMap[k - 1];
				aBCC[k] = aBCC[k - 1];
				acSortedCMap[k - 1] = iTempCharCode;
				aBCC[k - 1] = e;
			}
		}
	}

	public final void drawText(Graphics graphics, String s, int offset, int length, int iCX, int iCY, int iAnchor)
	{
		// The wrapped layout is rebuilt only when the text changes, so later calls with the same
		// string keep the position from the first call.
		if (!s.equals(tempStr))
		{
			tempStr = s;
			lineWrapper = new LineWrapper(s, 136, 140, iCX, iCY, iCX);
			if (Game.screenState == 0x3e8)
				lineWrapper.drawLines(graphics, iAnchor, 0xf1540f);
			else lineWrapper.drawLines(graphics, iAnchor, 0xffffff);

		}
		else
		{
			if (Game.screenState == 0x3e8)
				lineWrapper.drawLines(graphics, iAnchor, 0xf1540f);
			else lineWrapper.drawLines(graphics, iAnchor, 0xffffff);
		}
	}

	public final int stringWidth(String s)
	{
		return substringWidth(s, 0, s.length());
	}

	public final int substringWidth(String s, int i, int l)
	{
		int w = 0;
		int r = i + l;
		for (int j = i; j < r; j++)
		{
			int k;
			if ((k = findGlyph(s.charAt(j))) != -1)
			{
				w += abyBt[k] + letterSpacing;
				continue;
			}
			// A character without a glyph counts as the default width.
			w += iFW + letterSpacing;
		}
		// The spacing after the last character is removed: widths 5 and 6 with spacing 1 give
		// 5+1+6+1-1 = 12, and an empty range gives minus the spacing.
		return w - letterSpacing;
	}

	public final int stringWidth(short as[], int startIndex, int length)
	{
		int w = 0;
		int r = startIndex + length;
		for (int iDrawOffset = startIndex; iDrawOffset < r; iDrawOffset++)
		{
			if (as[iDrawOffset] != -1)
			{
				w += abyBt[as[iDrawOffset]] + letterSpacing;
				continue;
			}
			w += iFW + letterSpacing;
		}
		return w - letterSpacing;
	}

	public final short[] toIndices(String s)
	{
		return toIndices(s, 0, s.length());
	}

	public final short[] toIndices(String s, int i, int l)
	{
		char[] rawStr = s.toCharArray();
		short as[] = new short[l];
		for (int index = 0; index < as.length; index++)
		{
			as[index] = -1;
			// A linear scan per character in which the first match wins; unmapped characters stay
			// -1.
			for (int k = 0; k < aBCC.length; k++)
			{
				if (rawStr[i + index] != acSortedCMap[k])
				{
					continue;
				}
				as[index] = aBCC[k];
				k = aBCC.length;
			}
		}
		return as;
	}

	// binary search in the sorted character map; -1 if the character has no glyph
	private short findGlyph(char c)
	{
		short cIndex = -1;
		int iM = 0;
		int m = acSortedCMap.length - 1;
		int i = acSortedCMap.length >> 1;
		boolean flag = false;
		// Both ends are checked before the loop because the loop stops once the bounds are
		// adjacent, without examining them.
		if (c == acSortedCMap[0])
		{
			flag = true;
			cIndex = aBCC[0];
		}
		if (c == acSortedCMap[m])
		{
			flag = true;
			cIndex = aBCC[m];
		}
		for (; !flag && iM != m && m - iM != 1; i = iM + m >> 1)
		{
			if (c < acSortedCMap[i])
				m = i;
			else if (c > acSortedCMap[i])
				iM = i;
			else
			{
				flag = true;
				cIndex = aBCC[i];
			}
		}
		return cIndex;
	}

	public final int[] splitString(String s, char c, int l)
	{
		// If c has no glyph, findGlyph gives -1, and every unmapped character then counts as a
		// separator, since separators are checked first.
		return splitByIndex(toIndices(s), findGlyph(c), l);
	}

	public final int[] splitByIndex(short index[], short splitIndex, int i1)
	{
		int startPos = 0;
		int iStrPos = 0;
		// The shared buffer grows to index.length * 2 + 2 ints, the most this loop can write;
		// callers get a trimmed copy.
		if (this.splitX.length < (index.length * 2 + 2))
			this.splitX = new int[index.length * 2 + 2];
		int[] splitOff = this.splitX;
		int index3 = 0;
		for (int index2 = 0; index2 < index.length; index2++)
		{
			// For glyphs a b SEP c d, the separator emits (0, 2); at the last glyph the width of c
			// fits, so index3 becomes 5 and (3, 2) follows, giving [0, 2, 3, 2].
			if (index[index2] == splitIndex)
			{
				splitOff[iStrPos++] = startPos;
				splitOff[iStrPos++] = index2 - startPos;
				index3 = index2;
				startPos = index3 + 1;
			}
			else if (index[index2] == -1 || index2 == index.length - 1)
			{
				// At a break candidate the width from the segment start is measured; if it is over
				// the limit, the segment ends at the previous candidate index3 and the next one
				// starts just after it.
				int iTextWidth = stringWidth(index, startPos, index2 - startPos);
				if (iTextWidth > i1 || index2 == index.length - 1)
				{
					if (index2 == index.length - 1 && iTextWidth <= i1)
					{
						index3 = index.length;
					}
					splitOff[iStrPos++] = startPos;
					splitOff[iStrPos++] = index3 - startPos;
					startPos = index3 + 1;
					if (index2 == index.length - 1 && iTextWidth > i1)
					{
						index3 = index.length;
						splitOff[iStrPos++] = startPos;
						splitOff[iStrPos++] = index3 - startPos;
					}
				}
				else
				{
					index3 = index2;
				}
			}
		}
		int[] retSplit = new int[iStrPos];
		System.arraycopy(splitOff, 0, retSplit, 0, retSplit.length);
		return retSplit;
	}
}
