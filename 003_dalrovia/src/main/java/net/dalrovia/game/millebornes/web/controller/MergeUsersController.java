/*
 * Validates and performs an admin merge of two user accounts. onSubmit runs a chain of checks,
 * most guarded by an empty error count, on the two users and on each stored game of either user. A
 * merge happens only when no error was recorded and the form was confirmed; it calls
 * UserService.mergeUsers and redirects. Otherwise the form is redrawn with both users and their
 * opponent lists, which getOpponents builds from each user's games.
 */
package net.dalrovia.game.millebornes.web.controller;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.dalrovia.game.millebornes.web.controller.dto.MergeUsers;
import net.dalrovia.game.millebornes.web.domain.PersistedGame;
import net.dalrovia.game.millebornes.web.domain.User;
import net.dalrovia.game.millebornes.web.service.GameService;
import net.dalrovia.game.millebornes.web.service.UserService;

import org.apache.log4j.Logger;
import org.springframework.validation.BindException;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.SimpleFormController;
import org.springframework.web.servlet.view.RedirectView;

public class MergeUsersController extends SimpleFormController {

	private static final Logger log = Logger
			.getLogger(MergeUsersController.class);

	private UserService m_userService;

	private GameService m_gameService;

	public MergeUsersController() {
		// 4 seconds
		setCacheSeconds(4);
	}

	@Override
	protected ModelAndView onSubmit(Object command, BindException errors)
			throws Exception {

		MergeUsers mergeUsers = (MergeUsers) command;

		// Self-merge is only recorded here; both users are still looked up so the form can be
		// redrawn with them.
		if (mergeUsers.getId1() == mergeUsers.getId2()) {
			errors.reject("merge_user.merge_self", "Cannot merge to self");
		}

		User user1 = m_userService.getUser(mergeUsers.getId1());
		User user2 = m_userService.getUser(mergeUsers.getId2());

		// Every later check except the final form model tests for an empty error count first, so
		// none of them dereferences a missing user.
		if (user1 == null || user2 == null) {
			errors.reject("merge_user.bad_user", "Bad user");
		}

		// A user with an AI class set is an AI player, and either side being one blocks the merge.
		if (errors.getErrorCount() == 0
				&& (user1.getAiClass() != null || user2.getAiClass() != null)) {
			errors.reject("merge_user.merge_ai",
					"Cannot merge with AI player");
		}

		// TODO allow merge comms prefs
		if (errors.getErrorCount() == 0 && user1.getCommsPrefs() != null
				&& user1.getCommsPrefs().size() > 0
				&& user2.getCommsPrefs() != null
				&& user2.getCommsPrefs().size() > 0) {
			// Rejected only when both users have at least one communication preference; a null or
			// empty collection on either side lets the merge continue.
			errors.reject("merge_user.comms_prefs",
					"Merge of Communication Preferences not supported");
		}
		
		// A game between the two users would end with the same user on both sides after the merge.
		if (errors.getErrorCount() == 0
                && m_gameService.findGame(user1, user2) != null) {
            errors.reject("merge_user.self_game",
                    "Game exists between users to be merged.");
        }

		// The loop does not stop at the first problem, so one game can add several errors and
		// several games can repeat the same error.
		if (errors.getErrorCount() == 0) {
			// verify game constraints prior to reassignment
			Collection<PersistedGame> games1 = m_gameService.getGames(user1);
			for (PersistedGame game : games1) {

				if (game.isLive()) {
					errors.reject("merge_user.live_game",
							"Cannot reassign a live game");
				}

				if (game.getPlayer1().equals(user1)) {
					// Seat numbering is zero-based in the model: player1 is seat 0 and player2 is
					// seat 1. For example, user1 with id 42 in the player1 seat needs seat 0's id
					// to equal "42".
					if (!game.getGame().getPlayer(0).getId().equals(
							"" + user1.getId())) {
						errors.reject("merge_user.player_id_mismatch",
								"Player ID mismatch");
					}

					// After the merge, user2 takes over this game against the same opponent, so an
					// existing user2 game with that opponent would become a second one.
					if (m_gameService.findGame(user2, game.getPlayer2()) != null) {
						errors.reject("merge_user.duplicate_game",
								"Merging would result in duplicate game.");
					}
				}
				if (game.getPlayer2().equals(user1)) {
					if (!game.getGame().getPlayer(1).getId().equals(
							"" + user1.getId())) {
						errors.reject("merge_user.player_id_mismatch",
								"Player ID mismatch");
					}

					if (m_gameService.findGame(user2, game.getPlayer1()) != null) {
						errors.reject("merge_user.duplicate_game",
								"Merging would result in duplicate game.");
					}
				}
			}
		}

		// The same checks with the roles swapped; they run only if user1's games raised nothing.
		if (errors.getErrorCount() == 0) {
			// verify game constraints prior to reassignment
			Collection<PersistedGame> games2 = m_gameService.getGames(user2);
			for (PersistedGame game : games2) {

				if (game.isLive()) {
					errors.reject("merge_user.live_game",
							"Cannot reassign a live game");
				}

				if (game.getPlayer1().equals(user2)) {
					if (!game.getGame().getPlayer(0).getId().equals(
							"" + user2.getId())) {
						errors.reject("merge_user.player_id_mismatch",
								"Player ID mismatch");
					}

					if (m_gameService.findGame(user1, game.getPlayer2()) != null) {
						errors.reject("merge_user.duplicate_game",
								"Merging would result in duplicate game.");
					}
				}
				if (game.getPlayer2().equals(user2)) {
					if (!game.getGame().getPlayer(1).getId().equals(
							"" + user2.getId())) {
						errors.reject("merge_user.player_id_mismatch",
								"Player ID mismatch");
					}

					if (m_gameService.findGame(user1, game.getPlayer1()) != null) {
						errors.reject("merge_user.duplicate_game",
								"Merging would result in duplicate game.");
					}
				}
			}
		}

		// succeed or fail back to form
		if (errors.getErrorCount() == 0 && mergeUsers.isConfirmed()) {

			log.info(String.format("Merging %s and %s", user1.toString(),
					user2.toString()));

			try {
				m_userService.mergeUsers(user1, user2);
				return new ModelAndView(new RedirectView(getSuccessView()));
			} catch (Exception e) {
				// The exception text is passed as the message argument, and the form is shown with
				// the error model alone, without the user and opponent entries.
				errors.reject("merge_user.merge_failed", new String[] { e
						.toString() }, "Merge failed " + e);
				return new ModelAndView(getFormView(), errors.getModel());
			}

		} else if(errors.getErrorCount() == 0) {
			// A valid but unconfirmed submission becomes an error so the form comes back for the
			// user to confirm.
			errors.reject("merge_user.must_confirm",
					"You must confirm this action");
		}

		// fall out to form
		Map<String, Object> model = errors.getModel();
		model.put("opponents1", getOpponents(user1, m_gameService
				.getGames(user1)));
		model.put("opponents2", getOpponents(user2, m_gameService
				.getGames(user2)));
		model.put("user1", user1);
		model.put("user2", user2);
		return new ModelAndView(getFormView(), model);
	}

	/**
	 * Returns one entry per game in the games' order, so an opponent met in two games appears
	 * twice; no games gives an empty list.
	 */
	static List<User> getOpponents(User user, List<PersistedGame> games) {

		List<User> opponents = new ArrayList<User>();
		for (PersistedGame game : games) {
			opponents.add(game.getOtherPlayer(user));
		}

		return opponents;
	}

	public final void setUserService(UserService userService) {
		m_userService = userService;
	}

	public void setGameService(GameService gameService) {
		m_gameService = gameService;
	}

}
