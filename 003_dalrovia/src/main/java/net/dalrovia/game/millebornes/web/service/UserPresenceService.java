/*
 * Tracks who is logged in through HTTP sessions and their online status and last-seen time. It
 * answers status questions about single users, sets of friends and overall online counts.
 */
package net.dalrovia.game.millebornes.web.service;

import java.util.Collection;
import java.util.Date;
import java.util.Set;

import javax.servlet.http.HttpSession;

import net.dalrovia.game.millebornes.web.domain.User;

public interface UserPresenceService {

	/**
	 * The Jabber provider's getRoster produces only OFFLINE, AWAY and ACTIVE from this set.
	 */
	public enum OnlineStatus {
		OFFLINE, PENDING, ACCEPT, AWAY, ACTIVE, PLAYING
	}

	boolean isLoggedIn(HttpSession session);

	void logout(HttpSession session);

	void logout(User user);

	void login(HttpSession session, User user);

	User getLoggedInUser( HttpSession session );

	OnlineStatus getStatus(User me, User them );

	void heartBeat(HttpSession session, OnlineStatus status);
	
	OnlineStatus getStatus(User user);

	boolean isOnline(long userId);

	int getOnlineUserCount();

	int getOnlineFriendsCount(Set<User> friends);

	Collection<Long> getOnlineUsers();

	void updateUser(HttpSession httpSession, User user);

	boolean isLoggedInAs(HttpSession session, User user);

	boolean isAnonymous(User user);

	Date getLastSeen(User user);
	
}
