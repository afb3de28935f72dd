/*
 * Stand-in for the push server and for the computer that sends files, which can't be had here.
 * It keeps the registrations that SendRegistration posts to /register and serves the files of
 * one folder by name, with their length, as the computer does for local-network transfers.
 * Run: java server.StandInServer <port> <folder>; it listens on 127.0.0.1 only.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class StandInServer {
	/** Registrations kept by device id: account, regid and devicename. */
	public final Map<String, Map<String, String>> registrations = new ConcurrentHashMap<>();
	private final HttpServer server;
	private final File folder;

	public StandInServer(int port, File folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/register", this::register);
		server.createContext("/", this::serveFile);
		// One thread a request: a client may open a second connection before reading the first.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void register(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, String> fields = new HashMap<>();
		for (String pair : body.split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2 && !kv[1].isEmpty()) {
				fields.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
						URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
			}
		}
		String answer;
		if (!fields.containsKey("account") || !fields.containsKey("deviceid") || !fields.containsKey("regid")) {
			answer = "Missing account, device id or registration id";
		} else {
			registrations.put(fields.get("deviceid"), fields);
			answer = "SUCCESS";
		}
		send(exchange, 200, answer.getBytes(StandardCharsets.UTF_8));
	}

	private void serveFile(HttpExchange exchange) throws IOException {
		String name = URLDecoder.decode(exchange.getRequestURI().getRawPath().substring(1), StandardCharsets.UTF_8);
		File file = new File(folder, name);
		if (name.isEmpty() || name.contains("/") || !file.isFile()) {
			send(exchange, 404, "Not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		exchange.sendResponseHeaders(200, file.length());
		try (OutputStream out = exchange.getResponseBody(); InputStream in = Files.newInputStream(file.toPath())) {
			in.transferTo(out);
		}
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		StandInServer server = new StandInServer(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Stand-in server on 127.0.0.1:" + server.getPort());
	}
}
