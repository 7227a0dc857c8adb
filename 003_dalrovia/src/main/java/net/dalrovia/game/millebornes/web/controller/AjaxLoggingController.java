/*
 * Writes the "message" request parameter, sent from browser JavaScript, to the server log at info
 * level and renders no view.
 */
package net.dalrovia.game.millebornes.web.controller;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.web.bind.ServletRequestUtils;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.AbstractController;

/**
 * Controller to support logging from JavaScript
 * 
 */
public class AjaxLoggingController extends AbstractController {
	private static final Logger log = Logger.getLogger(AjaxLoggingController.class);
	
	@Override
	protected ModelAndView handleRequestInternal(HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		log.info(ServletRequestUtils.getStringParameter(request, "message"));
		// Returning null tells Spring the response was handled here, so no view is rendered and
		// the body stays empty.
		return null;
	}
}
