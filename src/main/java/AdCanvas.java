/*
 * Runs the ad SDK's phases and gives the SDK its screens. initialize, runAlternatePhase and
 * runSecondPhase each set displayState, start the shared OfferingClient on a new thread, wait on
 * signalLock until notifySignal(2) arrives, and then return resultCode. Every form built by
 * newForm reports to the singleton's commandAction, which records the user's answer and wakes all
 * waiters. The canvas paints a splash, banner or offering image on a 100 ms timer, and any key
 * press also wakes the waiters.
 */
import java.io.ByteArrayInputStream;
import java.util.Timer;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

// The ad SDK's entry points and screen: runs the OfferingClient's phases, shows
// the SDK's forms and offerings, and wakes the waiting worker when the user answers.
public class AdCanvas extends Canvas implements CommandListener {
	/**
	 * Of these fields, this class assigns only widthText, heightText, contentName and portal, all
	 * in initialize. It reads the titles, labels, bodies and inputs when it builds forms.
	 */
	static String disclaimerError, infoTitle, infoBody, offlineReportPage, offeringPage, mediaPage, updateStatusPage,
			languageFilePage, socketPort, errorMessage, messageTitle, errorTitle, warningTitle, warningBody,
			inputTitle, codeTitle, codeLabel, supportTitle, supportBody, inputLabel, genderLabel,
			smsPrefix, primaryTitle, primaryLabel, unreachableText, textDirection, auxText, spareTitle,
			spareText, secondaryTitle, secondaryLabel, scrollText, extraText, firstUrl, contentName,
			widthText, heightText, portal, clientId, primaryInput, secondaryInput, pendingPayload;
	static String userId = "";
	static String presetGender = "";
	static int sendAttempts, retryCount, replyAttempts, pollCount, disclaimerFlag, socketSupport,
			displayState;
	static int presetAge = -1;
	/**
	 * Returned by every phase entry. commandAction sets it to 1 when the secondary command is
	 * given.
	 */
	static byte resultCode;
	static boolean rtlLayout, reverseText, keepRunning, autoAdvance, finished, paused, timedOut,
			cancelled, logoShown, formBuilt, introDone, waitingReply, retryPending, connectionAllowed,
			hasOffer, showTextFormFlag, formsAllowed, soundMuted, partnerConfirmed, secondaryConfirmed,
			awaitingPrimary, awaitingSecondary;
	static MIDlet midlet;
	static Command primaryCommand, secondaryCommand, cancelCommand;
	static String[] choiceItems;
	static TextField inputField, primaryField, codeField;
	static ChoiceGroup choiceGroup;
	static byte[] logoBytes, audioData;
	static Displayable activeScreen, previousScreen;
	static OfferingClient worker;
	/**
	 * All waking is notifyAll on this lock, so a wake may come from a command, a key or a finished
	 * run. Each waiter must recheck its own condition, as runWorker does.
	 */
	static final Object signalLock = new Object();

	private static AdCanvas instance;
	private static int signal;
	Image logoImage;
	byte[] imageBytes;
	private Image offerImage;
	/**
	 * As paint reads it: 0 after requestStop, 1 banner (logoImage), 2 offering (offerImage), 3
	 * splash (contentName).
	 */
	private byte state;
	private Timer timer;
	private Player player;
	private boolean accountPrimary;
	private boolean couponRequested;

	private AdCanvas() {
		setFullScreenMode(true);
	}

	static AdCanvas getInstance() {
		if (instance == null)
			instance = new AdCanvas();
		return instance;
	}

	static AdCanvas peekInstance() {
		return instance;
	}

	// --- The SDK's phases ---

	static byte initialize(MIDlet m) {
		midlet = m;
		getInstance();
		widthText = String.valueOf(instance.getWidth());
		heightText = String.valueOf(instance.getHeight());
		contentName = m.getAppProperty("MIDlet-Name");
		portal = m.getAppProperty("IA-X-portal");
		socketSupport = -1;
		disclaimerFlag = 1;
		worker = new OfferingClient();
		return runWorker(1);
	}

