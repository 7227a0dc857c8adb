/*
 * Looks up display text for a key, one form taking a fallback default.
 */
package net.dalrovia.game.millebornes.model;

public interface MessageResolver
{
	public String getMessage(Object key, String defaultValue);
	public String getMessage(Object key);
}
