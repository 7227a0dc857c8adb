/*
 * Stores named string preferences and returns a supplied default when unset.
 */
package net.dalrovia.game.millebornes.model;

/**
 * Preferences manager
 */
public interface PreferencesManager {

  void put(String name, String value);

  String get(String name, String defaultValue);
  
}
