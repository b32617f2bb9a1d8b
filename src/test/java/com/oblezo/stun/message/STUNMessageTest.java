/*
 * Encodes and parses STUN messages. The first test sends a binding request over loopback UDP to a
 * responder thread, which parses it and answers with the address the datagram came from. The test
 * then checks both what the client reads back and what the peer saw. The other tests hand-build
 * byte layouts and pass them to STUNMessage.parse, to check USERNAME padding, IPv6 address lengths
 * and the refusal of malformed input.
 */
package com.oblezo.stun.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class STUNMessageTest {

	/**
	 * Copies from the buffer's position up to its limit and moves the position to the end, so each
	 * buffer can be read only once.
	 */
	static byte[] bytes(ByteBuffer buf) {
		byte[] b = new byte[buf.remaining()];
		buf.get(b);
		return b;
	}

	/** A binding request with ICE attributes goes to a peer on 127.0.0.1, which answers with our XOR-MAPPED-ADDRESS. */
	@Test
	public void bindingRequestAndResponse() throws Exception {
		// Passes the parsed request from the responder thread to the test thread, which reads it
		// only after the join.
		final AtomicReference<STUNMessage> seenByPeer = new AtomicReference<STUNMessage>();
		// Port 0 lets the system choose a free port; the client learns it later through
		// getLocalSocketAddress.
		final DatagramSocket peer = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		Thread responder = new Thread() {
			public void run() {
				try {
					DatagramPacket in = new DatagramPacket(new byte[1500], 1500);
					peer.receive(in);
					// The offset and length come from the packet, because the 1500-byte buffer is
					// larger than the datagram.
					STUNMessage request = STUNMessage.parse(in.getData(), in.getOffset(), in.getLength());
					seenByPeer.set(request);
					STUNMessage response = new STUNMessage(STUNMessage.BINDING_RESPONSE, request.getTransactionID());
					// The address echoed back is the datagram's source, which the client then
					// compares with its own socket address.
					response.addAttribute(new XorMappedAddressAttr((InetSocketAddress) in.getSocketAddress()));
					response.addAttribute(new SoftwareAttr("peer 1"));
					byte[] out = bytes(response.create());
					peer.send(new DatagramPacket(out, out.length, in.getSocketAddress()));
				} catch (Exception e) {
					// Errors are only printed here, so the client's receive then times out and
					// fails the test.
					e.printStackTrace();
				}
			}
		};
		responder.start();
		try (DatagramSocket client = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			client.setSoTimeout(5000);
			STUNMessage request = new STUNMessage(STUNMessage.BINDING_REQUEST, STUNMessage.createTID());
			request.addAttribute(new IcePriorityAttr(0x6e7f1eff));
			request.addAttribute(new IceUseCandidateAttr());
			request.addAttribute(new ChangeRequestAttr(false, true));
			byte[] out = bytes(request.create());
			// 20-byte header + PRIORITY (4 header + 4 value) + USE-CANDIDATE (header only, 4) +
			// CHANGE-REQUEST (4 + 4) = 40 bytes.
			assertEquals(20 + 8 + 4 + 8, out.length);
			client.send(new DatagramPacket(out, out.length, peer.getLocalSocketAddress()));

			DatagramPacket in = new DatagramPacket(new byte[1500], 1500);
			client.receive(in);
			STUNMessage response = STUNMessage.parse(in.getData(), in.getOffset(), in.getLength());
			assertEquals(STUNMessage.BINDING_RESPONSE, response.getType());
			assertArrayEquals(request.getTransactionID(), response.getTransactionID());
			assertTrue(response.isMagicCookie());
			// The test expects getMappedAddress to give the address carried by the
			// XOR-MAPPED-ADDRESS attribute.
			assertEquals(client.getLocalSocketAddress(), response.getMappedAddress());
			assertEquals("peer 1", ((SoftwareAttr) response.getAttribute(STUNAttribute.SOFTWARE)).getSoftware());
		} finally {
			// The join waits at most 5 s, so a stuck responder cannot hang the test; the peer
			// socket is closed after it.
			responder.join(5000);
			peer.close();
		}
		STUNMessage seen = seenByPeer.get();
		assertEquals(0x6e7f1eff, ((IcePriorityAttr) seen.getAttribute(STUNAttribute.ICE_PRIORITY)).getPriority());
		assertNotNull(seen.getAttribute(STUNAttribute.ICE_USE_CANDIDATE));
		ChangeRequestAttr change = (ChangeRequestAttr) seen.getAttribute(STUNAttribute.CHANGE_REQUEST);
		// ChangeRequestAttr(false, true) reads back as port set and IP clear, so the constructor
		// takes the IP flag first and the port flag second.
		assertTrue(change.isChangePort() && !change.isChangeIp());
	}

	/** An ICE connectivity check as a peer sends it: USERNAME of odd length is padded, PRIORITY comes after it. */
	@Test
	public void iceCheckWithPaddedUsername() throws Exception {
		// 20 header + USERNAME (4 + 9, padded to 12) + PRIORITY 8 + USE-CANDIDATE 4 = 48 bytes;
		// the length field 28 = 16 + 8 + 4 leaves out the header.
		ByteBuffer b = ByteBuffer.allocate(20 + 16 + 8 + 4);
		b.putShort((short) STUNMessage.BINDING_REQUEST).putShort((short) 28).put(STUNMessage.createTID());
		// The length field says 9 while three zero bytes pad the value to a 4-byte boundary; the
		// parser must skip them to find PRIORITY.
		b.putShort((short) STUNAttribute.USERNAME).putShort((short) 9).put("abcd:efgh".getBytes("US-ASCII")).put(new byte[3]);
		// 1853824767 is the same value as 0x6e7f1eff in the first test.
		b.putShort((short) STUNAttribute.ICE_PRIORITY).putShort((short) 4).putInt(1853824767);
		b.putShort((short) STUNAttribute.ICE_USE_CANDIDATE).putShort((short) 0);
		STUNMessage check = STUNMessage.parse(b.array(), 0, b.capacity());
		assertEquals("abcd:efgh", new String(check.getAttribute(STUNAttribute.USERNAME).getValue(), "US-ASCII"));
		assertEquals(1853824767, ((IcePriorityAttr) check.getAttribute(STUNAttribute.ICE_PRIORITY)).getPriority());
		assertNotNull(check.getAttribute(STUNAttribute.ICE_USE_CANDIDATE));
	}

	/** IPv6 address attributes (20 bytes) are read whole, so the attribute after them is found. */
	@Test
	public void ipv6AddressesAreSkippedWhole() throws Exception {
		// Two address attributes of 4 + 20 bytes each, plus SOFTWARE at 4 + 4, makes 56 bytes.
		ByteBuffer a = ByteBuffer.allocate(2 * 24 + 8);
		for (int type : new int[] { STUNAttribute.MAPPED_ADDRESS, STUNAttribute.XOR_MAPPED_ADDRESS })
			a.putShort((short) type).putShort((short) 20).putShort((short) 2).putShort((short) 5060).put(InetAddress.getByName("::1").getAddress());
		a.putShort((short) STUNAttribute.SOFTWARE).putShort((short) 4).put("test".getBytes("US-ASCII"));
		STUNMessage response = STUNMessage.parse(message(STUNMessage.BINDING_RESPONSE, a.array()), 0, 20 + a.capacity());
		assertEquals("test", ((SoftwareAttr) response.getAttribute(STUNAttribute.SOFTWARE)).getSoftware());
	}

	/** Short or inconsistent input is refused with STUNParserException. */
	@Test
	public void shortInput() {
		byte[][] bad = {
				new byte[19],                                                                   // shorter than a header
				message(0x0111, new byte[0]),                                                   // not a binding request or response
				message(0x0001, new byte[] { 0, 0x20 }),                                        // attribute header cut off
				message(0x0001, new byte[] { 0, 0x06, 0, 9, 'a', 'b' }),                         // value runs past the end
				message(0x0001, new byte[] { 0, 0x24, 0, 3, 1, 2, 3, 0 }),                       // PRIORITY not 4 bytes
				message(0x0001, new byte[] { 0, 0x25, 0, 4, 0, 0, 0, 0 }),                       // USE-CANDIDATE with a value
				message(0x0001, new byte[] { 0, 0x03, 0, 2, 0, 0, 0, 0 }),                       // CHANGE-REQUEST not 4 bytes
				message(0x0101, new byte[] { 0, 0x20, 0, 4, 0, 1, 0, 1 }),                       // XOR-MAPPED-ADDRESS too short
		};
		// Any parse that returns fails the test with the index of the input. Only
		// STUNParserException is caught; any other exception ends the test as an error.
		for (int i = 0; i < bad.length; i++) {
			try {
				STUNMessage.parse(bad[i], 0, bad[i].length);
				fail("accepted input #" + i);
			} catch (STUNParserException expected) {
			}
		}
	}

	/**
	 * After type and length, createTID must fill exactly the remaining 16 bytes of the 20-byte
	 * header, or the attributes would not fit at their place.
	 */
	static byte[] message(int type, byte[] attributes) {
		ByteBuffer b = ByteBuffer.allocate(20 + attributes.length);
		b.putShort((short) type).putShort((short) attributes.length).put(STUNMessage.createTID()).put(attributes);
		return b.array();
	}
}
