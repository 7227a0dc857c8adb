package com.aol.acc;

/**
 * Stand-in for the AIM SDK's preference store hook (com.aol.acc, which can't be had): the client
 * subclasses it, and the session's preferences are written through it.
 */
public abstract class AccPreferencesHook {

	public abstract void setValue(String specifier, String value);
}
