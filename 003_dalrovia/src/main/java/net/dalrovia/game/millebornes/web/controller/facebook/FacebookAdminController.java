/*
 * Lets an admin view and change the leaderboard's played threshold. A plain request shows the
 * current value on the fb/admin view. A request with a submit parameter stores a new value and
 * redirects to index.htm.
 */
package net.dalrovia.game.millebornes.web.controller.facebook;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.dalrovia.game.millebornes.web.controller.ParamUrlFilenameViewController;
import net.dalrovia.game.millebornes.web.service.LeaderBoardService;

import org.springframework.web.bind.ServletRequestUtils;
import org.springframework.web.servlet.ModelAndView;

public class FacebookAdminController extends ParamUrlFilenameViewController {
	private LeaderBoardService m_leaderBoardService;

	@Override
	protected ModelAndView handleRequestInternal(HttpServletRequest request, HttpServletResponse response) {
		if (request.getParameter("submit") != null) {
			// The current threshold is the fallback, so a missing or non-numeric threshold
			// parameter stores the existing value unchanged.
			int newThreshold = ServletRequestUtils.getIntParameter(request, "threshold", m_leaderBoardService.getLeaderBoardPlayedThreshold());
			m_leaderBoardService.setLeaderBoardPlayedThreshold(newThreshold);
			return new ModelAndView("redirect:index.htm");
		}
		ModelAndView modelAndView = new ModelAndView("fb/admin");
		modelAndView.addObject("threshold", m_leaderBoardService.getLeaderBoardPlayedThreshold());
		return modelAndView;
	}
	
	public void setLeaderBoardService(LeaderBoardService leaderBoardService) {
		this.m_leaderBoardService = leaderBoardService;
	}
}
