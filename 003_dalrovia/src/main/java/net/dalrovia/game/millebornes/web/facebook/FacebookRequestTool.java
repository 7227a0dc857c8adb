/*
 * Treats a request as a Facebook session whenever the fb_sig_session_key parameter is present,
 * even if it is empty.
 */
package net.dalrovia.game.millebornes.web.facebook;

import javax.servlet.http.HttpServletRequest;

public class FacebookRequestTool implements FacebookConstants {

	public static boolean isFacebookSession(HttpServletRequest request)
	{
		String sessionKey = request.getParameter(FB_SESSION_KEY);
		return sessionKey != null;
	}
}
