package com.ixlator.android.media.auxiliary;

/**
 * An RTP address of a channel: ip and port (RTCP uses port + 1).
 */
public class AddressAC {
	public String ip;
	public int port;

	public AddressAC() {
	}

	public AddressAC(String ip, int port) {
		this.ip = ip;
		this.port = port;
	}
}
