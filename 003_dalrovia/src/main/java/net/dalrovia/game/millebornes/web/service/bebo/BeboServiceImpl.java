/*
 * Adapts the Facebook service base class to the Bebo API. Each override builds a request object
 * from the platform library, gives it either the user's stored session key or the current
 * request's key, executes it, and logs API failures instead of throwing them. afterPropertiesSet
 * must run before redirectToAdd, which passes along the static library configuration that
 * afterPropertiesSet builds from the secret and API key. The caller's identity comes from the
 * signed request's session key parameter, and getUserId caches the resolved ID in the HTTP
 * session.
 */
package net.dalrovia.game.millebornes.web.service.bebo;

import com.rendano.platform.lib.ApiException;
import com.rendano.platform.lib.SignatureUtil;
import com.rendano.platform.lib.api.BeboMethod;
import com.rendano.platform.lib.api.feed.PublishTemplatizedAction;
import com.rendano.platform.lib.api.friends.AreFriends;
import com.rendano.platform.lib.api.friends.FriendInfo;
import com.rendano.platform.lib.api.notifications.SendNotifications;
import com.rendano.platform.lib.api.profile.SetProfileSnml;
import com.rendano.platform.lib.api.users.GetInfo;
import com.rendano.platform.lib.api.users.GetLoggedInUser;
import com.rendano.platform.lib.api.users.UserInfo;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.dalrovia.game.millebornes.web.controller.dto.GameStats;
import net.dalrovia.game.millebornes.web.domain.PersistedGame;
import net.dalrovia.game.millebornes.web.domain.User;
import net.dalrovia.game.millebornes.web.service.facebook.FacebookServiceImpl;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONObject;
import org.springframework.beans.factory.InitializingBean;

/**
 * 
 * As FacebookServiceImpl except implementing the Bebo API (which is SO
 * similar, as to make the code practically the same).
 * 
 * @see FacebookServiceImpl
 *
 */
public class BeboServiceImpl extends FacebookServiceImpl implements InitializingBean {

	/** Session attribute name for Bebo user ID */
	private static final String BEBO_USER_ID_ATTR = "BEBO_USER_ID";

	/** Bebo API endpoint URL */
	private static final String BEBO_API_URL = "http://api.rendano.com/restserver.php";

	private static final Logger log = Logger.getLogger(BeboServiceImpl.class);

	/** @see InitializingBean#afterPropertiesSet() */
	@Override
	public void afterPropertiesSet() throws Exception {
		// Nasty - this is a static ... 
		BeboMethod.defaultConfig =  new BeboMethod.Configuration(m_secret, m_apiKey, BEBO_API_URL);
	}

	/** @see FacebookServiceImpl#sendNewGameNotification(User, User, PersistedGame, HttpServletRequest, HttpServletResponse) */
	protected void sendNewGameNotification(final User user, final User opponent, final PersistedGame createdGame, final HttpServletRequest request, final HttpServletResponse response) {
		// Links the opponent to the new game's table page by game id; the application-name tag is
		// left for the platform to render.
		String message = "started a game of <a href=\""+ getAppRoot() + getAppName() +"/table.htm?id=" + createdGame.getId() + "\"><fb:application-name /></a> with you. Come and play.";
		// Sent with the creating user's stored session key, so the opponent's ID, turned into a
		// string, is the only recipient.
		SendNotifications sendNotifications = new SendNotifications(getSessionInfo(user).getSessionKey(), "" + getFacebookId(opponent), message);
		try {
			sendNotifications.execute();
		} catch (ApiException e) {
			// A failed notification is only logged, so the feed action below is still attempted.
			log.error("Unable to send facebook notification", e);
		}

        // {actor} and {target} are left for the platform to fill in; the link opens a new game
        // against the creating user.
        String actionTitleTemplate = "{actor} started a game of <a href=\"http://apps.rendano.com/" + getAppName() + "/new_game.htm?opponent="+getFacebookId(user)+"\">Milliarium</a> with {target}.";
        // The title template has no custom tokens, so this empty map serialises to an empty JSON
        // object.
        Map<String, CharSequence> actionTitleData = new HashMap<String, CharSequence>();
        
        String actionBodyTemplate = "Milliarium is the best ever adaptation of the classic card game <a href=\"http://www.google.com/search?hl=en&q=%22mille+bornes%22+game\">Mille Bornes</a>.";
        Map<String, CharSequence> actionBodyData = Collections.emptyMap();

        // No general body text is published.
        String actionBodyGeneral = null;
        
        // Only the opponent is tagged; with one element the join below yields just that ID, e.g.
        // 12345 becomes "12345".
        Collection<Long> targetIds = Collections.singletonList(getFacebookId(opponent));

        PublishTemplatizedAction publishTemplatizedAction = new PublishTemplatizedAction(getSessionInfo(user).getSessionKey(), actionTitleTemplate, new JSONObject(actionTitleData).toString(), actionBodyTemplate, new JSONObject(actionBodyData).toString(), actionBodyGeneral, StringUtils.join(targetIds, ","));

        // Both API calls here catch ApiException, so creating a game never fails because of them.
        try {
			publishTemplatizedAction.execute();
			log.info("Published action of " + describe(user));
		} catch (ApiException e) {
			log.error("Unable to publish action of " + describe(user), e);
		}
	}

