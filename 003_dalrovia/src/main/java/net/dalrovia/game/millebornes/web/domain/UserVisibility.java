package net.dalrovia.game.millebornes.web.domain;

/**
 * This enumeration describes the privacy level of a given user, ie how they are viewed by potential opponents
 */
public enum UserVisibility {

    /**
     * Stored by name, so renaming a constant orphans saved values.
     */
    PUBLIC,
    FRIENDS,
    PRIVATE;

}
