/*
 * Stand-in (part of the stand-in Facebook platform, not the real one, which can't be had): the
 * canvas side of the platform. It requests a page of an application's canvas callback URL the way
 * the platform did: a POST carrying the caller's own parameters plus the signed fb_sig_*
 * parameters (fb_sig = md5 of the sorted "name=value" pairs, without the fb_sig_ prefix, followed
 * by the application secret). It works for any application that reads that naming, given its API
 * key, secret and callback URL.
 */
package net.dalrovia.stubs.facebook;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class CanvasClient {

	/** What the application answered. */
	public static class Response {
		public int status;
		public String location;
		public String contentType;
		public byte[] body;

		public String text() {
			try {
				return new String(body, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	private final String m_apiKey;
	private final String m_secret;
	private final String m_callbackUrl;

	/**
	 * @param callbackUrl the application's canvas callback URL, ending with "/"; pages are
	 * requested relative to it
	 */
	public CanvasClient(String apiKey, String secret, String callbackUrl) {
		m_apiKey = apiKey;
		m_secret = secret;
		m_callbackUrl = callbackUrl;
	}

	public String getCallbackUrl() {
		return m_callbackUrl;
	}

	/**
	 * POST to callbackUrl + path (path may carry a query string).
	 * @param params the caller's own parameters, name/value pairs; any fb_sig parameters among
	 * them are dropped
	 * @param fbSig the platform parameters without their fb_sig_ prefix (e.g. user, session_key,
	 * added); time and api_key are added when absent, then all are signed
	 */
	public Response post(String path, List<String[]> params, Map<String, String> fbSig) throws IOException {
		return postTo(path.startsWith("http") ? path : m_callbackUrl + path, params, fbSig);
	}

	public Response postTo(String url, List<String[]> params, Map<String, String> fbSig) throws IOException {
		List<String[]> all = new ArrayList<String[]>();
		for (String[] param : params) {
			if (!param[0].startsWith("fb_sig")) {
				all.add(param);
			}
		}
		all.addAll(sign(fbSig));
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setInstanceFollowRedirects(false);
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		OutputStream out = connection.getOutputStream();
		out.write(encode(all).getBytes("UTF-8"));
		out.close();
		Response response = new Response();
		response.status = connection.getResponseCode();
		response.location = connection.getHeaderField("Location");
		response.contentType = connection.getContentType();
		InputStream in = response.status < 400 ? connection.getInputStream() : connection.getErrorStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; ) {
				body.write(buffer, 0, n);
			}
			in.close();
		}
		response.body = body.toByteArray();
		return response;
	}

	/** The fb_sig_* parameters and fb_sig for the given unprefixed values. */
	public List<String[]> sign(Map<String, String> fbSig) {
		Map<String, String> values = new TreeMap<String, String>(fbSig);
		if (!values.containsKey("time")) {
			values.put("time", Long.toString(System.currentTimeMillis() / 1000));
		}
		if (!values.containsKey("api_key")) {
			values.put("api_key", m_apiKey);
		}
		List<String[]> signed = new ArrayList<String[]>();
		for (Map.Entry<String, String> value : values.entrySet()) {
			signed.add(new String[] { "fb_sig_" + value.getKey(), value.getValue() });
		}
		signed.add(new String[] { "fb_sig", signature(values, m_secret) });
		return signed;
	}

	/** md5 hex of the "name=value" pairs sorted by name, followed by the secret. */
	public static String signature(Map<String, String> params, String secret) {
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, String> param : new TreeMap<String, String>(params).entrySet()) {
			text.append(param.getKey()).append('=').append(param.getValue());
		}
		text.append(secret);
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.toString().getBytes("UTF-8"))) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String encode(List<String[]> params) throws UnsupportedEncodingException {
		StringBuilder form = new StringBuilder();
		for (String[] param : params) {
			if (form.length() > 0) {
				form.append('&');
			}
			form.append(URLEncoder.encode(param[0], "UTF-8")).append('=').append(URLEncoder.encode(param[1], "UTF-8"));
		}
		return form.toString();
	}
}
