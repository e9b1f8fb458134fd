/*
 * Draws an icon vertically centred at the left edge, then the label in white 3 pixels past the
 * icon, with the text offset up by half the font height.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Combines an icon image with a text label side-by-side.
public final class ImageLabel extends Widget
{
	private Image icon;
	private String label = "";

	public ImageLabel(Image image)
	{
		this.icon = image;
	}

	protected final void paint(Graphics g)
	{
		g.drawImage(this.icon, this.left, this.top + this.height / 2, Graphics.LEFT|Graphics.VCENTER);
		g.setColor(0xffffff);
		g.drawString(this.label, this.left + this.icon.getWidth() + 3, this.top + this.height / 2 - g.getFont().getHeight() / 2, Graphics.LEFT|Graphics.TOP);
	}

	public final void setLabel(String text)
	{
		// Only a changed label marks the widget dirty, so repeating the same text causes no
		// repaint.
		if (!this.label.equals(text)) markDirty();
		this.label = text;
	}
}
