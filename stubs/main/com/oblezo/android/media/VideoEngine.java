// Stand-in for the native ACMVE video engine, behind the app's VideoEngine calls.
package com.oblezo.android.media;

import android.content.Context;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.ixlator.android.media.auxiliary.CaptureDeviceParamsAC;

import java.util.HashMap;
import java.util.Map;

/**
 * STAND-IN for the ACMVE video engine (camera capture, VP8, rendering), which is native and not
 * rebuilt. It keeps what the call screen asks of it: the camera facing per channel, and a render
 * view per channel placed in the layout it is connected to (tagged "local" or "remote") and taken
 * out again on disconnect. isVideoStarted reports what the SIP side set with setVideoStarted once
 * video was agreed.
 */
public class VideoEngine {

	public enum VideoStateByUser {
		OPTION_DISABLED, OPTION_ENABLED_USER_DISABLED, OPTION_ENABLED_USER_ENABLED
	}

	private static volatile boolean videoStarted;
	private static final Map<Integer, CaptureDeviceParamsAC.ACMVE_VIDEO_CAPTURE_FACING> cameras = new HashMap<Integer, CaptureDeviceParamsAC.ACMVE_VIDEO_CAPTURE_FACING>();
	private static final Map<String, View> views = new HashMap<String, View>();

	public static boolean isVideoStarted() {
		return videoStarted;
	}

	public static void setVideoStarted(boolean started) {
		videoStarted = started;
	}

	public static synchronized void setCamera(int channel, CaptureDeviceParamsAC.ACMVE_VIDEO_CAPTURE_FACING facing) {
		cameras.put(channel, facing);
	}

	public static synchronized void connectCameraToView(Context context, int channel, ViewGroup layout, boolean landscape, VideoStateByUser state) {
		if (state == VideoStateByUser.OPTION_ENABLED_USER_ENABLED) {
			connect(context, "local", channel, layout);
		}
	}

	public static synchronized void disconnectCameraFromView(int channel, ViewGroup layout) {
		disconnect("local", channel, layout);
	}

	public static synchronized void connectRemoteStreamToView(Context context, int channel, ViewGroup layout) {
		connect(context, "remote", channel, layout);
	}

	public static synchronized void disconnectRemoteStreamFromView(int channel, ViewGroup layout) {
		disconnect("remote", channel, layout);
	}

	private static void connect(Context context, String side, int channel, ViewGroup layout) {
		disconnect(side, channel, layout);
		SurfaceView view = new SurfaceView(context);
		view.setTag(side);
		layout.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		views.put(side + channel, view);
	}

	private static void disconnect(String side, int channel, ViewGroup layout) {
		View view = views.remove(side + channel);
		if (view != null) {
			layout.removeView(view);
		}
	}
}
