/*
 * Handles the Facebook uninstall callback through a fixed sequence of checks. The request
 * signature must verify, and fb_sig_uninstall must be 1. A Facebook user id must be present and
 * must map to a known user. Any failed check logs and stops. After the checks the user is logged
 * out, then the games and finally the user record are deleted. Every path returns null, so no view
 * is rendered.
 */
package net.dalrovia.game.millebornes.web.controller.facebook;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.dalrovia.game.millebornes.web.domain.User;
import net.dalrovia.game.millebornes.web.facebook.FacebookConstants;
import net.dalrovia.game.millebornes.web.service.GameService;
import net.dalrovia.game.millebornes.web.service.UserPresenceService;
import net.dalrovia.game.millebornes.web.service.UserService;
import net.dalrovia.game.millebornes.web.service.facebook.FacebookService;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.web.bind.ServletRequestUtils;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.AbstractController;

/**
 * Web controller that takes a request from FB to remove the application for a
 * user.  The user is logged out, and the user's games and the user itself are
 * deleted.
 */
public class FacebookRemoveController extends AbstractController {
   private static final Logger log = Logger.getLogger(FacebookRemoveController.class);
   private UserService m_userService;
   private GameService m_gameService;
   private UserPresenceService m_userPresenceService;
	private FacebookService m_facebookService;

   @Override
   protected ModelAndView handleRequestInternal(HttpServletRequest request,
         HttpServletResponse response) throws Exception {
   	log.info("Received a request to remove from facebook.");
   	
   	// Checked first, so an unverified request changes nothing.
   	if (!m_facebookService.verify(request)) {
   		log.info("Not a valid FB remove request");
   		return null;
   	}
   	
   	// If being uninstalled...
   	int uninstall = ServletRequestUtils.getIntParameter(request, "fb_sig_uninstall", 0);
      // The default is 0, so a missing or non-numeric parameter also ends here.
      if (uninstall != 1) {
      	log.warn("fb_sig_uninstall not 1");
      	return null;
      }
      
      // Grab the user params.
      Long fbUserId = ServletRequestUtils.getLongParameter(request, FacebookConstants.FB_USER);
      // getLongParameter returns null only when the parameter is absent. A non-numeric value
      // throws ServletRequestBindingException out of this method.
      if (fbUserId == null) {
      	log.info("User not found, can't remove");
      	return null;
      }
      
      User fbUser = m_facebookService.getUser(fbUserId, false);
      if (fbUser == null) {
      	log.warn("User with FB ID " + fbUserId + " not found on remove.");
      	return null;
      }
      
      // getSession(false) avoids creating a session just for this check. The current session is
      // logged out only when it belongs to the removed user.
      if (m_userPresenceService.isLoggedInAs(request.getSession(false), fbUser)) {
      	m_userPresenceService.logout(request.getSession());
      }

      // Also logs out by user, independent of this request's session.
      m_userPresenceService.logout(fbUser);
      int deleted = m_gameService.deleteGames(fbUser);
      log.info("Deleted " + deleted + " games for user " + fbUser);
      // Games are deleted before the user. A failure deleting the user is logged and swallowed,
      // and the games stay deleted.
      try {
	      m_userService.deleteUser(fbUser);
      } catch (Exception e) {
      	log.error("Unable to delete user " + fbUser, e);
      }
      return null;
   }

   @Required
   public final void setUserService(UserService userService) {
      this.m_userService = userService;
   }
   
   @Required
   public final void setGameService(GameService gameService) {
      this.m_gameService = gameService;
   }

	/**
    * Inject the user presence service.
    * @param userPresenceService the user presence service
    */
   public final void setUserPresenceService(
         UserPresenceService userPresenceService) {
      m_userPresenceService = userPresenceService;
   }

   public void setFacebookService(FacebookService facebookService) {
		m_facebookService = facebookService;
	}
}
