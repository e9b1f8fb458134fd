import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

// Starts the real MIDlet in MicroEmulator (headless, record stores in memory, the
// app's JAD properties, a 240x320 screen) and drives it as its user would.
final class Phone {
	// the screens shown, in turn: a form's title, else the class (and the SDK canvas's state)
	static final List<String> screens = Collections.synchronizedList(new ArrayList<String>());
	// the URLs the MIDlet handed to platformRequest
	static final List<String> platformRequests = Collections.synchronizedList(new ArrayList<String>());
	private static Form answered;
	private static final String REQUEST = "MIDlet requests that the device handle the following URL: ";

	static void start() throws Exception {
		// MicroEmulator reports each platformRequest as a message, and the URL after its fixed
		// opening is kept.
		Message.addListener((level, title, text, e) -> {
			if (text.startsWith(REQUEST))
				platformRequests.add(text.substring(REQUEST.length()));
		});
		new Thread(() -> Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory",
				"--propertiesjad", "i-sudoko.jad", "--resizableDevice", "240", "320", "Main" })).start();
		until(() -> Main.instance);
		// Display.getDisplay is not thread safe: let the MIDlet make its Display first
		until(() -> MIDletBridge.getMIDletAccess(Main.instance).getDisplayAccess());
		// Polls every 5 ms and records each change of screen, so a screen shown for less time may
		// be missed. The SDK canvas is listed with its state, read by reflection.
		Thread recorder = new Thread(() -> {
			Displayable last = null;
			for (;;) {
				Displayable shown = current();
				try {
					if (shown != null && shown != last)
						screens.add(shown.getTitle() != null ? shown.getTitle() : shown instanceof AdCanvas
								? "AdCanvas " + field(shown, "state") : shown.getClass().getName());
					last = shown;
					Thread.sleep(5);
				} catch (Exception e) {
				}
			}
		});
		recorder.setDaemon(true);
		recorder.start();
	}

	// whether these screens were shown in this order since that many were
	static boolean shown(int since, String... titles) {
		int i = 0;
		// The titles must occur in order but need not be next to each other: screens A, B, A, C
		// match A, C. Works on a copy, since the recorder keeps adding.
		for (String screen : new ArrayList<String>(screens.subList(since, screens.size())))
			if (i < titles.length && screen.equals(titles[i]))
				i++;
		return i == titles.length;
	}

	static void acceptDisclaimer() throws Exception {
		until(() -> AdCanvas.worker);
		answer(form(AdCanvas.infoTitle), AdCanvas.primaryCommand);
	}

	// the SDK's start once more through Main, as the app's next run does it
	static void startAgain() throws Exception {
		int since = screens.size();
		new Thread(Main.instance::startupsdk).start();
		acceptDisclaimer();
		until(() -> shown(since, "my Sudoku ads"));
	}

	static void register(String age, int gender) throws Exception {
		Form form = form(AdCanvas.inputTitle);
		AdCanvas.inputField.setString(age);
		AdCanvas.choiceGroup.setSelectedIndex(gender, true);
		answer(form, AdCanvas.primaryCommand);
	}

	static Displayable current() {
		return Display.getDisplay(Main.instance).getCurrent();
	}

	// waits until the SDK shows a new form of that title
	static Form form(final String title) throws Exception {
		// The form just answered is skipped. A form of the same title shown again is a new object,
		// because newForm makes a new Form each time.
		return until(() -> current() instanceof Form && current() != answered && current().getTitle().equals(title)
				? (Form) current() : null);
	}

	// waits until a screen of that class is shown
	static <T> T screen(final Class<T> type) throws Exception {
		return until(() -> type.isInstance(current()) ? type.cast(current()) : null);
	}

	// gives a command on an SDK form once it is shown
	static void answer(Form form, Command command) throws Exception {
		until(() -> current() == form ? form : null);
		Thread.sleep(200); // as a user would: the SDK waits for the answer by then
		// Set before the command, so the next form() waits for the form that follows.
		answered = form;
		AdCanvas.getInstance().commandAction(command, form);
	}

	// whether the stand-in ad server got a request that starts so
	static boolean requested(String start) {
		for (String request : new ArrayList<String>(AdServer.requests))
			if (request.startsWith(start))
				return true;
		return false;
	}

	// the last record of a record store, or null
	static String record(String store) throws Exception {
		try {
			RecordStore rs = RecordStore.openRecordStore(store, false);
			// The last record is taken as the one just below getNextRecordID. A missing store
			// gives null, which the tests read as cleared.
			byte[] data = rs.getRecord(rs.getNextRecordID() - 1);
			rs.closeRecordStore();
			return new String(data, "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	// a private field, as the screen shows it
	static Object field(Object owner, String name) throws Exception {
		java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	// polls until check gives a value, for 30 s at the most
	static <T> T until(Callable<T> check) throws Exception {
		for (int i = 0; i < 1500; i++) {
			T value = check.call();
			// Boolean.FALSE counts as "not yet", so checks may return booleans.
			if (value != null && !Boolean.FALSE.equals(value))
				return value;
			// 1500 polls of 20 ms make up the 30 s.
			Thread.sleep(20);
		}
		throw new AssertionError("timed out; the screens were " + screens);
	}
}
