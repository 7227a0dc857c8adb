package net.dalrovia.game.millebornes.web.service.facebook;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.dalrovia.game.millebornes.web.domain.Authenticator;
import net.dalrovia.game.millebornes.web.domain.PersistedGame;
import net.dalrovia.game.millebornes.web.domain.User;

/**
 * Interface providing facebook - specific functionality.
 * 
 *
 */
public interface FacebookService {

	/**
	 * Returns a (possibly non-persisted) User object for the given fbId.
	 * 
	 * @param fbId Facebook ID
	 * @param fetch if true then User object will be persisted
	 * @return a suitable user object, fetching or creating if necessary
	 * @throws RuntimeException if fetch is true and user is unknown to app
	 */
    public abstract User getUser(Long fbId, boolean fetch);

    /**
     * Returns fbId from supplied User object
     * 
     * @param user supplied user
     * @return Facebook ID
     */
    public abstract Long getFacebookId(final User user);

    /** @see net.dalrovia.game.millebornes.web.service.GameService#createGame(net.dalrovia.game.millebornes.web.domain.User, net.dalrovia.game.millebornes.web.domain.User) */
    public abstract PersistedGame createGame(final User caller, final User opponent, final HttpServletRequest request, final HttpServletResponse response);

    /**
     * Clears all session information from the supplied user
     * 
     * @param user User to clear session information for
     */
    public abstract void invalidateSessionInfo(final User user);

    /** @return descriptive string for User object */
    public abstract String describe(final User user);
    
    /** @return descriptive string for ID */
    public abstract String describe(final Long fbId);

    /**
     * Returns, from persisted session, parameters associated with user.
     * 
     * @param user user to get session info for. May be null - in which case null is returned
     * @return session info for user
     */
    public abstract FacebookServiceImpl.SessionInfo getSessionInfo(final User user);

    /** Clears session info, checks if user is valid player, and returns information retrieved from Bebo */
    public abstract FacebookServiceImpl.SessionInfo getUserData(final User forUser, final HttpServletRequest request, final HttpServletResponse response);

	/**
	 * Checks signature of request to confirm it has come from Facebook or Bebo 
	 * 
	 * @param request call to check
	 * @return true if request is valid
	 */
	public abstract boolean verify(final HttpServletRequest request);

    /**
     * Persists current session information for a user.
     * 
     * @param user user to register information for
     * @param request current HttpServletRequest
     * @param response current HttpServletResponse
     * @param strongConsent consent flag
     * @return registered session information. null if session key is not set
     */
    public abstract FacebookServiceImpl.SessionInfo registerSessionInfo(final User user, final HttpServletRequest request, final HttpServletResponse response, final boolean strongConsent);
    
    /**
     * Returns Facebook ID of current user.
     * 
     * To be called with current request object as context. It is assumed
     * that function has been called from within the context of an active
     * Facebook application, and thus request and session objects will
     * have been populated with the necessary parameters.
     * 
     * @param request current HttpServletRequest
     * @param response current HttpServletResponse
     * 
     * @return Facebook ID user of active user
     */
    public abstract Long getUserId(final HttpServletRequest request, final HttpServletResponse response);
    
    /**
     * Redirects request to "Add" Facebook app page.
     * 
     * (Adding an app will cause the current logged in user's browser to
     *  return after addition)
     *  
     * @param request current HttpServletRequest
     * @param response current HttpServletResponse
     */
    public abstract void redirectToAdd(final HttpServletRequest request, final HttpServletResponse response);

    /**
     * Returns request-specific Facebook session key 
     * 
     * @param request current HttpServletRequest
     * @param response current HttpServletResponse
     * @return Facebook session key - can be null if not found
     */
    public abstract String getSessionKey(final HttpServletRequest request, final HttpServletResponse response);

    /** @return appropriate Authenticator.System value for this authentication service */
    public abstract Authenticator.System getSystem();

    /** @return callback path */
    public abstract String getCallbackPath();

    /** @return true if current user is a friend of the opponent */
	public boolean isFriend(Long opponentFbId, HttpServletRequest request, HttpServletResponse response);

	/** @return domain of server */
	public String getDomain();
	
	/** @return app name */
	public String getAppName();
	
	/** 
	 * Updates FB profile info for caller. Does not fail if
	 * unable to update for some reason.
	 * 
	 * @param user user to update profile
	 * @param request current HttpServletRequest 
	 * @param response current HttpServletResponse
	 */
	public void updateProfile(final User user, final HttpServletRequest request, final HttpServletResponse response);

	/** @return link to root of App */
	public abstract String getAppRoot();

	/** @return true if sending was successful */
	public abstract boolean sendNotification(final User user, final Long fbId, final String message);

	/**
	 * Returns URL to which user should be redirected to effect the addition of the app to his profile. If next is not blank, this is where he will be redirected once installation is complete
	 * @param next where to go once installation is complete 
	 * @return URL to perform installation
	 */
	public abstract String getAddUrl(String next, HttpServletRequest request, HttpServletResponse response);

	/**
	 * Returns URL to which user should be redirected to login. If next is not blank, this is where he will be redirected once login is complete
	 * @param next where to go once login is complete 
	 * @return URL to perform login
	 */
	public abstract String getLoginUrl(String next, HttpServletRequest request, HttpServletResponse response);

	/** @return true if user is logged in */
	public boolean isLoggedIn(HttpServletRequest request, HttpServletResponse response);
}
