/*
 * Stand-in for SharePoint Online's REST API as OneDrive for Business uses it: folders are created
 * and files added under server-relative folder urls, folders count their items, and the current
 * user and the members of site groups are read and added. Data is kept in memory. Every call must
 * carry "Authorization: Bearer <token>" with the token it was given, else it answers 401. Files/add
 * and itemcount on a folder that was never created answer 404, as SharePoint does; a file name
 * is stored as given, even an empty one. Each group exists, with no members until some are added.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SharePointStandIn {

	private static final Pattern FOLDER_CALL = Pattern.compile(
			"/_api/web/GetFolderByServerRelativeUrl\\('(.*)'\\)/(itemcount|Files/add\\(overwrite=true,url='(.*)'\\))",
			Pattern.CASE_INSENSITIVE);

	private static final Pattern GROUP_USERS = Pattern.compile("/_api/web/sitegroups/getbyname\\('(.*)'\\)/users",
			Pattern.CASE_INSENSITIVE);

	private final HttpServer server;

	/** Files by folder url, then by name; a folder is here once created. */
	private final Map<String, Map<String, byte[]>> folders = new ConcurrentHashMap<String, Map<String, byte[]>>();

	/** Login names by group name. */
	private final Map<String, List<String>> groups = new ConcurrentHashMap<String, List<String>>();

	private volatile String accessToken;

	private volatile String loginName;

	public SharePointStandIn(String host, int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(host, port), 0);
		server.createContext("/_api/web/", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** The token calls must bear, and the login name of the account it belongs to. */
	public void setAccount(String accessToken, String loginName) {
		this.accessToken = accessToken;
		this.loginName = loginName;
	}

	/** The files stored in a folder by name, or null when the folder does not exist. */
	public Map<String, byte[]> files(String folderUrl) {
		return folders.get(folderUrl);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String method = exchange.getRequestMethod();
		byte[] body = exchange.getRequestBody().readAllBytes();
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		if (accessToken == null || !("Bearer " + accessToken).equals(authorization)) {
			EbmsStandIn.answer(exchange, 401, error("Invalid token."));
			return;
		}
		Matcher folderCall = FOLDER_CALL.matcher(path);
		Matcher groupUsers = GROUP_USERS.matcher(path);
		if (folderCall.matches()) {
			Map<String, byte[]> files = folders.get(folderCall.group(1));
			if (files == null) {
				EbmsStandIn.answer(exchange, 404, error("File Not Found."));
			} else if (folderCall.group(3) == null && "GET".equals(method)) {
				int subfolders = (int) folders.keySet().stream().filter(f -> f.startsWith(folderCall.group(1) + "/")
						&& f.indexOf('/', folderCall.group(1).length() + 1) < 0).count();
				EbmsStandIn.answer(exchange, 200, verbose(new JSONObject().put("ItemCount", files.size() + subfolders)));
			} else if (folderCall.group(3) != null && "POST".equals(method)) {
				files.put(folderCall.group(3), body);
				System.out.println("SharePoint stand-in stored " + folderCall.group(1) + "/" + folderCall.group(3));
				EbmsStandIn.answer(exchange, 200, verbose(new JSONObject().put("Name", folderCall.group(3))
						.put("ServerRelativeUrl", folderCall.group(1) + "/" + folderCall.group(3))));
			} else {
				EbmsStandIn.answer(exchange, 405, error("Method not allowed."));
			}
		} else if ("/_api/web/folders".equalsIgnoreCase(path) && "POST".equals(method)) {
			String url = new JSONObject(new String(body, StandardCharsets.UTF_8)).getString("ServerRelativeUrl");
			folders.putIfAbsent(url, new ConcurrentHashMap<String, byte[]>());
			EbmsStandIn.answer(exchange, 201, verbose(new JSONObject().put("ServerRelativeUrl", url)));
		} else if ("/_api/web/currentuser".equalsIgnoreCase(path) && "GET".equals(method)) {
			EbmsStandIn.answer(exchange, 200, verbose(new JSONObject().put("LoginName", loginName)));
		} else if (groupUsers.matches()) {
			List<String> members = groups.computeIfAbsent(groupUsers.group(1), g -> new CopyOnWriteArrayList<String>());
			if ("POST".equals(method)) {
				String login = new JSONObject(new String(body, StandardCharsets.UTF_8)).getString("LoginName");
				members.add(login);
				EbmsStandIn.answer(exchange, 201, verbose(new JSONObject().put("LoginName", login)));
			} else {
				JSONArray results = new JSONArray();
				members.forEach(m -> results.put(new JSONObject().put("LoginName", m)));
				EbmsStandIn.answer(exchange, 200, verbose(new JSONObject().put("results", results)));
			}
		} else {
			EbmsStandIn.answer(exchange, 400, error("Not served by the stand-in: " + method + " " + path));
		}
	}

	/** The odata=verbose envelope {"d": ...}. */
	private static String verbose(JSONObject content) {
		return new JSONObject().put("d", content).toString();
	}

	private static String error(String message) {
		return new JSONObject().put("error", new JSONObject().put("message", new JSONObject().put("value", message)))
				.toString();
	}

	public void stop() {
		server.stop(0);
	}
}
