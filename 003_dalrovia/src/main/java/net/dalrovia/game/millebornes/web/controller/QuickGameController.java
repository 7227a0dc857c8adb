/*
 * Serves quick games through the parent game controller's flow. The quick_game entry point just
 * runs play, and play adds a "view" entry naming quick_game.htm to the parent's model. getGame
 * takes the game from the helper's quick-game lookup, keyed by user and session, instead of the
 * parent's lookup.
 */
package net.dalrovia.game.millebornes.web.controller;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.dalrovia.game.millebornes.web.GameWrapper;
import net.dalrovia.game.millebornes.web.domain.User;

import org.springframework.web.servlet.ModelAndView;

public class QuickGameController extends GameController {

	public ModelAndView quick_game(HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		return play(request, response);

	}

	@Override
	public ModelAndView play(HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		ModelAndView modelAndView = super.play(request, response);
		// known filename but different view to play
		modelAndView.addObject("view", "quick_game.htm");
		return modelAndView;
	}

	@Override
	protected GameWrapper getGame(HttpServletRequest request, User user) {
		return m_gameHelper.getQuickGame(user, request.getSession());
	}

}
