package com.oblezo.mvutil.ntp;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * One NTP packet (RFC 4330, 48 bytes without authenticator): header fields and the four timestamps, kept as
 * seconds since 1900-01-01 UTC.
 */
public class NtpMessage {

	/** Seconds from 1900-01-01 (NTP era 0) to 1970-01-01. */
	private static final long SECONDS_1900_TO_1970 = 2208988800L;

	private byte leapIndicator = 0;
	private byte version = 4;
	/** 3 client, 4 server */
	private byte mode = 3;
	private short stratum = 0;
	private byte pollInterval = 0;
	private byte precision = 0;
	private double rootDelay = 0;
	private double rootDispersion = 0;
	private byte[] referenceIdentifier = new byte[4];
	private double referenceTimestamp = 0;
	private double originateTimestamp = 0;
	private double receiveTimestamp = 0;
	private double transmitTimestamp = 0;

	/** A client request, stamped with the current time. */
	public NtpMessage() {
		transmitTimestamp = System.currentTimeMillis() / 1000.0 + SECONDS_1900_TO_1970;
	}

	/** Reads a received packet. */
	public NtpMessage(byte[] data) {
		leapIndicator = (byte) ((data[0] >> 6) & 0x3);
		version = (byte) ((data[0] >> 3) & 0x7);
		mode = (byte) (data[0] & 0x7);
		stratum = (short) (data[1] & 0xff);
		pollInterval = data[2];
		precision = data[3];
		rootDelay = fixed(data, 4, 16);
		rootDispersion = fixed(data, 8, 16);
		System.arraycopy(data, 12, referenceIdentifier, 0, 4);
		referenceTimestamp = fixed(data, 16, 32);
		originateTimestamp = fixed(data, 24, 32);
		receiveTimestamp = fixed(data, 32, 32);
		transmitTimestamp = fixed(data, 40, 32);
	}

	public byte[] toByteArray() {
		byte[] p = new byte[48];
		p[0] = (byte) (leapIndicator << 6 | version << 3 | mode);
		p[1] = (byte) stratum;
		p[2] = pollInterval;
		p[3] = precision;
		putFixed(p, 4, rootDelay, 16);
		putFixed(p, 8, rootDispersion, 16);
		System.arraycopy(referenceIdentifier, 0, p, 12, 4);
		putFixed(p, 16, referenceTimestamp, 32);
		putFixed(p, 24, originateTimestamp, 32);
		putFixed(p, 32, receiveTimestamp, 32);
		putFixed(p, 40, transmitTimestamp, 32);
		return p;
	}

	/**
	 * @param month 1 to 12
	 * @return true when the transmit time of this message is before the start (UTC) of that day
	 */
	public boolean isBefore(int month, int year, int day) {
		Calendar date = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		date.clear();
		date.set(year, month - 1, day);
		return (long) ((transmitTimestamp - SECONDS_1900_TO_1970) * 1000) < date.getTimeInMillis();
	}

	/** Unsigned fixed-point number: 4 (fraction 16) or 8 (fraction 32) bytes. */
	private static double fixed(byte[] b, int off, int fractionBits) {
		int len = fractionBits / 4;
		long v = 0;
		for (int i = 0; i < len; i++) {
			v = (v << 8) | (b[off + i] & 0xff);
		}
		if (fractionBits == 16) {
			return v / 65536.0;
		}
		return (v >>> 32) + (v & 0xffffffffL) / 4294967296.0;
	}

	private static void putFixed(byte[] b, int off, double value, int fractionBits) {
		int len = fractionBits / 4;
		long v = fractionBits == 16 ? (long) (value * 65536.0)
				: ((long) value << 32) | (long) ((value - (long) value) * 4294967296.0);
		for (int i = len - 1; i >= 0; i--) {
			b[off + i] = (byte) v;
			v >>>= 8;
		}
	}
}
