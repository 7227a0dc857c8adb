/*
 * Stand-in for the Facebook platform (the real one can't be had): what it has been told. Users,
 * friendships, the applications each user has added (with the session key the platform gave
 * for it), and what applications sent through the REST API: notifications, feed stories and
 * profile boxes. {@link #call} answers the REST calls from that state in the platform's XML wire
 * format (facebook-java-api 3.0.2 reads it), with error_response for failures.
 */
package net.dalrovia.stubs.facebook;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Platform {

	/** An application registered with the platform. */
	public static class App {
		public final String name;
		public final String apiKey;
		public final String secret;
		public final String callbackUrl;
		public final String removeUrl;
		public final CanvasClient canvas;

		public App(String name, String apiKey, String secret, String callbackUrl, String removeUrl) {
			this.name = name;
			this.apiKey = apiKey;
			this.secret = secret;
			this.callbackUrl = callbackUrl;
			this.removeUrl = removeUrl;
			this.canvas = new CanvasClient(apiKey, secret, callbackUrl);
		}

		/** Parses "name=..,key=..,secret=..,callback=..[,remove=..]". */
		public static App parse(String spec) {
			Map<String, String> values = new HashMap<String, String>();
			for (String part : spec.split(",")) {
				String[] pair = part.split("=", 2);
				values.put(pair[0].trim(), pair.length > 1 ? pair[1].trim() : "");
			}
			return new App(values.get("name"), values.get("key"), values.get("secret"), values.get("callback"), values.get("remove"));
		}
	}

	/** A notification, feed story or profile box an application sent. */
	public static class Sent {
		public final String app;
		public final long from;
		public final List<Long> to;
		public final Map<String, String> fields;

		Sent(String app, long from, List<Long> to, Map<String, String> fields) {
			this.app = app;
			this.from = from;
			this.to = to;
			this.fields = fields;
		}

		@Override
		public String toString() {
			return app + " from " + from + " to " + to + " " + fields;
		}
	}

	private static class Session {
		final long uid;
		final App app;

		Session(long uid, App app) {
			this.uid = uid;
			this.app = app;
		}
	}

	private static final String NS = "http://api.facebook.com/1.0/";

	private final Map<String, App> m_apps = new LinkedHashMap<String, App>();
	private final Map<Long, String[]> m_users = new LinkedHashMap<Long, String[]>();
	private final Set<String> m_friendships = new HashSet<String>();
	private final Map<String, Session> m_sessions = new HashMap<String, Session>();
	private final List<Sent> m_notifications = new ArrayList<Sent>();
	private final List<Sent> m_stories = new ArrayList<Sent>();
	private final Map<Long, Sent> m_profiles = new HashMap<Long, Sent>();
	private final SecureRandom m_random = new SecureRandom();

	public synchronized void addApp(App app) {
		m_apps.put(app.name, app);
	}

	public synchronized App getApp(String name) {
		return m_apps.get(name);
	}

	public synchronized App getAppByKey(String apiKey) {
		for (App app : m_apps.values()) {
			if (app.apiKey.equals(apiKey)) {
				return app;
			}
		}
		return null;
	}

	public synchronized void addUser(long uid, String firstName, String lastName) {
		m_users.put(uid, new String[] { firstName, lastName });
	}

	public synchronized boolean hasUser(long uid) {
		return m_users.containsKey(uid);
	}

	/** First and last name, or the id for someone the platform doesn't know. */
	public synchronized String getName(long uid) {
		String[] names = m_users.get(uid);
		return names != null ? names[0] + " " + names[1] : Long.toString(uid);
	}

	public synchronized void addFriends(long uid1, long uid2) {
		m_friendships.add(uid1 + ":" + uid2);
		m_friendships.add(uid2 + ":" + uid1);
	}

	public synchronized boolean areFriends(long uid1, long uid2) {
		return m_friendships.contains(uid1 + ":" + uid2);
	}

	/** The user's session key for the application, or null when she hasn't added it. */
	public synchronized String getSessionKey(long uid, App app) {
		for (Map.Entry<String, Session> session : m_sessions.entrySet()) {
			if (session.getValue().uid == uid && session.getValue().app == app) {
				return session.getKey();
			}
		}
		return null;
	}

	/** The user adds the application: she gets a session key for it. */
	public synchronized String add(long uid, App app) {
		String key = getSessionKey(uid, app);
		if (key == null) {
			key = Long.toHexString(m_random.nextLong() & Long.MAX_VALUE) + "-" + uid;
			m_sessions.put(key, new Session(uid, app));
		}
		return key;
	}

	/**
	 * The fb_sig_ parameters (unprefixed, unsigned) of a canvas request by the user: who she is
	 * and her session key once she has added the application.
	 */
	public synchronized Map<String, String> canvasParams(long uid, App app, String requestMethod) {
		// The real platform also sends fb_sig_time and fb_sig_api_key with every canvas request;
		// this stub puts in neither, so only these keys reach the caller's signing.
		Map<String, String> fbSig = new HashMap<String, String>();
		fbSig.put("in_canvas", "1");
		fbSig.put("request_method", requestMethod);
		String sessionKey = getSessionKey(uid, app);
		fbSig.put("added", sessionKey != null ? "1" : "0");
		if (sessionKey != null) {
			fbSig.put("user", Long.toString(uid));
			fbSig.put("session_key", sessionKey);
			fbSig.put("expires", "0");
		}
		return fbSig;
	}

	/** The fb_sig_ parameters (unprefixed, unsigned) of the callback telling that the user removed the application. */
	public Map<String, String> uninstallParams(long uid) {
		Map<String, String> fbSig = new HashMap<String, String>();
		fbSig.put("uninstall", "1");
		fbSig.put("user", Long.toString(uid));
		fbSig.put("added", "0");
		return fbSig;
	}

	/** The user removes the application: her session key stops working. */
	public synchronized boolean remove(long uid, App app) {
		return m_sessions.remove(getSessionKey(uid, app)) != null;
	}

	public synchronized List<Sent> getNotifications() {
		return new ArrayList<Sent>(m_notifications);
	}

	public synchronized List<Sent> getStories() {
		return new ArrayList<Sent>(m_stories);
	}

	public synchronized Sent getProfile(long uid) {
		return m_profiles.get(uid);
	}

	/** Plain text listing of users, friendships and added applications. */
	public synchronized String describe() {
		StringBuilder text = new StringBuilder();
		for (Map.Entry<Long, String[]> user : m_users.entrySet()) {
			text.append("user ").append(user.getKey()).append(' ').append(user.getValue()[0]).append(' ').append(user.getValue()[1]).append('\n');
		}
		for (String friendship : m_friendships) {
			text.append("friends ").append(friendship).append('\n');
		}
		for (Session session : m_sessions.values()) {
			text.append("added ").append(session.uid).append(' ').append(session.app.name).append('\n');
		}
		return text.toString();
	}

	/**
	 * Answers one REST call (the POSTed form parameters) with the XML body of the response.
	 */
	public synchronized String call(Map<String, String> params) {
		String method = params.containsKey("method") ? params.get("method").replaceFirst("^facebook\\.", "") : "";
		App app = getAppByKey(params.get("api_key"));
		if (app == null) {
			return error(101, "Invalid API key", params);
		}
		Map<String, String> signed = new HashMap<String, String>(params);
		signed.remove("sig");
		// Only the signature, API key and session key are checked here; the real REST API also
		// requires the v and call_id parameters, which this stub accepts missing or repeated.
		if (!CanvasClient.signature(signed, app.secret).equals(params.get("sig"))) {
			return error(104, "Incorrect signature", params);
		}
		Session session = m_sessions.get(params.get("session_key"));
		if (session == null || session.app != app) {
			return error(102, "Session key invalid or no longer valid", params);
		}
		StringBuilder body = new StringBuilder();
		boolean list = false;
		if (method.equals("users.getInfo")) {
			list = true;
			// Only first_name, last_name and name are answered; the real users.getInfo also
			// returns fields such as pic, while this stub silently drops any other requested
			// field.
			List<String> fields = split(params.get("fields"));
			for (Long uid : ids(params.get("uids"))) {
				String[] names = m_users.get(uid);
				if (names != null) {
					body.append("<user><uid>").append(uid).append("</uid>");
					if (fields.contains("first_name")) {
						body.append(element("first_name", names[0]));
					}
					if (fields.contains("last_name")) {
						body.append(element("last_name", names[1]));
					}
					if (fields.contains("name")) {
						body.append(element("name", names[0] + " " + names[1]));
					}
					body.append("</user>");
				}
			}
		} else if (method.equals("friends.areFriends")) {
			list = true;
			List<Long> uids1 = ids(params.get("uids1"));
			List<Long> uids2 = ids(params.get("uids2"));
			if (uids1.size() != uids2.size()) {
				return error(100, "Invalid parameter", params);
			}
			for (int i = 0; i < uids1.size(); i++) {
				body.append("<friend_info><uid1>").append(uids1.get(i)).append("</uid1><uid2>").append(uids2.get(i))
					.append("</uid2><are_friends>").append(areFriends(uids1.get(i), uids2.get(i)) ? 1 : 0).append("</are_friends></friend_info>");
			}
		} else if (method.equals("notifications.send")) {
			List<Long> to = new ArrayList<Long>();
			for (Long uid : ids(params.get("to_ids"))) {
				if (m_users.containsKey(uid)) {
					to.add(uid);
				}
			}
			m_notifications.add(new Sent(app.name, session.uid, to, fields(params, "notification", "type")));
			body.append(join(to));
		} else if (method.equals("feed.publishTemplatizedAction")) {
			// The templates are stored without any check, whereas the real method rejects a
			// title_template that lacks the {actor} token.
			m_stories.add(new Sent(app.name, session.uid, ids(params.get("target_ids")),
				fields(params, "title_template", "title_data", "body_template", "body_data", "body_general")));
			body.append(1);
		} else if (method.equals("profile.setFBML")) {
			long uid = params.containsKey("uid") ? Long.parseLong(params.get("uid")) : session.uid;
			m_profiles.put(uid, new Sent(app.name, session.uid, null, fields(params, "profile", "profile_main", "profile_action", "mobile_profile")));
			body.append(1);
		} else {
			return error(3, "Unknown method", params);
		}
		String root = method.replace('.', '_') + "_response";
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><" + root + " xmlns=\"" + NS + "\"" + (list ? " list=\"true\"" : "") + ">"
			+ body + "</" + root + ">";
	}

	private static String error(int code, String message, Map<String, String> params) {
		StringBuilder args = new StringBuilder();
		for (Map.Entry<String, String> param : params.entrySet()) {
			args.append("<arg>").append(element("key", param.getKey())).append(element("value", param.getValue())).append("</arg>");
		}
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><error_response xmlns=\"" + NS + "\"><error_code>" + code
			+ "</error_code>" + element("error_msg", message) + "<request_args list=\"true\">" + args + "</request_args></error_response>";
	}

	private static Map<String, String> fields(Map<String, String> params, String... names) {
		Map<String, String> fields = new LinkedHashMap<String, String>();
		for (String name : names) {
			if (params.containsKey(name)) {
				fields.put(name, params.get(name));
			}
		}
		return fields;
	}

	private static List<String> split(String csv) {
		List<String> values = new ArrayList<String>();
		if (csv != null) {
			for (String value : csv.split(",")) {
				if (value.trim().length() > 0) {
					values.add(value.trim());
				}
			}
		}
		return values;
	}

	private static List<Long> ids(String csv) {
		List<Long> ids = new ArrayList<Long>();
		for (String value : split(csv)) {
			try {
				ids.add(Long.valueOf(value));
			} catch (NumberFormatException e) {
				// not a user id: no such user
			}
		}
		return ids;
	}

	private static String join(List<Long> ids) {
		StringBuilder csv = new StringBuilder();
		for (Long id : ids) {
			csv.append(csv.length() > 0 ? "," : "").append(id);
		}
		return csv.toString();
	}

	static String element(String name, String value) {
		return "<" + name + ">" + escape(value) + "</" + name + ">";
	}

	static String escape(String text) {
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
