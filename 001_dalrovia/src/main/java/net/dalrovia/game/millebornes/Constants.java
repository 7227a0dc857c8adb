/*
 * Global boolean switches for messages, logging, assertions, profiling, face-up display and XML
 * loading; primitive constants like these are inlined wherever they are used.
 */
package net.dalrovia.game.millebornes;

/** General constants used across the application.
 */
public interface Constants
{
    public static final boolean ENABLE_MESSAGES = true;
    public static final boolean ENABLE_LOGGING = true;
    public static final boolean ASSERT = true;
    public static final boolean PROFILE = false;
    public static final boolean ALWAYS_FACE_UP = false;
    public static final boolean XML_GAME_LOADER= true;
}
