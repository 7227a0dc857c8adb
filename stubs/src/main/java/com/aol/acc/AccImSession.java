package com.aol.acc;

/** Stand-in for the AIM SDK's IM conversation (com.aol.acc, which can't be had) with one user. */
public class AccImSession {

	private final AccSession m_session;
	private final String m_name;

	AccImSession(AccSession session, String name) {
		m_session = session;
		m_name = name;
	}

	public void sendIm(AccIm im) {
		m_session.sent(m_name, im.getText());
	}
}
