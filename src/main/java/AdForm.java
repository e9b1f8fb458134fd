/*
 * Shows a form with one status line and two commands, and starts an AdWorker that is given this
 * form as both of its arguments. Each command press becomes a numeric request to that worker. The
 * game screen reference is kept per instance and is read and written through the static accessors.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

// Form-based ad display whose commands are passed to an AdWorker thread.
public final class AdForm extends Form implements CommandListener
{
	private GameScreen gameScreen;
	private AdWorker adController;
	StringItem statusItem = new StringItem("", "");

	public AdForm()
	{
		super("my Sudoku ads");
		try
		{
			setCommandListener(this);
			addCommand(new Command("displayAd", Command.OK, 20));
			addCommand(new Command("Back", Command.BACK, 1));
			append(statusItem);
		} catch(Exception e)
		{
			e.printStackTrace();
		}
		// The worker is created after the setup block, so it is still created and started even if
		// that block threw.
		adController = new AdWorker(this, this);
		adController.start();
	}

	public final void commandAction(Command cmd, Displayable d)
	{
		// BACK sends request 4 and OK sends request 2; any other command type is ignored.
		if (cmd.getCommandType() == Command.BACK)
		{
			adController.requestAction(4);
		} else if (cmd.getCommandType() == Command.OK)
		{
			adController.requestAction(2);
		}
	}

	static void setGameScreen(AdForm self, GameScreen screen) { self.gameScreen = screen; }

	static GameScreen getGameScreen(AdForm self) { return self.gameScreen; }
}
