/*
 * Timer task that repaints the current ad canvas and ignores any Exception thrown.
 */
import java.util.TimerTask;

public final class RepaintTask extends TimerTask {

	public final void run() {
		try {
			AdCanvas.peekInstance().repaint();
		} catch (Exception e) {
		}
	}

}
