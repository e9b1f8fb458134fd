/*
 * Holds a 9×9 Sudoku board of fixed givens and player entries, draws it as a shaded tile grid with
 * digits, and handles cell selection and digit entry. enterDigit checks the selected cell's
 * column, row and 3×3 box, flashes a clashing cell and rejects the entry. Otherwise it stores the
 * digit and counts a move. update must be called on a regular tick to count flash timers down.
 * saveState and loadState turn the board, selection, move count and elapsed seconds into bytes and
 * back.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

public final class SudokuBoard extends Widget {
	/**
	 * The first index of these arrays is the horizontal position on screen, as drawDigits,
	 * onPointer and the tile calls all use it.
	 */
	private int[][] values = new int[9][9];
	private int[][] givens = new int[9][9];

	/**
	 * Each entry counts ticks left in that cell's flash, starting at 20 after flashCell; 0 means
	 * no flash.
	 */
	private int[][] flashTimers = new int[9][9];
	private TiledLayer layer;
	private Image cellImage;
	private volatile boolean layerDirty = true;
	private GameUpdater listener;
	private int cellSize;
	private int selRow = 4;
	private int selCol = 4;
	private int moves = 0;
	private long startTime;
	private long finishTime = -1;

	public SudokuBoard(GameUpdater proxy) {
		listener = proxy;
	}

	public final void setCellImage(Image image) {
		layer = null;
		cellImage = image;
		layerDirty = true;
	}

	public final void setCellSize(int size) {
		setSize(size, size);
		cellSize = size / 9;
	}

	/**
	 * The layer is marked for rebuilding only when a countdown step turns a flash on or off, not
	 * on every tick.
	 */
	public final void update() {
		for (int row = 0; row < 9; row++)
			for (int col = 0; col < 9; col++) {
				if (flashTimers[row][col] > 0) {
					boolean before = isFlashOn(row, col);
					flashTimers[row][col]--;
					if (before != isFlashOn(row, col)) {
						layerDirty = true;
						markDirty();
					}
				}
			}
	}

	/**
	 * The timer maps to on for 19–15 and 9–5 and to off for the rest. For example, 19 gives
	 * 76/20=3, which is odd, so on; 14 gives 2, so off. Each flash therefore blinks twice.
	 */
	private boolean isFlashOn(int row, int col) {
		return (4 * flashTimers[row][col] / 20 % 2) == 1;
	}

	protected final void paint(Graphics g) {
		g.setColor(0x4e2316);
		g.fillRect(left, top, width, height);
		if (cellImage != null) {
			if (layer == null) {
				// The cell image holds five tiles side by side: plain, shaded box, highlighted
				// plain, highlighted shaded, and flash.
				layer = new TiledLayer(9, 9, cellImage,
						cellImage.getWidth() / 5, cellImage.getHeight());
				layer.setPosition(left, top);
			}
			if (layerDirty)
				rebuildLayer();
			layer.paint(g);
		}
		drawDigits(g);
	}

	/**
	 * First shades the four edge-middle 3×3 boxes to make a checkerboard with the corners and
	 * centre. Then it highlights the selected cell's line in both directions, keeping the plain or
	 * shaded look, and leaves the selected cell itself unhighlighted. Flashing cells go on top
	 * last, so they override both.
	 */
	private void rebuildLayer() {
		layerDirty = false;
		layer.fillCells(0, 0, 9, 9, 1);
		layer.fillCells(0, 3, 3, 3, 2);
		layer.fillCells(3, 0, 3, 3, 2);
		layer.fillCells(3, 6, 3, 3, 2);
		layer.fillCells(6, 3, 3, 3, 2);
		if ((selRow >= 0) && (selCol >= 0)) {
			for (int row = 0; row < 9; row++) {
				if (row != selRow) {
					int cellType = (layer.getCell(row, selCol) == 1) ? 3 : 4;
					layer.setCell(row, selCol, cellType);
				}
			}
			for (int col = 0; col < 9; col++) {
				if (col != selCol) {
					int cellType = (layer.getCell(selRow, col) == 1) ? 3 : 4;
					layer.setCell(selRow, col, cellType);
				}
			}
		}
		for (int row = 0; row < 9; row++)
			for (int col = 0; col < 9; col++) {
				if (flashTimers[row][col] > 0)
					if (isFlashOn(row, col))
						layer.setCell(row, col, 5);
			}
	}

	private void drawDigits(Graphics g) {
		// Write givens
		g.setColor(0x000000);
		// (cellSize + 1) / 2 puts the anchor at the cell's centre, rounded up.
		int originX = left + (cellSize + 1) / 2;
		int originY = top + (cellSize + 1) / 2 - g.getFont().getHeight() / 2;
		for (int row = 0; row < 9; row++) {
			int x = originX + (row * cellSize);
			for (int col = 0; col < 9; col++) {
				int y = originY + (col * cellSize);
				int digit;
				if ((digit = givens[row][col]) > 0) {
					g.drawString(String.valueOf(digit), x, y,
							Graphics.HCENTER | Graphics.TOP);
				}
			}
		}
		g.setColor(0x0000ff);
		// Write entered values
		for (int row = 0; row < 9; row++) {
			int x = originX + (row * cellSize);
			for (int col = 0; col < 9; col++) {
				int y = originY + (col * cellSize);
				int digit;
				if ((digit = values[row][col]) > 0) {
					g.drawString(String.valueOf(digit), x, y,
							Graphics.HCENTER | Graphics.TOP);
				}
			}
		}
	}

	public final void onPointer(int event, int x, int y) {
		if (!isEnabled())
			return;
		if (!contains(x, y))
			return;
		if (cellSize > 0)
			selectCell(Math.min((x - left) / cellSize, 8), Math.min((y - top)
					/ cellSize, 8));
		// Event 2 opens the digit dial only for a cell that holds no given.
		if (event == 2 && givens[selRow][selCol] <= 0)
			listener.showDial();
	}

	private void selectCell(int row, int col) {
		selRow = row;
		selCol = col;
		layerDirty = true;
		markDirty();
	}
	
	public final void onKey(int event, int direction) {
		if(event == 2)
			return;
		switch (direction) {
		case 0:
			selectCell(selRow, (selCol - 1 + 9) % 9);
			return;
		case 1:
			selectCell(selRow, (selCol + 1 + 9) % 9);
			return;
		case 2:
			selectCell((selRow - 1 + 9) % 9, selCol);
			return;
		case 3:
			selectCell((selRow + 1 + 9) % 9, selCol);
			return;
		case 4:
			if (event == 0 && givens[selRow][selCol] <= 0)
					listener.showDial();
			break;
		}
	}

	/**
	 * Any key outside 1–9 stores 0 and clears the cell. Key 0 skips the checks, while key 10 is
	 * checked, finds no match and also clears. At most one clashing cell flashes per column, row
	 * and box. A rejected entry leaves the cell unchanged, but the listener is still updated.
	 */
	public final void enterDigit(int key) {
		final int row = selRow;
		final int col = selCol;
		boolean valid = (row >= 0 && row < 9 && col >= 0 && row < 9);
		if (!valid || givens[row][col] > 0) {
			valid = false;
		} else {
			final int value = ((key > 9) || (key <= 0)) ? 0 : key;
			// conflicts are looked up with the unclamped key
			if (key != 0) {
				boolean unique = true;
				boolean rowUnique = true;
				// kolla kolumn
				for (int i = 0; i < 9; i++) {
					if ((valueAt(i, selCol) == key) && (i != row)) {
						flashCell(i, selCol);
						unique = false;
						break;
					}
				}
				// kolla rad
				for (int i = 0; i < 9; i++) {
					if ((valueAt(selRow, i) == key) && (i != col)) {
						flashCell(selRow, i);
						rowUnique = false;
						break;
					}
				}
				boolean linesUnique = unique & rowUnique;
				unique = true;
				int startRow = row / 3 * 3;
				int startCol = col / 3 * 3;
				block: for (int dr = 0; dr < 3; dr++) {
					int r = startRow + dr;
					for (int dc = 0; dc < 3; dc++) {
						int c = startCol + dc;
						if ((valueAt(r, c) == key)
								&& ((r != row) || (c != col))) {
							flashCell(r, c);
							unique = false;
							break block;
						}
					}
				}
				valid = linesUnique & unique;
			}
			// Only a real change counts as a move. Once every cell is filled, the elapsed time is
			// frozen in finishTime.
			if ((valid) && (values[row][col] != value)) {
				values[row][col] = value;
				moves++;
				if (isSolved())
					finishTime = getElapsedSeconds();
				markDirty();
			}
		}
		listener.update();
	}

	private int valueAt(int row, int col) {
		if (givens[row][col] > 0)
			return givens[row][col];
		return values[row][col];
	}

	private void flashCell(int row, int col) {
		flashTimers[row][col] = 20;
		layerDirty = true;
		markDirty();
	}

	/**
	 * Counts the board as solved when every cell has a given or an entry; it does not re-check
	 * conflicts.
	 */
	public final boolean isSolved() {
		for (int row = 0; row < 9; row++) {
			for (int col = 0; col < 9; col++) {
				if (valueAt(row, col) <= 0)
					return false;
			}
		}
		return true;
	}

	public final void newGame() {
		values = new int[9][9];
		moves = 0;
		startTime = System.currentTimeMillis();
		finishTime = -1;
		selectCell(4, 4);
	}

	/**
	 * Stores the given array itself, not a copy, and starts a fresh game on it.
	 */
	public final void setGivens(int[][] g) {
		givens = g;
		newGame();
	}

	public final int getMoves() {
		return moves;
	}

	public final int countEmpty() {
		int empty = 0;
		for (int y = 0; y < 9; y++)
			for (int x = 0; x < 9; x++)
				if (valueAt(x, y) <= 0)
					empty++;
		return empty;
	}

	/**
	 * After the puzzle is solved, this returns the frozen time. Before that, it returns whole
	 * seconds since startTime.
	 */
	public final long getElapsedSeconds() {
		if (finishTime > -1)
			return finishTime;
		return (System.currentTimeMillis() - startTime) / 1000;
	}

	/**
	 * Moves startTime back by the saved seconds so the clock carries on. It needs the loaded board
	 * to decide whether the time stays frozen.
	 */
	private void restoreTime(long elapsed) {
		if (isSolved())
			finishTime = elapsed;
		else
			finishTime = -1;
		startTime = System.currentTimeMillis() - (elapsed * 1000);
	}

	/**
	 * The layout is 81 pairs of (given, entry) bytes in array order, then selRow and selCol as
	 * bytes, moves as an int and seconds as a long, for 176 bytes in all. An IOException yields an
	 * empty array.
	 */
	public final byte[] saveState() {
		ByteArrayOutputStream baos = null;
		byte[] data = null;
		try {
			baos = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(baos);
			for (int row = 0; row < 9; row++) {
				for (int col = 0; col < 9; col++) {
					out.writeByte(givens[row][col]);
					out.writeByte(values[row][col]);
				}
			}
			out.writeByte(selRow);
			out.writeByte(selCol);
			out.writeInt(moves);
			out.writeLong(getElapsedSeconds());
			data = baos.toByteArray();
		} catch (IOException e) {
			data = new byte[0];
		} finally {
			try {
				if (baos != null)
					baos.close();
			} catch (IOException e) {
			}
		}
		return data;
	}

	/**
	 * Reads fields in the same order as saveState into the existing arrays. If the data runs out,
	 * reading stops at that field, and the fields read before it keep their new values.
	 */
	public final void loadState(byte[] data) {
		try {
			DataInputStream in = new DataInputStream(
					new ByteArrayInputStream(data));
			for (int row = 0; row < 9; row++) {
				for (int col = 0; col < 9; col++) {
					givens[row][col] = in.readByte();
					values[row][col] = in.readByte();
				}
			}
			selRow = in.readByte();
			selCol = in.readByte();
			moves = in.readInt();
			restoreTime(in.readLong());
		} catch (IOException e) {

		}
	}
}
