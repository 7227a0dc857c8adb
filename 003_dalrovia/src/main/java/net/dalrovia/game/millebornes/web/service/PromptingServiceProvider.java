/*
 * Contract for a messaging channel that reaches users. It reports which CommunicationPreference
 * provider it serves, connects with a UserPromptingService, keeps a roster with presence, sends
 * messages and game prompts, and sets its own status.
 */
package net.dalrovia.game.millebornes.web.service;

import java.util.Map;

import net.dalrovia.game.millebornes.web.domain.CommunicationPreference;
import net.dalrovia.game.millebornes.web.domain.PersistedGame;
import net.dalrovia.game.millebornes.web.domain.User;

public interface PromptingServiceProvider {

	CommunicationPreference.Provider getProvider();
	
	boolean checkRoster(CommunicationPreference preference);
	
	boolean isAvailable(String address);

	boolean sendMessage(CommunicationPreference pref, String message);

	boolean isConnected();

	boolean isEnabled();
	
	void connect(UserPromptingService service);

	void setStatus(String status);

	Map<String, UserPresenceService.OnlineStatus> getRoster();

	void removeFromRoster(String address);

	boolean sendPromptForGame(User user, CommunicationPreference pref, PersistedGame game, int promptedCount);
	
}
