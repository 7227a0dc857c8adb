/*
 * Answers every request with a "redirect:" view, which makes Spring send an HTTP redirect to
 * /home.htm whatever the parameters or session.
 */
package net.dalrovia.game.millebornes.web.controller;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.AbstractController;

/**
 * The MainController redirects a user to the /home.htm page.
 */
public class MainController extends AbstractController {

	@Override
	protected ModelAndView handleRequestInternal(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		return new ModelAndView("redirect:/home.htm");
	}

}
