/*
 * Turns the "card" request parameter into a discard play of that card for the shared turn
 * handling.
 */
package net.dalrovia.game.millebornes.web.controller;

import javax.servlet.http.HttpServletRequest;

import net.dalrovia.game.millebornes.model.Action;
import net.dalrovia.game.millebornes.model.Card;
import net.dalrovia.game.millebornes.model.Play;

/**
 * Discard a single card
 */
public class DiscardController extends TurnController {

	@Override
	protected Play getPlay(HttpServletRequest request) {
		String cardId = request.getParameter("card");
		// Without a "card" parameter no play is returned.
		if (cardId != null) {
			Card card = getCard(request, cardId);
			return new Play(card, Action.DISCARD);
		}
		return null;
	}

}
