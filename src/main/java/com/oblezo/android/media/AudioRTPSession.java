package com.oblezo.android.media;

import android.os.RemoteException;

import com.ixlator.android.media.ACInteger;
import com.ixlator.android.media.AudioEngineAC;
import com.ixlator.android.media.auxiliary.AddressAC;
import com.ixlator.android.media.auxiliary.BrokenConnectionParamsAC;
import com.ixlator.android.media.auxiliary.CodecAC;
import com.ixlator.android.media.auxiliary.EnumsAC;
import com.ixlator.android.media.auxiliary.QoSReportWrapperCallbackAC;
import com.oblezo.android.media.service.IQosCallback;
import com.oblezo.mvutil.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The audio channel of one call on the voice engine (started by AudioEngineConnection): made on
 * the local RTP address, started towards the remote address with the agreed codecs, held, given
 * DTMF digits, stopped. The engine's call-quality reports go to every registered IQosCallback.
 */
public class AudioRTPSession {

	private static final String TAG = "AudioRTPSession";

	private static final List<IQosCallback> qosCallbacks = new CopyOnWriteArrayList<IQosCallback>();

	private static final QoSReportWrapperCallbackAC qosReport = new QoSReportWrapperCallbackAC() {
		@Override
		public void onQoSReport(int reportId, int qosStatus, int qosScore) {
			for (IQosCallback cb : qosCallbacks) {
				try {
					cb.QoSReportWrapperCallback(reportId, qosStatus, qosScore);
				} catch (RemoteException e) {
					Log.w(TAG, "QoS listener gone", e);
					qosCallbacks.remove(cb);
				}
			}
		}
	};

	public static void registerChannelQualityOfServiceCallback(IQosCallback callback) {
		qosCallbacks.add(callback);
	}

	public static void unregisterChannelQualityOfServiceCallback(IQosCallback callback) {
		qosCallbacks.remove(callback);
	}

	private final int channelId;

	/**
	 * Makes the channel on the local RTP address.
	 * @throws IllegalStateException with the engine's error text when no channel can be made
	 */
	public AudioRTPSession(AddressAC local) {
		ACInteger id = new ACInteger();
		int error = AudioEngineAC.createAudioChannel(id);
		if (error == 0) {
			error = AudioEngineAC.setLocalAddress(id.getValue(), local);
			if (error != 0) {
				AudioEngineAC.destroyAudioChannel(id.getValue());
			}
		}
		if (error != 0) {
			throw new IllegalStateException(AudioEngineAC.ErrorCodeToString(error));
		}
		channelId = id.getValue();
	}

	public int getChannelId() {
		return channelId;
	}

	/**
	 * Starts sending and receiving.
	 * @param codecs the agreed codecs, preferred first; the first one is sent
	 * @param brokenConnectionTimeoutMs a channel without RTP for this long is reported; 0 = never
	 * @return 0, or the engine's error code
	 */
	public int start(AddressAC remote, List<CodecAC> codecs, int brokenConnectionTimeoutMs) {
		if (codecs.isEmpty()) {
			return 12;
		}
		for (int i = 0; i < codecs.size(); i++) {
			codecs.get(i).next = i + 1 < codecs.size() ? codecs.get(i + 1) : null;
		}
		int error = AudioEngineAC.setRemoteAddress(channelId, remote);
		if (error == 0) {
			error = AudioEngineAC.setRecvAudioCodecList(channelId, codecs.get(0));
		}
		if (error == 0) {
			error = AudioEngineAC.setSendAudioCodec(channelId, codecs.get(0));
		}
		if (error == 0) {
			AudioEngineAC.RegisterQoSReportWrapperCallback(qosReport);
			error = AudioEngineAC.setQoSStatus(channelId, true);
		}
		if (error == 0 && brokenConnectionTimeoutMs > 0) {
			BrokenConnectionParamsAC params = new BrokenConnectionParamsAC();
			params.timeoutMs = brokenConnectionTimeoutMs;
			error = AudioEngineAC.setBrokenConnection(channelId, true, params);
		}
		if (error == 0) {
			error = AudioEngineAC.startSendAndReceive(channelId);
		}
		if (error != 0) {
			Log.e(TAG, "channel " + channelId + " start: " + AudioEngineAC.ErrorCodeToString(error));
		}
		return error;
	}

	public int hold(boolean hold) {
		return AudioEngineAC.holdAudioChannel(channelId, hold ? EnumsAC.HoldMode.on : EnumsAC.HoldMode.off);
	}

	public int mute(boolean mute) {
		return AudioEngineAC.muteAudio(channelId, mute);
	}

	/**
	 * Sends a DTMF digit (0-9, 10 = *, 11 = #) as RFC 2833 events.
	 */
	public int sendDtmf(int digit) {
		return AudioEngineAC.sendTone(channelId, digit, 10);
	}

	/**
	 * Stops the channel and frees it.
	 */
	public int stop() {
		AudioEngineAC.stopSendAndReceive(channelId);
		return AudioEngineAC.destroyAudioChannel(channelId);
	}
}