	/** @see FacebookServiceImpl#updateProfile(User, HttpServletRequest, HttpServletResponse) */
	public void updateProfile(final User user, final HttpServletRequest request, final HttpServletResponse response) {
        // Pushes the markup from getProfileSnml onto the user's own profile, using that user's
        // stored session key.
        SetProfileSnml setProfileSnml = new SetProfileSnml(getSessionInfo(user).getSessionKey(),getFacebookId(user), getProfileSnml(user));
        try {
			setProfileSnml.execute();
			log.info("Posted profile FBML for " + describe(user));
		} catch (ApiException e) {
			// Failure is logged but not rethrown, in line with the interface's promise that
			// updateProfile does not fail.
			log.info("Failed to post profile FBML for " + describe(user), e);
		}
	}

	/**
	 * @param user user to get profile for
	 * @return SNML formatted profile for user
	 */
	private String getProfileSnml(final User user) {
		String snml = "";
        // The statistics are read first; the rest appends a four-row table whose first cell spans
        // every row and shows the app icon.
        GameStats gameStats = m_gameManager.getGameStats(user);
        snml = snml + "<table width=\"100%\">";
        snml = snml + "<tr>";
        snml = snml + "<td width=\"75\" rowspan=\"4\" align=\"centre\"><div style=\"width:64px;height:64px;background-repeat:no-repeat;background-image:url(http://"+m_domain+m_callbackPath+"../"+"i/icon-64x64-3.gif)\"/></td>";
        // The time tag takes seconds since the epoch, hence the millisecond clock divided by 1000.
        snml = snml + "<td colspan=\"3\" style=\"text-align:center\">My <fb:application-name /> stats (<fb:time t=\"" + (System.currentTimeMillis()/1000) + "\"/>)</td>";
        snml = snml + "</tr>";
        snml = snml + "<tr>";
        snml = snml + "<td colspan=\"3\">&nbsp;</td>";
        snml = snml + "</tr>";
        snml = snml + "<tr>";
        snml = snml + "<td style=\"text-align:center\"><b>Games</b></td><td style=\"text-align:center\"><b>Played</b></td><td style=\"text-align:center\"><b>Won</b></td>";
        snml = snml + "</tr>";
        snml = snml + "<tr>";
        // The win percentage is added only when at least one game has been played, which avoids
        // dividing by zero; e.g. 3 won of 8 played shows "3 (37.50%)".
        snml = snml + "<td style=\"text-align:center\">" + gameStats.getGamesInPlay() + "</td>"
                                              + "<td style=\"text-align:center\">" + gameStats.getGamesPlayed() + "</td>"
                                              + "<td style=\"text-align:center\">" + gameStats.getGamesWon() + (gameStats.getGamesPlayed() == 0 ? "" : " (" + String.format("%2.2f", (gameStats.getGamesWon() * 100.0 / gameStats.getGamesPlayed())) + "%)") + "</td>";
        snml = snml + "</tr>";
        snml = snml + "</table>";
        // This link sits inside a tag the platform shows only to the profile owner.
        snml = snml + "<fb:visible-to-owner><a href=\"" + getAppRoot() + getAppName() +"/\">Click here to access your current games</a>";
        snml = snml + "<br/>";
        snml = snml + "<br/></fb:visible-to-owner>";
        // Visitors get a link that starts a new game with this user already chosen as opponent.
        snml = snml + "<a href=\"" + getAppRoot() + getAppName() +"/new_game.htm?opponent="+getFacebookId(user)+"\">Challenge me to a game</a>";
		return snml;
	}

