/*
 * Runs queued actions on a background thread: requestAction stores a nonzero code and notifies,
 * and run wakes from wait, dispatches the code, then loops back to clear it and wait again.
 * Because run holds the monitor except while waiting, requestAction blocks until the worker is
 * idle. Code 2 calls AdCanvas.runAlternatePhase and ends the MIDlet on a nonzero result; code 4
 * calls Main.quitApp and shows a fresh GameScreen.
 */
import javax.microedition.lcdui.Display;

final class AdWorker extends Thread {
	private boolean busy;
	private int pendingAction;
	private final AdForm owner;
	private AdForm screen;	
	public AdWorker (AdForm _owner,AdForm _screen) {
		owner = _owner;
		busy = false;
		this.screen=_screen;
	}

	public final synchronized void run () {

		for (;;) {
			pendingAction = 0;
			screen.statusItem.setText("Welcom to world ads");
			System.out.println("worker is idle...");
			try { wait(); } catch (InterruptedException e) {}
			screen.statusItem.setText("working...");
			try {
				switch (pendingAction) 
				{
				case 2:
					System.out.println("IASDK.displayAd");
					if (((byte)0)!=AdCanvas.runAlternatePhase())
					{
						System.out.println("retVal != 0 (which means failuire)");
												Main.instance.destroyApp(true);
												Main.instance.notifyDestroyed();
						
					}
				break;
				case 4:
					System.out.println("IASDK.exitApp()");
					Main.quitApp();
					AdForm.setGameScreen(owner, new GameScreen(Main.instance));
					Display.getDisplay(Main.instance).setCurrent(AdForm.getGameScreen(owner));
				break;
				default:

				break;
				}
			}catch (Exception e){
				screen.append(String.valueOf(e.getMessage()));
			} 
			catch (Throwable t){
				screen.append(String.valueOf(t.getMessage()));
			}

		}
	}
	public final synchronized boolean requestAction (int action) {
		// Refuses a second request posted before the worker has woken to take the first.
		if (pendingAction != 0) return false; // busy
		pendingAction = action;
		notify();
		return true;
	}
}
