/*
 * Connects the game's user and game services to the Facebook REST API through the facebookapi
 * library. Each request-bound call builds a fresh FacebookWebappHelper from the servlet request
 * and response plus the API key and secret. A player is tied to a Facebook id through a
 * DelegatedAuthenticator for the configured system. Names, and sometimes a session key, come from
 * users_getInfo and are held in an Ehcache keyed by Facebook id, where describe and
 * sendNotification read them back and getUserData fills them on a miss. Creating a game persists
 * it, makes the challenger a friend of the opponent, then sends a notification and a feed story.
 */
package net.dalrovia.game.millebornes.web.service.facebook;

import com.google.code.facebookapi.FacebookException;
import com.google.code.facebookapi.FacebookJaxbRestClient;
import com.google.code.facebookapi.FacebookSignatureUtil;
import com.google.code.facebookapi.FacebookWebappHelper;
import com.google.code.facebookapi.IFacebookRestClient;
import com.google.code.facebookapi.ProfileField;
import com.google.code.facebookapi.schema.FriendInfo;
import com.google.code.facebookapi.schema.FriendsAreFriendsResponse;
import com.google.code.facebookapi.schema.UsersGetInfoResponse;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.dalrovia.game.millebornes.web.GameManager;
import net.dalrovia.game.millebornes.web.controller.dto.GameStats;
import net.dalrovia.game.millebornes.web.domain.Authenticator;
import net.dalrovia.game.millebornes.web.domain.CommunicationPreference;
import net.dalrovia.game.millebornes.web.domain.DelegatedAuthenticator;
import net.dalrovia.game.millebornes.web.domain.PersistedGame;
import net.dalrovia.game.millebornes.web.domain.User;
import net.dalrovia.game.millebornes.web.domain.UserVisibility;
import net.dalrovia.game.millebornes.web.service.GameService;
import net.dalrovia.game.millebornes.web.service.UserDescriber;
import net.dalrovia.game.millebornes.web.service.UserService;
import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;

import org.apache.log4j.Logger;

/**
 * Every field is set through a setter after construction, and the methods dereference them, so all
 * setters must run before any service call.
 */
public class FacebookServiceImpl implements FacebookService, UserDescriber {
	
	private final static Logger log = Logger.getLogger(FacebookServiceImpl.class);
	
	private UserService m_userService;
	private GameService m_gameService;
	private String m_appName;
	private String m_appId;
	protected String m_apiKey;
	/**
	 * The secret both builds every Facebook helper and client and checks request signatures in
	 * verify.
	 */
	protected String m_secret;
	protected String m_domain;
	/**
	 * Keys are Long Facebook ids and values are SessionInfo; registerSessionInfo puts entries and
	 * invalidateSessionInfo removes them.
	 */
	private Cache m_cache;
	private Authenticator.System m_system;
	protected CommunicationPreference.Provider m_provider;
	protected String m_callbackPath;
	protected GameManager m_gameManager;
	private String m_appRoot;
	
	/**
	 * Snapshot of one Facebook user: id, optional session key and names. It is Serializable so it
	 * can be stored in the Ehcache.
	 */
	public static class SessionInfo implements Serializable {
				
		private static final long serialVersionUID = -1338950653092754415L;
		
		private enum KEY {
			SESSION_KEY,
			FIRST_NAME,
			LAST_NAME
		}
		
		private final Long m_fbId;
		/**
		 * Holds the first and last name, either of which is null when the profile lookup failed.
		 */
		private final Map<KEY, Object> m_userData = new HashMap<KEY, Object>();
		private final String m_sessionKey;
		
		public SessionInfo(Long fbId, String sessionKey, String firstName, String lastName) {
			m_fbId = fbId;
			m_sessionKey = sessionKey;
			m_userData.put(KEY.FIRST_NAME, firstName);
			m_userData.put(KEY.LAST_NAME, lastName);
		}
		
		public String getSessionKey() {
			return m_sessionKey;
		}
		
		public Long getFacebookId() {
			return m_fbId;
		}
		
		/**
		 * For example, last name "Smith" and id 42 give "Smith:42", and a null last name gives
		 * just "42".
		 */
		public String getDescription() {
			String lastName = (String) m_userData.get(KEY.LAST_NAME);
			if(lastName != null) {
				return lastName + ":" + getFacebookId();
			} else {
				return "" + getFacebookId();
			}
		}
		
		public String getFirstName() {
			return (String) m_userData.get(KEY.FIRST_NAME);
		}
		
