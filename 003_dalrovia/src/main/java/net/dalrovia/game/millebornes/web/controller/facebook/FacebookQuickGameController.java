package net.dalrovia.game.millebornes.web.controller.facebook;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.dalrovia.game.millebornes.web.GameWrapper;
import net.dalrovia.game.millebornes.web.domain.User;

import org.springframework.web.servlet.ModelAndView;

/**
 * Facebook game controller for quick games.
 */
public class FacebookQuickGameController extends FacebookGameController {

	/**
	 * Handle the quick game request by delegating to play.
	 */
	public ModelAndView quick_game(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		return play(request, response);
	}

	/**
	 * Add the quick game view to the model.
	 */
	@Override
	public ModelAndView play(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		ModelAndView modelAndView = super.play(request, response);
		modelAndView.addObject("view", "quick_game.htm");
		return modelAndView;
	}

	/**
	 * Fetch the quick game for the user's session.
	 */
	@Override
	protected GameWrapper getGame(HttpServletRequest request, User user) {
		return m_gameHelper.getQuickGame(user, request.getSession());
	}
}
