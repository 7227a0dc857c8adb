package net.dalrovia.game.millebornes.web;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.dalrovia.game.millebornes.web.domain.User;
import net.dalrovia.game.millebornes.web.service.UserService;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.ModelAndViewDefiningException;

/**
 * An interceptor which selectively allows access to admin users.
 * 
 */
public class AdminInterceptor extends AuthenticationInterceptor {
	private UserService m_userService;

	/**
	 * Does the actual work of verifying user is admin
	 * 
	 * Throws a ModelAndViewDefiningException if not
	 *
	 * {@inheritDoc}
	 */
	@Override
	public boolean preHandle(HttpServletRequest request, 
			HttpServletResponse response, 
			Object handler) throws Exception {

		HttpSession session = request.getSession();

		try {
			if( m_userPresenceService.isLoggedIn(session) ) {
				User user = m_userPresenceService.getLoggedInUser(session);
				if( m_userService.isAdmin(user)) {
					return true;
				}
			}
		} catch(RuntimeException e) {
			// Print and go through to login page
			e.printStackTrace();
		}

		throw new ModelAndViewDefiningException(new ModelAndView("redirect:/login.htm"));
	}
	
	/**
	 * Set the user service.
	 */
	public final void setUserService(UserService userService) {
		m_userService = userService;
	}
}
