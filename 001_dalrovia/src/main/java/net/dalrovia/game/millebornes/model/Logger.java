/*
 * Takes plain log messages; each implementation decides where they go.
 */
package net.dalrovia.game.millebornes.model;

public interface Logger
{
	public void log(String message);
}
