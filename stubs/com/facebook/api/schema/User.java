/*
 * STAND-IN for the user profile of the Facebook client API (com.facebook.api.schema.User). Facebook
 * is a sign-in service outside this project and is not rebuilt: this is a plain data object holding
 * the members the project's code calls.
 */
package com.facebook.api.schema;

/** A Facebook user: its uid and name. */
public class User {
	protected Long uid;
	protected String name;

	public Long getUid() {
		return uid;
	}

	public void setUid(Long uid) {
		this.uid = uid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
