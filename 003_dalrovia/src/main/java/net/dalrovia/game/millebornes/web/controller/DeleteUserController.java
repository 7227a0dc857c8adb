/*
 * Deletes a user in two steps: a first submit shows the user and their games with a must-confirm
 * error, and a confirmed submit deletes the user and redirects. The delete is refused if the id
 * matches no user or if the user still has games. When a delete throws, the form is shown again
 * with the exception text.
 */
package net.dalrovia.game.millebornes.web.controller;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.dalrovia.game.millebornes.web.controller.dto.DeleteUser;
import net.dalrovia.game.millebornes.web.domain.User;
import net.dalrovia.game.millebornes.web.service.GameService;
import net.dalrovia.game.millebornes.web.service.UserService;

import org.apache.log4j.Logger;
import org.springframework.validation.BindException;
import org.springframework.web.bind.ServletRequestUtils;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.SimpleFormController;
import org.springframework.web.servlet.view.RedirectView;

/**
 * Delete a user
 */
public class DeleteUserController extends SimpleFormController {
    /** Logger */
	private static final Logger log = Logger.getLogger(DeleteUserController.class);
    
	/** User service */
	private UserService m_userService;
	
	/** Game service */
	private GameService m_gameService;
	
	public DeleteUserController() {
		// Cache for 4 seconds
		setCacheSeconds(4);
	}
	
	/**
	 * Submit - confirm or delete
	 * 
	 * @param command the command object
	 * @param errors the binding errors
	 */
	protected ModelAndView onSubmit(Object command, BindException errors)
			throws Exception {
		DeleteUser deleteUser = (DeleteUser)command;
		User user = m_userService.getUser(deleteUser.getUserId());
		if (user == null) {
			errors.reject("delete_user.bad_user", "Bad user");
		}
		// Each step checks the error count, so a missing user or a binding error skips the later
		// checks and the delete.
		if (errors.getErrorCount() == 0 && !m_gameService.getGames(user).isEmpty()) {
			errors.reject("delete_user.games_exist", "Cannot delete user with games. Delete them separately.");
		}
		if (errors.getErrorCount() == 0 && deleteUser.isConfirmed()) {
			log.info(String.format("Deleting %s", user.toString()));
			try {
				m_userService.deleteUser(user);
				// A redirect after a successful delete means reloading the result page does not
				// send the delete request again.
				return new ModelAndView(new RedirectView(this.getSuccessView()));
			}
			catch (Exception e) {
				// The exception text serves both as the message argument and within the default
				// message.
				errors.reject("delete_user.delete_failed", new String[] { e.toString() }, "Delete failed " + e);
				return new ModelAndView(this.getFormView(), errors.getModel());
			}
		}
		// With no errors here the only remaining case is an unconfirmed request. For example, id=7
		// unconfirmed with no games gives must_confirm, the form lists user 7, and then a
		// confirmed resubmit deletes them.
		if (errors.getErrorCount() == 0) {
			errors.reject("delete_user.must_confirm", "You must confirm this action");
		}
		// The errors model carries the command and binding result; user and games are added so the
		// confirmation page can list them.
		Map<String, Object> model = errors.getModel();
		model.put("user", user);
		model.put("games", m_gameService.getGames(user));
		return new ModelAndView(this.getFormView(), model);
	}

	/**
	 * Get form backing object
	 * 
	 * @param request the servlet request
	 */
	@Override
	protected Object formBackingObject(HttpServletRequest request)
			throws Exception {
		DeleteUser deleteUser = new DeleteUser();
		// A non-numeric id is ignored and the inherited default command object is used instead.
		if (request.getParameter("id")!=null) {
			try {
				deleteUser.setUserId(ServletRequestUtils.getLongParameter(request, "id"));
				return deleteUser;
			}
			catch (Exception e) {
			}
		}
		return super.formBackingObject(request);
	}
	
	/**
	 * Set user service
	 * 
	 * @param userService the service
	 */
	public final void setUserService(UserService userService) {
		m_userService = userService;
	}
	
	/**
	 * Set game service
	 * 
	 * @param gameService the service
	 */
	public void setGameService(GameService gameService) {
		m_gameService = gameService;
	}
}
