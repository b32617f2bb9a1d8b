/*
 * Holds one t= line's start and stop times and the r= repeat times that follow it. scan reads only
 * the two numbers, addRepeatTime appends repeats, check validates the times and each repeat, and
 * toString prints only the t= value.
 */
package com.oblezo.sdp;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * A class represents t= field (start-time stop-time, NTP seconds, 0 0 = permanent) with its r= lines.
 */
public class TimeDescription implements Cloneable {
	/**
	 * -1 marks an unset time. check rejects any negative value, so "0 0" passes.
	 */
	long startTime = -1;
	long stopTime = -1;
	ArrayList<RepeatTime> repeatTimes = new ArrayList<RepeatTime>();

	public TimeDescription() {
	}

	public TimeDescription(long startTime, long stopTime) {
		this.startTime = startTime;
		this.stopTime = stopTime;
	}

	@SuppressWarnings("unchecked")
	public Object clone() {
		try {
			TimeDescription t = (TimeDescription) super.clone();
			// Each RepeatTime is cloned after the list copy, so the copy's repeats are separate
			// objects.
			t.repeatTimes = (ArrayList<RepeatTime>) repeatTimes.clone();
			for (int i = 0; i < repeatTimes.size(); i++) {
				t.repeatTimes.set(i, (RepeatTime) repeatTimes.get(i).clone());
			}
			return t;
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
	}

	public void scan(String source) throws SDPException {
		StringTokenizer st = new StringTokenizer(source, " ");
		// Exactly two tokens are needed; "0 0" gives a start and stop of 0. scan leaves
		// repeatTimes untouched.
		if (st.countTokens() != 2)
			throw new SDPException("TimeDescription: wrong token number, string:" + source);
		try {
			startTime = Long.parseLong(st.nextToken());
			stopTime = Long.parseLong(st.nextToken());
		} catch (NumberFormatException e) {
			throw new SDPException("TimeDescription: wrong time number format in string:" + source);
		}
	}

	public void check() throws SDPException {
		if (startTime < 0 || stopTime < 0)
			throw new SDPException("TimeDescription: start or stop time isn't defined");
		for (RepeatTime r : repeatTimes) {
			r.check();
		}
	}

	public void addRepeatTime(RepeatTime repeatTime) {
		repeatTimes.add(repeatTime);
	}

	public int getRepeatTimeNumber() {
		return repeatTimes.size();
	}

	public RepeatTime getRepeatTime(int i) {
		return repeatTimes.get(i);
	}

	/** The t= value only; SDP prints the r= lines. */
	public String toString() {
		return startTime + " " + stopTime;
	}
}
