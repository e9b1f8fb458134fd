/*
 * Image-backed menu of four labels that highlights one row and passes its index to
 * CommandHandler.handleCommand. Pointer and key handlers change selectedIndex and start a
 * five-frame highlight; update counts frames down and repaints while the bar height changes; paint
 * caches row centres in itemY until a bounds setter clears it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuPanel extends ImageButton {
	private int[] itemY = null;
	private int selectedIndex = -1;
	private int highlightFrames = 0;
	private final CommandHandler handler;
	private static final String[] labels = { "Restart", "New Game", "about", "Exit" };
	public MenuPanel (Image image, CommandHandler handler){
		super (image);
		this.handler=handler;
	}

	public final void update (){
		if (selectedIndex < 0) highlightFrames = 0;
		if (highlightFrames > 0){
			final int h = itemHeight();
			highlightFrames = Math.max(highlightFrames-1, 0);
			if (h != itemHeight()) markDirty();
		}
	}

	public final void setTop (int y){
		super.setTop(y);
		itemY = null;
	}

	public final void setBottom (int y){
		super.setBottom(y);
		itemY = null;
	}

	public final void setHeight (int y){
		super.setHeight(y);
		itemY = null;
	}

	/**
	 * The bar grows back to height/6 as frames run out, rounded down to even. With height 120: 5
	 * frames gives 20-10=10, 3 frames gives 20-6=14, 0 frames gives 20.
	 */
	private int itemHeight(){
		final int h = height/6 - height*highlightFrames/5 / 12;
		return (h/2) << 1;
	}

	protected final void paint (Graphics gr){
		super.paint(gr);

		// With height 120: menuTop 12, cell 27, so row centres sit at top+19, 46, 73 and 100.
		if (itemY == null){
			final int menuTop = height/10;
			final int cellHeight = (height-menuTop)/labels.length;

			itemY = new int[labels.length];
			final int firstBottom = top + (menuTop+cellHeight)/2;
			for (int i=0; i<labels.length; ++i)
				itemY[i] = firstBottom + cellHeight*i;
		}

		if (selectedIndex >= 0){
			final int w = width - (width>128 ? 8 : 6);
			final int h = itemHeight();
			final int x = left + (width-w)/2;
			final int y = itemY[selectedIndex] - h/2;
			gr.setColor(0xffff99);
			gr.fillRect(x, y, w, h);
		}

		final int xcenter = left+width/2;
		gr.setColor(0x000000);
		for (int i=0; i<labels.length; ++i){
			final int y = itemY[i]-gr.getFont().getHeight()/2;
			gr.drawString(labels[i], xcenter, y, Graphics.TOP | Graphics.HCENTER);
		}
	}

	public final void setEnabled (boolean flag){
		super.setEnabled(flag);
		selectedIndex = -1;
		highlightFrames = 0;
	}

	public final boolean handlePointer (int event, int x, int y){
		boolean handled = false;
		if (!isEnabled()) return false;
		final int oldIndex = selectedIndex;
		// Only the middle two-thirds of the width selects; rows are picked by height/4 bands, so
		// height 120 and y-top 95 give 95/30=3, clamped to the last row.
		if (contains(x, y)){
			final int minX = left + width/6;
			final int maxX = left + width*5/6;
			// is x in range;
			selectedIndex = (x >= minX && x <= maxX) ? Math.min((y-top)/(height/labels.length), labels.length-1) : -1;
			if (event == 2 && selectedIndex >= 0)
				handler.handleCommand(selectedIndex);
			handled = true;
		}
		else{
			// the pointer is outside the panel
			selectedIndex = -1;
		}
		if (oldIndex != selectedIndex){
			highlightFrames = 5;
			markDirty();
		}
		return handled;
	}

	public final void handleKey (int event, int direction){
		// Event 2 is ignored; OK with nothing selected picks the first row, and only event 0 fires
		// the command.
		if (event == 2) return;

		switch (direction){
			case 0: // Navi_UP:
				select(selectedIndex < 0 ? 0 : (selectedIndex-1+labels.length)%labels.length);
				break;
			case 1: // Navi_DOWN:
				select(selectedIndex < 0 ? 0 : (selectedIndex+1)%labels.length);
				break;
			case 4: // Navi_OK:
				if (selectedIndex < 0) select(0);
				else if (event==0) handler.handleCommand (selectedIndex);
			default:
				break;
		}
	}

	public final void select (int index){
		this.selectedIndex = index;
		highlightFrames = 5;
		markDirty();
	}
}
