public class PanelListener {

    private final GameScreen screen;

    public void selectLevel(int level) {
        GameScreen.getBoard(screen).enterDigit(level);
    }

    PanelListener(GameScreen screen) {
        this.screen = screen;
    }
}
