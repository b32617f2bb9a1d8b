package com.oblezo.android.pico;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The calls picked up from a push (by an INVITE with Replaces): their replaced call ids, so that the
 * call log does not report them again as missed.
 */
public class PushCallHandler {

	private static final Set<String> replacedCallIds = Collections.synchronizedSet(new HashSet<String>());

	public static void add(String callId) {
		if (callId != null)
			replacedCallIds.add(callId);
	}

	public static boolean isContain(String callId) {
		return callId != null && replacedCallIds.contains(callId);
	}
}
