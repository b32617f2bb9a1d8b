package com.oblezo.mvutil.ntp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Asks an SNTP server (RFC 4330, UDP) for the time. The server is "host" or "host:port" (default port 123).
 */
public class SntpClient {

	private static final int NTP_PORT = 123;
	private static final int TIMEOUT_MS = 5000;

	private final String host;
	private final int port;

	public SntpClient(String server) {
		int colon = server.lastIndexOf(':');
		if (colon > 0 && server.indexOf(':') == colon) {
			host = server.substring(0, colon);
			port = Integer.parseInt(server.substring(colon + 1));
		} else {
			host = server;
			port = NTP_PORT;
		}
	}

	/** Sends one client request and returns the server's reply. */
	public NtpMessage doRequest() throws IOException {
		try (DatagramSocket socket = new DatagramSocket()) {
			socket.setSoTimeout(TIMEOUT_MS);
			byte[] request = new NtpMessage().toByteArray();
			socket.send(new DatagramPacket(request, request.length, InetAddress.getByName(host), port));
			DatagramPacket reply = new DatagramPacket(new byte[48], 48);
			socket.receive(reply);
			if (reply.getLength() < 48) {
				throw new IOException("short NTP reply: " + reply.getLength() + " bytes");
			}
			return new NtpMessage(reply.getData());
		}
	}
}
