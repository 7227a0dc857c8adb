package com.aol.acc;

/** Stand-in for the AIM SDK's preferences (com.aol.acc, which can't be had): values go to the session's hook. */
public class AccPreferences {

	private final AccPreferencesHook m_hook;

	AccPreferences(AccPreferencesHook hook) {
		m_hook = hook;
	}

	public void setValue(String specifier, Object value) {
		m_hook.setValue(specifier, String.valueOf(value));
	}
}
