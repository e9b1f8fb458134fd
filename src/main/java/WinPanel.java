/*
 * Victory panel that draws its image, a shadowed "Well done!" title a quarter down, and move and
 * second counts at half and three-quarter height, read from volatile fields set by other code.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WinPanel extends ImageButton {
	public volatile long seconds;
	public volatile int moves;

	public WinPanel (Image _picture){
		super(_picture);
	}

	protected final void paint (Graphics gr){
		super.paint(gr);
		final int xcenter = left+width/2;
		int y = top+height/4-gr.getFont().getHeight()/2;

		// Shadow offset: 2 pixels on panels wider than 128, otherwise 1.
		int d = width>128?2:1;
		gr.setColor(0x000000);
		gr.drawString("Well done!", xcenter+d, y+d, Graphics.TOP | Graphics.HCENTER);
		gr.setColor(0xffffff);
		gr.drawString("Well done!", xcenter, y, Graphics.TOP | Graphics.HCENTER);

		final int xleft = left+width/3;
		gr.setColor(0x000000);
		y += height/4;
		// Labels start at the one-third line and numbers end there, so they meet at it.
		gr.drawString(" moves", xleft, y, Graphics.TOP | Graphics.LEFT);
		gr.drawString(String.valueOf(moves), xleft, y, Graphics.TOP | Graphics.RIGHT);
		y += height/4;
		gr.drawString(" seconds", xleft, y, Graphics.TOP | Graphics.LEFT);
		gr.drawString(String.valueOf(seconds), xleft, y, Graphics.TOP | Graphics.RIGHT);
	}
}
