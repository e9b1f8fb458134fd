/*
 * Timer task that refreshes its GameScreen's time label on each run.
 */
import java.util.TimerTask;

final class UpdateTask extends TimerTask {
	private final GameScreen game;
	UpdateTask(GameScreen _game){
		game=_game;
	}	
	public final void run(){
		GameScreen.updateTimeLabel(game);
	}
}
