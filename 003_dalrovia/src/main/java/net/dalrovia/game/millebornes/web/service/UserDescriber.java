/*
 * Contract for turning a User into a display string.
 */
package net.dalrovia.game.millebornes.web.service;

import net.dalrovia.game.millebornes.web.domain.User;

public interface UserDescriber {

	String describe( User user );

}
