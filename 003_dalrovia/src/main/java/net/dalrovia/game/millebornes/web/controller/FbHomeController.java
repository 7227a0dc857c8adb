/*
 * Overrides the inherited redirect so that it renders the "fb/redirect" view, with the target
 * location passed as the model entry "url".
 */
package net.dalrovia.game.millebornes.web.controller;

import net.dalrovia.game.millebornes.web.controller.facebook.DelegatedUserHomeController;

import org.apache.log4j.Logger;
import org.springframework.web.servlet.ModelAndView;

public class FbHomeController extends DelegatedUserHomeController {
	/** Logger */
	private static final Logger log = Logger.getLogger(FbHomeController.class);

	@Override
	protected ModelAndView getRedirect(String location) {
		return new ModelAndView("fb/redirect", "url", location);
	}
}
