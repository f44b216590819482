/*
 * STAND-IN for InDesign Server, the renderer that CometServer drives. It is not the renderer: a small
 * HTTP server (JDK com.sun.net.httpserver) that answers the commands CometServer sends, so that the
 * project's own code runs. Started by the launcher and by the test harness on localhost.
 */
package indesignserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class InDesignServerStandIn {

	private final HttpServer server;

	private final String serverID = UUID.randomUUID().toString();

	public InDesignServerStandIn(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/status", this::status);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void status(HttpExchange exchange) throws IOException {
		answer(exchange, 200, "serverid=" + serverID + "\ntype=InDesign Server stand-in\n");
	}

	private static void answer(HttpExchange exchange, int code, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		new InDesignServerStandIn(Integer.parseInt(args.length > 0 ? args[0] : "18081"));
	}
}
