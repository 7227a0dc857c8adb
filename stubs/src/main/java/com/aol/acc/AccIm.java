package com.aol.acc;

/** Stand-in for the AIM SDK's instant message (com.aol.acc, which can't be had): its text, as HTML or plain. */
public class AccIm {

	private String m_text;

	AccIm(String text) {
		m_text = text;
	}

	/** Plain text drops the markup; any other type gives the text as it is. */
	public String getConvertedText(String mimeType) {
		if ("text/plain".equals(mimeType)) {
			return m_text.replaceAll("<[^>]*>", "");
		}
		return m_text;
	}

	public void setText(String text) {
		m_text = text;
	}

	String getText() {
		return m_text;
	}
}
