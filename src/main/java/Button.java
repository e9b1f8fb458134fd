/*
 * Draws a rounded button with a centred label and routes pointer and key events to its handler.
 * State 0 paints grey text and state 1 white; setState marks the widget dirty only on a real
 * change.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Button extends Widget {
	
	private volatile int state = 0;
	private final ButtonHandler listener; 
	private String label="";
	public Button(String label,ButtonHandler listener){
		this.label=label;
		this.listener = listener;
	}
	protected final void paint (Graphics g){
		g.setColor(0x4e2316);
		g.fillRoundRect(left, top, width, height, width/6, width/6);

		int color = 0xcccccc;
		switch (state){
			case 1:
			color = 0xffffff;
			break;
			default:
			break;
		}
		g.setColor(color);

		final Font f = g.getFont();
		g.drawString(label, left + width/2, top + height/2 - f.getHeight()/2, Graphics.TOP | Graphics.HCENTER);
	}
	
	public final void pointerEvent (int event, int x, int y){
		if (!isEnabled()) return;
		if (contains(x,y)){
			// Event 2 inside the bounds restores the normal look and fires onCommand; any other
			// event inside highlights, and event 1 outside clears the highlight.
			setState(event==2? 0:1);
			if (event == 2) listener.onCommand(this);
		}
		else if (event == 1)
			setState(0);
	}
	
	private void setState (int newState){
		if (state != newState) markDirty();
		this.state = newState;
	}

	public final void keyEvent (int event){ 
		if (event == 2){
			setState(0); // move to "normal" state
			listener.onCommand(this);
		}
		else
			setState(1); // move to "focused" state 
	} 
	

}
