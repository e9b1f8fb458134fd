import java.util.Random;

// The game's puzzles: a new one at random, and the saved state of a fresh default game.
public final class Puzzles {
	// givens of real puzzles, row by row, 0 = empty
	private static final String[] puzzles = {
		"530070000600195000098000060800060003400803001700020006060000280000419005000080079",
		"003020600900305001001806400008102900700000008006708200002609500800203009005010300",
		"200080300060070084030500209000105408000000000402706000301007040720040060004010003",
		"000000907000420180000705026100904000050000040000507009920108000034059000507000000" };
	private static final Random random = new Random();

	// a puzzle of the table with its digits relabelled at random
	public static int[][] randomPuzzle() {
		// label[0] stays 0, so empty cells stay empty. j runs from 1 to i, so 1 to 9 are shuffled,
		// every order alike likely.
		final int[] label = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };
		for (int i = 9; i > 1; i--) {
			final int j = 1 + random.nextInt(i);
			final int tmp = label[i];
			label[i] = label[j];
			label[j] = tmp;
		}
		return puzzle(puzzles[random.nextInt(puzzles.length)], label);
	}

	// the state of the first puzzle with no entries, cursor 4,4, 0 moves and 0 s
	public static byte[] defaultState() {
		final SudokuBoard board = new SudokuBoard(null);
		// Identity labels keep the first puzzle as written.
		board.setGivens(puzzle(puzzles[0], new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 }));
		return board.saveState();
	}

	private static int[][] puzzle(String digits, int[] label) {
		final int[][] givens = new int[9][9];
		// digits must be 81 characters from 0 to 9. For example, i = 10 fills givens[1][1].
		for (int i = 0; i < 81; i++)
			givens[i / 9][i % 9] = label[digits.charAt(i) - '0'];
		return givens;
	}
}
