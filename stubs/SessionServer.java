/*
 * Stand-in for the game service's session API that GCClientAPI calls (the real
 * service can't be had). It listens on this machine at the address that the
 * session_start_url setting names and answers each GET with the XML reply that
 * GCClientAPI parses: a new session (ip 127.0.0.1, a port, a securityToken made
 * from the token) and returncode 0 for a request with a non-empty token
 * parameter, and returncode 1 with a returnstring without one.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

public final class SessionServer {

	private static final int FIRST_GAME_PORT = 5000;

	private final HttpServer server;
	private final AtomicInteger sessions = new AtomicInteger();

	private SessionServer(HttpServer server) {
		this.server = server;
	}

	/** Starts listening at the host, port and path of the given start URL. */
	public static SessionServer start(String startUrl) throws IOException {
		URI uri = URI.create(startUrl);
		SessionServer session = new SessionServer(HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0));
		session.server.createContext(uri.getPath(), session::answer);
		session.server.start();
		return session;
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		String token = parameter(exchange.getRequestURI().getRawQuery(), "token");
		String body;
		if (token == null || token.isEmpty()) {
			body = "<response>\n <returncode>1</returncode>\n <returnstring>token is required</returnstring>\n</response>\n";
		} else {
			int n = sessions.incrementAndGet();
			body = "<response>\n <returncode>0</returncode>\n <returnstring>OK</returnstring>\n <session>\n"
					+ "  <ip>127.0.0.1</ip>\n  <port>" + (FIRST_GAME_PORT + n) + "</port>\n"
					+ "  <securityToken>st-" + token + "-" + n + "</securityToken>\n </session>\n</response>\n";
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static String parameter(String query, String name) {
		if (query == null) {
			return null;
		}
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0 && pair.substring(0, eq).equals(name)) {
				return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			}
		}
		return null;
	}
}
