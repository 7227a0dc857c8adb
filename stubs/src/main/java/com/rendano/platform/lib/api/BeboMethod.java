/*
 * Stand-in for the Bebo client library com.rendano.platform.lib, which can't be had: only the
 * members BeboServiceImpl calls. Each API method is a signed form POST to the platform's REST
 * server, answered in XML (<method_response> or <error_response>); every failure is an
 * ApiException. The platform's own host is gone, so calls go to the URL in the system property
 * bebo.api.url, by default the platform stand-in on this machine, never to the configured host.
 */
package com.rendano.platform.lib.api;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.rendano.platform.lib.ApiException;
import com.rendano.platform.lib.SignatureUtil;

public abstract class BeboMethod {
	/** Where the platform stand-in listens unless bebo.api.url says otherwise */
	public static final String LOCAL_SERVER_URL = "http://localhost:8481/restserver.php";

	/** Used by every method object */
	public static Configuration defaultConfig;

	public static class Configuration {
		private final String m_secret;
		private final String m_apiKey;

		/** The serverUrl given is the gone platform's: see getServerUrl */
		public Configuration(String secret, String apiKey, String serverUrl) {
			m_secret = secret;
			m_apiKey = apiKey;
		}

		public String getSecret() {
			return m_secret;
		}

		public String getApiKey() {
			return m_apiKey;
		}
	}

	private final String m_method;
	private final Map<String, String> m_params = new TreeMap<String, String>();

	protected BeboMethod(String method, String sessionKey) {
		m_method = method;
		param("session_key", sessionKey);
	}

	/** Adds a call parameter; null values are left out */
	protected void param(String name, Object value) {
		if (value != null) {
			m_params.put(name, value.toString());
		}
	}

	/** @return the REST server the calls go to */
	public static String getServerUrl() {
		return System.getProperty("bebo.api.url", LOCAL_SERVER_URL);
	}

	/** Signs and posts the call, then reads its answer */
	public void execute() throws ApiException {
		Configuration config = defaultConfig;
		try {
			Map<String, String> call = new TreeMap<String, String>(m_params);
			call.put("method", m_method);
			call.put("api_key", config.getApiKey());
			call.put("v", "1.0");
			call.put("call_id", Long.toString(System.nanoTime()));
			call.put("sig", SignatureUtil.generateSignature(call, config.getSecret()));
			HttpURLConnection connection = (HttpURLConnection) new URL(getServerUrl()).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(30000);
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = connection.getOutputStream();
			out.write(SignatureUtil.formEncode(call).getBytes("UTF-8"));
			out.close();
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new ApiException(connection.getResponseCode(), "HTTP status from " + getServerUrl());
			}
			Element response = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(connection.getInputStream()).getDocumentElement();
			if ("error_response".equals(response.getTagName())) {
				throw new ApiException(Integer.parseInt(text(response, "error_code")), text(response, "error_msg"));
			}
			read(response);
		} catch (ApiException e) {
			throw e;
		} catch (Exception e) {
			throw new ApiException(m_method + " failed: " + e, e);
		}
	}

	/** Reads the result out of the method's response element; nothing by default */
	protected void read(Element response) throws Exception {
	}

	/** @return the text of the first child element of that name, or null */
	protected static String text(Element parent, String name) {
		NodeList nodes = parent.getElementsByTagName(name);
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
	}

	/** @return the child elements of that name */
	protected static List<Element> children(Element parent, String name) {
		List<Element> children = new ArrayList<Element>();
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && name.equals(node.getNodeName())) {
				children.add((Element) node);
			}
		}
		return children;
	}
}
