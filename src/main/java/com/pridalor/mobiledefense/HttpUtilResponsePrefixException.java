package com.pridalor.mobiledefense;

/**
 * Declared by HttpUtil for a reply that does not start with one of the expected prefixes.
 */
public class HttpUtilResponsePrefixException extends Exception {
	private static final long serialVersionUID = 1L;
}
