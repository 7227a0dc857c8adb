/*
 * Serves the admin pages. A GET to admin renders the "admin" view with live games, sessions, game
 * wrapper info and Facebook cache figures, adding all games and all users only when the allGames
 * or allUsers parameters are present. A POST to the same action closes a live game. update returns
 * user and game figures as JSON for polling, and userinfo shows one user's games and stats.
 * Collaborators are injected through setters. Sessions and the Facebook cache are read by casting
 * the injected services to UserPresenceServiceImpl and FacebookServiceImpl, so those
 * implementations are required.
 */
package net.dalrovia.game.millebornes.web.controller;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.dalrovia.game.millebornes.model.Game;
import net.dalrovia.game.millebornes.model.Player;
import net.dalrovia.game.millebornes.model.ai.PlayLogic;
import net.dalrovia.game.millebornes.web.GameManager;
import net.dalrovia.game.millebornes.web.GameWrapperImpl;
import net.dalrovia.game.millebornes.web.GameWrapperRegistrar;
import net.dalrovia.game.millebornes.web.controller.dto.UserInfo;
import net.dalrovia.game.millebornes.web.domain.GamePlayer;
import net.dalrovia.game.millebornes.web.domain.PersistedGame;
import net.dalrovia.game.millebornes.web.domain.User;
import net.dalrovia.game.millebornes.web.service.GameLockManager;
import net.dalrovia.game.millebornes.web.service.UserPresenceService;
import net.dalrovia.game.millebornes.web.service.UserPresenceServiceImpl;
import net.dalrovia.game.millebornes.web.service.UserService;
import net.dalrovia.game.millebornes.web.service.facebook.FacebookService;
import net.dalrovia.game.millebornes.web.service.facebook.FacebookServiceImpl;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.web.bind.ServletRequestBindingException;
import org.springframework.web.bind.ServletRequestUtils;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.multiaction.MultiActionController;

/**
 * Controller to support admin functions
 *
 */
public class AdminController extends MultiActionController {
	private static final Logger log = Logger.getLogger(AdminController.class);

	private UserService m_userService;
	private UserPresenceService m_userPresenceService;
	private GameManager m_gameManager;
	private GameWrapperRegistrar m_gameWrapperRegistrar;
	private GameLockManager m_gameLockManager;

	private FacebookService m_facebookService;


	public AdminController() {
		super();
		// Sends cache headers allowing the responses to be cached for 4 seconds.
		setCacheSeconds(4);
	}

	public final void setGameManager(GameManager gameManager) {
		m_gameManager = gameManager;
	}

	public void setFacebookService(FacebookService facebookService) {
		this.m_facebookService = facebookService;
	}

	public ModelAndView admin(HttpServletRequest request, HttpServletResponse response) throws Exception {

		// A POST is routed to doPost, which closes a game and redirects back to this page.
		if (request.getMethod().equals("POST")) {
			return doPost(request, response);
		}

		final ModelAndView modelAndView = new ModelAndView("admin");
		User user = m_userPresenceService.getLoggedInUser(request.getSession());
		// Marks the admin's own presence as active while the page is being viewed.
		m_userPresenceService.heartBeat(request.getSession(),
				UserPresenceService.OnlineStatus.ACTIVE);

		modelAndView.addObject("user", user);

		if (request.getParameter("allGames") != null) {
			modelAndView.addObject("games", m_gameManager.getGames());
		}

		modelAndView.addObject("liveGames", m_gameManager.getLiveGames());

		if (request.getParameter("allUsers") != null) {
			modelAndView.addObject("userInfo", getUserInfo(m_userService.findAll()));
		}

		modelAndView.addObject("sessions", getSessionInfo());

		modelAndView.addObject("wrappers", m_gameWrapperRegistrar.getInfo());
		
		// Facebook stuff
		modelAndView.addObject("facebookCache", ((FacebookServiceImpl)m_facebookService).getCache());
		modelAndView.addObject("facebookCacheMemory", ((FacebookServiceImpl)m_facebookService).getCache().calculateInMemorySize());

		return modelAndView;
	}

