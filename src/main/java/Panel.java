/*
 * Keeps child widgets in insertion order and forwards update and render to each in turn, filling a
 * solid background first so children draw over it. Its dirty check also reports a dirty child, so
 * one changed child triggers a repaint of the panel and all its children.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// Background panel container that holds and manages child widgets.
public final class Panel extends Widget
{
	private Vector children = new Vector();

	public Panel(int w, int h)
	{
		super(0, 0, w, h);
	}

	public final void addChild(Widget widget)
	{
		children.addElement(widget);
	}

	public final void update()
	{
		Enumeration iter = children.elements();
		while (iter.hasMoreElements())
		{
			Widget child = (Widget)iter.nextElement();
			child.update();
		}
	}

	protected final void paint(Graphics g)
	{
		g.setColor(0x622415);
		g.fillRect(this.left, this.top, this.width, this.height);
		Enumeration iter = children.elements();
		while (iter.hasMoreElements())
		{
			Widget child = (Widget)iter.nextElement();
			child.render(g);
		}
	}

	// returns true if this panel or any child needs repainting
	public final boolean isDirty()
	{
		// The panel's own flag is checked first, so the children are scanned only when the panel
		// itself is clean.
		if (super.isDirty()) return true;
		Enumeration iter = children.elements();
		while (iter.hasMoreElements())
		{
			Widget child = (Widget)iter.nextElement();
			if (child.isDirty()) return true;
		}
		return false;
	}
}
