/*
 * Holds the o= line's six fields. scan splits text on blanks into exactly six tokens and stores
 * them unchecked. check then requires every text field and a digit-only session id and version,
 * and toString joins the fields back with single blanks.
 */
package com.oblezo.sdp;

import java.util.StringTokenizer;

/**
 * A class represents o= field: username sess-id sess-version nettype addrtype unicast-address.
 * Session id and version are kept as digit strings, since they may exceed a long.
 */
public class Origin implements Cloneable {
	String userName;
	String sessionId;
	String sessionVersion;
	String netType = "IN";
	String addrType;
	String address;

	public Origin() {
	}

	/**
	 * The numbers become decimal strings; a negative long gets a leading minus, which check then
	 * rejects as not all digits.
	 */
	public Origin(String userName, long sessionId, long sessionVersion, String addrType, String address) {
		this.userName = userName;
		this.sessionId = Long.toString(sessionId);
		this.sessionVersion = Long.toString(sessionVersion);
		this.addrType = addrType;
		this.address = address;
	}

	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
	}

	public void scan(String source) throws SDPException {
		StringTokenizer st = new StringTokenizer(source, " ");
		// Exactly six tokens are needed, so a username containing a blank cannot be read.
		if (st.countTokens() != 6)
			throw new SDPException("Origin: wrong token number, string:" + source);
		userName = st.nextToken();
		sessionId = st.nextToken();
		sessionVersion = st.nextToken();
		netType = st.nextToken();
		addrType = st.nextToken();
		address = st.nextToken();
	}

	public void check() throws SDPException {
		if (userName == null || netType == null || addrType == null || address == null)
			throw new SDPException("Origin: a field isn't defined");
		if (!isDigits(sessionId) || !isDigits(sessionVersion))
			throw new SDPException("Origin: session id and version must be numbers: " + sessionId + " " + sessionVersion);
	}

	static boolean isDigits(String s) {
		// Null and empty strings fail, so an Origin from the empty constructor fails check until
		// it is filled. "12345678901234567890" passes even though it exceeds a long.
		return s != null && s.matches("\\d+");
	}

	public String toString() {
		return userName + " " + sessionId + " " + sessionVersion + " " + netType + " " + addrType + " " + address;
	}
}
