package net.sf.jml;

/** Stand-in for the MSN library's e-mail address (net.sf.jml, which can't be had); addresses compare without regard to case. */
public class Email {

	private final String m_address;

	private Email(String address) {
		m_address = address;
	}

	public static Email parseStr(String address) {
		return new Email(address.trim());
	}

	public String getEmailAddress() {
		return m_address;
	}

	public boolean equals(Object other) {
		return other instanceof Email && ((Email) other).m_address.equalsIgnoreCase(m_address);
	}

	public int hashCode() {
		return m_address.toLowerCase().hashCode();
	}

	public String toString() {
		return m_address;
	}
}
