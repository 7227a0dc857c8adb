/*
 * Builds the Facebook leaderboard page for the logged-in user. When the t request parameter is
 * given, it picks the board at that threshold; otherwise it picks the highest threshold board for
 * this user. If either lookup returns null, the board at the configured played threshold is used.
 * Each UserStat is flattened into a map of user, won, lost, played and skill for the fb/stats
 * view, along with the user's rank.
 */
package net.dalrovia.game.millebornes.web.controller.facebook;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.dalrovia.game.millebornes.web.controller.ParamUrlFilenameViewController;
import net.dalrovia.game.millebornes.web.controller.dto.DelegatedUser;
import net.dalrovia.game.millebornes.web.domain.Authenticator;
import net.dalrovia.game.millebornes.web.domain.User;
import net.dalrovia.game.millebornes.web.domain.UserStat;
import net.dalrovia.game.millebornes.web.service.LeaderBoardService;
import net.dalrovia.game.millebornes.web.service.UserPresenceService;
import net.dalrovia.game.millebornes.web.service.UserService;

import org.springframework.web.bind.ServletRequestBindingException;
import org.springframework.web.bind.ServletRequestUtils;
import org.springframework.web.servlet.ModelAndView;

public class LeaderBoardController extends ParamUrlFilenameViewController {

	private UserService m_userService;
	private LeaderBoardService m_leaderBoardService;
	private UserPresenceService m_userPresenceService;

	@Override
	protected ModelAndView handleRequestInternal(HttpServletRequest request,
			HttpServletResponse response) {
		User user = m_userPresenceService.getLoggedInUser(request.getSession());
		// A missing t leaves threshold null. A non-numeric t throws
		// ServletRequestBindingException, which is caught, so both cases take the no-threshold
		// path.
		Integer threshold = null;
		try {
			threshold = ServletRequestUtils.getIntParameter(request, "t");
		} catch (ServletRequestBindingException e) {
			// ignore
		}
		LeaderBoardService.LeaderBoard leaderBoard;
		if (threshold == null) {
			// user.getId() here and in the rank lookup requires a logged-in user.
			leaderBoard = m_leaderBoardService.getHighestThresholdBoardFor(
					user.getId(), Authenticator.System.FACEBOOK, getEasyId());
		} else {
			leaderBoard = m_leaderBoardService.getUserStats(
					threshold.intValue(), Authenticator.System.FACEBOOK, getEasyId());
		}

		// Example: if the service returns null for t=50, the board at the stored threshold is
		// shown instead.
		if (leaderBoard == null) {
			leaderBoard = m_leaderBoardService
					.getUserStats(m_leaderBoardService
							.getLeaderBoardPlayedThreshold(),
							Authenticator.System.FACEBOOK, getEasyId());
		}

		List<UserStat> userStats = leaderBoard.getUserStats();
		ArrayList<Map<String, Object>> fbUserStats = new ArrayList<Map<String, Object>>();
		for (UserStat stat : userStats) {
			HashMap<String, Object> fbUserStat = new HashMap<String, Object>();
			// Each stat's user is wrapped with the FACEBOOK system, the same as the page's own
			// user.
			fbUserStat.put("user", new DelegatedUser(stat
					.getUser(), Authenticator.System.FACEBOOK));
			fbUserStat.put("won", stat.getWon());
			fbUserStat.put("lost", stat.getLost());
			fbUserStat.put("played", stat.getPlayed());
			fbUserStat.put("skill", stat.getSkill());
			fbUserStats.add(fbUserStat);
		}
		Map<String, Object> leaderBoardMap = new HashMap<String, Object>();
		leaderBoardMap.put("userStats", fbUserStats);
		leaderBoardMap.put("playedThreshold", leaderBoard.getPlayedThreshold());

		ModelAndView modelAndView = new ModelAndView("fb/stats");
		modelAndView.addObject("leaderBoard", leaderBoardMap);
		modelAndView.addObject("statsEnabled", m_leaderBoardService
				.isLeaderBoardEnabled());
		modelAndView.addObject("rank", leaderBoard.getRank(user.getId()));
		modelAndView.addObject("user", new DelegatedUser(user, Authenticator.System.FACEBOOK));
		modelAndView.addObject("max", 10);
		return modelAndView;
	}
	
	/**
	 * Scans the AI players for the one nicknamed easy and returns its id. With no such player it
	 * returns 0, which is still passed to the service.
	 */
	private long getEasyId() {
		List<User> aiPlayers = m_userService.getAiPlayers();
		for (User user : aiPlayers) {
			if (user.getNickName().equals("easy")) {
				return user.getId();
			}
		}
		return 0;
	}

	public void setUserService(UserService userService) {
		m_userService = userService;
	}

	public void setLeaderBoardService(LeaderBoardService leaderBoardService) {
		m_leaderBoardService = leaderBoardService;
	}

	public void setUserPresenceService(
			UserPresenceService userPresenceService) {
		m_userPresenceService = userPresenceService;
	}
}
