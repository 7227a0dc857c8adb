package com.aol.acc;

/** Stand-in for the AIM SDK's checked exception (com.aol.acc, which can't be had). */
public class AccException extends Exception {

	public AccException(String message) {
		super(message);
	}
}
