/*
 * Checks the offerings the first run prefetches and the second run shows. The class setup runs the
 * app through registration, then starts the SDK again. The tests run in name order on that shared
 * state. Each one opens a new AdForm, waits until its worker is idle, and gives either Back (the
 * exit phase and its banner) or displayAd (the image offering, then its menu). It then answers the
 * SDK's forms as a user would.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The offerings prefetched by the app's first run, shown by its second.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AdOfferingsTest {
	private static AdServer server;
	private static AdForm lastAds;

	@BeforeClass
	public static void runTwice() throws Exception {
		server = AdServer.start(8765, "src/main/resources/Strings.txt");
		Phone.start();
		Phone.acceptDisclaimer();
		Phone.register("25", 0);
		Phone.until(() -> Phone.shown(0, "my Sudoku ads"));
		Phone.startAgain();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Test
	public void a_theExitPhaseShowsTheGameOverOffering() throws Exception {
		exitPhase();
		String report = Phone.record("IAOfflineReport");
		assertTrue(report, report.contains("/ca=7/oi=-1/") && report.endsWith("/ed=2-5-1"));
		assertEquals(160, AdCanvas.getInstance().logoImage.getWidth());
	}

	@Test
	public void b_displayAdShowsTheImageThenTheMenuWhoseCallBackAsksTheNumber() throws Exception {
		Form menu = displayAdMenu(false);
		assertEquals("Call me back", AdCanvas.choiceGroup.getString(0));
		assertEquals(4, AdCanvas.choiceGroup.size());
		choose(menu, 0);
		Form number = Phone.form(AdCanvas.primaryTitle);
		AdCanvas.primaryField.setString("5551234");
		Phone.answer(number, AdCanvas.primaryCommand);
		Phone.screen(AdForm.class);
		assertEquals("5551234", Phone.record("IACouponPhone"));
		// The report sent after the menu carries the screen size and the number typed on the form.
		Phone.until(() -> Phone.requested("POST /ia/OfflineReport"));
		assertTrue(AdServer.requests.toString().contains("/ca=7/oi=1/v=189722/w=240/h=320/"));
		assertTrue(AdServer.requests.toString().contains("/ed=2-2-4-1-5551234~"));
	}

	@Test
	public void c_theMenuAsksTheSmsNumberOpensTheLinkAndCalls() throws Exception {
		choose(displayAdMenu(false), 1);
		Form sms = Phone.form(AdCanvas.secondaryTitle);
		AdCanvas.primaryField.setString("5557654");
		Phone.answer(sms, AdCanvas.primaryCommand);
		Phone.screen(AdForm.class);
		assertEquals("5557654", Phone.record("IASMSPhone"));

		choose(displayAdMenu(false), 2);
		// Option 2 hands a URL to the platform instead of showing a form, so the test waits on
		// platformRequests.
		Phone.until(() -> !Phone.platformRequests.isEmpty());
		assertTrue(Phone.platformRequests.get(0).startsWith("http://localhost:8765/ia/UpdateStatus/cn=i-sudoko/ca=7/oi=1/"));

		exitPhase();
		// Option 3 places a call through a tel: URL.
		choose(displayAdMenu(false), 3);
		Phone.until(() -> Phone.platformRequests.contains("tel:5550100"));
	}

	@Test
	public void d_fireOnTheImageAsksForTheCouponUntilItGetsAPhoneNumber() throws Exception {
		exitPhase();
		choose(displayAdMenu(true), 0);
		Phone.answer(Phone.form(AdCanvas.primaryTitle), AdCanvas.primaryCommand);
		// The empty code and *12 are refused, and the code form comes back each time. Only 5551234
		// ends the exchange, and it is sent as an SMS.
		for (String number : new String[] { "", "*12", "5551234" }) {
			Form coupon = Phone.form(AdCanvas.codeTitle);
			AdCanvas.codeField.setString(number);
			Phone.answer(coupon, AdCanvas.primaryCommand);
		}
		Phone.form(AdCanvas.supportTitle);
		Phone.screen(AdForm.class);
		assertTrue(Phone.platformRequests.contains("sms:5551234"));
		assertTrue(Phone.record("IAOfflineReport").endsWith("/ed=1-6-5551234-"));
		// one banner was shown between each two reports: its count is sent once
		for (String request : new ArrayList<String>(AdServer.requests))
			if (request.contains("/oi=1/n="))
				assertTrue(request, request.contains("/oi=1/n=1/"));
	}

	// Back on a new ads screen: the SDK's exit phase, then the game
	static void exitPhase() throws Exception {
		AdForm ads = adsScreen();
		ads.commandAction(new Command("Back", Command.BACK, 1), ads);
		Phone.screen(GameScreen.class);
	}

	// displayAd on a new ads screen: the image offering, ended by a key (FIRE asks for its coupon), then the menu
	static Form displayAdMenu(boolean fire) throws Exception {
		AdForm ads = adsScreen();
		ads.commandAction(new Command("displayAd", Command.OK, 20), ads);
		AdCanvas image = Phone.screen(AdCanvas.class);
		// Any key other than FIRE, here 1, ends the image without asking for a coupon.
		image.keyPressed(fire ? image.getKeyCode(Canvas.FIRE) : Canvas.KEY_NUM1);
		return Phone.form("Sudoku club");
	}

	static AdForm adsScreen() throws Exception {
		// the phase run from the last ads screen has ended once its worker is idle again
		if (lastAds != null)
			Phone.until(() -> lastAds.statusItem.getText().startsWith("Welcom"));
		// Kept before it is shown, so the next call waits for this screen's phase to end.
		AdForm ads = new AdForm();
		lastAds = ads;
		Display.getDisplay(Main.instance).setCurrent(ads);
		// its worker takes commands once idle
		return Phone.until(() -> Phone.current() == ads && ads.statusItem.getText().startsWith("Welcom") ? ads : null);
	}

	/**
	 * The selection goes straight to the shared choiceGroup that the menu form holds.
	 */
	static void choose(Form menu, int option) throws Exception {
		AdCanvas.choiceGroup.setSelectedIndex(option, true);
		Phone.answer(menu, AdCanvas.primaryCommand);
	}
}
