package net.dalrovia.game.millebornes.web.controller;

import java.io.IOException;
import java.util.Collection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.dalrovia.game.millebornes.web.domain.User;
import net.dalrovia.game.millebornes.web.service.UserPresenceService;
import net.dalrovia.game.millebornes.web.service.UserService;

import org.apache.log4j.Logger;
import org.springframework.web.servlet.mvc.multiaction.MultiActionController;
import org.springframework.web.util.HtmlUtils;

/**
 * Controller class to provide auto-completion data 
 */
public class CompletionsController extends MultiActionController {
	
	/** Logger */
	private static final Logger log = Logger.getLogger(CompletionsController.class);

	/** User service */
	private UserService m_userService;
	
	/** User presence service */
	private UserPresenceService m_userPresenceService;
	
	/**
	 * Constructor - disable caching
	 */
	public CompletionsController() {
		setCacheSeconds(0);
	}
	
	/**
	 * Display list of players starting with characters passed in 
	 * parameter opponent
	 * 
	 * @param request the servlet request
	 * @param response the servlet response
	 * @throws IOException if write fails
	 */
	public void opponents(
			HttpServletRequest request,
			HttpServletResponse response
		) throws IOException {
		User user = m_userPresenceService.getLoggedInUser(request.getSession());
		String nameStart = request.getParameter("opponent");
		Collection<User> matches = m_userService.getUsersLike(user, nameStart);
		if (!matches.isEmpty()) {
			StringBuffer r = new StringBuffer("<ul>");
			for (User opponent : matches) {
				r.append("<li>");
				String nickName = opponent.getNickName();
				r.append(nickName != null ? HtmlUtils.htmlEscape(nickName) : nickName);
				r.append("</li>");
			}
			r.append("</ul>");
			response.getWriter().write(r.toString());
		}
	}
	
	/**
	 * Set user service
	 * 
	 * @param userService
	 */
	public void setUserService(UserService userService) {
		m_userService = userService;
	}
	
	/**
	 * Set user presence service 
	 * 
	 * @param userPresenceService
	 */
	public void setUserPresenceService(UserPresenceService userPresenceService) {
		m_userPresenceService = userPresenceService;
	}
}
