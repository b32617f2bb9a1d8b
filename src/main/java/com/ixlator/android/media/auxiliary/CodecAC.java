package com.ixlator.android.media.auxiliary;

/**
 * A speech codec of a channel. setRecvAudioCodecList takes the first of a list chained through
 * next, in priority order.
 */
public class CodecAC {
	public String name;
	public int payloadType;
	public int clockRate;
	public int pTime;
	public String fmtp;
	public CodecAC next;
}
