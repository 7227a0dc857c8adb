/*
 * Stand-in for the Bebo platform (a host that can't be had), for one canvas application. It keeps
 * what it is told and answers from that, in memory:
 *   /users?uid=&first_name=&last_name=  tells it of a user;  /friends?uid1=&uid2=  of a friendship;
 *   /notifications[?uid=]  lists the notifications sent (to that user);  /feed  the feed stories;
 *   /profile?uid=  shows a user's profile box;
 *   /restserver.php  the REST API the client library calls (signed with the application's secret;
 *   users.getLoggedInUser, users.getInfo, friends.areFriends, notifications.send, profile.setSNML,
 *   feed.publishTemplatizedAction);
 *   /SignIn.jsp?uid=&next=  signs the browser in as that user (a cookie; without uid, the user
 *   already signed in), then goes to the canvas page next;  /c/apps/add?ApiKey=&next=  adds the application for her, then goes to next;
 *   /<appName>/<page>  the canvas: the page is asked of the application's callback URL with the
 *   signed fb_sig_* parameters of the signed-in user (user and session_key once she has added
 *   it); an HTTP redirect to the callback URL or an <fb:redirect url=""/> in the answer becomes a
 *   redirect within the canvas, <fb:name uid=""/> is shown as the user's name, and the platform's
 *   own addresses in the answer point here.
 * Run: java -cp stubs/target/classes net.dalrovia.stubs.bebo.BeboStandIn
 *        <port> <appName> <apiKey> <secret> <callbackUrl>
 */
