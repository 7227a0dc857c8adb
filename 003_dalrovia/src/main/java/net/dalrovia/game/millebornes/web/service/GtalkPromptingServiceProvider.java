/*
 * Reuses the Jabber prompting behaviour unchanged and reports GTALK as its communication provider.
 */
package net.dalrovia.game.millebornes.web.service;

import net.dalrovia.game.millebornes.web.domain.CommunicationPreference;

public class GtalkPromptingServiceProvider extends JabberPromptingServiceProvider {
        @Override
        public CommunicationPreference.Provider getProvider() { return CommunicationPreference.Provider.GTALK; }
}
