/*
 * Holds the z= field as pairs of an NTP time and a signed offset, each pair stored as a
 * two-element long array. scan reads the pairs from text, handles the sign itself and passes the
 * rest of the offset to RepeatTime.parseTypedTime. toString writes the sign followed by
 * RepeatTime.toTypedTime of the absolute offset.
 */
package com.oblezo.sdp;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * A class represents z= field: pairs of adjustment time (NTP seconds) and offset (typed time, may be negative).
 */
public class TimeZoneAdjustment implements Cloneable {
	ArrayList<long[]> adjustments = new ArrayList<long[]>();

	@SuppressWarnings("unchecked")
	public Object clone() {
		try {
			TimeZoneAdjustment z = (TimeZoneAdjustment) super.clone();
			z.adjustments = (ArrayList<long[]>) adjustments.clone();
			return z;
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
	}

	public void scan(String source) throws SDPException {
		StringTokenizer st = new StringTokenizer(source, " ");
		// An odd or zero token count is rejected up front, so the second nextToken in each pass
		// always finds a token.
		if (st.countTokens() == 0 || st.countTokens() % 2 != 0)
			throw new SDPException("TimeZoneAdjustment: wrong token number, string:" + source);
		while (st.hasMoreTokens()) {
			long time;
			try {
				time = Long.parseLong(st.nextToken());
			} catch (NumberFormatException e) {
				throw new SDPException("TimeZoneAdjustment: wrong time in string:" + source);
			}
			String offset = st.nextToken();
			// The minus is stripped before parsing and applied to the result, so "-1h" stores the
			// negative of whatever parseTypedTime gives for "1h".
			boolean negative = offset.startsWith("-");
			long value = RepeatTime.parseTypedTime(negative ? offset.substring(1) : offset);
			// scan appends to the pairs already held rather than replacing them.
			adjustments.add(new long[] { time, negative ? -value : value });
		}
	}

	public void check() throws SDPException {
		if (adjustments.isEmpty())
			throw new SDPException("TimeZoneAdjustment: no adjustment defined");
	}

	public String toString() {
		StringBuilder s = new StringBuilder();
		for (long[] a : adjustments) {
			if (s.length() > 0)
				s.append(' ');
			s.append(a[0]).append(' ').append(a[1] < 0 ? "-" : "").append(RepeatTime.toTypedTime(Math.abs(a[1])));
		}
		return s.toString();
	}
}
