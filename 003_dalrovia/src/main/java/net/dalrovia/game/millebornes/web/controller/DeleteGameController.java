/*
 * Deletes a stored game on form submit, after checking that the game exists, that the logged-in
 * user is an administrator or one of its two players, and that the game manager does not report it
 * as live. The deletion itself runs while the game lock manager holds the game's lock. Each
 * refusal or runtime failure adds a global error and the form is shown again. Only a submit with
 * no errors reaches the inherited success handling. The form's command is pre-filled with the game
 * id taken from the "id" request parameter.
 */
package net.dalrovia.game.millebornes.web.controller;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.dalrovia.game.millebornes.web.GameManager;
import net.dalrovia.game.millebornes.web.controller.dto.DeleteGame;
import net.dalrovia.game.millebornes.web.domain.PersistedGame;
import net.dalrovia.game.millebornes.web.domain.User;
import net.dalrovia.game.millebornes.web.service.GameLockManager;
import net.dalrovia.game.millebornes.web.service.GameService;
import net.dalrovia.game.millebornes.web.service.UserPresenceService;
import net.dalrovia.game.millebornes.web.service.UserService;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.validation.BindException;
import org.springframework.web.bind.ServletRequestUtils;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.SimpleFormController;

/**
 * Controller class to delete a game
 */
public class DeleteGameController extends SimpleFormController {
	/** Logger */
	private static final Logger log = Logger.getLogger(DeleteGameController.class);

	/** Game manager */
	private GameManager m_gameManager;
	
	/** Game service */
	private GameService m_gameService;
	
	/** User presence service */
	private UserPresenceService m_userPresenceService;
	
	/** Game lock manager service */
	private GameLockManager m_gameLockManager;
	
	/** User service */
	private UserService m_userService;

	/**
	 * Method invoked on submit.
	 * 
	 * Delete the game if not currently running
	 * 
	 * @param request the servlet request
	 * @param response the servlet response
	 * @param command the command object
	 * @param errors the binding errors
	 */
	@Override
	protected ModelAndView onSubmit(
			HttpServletRequest request, 
			HttpServletResponse response,
			Object command, 
			BindException errors) throws Exception {
		try {
			User user = m_userPresenceService.getLoggedInUser(request.getSession());
			DeleteGame deleteGame = (DeleteGame)command;
			PersistedGame game = m_gameService.getGame(deleteGame.getGameId());
			// An unknown id does not throw: it becomes a not-found error, and the form is shown
			// again below.
			if (game == null) {
				log.error(String.format("Game with ID %d not found on delete", deleteGame.getGameId()));
				errors.reject("delete_game.not_found", "No such game");
			}
			else {
				// Either player of the game may delete it, as may any user the user service
				// reports as an administrator.
				if (m_userService.isAdmin(user) ||
					game.getPlayer1().equals(user) ||
					game.getPlayer2().equals(user)) {
					// A game that the game manager reports as live is refused, so it is never
					// removed while it is being played.
					if (m_gameManager.isLive(game.getId())) {
						log.error("Cannot delete a live game");
						errors.reject("delete_game.live", "The game is being played");
					}
					else {
						// The lock is taken before deleting, and the finally block releases it
						// even when deleteGame throws. That exception then reaches the outer catch
						// and becomes the generic failure error.
						m_gameLockManager.acquire(game);
						try {
							m_gameService.deleteGame(game.getId());
							log.info("Game " + game + " deleted");
						}
						finally {
							m_gameLockManager.release(game);
						}
					}
				}
				else {
					log.error("Game can only be deleted by administrator or one of its players");
					errors.reject("delete_game.not_yours", "Only its players can delete a game");
				}
			}
		}
		catch (RuntimeException e) {
			log.error("Delete game failed", e);
			errors.reject("delete_game.failed","Game deletion failed");
		}
		// A refused deletion shows the form with its error
		if (errors.hasErrors()) {
			return showForm(request, response, errors);
		}
		// Reached only with no errors; the inherited handling goes on to the configured success
		// view.
		return super.onSubmit(request, response, command, errors);
	}

	@Override
	protected Object formBackingObject(HttpServletRequest request)
			throws Exception {
		DeleteGame deleteGame = new DeleteGame();
		// The id is filled in only when it parses as a long. A missing or non-numeric "id" falls
		// back to the inherited default command object.
		if (request.getParameter("id") != null) {
			try {
				deleteGame.setGameId(ServletRequestUtils.getLongParameter(request, "id"));
				return deleteGame;
			}
			catch (Exception e) {
			}
		}
		return super.formBackingObject(request);
	}

	/**
	 * Only the game service is marked required, although onSubmit uses all five collaborators.
	 */
	@Required 
	public final void setGameService(GameService gameService) {
		m_gameService = gameService;
	}
	
	public void setGameManager(GameManager gameManager) {
		m_gameManager = gameManager;
	}
	
	public void setUserPresenceService(UserPresenceService userPresenceService) {
		m_userPresenceService = userPresenceService;
	}
	
	public void setUserService(UserService userService) {
		m_userService = userService;
	}
	
	public void setGameLockManager(GameLockManager gameLockManager) {
		this.m_gameLockManager = gameLockManager;
	}
}
