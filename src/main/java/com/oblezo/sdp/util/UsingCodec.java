/*
 * Records one codec both sides agreed on: name, clock rate and channels, the payload types for
 * receiving and sending, local and remote addresses, direction, send ptime, the fmtp of both
 * sides, optional per-side attributes, the AVPF flag and the SRTP crypto of both sides. Most
 * fields are fixed at construction. Local host and port, send ptime, attribute lists, AVPF and
 * crypto are set afterwards. toString summarises everything on one line and names the direction
 * from the two flags.
 */
package com.oblezo.sdp.util;

import com.oblezo.sdp.Attribute;

import java.util.List;

/**
 * A codec agreed by offer and answer: payload types, addresses, direction, ptime, SRTP keys of both sides.
 */
public class UsingCodec {
	private final String mime;
	private final int clockRate;
	private final int channels;
	/**
	 * localPt is the payload type we receive under and remotePt the one we send with; getReceivePt
	 * and getSendPt return them under those names.
	 */
	private final int localPt;
	private final int remotePt;
	private String localHost;
	private int localPort;
	private final String remoteHost;
	private final int remotePort;
	private final int rtpCount;
	private int sendPTime;
	/**
	 * canSend and canReceive together give the direction: both true is sendrecv and neither is
	 * inactive, which isInactive reports.
	 */
	private final boolean canReceive;
	private final boolean canSend;
	private final String localFmtp;
	private final String remoteFmtp;
	private List<Attribute> localAttributes;
	private List<Attribute> remoteAttributes;
	private boolean avpf;
	private CryptoAttr cryptoLocal;
	private CryptoAttr cryptoRemote;

	/**
	 * @param localPt  the payload type we receive
	 * @param remotePt the payload type we send
	 * @param ptime    the send ptime, 0 when unset
	 */
	public UsingCodec(String mime, int clockRate, int channels, int localPt, int remotePt, String localHost,
			int localPort, String remoteHost, int remotePort, int rtpCount, int ptime, boolean canReceive,
			boolean canSend, String localFmtp, String remoteFmtp) {
		this.mime = mime;
		this.clockRate = clockRate;
		this.channels = channels;
		this.localPt = localPt;
		this.remotePt = remotePt;
		this.localHost = localHost;
		this.localPort = localPort;
		this.remoteHost = remoteHost;
		this.remotePort = remotePort;
		this.rtpCount = rtpCount;
		// The ptime parameter is stored as sendPTime. 0 means unset, and toString then omits it.
		this.sendPTime = ptime;
		this.canReceive = canReceive;
		this.canSend = canSend;
		this.localFmtp = localFmtp;
		this.remoteFmtp = remoteFmtp;
	}

	public String getMime() {
		return mime;
	}

	public int getClockRate() {
		return clockRate;
	}

	public int getReceivePt() {
		return localPt;
	}

	public int getSendPt() {
		return remotePt;
	}

	public void setLocalHost(String localHost) {
		this.localHost = localHost;
	}

	public void setLocalPort(int localPort) {
		this.localPort = localPort;
	}

	public String getRemoteHost() {
		return remoteHost;
	}

	public int getRemotePort() {
		return remotePort;
	}

	public int getSendPTime() {
		return sendPTime;
	}

	public void setSendPTime(int sendPTime) {
		this.sendPTime = sendPTime;
	}

	public boolean canReceive() {
		return canReceive;
	}

	public boolean canSend() {
		return canSend;
	}

	public boolean isInactive() {
		return !canSend && !canReceive;
	}

	public String getLocalFmtp() {
		return localFmtp;
	}

	public void setLocalAttributes(List<Attribute> localAttributes) {
		this.localAttributes = localAttributes;
	}

	public void setRemoteAttributes(List<Attribute> remoteAttributes) {
		this.remoteAttributes = remoteAttributes;
	}

	public boolean isAvpf() {
		return avpf;
	}

	public void setAvpf(boolean avpf) {
		this.avpf = avpf;
	}

	/** @param local our crypto attribute, remote the peer's */
	public void setCrypto(CryptoAttr local, CryptoAttr remote) {
		this.cryptoLocal = local;
		this.cryptoRemote = remote;
	}

	public boolean isCrypto() {
		// SRTP counts only when both sides' crypto attributes are set; setting just one leaves
		// isCrypto false.
		return cryptoLocal != null && cryptoRemote != null;
	}

	public CryptoAttr getCryptoLocal() {
		return cryptoLocal;
	}

	public CryptoAttr getCryptoRemote() {
		return cryptoRemote;
	}

	public String toString() {
		// pt is printed as send:receive, so a codec sent as 0 and received as 8 shows "pt 0:8".
		// Attributes appear only when the local list is non-empty.
		return "[" + mime + "/" + clockRate + (channels == 1 ? "" : "/" + channels) + " pt " + remotePt + ":" + localPt
				+ " local " + localHost + ":" + localPort + " remote " + remoteHost + ":" + remotePort
				+ (canSend ? (canReceive ? " sendrecv" : " sendonly") : (canReceive ? " recvonly" : " inactive"))
				+ (sendPTime > 0 ? " ptime " + sendPTime : "") + (localFmtp == null ? "" : " fmtp " + localFmtp)
				+ (remoteFmtp == null ? "" : "/" + remoteFmtp) + (avpf ? " AVPF" : "") + (isCrypto() ? " SRTP" : "")
				+ (localAttributes == null || localAttributes.isEmpty() ? "" : " attrs " + localAttributes + "/" + remoteAttributes)
				+ "]";
	}
}