	/**
	 * couponRequested is cleared first, so only a FIRE pressed on the offering image during phase
	 * 3 leads to phase 5.
	 */
	static byte runAlternatePhase() {
		getInstance().couponRequested = false;
		runWorker(3);
		if (instance.couponRequested)
			runWorker(5);
		return resultCode;
	}

	static void runSecondPhase() {
		runWorker(4);
	}

	// runs the worker in the given state and waits until its run ended
	private static byte runWorker(int s) {
		synchronized (signalLock) {
			displayState = s;
			signal = 0;
			new Thread(worker).start();
			while (signal != 2)
				waitOn(signalLock, -1);
		}
		return resultCode;
	}

	// --- Signals ---

	static void waitOn(Object lock, long ms) {
		synchronized (lock) {
			try {
				if (ms == -1)
					lock.wait();
				else
					lock.wait(ms);
			} catch (InterruptedException e) {
			}
		}
	}

	void notifySignal(int code) {
		signal = code;
		wake();
	}

	// wakes whoever waits on signalLock
	private static void wake() {
		synchronized (signalLock) {
			signalLock.notifyAll();
		}
	}

	// --- Forms ---

	private static Form newForm(String title, String text) {
		Form form = new Form(title);
		if (text != null)
			form.append(text);
		form.setCommandListener(getInstance());
		activeScreen = form;
		return form;
	}

	static void showCurrentForm() {
		Display.getDisplay(midlet).setCurrent(activeScreen);
	}

	void showInfoForm() {
		Form form = newForm(infoTitle, infoBody);
		form.addCommand(primaryCommand);
		form.addCommand(secondaryCommand);
	}

	static void showErrorForm(String text) {
		newForm(errorTitle, text);
	}

	static void showInputForm() {
		Form form = newForm(inputTitle, null);
		inputField = new TextField(inputLabel, "", 3, TextField.NUMERIC);
		choiceGroup = new ChoiceGroup(genderLabel, ChoiceGroup.EXCLUSIVE, choiceItems, null);
		form.append(inputField);
		form.append(choiceGroup);
		form.addCommand(primaryCommand);
	}

	static void showMessageForm(String title, String text) {
		newForm(title, text);
	}

	static void showTextForm(String title, String text) {
		newForm(title, text);
	}

	static void showWarningForm() {
		newForm(warningTitle, warningBody);
	}

	void showSupportForm() {
		newForm(supportTitle, supportBody);
	}

	void showChoiceForm(String title, String text, String[] items) {
		Form form = newForm(title, text);
		choiceGroup = new ChoiceGroup("", ChoiceGroup.EXCLUSIVE, items, null);
		form.append(choiceGroup);
		form.addCommand(primaryCommand);
	}

	/**
	 * The worker's loader runs before the field is made, and the field starts from primaryInput or
	 * secondaryInput. Both branches reuse primaryField, and accountPrimary later tells
	 * commandAction which flag a cancel sets.
	 */
	void showAccountForm(boolean primary) {
		accountPrimary = primary;
		Form form;
		if (primary) {
			worker.loadCouponPhone();
			form = newForm(primaryTitle, null);
			primaryField = new TextField(primaryLabel, primaryInput, 20, TextField.PHONENUMBER);
		} else {
			worker.loadSmsPhone();
			form = newForm(secondaryTitle, null);
			primaryField = new TextField(secondaryLabel, secondaryInput, 20, TextField.PHONENUMBER);
		}
		form.append(primaryField);
		form.addCommand(primaryCommand);
		form.addCommand(cancelCommand);
	}

	void showCodeForm() {
		Form form = newForm(codeTitle, null);
		codeField = new TextField(codeLabel, "", 20, TextField.PHONENUMBER);
		form.append(codeField);
		form.addCommand(primaryCommand);
		form.addCommand(secondaryCommand);
	}

