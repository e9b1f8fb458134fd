/*
 * Matches a pressed button by identity against the game screen's buttons: one shows an ad form,
 * back toggles pause, options shows pause.
 */
import javax.microedition.lcdui.Display;

public class ButtonHandler {
	private final GameScreen game;

	public void onCommand(Button button) {
		if (button == GameScreen.getAdsWorldButton(game)) {
			try {
				AdForm form = new AdForm();
				Display.getDisplay(Main.instance).setCurrent(form);
			} catch (Throwable e) {
				System.out.println("Error in IASDK.start " + e);
			}
		} else if (button == GameScreen.getBackButton(game)) {
			GameScreen.togglePause(game);
		} else if (button == GameScreen.getOptionsButton(game)) {
			GameScreen.showPause(game);
		}
	}

	ButtonHandler(GameScreen game) {
		this.game = game;
	}
}
