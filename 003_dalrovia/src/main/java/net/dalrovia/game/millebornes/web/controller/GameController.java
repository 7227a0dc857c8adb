package net.dalrovia.game.millebornes.web.controller;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.dalrovia.game.millebornes.model.Verb;
import net.dalrovia.game.millebornes.web.GameHelper;
import net.dalrovia.game.millebornes.web.GameManager;
import net.dalrovia.game.millebornes.web.GameWrapper;
import net.dalrovia.game.millebornes.web.GameWrapperImpl;
import net.dalrovia.game.millebornes.web.controller.dto.UserInfo;
import net.dalrovia.game.millebornes.web.domain.User;
import net.dalrovia.game.millebornes.web.service.UserPresenceService;
import net.dalrovia.game.millebornes.web.service.UserService;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.web.bind.ServletRequestUtils;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.multiaction.MultiActionController;

/**
 * Controller class to display the game play page and to provide 
 * status updates to the page. 
 */
public class GameController extends MultiActionController {
	public enum GameSize {
		LARGE(46, 64, 4, 8),
		MEDIUM(30, 42, 2, 8),
		SMALL(22,34,2,4);

		private final int cardWidth, cardHeight, cardPad, cardVert;
		
		/**
		 * @return the cardVert
		 */
		public int getCardVert() {
			return cardVert;
		}

		private GameSize(int w, int h, int p, int v) {
				cardWidth = w;
				cardHeight = h;
				cardPad = p;
				cardVert = v;
		}
		public String getStyle() {
			return cardWidth + "x" + cardHeight;
		}
		
		public int getCardPad() {
			return cardPad;
		}

		public int getCardWidth() {
			return cardWidth;
		}

		public int getCardHeight() {
			return cardHeight;
		}
	}
	
	/** Logger */
	private static final Logger log = Logger.getLogger(GameController.class);
	
	/** Constant - session attribute defining game size */
	private static final String GAME_SIZE_ATTR = "GAME_SIZE"; 
	
	/** Game helper service */
	protected GameHelper m_gameHelper;
	
	/** User presence service */
	protected UserPresenceService m_userPresenceService;
	
	/** User service */
	private UserService m_userService;
	
	/** Game manager service */
	private GameManager m_gameManager;
	
	/** Boolean to determine if AJAX call logging will take place */
	private boolean m_logAjax;
	
	/**
	 * Constructor - disable page caching
	 */
	public GameController() {
		setCacheSeconds(0);
	}
	
	/**
	 * Display page 
	 * 
	 * @param request the servlet request
	 * @param response the servlet response
	 * @throws Exception if display fails
	 */
	public ModelAndView play(
			HttpServletRequest request,
			HttpServletResponse response
		) throws Exception {
		User user = m_userPresenceService.getLoggedInUser(request.getSession());
		GameSize size = getGameSize(request);
		GameWrapper gameWrapper =  getGame(request, user); 
		if (gameWrapper == null) {
			log.warn("Game not found");
			return new ModelAndView("redirect:/index.htm");
		}
		
		User opponent = m_gameHelper.getOpponent(gameWrapper.getId());
		if (opponent != null) {
			if (!opponent.hasFriend(user) && opponent.getAiClass() == null) {
				opponent.getFriends().add(user);
				opponent = m_userService.save(opponent);
			}
		}
		
		log.info(String.format("Assigned client ID %s to game between %s and %s", gameWrapper.getId(), user, opponent));
		return getModelAndView(request, response, user, size, gameWrapper, opponent);
	}

	/**
	 * Get model and view for game.
	 * 
	 * Provide player and opponent user info, game ID, client ID, cards types, sizes,
	 * card verbs and leave page
	 * 
	 * @param request the servlet request
	 * @param response the servlet response
	 * @param user the user
	 * @param size the display size
	 * @param gameWrapper the game wrapper
	 * @param opponent the opponent
	 * @return the model and view
	 * @throws IOException on I/O failure
	 */
	protected ModelAndView getModelAndView(HttpServletRequest request,
			HttpServletResponse response, User user, GameSize size,
			GameWrapper gameWrapper,
			User opponent) throws IOException {
		ModelAndView modelAndView = new ModelAndView("game");
		modelAndView.addObject("id",gameWrapper.getGame().getId());
		modelAndView.addObject("clientid",gameWrapper.getId());
		String gameName = m_gameManager.getGameName(gameWrapper.getGame());
		modelAndView.addObject("name", gameName);
		modelAndView.addObject("titleOff", getTitleOff(gameName));
		modelAndView.addObject("player", new UserInfo(user, m_userPresenceService.getStatus(user)));
		modelAndView.addObject("opponent", new UserInfo(opponent, m_userPresenceService.getStatus(user, opponent)));
		modelAndView.addObject("size", size);
		modelAndView.addObject("sizes", GameSize.values());
		modelAndView.addObject("view", "play.htm");
		modelAndView.addObject("verbs", Verb.values(Verb.class));
		modelAndView.addObject("cardTypes", GameWrapperImpl.CARD_TYPES);
		modelAndView.addObject("leave_view", "home.htm");
		modelAndView.addObject("logger_ajax", m_logAjax);
		return modelAndView;
	}
	