	/**
	 * The primary command only wakes the waiters. Secondary also sets resultCode to 1. Cancel sets
	 * partnerConfirmed or secondaryConfirmed, depending on the last account form built.
	 */
	public void commandAction(Command c, Displayable d) {
		if (c == secondaryCommand) {
			resultCode = 1;
		} else if (c == cancelCommand) {
			if (accountPrimary)
				partnerConfirmed = true;
			else
				secondaryConfirmed = true;
		}
		wake();
	}

	// --- The canvas: splash (3), image banner (1) and image offering (2) ---

	void startState(byte s) {
		state = s;
		if (s == 2)
			offerImage = decodeLogo(imageBytes);
		Display.getDisplay(midlet).setCurrent(this);
		cancelTimer();
		timer = new Timer();
		timer.schedule(new RepaintTask(), 0, 100);
	}

	void cancelTimer() {
		if (timer != null)
			timer.cancel();
		timer = null;
	}

	/**
	 * State 0 makes paint draw plain white. Errors from stopping the player are ignored.
	 */
	static void requestStop() {
		getInstance().state = 0;
		try {
			if (instance.player != null)
				instance.player.stop();
		} catch (Exception e) {
		}
	}

	void clearFields() {
		logoImage = null;
		imageBytes = null;
	}

	/**
	 * Gives null both for bytes that are not an image and for null input, whose
	 * NullPointerException is caught here.
	 */
	static Image decodeLogo(byte[] b) {
		try {
			return Image.createImage(b, 0, b.length);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Only creates and realizes the player; startAudio starts it. On failure player is null, and
	 * the NullPointerException in startAudio is then caught.
	 */
	void playAudio(byte[] data) {
		try {
			if (player != null)
				player.close();
			player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
			player.realize();
		} catch (Exception e) {
			player = null;
		}
	}

	void startAudio() {
		try {
			player.start();
		} catch (Exception e) {
		}
	}

	/**
	 * Example: state 1 with a null logoImage paints plain white; only state 3 falls back to text.
	 */
	protected void paint(Graphics g) {
		g.setColor(0xffffff);
		g.fillRect(0, 0, getWidth(), getHeight());
		Image image = (state == 1) ? logoImage : (state == 2) ? offerImage : null;
		if (image != null)
			g.drawImage(image, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
		else if (state == 3 && contentName != null) {
			g.setColor(0x000000);
			g.drawString(contentName, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.BASELINE);
		}
	}

	/**
	 * Only FIRE on the offering image marks the coupon for runAlternatePhase.
	 */
	protected void keyPressed(int keyCode) {
		if (state == 2 && getGameAction(keyCode) == FIRE)
			couponRequested = true;
		wake();
	}

	void returnToPrevious() {
		Display display = Display.getDisplay(midlet);
		display.setCurrent(previousScreen);
		// setCurrent is deferred: wait (a second at the most) until it took effect, as the next phase reads it
		for (int i = 0; i < 20 && display.getCurrent() != previousScreen; i++)
			waitOn(new Object(), 50);
	}

	/**
	 * The timer and playback stop before the previous screen returns, so no repaint or sound
	 * outlives the canvas.
	 */
	void handleExit() {
		cancelTimer();
		requestStop();
		returnToPrevious();
	}

	void sendSms(String number) throws ConnectionNotFoundException {
		midlet.platformRequest("sms:" + number);
	}

	/**
	 * pairs holds names and values in turn, appended with no escaping. Example: base "x" with
	 * {"a","1","b","2"} gives "x?a=1&b=2" in query form and "x/a=1/b=2" in path form. A base
	 * ending in ? gets no second ?. An odd count throws ArrayIndexOutOfBoundsException.
	 */
	static String buildUrl(String base, String[] pairs, boolean path) {
		StringBuffer url = new StringBuffer(base);
		if (!path && !base.endsWith("?"))
			url.append('?');
		for (int i = 0; i < pairs.length; i += 2) {
			if (path)
				url.append('/');
			else if (i > 0)
				url.append('&');
			url.append(pairs[i]).append('=').append(pairs[i + 1]);
		}
		return url.toString();
	}
}
