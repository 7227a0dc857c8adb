/*
 * Handles the Facebook new-game page. A request with an opponent parameter skips the form and
 * redirects to an existing or newly created game; any other request goes through the normal form
 * flow. On submit, getOpponent resolves either a Facebook friend or an AI user, and onSubmit
 * creates the game through the Facebook service. Failures become global errors, and the form is
 * shown again with the data from referenceData.
 */
package net.dalrovia.game.millebornes.web.controller.facebook;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.dalrovia.game.millebornes.web.domain.PersistedGame;
import net.dalrovia.game.millebornes.web.domain.User;
import net.dalrovia.game.millebornes.web.service.GameService;
import net.dalrovia.game.millebornes.web.service.UserPresenceService;
import net.dalrovia.game.millebornes.web.service.UserService;
import net.dalrovia.game.millebornes.web.service.facebook.FacebookService;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.validation.BindException;
import org.springframework.validation.Errors;
import org.springframework.web.bind.ServletRequestBindingException;
import org.springframework.web.bind.ServletRequestUtils;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.SimpleFormController;

public class NewGameController extends SimpleFormController
{
    private static final Logger log = Logger.getLogger(NewGameController.class);
    
	protected UserService m_userService;
	private GameService m_gameService;
    protected FacebookService m_facebookService;
    private UserPresenceService m_userPresenceService;
    
    
    /**
     * Shortcut ahead of the form workflow. When an opponent id is present, the user is sent to the
     * existing game with that opponent, or to a new one if none exists. A malformed id is only
     * logged and treated as absent.
     */
    @Override
    public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
        Long opponentFbId = null;
    try {
	        // Check to see if they have selected an opponent, and game already exists
	        opponentFbId = ServletRequestUtils.getLongParameter(request, "opponent");
        } catch (ServletRequestBindingException e) {
            log.warn("Invalid opponent ID");
        }
        if (opponentFbId != null) {
	        User user = m_userPresenceService.getLoggedInUser(request.getSession());
	        User opponent = m_facebookService.getUser(opponentFbId, true);
	        PersistedGame game = m_gameService.findGame(user, opponent);
	        if (game == null) {
	        	log.info("Game doesn't exist, creating...");
	        	game = m_facebookService.createGame(user, opponent, request, response);
	        }
	        if (game != null) {
	        	log.info("Game exists, going there...");
	        	// For example, a game with id 42 gives the view name
	        	// "redirect:/fb/table.htm?id=42".
	        	ModelAndView redirect = getRedirect("/fb/table.htm?id=" + game.getId());
	        	if (redirect != null)
	        		return redirect;
	        	return getRedirect("index.htm");
	        }
	    }
    	// Reached when there is no usable opponent id, or when createGame returned null.
    	return super.handleRequest(request, response);
    }
    
	/**
	 * A post with neither selector field gets a blank form. A duplicate game, a null result from
	 * createGame or a RuntimeException each add a global error and fall through to redisplay the
	 * form.
	 */
	@Override
	protected ModelAndView onSubmit(HttpServletRequest request, HttpServletResponse response, Object command, BindException errors) throws Exception {
	    if (!isSubmit(request))
	        return showNewForm(request, response);
	    
    	// getOpponent may already have recorded an error. A null result adds one more, generic
    	// error in the else branch.
    	User opponent = getOpponent(request, response, errors);
        if (opponent != null) {
	        try {
		        User user = m_userPresenceService.getLoggedInUser(request.getSession());
		        // Here a duplicate game is rejected, whereas handleRequest reuses it.
		        if (m_gameService.findGame(user, opponent) != null) {
					log.error("Game already exists");
					errors.reject("new_game.already_exists", "A game with this player already exists");
				} else {
		        	PersistedGame newGame = m_facebookService.createGame(user, opponent, request, response);
		    		if (newGame != null)
		    		    return getRedirect("index.htm");
		    		else
		    		    errors.reject("new_game.failed", "Game creation failed, please report this error.");
		        }
	        } catch (RuntimeException e) {
	        	log.error("Game creation failed", e);
	        	errors.reject("new_game.failed",  "Game creation failed");
	        }
    	} else {
    	    errors.reject("new_game.failed", "Unable to determine requested opponent.");
    	}
    	// The model from errors carries the command object and binding result, so the form keeps
    	// the user's input and shows the messages.
    	Map<String,Object> model = errors.getModel();
        model.putAll(referenceData(request, command, errors));
    	return new ModelAndView(getFormView(), model);
    }

	/**
	 * A present friend_selector_name means a Facebook friend chosen by friend_selector_id, who
	 * must pass isFriend. Otherwise the difficulty parameter names an AI user by nickname. Every
	 * failure returns null. A non-friend or an unparsable id is only logged, and no error is
	 * recorded for it.
	 */
	protected User getOpponent(HttpServletRequest request, HttpServletResponse response, BindException errors) throws ServletRequestBindingException {
		User opponent = null;
        if (request.getParameter("friend_selector_name") != null) {
	        try {
		        Long opponentFbId = ServletRequestUtils.getLongParameter(request, "friend_selector_id");
		        if (opponentFbId == null) {
					log.error("Missing opponent ID");
					errors.reject("new_game.missing_opponent", "You must choose an opponent");
					return opponent;
				}
				if (m_facebookService.isFriend(opponentFbId, request, response)) {
					try {
					    opponent = m_facebookService.getUser(opponentFbId, true);
					    return opponent;
					} catch (Exception e) {
						log.error("Unable to get FB user", e);
						errors.reject("new_game.failed", "Game creation failed");
						return opponent;
					}
				} else {
					log.error(String.format("Cannot create game. %s is not a friend.", m_facebookService.describe(opponentFbId)));
					return null;
				}
	        } catch (ServletRequestBindingException e) {
		        log.error("Invalid opponent ID");
		        return opponent;
		    }
		} else {
	        // A missing difficulty gives null, which is passed to getByNickName as is.
	        String difficulty = ServletRequestUtils.getStringParameter(request, "difficulty");
	        opponent = m_userService.getByNickName(difficulty);
	        if (opponent == null) {
	            log.error("Invalid AI opponent name " + difficulty);
	            errors.reject("new_game.bad_ai_name", "Can't find AI opponent " + difficulty);
	        }
	        return opponent;
		}
	}

	protected ModelAndView goToGame(PersistedGame game, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		return getRedirect("/fb/table.htm?id=" + game.getId());
	}

	/**
	 * The "redirect:" prefix makes Spring send an HTTP redirect instead of rendering a view.
	 */
	protected ModelAndView getRedirect(String location)
	{
		return new ModelAndView("redirect:" + location);
	}

	/**
	 * This mirrors the two branches of getOpponent.
	 */
	protected boolean isSubmit(HttpServletRequest request)
	{
		return request.getParameter("friend_selector_name") != null || request.getParameter("difficulty") != null;
	}

	/**
	 * Keeps the parent's map when there is one. Adds the AI nicknames, which are the values
	 * getOpponent accepts as difficulty, and the training flag, which is false when the parameter
	 * is absent.
	 */
	@Override
    protected Map referenceData(HttpServletRequest request, Object command, Errors errors) throws Exception 
    {
        boolean training = ServletRequestUtils.getBooleanParameter(request, "training", false);
	    Map<String, Object> referenceData = super.referenceData(request, command, errors);
        if (referenceData == null)
            referenceData = new HashMap<String, Object>();
        ArrayList<String> ais = new ArrayList<String>();
        for (User ai: m_userService.getAiPlayers())
            ais.add(ai.getNickName());
        referenceData.put("ai", ais);
        referenceData.put("training", training);
        return referenceData;
    }

	@Required
	public final void setUserService(UserService userService) {
		this.m_userService = userService;
	}
	@Required
	public final void setGameService(GameService gameService) {
		this.m_gameService = gameService;
	}

	public final void setUserPresenceService(UserPresenceService userPresenceService) {
		m_userPresenceService = userPresenceService;
	}

    public void setFacebookService(FacebookService facebookService) {
        m_facebookService = facebookService;
    }
	
}
