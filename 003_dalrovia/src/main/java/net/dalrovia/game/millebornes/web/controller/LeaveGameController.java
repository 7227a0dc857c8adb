/*
 * Handles a client's request to leave a game. The leave goes ahead only when client "cid" is
 * connected and the "id" parameter parses and matches the game the helper holds for that client;
 * every other case is only logged as a warning. In every case the response gets a JSON content
 * type and no-cache headers, with an empty body and no view.
 */
package net.dalrovia.game.millebornes.web.controller;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.dalrovia.game.millebornes.web.GameHelper;
import net.dalrovia.game.millebornes.web.domain.User;
import net.dalrovia.game.millebornes.web.service.UserPresenceService;

import org.apache.log4j.Logger;
import org.springframework.web.bind.ServletRequestUtils;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.AbstractController;

public class LeaveGameController extends AbstractController {
	
	private static final Logger log = Logger.getLogger(LeaveGameController.class);

	private GameHelper m_gameHelper;
	
	private UserPresenceService m_userPresenceService;

	@Override
	protected ModelAndView handleRequestInternal(HttpServletRequest request, HttpServletResponse response) throws Exception {

		String clientId = ServletRequestUtils.getStringParameter(request, "cid", null);
		Long gameId = null;
		// A missing or non-numeric id makes parseLong throw NumberFormatException, which is caught
		// so gameId stays null.
		try {
			gameId = Long.parseLong(request.getParameter("id"));
		} catch (RuntimeException e) {
			// gameId stays null
		}
		// isConnected is checked first, so getGameId is only asked about connected clients.
		if (m_gameHelper.isConnected(clientId) && gameId != null) {
			long currentGameId = m_gameHelper.getGameId(clientId);
			// Example: id=42 while the client is in game 42 leaves it; id=41 only logs a warning.
			if (currentGameId == gameId.longValue()) {
				log.info("Leaving " + gameId);
				User user = m_userPresenceService.getLoggedInUser(request.getSession());
				m_gameHelper.leaveGame(clientId, user, gameId);
			} else {
				log.warn("Trying to leave a different game! (" + gameId + ")");
			}
		} else {
			log.warn("Not in a game!");
		}
		
		// The headers are set on every path; returning null means no view is rendered and the body
		// stays empty.
		response.setContentType("application/json");
		response.setHeader("Cache-Control", "no-cache");
		response.setHeader("Pragma", "no-cache");
		
		return null;
	}

	/**
	 * @param gameHelper the gameHelper to set
	 */
	public final void setGameHelper(GameHelper gameHelper) {
		m_gameHelper = gameHelper;
	}

	/**
	 * @param userPresenceService the userPresenceService to set
	 */
	public final void setUserPresenceService(UserPresenceService userPresenceService) {
		m_userPresenceService = userPresenceService;
	}

}