	/**
	 * Set whether AJAX logging enabled
	 * 
	 * @param logAjax boolean to log AJAX or not
	 */
	public void setLogAjax(boolean logAjax) {
		this.m_logAjax = logAjax;
	}
	
	/**
	 * Get game based on request session and game ID
	 * 
	 * @param request the servlet request
	 * @param user the user
	 * @return the game wrapper
	 */
	protected GameWrapper getGame(HttpServletRequest request, User user) {
		long gameId;
		
		try {
			gameId = Long.parseLong(request.getParameter("id"));
		} catch (NumberFormatException e) {
			log.error("Unable to get game ID from request", e);
			return null;
		}
		return m_gameHelper.loadGame(user, gameId, request.getSession());
	}

	/** 
	 * Get game size from request parameter if present, else session attribute
	 * or medium
	 * 
	 * @param request the servlet request
	 * @return the game size
	 */
	private GameSize getGameSize(HttpServletRequest request) {
		GameSize size = null;
		try {
			size = GameSize.valueOf(GameSize.class, request.getParameter("size"));
		}
		catch (RuntimeException e) {
		}
		
		if (size == null) {
			try {
				size = (GameSize) request.getSession().getAttribute(GAME_SIZE_ATTR);
			}
			catch (RuntimeException e) {
				
			}
		}
		
		if (size == null) {
			size = GameSize.MEDIUM;
		}
		request.getSession().setAttribute(GAME_SIZE_ATTR,size);
		return size;
	}
	
	/**
	 * Provide JSON response to client to show updated status
	 * 
	 * @param request the servlet request
	 * @param response the servlet response
	 * @throws Exception if sending the error response fails
	 */
	public void update(
			HttpServletRequest request,
			HttpServletResponse response
		) throws Exception {
		try {
			boolean activity = ServletRequestUtils.getBooleanParameter(request, "active", false);
			m_userPresenceService.heartBeat(request.getSession(), 
					activity ? UserPresenceService.OnlineStatus.ACTIVE : UserPresenceService.OnlineStatus.AWAY);
			
			JSONObject update = getStatus(request);
			if (update != null) {
				response.setContentType("application/json");
				update.write(response.getWriter());
				return;
			}
		}
		catch (Exception e) {
			log.error("Unable to construct update response", e);
		}
		response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
	}
	
	/**
	 * Get JSON status for JavaScript updates
	 * 
	 * @param request the servlet request
	 * @return JSON status of player and opponents, or null if the game is not found
	 * @throws JSONException if the status cannot be put in the JSON object
	 */
	JSONObject getStatus(
			HttpServletRequest request
		) throws JSONException {
		User user = m_userPresenceService.getLoggedInUser(request.getSession());
		String clientId = ServletRequestUtils.getStringParameter(request,"cid",null);
		if (m_gameHelper.getGame(clientId) == null) {
			return null;
		}
		User opponent = clientId != null ? m_gameHelper.getOpponent(clientId) : null;
		
		JSONObject update = new JSONObject();
		if (clientId != null && user != null && opponent != null) {
			UserInfo userInfo = new UserInfo(user, m_userPresenceService.getStatus(user));
			UserInfo opponentInfo = new UserInfo(opponent, m_userPresenceService.getStatus(user, opponent));
			update.put(user.getId()+"_status", userInfo.getStatus());
			update.put(opponent.getId()+"_status", opponentInfo.getStatus());
		}
		return update;
	}
	
	/**
	 * Get title click-off - a row of dots four fifths as long as the game name 
	 * 
	 * @param gameName name of game
	 * @return click-off title
	 */
	private String getTitleOff(String gameName) {
		StringBuffer off = new StringBuffer();
		int blankChars = (int)(gameName.length()*4.0/5.0);
		for (int i=0; i<blankChars; i++) {
			off.append(". ");
		}
		return off.toString().trim();
	}

	/**
	 * Set game helper
	 * 
	 * @param gameHelper the helper service
	 */
	public final void setGameHelper(GameHelper gameHelper) {
		m_gameHelper = gameHelper;
	}
	
	/**
	 * Set user presence service
	 * 
	 * @param userPresenceService the user presence service
	 */
	public final void setUserPresenceService(UserPresenceService userPresenceService) {
		m_userPresenceService = userPresenceService;
	}
	
	/**
	 * @param userService the userService to set
	 */
	public final void setUserService(UserService userService) {
		m_userService = userService;
	}

	public void setGameManager(GameManager manager) {
		this.m_gameManager = manager;
	}
}
