package com.aol.acc;

/** Stand-in for the AIM SDK's buddy-art item (com.aol.acc, which can't be had), used here for the status text. */
public class AccBartItem {

	private final AccVariant m_data;

	AccBartItem(AccVariant data) {
		m_data = data;
	}

	public AccVariant getDataObject() {
		return m_data;
	}
}
