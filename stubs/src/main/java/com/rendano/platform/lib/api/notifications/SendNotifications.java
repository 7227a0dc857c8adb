/*
 * Stand-in for the Bebo client library com.rendano.platform.lib, which can't be had: only the
 * members BeboServiceImpl calls (see BeboMethod).
 */
package com.rendano.platform.lib.api.notifications;

import com.rendano.platform.lib.api.BeboMethod;

/** Sends a notification from the session's user to the users listed (comma-separated) */
public class SendNotifications extends BeboMethod {
	public SendNotifications(String sessionKey, String toIds, String notification) {
		super("notifications.send", sessionKey);
		param("to_ids", toIds);
		param("notification", notification);
	}
}