	/** @see FacebookServiceImpl#sendNotification(User, Long, String) */
	public boolean sendNotification(final User from, final Long recipientId, final String message) {
		// Sends as the given user, using that user's stored session key.
		SendNotifications sendNotifications = new SendNotifications(getSessionInfo(from).getSessionKey(), "" + recipientId, message);
		try {
			sendNotifications.execute();
			return true;
		} catch (ApiException e) {
			log.error("Failed to send notification", e);
			// On failure the sender's stored session info is cleared before false is returned.
			invalidateSessionInfo(from);
			return false;
		}
	}

	/** @see FacebookServiceImpl#redirectToAdd(HttpServletRequest, HttpServletResponse) */
	public void redirectToAdd(final HttpServletRequest request, final HttpServletResponse response) {
		try {
			// Uses the static configuration set in afterPropertiesSet; after adding the app, the
			// user is sent on to index.htm with added=true, as resolved by getNextPath.
			SignatureUtil.requireAdd(request, response, BeboMethod.defaultConfig, getNextPath(request, "index.htm?added=true"));
		} catch (IOException e) {
			log.error("Unable to redirect to add", e);
		}
	}

	/** @see FacebookServiceImpl#fetchSessionInfo(User, HttpServletRequest, HttpServletResponse, boolean) */
	protected SessionInfo fetchSessionInfo(final User user, final HttpServletRequest request, final HttpServletResponse response, final boolean thisSession) {
		// The names stay null if the lookup fails, so a SessionInfo is still built from the ID
		// alone.
		String firstName = null;
		String lastName = null;

		try {
			UserInfo userInfo = getUserInfo(user, request, response);
			firstName = userInfo.getFirstName();
			lastName = userInfo.getLastName();
		} catch (Exception e) {
			// Any exception from the lookup becomes only a warning.
			log.warn(String.format("Unable to get info for user %d", getFacebookId(user)));
		}

		// The request's session key is stored only when thisSession is true; otherwise the info
		// has a null key, which FacebookPromptingService treats as unable to send.
		return new SessionInfo(getFacebookId(user), thisSession ? getSessionKey(request, response) : null, firstName, lastName);
	}
	
	/** @see FacebookServiceImpl#verify(HttpServletRequest) */
	public boolean verify(final HttpServletRequest request) {
		// Checks the request's signature parameters against the app secret.
		return SignatureUtil.isValid(request, m_secret);
	}

	/** @see FacebookServiceImpl#isFriend(Long, HttpServletRequest, HttpServletResponse) */
	public boolean isFriend(final Long opponentFbId, final HttpServletRequest request, final HttpServletResponse response) {
		// Both IDs are sent as strings: the current user's ID, from the session cache or the API,
		// and the opponent's ID.
		AreFriends areFriends = new AreFriends(getSessionKey(request, response), ""+getUserId(request, response),""+opponentFbId);
		try {
			areFriends.execute();
			
			// Exactly one pair was asked about, so any other result size is logged as unexpected
			// and falls through to false.
			if (areFriends.getFriendInfo().size() == 1) {
				return ((FriendInfo) areFriends.getFriendInfo().get(0)).isAreFriends();
			} else {
				log.error("Unexpected response from friends check with " + opponentFbId);
			}
		} catch (ApiException e) {
			log.error("Unable to check if friends with "+opponentFbId, e);
		}
		// Errors and unexpected responses both report the two users as not friends.
		return false;
	}

