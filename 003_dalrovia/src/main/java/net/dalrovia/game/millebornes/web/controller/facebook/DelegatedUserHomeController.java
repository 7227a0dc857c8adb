/*
 * Builds the home page for a logged-in user. It fetches the user's games from the game manager and
 * wraps each one as DelegatedUserGameInfo. It then splits them into human games, human games where
 * it is the user's turn, and training games against an AI. The tab request parameter picks which
 * list goes into the model; "auto" is first resolved from the list sizes. The model also gets all
 * three counts and the Facebook settings. A user with no games, or with an empty training tab, is
 * sent to the new-game page through the subclass's getRedirect. A per-session counter decides when
 * the Facebook profile is also refreshed.
 */
package net.dalrovia.game.millebornes.web.controller.facebook;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.dalrovia.game.millebornes.web.GameManager;
import net.dalrovia.game.millebornes.web.controller.NotFacebookUserException;
import net.dalrovia.game.millebornes.web.controller.dto.DelegatedUser;
import net.dalrovia.game.millebornes.web.controller.dto.DelegatedUserGameInfo;
import net.dalrovia.game.millebornes.web.controller.dto.DeleteGame;
import net.dalrovia.game.millebornes.web.domain.PersistedGame;
import net.dalrovia.game.millebornes.web.domain.User;
import net.dalrovia.game.millebornes.web.service.LeaderBoardService;
import net.dalrovia.game.millebornes.web.service.UserPresenceService;
import net.dalrovia.game.millebornes.web.service.UserService;
import net.dalrovia.game.millebornes.web.service.facebook.FacebookService;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.web.bind.ServletRequestUtils;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.AbstractController;

public abstract class DelegatedUserHomeController extends AbstractController {
	private static final String PROFILE_FBML_ATTR = "PROFILE_FBML";
   private static final Logger log = Logger.getLogger(DelegatedUserHomeController.class);
   /**
    * Protected so subclasses can use it alongside their getRedirect implementation.
    */
   protected GameManager m_gameManager;
   private UserPresenceService m_userPresenceService;
   private UserService m_userService;
	protected FacebookService m_facebookService;
   private LeaderBoardService m_leaderBoardService;

   /**
    * The view to return when a valid user is found.
    */
   private String m_homeView;

   /**
    * Tabs available on the home view
    */
   protected enum Tab {
   	all,
   	turn,
   	training,
   	/**
   	 * auto never reaches the view, because handleRequestInternal replaces it with turn, all or
   	 * training before choosing the list.
   	 */
   	auto
   }

   /**
    * Create the instance, with response caching disabled.
    */
   public DelegatedUserHomeController() {
      setCacheSeconds(0);
   }

   protected ModelAndView handleRequestInternal(HttpServletRequest request,
                                                HttpServletResponse response) {
   	// The parameter defaults to "auto" when absent. Any value that is not exactly one of the Tab
   	// constant names makes valueOf throw IllegalArgumentException.
   	Tab tab = Tab.valueOf(ServletRequestUtils.getStringParameter(request, "tab", "auto"));

      ModelAndView modelAndView = new ModelAndView(m_homeView);
      User user = m_userPresenceService.getLoggedInUser(request.getSession());
      // Marks the session ACTIVE on every home page view, before any redirect decision, so a user
      // with no games is still recorded as present.
      m_userPresenceService.heartBeat(request.getSession(), UserPresenceService.OnlineStatus.ACTIVE);
      List<DelegatedUserGameInfo> gameInfoList = getGameInfo(user);
      // With zero games nothing else is computed, and this redirect path is absolute, built from
      // the app name.
      if (gameInfoList.size() == 0) {
      	return getRedirect("/" + m_facebookService.getAppName() + "/new_game.htm");
      }
      
      // The human and training lists split on whether player 2 has an AI name, so allCount plus
      // trainingCount equals the total; the turn list is a subset of the human list.
      List<DelegatedUserGameInfo> nonTrainingList = onlyHumans(gameInfoList);
      List<DelegatedUserGameInfo> ourTurnList = onlyOurTurn(gameInfoList);
      List<DelegatedUserGameInfo> trainingList = onlyTraining(gameInfoList);

      // Only an explicit training tab reaches this. When the subclass returns null for the
      // redirect, rendering continues with an empty training list. This path is relative, unlike
      // the one above.
      if (tab == Tab.training && trainingList.size() == 0) {
      	ModelAndView redirect = getRedirect("new_game.htm?training=true");
      	if (redirect != null) {
      		return redirect;
      	}
      }
      
      // Example: 3 human games with none on our turn gives all; 0 human games and 2 training games
      // gives training; 1 human game awaiting our move gives turn.
      if (tab == Tab.auto) {
      	if (nonTrainingList.size() == 0) {
      		tab  = Tab.training;
      	} else {
      		tab = ourTurnList.size() > 0 ? Tab.turn : Tab.all;
      	}
      }
      

      // turn needs no case because the list starts as ourTurnList, and auto has already been
      // resolved before the switch.
      List<DelegatedUserGameInfo> games = ourTurnList;
      switch (tab) {
      case all:
      	games = nonTrainingList;
      	break;
      case training:
      	games = trainingList;
      	break;
      }
      
      modelAndView.addObject("system", m_facebookService.getSystem());
      modelAndView.addObject("domain", m_facebookService.getDomain());
      modelAndView.addObject("appname", m_facebookService.getAppName());
      modelAndView.addObject("user", getFbUser(user));
      modelAndView.addObject("games", games);
      modelAndView.addObject("deleteGame", new DeleteGame());
      modelAndView.addObject("allCount", nonTrainingList.size());
      modelAndView.addObject("turnCount", ourTurnList.size());
      modelAndView.addObject("trainingCount", trainingList.size());
      modelAndView.addObject("tab", tab.toString());
      modelAndView.addObject("admin", m_userService.isAdmin(user));
      modelAndView.addObject("statsEnabled", m_leaderBoardService.isLeaderBoardEnabled());
      
      // Update the FBML no more than once every tenth request.
      if (isProfileFbmlStale(request)) {
      	m_facebookService.updateProfile(user, request, response);
      }

      return modelAndView;
   }

