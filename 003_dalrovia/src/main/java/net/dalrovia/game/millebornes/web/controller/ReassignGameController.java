/*
 * Moves one seat of a stored game from one user to another for an admin form. onSubmit loads the
 * game and both users, then checks the source user's seat, AI status, a duplicate pairing and
 * liveness. Each later check is guarded by an empty error count. A confirmed, error-free request
 * calls GameService.reassignGame and redirects. An unconfirmed one shows the form with the game
 * and users, and any error returns the bare error model to the form.
 */
package net.dalrovia.game.millebornes.web.controller;

import java.util.Map;

import net.dalrovia.game.millebornes.web.GameManager;
import net.dalrovia.game.millebornes.web.controller.dto.ReassignGame;
import net.dalrovia.game.millebornes.web.domain.PersistedGame;
import net.dalrovia.game.millebornes.web.domain.User;
import net.dalrovia.game.millebornes.web.service.GameService;
import net.dalrovia.game.millebornes.web.service.UserService;

import org.apache.log4j.Logger;
import org.springframework.validation.BindException;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.SimpleFormController;
import org.springframework.web.servlet.view.RedirectView;

public class ReassignGameController extends SimpleFormController {

	private static final Logger log = Logger
			.getLogger(ReassignGameController.class);

	private UserService m_userService;

	private GameService m_gameService;

	private GameManager m_gameManager;

	public ReassignGameController() {
		// 4 seconds
		setCacheSeconds(4);
	}

	@Override
	protected ModelAndView onSubmit(Object command, BindException errors)
			throws Exception {

		ReassignGame reassignGame = (ReassignGame) command;

		// The live instance if there is one, else the stored game: loading it through the game
		// manager would make it live, and a live game is refused below.
		PersistedGame game = m_gameManager.getGame(
				reassignGame.getGameId(), false);
		if (game == null) game = m_gameService.getGame(reassignGame.getGameId());
		User fromUser = m_userService.getUser(reassignGame.getFromUserId());
		User toUser = m_userService.getUser(reassignGame.getToUserId());
		User otherUser = null;

		if (fromUser == null || toUser == null) {
			errors.reject("reassign_game.bad_user", "Bad user");
		}

		if (game == null) {
			errors.reject("reassign_game.bad_game", "Bad game");
		}

		// Checked even when users or the game are missing, so several errors can stack on one
		// submission.
		if (reassignGame.getFromUserId() == reassignGame.getToUserId()) {
			errors.reject("reassign_game.reassign_self",
					"Cannot reassign to self");
		}

		// Reaching this with no errors means the game and both users exist, so the seat comparison
		// cannot hit null.
		if (errors.getErrorCount() == 0
				&& !game.getPlayer1().equals(fromUser)
				&& !game.getPlayer2().equals(fromUser)) {
			errors.reject("reassign_game.bad_game", "Invalid source user");
		}

		if (errors.getErrorCount() == 0
				&& (fromUser.getAiClass() != null || toUser.getAiClass() != null)) {
			errors.reject("reassign_game.merge_ai", "Cannot assign AI game");
		}

		if (errors.getErrorCount() == 0) {
			// The opponent who keeps their seat, for the duplicate check below.
			otherUser = game.getOtherPlayer(fromUser);
		}

		// For example, moving A's seat in A vs B to C is refused when C already has a game with B.
		if (errors.getErrorCount() == 0
				&& m_gameService.findGame(toUser, otherUser) != null) {
			errors.reject("reassign_game.self_game",
					"Reassignment would result in duplicate game.");
		}

		// Comes last, so a live game is reported only when everything else passed.
		if (errors.getErrorCount() == 0
				&& game.isLive()) {
			errors.reject("reassign_game.live_game",
					"Cannot reassign a live game");
		}

		// succeed or fail back to form
		if (errors.getErrorCount() == 0 && reassignGame.isConfirmed()) {

			log.info(String.format("Reassigning %s from %s and %s",
					game.toString(), fromUser.toString(), toUser.toString()));

			try {

				m_gameService.reassignGame(game, fromUser, toUser);

				// Logged again after the call to record the game's state as it stands after
				// reassignment.
				log.info(String.format("Result %s", game.toString()));

				return new ModelAndView(new RedirectView(getSuccessView()));
			} catch (Exception e) {
				// No return here, so control reaches the final return and the form shows without
				// the game and user entries.
				errors.reject("reassign_game.merge_failed", new String[] { e
						.toString() }, "Merge failed " + e);
			}
		} else {

			if (errors.getErrorCount() == 0) {
				errors.reject("reassign_game.must_confirm",
						"You must confirm this action");

				// fall out to form
				Map<String, Object> model = errors.getModel();
				model.put("game", game);
				model.put("fromUser", fromUser);
				model.put("toUser", toUser);
				return new ModelAndView(getFormView(), model);

			}

		}
		// Reached on any validation error or a failed reassignment, with only the error model.
		return new ModelAndView(getFormView(), errors.getModel());

	}

	public final void setUserService(UserService userService) {
		this.m_userService = userService;
	}

	public void setGameService(GameService gameService) {
		m_gameService = gameService;
	}

	public void setGameManager(GameManager gameManager) {
		m_gameManager = gameManager;
	}

}
