/*
 * Shared string keys, mostly fb_sig request parameter names, used to recognise Facebook requests;
 * implementing classes can use them unqualified.
 */
package net.dalrovia.game.millebornes.web.facebook;

public interface FacebookConstants
{
	public static final String FB_SESSION_KEY = "fb_sig_session_key";	
	public static final String FB_IN_FRAME = "fb_sig_in_iframe";
	public static final String FB_SESSION_KEY_ATTR = "FB_SESSION";
	public static final String FB_USER = "fb_sig_user";
	
	public static final String FB_SIG = "fb_sig";
}
