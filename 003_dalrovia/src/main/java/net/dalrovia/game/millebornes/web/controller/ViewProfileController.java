/*
 * Shows the view_profile page for the logged-in user. The user is passed to the page along with a
 * ChangeAlerts built from their communication preferences, and each view records an ACTIVE
 * heartbeat.
 */
package net.dalrovia.game.millebornes.web.controller;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.dalrovia.game.millebornes.web.controller.dto.ChangeAlerts;
import net.dalrovia.game.millebornes.web.domain.User;
import net.dalrovia.game.millebornes.web.service.UserPresenceService;

import org.springframework.beans.factory.annotation.Required;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.AbstractController;

/**
 * Controller for profile view page.
 * 
 */
public class ViewProfileController extends AbstractController {

  // Injected
  private UserPresenceService m_userPresenceService;
  
  protected ModelAndView handleRequestInternal(HttpServletRequest request,
      HttpServletResponse response) throws Exception {
    ModelAndView modelAndView = new ModelAndView("view_profile");
    User user = m_userPresenceService.getLoggedInUser(request.getSession());
    // The heartbeat runs after the user is looked up, so viewing the profile counts as activity.
    m_userPresenceService.heartBeat(request.getSession(), UserPresenceService.OnlineStatus.ACTIVE);
    modelAndView.addObject("user", user);
    modelAndView.addObject("commsPrefs", new ChangeAlerts(user.getCommsPrefs()));
    return modelAndView;
  }

  @Required
  public final void setUserPresenceService(UserPresenceService userPresenceService) {
    this.m_userPresenceService = userPresenceService;
  }

}
