package com.oblezo.android.media;

import android.content.Context;

import com.ixlator.android.media.ACInteger;
import com.ixlator.android.media.AudioEngineAC;
import com.ixlator.android.media.auxiliary.BrokenConnectionWrapperCallbackAC;
import com.oblezo.android.media.service.IAudioEngineService;
import com.oblezo.mvutil.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's connection to the voice engine: start brings the engine up in this process and
 * publishes its service, stop takes it down. The engine's broken connection reports reach the
 * registered ChannelNotActiveCallbacks.
 */
public class AudioEngineConnection {

	private static final String TAG = "AudioEngineConnection";

	public interface ChannelNotActiveCallback {
		void channelNotActive(int sessionType);
	}

	private static final List<ChannelNotActiveCallback> channelNotActiveCallbacks = new CopyOnWriteArrayList<ChannelNotActiveCallback>();
	private static IAudioEngineService service;

	private static final BrokenConnectionWrapperCallbackAC brokenConnection = new BrokenConnectionWrapperCallbackAC() {
		@Override
		public void onBrokenConnection(int channelId) {
			Log.w(TAG, "no RTP on channel " + channelId);
			for (ChannelNotActiveCallback cb : channelNotActiveCallbacks) {
				cb.channelNotActive(channelId);
			}
		}
	};

	/**
	 * @return 0, or the engine's error code (AudioEngineAC.ErrorCodeToString)
	 */
	public static synchronized int start(Context context) {
		if (service != null) {
			return 0;
		}
		int error = AudioEngineAC.init(context.getApplicationContext());
		if (error != 0) {
			Log.e(TAG, "engine init failed: " + AudioEngineAC.ErrorCodeToString(error));
			return error;
		}
		AudioEngineAC.registerBrokenConnectionWrapperCallback(brokenConnection);
		service = new IAudioEngineService.Stub() {
			@Override
			public int getMaxVolume() {
				ACInteger max = new ACInteger();
				AudioEngineAC.GetMaxAnalogVolumeRX(max);
				return max.getValue();
			}

			@Override
			public int getMinVolume() {
				return 0;
			}
		};
		return 0;
	}

	public static synchronized void stop() {
		if (service == null) {
			return;
		}
		service = null;
		AudioEngineAC.removeBrokenConnectionWrapperCallback();
		AudioEngineAC.terminate();
	}

	/**
	 * @return the engine service, null when the engine is not running
	 */
	public static IAudioEngineService getService() {
		return service;
	}

	public static void registerChannelNotActiveCallback(ChannelNotActiveCallback callback) {
		channelNotActiveCallbacks.add(callback);
	}

	public static void unregisterChannelNotActiveCallback(ChannelNotActiveCallback callback) {
		channelNotActiveCallbacks.remove(callback);
	}
}
