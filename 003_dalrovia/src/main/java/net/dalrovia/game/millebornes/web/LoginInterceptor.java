/*
 * Lets a request through only when the presence service reports the session as logged in.
 * Otherwise, or when the check throws, it aborts with a redirect to the login page.
 */
package net.dalrovia.game.millebornes.web;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.ModelAndViewDefiningException;

public class LoginInterceptor extends AuthenticationInterceptor {

    public boolean preHandle(HttpServletRequest request,
            HttpServletResponse response, Object handler) throws Exception {
        // getSession() creates a session when none exists, so the check always receives one.
        HttpSession session = request.getSession();
        try {
            if (m_userPresenceService.isLoggedIn(session)) {
                return true;
            }
        } catch (RuntimeException e) {
            // a failed check is treated as not logged in
            e.printStackTrace();
        }
        throw new ModelAndViewDefiningException(new ModelAndView("redirect:/login.htm"));
    }

}
