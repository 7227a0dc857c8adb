package net.dalrovia.game.millebornes.web.controller;

import javax.servlet.http.HttpServletRequest;

import net.dalrovia.game.millebornes.model.YesNoLater;

/**
 * Controller class to decide whether or not to extend the game 
 */
public class ExtendController extends TurnController {

	@Override
	protected YesNoLater getExtend(HttpServletRequest request) {
		boolean extend = Boolean.parseBoolean(request.getParameter("extend"));
		return extend ? YesNoLater.YES : YesNoLater.NO;
	}

}
