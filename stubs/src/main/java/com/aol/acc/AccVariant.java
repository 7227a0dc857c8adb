package com.aol.acc;

/** Stand-in for the AIM SDK's variant value (com.aol.acc, which can't be had): here it holds a string. */
public class AccVariant {

	private String m_string;

	AccVariant(String string) {
		m_string = string;
	}

	public String getString() {
		return m_string;
	}

	public void setString(String string) {
		m_string = string;
	}
}
