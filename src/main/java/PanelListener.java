/**
 * Passes each digit picked on the number pad into the game board.
 */
public class PanelListener {

    private final GameScreen screen;

    public void selectDigit(int digit) {
        GameScreen.getBoard(screen).enterDigit(digit);
    }

    PanelListener(GameScreen screen) {
        this.screen = screen;
    }
}
