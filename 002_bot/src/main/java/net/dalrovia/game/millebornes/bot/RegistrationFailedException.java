/*
 * Unchecked exception with no fields or messages; only its type distinguishes it.
 */
package net.dalrovia.game.millebornes.bot;

@SuppressWarnings({"serial"})
public class RegistrationFailedException extends RuntimeException {

}
