package com.oblezo.sdp.util;

import com.oblezo.sdp.Attribute;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A codec that the local side can use, as offered and answered in SDP. A codec runs only under an RTP profile
 * with the same SRTP (crypto) and AVPF flags, so the secure variant of a codec is an entry of its own.
 */
public class SupportedCodec {
	private final String mime;
	private final int clockRate;
	private final int channels;
	private int preferredPt;
	private final String fmtp;
	private final boolean optionalFmtp;
	private final int ptime;
	private final boolean avpf;
	private CryptoAttr.Suite[] cryptoSuites;
	private final String cryptoKey;
	private final List<Attribute> attributes;

	/**
	 * @param mime         codec name; kept as its standard short name (OfferAnswerUtil.getStandardMimeName)
	 * @param fmtp         a=fmtp parameters without the payload type, null for none
	 * @param optionalFmtp the codec matches whatever fmtp the peer gives
	 * @param cryptoSuites SRTP suites in preference order; null for a codec without SRTP
	 * @param cryptoKey    base64 key and salt for "inline:" (SRTP only)
	 * @param attributes   further per-codec attributes (a=name:PT value), values without the payload type; may be null
	 */
	public SupportedCodec(String mime, int clockRate, int channels, int preferredPt, String fmtp, boolean optionalFmtp,
			int ptime, boolean avpf, CryptoAttr.Suite[] cryptoSuites, String cryptoKey, List<Attribute> attributes) {
		this.mime = OfferAnswerUtil.getStandardMimeName(mime);
		this.clockRate = clockRate;
		this.channels = channels;
		this.preferredPt = preferredPt;
		this.fmtp = fmtp;
		this.optionalFmtp = optionalFmtp;
		this.ptime = ptime;
		this.avpf = avpf;
		this.cryptoSuites = cryptoSuites;
		this.cryptoKey = cryptoKey;
		this.attributes = attributes == null ? new ArrayList<Attribute>() : attributes;
	}

	public String getMime() {
		return mime;
	}

	public int getClockRate() {
		return clockRate;
	}

	public int getChannels() {
		return channels;
	}

	public boolean isCrypto() {
		return cryptoSuites != null;
	}

	public boolean isAvpf() {
		return avpf;
	}

	public String getFmtp() {
		return fmtp;
	}

	public boolean isOptionalFmtp() {
		return optionalFmtp;
	}

	public int getPreferredPt() {
		return preferredPt;
	}

	public void setPreferredPt(int preferredPt) {
		this.preferredPt = preferredPt;
	}

	public List<Attribute> getAttributes() {
		return attributes;
	}

	public CryptoAttr.Suite[] getCryptoSuites() {
		return cryptoSuites;
	}

	public void updateCryptoSuites(CryptoAttr.Suite[] cryptoSuites) {
		this.cryptoSuites = cryptoSuites;
	}

	public String getCryptoKey() {
		return cryptoKey;
	}

	public int getPTime() {
		return ptime;
	}

	public String toShortString() {
		return preferredPt + " " + mime + "/" + clockRate + (channels == 1 ? "" : "/" + channels)
				+ (isCrypto() ? " SRTP" : "") + (avpf ? " AVPF" : "");
	}

	public String toString() {
		return "[" + toShortString() + (fmtp == null ? "" : " fmtp:" + fmtp) + (ptime > 0 ? " ptime:" + ptime : "")
				+ (isCrypto() ? " " + Arrays.toString(cryptoSuites) : "") + "]";
	}
}
