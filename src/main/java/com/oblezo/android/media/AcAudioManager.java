package com.oblezo.android.media;

import com.ixlator.android.media.ACInteger;
import com.ixlator.android.media.AudioEngineAC;
import com.ixlator.android.media.auxiliary.AudioRouteChangeWrapperCallbackAC;
import com.ixlator.android.media.auxiliary.AudioRoutesWrapperCallbackAC;
import com.ixlator.android.media.auxiliary.EnumsAC;
import com.oblezo.android.infra.RingManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * In-call audio routes for the call screens: sets the engine's route and tells the registered
 * callbacks when the current route or the routes on offer change.
 */
public class AcAudioManager {

	/** The engine's route codes 0, 1, 2 in order. */
	public enum AudioRoute {
		EARPIECE, SPEAKER, BLUETOOTH
	}

	public interface AvailableAudioRoutesChanged {
		void onAvailableAudioRoutesChanged(List<AudioRoute> routes);
	}

	public interface CurrentAudioRouteChanged {
		void onCurrentAudioRouteChanged(AudioRoute route);
	}

	private static AcAudioManager instance;

	private final List<AvailableAudioRoutesChanged> availableRoutesCallbacks = new CopyOnWriteArrayList<AvailableAudioRoutesChanged>();
	private final List<CurrentAudioRouteChanged> currentRouteCallbacks = new CopyOnWriteArrayList<CurrentAudioRouteChanged>();

	private final AudioRouteChangeWrapperCallbackAC routeChange = new AudioRouteChangeWrapperCallbackAC() {
		@Override
		public void audioRouteChangeNotifier(int route) {
			if (route < 0 || route >= AudioRoute.values().length) {
				return;
			}
			for (CurrentAudioRouteChanged cb : currentRouteCallbacks) {
				cb.onCurrentAudioRouteChanged(AudioRoute.values()[route]);
			}
		}
	};

	private final AudioRoutesWrapperCallbackAC routes = new AudioRoutesWrapperCallbackAC() {
		@Override
		public void onAudioRoutes(boolean bluetoothAvailable, String bluetoothName) {
			List<AudioRoute> available = new ArrayList<AudioRoute>();
			available.add(AudioRoute.EARPIECE);
			available.add(AudioRoute.SPEAKER);
			if (bluetoothAvailable) {
				available.add(AudioRoute.BLUETOOTH);
			}
			for (AvailableAudioRoutesChanged cb : availableRoutesCallbacks) {
				cb.onAvailableAudioRoutesChanged(available);
			}
		}
	};

	public static synchronized AcAudioManager getInstance() {
		if (instance == null) {
			instance = new AcAudioManager();
		}
		return instance;
	}

	public void setAudioRoute(AudioRoute route) {
		AudioEngineAC.setAudioRoute(EnumsAC.audioRouteState.values()[route.ordinal()]);
	}

	/**
	 * @return true when the call's audio is on the loudspeaker, so a sound played outside the
	 *         engine goes there too
	 */
	public boolean getOutOfCallSpeakerState() {
		ACInteger route = new ACInteger();
		return AudioEngineAC.getAudioRoute(route) == 0 && route.getValue() == AudioRoute.SPEAKER.ordinal();
	}

	/** The waiting beep of a second call while in a call. */
	public void startIncomingCallBeeping() {
		RingManager.startIncomingCallBeeping();
	}

	/** The engine's route reports are taken while a callback is registered. */
	public void registerAvailableAudioRoutesChangedCallback(AvailableAudioRoutesChanged callback) {
		availableRoutesCallbacks.add(callback);
		AudioEngineAC.registerAudioRoutesWrapperCallback(routes);
	}

	public void unregisterAvailableAudioRoutesChangedCallback(AvailableAudioRoutesChanged callback) {
		availableRoutesCallbacks.remove(callback);
		if (availableRoutesCallbacks.isEmpty()) {
			AudioEngineAC.removeAudioRoutesWrapperCallback();
		}
	}

	public void registerCurrentAudioRouteChanged(CurrentAudioRouteChanged callback) {
		currentRouteCallbacks.add(callback);
		AudioEngineAC.registerAudioRouteChangeWrapperCallback(routeChange);
	}

	public void unregisterCurrentAudioRouteChanged(CurrentAudioRouteChanged callback) {
		currentRouteCallbacks.remove(callback);
		if (currentRouteCallbacks.isEmpty()) {
			AudioEngineAC.removeAudioRouteChangeWrapperCallback();
		}
	}
}
