package com.ixlator.android.media.auxiliary;

/**
 * Registered per channel with AudioEngineAC.RegisterExternalTransportWrapperCallback: the engine
 * hands its packets here instead of sending them, and takes inbound ones from ReceivedRTPPacket.
 */
public interface ExternalTransportWrapperCallbackAC {
	int sendRtpPacket(int channelId, byte[] data, int length);
	int sendRtcpPacket(int channelId, byte[] data, int length);
}
