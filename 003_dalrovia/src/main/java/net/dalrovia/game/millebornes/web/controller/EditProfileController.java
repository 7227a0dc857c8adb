package net.dalrovia.game.millebornes.web.controller;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.dalrovia.game.millebornes.web.domain.User;
import net.dalrovia.game.millebornes.web.service.UserPresenceService;
import net.dalrovia.game.millebornes.web.service.UserService;

import org.springframework.beans.factory.annotation.Required;
import org.springframework.validation.BindException;
import org.springframework.web.bind.ServletRequestDataBinder;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.SimpleFormController;

/**
 * Controller class to support editing of user's profile
 */
public class EditProfileController extends SimpleFormController { 
	
    /** User service */
	private UserService m_userService;
	
	/** User presence service */
	private UserPresenceService m_userPresenceService;

    /** {@inheritDoc} */
    @Override
    protected ModelAndView onSubmit(
    		HttpServletRequest request, 
    		HttpServletResponse response, 
    		Object command, 
    		BindException errors) throws Exception {
    	try {
    		User modifiedUser = (User) command;
    		m_userPresenceService.updateUser(request.getSession(), m_userService.save(modifiedUser));
    		return new ModelAndView(getSuccessView());
    	} catch (RuntimeException e) {
    		e.printStackTrace();
    		// The refused values were bound into the session's user: put the stored one back
    		m_userPresenceService.updateUser(request.getSession(), m_userService.getUser(((User) command).getId()));
    		errors.reject("edit_profile.failed", "Failed to update your details");
    		return new ModelAndView(getFormView(), errors.getModel());
    	}
    }
    
    /** Binds only what the form edits onto the session's user: no id, e-mail or confirmation */
    @Override
    protected void initBinder(HttpServletRequest request, ServletRequestDataBinder binder) throws Exception {
    	binder.setAllowedFields(new String[] { "nickName", "firstName", "lastName", "visibility" });
    }

    /** {@inheritDoc} */
    @Override
    protected Object formBackingObject(HttpServletRequest request) throws Exception {
    	return m_userPresenceService.getLoggedInUser(request.getSession());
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
