/*
 * Unchecked exception that carries a message about an invalid game.
 */
package net.dalrovia.game.millebornes.web;

public class InvalidGameException extends RuntimeException {

    public InvalidGameException(String message) {
        super(message);
    }

}
