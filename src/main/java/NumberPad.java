/*
 * Shows a 3×3 keypad of digits 1–9 with a "C" key sprite beneath it and tracks one highlighted key
 * in value: 0 means none, 1–9 a grid key, and anything above 9 the C key. Pointer and key input
 * change value through setValue, which flags the grid for rebuilding. The next paint then redraws
 * the tiles and sprite frame. Choices go to the PanelListener through selectDigit, and each setter
 * that moves or resizes the widget re-runs layoutParts.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

public final class NumberPad extends Widget {
	private final Image cellImage;
	private final Image cursorImage;
	private final PanelListener listener;
	private TiledLayer grid;
	private Sprite cursor;
	private final int cellWidth;
	private final int cellHeight;
	private final int cursorWidth;
	private final int cursorHeight;
	private int value;
	private volatile boolean gridDirty = true;

	public NumberPad(int width, int height, Image cellImage,
			Image cursorImage, PanelListener panel) {
		super(0, 0, width, height);
		this.cellImage = cellImage;
		this.cursorImage = cursorImage;
		listener = panel;
		// The cell image holds two tiles side by side (tile 1 normal, tile 2 highlighted), and the
		// cursor image holds two frames the same way.
		cellWidth = cellImage.getWidth() / 2;
		cellHeight = cellImage.getHeight();
		cursorWidth = cursorImage.getWidth() / 2;
		cursorHeight = cursorImage.getHeight();
	}

	public final void setLeft(int left) {
		super.setLeft(left);
		layoutParts();
	}

	public final void setRight(int right) {
		super.setRight(right);
		layoutParts();
	}

	public final void setWidth(int width) {
		super.setWidth(width);
		layoutParts();
	}

	public final void setTop(int top) {
		super.setTop(top);
		layoutParts();
	}

	public final void setBottom(int bottom) {
		super.setBottom(bottom);
		layoutParts();
	}

	public final void setHeight(int height) {
		super.setHeight(height);
		layoutParts();
	}

	/**
	 * The layers exist only after the first paint, so calls made before then skip positioning;
	 * paint calls this again once it has built them. The C sprite sits directly under the three
	 * grid rows.
	 */
	private void layoutParts() {
		if (grid != null)
			grid.setPosition(left, top);
		if (cursor != null)
			cursor.setPosition(left, top + (cellHeight * 3));
	}

	protected final void paint(Graphics g) {
		if ((grid == null) || (cursor == null)) {
			grid = new TiledLayer(3, 3, cellImage, cellWidth, cellHeight);
			cursor = new Sprite(cursorImage, cursorWidth, cursorHeight);
			layoutParts();
		}
		// Cleared here and set by setValue, so the tiles are rebuilt only after value changes. For
		// example, value 6 gives column (5 % 3) = 2 and row (5 / 3) = 1.
		if (gridDirty) {
			gridDirty = false;
			grid.fillCells(0, 0, 3, 3, 1);
			cursor.setFrame(0);
			if (value > 9) {
				cursor.setFrame(1);
			} else if (value > 0) {
				int column = (value - 1) % 3;
				int row = (value - 1) / 3;
				grid.setCell(column, row, 2);
			}
		}
		grid.paint(g);
		cursor.paint(g);
		drawNumbers(g);
	}

	private void drawNumbers(Graphics g) {
		g.setColor(0xffffff);
		int x = left + (cellWidth / 2);
		// Strings are anchored at TOP, so half the font height is subtracted to centre each label
		// vertically in its cell.
		int y = top + (cellHeight / 2) - (g.getFont().getHeight() / 2);
		for (int row = 0; row < 3; row++) {
			int rowY = y + (row * cellHeight);
			for (int col = 0; col < 3; col++) {
				int colX = x + (col * cellWidth);
				g.drawString(String.valueOf(row * 3 + col + 1), colX, rowY,
						Graphics.HCENTER | Graphics.TOP);
			}
		}
		g.drawString("C", cursor.getX() + cursor.getWidth() / 2, cursor.getY()
				+ cursor.getHeight() / 2 - (g.getFont().getHeight()) / 2,
				Graphics.HCENTER | Graphics.TOP);
	}

	public final void onPointer(int event, int x, int y) {
		if (!isEnabled())
			return;
		// Event 2 reports the key under the pointer to the listener. Any other event only moves
		// the highlight, and a point outside the widget clears it to 0.
		if (event == 2) {
			if (contains(x, y)) {
				listener.selectDigit(cellAt(x, y));
				return;
			}
		} else {
			setValue(contains(x, y) ? cellAt(x, y) : 0);
		}
	}
	
	/**
	 * A point below the three grid rows counts as the C key (10). Otherwise the column and row
	 * indexes are clamped to 2, so a point on the right or bottom edge still maps to 1–9.
	 */
	private int cellAt(int x, int y) {
		if (y < top + cellHeight*3) { 
			return 1 + Math.min((x - left) / cellWidth, 2) + Math.min((y - top) / cellHeight, 2)*3;
		}
		return 10;
	}

	public final void setEnabled(boolean flag) {
		super.setEnabled(flag);
		setValue(0);
	}

	public final void setValue(int x) {
		if (value != x) {
			value = x;
			gridDirty = true;
			markDirty();
		}
	}

	/**
	 * Values wrap over 1–12, where 10–12 form the C row. Up from 5 gives 1+(13 % 12)=2, and up
	 * from 2 gives 11. Left and right wrap within a row, so left from 4 goes to 6. With nothing
	 * highlighted, any direction first highlights 5.
	 */
	public final void onKey(int event, int direction) {
		if(event == 2)
			return;
		if (value > 0) {
			switch (direction) {
			case 0:
				setValue(1 + (value - 3 - 1 + 12) % 12);
				return;
			case 1:
				setValue(1 + (value + 3 - 1) % 12);
				return;
			case 2:
				setValue(1 + (value - 1) / 3 * 3 + (value - 1 + 2) % 3);
				return;
			case 3:
				setValue(1 + (value - 1) / 3 * 3 + (value + 1 + 2) % 3);
				return;
			case 4:
				if (event == 0)
					listener.selectDigit(value);
				break;
			}
		} else {
			setValue(5);
		}
	}

}
