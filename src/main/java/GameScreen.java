/*
 * Drives the game screen as a full-screen canvas. It builds one scene of buttons, a board, three
 * labels, a number pad and victory and pause overlays on the first show, then reuses it. Board
 * state is saved to the "GameState" record store on hide and restored on show, and a solved board
 * reopens the victory overlay. While the screen is visible, one timer repaints every 20 ms and
 * another updates every second. Pointer and key input go to the topmost enabled overlay. Static
 * accessors let helper classes reach private members.
 */
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameScreen extends GameCanvas {

	private Main midlet;

	private Panel scene;
	private ImageButton background;
	private Button adsWorldButton;
	private Button backButton;
	private Button optionsButton;
	private SudokuBoard board;
	private ImageLabel emptyLabel;
	private ImageLabel movesLabel;
	private ImageLabel timeLabel;
	private NumberPad dialPanel;
	private WinPanel victoryPanel;
	private MenuPanel pausePanel;
	private ImageButton closeButton;
	/**
	 * Non-null only between startTimers and stopTimers, so sizeChanged uses it to tell whether the
	 * screen is currently showing.
	 */
	private Timer timer;

	public GameScreen(Main shell) {
		// Passing false keeps key events flowing to keyPressed, keyRepeated and keyReleased.
		super(false);
		setFullScreenMode(true);
		this.midlet = shell;
	}

	// --- Event handlers ---
AboutForm aboutForm = new AboutForm();

protected void hideNotify() {
	// Timers stop first, so no paint or update tick runs while the board is being saved.
	stopTimers();
	if (!midlet.isClosed() && board != null) {
	    try {
	        RecordStore store = RecordStore.openRecordStore("GameState", true);
	        // Record ids start at 1, so an empty placeholder is added first to give setRecord(1,
	        // ...) a record to overwrite.
	        if (store.getNumRecords() == 0) {
	            store.addRecord(null, 0, 0);
	        }
	        byte[] state = board.saveState();
	        store.setRecord(1, state, 0, state.length);
	        store.closeRecordStore();
	    } catch (RecordStoreException e) {
	        // ignore
	    }
	}
}

protected void showNotify() {
	int w = this.getWidth();
	int h = this.getHeight();

	// The widget tree is built only once; later shows skip straight to restoring state and
	// restarting timers.
	if (board == null) {
	    scene = new Panel(w, h);
	    
	    // Background decoration
	    background = new ImageButton(loadImage("/title.png", w, h));
	    scene.addChild(background);
	    
	    // Bottom command bar buttons
	    ButtonHandler handler = new ButtonHandler(this);
	    adsWorldButton = new Button("Ads World", handler);
	    scene.addChild(adsWorldButton);
	    backButton = new Button("Back", handler);
	    backButton.setEnabled(false);
	    scene.addChild(backButton);
	    
	    optionsButton = new Button("Options", handler);
	    scene.addChild(optionsButton);
	    
	    // Sudoku board
	    board = new SudokuBoard(new GameUpdater(this));
	    scene.addChild(board);
	    
	    // Info labels
	    emptyLabel = new ImageLabel(loadImage("/empty.png", w, h));
	    scene.addChild(emptyLabel);
	    movesLabel = new ImageLabel(loadImage("/moves.png", w, h));
	    scene.addChild(movesLabel);
	    timeLabel = new ImageLabel(loadImage("/time.png", w, h));
	    scene.addChild(timeLabel);
	    
	    // Number pad
	    Image btnImg = loadImage("/dial.png", w, h);
	    Image selImg = loadImage("/dial_c.png", w, h);
	    // Half the key image's width is one key's width, and the pad is three keys wide and three
	    // tall plus one selImg row. For example, a 40x20 image gives padW 60 and padH 60 + selImg
	    // height.
	    int padW = (btnImg.getWidth() / 2) * 3;
	    int padH = btnImg.getHeight() * 3 + selImg.getHeight();
	    dialPanel = new NumberPad(padW, padH, btnImg, selImg, new PanelListener(this));
	    dialPanel.setEnabled(false);
	    scene.addChild(dialPanel);
	    
	    // Victory overlay
	    victoryPanel = new WinPanel(loadImage("/victory.png", w, h));
	    victoryPanel.setEnabled(false);
	    scene.addChild(victoryPanel);
	    
	    // Pause menu
	    pausePanel = new MenuPanel(loadImage("/panel.png", w, h), new CommandHandler(this));
	    pausePanel.setEnabled(false);
	    scene.addChild(pausePanel);
	    
	    // Menu close button
	    closeButton = new ImageButton(loadImage("/close.png", w, h), new BackAction(this));
	    closeButton.setEnabled(false);
	    scene.addChild(closeButton);
	    
	    layout(w, h);
	}

	// With no saved record the default puzzle loads; otherwise record 1 is restored, and a solved
	// board brings the victory overlay back.
	if (board != null) {
	    // Load or reset game state
	    try {
	        RecordStore store = RecordStore.openRecordStore("GameState", true);
	        if (store.getNumRecords() == 0) {
	            board.loadState(Puzzles.defaultState());
	        } else {
	            board.loadState(store.getRecord(1));
	            if (board.isSolved()) {
	                showVictory();
	            }
	        }
	        store.closeRecordStore();
	    } catch (RecordStoreException e) {
	        // ignore, fall through to updateLabels
	    }
	}

	updateLabels();
	startTimers();
}

/**
 * Before the first show nothing is laid out here, because showNotify runs layout itself.
 */
protected void sizeChanged(int w, int h) {
	if (timer != null) {
	    stopTimers();
	    layout(w, h);
	    startTimers();
	}
}

private void startTimers() {
	Graphics g = getGraphics();
	// The font is set on the canvas Graphics that PaintTask draws with, so small screens get small
	// text in every frame.
	if (isSmallScreen(getWidth(), getHeight())) {
	    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
	}
	timer = new Timer();
	// Painting uses fixed-delay scheduling, while the one-second update runs at a fixed rate so
	// the clock does not drift.
	timer.schedule(new PaintTask(this, g), 0, 20);
	timer.scheduleAtFixedRate(new UpdateTask(this), 0, 1000);
}

private void stopTimers() {
	timer.cancel();
	timer = null;
}

private void updateLabels() {
	emptyLabel.setLabel(String.valueOf(board.countEmpty()));
	movesLabel.setLabel(String.valueOf(board.getMoves()));
}

// --- Input routing ---
// Event types: 0 = press, 1 = drag/repeat, 2 = release

protected void pointerPressed(int x, int y) {
	handlePointer(0, x, y);
}

protected void pointerDragged(int x, int y) {
	handlePointer(1, x, y);
}

protected void pointerReleased(int x, int y) {
	handlePointer(2, x, y);
}

private void handlePointer(int type, int x, int y) {
	// The three bar buttons always see pointer events. After them, only one target gets the event,
	// in the order pause menu, victory overlay, number pad, board.
	optionsButton.pointerEvent(type, x, y);
	adsWorldButton.pointerEvent(type, x, y);
	backButton.pointerEvent(type, x, y);
	if (pausePanel.isEnabled()) {
	    // The close button gets first chance, and the pause panel only sees the event if the
	    // button did not handle it.
	    if (!closeButton.handlePointer(type, x, y)) {
	        pausePanel.handlePointer(type, x, y);
	    }
	} else if (victoryPanel.isEnabled()) {
	    // the victory overlay swallows pointer input
	} else if (dialPanel.isEnabled()) {
	    dialPanel.onPointer(type, x, y);
	} else {
	    board.onPointer(type, x, y);
	}
}

protected void keyPressed(int keyCode) {
	handleKey(0, keyCode);
}

protected void keyRepeated(int keyCode) {
	handleKey(1, keyCode);
}

protected void keyReleased(int keyCode) {
	handleKey(2, keyCode);
}

private void handleKey(int action, int keyCode) {
	if (keyCode == -6) { // left soft key
	    optionsButton.keyEvent(action);
	} else if (keyCode == -7) { // right soft key
	    // updateButtons keeps exactly one of these two enabled, so the right soft key acts on
	    // whichever is showing.
	    if (adsWorldButton.isEnabled()) {
	        adsWorldButton.keyEvent(action);
	    } else if (backButton.isEnabled()) {
	        backButton.keyEvent(action);
	    }
	} else if (pausePanel.isEnabled()) {
	    int digit = digitOf(keyCode);
	    // Digit keys do nothing while the pause menu is open.
	    if (digit < 0) {
	        pausePanel.handleKey(action, gameActionOf(keyCode));
	    }
	} else if (victoryPanel.isEnabled()) {
	    // the victory overlay swallows key input
	} else {
	    int digit = digitOf(keyCode);
	    if (digit >= 0) {
	        // Digits are entered only on press, so a repeat or a release does not enter the digit
	        // again.
	        if (action == 0) {
	            board.enterDigit(digit);
	        }
	    } else if (dialPanel.isEnabled()) {
	        dialPanel.onKey(action, gameActionOf(keyCode));
	    } else {
	        board.onKey(action, gameActionOf(keyCode));
	    }
	}
}

private static int digitOf(int keyCode) {
	switch (keyCode) {
	    case Canvas.KEY_NUM0: return 0;
	    case Canvas.KEY_NUM1: return 1;
	    case Canvas.KEY_NUM2: return 2;
	    case Canvas.KEY_NUM3: return 3;
	    case Canvas.KEY_NUM4: return 4;
	    case Canvas.KEY_NUM5: return 5;
	    case Canvas.KEY_NUM6: return 6;
	    case Canvas.KEY_NUM7: return 7;
	    case Canvas.KEY_NUM8: return 8;
	    case Canvas.KEY_NUM9: return 9;
	    default: return -1;
	}
}

// Direction codes: 0 = up, 1 = down, 2 = left, 3 = right, 4 = fire
private int gameActionOf(int keyCode) {
	// Keys with no mapped game action yield -1, which is passed on unchanged.
	switch (getGameAction(keyCode)) {
	    case Canvas.UP:    return 0;
	    case Canvas.DOWN:  return 1;
	    case Canvas.LEFT:  return 2;
	    case Canvas.RIGHT: return 3;
	    case Canvas.FIRE:  return 4;
	    default:           return -1;
	}
}

// --- Layout ---

private static boolean isPortrait(int w, int h) {
	return w < h;
}

private static boolean isSmallScreen(int w, int h) {
	// For example, 176x208 counts as small, while 240x320 and 320x240 do not, because their min is
	// 240 and max is 320.
	int min = Math.min(w, h);
	int max = Math.max(w, h);
	// screens below 240x320 use the small image set
	return min < 240 || max < 320;
}

private synchronized void layout(int w, int h) {
	// Bottom bar button sizes
	int btnWidth = isPortrait(w, h) ? (w / 3) : (w / 4);
	int btnHeight = computeTopMargin(w, h);
	adsWorldButton.setSize(btnWidth, btnHeight);
	adsWorldButton.setRight(w);
	adsWorldButton.setBottom(h);
	adsWorldButton.markDirty();
	backButton.setSize(btnWidth, btnHeight);
	backButton.setRight(w);
	backButton.setBottom(h);
	backButton.markDirty();
	optionsButton.setSize(btnWidth, btnHeight);
	optionsButton.setLeft(0);
	optionsButton.setBottom(h);
	optionsButton.markDirty();
	
	// Board cell image
	Image tileTexture = loadImage("/board_tiles.png", w, h);
	int availW = isPortrait(w, h) ? w : ((w * 3) / 4) - 4;
	// Available height takes off the h/10 top band and the bottom bar, and in portrait also the
	// info row under the board.
	int availH = h - (h / 10) - computeTopMargin(w, h) - (isPortrait(w, h) ? ((h / 10) - 4) : 0);
	int tileSize = Math.min(availW, availH);
	// The board image is nine tiles plus one pixel. For example, with 25-pixel tiles it is 226; a
	// 200-pixel space gives 25*200/226 = 22, which is even and becomes 21.
	int imgSize = (9 * tileTexture.getHeight()) + 1;
	if (imgSize != tileSize) {
	    int newTileSize = tileTexture.getHeight() * tileSize / imgSize;
	    if (newTileSize % 2 == 0) {
	        newTileSize--;
	    }
	    if (newTileSize != tileTexture.getHeight()) {
	        // nearest-neighbour rescale of the tile strip
	        int srcW = tileTexture.getWidth();
	        int srcH = tileTexture.getHeight();
	        int[] srcPixels = new int[srcW * srcH];
	        tileTexture.getRGB(srcPixels, 0, srcW, 0, 0, srcW, srcH);
	        
	        // Keeps the strip's tile count. For example, a 250x25 strip holds 10 tiles, so with
	        // 21-pixel tiles newW is 210.
	        int newW = srcW / srcH * newTileSize;
	        int newH = newTileSize;
	        int[] destPixels = new int[newW * newH];
	        
	        // Stepping uses integer quotient and remainder with error accumulators. Each row
	        // advances sIdx by exactly srcW, since sXRem extra steps accumulate per row.
	        // srcStartIndex skips the remaining whole source rows, and dErr adds one more row
	        // whenever the fractional part builds up.
	        int srcStartIndex = srcW * ((srcH / newH) - 1);
	        int dProgressRem = srcH % newH;
	        int sXInc = srcW / newW;
	        int sXRem = srcW % newW;
	        
	        int sIdx = 0;
	        int dIdx = 0;
	        int dErr = 0;
	        
	        for (int d = newH; d > 0; d--) {
	            int sErr = 0;
	            for (int s = newW; s > 0; s--) {
	                destPixels[dIdx++] = srcPixels[sIdx];
	                sIdx += sXInc;
	                sErr += sXRem;
	                if (sErr >= newW) {
	                    sErr -= newW;
	                    sIdx++;
	                }
	            }
	            sIdx += srcStartIndex;
	            dErr += dProgressRem;
	            if (dErr >= newH) {
	                dErr -= newH;
	                sIdx += srcW;
	            }
	        }
	        // Alpha is ignored, and imgSize is recomputed from the height of the rescaled tiles.
	        tileTexture = Image.createRGBImage(destPixels, newW, newH, false);
	        imgSize = (9 * tileTexture.getHeight()) + 1;
	    }
	}
	// In landscape a width of imgSize*4/3 is centred so the info column fits to the right. For
	// example, w 320 and imgSize 190 give (320-253)/2 = 33.
	board.setLeft(isPortrait(w, h) ? ((w - imgSize) / 2) : ((w - ((imgSize << 2) / 3)) / 2));
	board.setTop((h / 10) + ((availH - imgSize) / 2));
	// The value passed is the whole board's side length, not a single tile.
	board.setCellSize(imgSize);
	board.setCellImage(tileTexture);
	
	// Background
	background.setLeft(0);
	background.setTop(0);
	background.setWidth(w);
	// The background covers only the band above the board.
	background.setHeight(board.top);
	background.markDirty();
	
	// Info
	int infoW = board.width / 3;
	int infoH = (h / 10) - 4;
	emptyLabel.setSize(infoW, infoH);
	movesLabel.setSize(infoW, infoH);
	timeLabel.setSize(infoW, infoH);
	
	// Label positions
	if (isPortrait(w, h)) {
	    emptyLabel.setLeft(board.left);
	    movesLabel.setLeft(emptyLabel.right);
	    timeLabel.setLeft(movesLabel.right);
	    emptyLabel.setTop(board.bottom);
	    movesLabel.setTop(board.bottom);
	    timeLabel.setTop(board.bottom);
	} else {
	    int infoLeft = board.right + 2;
	    // Vertically centres the three stacked labels beside the board: half the board height
	    // minus one and a half label heights.
	    int infoTop = board.top + board.height / 2 - infoH * 3 / 2;
	    emptyLabel.setLeft(infoLeft);
	    movesLabel.setLeft(infoLeft);
	    timeLabel.setLeft(infoLeft);
	    emptyLabel.setTop(infoTop);
	    movesLabel.setTop(emptyLabel.bottom);
	    timeLabel.setTop(movesLabel.bottom);
	}
	emptyLabel.markDirty();
	movesLabel.markDirty();
	timeLabel.markDirty();
	
	// Dial placement
	dialPanel.setLeft((w - dialPanel.width) / 2);
	dialPanel.setTop(board.top + ((board.height - dialPanel.height) / 2));
	dialPanel.markDirty();
	
	// Win panel
	victoryPanel.setLeft((w - victoryPanel.width) / 2);
	victoryPanel.setTop(board.top + ((board.height - victoryPanel.height) / 2));
	victoryPanel.markDirty();
	
	// Menu panel
	pausePanel.setLeft((w - pausePanel.width) / 2);
	pausePanel.setTop(board.top + ((board.height - pausePanel.height) / 2));
	pausePanel.markDirty();
	
	// Centres the close button on the pause panel's top-right corner.
	closeButton.setLeft(pausePanel.right - (closeButton.width / 2));
	closeButton.setTop(pausePanel.top - (closeButton.height / 2));
	closeButton.markDirty();
	
	scene.setSize(w, h);
	scene.markDirty();
}

private int computeTopMargin(int w, int h) {
	// Gives both the bar height and part of the reserved vertical space, for example 320/13 = 24
	// on a 240x320 portrait screen.
	return isPortrait(w, h) ? (h / 13) : (h / 10);
}

// --- State logic ---

private void updateButtons() {
	// Back shows while the dial or pause menu is open; otherwise Ads World shows.
	if (dialPanel.isEnabled() || pausePanel.isEnabled()) {
	    adsWorldButton.setEnabled(false);
	    backButton.setEnabled(true);
	} else {
	    backButton.setEnabled(false);
	    adsWorldButton.setEnabled(true);
	}
}

private void hideDial() {
	dialPanel.setEnabled(false);
	updateButtons();
}

private void showVictory() {
	if (dialPanel.isEnabled()) {
	    hideDial();
	}
	victoryPanel.setEnabled(true);
	// Moves and time are copied when the overlay opens, so later board changes do not alter them.
	victoryPanel.moves = board.getMoves();
	victoryPanel.seconds = board.getElapsedSeconds();
}

private void hidePause() {
	pausePanel.setEnabled(false);
	closeButton.setEnabled(false);
	updateButtons();
}

// --- Helpers ---

private Image loadImage(String name, int w, int h) {
	Image img = null;
	// On small screens the "/small" image set is tried first, and any image not found there falls
	// back to "/medium".
	if (isSmallScreen(w, h)) {
	    img = ImageCache.getInstance().loadImage("/small" + name);
	}
	if (img == null) {
	    img = ImageCache.getInstance().loadImage("/medium" + name);
	}
	return img;
}

// --- Accessors for helper classes ---

static void paintScene(GameScreen self, Graphics g) {
	// Rendering
	if (self.scene.isDirty()) {
	    self.scene.render(g);
	    self.flushGraphics();
	}
	self.scene.update();
}

static void updateTimeLabel(GameScreen self) {
	long totalSeconds = self.board.getElapsedSeconds();
	long minutes = totalSeconds / 60;
	long seconds = totalSeconds % 60;
	// Formats mm:ss with no cap on minutes, so 3725 seconds gives "62:05"; the buffer grows past 5
	// characters if needed.
	StringBuffer buffer = new StringBuffer(5);
	if (minutes < 10) {
	    buffer.append('0');
	}
	buffer.append(minutes);
	buffer.append(':');
	if (seconds < 10) {
	    buffer.append('0');
	}
	buffer.append(seconds);
	self.timeLabel.setLabel(buffer.toString());
}

static Button getAdsWorldButton(GameScreen self) { return self.adsWorldButton; }
static Button getBackButton(GameScreen self) { return self.backButton; }
static Button getOptionsButton(GameScreen self) { return self.optionsButton; }

static void togglePause(GameScreen self) {
	// When the pause menu is closed, this only hides the dial; it does not open the menu.
	if (self.pausePanel.isEnabled()) {
	    self.hidePause();
	} else {
	    self.hideDial();
	}
}

static void showPause(GameScreen self) {
	if (self.dialPanel.isEnabled()) {
	    self.hideDial();
	}
	self.pausePanel.setEnabled(true);
	// Without a pointer, the first menu item is preselected for key navigation; with a pointer,
	// the close button appears instead.
	if (!self.hasPointerEvents()) {
	    self.pausePanel.select(0);
	} else {
	    self.closeButton.setEnabled(true);
	}
	self.updateButtons();
}

static void showDial(GameScreen self) {
	self.dialPanel.setEnabled(true);
	if (!self.hasPointerEvents()) {
	    // Key-only devices start the pad at 5 so arrow keys have a starting point.
	    self.dialPanel.setValue(5);
	}
	self.updateButtons();
}

static NumberPad getDialPanel(GameScreen self) { return self.dialPanel; }

static void closeDial(GameScreen self) { self.hideDial(); }

static void refreshLabels(GameScreen self) { self.updateLabels(); }

static SudokuBoard getBoard(GameScreen self) { return self.board; }

static void triggerVictory(GameScreen self) { self.showVictory(); }

static void dismissPause(GameScreen self) { self.hidePause(); }

/**
 * Only hides the overlay and leaves the button states as they are.
 */
static void dismissVictory(GameScreen self) { self.victoryPanel.setEnabled(false); }

static Main getMidlet(GameScreen self) { return self.midlet; }

}
