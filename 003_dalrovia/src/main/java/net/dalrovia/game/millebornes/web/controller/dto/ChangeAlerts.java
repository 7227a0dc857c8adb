/*
 * Wraps a list of communication preferences for form binding. Each preference sits in a view
 * object whose getters and setters read and write straight through to it, so values bound from a
 * form change the original preference objects. The constructor builds one wrapper per preference
 * in input order, and getPrefs hands the wrappers out.
 */
package net.dalrovia.game.millebornes.web.controller.dto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.dalrovia.game.millebornes.web.domain.CommunicationPreference;

public class ChangeAlerts {
    private List<CommunicationPreferenceDTO> m_prefs = new ArrayList<CommunicationPreferenceDTO>();

    /**
     * A non-static inner class, so each instance belongs to an enclosing ChangeAlerts. The wrapped
     * preference reference is fixed, but its fields can be changed through the setters.
     */
    public class CommunicationPreferenceDTO {
        private final CommunicationPreference communicationPreference;
        public CommunicationPreferenceDTO(CommunicationPreference cp) { communicationPreference = cp; }
        public String getAddress() { return communicationPreference.getAddress(); }
        /**
         * The intervals property maps to the preference's retry intervals, so a form field named
         * intervals reads and writes retryIntervals.
         */
        public String getIntervals() { return communicationPreference.getRetryIntervals(); }
        public long getId() { return communicationPreference.getId(); }
        public int getPriority() { return communicationPreference.getPriority(); }
        public CommunicationPreference.Provider getProvider() { return communicationPreference.getProvider(); }
        public boolean isEnabled() { return communicationPreference.isEnabled(); }

        public void setAddress(String identifier) { communicationPreference.setAddress(identifier); }
        public void setEnabled(boolean e) { communicationPreference.setEnabled(e); }
        public void setIntervals(String retryIntervals) { communicationPreference.setRetryIntervals(retryIntervals); }
        public void setPriority(int p) { communicationPreference.setPriority(p); }
		public void setProvider(CommunicationPreference.Provider p) { communicationPreference.setProvider(p); }
		/**
		 * Type can be written here but has no matching getter in this wrapper.
		 */
		public void setType(CommunicationPreference.Type t) { communicationPreference.setType(t); }
   }

	/**
	 * Builds one wrapper for each element, keeping the input order; an empty list gives an empty
	 * prefs collection.
	 */
	public ChangeAlerts(List<CommunicationPreference> commsPrefs) {
		for (CommunicationPreference communicationPreference : commsPrefs) {
			m_prefs.add(new CommunicationPreferenceDTO(communicationPreference));
		}
	}
	
	/**
	 * Returns the internal list itself, so callers see and can change the same wrappers this
	 * object holds.
	 */
	public Collection<CommunicationPreferenceDTO> getPrefs() {
	    return m_prefs;
	}
}
