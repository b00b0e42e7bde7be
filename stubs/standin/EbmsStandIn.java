/*
 * Stand-in for the central server (EBMS): serves only the paracloud endpoints the gateway's jobs
 * call, keeps every body it is sent, and answers from its own data.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public final class EbmsStandIn {

	private final HttpServer server;

	/** Each PUT received, as "path body". */
	private final List<String> received = new CopyOnWriteArrayList<String>();

	private final JSONObject localFsDetails = new JSONObject();

	public EbmsStandIn(String host, int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(host, port), 0);
		server.createContext("/paracloud/cloud/", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public List<String> received() {
		return received;
	}

	/** The SMB share that GET .../get/localfs/details answers with. */
	public void setLocalFsDetails(String fileServerPath, String userName, String password) {
		localFsDetails.put("fileServerPath", fileServerPath).put("fileServerUserName", userName)
				.put("fileServerPassword", password);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String method = exchange.getRequestMethod();
		if ("PUT".equals(method) && path.contains("/save/")) {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			received.add(path + " " + body);
			System.out.println("EBMS stand-in stored " + path + " " + body);
			answer(exchange, 200, "");
		} else if ("GET".equals(method) && path.endsWith("/get/localfs/details") && localFsDetails.length() > 0) {
			answer(exchange, 200, localFsDetails.toString());
		} else {
			answer(exchange, 404, "");
		}
	}

	static void answer(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public void stop() {
		server.stop(0);
	}
}
