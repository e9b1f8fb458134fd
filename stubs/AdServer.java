// Stand-in for the ad server of the ad SDK (OfferingClient, AdLoader): not the real
// ad service, a plain local server with one small campaign that lets the SDK's code
// run on this machine. It prints each request it gets.
//   java stubs/AdServer.java [port] [language file]
// Its pages sit under /ia/, as IA-X-firstURL and Strings.txt name them.
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class AdServer {
	// every request, as printed
	static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	// client ids given out, and those that sent their age and gender
	private static final Set<String> clients = new HashSet<String>();
	private static final Set<String> registered = new HashSet<String>();

	private final HttpServer server;
	private final File languageFile;

	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 8765,
				args.length > 1 ? args[1] : "src/main/resources/Strings.txt");
	}

	static AdServer start(int port, String languageFile) throws IOException {
		return new AdServer(port, new File(languageFile));
	}

	private AdServer(int port, File languageFile) throws IOException {
		this.languageFile = languageFile;
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/ia/", this::handle);
		server.start();
		System.out.println("ad server stand-in on http://localhost:" + port + "/ia/");
	}

	void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String body = new String(readAll(exchange.getRequestBody()), "UTF-8");
		String line = exchange.getRequestMethod() + " " + exchange.getRequestURI() + (body.isEmpty() ? "" : " <" + body + ">");
		System.out.println(line);
		requests.add(line);

		Map<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw != null)
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					query.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		String page = exchange.getRequestURI().getPath().substring("/ia/".length()).split("/")[0];

		byte[] answer;
		switch (page) {
		case "ClientStart":
			answer = clientStart(query).getBytes("UTF-8");
			break;
		case "GetOffering":
			answer = offering(query.get("ca"), query.get("oi")).getBytes("UTF-8");
			break;
		case "Media":
			answer = query.containsKey("ai") ? wav() : png(query.containsKey("in") ? query.get("in") : query.get("ii"));
			break;
		case "LanguageFile":
			answer = languageFile.isFile() ? Files.readAllBytes(languageFile.toPath()) : "FileNotFound".getBytes("UTF-8");
			break;
		case "UpdateStatus":
			answer = "OK".getBytes("UTF-8");
			break;
		case "OfflineReport":
			answer = "offlineReportOK".getBytes("UTF-8");
			break;
		default:
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		// the offerings go out chunked, with no length, as a page made on request does
		exchange.sendResponseHeaders(200, page.equals("GetOffering") ? 0 : answer.length);
		exchange.getResponseBody().write(answer);
		exchange.close();
	}

	// s, client id, phone needed (0: ask), language id, language version,
	// registered (0: ask age and gender), flag (0: fetch the start offering), retry count
	private static synchronized String clientStart(Map<String, String> query) {
		String id = query.get("ci");
		if (id == null || !clients.contains(id)) {
			id = String.valueOf(1000 + clients.size());
			clients.add(id);
		}
		if (query.containsKey("a") && query.containsKey("g"))
			registered.add(id);
		return "1|" + id + "|0|en|1|" + (registered.contains(id) ? 1 : 0) + "|0|1|";
	}

	// campaign id, offering index, two more, message, one more, the offerings, the image names
	private static String offering(String campaign, String index) {
		if ("0".equals(campaign)) // the start offering: an image banner with audio
			return "7|0|0|0|Welcome to the i-sudoko ads!|0|1|1|Banner|11|21|1|logo|";
		if ("-1".equals(index)) // the game-over offering
			return "7|-1|0|0|Thanks for playing!|0|1|1|GameOver|12|22|0|";
		if ("0".equals(index)) // the offering of displayAd: an image, then a menu
			return "7|1|0|0|Today's offers|0|2|2|Offer|13|-1|4|Menu|Sudoku club|Pick one:|4"
					+ "|7Call me back|1Tell a friend|6Visit our site|2Call us http5550100|0|";
		return "NoMoreOfferings";
	}

	// a flat-coloured picture, its colour taken from the image id
	private static byte[] png(String id) throws IOException {
		BufferedImage image = new BufferedImage(160, 100, BufferedImage.TYPE_INT_RGB);
		int colour = 0x3060c0 + (id == null ? 0 : id.hashCode() * 0x2f1d) & 0xffffff;
		for (int y = 0; y < image.getHeight(); y++)
			for (int x = 0; x < image.getWidth(); x++)
				image.setRGB(x, y, colour);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	// half a second of a 440 Hz tone, 8 kHz 8-bit mono
	private static byte[] wav() throws IOException {
		byte[] samples = new byte[4000];
		for (int i = 0; i < samples.length; i++)
			samples[i] = (byte) (128 + 60 * Math.sin(2 * Math.PI * 440 * i / 8000.0));
		AudioFormat format = new AudioFormat(8000f, 8, 1, false, false);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(samples), format, samples.length),
				AudioFileFormat.Type.WAVE, out);
		return out.toByteArray();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;)
			out.write(buffer, 0, n);
		return out.toByteArray();
	}
}
