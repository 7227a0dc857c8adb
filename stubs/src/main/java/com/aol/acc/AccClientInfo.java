package com.aol.acc;

/** Stand-in for the AIM SDK's client description (com.aol.acc, which can't be had): it keeps the description. */
public class AccClientInfo {

	private String m_description;

	public void setDescription(String description) {
		m_description = description;
	}
}
