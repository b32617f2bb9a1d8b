/*
 * Holds one SDP r= repeat entry as seconds: a repeat interval, an active duration and a list of
 * offsets from the start time. scan fills it from the field text, converting each typed-time token
 * with parseTypedTime, and toString writes it back through toTypedTime. A new instance uses -1 for
 * both durations and an empty list, all of which check rejects until set. clone gives the copy its
 * own offset list, so adding offsets to one does not change the other.
 */
package com.oblezo.sdp;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * A class represents r= field.
 *
 */
public class RepeatTime implements Cloneable {
	/**
	 * We use "typed time" as definied in SDP specs
	 * to represent "repeat interval" and "active duration"
	 * values and we convert them to seconds.
	 */
	long repeatInterval;
	long activeDuration;

	/**
	 * Holds Long entries; setOffsetsFromStartTime keeps the caller's list itself, so later adds go
	 * into that list.
	 */
	private ArrayList offsetsArray;

	public RepeatTime() {
		// -1 marks a duration as unset, which is what check tests for.
		this(-1, -1, new ArrayList());
	}

	public RepeatTime(long repeatInterval, long activeDuration,
			ArrayList offsetsArray) {
		setRepeatInterval(repeatInterval);
		setActiveDuration(activeDuration);
		setOffsetsFromStartTime(offsetsArray);
	}

	public Object clone() throws CloneNotSupportedException {
		RepeatTime rep = (RepeatTime) super.clone();
		rep.offsetsArray = (ArrayList) offsetsArray.clone();
		return rep;
	}

	static String toTypedTime(long time) {
		// Zero is handled first because 0 would otherwise pass the day test and print as "0d".
		if (time == 0)
			return String.valueOf(time);
		else if (time % 86400 == 0) {
			return String.valueOf(time / 86400) + "d";
		} else if (time % 3600 == 0) {
			return String.valueOf(time / 3600) + "h";
		} else if (time % 60 == 0) {
			return String.valueOf(time / 60) + "m";
		} else {
			return String.valueOf(time);
		}

	}

	static long parseTypedTime(String typedTime) throws SDPException {
		char c = typedTime.charAt(typedTime.length() - 1);
		String typedTimeTemp = null;
		// a value without a unit suffix is in seconds
		char tag = 's';

		// A trailing s, m, h or d is stripped and sets the multiplier.
		if (c == 's' || c == 'm' || c == 'h' || c == 'd') {
			typedTimeTemp = typedTime.substring(0, typedTime.length() - 1);
			tag = c;
		} else
			typedTimeTemp = typedTime;

		long tagValue = 1;
		switch (tag) {
		case 's':
			tagValue = 1;
			break;
		case 'm':
			tagValue = 60;
			break;
		case 'h':
			tagValue = 3600;
			break;
		case 'd':
			tagValue = 86400;
		}

		try {
			long l = Long.parseLong(typedTimeTemp);
			// Negative numbers are routed through the same exception so they get the same
			// SDPException message.
			if (l < 0)
				throw new NumberFormatException();
			// For example "5h" gives 5 * 3600 = 18000.
			return l * tagValue;
		} catch (NumberFormatException nf) {
			throw new SDPException(
					"RepeatTime: parseTime wrong time number format in string:\n"
							+ typedTime);
		}
	}

	public void scan(String source) throws SDPException {
		StringTokenizer st = new StringTokenizer(source, " ", false);
		// At least interval, duration and one offset are required; runs of spaces yield no empty
		// tokens.
		if (st.countTokens() < 3)
			throw new SDPException("RepeatTime: wrong token number, string:"
					+ source);

		String token = st.nextToken();
		setRepeatInterval(parseTypedTime(token));

		token = st.nextToken();
		setActiveDuration(parseTypedTime(token));

		while (st.hasMoreTokens()) {
			token = st.nextToken();
			// Offsets are appended to whatever the list already holds.
			addOffsetFromStartTime(parseTypedTime(token));
		}

	}

	public String toString() {
		StringBuffer s = new StringBuffer();
		// For example 604800, 3600 and offsets 0 and 90000 print as "7d 1h 0 25h".
		s.append(toTypedTime(repeatInterval));
		s.append(' ');
		s.append(toTypedTime(activeDuration));
		int n = getOffsetsNumber();
		for (int i = 0; i < n; i++) {
			s.append(' ');
			s.append(toTypedTime(getOffsetFromStartTime(i)));
		}
		return s.toString();
	}

	public void check() throws SDPException {
		if(repeatInterval == -1)
			throw new SDPException("RepeatTime: repeatInterval isn't defined");
		if(activeDuration == -1)
			throw new SDPException("RepeatTime: activeDuration isn't defined");
		if(offsetsArray.size() == 0)
			throw new SDPException("RepeatTime: offsets from start time aren't defined");
	}

	public long getRepeatInterval() {
		return repeatInterval;
	}

	public long getActiveDuration() {
		return activeDuration;
	}

	public int getOffsetsNumber() {
		return offsetsArray.size();
	}

	public long getOffsetFromStartTime(int n) {
		return ((Long) (offsetsArray.get(n))).longValue();
	}

	public void setRepeatInterval(long repeatInterval) {
		this.repeatInterval = repeatInterval;
	}

	public void setActiveDuration(long activeDuration) {
		this.activeDuration = activeDuration;
	}

	public void setOffsetsFromStartTime(ArrayList offsetsArray) {
		this.offsetsArray = offsetsArray;
	}

	public void addOffsetFromStartTime(long offsetFromStart) {
		offsetsArray.add(new Long(offsetFromStart));
	}

}