		@Override
		public String toString() {
			// For example, id 42 and names Ann and Smith give "42:[Ann Smith]"; a null name prints
			// as "null".
			return String.format("%d:[%s %s]", 
					m_fbId,
					m_userData.get(KEY.FIRST_NAME),
					m_userData.get(KEY.LAST_NAME));
		}
		
	}
	
	@Override
	public boolean isLoggedIn(HttpServletRequest request, HttpServletResponse response) {
		// The helper reads the login state from the request's Facebook parameters.
		return getFacebook(request, response).isLogin();
	}
	
	@Override
	public User getUser(Long fbId, boolean create) {
		// Look up the player for this fb id, creating one if requested
    	User user = m_userService.getUser(m_system, fbId.toString());
    	// A new player gets the id as nickname, friends-only visibility, a delegated authenticator
    	// and one communication preference before it is persisted.
    	if (user == null && create) {
    		user = new User();
    		user.setNickName(fbId.toString());
    		user.setVisibility(UserVisibility.FRIENDS);
    		user.addAuthenticator( new DelegatedAuthenticator(user, m_system, fbId.toString()) );
    		user.getCommsPrefs().add( new CommunicationPreference(
    				user, m_provider, fbId.toString(), 1, true, "86400,604800,604800", 86400 ));  // TODO magic numbers
    		m_userService.persist(user);
    		log.info(String.format("Created new User %s ID:%d", user, user.getId()));
    	}
    	return user;
	}
	
	@Override
	public Long getUserId(HttpServletRequest request, HttpServletResponse response) {
		return getFacebook(request,response).getUser();
	}
	
	@Override
	public void redirectToAdd(HttpServletRequest request, HttpServletResponse response) {
		FacebookWebappHelper<Object> facebook = getFacebook(request,response);
		// Outside the callback path, the add flow returns to index.htm?added=true.
		facebook.redirect(facebook.getAddUrl(getNextPath(request, "index.htm?added=true")));
	}
	
	/**
	 * Strips the callback prefix so Facebook can return to the same page. With callback "/fb/" and
	 * URI "/fb/table.htm?id=5", the result is "table.htm?id=5". A URI equal to the prefix, or
	 * outside it, returns the given path instead.
	 */
	protected String getNextPath(HttpServletRequest request, String path) {
		String nextUrl = null;
		String requestURI = request.getRequestURI();
		if (requestURI.startsWith(m_callbackPath) && requestURI.length() > m_callbackPath.length()) {
			nextUrl = requestURI.substring(m_callbackPath.length());
			if(request.getQueryString() != null) {
				nextUrl = nextUrl + "?" + request.getQueryString();
			}
		} else {
			nextUrl = path;
		}
		return nextUrl;
	}
	
	@Override
	public Long getFacebookId(User user) {
		DelegatedAuthenticator authenticator = (DelegatedAuthenticator) user.getAuthenticator(m_system);
		if(authenticator != null) {
			return new Long(authenticator.getForeignId());
		} else {
			return null;
		}
	}
	
	@Override
	public PersistedGame createGame(User user, User opponent, HttpServletRequest request, HttpServletResponse response) {
		
		// Create a new game
		PersistedGame createdGame;
		try { 
			createdGame = m_gameService.createGame(user, opponent);
		} catch (RuntimeException e) {
			log.error("Unable to create game", e);
			return null;
		}
		log.info("Created game " + createdGame.getId() + " between " + describe(user) + " and " + describe(opponent));
		
		// Make the challenger a friend of the opponent
		opponent.getFriends().add(user);
		// The object returned by save replaces opponent for the notification step.
		opponent = m_userService.save(opponent);
		
		// Notify the opponent
		if(opponent.getAuthenticator(m_system) != null) {
			sendNewGameNotification(user, opponent, createdGame, request, response);
		}

		return createdGame;
	}
	
