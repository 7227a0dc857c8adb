/*
 * Unchecked exception carrying an optional message and no other state.
 */
package net.dalrovia.game.millebornes.web.controller;

public class NotFacebookUserException extends RuntimeException {

	public NotFacebookUserException() {
		super();
	}

	public NotFacebookUserException(String message) {
		super(message);
	}
}
