package net.dalrovia.game.millebornes.web.service;

import java.util.Date;

import net.dalrovia.game.millebornes.web.domain.GamePlayer;
import net.dalrovia.game.millebornes.web.domain.PersistedGame;
import net.dalrovia.game.millebornes.web.domain.User;

/**
 * Sends turn reminders to players over IM providers, asks players to subscribe on each provider's
 * roster, and answers incoming chat messages. Implementations are called both by the game side and
 * by provider connections.
 */
public interface UserPromptingService {

    /**
     * Checks if a reminder / notification of the current game is due for the specified player.
     *
     * Finds the user's most preferred IM address to prompt them at and prompts according to the frequency and other restraints
     * specified in the preference.
     *
     * @param the user whose turn it is.
     * @param the current status of game in question
     * @param the time when the game last went to the current player in question
     * @prompted the current record of prompting
     * @return true if a prompt is sent.
     */
    public boolean promptUser(User user, PersistedGame gameInfo, Date turnSince, GamePlayer gamePlayer);

    /**
     * Request current participants to subscribe back
     */
    public void checkRoster(User user);

    /**
     * Given a message and a chat address, returns an appropriate response
     * @param the message received
     * @param the address of the sender
     * @return the reply - if null then no reply is made
     */
    public String getResponseToMessage(PromptingServiceProvider provider, String address, String message);

}
