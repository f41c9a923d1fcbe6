import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Breaks a string into TextLine rows by pixel width, one character at a time, using the small
 * system font.
 */
public final class LineWrapper
{
	private int startX;
	private int maxX;
	private int startY;
	private Font font = Font.getFont(0, 0, 8);
	private String text;
	private int lineStartX;
	private Vector lines;
	private int lineCount;
	private int maxWidth;
	private int availableWidth;
	private Object[] lineCache;

	public LineWrapper(String s, int i, int i1, int i2, int i3, int i4)
	{
		int iFontSize = font.getHeight();
		int iCharWidth = font.stringWidth("嗯");
		int iDrawOffset = 10;
		lineStartX = iDrawOffset;
		// With a null s, text stays null and text.length() in wrapText throws
		// NullPointerException.
		if (s != null)
			text = s;
		// The first row starts at i2; every later row starts at i4.
		startX = i2;
		startY = i3;
		maxWidth = i;
		maxX = i4;
		availableWidth = maxWidth - 0;
		JTCMIDlet.log("可现实的最大宽度 = " + availableWidth);
		if (i1 % font.getHeight() == 0)
		{
			font.getHeight();
		}
		else
		{
			font.getHeight();
		}
		lines = new Vector();
		wrapText();
	}

	public final void wrapText()
	{
		int iCharIndex = 0;
		StringBuffer buffer = new StringBuffer();
		int lineWidth = 0;
		int iLineX = startX;
		while (iCharIndex < text.length())
		{
			startX += font.charWidth(text.charAt(iCharIndex));
			buffer.append(text.charAt(iCharIndex));
			lineWidth = font.stringWidth(buffer.toString());
			iCharIndex++;
			//有宽度上限
			if (lineWidth > availableWidth)
			{
				// The character that pushed the width past the limit starts the next row.
				System.out.println("自动换行时，临时的宽度为 = " + lineWidth);
				lines.addElement(new TextLine(buffer.toString().substring(0, buffer.length() - 1), iLineX, startY, font));
				buffer = new StringBuffer().append(text.charAt(iCharIndex - 1));
				startY += font.getHeight();
				JTCMIDlet.log("换行索引 = " + iCharIndex);
				startX = lineStartX;
				iLineX = maxX;
				lineCount++;
			}
			// This flushes the last partial row, once all characters have been read.
			if (iCharIndex == text.length() && buffer.length() > 0)
			{
				lines.addElement(new TextLine(buffer.toString(), iLineX, startY, font));
				buffer = new StringBuffer();
				startY += font.getHeight();
				iLineX = startX;
				startX = lineStartX;
				lineCount++;
			}
		}
	}

	public final void drawLines(Graphics graphics, int iAnchor, int iC)
	{
		if (lineCache == null)
			lineCache = new Object[(int) lines.size()];
		for (int i = 0; i < lines.size(); i++)
		{
			lineCache[i] = lines.elementAt(i);
			if (lineCache[i] instanceof TextLine)
			{
				((TextLine) lineCache[i]).drawAt(graphics, iAnchor, iC);
				System.out.println(((TextLine) lineCache[i]).lineHeight);
			}
		}
	}
}
