/*
 * Overrides only the redirect step of the delegated-user home controller. A location without a
 * question mark becomes the "fb/redirect" view, with the location under the model key "url".
 */
package net.dalrovia.game.millebornes.web.controller.bebo;

import net.dalrovia.game.millebornes.web.controller.facebook.DelegatedUserHomeController;

import org.apache.log4j.Logger;
import org.springframework.web.servlet.ModelAndView;

public class BeboHomeController extends DelegatedUserHomeController {
	private static final Logger log = Logger.getLogger(BeboHomeController.class);
	
	@Override
	protected ModelAndView getRedirect(String location) {
		// A location with a query-string gets no redirect view
		if (location.indexOf('?') >= 0) {
			return null;
		} else {
			return new ModelAndView("fb/redirect", "url", location);
		}
	}
}
