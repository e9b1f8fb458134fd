/*
 * Turns a menu index into game actions, first dismissing any pause: 0 resets the board and 1 loads
 * a random puzzle, both then clearing victory and refreshing labels and time; 2 shows the about
 * form and 3 closes the MIDlet. Other indexes only dismiss the pause.
 */
import javax.microedition.lcdui.Display;

public class CommandHandler {
	private final GameScreen game;
	public void handleCommand(int index){
		GameScreen.dismissPause(game);
	        switch (index){
	        case 0: // Restart
	        	GameScreen.getBoard(game).newGame();
	        	GameScreen.dismissVictory(game);
				GameScreen.refreshLabels(game);
				GameScreen.updateTimeLabel(game);
				break;
			case 1: // New
	        	GameScreen.getBoard(game).setGivens(Puzzles.randomPuzzle());
	        	GameScreen.dismissVictory(game);
				GameScreen.refreshLabels(game);
				GameScreen.updateTimeLabel(game);
				break;
			case 2: // About
				GameScreen.dismissVictory(game);
				Display.getDisplay(GameScreen.getMidlet(game)).setCurrent(game.aboutForm);
				break;
			case 3:// Close
				GameScreen.getMidlet(game).close();
				break;
	        }
	}
	CommandHandler(GameScreen game){
		this.game=game;
	}
}
