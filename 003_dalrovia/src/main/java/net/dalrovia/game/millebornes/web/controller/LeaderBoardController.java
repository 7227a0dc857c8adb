/*
 * Shows the leader board page for the signed-in user. With a "t" parameter it loads the board for
 * that threshold; without one it asks for the highest-threshold board that fits the user. If that
 * lookup gives null, it falls back to the board at the service's played threshold. The view gets
 * the board, the user's rank on it, the user and a fixed max of 10.
 */
package net.dalrovia.game.millebornes.web.controller;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.dalrovia.game.millebornes.web.domain.User;
import net.dalrovia.game.millebornes.web.service.LeaderBoardService;
import net.dalrovia.game.millebornes.web.service.UserPresenceService;

import org.springframework.web.bind.ServletRequestUtils;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.AbstractController;

public class LeaderBoardController extends AbstractController {
	
	private LeaderBoardService m_leaderBoardService;
	
	private UserPresenceService m_userPresenceService;

	@Override
	protected ModelAndView handleRequestInternal(HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		User user = m_userPresenceService.getLoggedInUser(request.getSession());
		
		// Spring returns null when "t" is absent and throws a binding exception when it is not a
		// whole number.
		Integer threshold = ServletRequestUtils.getIntParameter(request, "t");
		LeaderBoardService.LeaderBoard leaderBoard;
		if (threshold == null) {
			leaderBoard = m_leaderBoardService.getHighestThresholdBoardFor(user.getId());
		} else {
			leaderBoard = m_leaderBoardService.getUserStats(threshold.intValue());
		}
		// Either lookup may give null, and the played-threshold board then serves as the fallback
		// for both.
		if (leaderBoard == null) {
			leaderBoard = m_leaderBoardService.getUserStats(m_leaderBoardService.getLeaderBoardPlayedThreshold());
		}

		ModelAndView mav = new ModelAndView("leader_board");
		mav.addObject("leaderBoard", leaderBoard);
		mav.addObject("rank", leaderBoard.getRank(user.getId()));
		mav.addObject("user", user);
		// A fixed 10 is passed to the view as "max".
		mav.addObject("max", 10);
		return mav;
	}

	public void setLeaderBoardService(LeaderBoardService leaderBoardService) {
		m_leaderBoardService = leaderBoardService;
	}

	public void setUserPresenceService(UserPresenceService userPresenceService) {
		m_userPresenceService = userPresenceService;
	}

}