package net.dalrovia.stubs.bebo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.rendano.platform.lib.SignatureUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class BeboStandIn implements HttpHandler {
	private static final String USER_COOKIE = "standin_uid";
	private static final Pattern FB_REDIRECT = Pattern.compile("<fb:redirect\\s+url=\"([^\"]*)\"");
	private static final Pattern FB_NAME = Pattern.compile("<fb:name\\s+uid=\"(\\d+)\"[^>]*/>");
	/** The platform's own addresses, which the application names in its pages */
	private static final String[] PLATFORM_HOSTS = { "http://www.rendano.com/", "http://apps.rendano.com/" };

	/** A user of the platform, and her session with the application once she has added it */
	private static class Member {
		String m_firstName;
		String m_lastName;
		String m_sessionKey;
		String m_profile;
	}

	private final int m_port;
	private final String m_appName;
	private final String m_apiKey;
	private final String m_secret;
	private final String m_callbackUrl;
	private final SecureRandom m_random = new SecureRandom();
	private final Map<Long, Member> m_members = new HashMap<Long, Member>();
	private final Set<String> m_friendships = new HashSet<String>();
	/** Each notification sent: recipient uid, "from <uid>: text" */
	private final List<String[]> m_notifications = new ArrayList<String[]>();
	private final List<String> m_feed = new ArrayList<String>();
	private HttpServer m_server;

	public BeboStandIn(int port, String appName, String apiKey, String secret, String callbackUrl) {
		m_port = port;
		m_appName = appName;
		m_apiKey = apiKey;
		m_secret = secret;
		m_callbackUrl = callbackUrl.endsWith("/") ? callbackUrl : callbackUrl + "/";
	}

	public static void main(String[] args) throws IOException {
		new BeboStandIn(Integer.parseInt(args[0]), args[1], args[2], args[3], args[4]).start();
	}

	public void start() throws IOException {
		m_server = HttpServer.create(new InetSocketAddress("localhost", m_port), 0);
		m_server.createContext("/", this);
		// The canvas calls the application, which calls back the REST API meanwhile
		m_server.setExecutor(Executors.newCachedThreadPool());
		m_server.start();
	}

	public void stop() {
		m_server.stop(0);
	}

	public synchronized void addUser(long uid, String firstName, String lastName) {
		Member member = m_members.containsKey(uid) ? m_members.get(uid) : new Member();
		member.m_firstName = firstName;
		member.m_lastName = lastName;
		m_members.put(uid, member);
	}

	public synchronized void addFriends(long uid1, long uid2) {
		m_friendships.add(uid1 + "-" + uid2);
		m_friendships.add(uid2 + "-" + uid1);
	}

	/** @return the notifications sent to that user (to anyone with null), as "from <uid>: text" */
	public synchronized List<String> getNotifications(Long uid) {
		List<String> sent = new ArrayList<String>();
		for (String[] notification : m_notifications) {
			if (uid == null || notification[0].equals(uid.toString())) {
				sent.add(notification[1]);
			}
		}
		return sent;
	}

	/** Adds the application for the user: she gets a session with it */
	public synchronized String addApplication(long uid) {
		Member member = m_members.get(uid);
		if (member.m_sessionKey == null) {
			member.m_sessionKey = Long.toHexString(m_random.nextLong() & Long.MAX_VALUE) + "-" + uid;
		}
		return member.m_sessionKey;
	}

	/** @return the fb_sig_* parameters the canvas adds to a request of that user */
	public synchronized Map<String, String> canvasParameters(long uid) {
		Map<String, String> signed = new TreeMap<String, String>();
		signed.put("in_canvas", "1");
		signed.put("time", Long.toString(System.currentTimeMillis() / 1000));
		signed.put("api_key", m_apiKey);
		String sessionKey = m_members.get(uid).m_sessionKey;
		signed.put("added", sessionKey == null ? "0" : "1");
		if (sessionKey != null) {
			signed.put("user", Long.toString(uid));
			signed.put("session_key", sessionKey);
		}
		Map<String, String> params = new TreeMap<String, String>();
		for (Map.Entry<String, String> param : signed.entrySet()) {
			params.put("fb_sig_" + param.getKey(), param.getValue());
		}
		params.put("fb_sig", SignatureUtil.generateSignature(signed, m_secret));
		return params;
	}

	public void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			byte[] body = read(exchange.getRequestBody());
			String query = exchange.getRequestURI().getRawQuery();
			Map<String, String> params = parse(query);
			params.putAll(parse(new String(body, "UTF-8")));
			if (path.equals("/restserver.php")) {
				respond(exchange, 200, "text/xml", api(params));
			} else if (path.equals("/users")) {
				addUser(Long.parseLong(params.get("uid")), params.get("first_name"), params.get("last_name"));
				respond(exchange, 200, "text/plain", "ok\n");
			} else if (path.equals("/friends")) {
				addFriends(Long.parseLong(params.get("uid1")), Long.parseLong(params.get("uid2")));
				respond(exchange, 200, "text/plain", "ok\n");
			} else if (path.equals("/notifications") || path.equals("/feed")) {
				StringBuilder list = new StringBuilder();
				synchronized (this) {
					for (String line : path.equals("/feed") ? m_feed : getNotifications(params.containsKey("uid") ? Long.valueOf(params.get("uid")) : null)) {
						list.append(line).append('\n');
					}
				}
				respond(exchange, 200, "text/plain; charset=UTF-8", list.toString());
			} else if (path.equals("/profile")) {
				Member member = member(params.get("uid"));
				respond(exchange, 200, "text/html; charset=UTF-8", member == null || member.m_profile == null ? "" : member.m_profile);
			} else if (path.equals("/SignIn.jsp") || path.equals("/c/apps/add") || path.startsWith("/" + m_appName + "/")) {
				canvas(exchange, path, query, params, body);
			} else {
				respond(exchange, 404, "text/plain", "Not found\n");
			}
		} catch (Exception e) {
			respond(exchange, 400, "text/plain", e + "\n");
		} finally {
			exchange.close();
		}
	}

	/** The canvas, the sign-in and the add page, for the browser's signed-in user */
	private void canvas(HttpExchange exchange, String path, String query, Map<String, String> params, byte[] body) throws IOException {
		String cookie = exchange.getRequestHeaders().getFirst("Cookie");
		Matcher signedIn = Pattern.compile(USER_COOKIE + "=(\\d+)").matcher(cookie == null ? "" : cookie);
		String uid = path.equals("/SignIn.jsp") && params.containsKey("uid") ? params.get("uid") : signedIn.find() ? signedIn.group(1) : null;
		if (member(uid) == null) {
			respond(exchange, 403, "text/plain", "Sign in as a user the platform knows: /SignIn.jsp?uid=<uid>&next=<canvas page>\n");
			return;
		}
		String canvasUrl = getBaseUrl() + m_appName + "/";
		String next = new URL(new URL(canvasUrl), params.containsKey("next") ? params.get("next") : "").toString();
		if (path.equals("/SignIn.jsp")) {
			exchange.getResponseHeaders().add("Set-Cookie", USER_COOKIE + "=" + uid + "; Path=/");
			redirect(exchange, next);
			return;
		}
		if (path.equals("/c/apps/add")) {
			if (!m_apiKey.equals(params.get("ApiKey"))) {
				respond(exchange, 404, "text/plain", "No such application\n");
				return;
			}
			addApplication(Long.parseLong(uid));
			redirect(exchange, next);
			return;
		}
		// The application gets the request with the user's signed parameters
		String target = m_callbackUrl + path.substring(m_appName.length() + 2);
		String signed = SignatureUtil.formEncode(canvasParameters(Long.parseLong(uid)));
		boolean post = "POST".equals(exchange.getRequestMethod());
		if (!post) {
			query = query == null || query.isEmpty() ? signed : query + "&" + signed;
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(target + (query == null || query.isEmpty() ? "" : "?" + query)).openConnection();
		connection.setInstanceFollowRedirects(false);
		if (post) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(((body.length == 0 ? "" : new String(body, "UTF-8") + "&") + signed).getBytes("UTF-8"));
			out.close();
		}
		int status = connection.getResponseCode();
		String location = connection.getHeaderField("Location");
		if (location != null) {
			redirect(exchange, location.startsWith(m_callbackUrl) ? canvasUrl + location.substring(m_callbackUrl.length()) : toHere(location));
			return;
		}
		String type = connection.getContentType();
		byte[] answer = read(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
		if (type != null && type.startsWith("text/html")) {
			String page = toHere(new String(answer, "UTF-8"));
			Matcher fbRedirect = FB_REDIRECT.matcher(page);
			if (fbRedirect.find()) {
				redirect(exchange, new URL(new URL(getBaseUrl() + path.substring(1)), fbRedirect.group(1).replace("&amp;", "&")).toString());
				return;
			}
			// The platform rendered the markup tags it knew; this one renders fb:name
			Matcher fbName = FB_NAME.matcher(page);
			StringBuffer html = new StringBuffer();
			while (fbName.find()) {
				fbName.appendReplacement(html, Matcher.quoteReplacement(escape(getName(fbName.group(1)))));
			}
			answer = fbName.appendTail(html).toString().getBytes("UTF-8");
		}
		exchange.getResponseHeaders().add("Content-Type", type == null ? "text/plain" : type);
		exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
		exchange.getResponseBody().write(answer);
	}

	/** @return the text with the platform's own addresses pointing at this stand-in */
	private String toHere(String text) {
		for (String host : PLATFORM_HOSTS) {
			text = text.replace(host, getBaseUrl());
		}
		return text;
	}

	/** @return this stand-in's address, ending with "/" */
	public String getBaseUrl() {
		return "http://localhost:" + m_server.getAddress().getPort() + "/";
	}

	/** @return the XML answer to a REST API call */
	private synchronized String api(Map<String, String> params) {
		String method = String.valueOf(params.get("method"));
		String sig = params.remove("sig");
		if (!m_apiKey.equals(params.get("api_key"))) {
			return error(101, "Invalid API key");
		}
		if (sig == null || !sig.equals(SignatureUtil.generateSignature(params, m_secret))) {
			return error(104, "Incorrect signature");
		}
		Long self = null;
		for (Map.Entry<Long, Member> member : m_members.entrySet()) {
			if (member.getValue().m_sessionKey != null && member.getValue().m_sessionKey.equals(params.get("session_key"))) {
				self = member.getKey();
			}
		}
		if (self == null) {
			return error(102, "Session key invalid or no longer valid");
		}
		String root = method.replace('.', '_') + "_response";
		StringBuilder answer = new StringBuilder();
		if (method.equals("users.getLoggedInUser")) {
			answer.append(self);
		} else if (method.equals("users.getInfo")) {
			List<String> fields = Arrays.asList(String.valueOf(params.get("fields")).split(","));
			for (String uid : ids(params.get("uids"))) {
				Member member = member(uid);
				if (member != null) {
					answer.append("<user><uid>").append(uid).append("</uid>");
					if (fields.contains("first_name") && member.m_firstName != null) {
						answer.append("<first_name>").append(escape(member.m_firstName)).append("</first_name>");
					}
					if (fields.contains("last_name") && member.m_lastName != null) {
						answer.append("<last_name>").append(escape(member.m_lastName)).append("</last_name>");
					}
					answer.append("</user>");
				}
			}
		} else if (method.equals("friends.areFriends")) {
			List<String> uids1 = ids(params.get("uids1"));
			List<String> uids2 = ids(params.get("uids2"));
			if (uids1.size() != uids2.size()) {
				return error(100, "uids1 and uids2 differ in length");
			}
			for (int i = 0; i < uids1.size(); i++) {
				answer.append("<friend_info><uid1>").append(uids1.get(i)).append("</uid1><uid2>").append(uids2.get(i))
					.append("</uid2><are_friends>").append(m_friendships.contains(uids1.get(i) + "-" + uids2.get(i)) ? 1 : 0)
					.append("</are_friends></friend_info>");
			}
		} else if (method.equals("notifications.send")) {
			for (String uid : ids(params.get("to_ids"))) {
				if (member(uid) == null) {
					return error(100, "Unknown user " + uid);
				}
			}
			for (String uid : ids(params.get("to_ids"))) {
				m_notifications.add(new String[] {uid, "from " + self + ": " + params.get("notification")});
			}
			answer.append(1);
		} else if (method.equals("profile.setSNML")) {
			Member member = member(params.containsKey("uid") ? params.get("uid") : self.toString());
			if (member == null) {
				return error(100, "Unknown user " + params.get("uid"));
			}
			member.m_profile = params.get("profile");
			answer.append(1);
		} else if (method.equals("feed.publishTemplatizedAction")) {
			m_feed.add("from " + self + " to " + params.get("target_ids") + ": " + params.get("title_template"));
			answer.append(1);
		} else {
			return error(3, "Unknown method " + method);
		}
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><" + root + ">" + answer + "</" + root + ">";
	}

	/** @return the user's first and last name as the platform knows them, else her uid */
	private synchronized String getName(String uid) {
		Member member = member(uid);
		return member == null || member.m_firstName == null ? uid : (member.m_firstName + " " + (member.m_lastName == null ? "" : member.m_lastName)).trim();
	}

	private Member member(String uid) {
		return uid == null || !uid.matches("\\d+") ? null : m_members.get(Long.valueOf(uid));
	}

	private static List<String> ids(String list) {
		List<String> ids = new ArrayList<String>();
		for (String id : String.valueOf(list).split(",")) {
			if (id.trim().length() > 0) {
				ids.add(id.trim());
			}
		}
		return ids;
	}

	private static String error(int code, String message) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><error_response><error_code>" + code + "</error_code><error_msg>"
			+ escape(message) + "</error_msg></error_response>";
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static Map<String, String> parse(String form) throws IOException {
		Map<String, String> params = new LinkedHashMap<String, String>();
		if (form != null) {
			for (String pair : form.split("&")) {
				int equals = pair.indexOf('=');
				if (equals > 0) {
					params.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
				}
			}
		}
		return params;
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;) {
				bytes.write(buffer, 0, n);
			}
			in.close();
		}
		return bytes.toByteArray();
	}

	private static void redirect(HttpExchange exchange, String location) throws IOException {
		exchange.getResponseHeaders().add("Location", location);
		exchange.sendResponseHeaders(302, -1);
	}

	private static void respond(HttpExchange exchange, int status, String type, String text) throws IOException {
		byte[] bytes = text.getBytes("UTF-8");
		exchange.getResponseHeaders().add("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
	}
}
