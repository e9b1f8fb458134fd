/**
 * After a move, closes an open dial panel, refreshes labels and triggers victory once the board is
 * solved.
 */
public class GameUpdater {
	private final GameScreen game;
	public void showDial(){
		GameScreen.showDial(game);
	}
	public void update(){
		if (GameScreen.getDialPanel(game).isEnabled())
			GameScreen.closeDial(game);
		GameScreen.refreshLabels(game);
		if (GameScreen.getBoard(game).isSolved())
			GameScreen.triggerVictory(game);
	}
	GameUpdater(GameScreen game){
		this.game=game;
	}
}
