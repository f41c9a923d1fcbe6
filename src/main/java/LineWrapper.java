/*
 * Breaks a string into rows of the small system font no wider than a given width, and draws them.
 * The constructor stores the start position and runs wrapText, which fills a list of TextLine
 * rows, each with its own coordinates. drawLines then paints every row with one anchor and color.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class LineWrapper
{
	private int startX;
	private int maxX;
	private int startY;
	private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private String text;
	private int lineStartX;
	private Vector lines;
	private int lineCount;
	private int maxWidth;
	private int availableWidth;
	private Object[] lineCache;

	public LineWrapper(String s, int maxWidth, int height, int firstRowX, int y, int nextRowX)
	{
		lineStartX = 10;
		if (s != null)
			text = s;
		// The first row starts at firstRowX; every later row starts at nextRowX.
		startX = firstRowX;
		startY = y;
		this.maxWidth = maxWidth;
		maxX = nextRowX;
		availableWidth = maxWidth;
		JTCMIDlet.log("可现实的最大宽度 = " + availableWidth);
		lines = new Vector();
		wrapText();
	}

	public final void wrapText()
	{
		// Each character is appended and the whole buffer measured again, so a row is cut as soon
		// as its width passes availableWidth.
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
				// Each new row moves down by the font height.
				startY += font.getHeight();
				JTCMIDlet.log("换行索引 = " + iCharIndex);
				startX = lineStartX;
				iLineX = maxX;
				lineCount++;
			}
			// The leftover buffer becomes the last row; wrapText appends to lines and keeps
			// advancing startY, so a second call adds the rows again further down.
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

	public final void drawLines(Graphics graphics, int anchor, int color)
	{
		// The cache array is sized on the first draw, from the row count at that time.
		if (lineCache == null)
			lineCache = new Object[lines.size()];
		for (int i = 0; i < lines.size(); i++)
		{
			lineCache[i] = lines.elementAt(i);
			if (lineCache[i] instanceof TextLine)
			{
				((TextLine) lineCache[i]).drawAt(graphics, anchor, color);
				System.out.println(((TextLine) lineCache[i]).rowY);
			}
		}
	}
}