	protected void sendNewGameNotification(User user, User opponent, PersistedGame createdGame, HttpServletRequest request, HttpServletResponse response) {
		// Every failure is caught and logged, so a failed notification never undoes the game that
		// was already created.
		try {
			// Checked only when the JVM runs with assertions enabled.
			assert( getFacebookId(opponent) != null );
			FacebookWebappHelper<Object> facebook = getFacebook(request, response);
			IFacebookRestClient<Object> client = facebook.getFacebookRestClient();
			
			// Direct notification to the opponent
			client.notifications_send(
					Collections.singletonList(getFacebookId(opponent)), 
					"started a game of <fb:application-name /> with you. Click here to <a href=\"" 
						+ getAppRoot() + m_appName 
						+ "/table.htm?id=" 
						+ createdGame.getId()
						+ "\">play</a>.");
			
			// News feed story about the new game
			String titleTemplate = "{actor} is playing <a href=\"http://apps.facebook.com/" + m_appName +"/new_game.htm?opponent=" + facebook.getUser() +"\"><fb:application-name linked=\"false\"/></a> with {target}.";
			
			Map<String,CharSequence> titleData = new HashMap<String,CharSequence>();
			
			String bodyTemplate = "<fb:application-name linked=\"false\"/> is the best ever adaptation of the classic card game <a href=\"http://www.google.com/search?hl=en&q=%22mille+bornes%22+game\">Mille Bornes</a>.";
			
			Map<String,CharSequence> bodyData = Collections.emptyMap();
			
			String bodyGeneral = null;
			
			Collection<Long> targetIds = Collections.singletonList(getFacebookId(opponent));
			
			client.feed_publishTemplatizedAction(titleTemplate, titleData, bodyTemplate, bodyData, bodyGeneral, targetIds, null, null);
			log.info("Published action of " + describe(user));
			
		} catch(Exception e) {
			log.error("Unable to send facebook notification", e);
		}
	}
	
	@Override
	public boolean verify(HttpServletRequest request) {
		// Checks the signature over all request parameters using the app secret.
		return FacebookSignatureUtil.autoVerifySignature(request.getParameterMap(), m_secret);
	}
	
	@Override
	public SessionInfo getSessionInfo(User user) {
		return getSessionInfo(getFacebookId(user));
	}
	
	private SessionInfo getSessionInfo(Long facebookId) {
		// Returns null when the id has no cache entry.
		Element element = m_cache.get(facebookId);
		return element != null ? (SessionInfo)element.getValue() : null;
	}
	
	@Override
	public SessionInfo registerSessionInfo(User user, HttpServletRequest request, HttpServletResponse response, boolean thisSession) {
		// Always fetches fresh data and overwrites any cached entry for the user's Facebook id.
		SessionInfo sessionInfo = fetchSessionInfo(user, request, response, thisSession);
		log.debug(String.format("Registered session info for %s",
				sessionInfo.getDescription()));
		m_cache.put(new Element(getFacebookId(user), sessionInfo));
		return sessionInfo;
	}
	
	protected SessionInfo fetchSessionInfo(User user, HttpServletRequest request, HttpServletResponse response, boolean thisSession) {
		String firstName = null, lastName = null;
		// Unboxing throws NullPointerException if the user has no Facebook authenticator, so
		// callers must pass linked users.
		long fbId = getFacebookId(user);
	    IFacebookRestClient<Object> client = getFacebook(request, response).getFacebookRestClient();
	    // A failed lookup is only logged; the SessionInfo is still built, with null names.
	    try {
		    long start = System.currentTimeMillis();
		    UsersGetInfoResponse infoResponse = (UsersGetInfoResponse) client.users_getInfo(Collections.singletonList(fbId), EnumSet.of(ProfileField.FIRST_NAME, ProfileField.LAST_NAME));
		    // Only one id was requested, so the first returned user is the one asked for.
		    firstName = infoResponse.getUser().get(0).getFirstName();
		    lastName = infoResponse.getUser().get(0).getLastName();
			log.debug(String.format("users_getInfo took %dms", (System.currentTimeMillis() - start)));
	    } catch (Exception e) {
	    	log.warn(String.format("Unable to get info for user %d", getFacebookId(user)));
	    }
	    // The session key is kept only when thisSession is true; otherwise it is null.
	    return new SessionInfo(fbId, thisSession ? client.getCacheSessionKey() : null, firstName, lastName);
	}
	
	@Override
	public synchronized void invalidateSessionInfo(User user) {
		Long fbId = getFacebookId(user);
		if(fbId == null) {
			log.warn(String.format("Unable to unregister FB session info for %s without fbId", user));
		} else {
			log.debug(String.format("Unregistering FB session info for %s", describe(user)));
			if(!m_cache.remove(fbId)) {
				log.warn(String.format("Failed to unregister FB session info for %s", user));
			}
		}
	}
	
	@Override
	public String describe(User user) {
		Long fbId = getFacebookId(user);
		return describe(fbId);
	}
	
	@Override
	public String describe(Long fbId) {
		if(fbId != null) {
			SessionInfo sessionInfo = getSessionInfo(fbId);
			if(sessionInfo != null) {
				return sessionInfo.getDescription() + ":" + m_system;
			}
		}
		return "[" + fbId + "]"; 
		
	}
	
	@Override
	public SessionInfo getUserData(User user, HttpServletRequest request, HttpServletResponse response) {
		SessionInfo sessionInfo = getSessionInfo(user);
		if(sessionInfo == null) {
			sessionInfo = registerSessionInfo(user, request, response, false);
		}
		return sessionInfo;
	}
	
