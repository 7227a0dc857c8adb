/*
 * Serves the signed-in player's lobby. home builds the "home" view with the user, their games, the
 * friends' presence and an admin flag; update sends the same live data as one flat JSON object for
 * polling. Both first look up the user from the session through the presence service and record a
 * heartbeat: ACTIVE for a full page load, AWAY for a poll. getFriendsInfo is shared by both and
 * pairs each friend with the status the presence service reports for this viewer.
 */
package net.dalrovia.game.millebornes.web.controller;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.dalrovia.game.millebornes.web.GameManager;
import net.dalrovia.game.millebornes.web.controller.dto.DeleteGame;
import net.dalrovia.game.millebornes.web.controller.dto.UserInfo;
import net.dalrovia.game.millebornes.web.domain.PersistedGame;
import net.dalrovia.game.millebornes.web.domain.User;
import net.dalrovia.game.millebornes.web.service.UserPresenceService;
import net.dalrovia.game.millebornes.web.service.UserService;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.multiaction.MultiActionController;

public class HomeController extends MultiActionController {
	
	private static final Logger log = Logger.getLogger(HomeController.class);
	
	private GameManager m_gameManager;
	
	private UserService m_userService;
	
	private UserPresenceService m_userPresenceService;
	
	public HomeController() {
		// A cache time of 0 makes Spring send headers that stop caching, so each page load or poll
		// gets fresh turn and presence data.
		setCacheSeconds(0);
	}
	
	public ModelAndView home(HttpServletRequest request, HttpServletResponse response) {
		// Model keys are user, games, friendInfo (null when the user has no friends), isAdmin and
		// deleteGame, an empty command object for the delete form.
		ModelAndView modelAndView = new ModelAndView("home");
		// Grab User
		User user = m_userPresenceService.getLoggedInUser(request.getSession());
		// Update heartbeat to 'active'
		m_userPresenceService.heartBeat(request.getSession(), UserPresenceService.OnlineStatus.ACTIVE);
		// Add the user;
		modelAndView.addObject("user", user);
		// Add games
		modelAndView.addObject("games", m_gameManager.getGames(user));
		// Add online status for friends
		modelAndView.addObject("friendInfo", getFriendsInfo(user));
		// Check if admin
		modelAndView.addObject("isAdmin", m_userService.isAdmin(user));
		// Add command
		modelAndView.addObject("deleteGame", new DeleteGame());
		return modelAndView;
	}
	
	/**
	 * Writes JSON straight to the response and returns nothing. Keys are flat: "<friendId>_status"
	 * and, per game, "<gameId>_turn", "_games", "_score" and "_live".
	 */
	public void update(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// Grab User
		User user = m_userPresenceService.getLoggedInUser(request.getSession());
		// Update heartbeat to 'away'
		m_userPresenceService.heartBeat(request.getSession(), UserPresenceService.OnlineStatus.AWAY);
		// Add online status for friends
		Set<UserInfo> friendsInfo = getFriendsInfo(user);
		// Add games
		Collection<PersistedGame> gamesInfo = m_gameManager.getGames(user);
		// Set JSON properties
		JSONObject update = new JSONObject();
		try {
			// Add online status for friends
			if (friendsInfo != null) {
				// A null set means the user has no friends, so no status keys are written.
				for (UserInfo userInfo : friendsInfo) {
					update.put(userInfo.getUser().getId() + "_status", userInfo.getStatus());
				}
			}
			// Add games
			if (gamesInfo != null) {
				for (PersistedGame gameInfo : gamesInfo) {
					// When another player is on turn the text is their nickname plus "'s"; when no
					// current player is set, or it is this user, the text is "Yours!".
					if (gameInfo.getCurrentPlayer() != null && user.getId() != gameInfo.getCurrentPlayer().getId()) {
						update.put(gameInfo.getId() + "_turn", gameInfo.getCurrentPlayer().getNickName() + "'s");
					} else {
						update.put(gameInfo.getId() + "_turn", "Yours!");
					}
					// Set to user's number first, opponent second
					String games = (gameInfo.getPlayer1().getId() == user.getId()) ? gameInfo.getPlayer1Games() + ":" + gameInfo.getPlayer2Games() : gameInfo.getPlayer2Games() + ":" + gameInfo.getPlayer1Games();
					update.put(gameInfo.getId() + "_games", games);
					// Set to user's score first, opponent second
					String score = (gameInfo.getPlayer1().getId() == user.getId()) ? gameInfo.getPlayer1Score() + ":" + gameInfo.getPlayer2Score() : gameInfo.getPlayer2Score() + ":" + gameInfo.getPlayer1Score();
					update.put(gameInfo.getId() + "_score", score);
					update.put(gameInfo.getId() + "_live", gameInfo.isLive());
				}
			}
			// Write to response
			response.setContentType("application/json");
			// The content type is set before the writer is obtained, so the JSON goes out as
			// application/json.
			update.write(response.getWriter());
		} catch (JSONException e) {
			// Shouldn't happen.
			log.error("Unable to construct update response", e);
		}
	}
	
	/**
	 * Returns online status for friends, or null if the user has none.
	 */
	private Set<UserInfo> getFriendsInfo(User user) {
		// Add online status for friends
		Set<User> friends = user.getFriends();
		// Returns null rather than an empty set when there are no friends; both callers handle
		// null.
		if (friends != null && ! friends.isEmpty()) {
			HashSet<UserInfo> userInfo = new HashSet<UserInfo>();
			for (User friend : friends) {
				// The status is asked for with both viewer and friend, so the same friend can show
				// differently to different viewers.
				userInfo.add(new UserInfo(friend, m_userPresenceService.getStatus(user, friend)));
			}
			return userInfo;
		} else {
			return null;
		}
	}

	@Required
	public final void setUserPresenceService(UserPresenceService userPresenceService) {
		m_userPresenceService = userPresenceService;
	}
	
	public final void setUserService(UserService userService) {
		m_userService = userService;
	}
	
	public void setGameManager(GameManager gameManager) {
		m_gameManager = gameManager;
	}

}
