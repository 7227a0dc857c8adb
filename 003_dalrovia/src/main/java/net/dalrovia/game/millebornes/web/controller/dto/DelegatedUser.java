package net.dalrovia.game.millebornes.web.controller.dto;

import net.dalrovia.game.millebornes.web.controller.NotFacebookUserException;
import net.dalrovia.game.millebornes.web.domain.Authenticator;
import net.dalrovia.game.millebornes.web.domain.DelegatedAuthenticator;
import net.dalrovia.game.millebornes.web.domain.User;

/**
 * Represents the ID of a user from a delegated authentication service
 * such as Facebook, taken from the user's foreign ID.
 * 
 * For AI user, just use the name.
 */
public class DelegatedUser {
	private final User m_user;
	private final long m_fbId;
	private final String m_aiName;
	
	public String getAiName() {
		return m_aiName;
	}


	/**
	 * Constructor for when you know the user, and need to extract its foreign ID
	 */
	public DelegatedUser(User user, Authenticator.System system) {
		m_user = user;
		m_aiName = null;
		// Foreign ID must parse as a decimal long.
		final DelegatedAuthenticator authenticator = (DelegatedAuthenticator) m_user.getAuthenticator(system);
		// A null authenticator or non-numeric foreign ID is reported as NotFacebookUserException.
		try {
			m_fbId = Long.parseLong(authenticator.getForeignId());
		} catch (RuntimeException e) {
			throw new NotFacebookUserException("Cannot get foreign ID for user '" + m_user + "' and authenticator " + authenticator);
		}
	}
	
	/**
	 * Constructor for an AI user, known by its nickname
	 */
	public DelegatedUser(String nickName) {
		m_aiName = nickName;
		m_user = null;
		m_fbId = -1;
	}
	
	/**
	 * Get the foreign part of the identifier, -1 for an AI user
	 */
	public long getId() {
		return m_fbId;
	}

	@Override
	public String toString() {
		return (m_fbId >= 0) ? ((Long)m_fbId).toString() : m_aiName;
	}
	
	/**
	 * Users with a foreign ID compare by ID only; AI users (ID -1) compare by nickname. An ID user
	 * never equals an AI user.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof DelegatedUser) {
			DelegatedUser user = (DelegatedUser) obj;
			if (m_fbId >= 0) {
				return ((Long)m_fbId).equals(user.m_fbId);
			} else {
				return m_aiName.equals(user.m_aiName);
			}
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		// Matches equals: IDs hash by their low 32 bits, AI users by nickname.
		return (m_fbId >= 0) ? (int)m_fbId : m_aiName.hashCode();
	}
}
