/*
 * Shows a fixed text screen with one Back command, and listens to its own commands. Pressing Back
 * replaces it on the display with a new GameScreen tied to Main.instance.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public final class AboutForm extends Form implements CommandListener {
	private GameScreen game;
	private StringItem infoItem = new StringItem("i-sudoko" + "\n" +
			"Version : 1.0 "+ "\n" +
			"Develop by: Development Team "+ "\n" +
			"Email support: support@studio.example "+ "\n" +
            "Web site: http://www.studio.example ", "");
	
	public AboutForm(){
		super("About");
        try
        {
			setCommandListener(this);
			addCommand(new Command("Back", Command.BACK, 1));
			
			append(infoItem);
		}
		catch (Exception e) {e.printStackTrace();}
	}
	
	public final void commandAction (Command cmd, Displayable d){
		if (cmd.getCommandType()==Command.BACK )
		{
			// Back builds a fresh GameScreen each time rather than returning to an earlier one.
			game=new GameScreen(Main.instance);
			Display.getDisplay(Main.instance).setCurrent(game);
		}
	}
		
}
