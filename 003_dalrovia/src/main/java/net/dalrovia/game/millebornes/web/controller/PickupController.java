/*
 * Turn handler whose play is always the pickup play, whatever the request holds.
 */
package net.dalrovia.game.millebornes.web.controller;

import javax.servlet.http.HttpServletRequest;

import net.dalrovia.game.millebornes.model.Play;

public class PickupController extends TurnController {

	@Override
	protected Play getPlay(HttpServletRequest request) {
		return Play.PICKUP;
	}
}
