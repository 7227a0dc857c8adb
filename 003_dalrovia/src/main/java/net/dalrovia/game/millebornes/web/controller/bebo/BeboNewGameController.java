/*
 * Narrows the new-game controller in two ways. The step that moves to a created game yields no
 * view, and a redirect view is built only for a location that contains no question mark.
 */
package net.dalrovia.game.millebornes.web.controller.bebo;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.dalrovia.game.millebornes.web.controller.facebook.NewGameController;
import net.dalrovia.game.millebornes.web.domain.PersistedGame;

import org.apache.log4j.Logger;
import org.springframework.web.servlet.ModelAndView;

public class BeboNewGameController extends NewGameController {
	private static final Logger log = Logger.getLogger(BeboNewGameController.class);
	
	/**
	 * Returns null whatever game, request or response is passed, so this subclass never produces a
	 * view for this step.
	 */
	@Override
	protected ModelAndView goToGame(PersistedGame game, HttpServletRequest request, HttpServletResponse response) throws Exception {
		return null;
	}
	
	@Override
	protected ModelAndView getRedirect(String location) {
		// Same test as the home controller. A location such as "home?x=1" returns null, while
		// "home" maps to "fb/redirect" with the location under the model key "url".
		if (location.indexOf('?') >= 0) {
			return null;
		} else {
			return new ModelAndView("fb/redirect", "url", location);
		}
	}
}
