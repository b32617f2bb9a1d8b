package com.ixlator.android.media.auxiliary;

/**
 * SRTP parameters of one direction: the crypto suite and the base64 key of the SDP crypto line.
 */
public class SRTPParamsAC {
	public String cryptoSuite;
	public char[] key;
}
