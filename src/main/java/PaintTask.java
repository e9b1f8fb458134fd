/*
 * Timer task that paints its GameScreen with the Graphics object captured at construction, once
 * per run.
 */
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;

final class PaintTask extends TimerTask {
	private final GameScreen game;
	private final Graphics graphics;
	PaintTask(GameScreen _game, Graphics g){
		game=_game;
		graphics=g;	
	}
	public final void run(){
		GameScreen.paintScene(game, graphics);
	}
}
