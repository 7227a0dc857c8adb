/*
 * Lets the logged-in user start a game against a member or an AI player. referenceData adds the AI
 * player list that the form offers. onSubmit resolves the opponent and rejects a missing one, the
 * user themself, or an existing game between the two. Otherwise it creates the game, adds the user
 * to the opponent's friends and saves the opponent. Every failure, including any RuntimeException,
 * re-renders the form with the reference data merged into the error model.
 */
package net.dalrovia.game.millebornes.web.controller;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.dalrovia.game.millebornes.web.controller.dto.NewGame;
import net.dalrovia.game.millebornes.web.domain.User;
import net.dalrovia.game.millebornes.web.service.GameService;
import net.dalrovia.game.millebornes.web.service.UserPresenceService;
import net.dalrovia.game.millebornes.web.service.UserService;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.validation.BindException;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.SimpleFormController;

public class NewGameController extends SimpleFormController {

	private static final Logger log = Logger
			.getLogger(NewGameController.class);

	private UserService m_userService;

	private GameService m_gameService;

	private UserPresenceService m_userPresenceService;

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.springframework.web.servlet.mvc.AbstractFormController#referenceData(javax.servlet.http.HttpServletRequest)
	 */
	@Override
	protected Map referenceData(HttpServletRequest request) throws Exception {
		// The parent may return null, so a fresh map is needed before the AI list can be added.
		Map<String, Object> referenceData = super.referenceData(request);
		if (referenceData == null) {
			referenceData = new HashMap<String, Object>();
		}

		// The form reads the selectable AI players under the key "ai".
		referenceData.put("ai", m_userService.getAiPlayers());
		return referenceData;
	}

	@Override
	protected ModelAndView onSubmit(HttpServletRequest request,
			HttpServletResponse response, Object command, BindException errors)
			throws Exception {

		try {

			User user = m_userPresenceService.getLoggedInUser(request
					.getSession());

			NewGame newGame = (NewGame) command;
			User opponent = null;

			// The member field wins over the AI field. It is tried first through getUser and then
			// as a nickname, and the AI field is used only when the member field is null or empty.
			if (!StringUtils.isEmpty(newGame.getOpponent())) {
				opponent = m_userService.getUser(newGame.getOpponent());
				if (opponent == null) {
					opponent = m_userService.getUserByNickName(newGame
							.getOpponent());
				}
			} else if (!StringUtils.isEmpty(newGame.getAiOpponent())) {
				opponent = m_userService.getUser(newGame.getAiOpponent());
			}

			if (opponent == null) {
				errors.reject("new_game.opponent_not_found",
						"Chosen opponent is not a member");
			} else if (opponent.equals(user)) {
				errors.reject("new_game.illegal_opponent",
						"Chosen opponent is not valid");
			} else if (m_gameService.findGame(user, opponent) != null) {
				errors.reject("new_game.already_exists",
						"A game with that player already exists");
			} else {

				// Only the opponent's friend list gains the user, and only the opponent is saved
				// here.
				m_gameService.createGame(user, opponent);
				opponent.getFriends().add(user);
				m_userService.save(opponent);
				return new ModelAndView(getSuccessView(), errors.getModel());
			}

		} catch (RuntimeException e) {
 			// Catches failures from lookup, creation and saving, so none of them escapes the
 			// controller.
 			log.error("Game creation failed", e);
			errors.reject("new_game.failed",
					"Game creation failed");
		}

		// referenceData is rebuilt so the redrawn form still lists the AI players.
		Map model = errors.getModel();
		model.putAll(referenceData(request));
		return new ModelAndView(getFormView(), model);

	}

	@Override
	protected Object formBackingObject(HttpServletRequest request)
			throws Exception {
		// Each request starts with an empty NewGame, leaving both opponent fields unset.
		return new NewGame();
	}

	@Required
	public final void setUserService(UserService userService) {
		this.m_userService = userService;
	}

	@Required
	public final void setGameService(GameService gameService) {
		m_gameService = gameService;
	}

	public final void setUserPresenceService(
			UserPresenceService userPresenceService) {
		this.m_userPresenceService = userPresenceService;
	}

}
