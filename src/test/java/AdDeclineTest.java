import static org.junit.Assert.*;

import org.junit.Test;

// EXIT on the SDK's disclaimer closes the app before any request.
public class AdDeclineTest {
	@Test
	public void exitOnTheDisclaimerClosesTheApp() throws Exception {
		AdServer server = AdServer.start(8765, "src/main/resources/Strings.txt");
		try {
			Phone.start();
			Phone.until(() -> AdCanvas.worker);
			// The secondary command declines the disclaimer, so the app must close without sending
			// any request.
			Phone.answer(Phone.form(AdCanvas.infoTitle), AdCanvas.secondaryCommand);
			Phone.until(() -> Main.instance.isClosed());
			assertTrue(AdServer.requests.isEmpty());
		} finally {
			server.stop();
		}
	}
}