	private FacebookWebappHelper<Object> getFacebook(HttpServletRequest request, HttpServletResponse response) {
		// A new helper is created on each call and never reused across requests; the time taken is
		// logged at debug level.
		long start = System.currentTimeMillis();
		FacebookWebappHelper<Object> facebook = FacebookWebappHelper.newInstanceJaxb(request, response, m_apiKey, m_secret);
		log.debug(String.format("Creating Facebook took %dms", System.currentTimeMillis() - start));
		return facebook;
	}
	
	@Override
	public String getSessionKey(HttpServletRequest request, HttpServletResponse response) {
		return getFacebook(request, response).getFacebookRestClient().getCacheSessionKey();
	}
	
	@Override
	public void updateProfile(User user, HttpServletRequest request, HttpServletResponse response) {
		try {
			FacebookWebappHelper<Object> facebook = getFacebook(request, response);
		    boolean success = facebook.getFacebookRestClient().profile_setFBML(null,
		    		getProfileFbml(facebook, request, user),
		    		null,
		    		null,
		    		getMainFbml(facebook, request, user));
		    log.debug("profile_setFBML() returned " + success);
		    if(success) {
		    	log.info("Posted profile FBML for " + describe(user));
		    } else {
		    	log.info("Failed to post profile FBML for " + describe(user));
		    }
		} catch(Exception e) {
			log.error("Unable to post to profile", e);
		}
	}
	
	@Override
	public boolean sendNotification(User from, Long recipient, String message) {
		IFacebookRestClient<Object> client = new FacebookJaxbRestClient(m_apiKey, m_secret, getSessionInfo(from).getSessionKey());
		ArrayList<Long> recipients = new ArrayList<Long>();
		recipients.add(recipient);
		boolean mobile = false;
		try {
			client.notifications_send(recipients, message, mobile);
			return true;
		} catch(FacebookException e) {
			log.error("Failed to send notification", e);
			if(e.getCode() == 102) {
				invalidateSessionInfo(from);
			}
			return false;
		}
	}
	
	private String getProfileFbml(FacebookWebappHelper<Object> facebook, HttpServletRequest request, User user) {
		// Builds the profile box markup from the player's game stats. The win rate is won × 100 /
		// played, so 3 wins in 4 games shows " (75.00%)". It is left out when no games were
		// played, which avoids dividing by zero.
		String fbml = "";
		GameStats gameStats = m_gameManager.getGameStats(user);
		fbml += "<table width=\"100%\">";
		fbml += "<tr>";
		// The icon URL is the domain plus callback path with "../i/" appended, so it resolves one
		// level above the callback path.
		fbml += "<td width=\"75\" rowspan=\"4\"><div style=\"width:64px;height:64px;background-repeat:no-repeat;background-image:url(http://" + m_domain + m_callbackPath + "../i/icon-64x64-3.gif)\"/></td>";
		// fb:time receives the current time in whole epoch seconds.
		fbml += "<td style=\"text-align:center\" colspan=\"3\">My <fb:application-name /> stats (<fb:time t=\"" + (System.currentTimeMillis() / 1000) +"\"/>)</td>";
		fbml += "</tr>";
		fbml += "<tr>";
		fbml += "<td style=\"text-align:center\"><b>Games</b></td><td style=\"text-align:center\"><b>Played</b></td><td style=\"text-align:center\"><b>Won</b></td>";
		fbml += "</tr>";
		fbml += "<tr>";
		fbml += "<td style=\"text-align:center\">" + gameStats.getGamesInPlay() 
		+ "</td><td style=\"text-align:center\">" + gameStats.getGamesPlayed() 
		+ "</td><td style=\"text-align:center\">" + gameStats.getGamesWon() 
		+ (gameStats.getGamesPlayed() == 0 ? "" : " (" + String.format("%2.2f", (gameStats.getGamesWon() * 100.0) / gameStats.getGamesPlayed()) + "%)")
		+ "</td>";
		fbml += "</tr>";
		fbml += "<tr>";
		fbml += "<td colspan=\"3\">&nbsp;</td>";
		fbml += "</tr>";
		fbml += "</table>";
		// The link to current games is wrapped in fb:visible-to-owner, so only the profile's owner
		// sees it.
		fbml += "<fb:visible-to-owner><a href=\"http://apps.facebook.com/" + m_appName + "/\">Click here to access your current games</a>";
		fbml += "<br/>";
		fbml += "<br/></fb:visible-to-owner>";
		// The challenge link names the current request's Facebook user as the opponent.
		fbml += "<a href=\"http://apps.facebook.com/" + m_appName + "/new_game.htm?opponent=" + facebook.getUser() +"\">Challenge me to a game</a>";
		return fbml;
	}
	
