// Stand-in for the vendor's product registration server, which can't be had here. An HTTP server on
// this machine that takes the registration form DataRegister posts (xsn, xemail, xdevice, xtoken,
// EUC-KR), keeps each registration it receives and answers with a short text made from it.
// Run on its own: java stubs/server/stub/RegisterServer.java PORT
// then start the app with -Dregister.url=http://127.0.0.1:PORT/
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RegisterServer {
	private static final Charset EUC_KR = Charset.forName("EUC-KR");

	private final HttpServer server;
	private final List<Map<String, String>> registrations = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	public RegisterServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	/** Each registration received, in order: its form fields by name. */
	public List<Map<String, String>> registrations() {
		return registrations;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		int status = 405;
		String answer = "POST only";
		if ("POST".equals(exchange.getRequestMethod())) {
			Map<String, String> form = new HashMap<String, String>();
			String body = new String(exchange.getRequestBody().readAllBytes(), EUC_KR);
			for (String pair : body.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					form.put(URLDecoder.decode(pair.substring(0, eq), EUC_KR), URLDecoder.decode(pair.substring(eq + 1), EUC_KR));
			}
			if (form.get("xsn") == null || form.get("xemail") == null) {
				status = 400;
				answer = "missing xsn or xemail";
			} else {
				registrations.add(form);
				status = 200;
				answer = "registered " + form.get("xsn") + " for " + form.get("xemail") + " (" + form.get("xdevice") + ")";
			}
		}
		byte[] bytes = answer.getBytes(EUC_KR);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=euc-kr");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		RegisterServer server = new RegisterServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("registration stand-in listening at " + server.url());
	}
}
