/*
 * Stand-in for the Bebo client library com.rendano.platform.lib, which can't be had: only the
 * members BeboServiceImpl calls. Every failure of an API call (platform error, I/O, bad answer)
 * reaches the caller as this exception.
 */
package com.rendano.platform.lib;

public class ApiException extends Exception {
	private static final long serialVersionUID = 1L;

	/** Platform error code, or 0 when the call failed before the platform answered */
	private final int m_code;

	public ApiException(int code, String message) {
		super(code + ": " + message);
		m_code = code;
	}

	public ApiException(String message, Throwable cause) {
		super(message, cause);
		m_code = 0;
	}

	public int getCode() {
		return m_code;
	}
}
