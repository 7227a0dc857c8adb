/*
 * Extends the shared game page with Facebook details. After the parent builds its model, it adds a
 * player map and an opponent map, each holding an id, a display nickname and the presence status.
 * It also adds the Facebook system and domain, and drops two parent entries this view does not
 * use.
 */
package net.dalrovia.game.millebornes.web.controller.facebook;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.dalrovia.game.millebornes.web.GameWrapper;
import net.dalrovia.game.millebornes.web.controller.GameController;
import net.dalrovia.game.millebornes.web.domain.User;
import net.dalrovia.game.millebornes.web.service.facebook.FacebookService;
import net.dalrovia.game.millebornes.web.service.facebook.FacebookServiceImpl;

import org.apache.log4j.Logger;
import org.springframework.web.servlet.ModelAndView;

public class FacebookGameController extends GameController {

	private static final Logger log = Logger
			.getLogger(FacebookGameController.class);
	protected FacebookService m_facebookService;

	public void setFacebookService(FacebookService facebookService) {
		this.m_facebookService = facebookService;
	}

	@Override
	protected ModelAndView getModelAndView(HttpServletRequest request,
			HttpServletResponse response, User user, GameController.GameSize size,
			GameWrapper gameWrapper, User opponent) throws IOException {
		ModelAndView modelAndView = super.getModelAndView(request, response,
				user, size, gameWrapper, opponent);
		// These defaults stay when no Facebook data is found; for example, a player without
		// session info is shown as unknown.
		String playerNick = "unknown";
		String opponentNick = "opponent";
		FacebookServiceImpl.SessionInfo userSessionInfo = m_facebookService
				.getSessionInfo(user);

		if (userSessionInfo != null) {
			playerNick = userSessionInfo.getFirstName();
		}

		// A null AI class means a human opponent, whose first name is fetched from Facebook. An AI
		// opponent is shown by its own nickname instead.
		if (opponent.getAiClass() == null) {
			FacebookServiceImpl.SessionInfo opponentSessionInfo = m_facebookService
					.getUserData(opponent, request, response);
			if (opponentSessionInfo != null) {
				opponentNick = opponentSessionInfo.getFirstName();
			}
		} else {
			opponentNick = opponent.getNickName();
		}

		// Both sides use the same nested shape: a user map with id and nickName, next to a status
		// entry.
		Map<String, Object> playerInfo = new HashMap<String, Object>();
		Map<String, Object> playerInfoUser = new HashMap<String, Object>();
		playerInfoUser.put("id", user.getId());
		playerInfoUser.put("nickName", playerNick);
		playerInfo.put("user", playerInfoUser);
		// m_userPresenceService is inherited from GameController.
		playerInfo.put("status", m_userPresenceService
				.getStatus(user));

		Map<String, Object> opponentInfo = new HashMap<String, Object>();
		Map<String, Object> opponentInfoUser = new HashMap<String, Object>();
		opponentInfoUser.put("id", opponent.getId());
		opponentInfoUser.put("nickName", opponentNick);
		opponentInfo.put("user", opponentInfoUser);
		opponentInfo.put("status", m_userPresenceService
				.getStatus(opponent));

		modelAndView.addObject("player", playerInfo);
		modelAndView.addObject("opponent", opponentInfo);
		modelAndView.addObject("system", m_facebookService.getSystem());
		modelAndView.addObject("domain", m_facebookService.getDomain());

		// Remove stuff we don't need from the parent.
		modelAndView.getModelMap().remove("sizes");
		modelAndView.getModelMap().remove("leave_view");

		return modelAndView;
	}
}