	private List<Map<String, Object>> getSessionInfo() {
		// Iterates over a copy of the presence service's session map, so sessions added or removed
		// by other requests while the list is built do not touch this loop.
		Map<String, HttpSession> sessions = new HashMap<String, HttpSession>(((UserPresenceServiceImpl)m_userPresenceService).getSessions());
		List<Map<String, Object>> info = new ArrayList<Map<String, Object>>();
		for (HttpSession s : sessions.values()) {
			Map<String, Object> sessionInfo = new HashMap<String, Object>();
			sessionInfo.put("id", s.getId());
			sessionInfo.put("created", new Date(s.getCreationTime()));
			sessionInfo.put("accessed", new Date(s.getLastAccessedTime()));
			// Milliseconds since the session was last accessed.
			sessionInfo.put("age", System.currentTimeMillis() - s.getLastAccessedTime());
			User user = m_userPresenceService.getLoggedInUser(s);
			sessionInfo.put("user", user);
			// Last-seen time comes from the presence service, separately from the servlet
			// session's own access time.
			sessionInfo.put("lastSeen", m_userPresenceService.getLastSeen(user));
			info.add(sessionInfo);
		}
		return info;
	}
	

	/**
	 * The id parameter is required. If it is not a number, getLongParameter throws
	 * ServletRequestBindingException; if it is missing, the user is looked up by a null id.
	 */
	public ModelAndView userinfo(
			HttpServletRequest request, HttpServletResponse response) throws ServletRequestBindingException {
		Long id = ServletRequestUtils.getLongParameter(request, "id");		
		User user = m_userService.getUser(id);
		Collection<PersistedGame> games = m_gameManager.getGames(user);
		final ModelAndView modelAndView = new ModelAndView("admin_userinfo");
		modelAndView.addObject("user", user);
		modelAndView.addObject("games", games);
		modelAndView.addObject("stats", m_gameManager.getGameStats(user));
		return modelAndView;
	}
	

	private ModelAndView doPost(HttpServletRequest request, HttpServletResponse response) {
		// A missing or non-numeric closeGame parameter yields -1, so the POST does nothing but
		// redirect.
		Long gameId = ServletRequestUtils.getLongParameter(request, "closeGame", -1);	
		if (gameId != -1) {
			log.info("Close game " + gameId);
			PersistedGame persistedGame = m_gameManager.getGame(gameId, false);
			if (persistedGame != null) {
				if (persistedGame.isLive()) {
					try {
						// The game lock is held while the players are walked and is released in
						// finally even if destroying a wrapper throws. An interrupted acquire is
						// only logged, and the game is left as it was.
						m_gameLockManager.acquire(persistedGame);
						try {
							Game game = persistedGame.getGame();

							// Remove any game wrappers, make sure they do not continue after this point
							for (Player player : game.getPlayers()) {
								PlayLogic playLogic = player.getPlayLogic();
								// leaveGame is called on every non-null play logic. Only wrappers
								// whose leaveGame returns false are destroyed, through the
								// registrar by their id.
								if (playLogic != null && !playLogic.leaveGame() && (playLogic instanceof GameWrapperImpl)) {
									GameWrapperImpl gameWrapper = (GameWrapperImpl)playLogic;
									m_gameWrapperRegistrar.destroyGameWrapper(gameWrapper.getId());
								}
							}
						} finally {
							m_gameLockManager.release(persistedGame);
						}
					} catch (InterruptedException e) {
						log.error(String.format("Unable to close game %d", gameId), e);
					}
				} else {
					log.info(String.format("Game %d is not live", gameId));
				}
			} else {
				log.info(String.format("Game %d not found on close", gameId));
			}
		}
		// Redirecting after the POST means a browser reload repeats the GET, not the close.
		return new ModelAndView("redirect:/admin.htm");
	}


