package com.oblezo.mvutil.network;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Pattern;

/**
 * IP literals: parsing without any name lookup, and printing IPv6 in the RFC 5952 form.
 */
public class IPv6Utils {

	private static final Pattern IPV4 = Pattern.compile("(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)(\\.(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)){3}");
	private static final Pattern IPV6 = Pattern.compile("[0-9a-fA-F:.]*:[0-9a-fA-F:.]*");

	/**
	 * @param host an IPv4 or IPv6 literal, IPv6 with or without brackets
	 * @return its 4 or 16 address bytes, or null when host is not an IP literal
	 */
	public static byte[] parseIP(String host) {
		if (host == null) {
			return null;
		}
		if (host.startsWith("[") && host.endsWith("]")) {
			host = host.substring(1, host.length() - 1);
		}
		if (!IPV4.matcher(host).matches() && !IPV6.matcher(host).matches()) {
			return null;
		}
		try {
			// a literal: InetAddress parses it without asking DNS
			return InetAddress.getByName(host).getAddress();
		} catch (UnknownHostException e) {
			return null;
		}
	}

	/** Dotted IPv4, or compressed lower-case IPv6 (RFC 5952) without brackets or scope. */
	public static String toString(InetAddress addr) {
		if (!(addr instanceof Inet6Address)) {
			return addr.getHostAddress();
		}
		byte[] b = addr.getAddress();
		int[] g = new int[8];
		for (int i = 0; i < 8; i++) {
			g[i] = ((b[2 * i] & 0xff) << 8) | (b[2 * i + 1] & 0xff);
		}
		// longest run of at least two zero groups, the first one on a tie
		int bestStart = -1, bestLen = 1;
		for (int i = 0; i < 8; ) {
			int j = i;
			while (j < 8 && g[j] == 0) {
				j++;
			}
			if (j - i > bestLen) {
				bestStart = i;
				bestLen = j - i;
			}
			i = j == i ? i + 1 : j;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 8; i++) {
			if (i == bestStart) {
				sb.append("::");
				i += bestLen - 1;
				continue;
			}
			if (sb.length() > 0 && sb.charAt(sb.length() - 1) != ':') {
				sb.append(':');
			}
			sb.append(Integer.toHexString(g[i]));
		}
		return sb.toString();
	}
}
