/*
 * Stand-in for the Bebo client library com.rendano.platform.lib, which can't be had: only the
 * members BeboServiceImpl calls (see BeboMethod).
 */
package com.rendano.platform.lib.api.feed;

import com.rendano.platform.lib.api.BeboMethod;

/** Publishes a feed story as the session's user */
public class PublishTemplatizedAction extends BeboMethod {
	public PublishTemplatizedAction(String sessionKey, String titleTemplate, String titleData, String bodyTemplate, String bodyData, String bodyGeneral, String targetIds) {
		super("feed.publishTemplatizedAction", sessionKey);
		param("title_template", titleTemplate);
		param("title_data", titleData);
		param("body_template", bodyTemplate);
		param("body_data", bodyData);
		param("body_general", bodyGeneral);
		param("target_ids", targetIds);
	}
}
