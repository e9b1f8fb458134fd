/*
 * Runs the app with no server on port 8765, then starts one. Test a expects the error form and
 * then the ads screen. Test b runs next by name: it exits to the game so a report is stored, then
 * reruns the SDK with the server up.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.AfterClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// With the ad server unreachable the app goes on; its reports wait for a later cycle.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AdOfflineTest {
	private static AdServer server;

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Test
	public void a_anUnreachableServerShowsTheErrorTextAndTheStartGoesOn() throws Exception {
		Phone.start();
		Phone.acceptDisclaimer();
		Form error = Phone.form(AdCanvas.errorTitle);
		assertEquals(AdCanvas.errorMessage, ((StringItem) error.get(0)).getText());
		Phone.screen(AdForm.class);
	}

	@Test
	public void b_aReportKeptOfflineIsSentByALaterCycle() throws Exception {
		AdForm ads = Phone.screen(AdForm.class);
		ads.commandAction(new Command("Back", Command.BACK, 1), ads);
		Phone.screen(GameScreen.class);
		assertTrue(Phone.record("IAOfflineReport").endsWith("/ed=1-5"));

		// The server starts only here, so the report stored by the first exit waits until this
		// cycle.
		server = AdServer.start(8765, "src/main/resources/Strings.txt");
		new Thread(Main.instance::startupsdk).start();
		Phone.acceptDisclaimer();
		Phone.register("25", 0);
		Phone.until(() -> Phone.requested("POST /ia/OfflineReport"));
		assertTrue(Phone.requested("POST /ia/OfflineReport?d="));
		for (String request : AdServer.requests)
			if (request.startsWith("POST /ia/OfflineReport"))
				assertTrue(request, request.endsWith("/ed=1-5>"));
		// The store is empty once the report has been sent.
		Phone.until(() -> Phone.record("IAOfflineReport") == null);
	}
}
