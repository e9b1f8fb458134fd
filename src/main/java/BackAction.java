/**
 * Selecting this action toggles pause on the GameScreen given at construction.
 */
public class BackAction {
	private final GameScreen game;
	public void onSelect(){
		GameScreen.togglePause(game);
	}
	BackAction(GameScreen _game){
		this.game=_game;
	}
}
