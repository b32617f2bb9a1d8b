package com.oblezo.sdp;

/**
 * A session description, or one of its fields, that cannot be read or is not valid.
 */
public class SDPException extends Exception {

	private static final long serialVersionUID = 1L;

	public SDPException(String message) {
		super(message);
	}
}
