/*
 * Describes a user by returning their nickname.
 */
package net.dalrovia.game.millebornes.web.service;

import net.dalrovia.game.millebornes.web.domain.User;

public class LoginAuthenticatorUserDescriber implements UserDescriber {

	@Override
	public String describe( User user ) {
		return user.getNickName();
	}

}
