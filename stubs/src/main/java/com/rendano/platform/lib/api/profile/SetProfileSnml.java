/*
 * Stand-in for the Bebo client library com.rendano.platform.lib, which can't be had: only the
 * members BeboServiceImpl calls (see BeboMethod).
 */
package com.rendano.platform.lib.api.profile;

import com.rendano.platform.lib.api.BeboMethod;

/** Sets the markup of a user's profile box */
public class SetProfileSnml extends BeboMethod {
	public SetProfileSnml(String sessionKey, Long uid, String snml) {
		super("profile.setSNML", sessionKey);
		param("uid", uid);
		param("profile", snml);
	}
}
