package ntpserver;

import java.io.Closeable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;

/**
 * Stand-in for an NTP server (RFC 4330 server side, unicast mode 4) for tests: listens on 127.0.0.1 on a free
 * port and answers each client request with this machine's clock.
 */
public class SntpServer implements Closeable {

	private static final long SECONDS_1900_TO_1970 = 2208988800L;

	private final DatagramSocket socket;

	public SntpServer() throws SocketException {
		socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(this::serve, "sntp-stand-in");
		thread.setDaemon(true);
		thread.start();
	}

	public int getPort() {
		return socket.getLocalPort();
	}

	private void serve() {
		byte[] in = new byte[512];
		while (!socket.isClosed()) {
			try {
				DatagramPacket request = new DatagramPacket(in, in.length);
				socket.receive(request);
				long received = System.currentTimeMillis();
				if (request.getLength() < 48 || (in[0] & 0x7) != 3) {
					continue; // not a client request
				}
				ByteBuffer reply = ByteBuffer.allocate(48);
				reply.put((byte) ((in[0] & 0x38) | 4)); // LI 0, client's version, mode 4 (server)
				reply.put((byte) 1).put(in[2]).put((byte) -20); // stratum 1, client's poll, precision 2^-20
				reply.putInt(0).putInt(0).put("LOCL".getBytes("US-ASCII"));
				reply.putLong(timestamp(received));
				reply.put(in, 40, 8); // originate = the client's transmit time
				reply.putLong(timestamp(received));
				reply.putLong(timestamp(System.currentTimeMillis()));
				socket.send(new DatagramPacket(reply.array(), 48, request.getSocketAddress()));
			} catch (Exception e) {
				if (!socket.isClosed()) {
					e.printStackTrace();
				}
			}
		}
	}

	/** 64-bit NTP timestamp: seconds since 1900 and a 32-bit fraction. */
	private static long timestamp(long millis) {
		long seconds = millis / 1000 + SECONDS_1900_TO_1970;
		long fraction = (millis % 1000) * 0x100000000L / 1000;
		return seconds << 32 | fraction;
	}

	public void close() {
		socket.close();
	}
}
