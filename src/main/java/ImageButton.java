/*
 * Draws its image centred in a widget sized to that image, and when enabled with a listener it
 * claims pointer events inside its bounds, firing the listener's onSelect only for type 2.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageButton extends Widget
{
	private Image image ;
	private BackAction listener ;

	public ImageButton(Image image)
	{
		this(image, null);
	}

	public ImageButton(Image image, BackAction listener)
	{
		super(0, 0, image.getWidth(), image.getHeight());
		this.image = image;
		this.listener = listener;
	}

	protected void paint(Graphics g)
	{
		g.drawImage(image, left + width / 2, top + height / 2, Graphics.HCENTER | Graphics.VCENTER);
	}

	public boolean handlePointer(int type, int lx, int ly)
	{
		if (!isEnabled() || listener == null)
		{
			return false;
		}

		if (contains(lx, ly))
		{
			// pointer type 2 triggers the action
			if (type == 2)
			{
				listener.onSelect();
			}

			// Any pointer type that lands inside the bounds counts as handled, even when it does
			// not fire the action.
			return true;
		}

		return false;
	}
}
