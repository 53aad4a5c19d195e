package com.pridalor.mobiledefense;

/**
 * Thrown by HttpUtil when the server cannot be reached or sends back nothing.
 */
public class HttpUtilCannotConnectException extends Exception {
	private static final long serialVersionUID = 1L;

	public HttpUtilCannotConnectException(String message) {
		super(message);
	}
}
