/*
 * Stand-in for the Facebook platform (the real one can't be had): a small HTTP server on this
 * machine that plays both of its sides, answering from what it was told ({@link Platform}).
 * <ul>
 * <li>{@code POST /restserver.php}: the REST API (point the client at it with
 * FacebookApiUrls.setDefaultServerUrl).</li>
 * <li>{@code /<app name>/<page>}: the canvas. The user is the one logged in with
 * {@code /login.php?uid=N} (cookie c_user). The page is requested from the application's
 * callback URL as a signed POST ({@link CanvasClient}) and handed back, with
 * {@code <fb:name uid=".."/>} rendered as the user's name and links to the platform's hosts
 * (apps.facebook.com, www.facebook.com) made links to this server; HTTP redirects and
 * {@code <fb:redirect url=".."/>} are turned into redirects within the canvas.</li>
 * <li>{@code /add.php?api_key=K&next=P}: the logged-in user adds the application, then goes to P
 * on its canvas. {@code /remove.php?app=NAME[&uid=N]}: the user removes it, and the platform
 * posts the signed uninstall callback to the application's remove URL.</li>
 * <li>{@code /admin/user?uid=N&first_name=F&last_name=L}, {@code /admin/friends?uid1=N&uid2=M},
 * {@code /admin/notifications[?to=N]}, {@code /admin/feed}, {@code /admin/profile?uid=N},
 * {@code /admin/}: tell it users and friendships, and read what applications sent.</li>
 * </ul>
 * Run: {@code FacebookStandIn <port> name=<canvas name>,key=<api key>,secret=<secret>,callback=<callback URL/>,remove=<remove URL> ...}
 */
