import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextLine
{
	public TextLine(String s, int x, int y, Font font)
	{
		// The field initializer has already run, so this.font is the small system font here.
		int fontH = this.font.getSize();
		if (s != null)
			text = s;
		if (font != null)
			this.font = font;
		// lineHeight holds the row's y coordinate, not a height.
		lineHeight = y;
		// baseX and baseY start at 0, so these set them to x and y.
		baseX += x;
		baseY += y;
		JTCMIDlet.log("传入的x坐标 = " + x);
		JTCMIDlet.log("传入的y坐标 = " + y);
	}

	public final void drawAt(Graphics graphics, int iAnchor, int iC)
	{
		graphics.setColor(iC);
		graphics.setFont(font);
		graphics.drawString(text, baseX, baseY, iAnchor);
	}
	private int baseX;
	private int baseY;
	public int lineHeight;
	private Font font = Font.getFont(0, 0, 8);
	private String text;
}