   /**
    * Fetch the URL to redirect to.
    * @param location the part of the url after the host and context path.
    * @return a view for the redirect
    */
   protected abstract ModelAndView getRedirect(String location);

   /**
    * Detect stale profile FBML.
    */
	private boolean isProfileFbmlStale(HttpServletRequest request) {
   	// getSession() creates a session if none exists, so the counter always has a session to live
   	// in.
   	HttpSession session = request.getSession();
   	Integer fbmlCount = (Integer) session.getAttribute(PROFILE_FBML_ATTR);
   	if (fbmlCount == null) {
   		fbmlCount = Integer.valueOf(0);
   	} else {
   		fbmlCount++;
   	}
   	session.setAttribute(PROFILE_FBML_ATTR, fbmlCount);
   	// The counter starts at 0 on the first request, so this is true on the second request (1), the
   	// twelfth (11), the twenty-second (21) and so on.
   	if ((fbmlCount % 10) == 1) {
   		return true;
   	}
   	return false;
	}

	/**
	 * List info for each game.
	 * @param user who to retrieve games for
	 * @return a list of pertinent info
	 */
   private List<DelegatedUserGameInfo> getGameInfo(User user) {
   	// First, fetch the games.
   	Collection<PersistedGame> games = m_gameManager.getGames(user);
   	ArrayList<DelegatedUserGameInfo> gameInfoList = new ArrayList<DelegatedUserGameInfo>();
   	// A NotFacebookUserException while building the info drops that game with a log line, so every
   	// list and count in handleRequestInternal covers only games that convert.
   	for (PersistedGame game : games) {
   		try {
   			DelegatedUserGameInfo gameInfo = new DelegatedUserGameInfo(
   					new DelegatedUser(user, m_facebookService.getSystem()), game, m_facebookService.getSystem());
   			gameInfoList.add(gameInfo);
   		} catch (NotFacebookUserException e) {
   			log.info("Game " + game + " is not with a Facebook user, skipped.");
   		}
   	}

   	return gameInfoList;
   }
   
   private List<DelegatedUserGameInfo> onlyHumans(List<DelegatedUserGameInfo> gameInfoList) {
   	ArrayList<DelegatedUserGameInfo> humanList = new ArrayList<DelegatedUserGameInfo>();
   	for (DelegatedUserGameInfo gameInfo : gameInfoList) {
   		if (gameInfo.getPlayer2().getAiName() == null) {
   			humanList.add(gameInfo);
   		}
   	}
   	return humanList;
   }
   
   private List<DelegatedUserGameInfo> onlyOurTurn(List<DelegatedUserGameInfo> gameInfoList) {
   	ArrayList<DelegatedUserGameInfo> ourTurnList = new ArrayList<DelegatedUserGameInfo>();
   	for (DelegatedUserGameInfo gameInfo : gameInfoList) {
   		// Uses the same AI check as onlyHumans, plus isOwnTurn.
   		if (gameInfo.getPlayer2().getAiName() == null && gameInfo.isOwnTurn()) {
   			ourTurnList.add(gameInfo);
   		}
   	}
   	return ourTurnList;
   }
   
   private List<DelegatedUserGameInfo> onlyTraining(List<DelegatedUserGameInfo> gameInfoList) {
   	ArrayList<DelegatedUserGameInfo> trainingList = new ArrayList<DelegatedUserGameInfo>();
   	for (DelegatedUserGameInfo gameInfo : gameInfoList) {
   		if (gameInfo.getPlayer2().getAiName() != null) {
   			trainingList.add(gameInfo);
   		}
   	}
   	return trainingList;
   }

	/**
	 * Built with the same system value as the per-game entries in getGameInfo.
	 */
	private DelegatedUser getFbUser(User user) {
   	return new DelegatedUser(user, m_facebookService.getSystem());
	}

	/**
    * Set the user presence service.
    * @param userPresenceService a user presence service implementation
    */
   @Required
   public final void setUserPresenceService(UserPresenceService userPresenceService) {
      m_userPresenceService = userPresenceService;
   }
   
   public void setUserService(UserService userService) {
		m_userService = userService;
	}

   public void setGameManager(GameManager gameManager) {
		m_gameManager = gameManager;
	}

   public void setFacebookService(FacebookService facebookService) {
		m_facebookService = facebookService;
	}

   public void setLeaderBoardService(LeaderBoardService leaderBoardService) {
		m_leaderBoardService = leaderBoardService;
	}

	public void setHomeView(String homeView) {
		m_homeView = homeView;
	}
}
