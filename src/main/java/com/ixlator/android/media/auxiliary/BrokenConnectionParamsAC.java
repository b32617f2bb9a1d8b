package com.ixlator.android.media.auxiliary;

/**
 * Broken connection detection: a channel with no RTP for timeoutMs is reported broken.
 */
public class BrokenConnectionParamsAC {
	public int timeoutMs;
}
