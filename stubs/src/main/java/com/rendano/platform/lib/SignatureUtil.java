/*
 * Stand-in for the Bebo client library com.rendano.platform.lib, which can't be had: only the
 * members BeboServiceImpl calls, plus the signature both the client and the platform stand-in
 * compute. A canvas request is signed with fb_sig_* parameters: fb_sig is the MD5 (hex) of the
 * "name=value" pairs of the other fb_sig_* parameters, prefix stripped and sorted by name,
 * followed by the application secret. API calls are signed the same way over all their
 * parameters but sig.
 */
package com.rendano.platform.lib;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.rendano.platform.lib.api.BeboMethod;

public class SignatureUtil {
	private static final String PREFIX = "fb_sig_";

	/**
	 * @param params parameters to sign (without the signature itself)
	 * @param secret application secret
	 * @return MD5 hex of the sorted "name=value" pairs followed by the secret
	 */
	public static String generateSignature(Map<String, String> params, String secret) {
		StringBuilder buffer = new StringBuilder();
		for (Map.Entry<String, String> param : new TreeMap<String, String>(params).entrySet()) {
			buffer.append(param.getKey()).append('=').append(param.getValue());
		}
		buffer.append(secret);
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(buffer.toString().getBytes("UTF-8"))) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException("MD5 unavailable", e);
		}
	}

	/** @return true when the request's fb_sig matches its fb_sig_* parameters; never throws */
	public static boolean isValid(HttpServletRequest request, String secret) {
		try {
			String sig = request.getParameter("fb_sig");
			if (sig == null || secret == null) {
				return false;
			}
			Map<String, String> signed = new TreeMap<String, String>();
			for (Enumeration<String> names = request.getParameterNames(); names.hasMoreElements();) {
				String name = names.nextElement();
				if (name.startsWith(PREFIX)) {
					signed.put(name.substring(PREFIX.length()), request.getParameter(name));
				}
			}
			return sig.equalsIgnoreCase(generateSignature(signed, secret));
		} catch (RuntimeException e) {
			return false;
		}
	}

	/** @return true when the request is validly signed and names a user or a session */
	public static boolean isLoggedIn(HttpServletRequest request, String secret) {
		return isValid(request, secret)
			&& (request.getParameter(PREFIX + "user") != null || request.getParameter(PREFIX + "session_key") != null);
	}

	/** Sends the browser to the platform's page that adds the application, then to next. */
	public static void requireAdd(HttpServletRequest request, HttpServletResponse response, BeboMethod.Configuration config, String next) throws IOException {
		URL add = new URL(new URL(BeboMethod.getServerUrl()), "/c/apps/add?ApiKey=" + URLEncoder.encode(config.getApiKey(), "UTF-8")
			+ (next == null ? "" : "&next=" + URLEncoder.encode(next, "UTF-8")));
		response.sendRedirect(add.toString());
	}

	/** @return the parameters as an application/x-www-form-urlencoded string */
	public static String formEncode(Map<String, String> params) {
		StringBuilder form = new StringBuilder();
		try {
			for (Map.Entry<String, String> param : params.entrySet()) {
				form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(param.getKey(), "UTF-8"))
					.append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return form.toString();
	}
}
