package net.dalrovia.game.millebornes.web.controller;

import javax.servlet.http.HttpServletRequest;

import net.dalrovia.game.millebornes.model.Play;

/**
 * Controller class to control flow of the game
 */
public class GameControlController extends TurnController {
    /** Control for next hand */
    private static final String NEXT_HAND = "next_hand";
    /** Control for next game */
    private static final String NEXT_GAME = "next_game";

	@Override
	protected Play getPlay(HttpServletRequest request) {
		String control = request.getParameter("control");
		if (NEXT_HAND.equals(control)) {
			return Play.NEXT_HAND;
		}
		if (NEXT_GAME.equals(control)) {
			return Play.NEXT_HAND;
		}
		return null;
	}
}
