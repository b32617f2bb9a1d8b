package com.oblezo.android.pico.c2dm;

/**
 * A call announced by push: the call the push server holds (Call-ID and tags, for the INVITE with
 * Replaces that picks it up), the caller, when the offer runs out, and the push server's SIP host.
 */
public class C2dmCallParams {

	private final String callId;
	private final String fromTag;
	private final String toTag;
	private final String callerId;
	private final long timestamp;
	private final String mvpnsSipHost;
	private final String mvpnsSipPort;
	private final String sswTransportType;

	/**
	 * @param timestamp ms since the epoch after which the call can no longer be picked up
	 */
	public C2dmCallParams(String callId, String fromTag, String toTag, String callerId, long timestamp,
			String mvpnsSipHost, String mvpnsSipPort, String sswTransportType) {
		this.callId = callId;
		this.fromTag = fromTag;
		this.toTag = toTag;
		this.callerId = callerId;
		this.timestamp = timestamp;
		this.mvpnsSipHost = mvpnsSipHost;
		this.mvpnsSipPort = mvpnsSipPort;
		this.sswTransportType = sswTransportType;
	}

	public String getCallId() {
		return callId;
	}

	public String getFromTag() {
		return fromTag;
	}

	public String getToTag() {
		return toTag;
	}

	public String getCallerId() {
		return callerId;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public String getMvpnsSipHost() {
		return mvpnsSipHost;
	}

	public String getMvpnsSipPort() {
		return mvpnsSipPort;
	}

	public String getSswTransportType() {
		return sswTransportType;
	}
}
