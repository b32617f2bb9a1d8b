package com.oblezo.sdp;

import java.util.StringTokenizer;

/**
 * A class represents c= field: nettype addrtype connection-address, where a multicast address may carry
 * "/ttl[/number]" (IP4) or "/number" (IP6).
 */
public class ConnectionInfo implements Cloneable {
	String netType = "IN";
	String addrType;
	String address;
	/** "/ttl/number" as written after the address, "" when none */
	String multicastSuffix = "";

	public ConnectionInfo() {
	}

	public ConnectionInfo(String address, String addrType) {
		this.address = address;
		this.addrType = addrType;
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
		if (st.countTokens() != 3)
			throw new SDPException("ConnectionInfo: wrong token number, string:" + source);
		netType = st.nextToken();
		addrType = st.nextToken();
		String a = st.nextToken();
		int pos = a.indexOf('/');
		address = pos == -1 ? a : a.substring(0, pos);
		multicastSuffix = pos == -1 ? "" : a.substring(pos);
	}

	public void check() throws SDPException {
		if (netType == null || addrType == null || address == null || address.length() == 0)
			throw new SDPException("ConnectionInfo: a field isn't defined");
		if (!multicastSuffix.matches("(/\\d+){0,2}"))
			throw new SDPException("ConnectionInfo: wrong ttl/number in: " + address + multicastSuffix);
	}

	/** The address alone, without ttl or number. */
	public String getAddress() {
		return address;
	}

	public String getAddressType() {
		return addrType;
	}

	public String toString() {
		return netType + " " + addrType + " " + address + multicastSuffix;
	}
}
