/*
 * Checks the Base64 helpers against java.util.Base64 as a reference: the utility class, the
 * encoder stream, and the decoder stream in both its static and streaming forms. roundTrip covers
 * every length from 0 to 39 bytes, so each of the three padding cases occurs many times.
 */
package com.oblezo.mvutil.base64;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.Random;

import org.junit.Test;

public class Base64Test {

	@Test
	public void roundTrip() throws Exception {
		// A fixed seed gives the same data on every run.
		Random random = new Random(7);
		for (int n = 0; n < 40; n++) {
			byte[] data = new byte[n];
			random.nextBytes(data);
			String expected = Base64.getEncoder().encodeToString(data);
			assertEquals(expected, new String(Base64Utility.encode(data), "US-ASCII"));
			assertArrayEquals(data, Base64Utility.decode(Base64Utility.encode(data)));

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Base64EncoderStream enc = new Base64EncoderStream(out);
			enc.write(data);
			enc.close();
			assertEquals(expected, out.toString("US-ASCII"));

			// Inserts CRLF after every 8 characters, so the decoder must skip line breaks.
			String wrapped = expected.replaceAll("(.{8})", "$1\r\n");
			assertArrayEquals(data, Base64DecoderStream.decode(wrapped.getBytes("US-ASCII")));
			Base64DecoderStream dec = new Base64DecoderStream(new ByteArrayInputStream(wrapped.getBytes("US-ASCII")));
			byte[] read = new byte[n + 5];
			// read may return -1 when n is 0; max maps that to 0 so the count still equals n. The
			// buffer is 5 bytes larger so one read can take everything.
			int got = Math.max(0, dec.read(read, 0, read.length));
			assertEquals(n, got);
			assertEquals(-1, dec.read());
		}
	}

	/** The SIP branch path: 9 address and time bytes, flushed but not closed, give 12 characters. */
	@Test
	public void flushWritesWholeGroupsOnly() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Base64EncoderStream enc = new Base64EncoderStream(out);
		// 4 plus 5 gives 9 bytes, three full 3-byte groups, so flush emits 12 characters with no
		// padding.
		enc.write(new byte[] { 127, 0, 0, 1 });
		for (int i = 0; i < 5; i++) {
			enc.write(0xff);
		}
		enc.flush();
		assertEquals("fwAAAf//////", out.toString("US-ASCII"));
		// One new byte is an incomplete group, so flush holds it back and the output stays at 12.
		enc.write(1);
		enc.flush();
		assertEquals(12, out.size());
	}

	@Test
	public void badText() {
		// Wrong length, padding in the middle, and a character outside the alphabet: decode throws
		// IOException, while the stream's static decode returns null.
		for (String bad : new String[] { "abcde", "ab=c", "a*bc" }) {
			try {
				Base64Utility.decode(bad.getBytes());
				fail("decoded " + bad);
			} catch (IOException expected) {
			}
			assertNull(Base64DecoderStream.decode(bad.getBytes()));
		}
	}
}
