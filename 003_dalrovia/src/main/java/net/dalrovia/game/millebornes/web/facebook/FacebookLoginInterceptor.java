package net.dalrovia.game.millebornes.web.facebook;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.dalrovia.game.millebornes.web.AuthenticationInterceptor;
import net.dalrovia.game.millebornes.web.domain.DelegatedAuthenticator;
import net.dalrovia.game.millebornes.web.domain.User;
import net.dalrovia.game.millebornes.web.service.UserService;
import net.dalrovia.game.millebornes.web.service.facebook.FacebookService;

import org.apache.log4j.Logger;
import org.springframework.web.bind.ServletRequestUtils;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.ModelAndViewDefiningException;

/**
 * Interceptor to ensure that access is only by FB logged-on
 * users with an account on this system.
 */
public class FacebookLoginInterceptor extends AuthenticationInterceptor {
	private static final boolean DEFAULT_ADD_MODE = true;
	private static final Logger log = Logger.getLogger(FacebookLoginInterceptor.class);

	private UserService m_userService;
	private FacebookService m_facebookService;
	private boolean m_forceAdd = DEFAULT_ADD_MODE;
	/* (non-Javadoc)
	 * @see net.dalrovia.game.millebornes.web.AuthenticationInterceptor#preHandle(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, java.lang.Object)
	 */
	public boolean preHandle(HttpServletRequest request,
			HttpServletResponse response, Object handler) throws Exception {
		log.debug("URI "+request.getRequestURI()+" sId:"+request.getSession().getId());
		boolean add = ServletRequestUtils.getBooleanParameter(request, "add", false);
		if (!m_facebookService.isLoggedIn(request, response) && !m_forceAdd && !add)
		{
			log.info("Not logged in");
			throw new ModelAndViewDefiningException(new ModelAndView("fb/redirect", "url", "/"+m_facebookService.getAppName()+"/not_added.htm"));
		}
		
		Long fbId = m_facebookService.getUserId(request, response);
		// If there is no actual id, then redirect to add the app
		if (fbId == null)
		{
			if (!m_forceAdd && !add)
			{
				log.info("Not added");
				throw new ModelAndViewDefiningException(new ModelAndView("fb/redirect", "url", "/"+m_facebookService.getAppName()+"/not_added.htm"));
			}
			log.warn("No user on Facebook request! Going to add.");
			m_facebookService.redirectToAdd(request, response);
			return false;
		}
		
		/*
		 * Now we have a facebook id. Get the corresponding user object,
		 * if one exists.
		 */
		User fbUser = m_facebookService.getUser(fbId, false);
		
		if (FacebookRequestTool.isFacebookSession(request) && m_userPresenceService.isLoggedInAs(request.getSession(), fbUser))
		{
			// If the request is a Fb Session request, and we're already logged on
			// (and registered?), we can go ahead.
			try {
				if (m_userPresenceService.isLoggedIn(request.getSession()))
					return true;
			} catch (RuntimeException e) {
				log.error("Unable to check if online", e);
			}
			log.warn(String.format("Login failed in request to %s referrer %s for %s",
					request.getRequestURI(), request.getHeader("referer"),m_facebookService.describe(fbId)));
			throw new ModelAndViewDefiningException(new ModelAndView("redirect:/fb/login_failed.htm"));
		}
		
		if (fbUser != null)
		{
			// Corresponding user exists and we are not already logged in. If 
			// there is a user logged in already, we have a session clash.
			User loggedInUser = m_userPresenceService.getLoggedInUser(request.getSession());
			if (m_userPresenceService.isLoggedIn(request.getSession()))
			{
				if (!fbUser.equals(loggedInUser))
				{
					log.warn(String.format("User %s ID:%d attempting to use session, but already logged in as %s ID:%d",
							fbUser, fbUser.getId(),loggedInUser, loggedInUser.getId()));
				throw new ModelAndViewDefiningException(new ModelAndView("redirect:/fb/session_clash.htm"));
				}
			}
			else
			{
				// Just register the session info so we can use it in subsequent calls
				m_facebookService.registerSessionInfo(fbUser, request, response, true);
				log.info(String.format("Logging in %s",m_facebookService.describe(fbId)));
				m_userPresenceService.login(request.getSession(), fbUser);
			}
			return true;
		}
		
		// Corresponding facebook user does not exist. 
		
		// If native user is already logged in, then we must either
		// associate the FB User with it
		if (m_userPresenceService.isLoggedIn(request.getSession()))
		{
			User user = m_userPresenceService.getLoggedInUser(request.getSession());
			if (!m_userPresenceService.isAnonymous(user))
			{
				DelegatedAuthenticator authenticator = (DelegatedAuthenticator)user.getAuthenticator(m_facebookService.getSystem());
				if (authenticator != null)
				{
				// Or inform the user that they already have an FB account
				// attached.
				log.warn(String.format("Logged in user %s ID:%d is already associated with a different FB user %s",
						user, user.getId(),authenticator.getForeignId()));
				throw new ModelAndViewDefiningException(new ModelAndView("redirect:/fb/session_clash.htm"));
				}
				log.info(String.format("Associated native user %s with FB user %s", user.getNickName(), m_facebookService.describe(fbId)));
				user.addAuthenticator(new DelegatedAuthenticator(user,m_facebookService.getSystem(),fbId.toString()));
				m_userService.save(user);
				return true;
			}
			log.info("Anonymous session being invalidated to make way for real user");
			m_userPresenceService.logout(request.getSession());
		}
		
		User newFbUser = m_facebookService.getUser(fbId, true);
		m_facebookService.registerSessionInfo(newFbUser, request, response, true);
		log.info(String.format("Created new FB user %s", m_facebookService.describe(fbId)));
		m_userPresenceService.login(request.getSession(), newFbUser);
		return true;
	}

	public void setUserService(UserService userService) {
		m_userService = userService;
	}
	
	public void setFacebookService(FacebookService facebookService) {
		this.m_facebookService = facebookService;
	}
	
	/**
	 * When set, this interceptor will force the requested URI to be
	 * a 'Add Facebook' URI - not adding Facebook will result in
	 * the user being redirected to a 'not added' page. 
	 * @param forceAdd
	 */
	public void setForceAdd(boolean forceAdd)
	{
		m_forceAdd = forceAdd;
	}
}
