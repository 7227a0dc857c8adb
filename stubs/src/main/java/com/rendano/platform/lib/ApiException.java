/*
 * Stand-in for the Bebo client library com.rendano.platform.lib, which can't be had: only the
 * members BeboServiceImpl calls. Every failure of an API call (platform error, I/O, bad answer)
 * reaches the caller as this exception.
 */
package com.rendano.platform.lib;

public class ApiException extends Exception {
	private static final long serialVersionUID = 1L;

	public ApiException(int code, String message) {
		super(code + ": " + message);
	}

	public ApiException(String message, Throwable cause) {
		super(message, cause);
	}
}
