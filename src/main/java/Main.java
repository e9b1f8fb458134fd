/*
 * MIDlet entry point that publishes itself in the static instance used by other classes. startApp
 * initializes AdCanvas and shows the AdForm only when it returns 0; a nonzero code or any
 * throwable ends the MIDlet. destroyApp just records a flag read by isClosed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {

	static Main instance;
	private AdForm mainScreen = new AdForm();
	private boolean destroyed = false;

	public Main() {
		instance = this;
	}
	public void startApp() {
		startupsdk();
	}


	 public void pauseApp() {
	 }


	 public void destroyApp(boolean unconditional) {
		destroyed = true;
	 }

	
	public void close() {
		destroyApp(true);
		notifyDestroyed();
	}

	 public boolean isClosed() {
                return destroyed;
	 }
	 
	 public void startupsdk() {
	 
			try{
				byte retVal = AdCanvas.initialize(this);
				System.out.println("retVal = "+retVal);
				if (retVal !=0 ){
					destroyApp(true);
					notifyDestroyed();
				}
				else
				{
				Display.getDisplay(Main.instance).setCurrent(mainScreen);
				}
			} catch (Throwable t) {
			System.out.println("Error in IASDK.start "+ t);
			close();
			}
	 
	 }


	 public static void quitApp() {
		try
		{
			// Exceptions are printed, not rethrown, so callers carry on.
			AdCanvas.runSecondPhase();
		}catch (Exception e) {
			e.printStackTrace();
		}
	 }

}
