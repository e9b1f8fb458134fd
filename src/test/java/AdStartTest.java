import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The SDK's start against the stand-in ad server, first as a new client, then registered.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AdStartTest {
	private static AdServer server;

	@BeforeClass
	public static void startPhone() throws Exception {
		server = AdServer.start(8765, "src/main/resources/Strings.txt");
		Phone.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Test
	public void a_aNewClientIsAskedItsAgeUntilItIsOneTo120ThenOfferingsArePrefetched() throws Exception {
		Phone.acceptDisclaimer();
		// 0 and 200 are refused and the form comes again. 25 passes, which gives the three "About
		// you" screens below.
		Phone.register("0", 0);
		Phone.register("200", 0);
		Phone.register("25", 1);
		Phone.until(() -> Phone.shown(0, "i-sudoko ads", "About you", "About you", "About you", "Offer", "my Sudoku ads"));
		// The client ID kept here is what makes test b a registered start.
		assertEquals("1000", Phone.record("IAClientID"));
		assertTrue(Phone.requested("GET /ia/LanguageFile?la=en&sv=1"));
		assertTrue(Phone.requested("GET /ia/ClientStart?ca=0&w=240&h=320&v=189722&cn=i-sudoko&ni=a&a=25&g=girl"));
		assertTrue(Phone.record("next_IAGameOverOfferingDetails").startsWith("7|-1|"));
		assertTrue(Phone.record("next_IAFirstOfferingDetails").startsWith("7|1|"));
		// sent with no length, the offering is kept as it came
		assertTrue(Phone.record("next_IAFirstOfferingDetails").endsWith("|0|"));
		assertNotNull(Phone.record("next_IAGameOverOfferingMedia"));
		assertNotNull(Phone.record("next_IAFirstOfferingMedia"));
		// the image offering has no audio: the game-over banner's audio is not kept with it
		assertFalse(Phone.record("next_IAFirstOfferingMedia").contains("$*sep*$"));
	}

	@Test
	public void b_aRegisteredClientStartsWithoutTheAgeForm() throws Exception {
		// Screens and requests are counted first, so only those of this start are checked.
		int since = Phone.screens.size();
		int requests = AdServer.requests.size();
		Phone.startAgain();
		assertTrue(Phone.shown(since, "i-sudoko ads", "Offer", "my Sudoku ads"));
		assertFalse(Phone.screens.subList(since, Phone.screens.size()).contains("About you"));
		// The first request of this start carries the stored client ID.
		assertTrue(AdServer.requests.get(requests).startsWith("GET /ia/ClientStart?ca=7&cn=i-sudoko&w=240&h=320&v=189722&po=studio&ci=1000"));
	}

}