	public void update(HttpServletRequest request, HttpServletResponse response) throws IOException {

		// Created on each call because SimpleDateFormat is not thread-safe and one controller
		// serves concurrent requests.
		final DateFormat DATE_FORMAT = new SimpleDateFormat("dd/MM/yy HH:mm z");

		Set<UserInfo> usersInfo = getUserInfo(m_userService.findAll());
		Collection<PersistedGame> gamesInfo = m_gameManager.getGames();

		JSONObject update = new JSONObject();

		// Keep user online
		m_userPresenceService.heartBeat(request.getSession(), UserPresenceService.OnlineStatus.AWAY);

		// Keys are an id plus a suffix. User 7 gets 7_status, 7_logincount and 7_lastlogin. Game
		// 12 gets 12_turn (the current player's nickname plus "'s", or empty), 12_games and
		// 12_score as "player1:player2" such as "3:1", 12_live and 12_saved. It also gets 12_pc
		// and 12_lp, but only when a current game player exists.
		try {
			if (usersInfo != null) {
				for(UserInfo userInfo : usersInfo) {
					update.put(userInfo.getUser().getId() + "_status", userInfo.getStatus());
					update.put(userInfo.getUser().getId() + "_logincount", userInfo.getUser().getLoginCount());
					Date lastLogin = userInfo.getUser().getLastLogin();
					update.put(userInfo.getUser().getId() + "_lastlogin", lastLogin == null ? "never" : DATE_FORMAT.format(lastLogin));
				}
			}

			if (gamesInfo != null) {
				for(PersistedGame gameInfo : gamesInfo) {
					if (gameInfo.getCurrentPlayer() != null) {
						update.put(gameInfo.getId() + "_turn", gameInfo.getCurrentPlayer().getNickName() + "'s");
					} else {
						update.put(gameInfo.getId() + "_turn", "");
					}
					update.put(gameInfo.getId() + "_games", gameInfo.getPlayer1Games() + ":" + gameInfo.getPlayer2Games());
					update.put(gameInfo.getId() + "_score", gameInfo.getPlayer1Score() + ":" + gameInfo.getPlayer2Score());
					update.put(gameInfo.getId() + "_live", gameInfo.isLive());
					Date lastSaved = gameInfo.getLastSaved();
					update.put(gameInfo.getId() + "_saved", lastSaved == null ? "never" : DATE_FORMAT.format(lastSaved));
					GamePlayer currentGamePlayer = gameInfo.getCurrentGamePlayer();
					if (currentGamePlayer != null) {
						update.put(gameInfo.getId() + "_pc", currentGamePlayer.getPromptedCount());
						update.put(gameInfo.getId() + "_lp", currentGamePlayer.getLastPrompted());
					}
				}
			}

			response.setContentType("application/json");
			update.write(response.getWriter());
		} catch (JSONException e) {
			log.error("Unable to construct update response", e);
		}

	}

	
	/**
	 * Pairs each user with their current status from the presence service.
	 */
	private Set<UserInfo> getUserInfo(Collection<User> users) {
		HashSet<UserInfo> userInfo = new HashSet<UserInfo>();
		for (User user : users) {
			userInfo.add(new UserInfo(user, m_userPresenceService.getStatus(user)));
		}
		return userInfo;
	}


	@Required
	public final void setUserPresenceService(UserPresenceService userPresenceService) {
		m_userPresenceService = userPresenceService;
	}

	public final void setUserService(UserService userService) {
		m_userService = userService;
	}

	public void setGameWrapperRegistrar(GameWrapperRegistrar gameWrapperRegistrar) {
		m_gameWrapperRegistrar = gameWrapperRegistrar;
	}

	public void setGameLockManager(GameLockManager gameLockManager) {
		this.m_gameLockManager = gameLockManager;
	}
}
