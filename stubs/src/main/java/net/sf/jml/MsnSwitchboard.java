package net.sf.jml;

/** Stand-in for the MSN library's conversation (net.sf.jml, which can't be had) with one contact. */
public class MsnSwitchboard {

	private final MsnMessenger m_messenger;
	private final Email m_email;

	MsnSwitchboard(MsnMessenger messenger, Email email) {
		m_messenger = messenger;
		m_email = email;
	}

	public void sendText(String text) {
		m_messenger.sendText(m_email, text);
	}
}