package net.dalrovia.stubs.facebook;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class FacebookStandIn implements HttpHandler {

	private static final Pattern FB_REDIRECT = Pattern.compile("<fb:redirect\\s+url=\"([^\"]*)\"");
	private static final Pattern FB_NAME = Pattern.compile("<fb:name\\s+uid=\"(\\d+)\"[^>]*/>");
	private static final String[] PLATFORM_HOSTS = { "http://apps.facebook.com", "https://apps.facebook.com",
		"http://www.facebook.com", "https://www.facebook.com" };

	private final Platform m_platform;
	private HttpServer m_server;
	private ExecutorService m_executor;

	public FacebookStandIn(Platform platform) {
		m_platform = platform;
	}

	public static void main(String[] args) throws IOException {
		Platform platform = new Platform();
		for (int i = 1; i < args.length; i++) {
			platform.addApp(Platform.App.parse(args[i]));
		}
		FacebookStandIn standIn = new FacebookStandIn(platform);
		standIn.start(Integer.parseInt(args[0]));
		System.out.println("Facebook stand-in listening on http://localhost:" + standIn.getPort() + "/");
	}

	/** Listens on the port (0 for any free one); requests are served on their own threads. */
	public void start(int port) throws IOException {
		m_server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		m_server.createContext("/", this);
		m_executor = Executors.newCachedThreadPool();
		m_server.setExecutor(m_executor);
		m_server.start();
	}

	public void stop() {
		m_server.stop(0);
		m_executor.shutdownNow();
	}

	public int getPort() {
		return m_server.getAddress().getPort();
	}

	public Platform getPlatform() {
		return m_platform;
	}

	public void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			List<String[]> form = readForm(exchange);
			Map<String, String> params = new HashMap<String, String>();
			for (String[] param : parse(exchange.getRequestURI().getRawQuery())) {
				params.put(param[0], param[1]);
			}
			for (String[] param : form) {
				params.put(param[0], param[1]);
			}
			if (path.equals("/restserver.php")) {
				reply(exchange, 200, "text/xml; charset=UTF-8", m_platform.call(params));
			} else if (path.equals("/login.php")) {
				long uid = Long.parseLong(params.get("uid"));
				if (!m_platform.hasUser(uid)) {
					reply(exchange, 404, "text/plain", "No user " + uid + "\n");
					return;
				}
				exchange.getResponseHeaders().add("Set-Cookie", "c_user=" + uid + "; Path=/");
				if (params.containsKey("next")) {
					redirect(exchange, params.get("next"));
				} else {
					reply(exchange, 200, "text/plain", "Logged in as " + uid + "\n");
				}
			} else if (path.equals("/add.php")) {
				Platform.App app = m_platform.getAppByKey(params.get("api_key"));
				Long uid = getUser(exchange, params);
				if (app == null || uid == null) {
					reply(exchange, 404, "text/plain", "No such application, or nobody logged in\n");
					return;
				}
				m_platform.add(uid, app);
				String next = params.containsKey("next") ? params.get("next") : "";
				redirect(exchange, toCanvas(app, "/" + app.name + "/", next));
			} else if (path.equals("/remove.php")) {
				Platform.App app = m_platform.getApp(params.get("app"));
				Long uid = getUser(exchange, params);
				if (app == null || uid == null || !m_platform.remove(uid, app)) {
					reply(exchange, 404, "text/plain", "No such application, or not added\n");
					return;
				}
				CanvasClient.Response response = app.canvas.postTo(app.removeUrl, new ArrayList<String[]>(), m_platform.uninstallParams(uid));
				reply(exchange, 200, "text/plain", "Removed " + app.name + " for " + uid + "; callback answered " + response.status + "\n");
			} else if (path.startsWith("/admin/")) {
				admin(exchange, path.substring("/admin/".length()), params);
			} else {
				canvas(exchange, path, form);
			}
		} catch (Exception e) {
			reply(exchange, 500, "text/plain", e.toString() + "\n");
		}
	}

	private void admin(HttpExchange exchange, String command, Map<String, String> params) throws IOException {
		StringBuilder text = new StringBuilder();
		if (command.equals("user")) {
			m_platform.addUser(Long.parseLong(params.get("uid")), params.get("first_name"), params.get("last_name"));
			text.append("ok\n");
		} else if (command.equals("friends")) {
			m_platform.addFriends(Long.parseLong(params.get("uid1")), Long.parseLong(params.get("uid2")));
			text.append("ok\n");
		} else if (command.equals("notifications")) {
			for (Platform.Sent sent : m_platform.getNotifications()) {
				if (!params.containsKey("to") || sent.to.contains(Long.valueOf(params.get("to")))) {
					text.append(sent).append('\n');
				}
			}
		} else if (command.equals("feed")) {
			for (Platform.Sent sent : m_platform.getStories()) {
				text.append(sent).append('\n');
			}
		} else if (command.equals("profile")) {
			text.append(m_platform.getProfile(Long.parseLong(params.get("uid")))).append('\n');
		} else {
			text.append(m_platform.describe());
		}
		reply(exchange, 200, "text/plain; charset=UTF-8", text.toString());
	}

	private void canvas(HttpExchange exchange, String path, List<String[]> form) throws IOException {
		String[] parts = path.split("/", 3);
		Platform.App app = parts.length > 1 ? m_platform.getApp(parts[1]) : null;
		if (app == null) {
			reply(exchange, 404, "text/plain", "Not found\n");
			return;
		}
		if (parts.length < 3) {
			redirect(exchange, "/" + app.name + "/");
			return;
		}
		Long uid = getUser(exchange, new HashMap<String, String>());
		if (uid == null) {
			reply(exchange, 403, "text/plain", "Log in first: /login.php?uid=<user id>\n");
			return;
		}
		String rawPath = exchange.getRequestURI().getRawPath();
		String page = rawPath.substring(app.name.length() + 2);
		if (exchange.getRequestURI().getRawQuery() != null) {
			page += "?" + exchange.getRequestURI().getRawQuery();
		}
		CanvasClient.Response response = app.canvas.post(page, form, m_platform.canvasParams(uid, app, exchange.getRequestMethod()));
		Matcher fbRedirect = FB_REDIRECT.matcher(response.status == 200 ? response.text() : "");
		if (response.status / 100 == 3 && response.location != null) {
			redirect(exchange, toCanvas(app, rawPath, response.location));
		} else if (fbRedirect.find()) {
			redirect(exchange, toCanvas(app, rawPath, fbRedirect.group(1).replace("&amp;", "&")));
		} else if (response.contentType != null && response.contentType.startsWith("text/html")) {
			// The platform rendered the FBML tags it knew; this one renders fb:name. Links to the
			// platform's own hosts lead here.
			String text = response.text();
			for (String host : PLATFORM_HOSTS) {
				text = text.replace(host + "/", "/");
			}
			Matcher fbName = FB_NAME.matcher(text);
			StringBuffer html = new StringBuffer();
			while (fbName.find()) {
				fbName.appendReplacement(html, Matcher.quoteReplacement(Platform.escape(m_platform.getName(Long.parseLong(fbName.group(1))))));
			}
			fbName.appendTail(html);
			reply(exchange, response.status, response.contentType, html.toString());
		} else {
			exchange.getResponseHeaders().add("Content-Type", response.contentType != null ? response.contentType : "text/plain");
			send(exchange, response.status, response.body);
		}
	}

	/**
	 * Where the browser goes for a URL the application named: its callback URL and the platform's
	 * own URLs map to this server; a relative URL is relative to the canvas page.
	 */
	static String toCanvas(Platform.App app, String canvasPath, String url) {
		if (url.startsWith(app.callbackUrl)) {
			return "/" + app.name + "/" + url.substring(app.callbackUrl.length());
		}
		for (String host : PLATFORM_HOSTS) {
			if (url.startsWith(host)) {
				return url.substring(host.length());
			}
		}
		return URI.create(canvasPath).resolve(url).toString();
	}

	private static Long getUser(HttpExchange exchange, Map<String, String> params) {
		if (params.containsKey("uid")) {
			return Long.valueOf(params.get("uid"));
		}
		List<String> cookies = exchange.getRequestHeaders().get("Cookie");
		if (cookies != null) {
			for (String header : cookies) {
				for (String cookie : header.split(";")) {
					String[] pair = cookie.trim().split("=", 2);
					if (pair[0].equals("c_user") && pair.length > 1) {
						return Long.valueOf(pair[1]);
					}
				}
			}
		}
		return null;
	}

	private static List<String[]> readForm(HttpExchange exchange) throws IOException {
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (!"POST".equals(exchange.getRequestMethod()) || type == null || !type.startsWith("application/x-www-form-urlencoded")) {
			return new ArrayList<String[]>();
		}
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; ) {
			body.write(buffer, 0, n);
		}
		return parse(new String(body.toByteArray(), "UTF-8"));
	}

	private static List<String[]> parse(String encoded) throws UnsupportedEncodingException {
		List<String[]> params = new ArrayList<String[]>();
		if (encoded != null) {
			for (String pair : encoded.split("&")) {
				if (pair.length() > 0) {
					String[] nameValue = pair.split("=", 2);
					params.add(new String[] { URLDecoder.decode(nameValue[0], "UTF-8"),
						nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "" });
				}
			}
		}
		return params;
	}

	private static void redirect(HttpExchange exchange, String location) throws IOException {
		exchange.getResponseHeaders().add("Location", location);
		send(exchange, 302, new byte[0]);
	}

	private static void reply(HttpExchange exchange, int status, String type, String text) throws IOException {
		exchange.getResponseHeaders().add("Content-Type", type);
		send(exchange, status, text.getBytes("UTF-8"));
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
