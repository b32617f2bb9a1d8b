/*
 * Checks that IPv6Utils parses only numeric literals, never host names, and prints addresses in
 * canonical text. Expected byte arrays come from InetAddress for literal forms, so parse results
 * are compared with the platform's own reading.
 */
package com.oblezo.mvutil.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.InetAddress;

import org.junit.Test;

public class IPv6UtilsTest {

	@Test
	public void parseLiteralsWithoutLookup() throws Exception {
		assertArrayEquals(new byte[] { 10, 0, 0, 1 }, IPv6Utils.parseIP("10.0.0.1"));
		assertArrayEquals(InetAddress.getByName("::1").getAddress(), IPv6Utils.parseIP("[::1]"));
		assertArrayEquals(InetAddress.getByName("2001:db8::7").getAddress(), IPv6Utils.parseIP("2001:DB8::7"));
		// Host names, an out-of-range or short IPv4 form, an unclosed bracket, a bad hex digit and
		// null all give null rather than a lookup or an exception.
		for (String notLiteral : new String[] { "localhost", "sip.example.com", "10.0.0.256", "1.2.3", "[::1", "2001:db8::g", null }) {
			assertNull(notLiteral, IPv6Utils.parseIP(notLiteral));
		}
	}

	/** RFC 5952: lower case, no leading zeros, the longest (first on a tie) run of zero groups as "::", no scope. */
	@Test
	public void printCanonicalForm() throws Exception {
		// In the first case two runs of two zero groups tie and the first is compressed; a run of
		// one zero group is not compressed; IPv4 passes through unchanged.
		String[][] cases = {
				{ "2001:0DB8:0000:0000:0001:0000:0000:0001", "2001:db8::1:0:0:1" },
				{ "2001:db8:0:0:0:1:0:0", "2001:db8::1:0:0" },
				{ "2001:db8:0:1:1:1:1:1", "2001:db8:0:1:1:1:1:1" },
				{ "0:0:0:0:0:0:0:0", "::" },
				{ "fe80:0:0:0:0:0:0:1%1", "fe80::1" },
				{ "192.168.1.20", "192.168.1.20" },
		};
		for (String[] c : cases) {
			// getByName on these literals parses them without a DNS lookup, and the %1 scope id is
			// dropped from the output.
			assertEquals(c[1], IPv6Utils.toString(InetAddress.getByName(c[0])));
		}
	}
}
