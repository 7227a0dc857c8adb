package com.aol.acc;

/** Stand-in for the AIM SDK's IM participant (com.aol.acc, which can't be had). */
public class AccParticipant {

	private final AccUser m_user;

	AccParticipant(AccUser user) {
		m_user = user;
	}

	public AccUser getUser() {
		return m_user;
	}
}
