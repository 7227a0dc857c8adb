package net.dalrovia.game.millebornes.web.controller;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.dalrovia.game.millebornes.web.controller.dto.ChangePassword;
import net.dalrovia.game.millebornes.web.domain.Authenticator;
import net.dalrovia.game.millebornes.web.domain.LoginAuthenticator;
import net.dalrovia.game.millebornes.web.domain.User;
import net.dalrovia.game.millebornes.web.service.UserPresenceService;
import net.dalrovia.game.millebornes.web.service.UserService;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.validation.BindException;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.SimpleFormController;

/**
 * Controller class to allow user to change their password.  Get 
 * displays the change password form, updates the password and 
 * displays the success page on submit.
 */
public class ChangePasswordController extends SimpleFormController {
	/** Logger */
	private static final Logger log = Logger.getLogger(ChangePasswordController.class);

    /** User service */
	private UserService m_userService;
	
	/** User presence service */
	private UserPresenceService m_userPresenceService;

    /** {@inheritDoc}
    
    	Submit validates the previous password, then updates the new.
    
     */
    @Override
    protected ModelAndView onSubmit(
    		HttpServletRequest request, 
    		HttpServletResponse response, 
    		Object command, 
    		BindException errors) throws Exception {
    	try {
    		ChangePassword newPassword = (ChangePassword) command;
    		User user = m_userPresenceService.getLoggedInUser(request.getSession());
    		LoginAuthenticator credentials = (LoginAuthenticator) user.getAuthenticator(Authenticator.System.LOGIN);
    		if (credentials.getPassword().equals(newPassword.getPassword())) {
    			credentials.setPassword(newPassword.getNewPassword());
    			m_userPresenceService.updateUser(request.getSession(), m_userService.save(user));
    			return new ModelAndView(getSuccessView());
    		}
    	} catch (RuntimeException e) {
    		log.error("Unable to update password", e);
    	}
    	errors.reject("edit_password.failed", "Failed to update your password");
    	return new ModelAndView(getFormView(), errors.getModel());
    }
    
    /** {@inheritDoc} */
    @Override
    protected Object formBackingObject(HttpServletRequest request) throws Exception {
    	return new ChangePassword();
    }

    /**
     * Set user presence service
     * 
     * @param userPresenceService the service
     */
    @Required
    public final void setUserPresenceService(
    		UserPresenceService userPresenceService) {
    	m_userPresenceService = userPresenceService;
    }
    
	/**
	 * Set user service
	 * 
	 * @param userService the service
	 */
	public final void setUserService(UserService userService) {
		m_userService = userService;
	}
}
