package com.oblezo.android.pico.data;

/**
 * A server's address and port (the content-sharing servers, primary first).
 */
public class IPHolder {

	public final String ip;
	public final int port;

	public IPHolder(String ip, int port) {
		this.ip = ip;
		this.port = port;
	}
}
