/*
 * Declares how to build a link that logs a user in automatically, and how to look up its token
 * again.
 */
package net.dalrovia.game.millebornes.web.service;

import net.dalrovia.game.millebornes.web.domain.AutoAuthToken;
import net.dalrovia.game.millebornes.web.domain.User;

public interface AutoAuthService {

	public String getAutoAuthUrl(String url, User u, int validForMillis);

	AutoAuthToken getToken(String token);
}
