/*
 * Plays the game through the real MIDlet in name order, each test starting from the screen and
 * board the last one left. Cells are reached by pointer taps at computed coordinates or by key
 * codes. The board is read back through saveState, which holds a given and an entry per cell, and
 * panels, labels and flash timers are read by reflection. The ad server runs throughout, so the
 * SDK phases around the game complete.
 */
import static org.junit.Assert.*;

import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The game as its user plays it, in the order of a session.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
	// the default puzzle and its solution; cell x,y is index x*9+y
	static final String PUZZLE = "530070000600195000098000060800060003400803001700020006060000280000419005000080079";
	/**
	 * The solution of PUZZLE in the same index order; b5 types its digit into each empty cell.
	 */
	static final String SOLUTION = "534678912672195348198342567859761423426853791713924856961537284287419635345286179";
	private static AdServer server;
	private static GameScreen game;

	@BeforeClass
	public static void startGame() throws Exception {
		server = AdServer.start(8765, "src/main/resources/Strings.txt");
		Phone.start();
		Phone.acceptDisclaimer();
		Phone.register("25", 0);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Test
	public void a1_startRunsTheSdkThenShowsTheAdsScreen() throws Exception {
		AdForm ads = Phone.screen(AdForm.class);
		assertEquals("my Sudoku ads", ads.getTitle());
		assertEquals("Welcom to world ads", ads.statusItem.getText());
		assertSame(Main.instance, AdCanvas.midlet);
	}

	@Test
	public void a2_backOnTheAdsScreenRunsTheExitPhaseThenShowsTheDefaultGame() throws Exception {
		AdForm ads = Phone.screen(AdForm.class);
		ads.commandAction(new Command("Back", Command.BACK, 1), ads);
		game = Phone.screen(GameScreen.class);
		// 4 is the phase that runSecondPhase runs, reached here by Back before the game shows.
		assertEquals(4, AdCanvas.displayState);
		for (int i = 0; i < 81; i++)
			assertEquals(PUZZLE.charAt(i) - '0', given(i / 9, i % 9));
		// PUZZLE has 51 zeros.
		assertEquals(51, board().countEmpty());
	}

	@Test
	public void b1_aTapOpensThePadWhoseDigitFillsTheCell() throws Exception {
		// Cell 2,0 is index 18, a 0 in PUZZLE.
		tapCell(2, 0);
		assertTrue(pad().isEnabled());
		tapPad(1);
		assertFalse(pad().isEnabled());
		assertEquals(1, value(2, 0));
		// One entry: the 51 empty cells become 50, and moves become 1.
		assertEquals("50", label("emptyLabel"));
		assertEquals("1", label("movesLabel"));
		Phone.until(() -> label("timeLabel").matches("\\d\\d:\\d\\d")); // the game's timer sets it
	}

	@Test
	public void b2_keysMoveOpenThePadAndEnterDigits() throws Exception {
		game.pointerPressed(cellX(4), cellY(4));
		// The board cursor goes from 4,4 to 5,4 to 5,5, both empty in PUZZLE at 5,5 and 6,5. After
		// RIGHT, key 7 types straight into 6,5.
		key(Canvas.RIGHT);
		key(Canvas.DOWN);
		key(Canvas.FIRE);
		assertTrue(pad().isEnabled());
		key(Canvas.FIRE); // the pad's cursor starts on 5
		key(Canvas.LEFT);
		key(Canvas.FIRE);
		assertEquals(4, value(5, 5));
		key(Canvas.RIGHT);
		game.keyPressed(Canvas.KEY_NUM7);
		assertEquals(7, value(6, 5));
	}

	@Test
	public void b3_aClashingDigitIsRefusedAndTheClashingCellFlashes() throws Exception {
		int moves = board().getMoves();
		// Each digit is refused and a clashing given flashes: 8 is at 4,3 (same y), 3 at 0,1 (same
		// x) and 9 at 1,4 (same 3x3 box). The cell stays empty and the move count does not change.
		tapCell(0, 3);
		game.keyPressed(Canvas.KEY_NUM8);
		assertTrue(flashing(4, 3));
		game.keyPressed(Canvas.KEY_NUM3);
		assertTrue(flashing(0, 1));
		game.keyPressed(Canvas.KEY_NUM9);
		assertTrue(flashing(1, 4));
		assertEquals(0, value(0, 3));
		assertEquals(moves, board().getMoves());
	}

	@Test
	public void b4_keyZeroAndThePadsCClearACell() throws Exception {
		game.pointerPressed(cellX(0), cellY(3));
		game.keyPressed(Canvas.KEY_NUM6);
		assertEquals(6, value(0, 3));
		// Key 0 clears the cell, as the pad's C (tapPad(10)) does below.
		game.keyPressed(Canvas.KEY_NUM0);
		assertEquals(0, value(0, 3));
		game.keyPressed(Canvas.KEY_NUM6);
		tapCell(0, 3);
		tapPad(10);
		assertEquals(0, value(0, 3));
	}

	@Test
	public void b5_theLastCellFilledShowsTheVictory() throws Exception {
		for (int i = 0; i < 81; i++)
			if (given(i / 9, i % 9) == 0) {
				game.pointerPressed(cellX(i / 9), cellY(i % 9));
				game.keyPressed(Canvas.KEY_NUM0 + SOLUTION.charAt(i) - '0');
			}
		assertTrue(board().isSolved());
		WinPanel victory = (WinPanel) Phone.field(game, "victoryPanel");
		assertTrue(victory.isEnabled());
		assertEquals(board().getMoves(), victory.moves);
		assertEquals(board().getElapsedSeconds(), victory.seconds);
	}

	@Test
	public void c1_aSavedBoardIsLoadedByTheNextGameScreen() throws Exception {
		byte[] solved = board().saveState();
		// Showing another screen makes the game save to GameState. The callSerially below runs
		// after that hideNotify, so the record is complete when it is read.
		Display.getDisplay(Main.instance).setCurrent(new AdForm());
		Phone.screen(AdForm.class);
		CountDownLatch saved = new CountDownLatch(1); // the game's hideNotify runs on the event thread
		Display.getDisplay(Main.instance).callSerially(saved::countDown);
		saved.await();
		// Only the first 164 bytes are compared; they include the 162 bytes of givens and entries.
		assertEquals(new String(solved, 0, 164, "ISO-8859-1"), Phone.record("GameState").substring(0, 164));
		show(new GameScreen(Main.instance));
		assertEquals(new String(solved, 0, 164, "ISO-8859-1"), new String(board().saveState(), 0, 164, "ISO-8859-1"));
		assertTrue(((WinPanel) Phone.field(game, "victoryPanel")).isEnabled());
	}

	@Test
	public void d1_theOptionsMenuShutsByItsCloseButtonOrBack() throws Exception {
		// -6 opens the options menu and -7 shuts it.
		softKey(-6);
		MenuPanel menu = (MenuPanel) Phone.field(game, "pausePanel");
		assertTrue(menu.isEnabled());
		ImageButton close = (ImageButton) Phone.field(game, "closeButton");
		tap(close.left + close.width / 2, close.top + close.height / 2);
		assertFalse(menu.isEnabled());
		softKey(-6);
		softKey(-7);
		assertFalse(menu.isEnabled());
	}

	@Test
	public void d2_restartClearsTheEntriesOfTheSamePuzzle() throws Exception {
		// Item 0 is Restart: the same givens, with no entries and no moves.
		menuItem(0);
		for (int i = 0; i < 81; i++) {
			assertEquals(PUZZLE.charAt(i) - '0', given(i / 9, i % 9));
			assertEquals(0, value(i / 9, i % 9));
		}
		assertEquals(0, board().getMoves());
		assertFalse(((WinPanel) Phone.field(game, "victoryPanel")).isEnabled());
	}

	@Test
	public void d3_newGameDealsAnotherPuzzle() throws Exception {
		menuItem(1);
		StringBuffer givens = new StringBuffer();
		for (int i = 0; i < 81; i++) {
			givens.append(given(i / 9, i % 9));
			assertEquals(0, value(i / 9, i % 9));
		}
		assertNotEquals(PUZZLE, givens.toString());
	}

	@Test
	public void d4_aboutShowsTheAboutFormWhoseBackShowsTheGame() throws Exception {
		menuItem(2);
		AboutForm about = Phone.screen(AboutForm.class);
		about.commandAction(new Command("Back", Command.BACK, 1), about);
		// The game shown after Back is another GameScreen instance, and it replaces game for the
		// tests that follow.
		game = Phone.until(() -> Phone.current() instanceof GameScreen && Phone.current() != game ? (GameScreen) Phone.current() : null);
	}

	@Test
	public void e1_theRightSoftKeyOpensTheAdsScreen() throws Exception {
		softKey(-7);
		Phone.screen(AdForm.class);
	}

	@Test
	public void z9_exitClosesTheMidlet() throws Exception {
		show(game);
		// Named z9 so it runs last; item 3 closes the MIDlet.
		menuItem(3);
		assertTrue(Main.instance.isClosed());
	}

	static void show(GameScreen screen) throws Exception {
		game = screen;
		Display.getDisplay(Main.instance).setCurrent(game);
		Phone.until(() -> Phone.current() == game && board() != null);
	}

	static void softKey(int code) {
		game.keyPressed(code);
		game.keyReleased(code);
	}

	static void tap(int x, int y) {
		game.pointerPressed(x, y);
		game.pointerReleased(x, y);
	}

	static void menuItem(int i) throws Exception {
		softKey(-6);
		MenuPanel menu = (MenuPanel) Phone.field(game, "pausePanel");
		// The menu is split into four equal rows, and the tap hits the middle of row i. Example: a
		// height of 200 and i of 2 give top + 100 + 25.
		tap(menu.left + menu.width / 2, menu.top + i * menu.height / 4 + menu.height / 8);
	}

	static SudokuBoard board() {
		return GameScreen.getBoard(game);
	}

	static NumberPad pad() {
		return GameScreen.getDialPanel(game);
	}

	static int given(int x, int y) {
		// saveState stores cell x,y as a pair: the given at (x*9+y)*2 and the entry right after
		// it.
		return board().saveState()[(x * 9 + y) * 2];
	}

	static int value(int x, int y) {
		return board().saveState()[(x * 9 + y) * 2 + 1];
	}

	static boolean flashing(int x, int y) throws Exception {
		return ((int[][]) Phone.field(board(), "flashTimers"))[x][y] > 0;
	}

	static String label(String name) throws Exception {
		return (String) Phone.field(Phone.field(game, name), "label");
	}

	static int cellX(int x) {
		// width/9 is one cell's size; +12 lands inside the cell rather than on its edge.
		return board().left + x * (board().width / 9) + 12;
	}

	static int cellY(int y) {
		return board().top + y * (board().width / 9) + 12;
	}

	static void tapCell(int x, int y) {
		game.pointerPressed(cellX(x), cellY(y));
		game.pointerReleased(cellX(x), cellY(y));
	}

	// taps digit d of the pad, or its C for 10
	static void tapPad(int d) {
		// Three columns of width/3, with rows as tall as the dial image; C is the middle of the
		// fourth row. Example: d of 7 gives column (7-1)%3 = 0 and row (7-1)/3 = 2.
		int w = pad().width / 3, h = ImageCache.getInstance().loadImage("/medium/dial.png").getHeight();
		int x = pad().left + (d == 10 ? 1 : (d - 1) % 3) * w + w / 2;
		int y = pad().top + (d == 10 ? 3 : (d - 1) / 3) * h + h / 2;
		game.pointerPressed(x, y);
		game.pointerReleased(x, y);
	}

	static void key(int action) {
		game.keyPressed(game.getKeyCode(action));
		game.keyReleased(game.getKeyCode(action));
	}
}