	/** @see FacebookServiceImpl#isLoggedIn(HttpServletRequest, HttpServletResponse) */
    public boolean isLoggedIn(final HttpServletRequest request, final HttpServletResponse response) {
    	// Decides login from the request's signed parameters and the app secret alone, with no API
    	// call.
    	return SignatureUtil.isLoggedIn(request, m_secret);
    }

	/** @see FacebookServiceImpl#getUserId(HttpServletRequest, HttpServletResponse) */
	public Long getUserId(final HttpServletRequest request, final HttpServletResponse response) {
		try {
			// The resolved ID is cached per HTTP session, so only a cache miss costs an API call.
			Long beboUserId = (Long)request.getSession().getAttribute(BEBO_USER_ID_ATTR);
			if (beboUserId == null) {
				String sessionKey = getSessionKey(request, response);
				
				// Without a session key the method returns null and caches nothing, so a later
				// request that carries a key can still resolve the ID.
				if (sessionKey == null) {
					log.info("Can't call GetLoggedInUser without a session key.");
				} else {
					GetLoggedInUser getLoggedInUser = new GetLoggedInUser(sessionKey);
					getLoggedInUser.execute();
					beboUserId = new Long(getLoggedInUser.getUid());
					// Cached only after a successful call, so a failed lookup is tried again on
					// the next request.
					request.getSession().setAttribute(BEBO_USER_ID_ATTR, beboUserId);
				}
			}
			
			return beboUserId;
		} catch (Exception e) {
			log.info("Unable to get fbId from request", e);
			return null;
		}
	}

	/**
	 * @param user user object to get info for
	 * @param request current HttpServletRequest
	 * @param response current HttpServletResponse
	 * @return UserInfo object for user
	 * @throws ApiException if there is some issue with the Bebo API
	 */
	private UserInfo getUserInfo(final User user, final HttpServletRequest request, final HttpServletResponse response) throws ApiException {
		// Asks only for the first and last name of the user's ID, using the current request's
		// session key rather than the stored one.
		GetInfo getInfo = new GetInfo(getSessionKey(request, response), "" + getFacebookId(user), "first_name,last_name");
        getInfo.execute();

        // Only the first entry is read, since one ID was requested.
        return (UserInfo) getInfo.getUserInfo().get(0);
	}

	/** @see FacebookServiceImpl#getSessionKey(HttpServletRequest, HttpServletResponse) */
	@Override
	public String getSessionKey(final HttpServletRequest request, final HttpServletResponse response) {
		// The signed parameter keeps its Facebook-style name; the result is null when the request
		// did not carry it.
		return request.getParameter("fb_sig_session_key");
	}

	/** @see FacebookServiceImpl#getAddUrl(String, HttpServletRequest, HttpServletResponse) */
	public String getAddUrl(final String next, final HttpServletRequest request, final HttpServletResponse response) {
	    String url = "http://www.rendano.com/c/apps/add?ApiKey="+m_apiKey;
		// next is added, URL-encoded, only when it is non-empty; e.g. "a b" becomes "&next=a+b".
		if (!StringUtils.isEmpty(next)) {
			try {
				url += "&next=" + URLEncoder.encode(next, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				// An encoding failure is logged and the URL is returned without next.
				log.error(e);
			}
		}
        
        return url;
	}

	/** @see FacebookServiceImpl#getLoginUrl(String, HttpServletRequest, HttpServletResponse) */
	public String getLoginUrl(final String next, final HttpServletRequest request, final HttpServletResponse response) {
		// Built like getAddUrl, but pointing at the sign-in page.
		String url = "http://www.rendano.com/SignIn.jsp?ApiKey="+m_apiKey;
		if (!StringUtils.isEmpty(next)) {
			try {
				url += "&next=" + URLEncoder.encode(next, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				log.error(e);
			}
		}

        return url;
	}
}
