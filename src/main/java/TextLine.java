/*
 * Holds one row of text with its position and font; drawAt sets the given color and the font, then
 * draws the string at the stored point with the given anchor.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextLine
{
	public TextLine(String s, int x, int y, Font font)
	{
		if (s != null)
			text = s;
		if (font != null)
			this.font = font;
		// rowY and baseY both take y; drawing uses baseY.
		rowY = y;
		baseX = x;
		baseY = y;
		JTCMIDlet.log("传入的x坐标 = " + x);
		JTCMIDlet.log("传入的y坐标 = " + y);
	}

	public final void drawAt(Graphics graphics, int anchor, int color)
	{
		graphics.setColor(color);
		graphics.setFont(font);
		graphics.drawString(text, baseX, baseY, anchor);
	}
	private int baseX;
	private int baseY;
	public int rowY;
	private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private String text;
}
