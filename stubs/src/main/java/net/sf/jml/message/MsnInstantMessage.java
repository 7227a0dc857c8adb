package net.sf.jml.message;

/** Stand-in for the MSN library's instant message (net.sf.jml, which can't be had): its text. */
public class MsnInstantMessage {

	private final String m_content;

	public MsnInstantMessage(String content) {
		m_content = content;
	}

	public String getContent() {
		return m_content;
	}
}
