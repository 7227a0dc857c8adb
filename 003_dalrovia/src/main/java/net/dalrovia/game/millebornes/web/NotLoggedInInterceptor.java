/*
 * Lets a request through only when the session is not logged in. A logged-in session, or a check
 * that throws, is redirected to the home page.
 */
package net.dalrovia.game.millebornes.web;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.ModelAndViewDefiningException;

public class NotLoggedInInterceptor extends AuthenticationInterceptor {

    public boolean preHandle(HttpServletRequest request,
            HttpServletResponse response, Object handler) throws Exception {
        HttpSession session = request.getSession();
        try {
            if (!m_userPresenceService.isLoggedIn(session)) {
                return true;
            }
        } catch (RuntimeException e) {
            // a failed check falls through to the redirect
            e.printStackTrace();
        }
        throw new ModelAndViewDefiningException(new ModelAndView("redirect:/home.htm"));
    }

}
