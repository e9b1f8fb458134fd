import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;

public final class RepaintTask extends TimerTask {

	public final void run() {
		try {
			((Canvas)AdCanvas.peekInstance()).repaint();
		} catch (Exception e) {
		}
	}

}