	private String getMainFbml(FacebookWebappHelper<Object> facebook, HttpServletRequest request, User user) {
		// Shows the same stats as getProfileFbml, with the same zero-played guard on the win rate,
		// as a plain two-column table.
		String fbml = "";
		GameStats gameStats = m_gameManager.getGameStats(user);
		fbml += "<table width=\"100%\">";
		fbml += "<tr><td>Games in play</td><td>" + gameStats.getGamesInPlay() + "</td></tr>";
		fbml += "<tr><td>Total games played</td><td>" + gameStats.getGamesPlayed() + "</td></tr>";
		fbml += "<tr><td>Won</td><td>" + gameStats.getGamesWon() + (gameStats.getGamesPlayed() == 0 ? "" : " (" + String.format("%2.2f", (gameStats.getGamesWon() * 100.0) / gameStats.getGamesPlayed()) + "%)") + "</td></tr>";
		fbml += "</table><p/>";
		fbml += "<fb:visible-to-owner><a href=\"http://apps.facebook.com/" + m_appName + "/\">My current games</a>";
		fbml += "<br/>";
		fbml += "<br/></fb:visible-to-owner>";
		fbml += "<a href=\"http://apps.facebook.com/" + m_appName + "/new_game.htm?opponent=" + facebook.getUser() +"\">Challenge me to a game</a>";
		return fbml;
	}
	
	@Override
	public boolean isFriend(Long opponentFbId, HttpServletRequest request, HttpServletResponse response) {
		try {
			// getUserId builds a second helper from the same request to find the current user.
			FriendsAreFriendsResponse friends_areFriends = (FriendsAreFriendsResponse) getFacebook(request, response).getFacebookRestClient().friends_areFriends(getUserId(request, response), opponentFbId);
			if(friends_areFriends.getFriendInfo().size() == 1) {
				return friends_areFriends.getFriendInfo().get(0).isAreFriends();
			} else {
				log.error("Unexpected response from friends check with " + opponentFbId);
			}
		} catch(FacebookException e) {
			log.error("Unable to check if friends with " + opponentFbId, e);
		}
		return false;
	}
	
	public void setAppName(String appName) {
		m_appName = appName;
	}
	
	@Override
	public String getAppName() {
		return m_appName;
	}
	
	/**
	 * The injected cache must hold SessionInfo values keyed by Long Facebook ids.
	 */
	public void setCache(Cache cache) {
		m_cache = cache;
	}
	
	public Cache getCache() {
		return m_cache;
	}
	
	public void setUserService(UserService userService) {
		m_userService = userService;
	}
	
	public void setApiKey(String apiKey) {
		m_apiKey = apiKey;
	}
	
	@Override
	public String getAddUrl(String next, HttpServletRequest request, HttpServletResponse response) {
		return getFacebook(request,response).getAddUrl(next);
	}
	
	@Override
	public String getLoginUrl(String next, HttpServletRequest request, HttpServletResponse response) {
		return null;
	}
	
	public void setSecret(String secret) {
		m_secret = secret;
	}
	
	public void setProvider(CommunicationPreference.Provider provider) {
		m_provider = provider;
	}
	
	@Override
	public String getCallbackPath() {
		return m_callbackPath;
	}
	
	/**
	 * getNextPath uses this as a URI prefix, and the profile icon URL resolves relative to it.
	 */
	public void setCallbackPath(String callbackPath) {
		m_callbackPath = callbackPath;
	}

	/**
	 * The system names which authenticator links a player to Facebook, and it also appears in
	 * describe's output.
	 */
	public void setSystem(Authenticator.System system) {
		m_system = system;
	}
	
	@Override
	public Authenticator.System getSystem() {
		return m_system;
	}

	public void setDomain(String domain) {
		m_domain = domain;
	}
	
	@Override
	public String getDomain() {
		return m_domain;
	}

	public void setGameManager(GameManager gameManager) {
		m_gameManager = gameManager;
	}
	
	public void setGameService(GameService gameService) {
		m_gameService = gameService;
	}

	@Override
	public String getAppRoot() {
		return m_appRoot;
	}

	/**
	 * Prefixed to the app name in the new-game notification link.
	 */
	public void setAppRoot(String appRoot) {
		m_appRoot = appRoot;
	}

	public String getAppId() {
		return m_appId;
	}

	/**
	 * In this class the app id is only stored and returned.
	 */
	public void setAppId(String appId) {
		m_appId = appId;
	}

}
