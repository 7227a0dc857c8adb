/*
 * Spring MVC interceptor that turns away a request when its Facebook status matches the configured
 * flag. A request counts as Facebook when it carries the session key parameter. When that status
 * equals fbRequest, the handler is skipped and the configured redirect view is shown instead.
 * Otherwise the request passes straight through.
 */
package net.dalrovia.game.millebornes.web.facebook;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.dalrovia.game.millebornes.web.AuthenticationInterceptor;

import org.apache.log4j.Logger;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.ModelAndViewDefiningException;

public class FacebookInterceptor extends AuthenticationInterceptor {

	private static final Logger log = Logger.getLogger(FacebookInterceptor.class);
	
	private boolean m_fbRequest;
	private String m_redirect;
	
	/* (non-Javadoc)
	 * @see net.dalrovia.game.millebornes.web.AuthenticationInterceptor#preHandle(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, java.lang.Object)
	 */
	public boolean preHandle(HttpServletRequest request,
			HttpServletResponse response, Object handler) throws Exception {

		boolean isFbRequest = FacebookRequestTool.isFacebookSession(request);
		log.debug("URI "+request.getRequestURI());
		// Equality means rejection: with fbRequest true, a request carrying fb_sig_session_key is
		// redirected; with false, only requests without it are redirected.
		if (isFbRequest == isFbRequest())
		{
			log.info("Request to "+request.getRequestURI()+" was found "+((isFbRequest)?"":"not ")+ "to be a FB request and rejected");
			// Throwing makes Spring render this redirect view instead of running the handler.
			throw new ModelAndViewDefiningException(new ModelAndView("redirect:"+getRedirect()));
		}
		return true;
	}

	/**
	 * Whether facebook (true) or native (false) requests are rejected
	 * @return
	 */
	public boolean isFbRequest() {
		return m_fbRequest;
	}

	public void setFbRequest(boolean fbRequest) {
		this.m_fbRequest = fbRequest;
	}

	/**
	 * @return the redirect
	 */
	public String getRedirect() {
		return m_redirect;
	}

	/**
	 * @param redirect the redirect to set
	 */
	public void setRedirect(String redirect) {
		m_redirect = redirect;
	}

}
