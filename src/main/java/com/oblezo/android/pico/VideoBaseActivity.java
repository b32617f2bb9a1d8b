/*
 * Shows either a call-list view or a video view for the current call, and attaches the local
 * camera preview and the remote stream to layouts through VideoEngine. Which view is shown follows
 * two static flags, videoStateByUser and videoStateByContact, which the buttons, the reinvite
 * callback and initVideoStateByUser change. connectedLocal and connectedRemote record what is
 * attached, so each connect or disconnect call does nothing when it is already in the wanted
 * state. Lifecycle callbacks detach the views on pause and reattach them on resume. Background
 * threads sleep 500 ms and then post to the handler, and the posted code checks destroyed and
 * paused before it touches views.
 */
package com.oblezo.android.pico;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixlator.android.media.auxiliary.CaptureDeviceParamsAC;
import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.infra.LockManager;
import com.oblezo.android.media.AcAudioManager;
import com.oblezo.android.media.AcAudioManager.AudioRoute;
import com.oblezo.android.media.VideoEngine;
import com.oblezo.android.media.VideoEngine.VideoStateByUser;
import com.oblezo.android.pico.data.Enums;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.uicallbacks.CallBackHandler;
import com.oblezo.mvutil.Log;

public class VideoBaseActivity extends BaseCallActivity {
	private static final String TAG = "VideoBaseActivity";
	private LinearLayout localLayout;
	private LinearLayout remoteLayout;
	private ImageView startVideoBtn;
	private ImageView switchBtn;
	private ImageView stopSendBtn;
	/**
	 * Camera that connectCamera selects. It starts as front and switchCamera toggles it.
	 */
	private CaptureDeviceParamsAC.ACMVE_VIDEO_CAPTURE_FACING facing = CaptureDeviceParamsAC.ACMVE_VIDEO_CAPTURE_FACING.ACMVE_CAMERA_FACING_FRONT;
	/**
	 * Makes the delayed first camera setup in setContentView run at most once per instance.
	 */
	private boolean firstTime = true;

	// determines video state according to user action
	public static VideoStateByUser videoStateByUser = VideoStateByUser.OPTION_DISABLED;
	// determines video state according to whether the contact has a video channel or not
	public static boolean videoStateByContact = true;

	public interface VideoActiveCallback {
		void onChange();
	}
	/**
	 * Static hook set in onCreate and cleared in onDestroy. The reinvite callback calls it after
	 * video has started.
	 */
	public static VideoActiveCallback videoActiveCallback;

	/**
	 * Both flags are flipped before the VideoEngine call. Repeated connect or disconnect calls
	 * therefore reach the engine only once.
	 */
	private boolean connectedLocal = false;
	private boolean connectedRemote = false;
	private int onResumeCounter = 0;
	/**
	 * Read by delayed runnables, so they skip view work once the activity is destroyed or paused.
	 */
	private boolean destroyed;
	private boolean paused;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		// Unregistered in onDestroy.
		CallBackHandler.registerReiniviteCallback(reiniviteCallback);
		
		videoActiveCallback = new VideoActiveCallback() {

			@Override
			public void onChange() {
				// Posting makes the view switch run on the handler's thread, whichever thread
				// calls onChange.
				handler.post(new Runnable() {
					@Override
					public void run() {
						switchCallVideoView();
					}
				});
			}
		};
		
		Log.d(TAG, "onCreate end");
	}

	@Override
	public void setContentView(int layoutResID) {
		// The super call comes first so the lookups below find the views of the new layout.
		super.setContentView(layoutResID);
		// This must run before the check below, because it sets useVideoView, which the check
		// reads.
		switchCallVideoView();
		setCurrectLayout();
		initVideoGUI();
		// The setup runs only if video is shown, the user has not turned sending on, and the
		// contact has video. Example: with OPTION_ENABLED_USER_DISABLED and videoStateByContact
		// true, useVideoView is true and the block runs once.
		if (useVideoView && videoStateByUser != VideoStateByUser.OPTION_ENABLED_USER_ENABLED && videoStateByContact && firstTime) {
			Log.d(TAG, "first time camera");
			firstTime = false;

			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					handler.post(new Runnable() {

						@Override
						public void run() {
							Log.d(TAG, "first time camera action");
							// A full detach and attach cycle starts the views from a known state.
							disconnectRemote();
							disconnectCamera();
							connectCamera();
							connectRemote();
							// connectRemote reattaches the camera and connectCamera shows the
							// local layout. The preview is hidden because the user is not sending
							// video.
							localLayout.setVisibility(View.GONE);
						}
					});
				}
			}).start();

		}
	}

	protected void switchCallVideoView() {
		// Worked cases: OPTION_DISABLED gives false whatever the contact.
		// OPTION_ENABLED_USER_ENABLED gives true. OPTION_ENABLED_USER_DISABLED gives
		// videoStateByContact.
		boolean useVideoView = videoStateByUser != VideoStateByUser.OPTION_DISABLED && (videoStateByUser == VideoStateByUser.OPTION_ENABLED_USER_ENABLED || videoStateByContact);
		Log.d(TAG, "useVideoView: " + useVideoView);
		Log.d(TAG, "VideoStateByUser: " + videoStateByUser);
		Log.d(TAG, "videoStateByContact: " + videoStateByContact);
		
		View callListView = findViewById(R.id.linearlayout_call_list);
		View videoLayout = findViewById(R.id.video_layout);
		
		// Stored for setContentView and onResume.
		this.useVideoView = useVideoView;
		if (useVideoView) {
			LockManager.releaseProximitySensorScreenLock();
			callListView.setVisibility(View.GONE);
			videoLayout.setVisibility(View.VISIBLE);
		} else {
			callListView.setVisibility(View.VISIBLE);
			videoLayout.setVisibility(View.GONE);
		}
	}

	private void initVideoGUI() {
		Log.d(TAG, "initVideoGUI");
		localLayout = (LinearLayout) findViewById(R.id.local_video_layout);
		remoteLayout = (LinearLayout) findViewById(R.id.remote_video_layout);

		startVideoBtn = (ImageView) findViewById(R.id.start_video_iv);

		// The start button is shown and wired only when the preference is exactly TRUE.
		if (Prefs2.getEnum(Prefs2.PEF.VIDEO_ENABLED_ENUM_EXTENDED_BOOLEAN) == Enums.BooleanExtended.TRUE) {
			startVideoBtn.setVisibility(View.VISIBLE);
			startVideoBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The state is set before the reinvite. If the reinvite succeeds,
					// reinviteCallback sets the state again and connects the views.
					videoStateByUser = VideoStateByUser.OPTION_ENABLED_USER_ENABLED;
					MVPhoneCommands.reinviteWithVideo(MVPhoneCommands.getCurrentSession());
				}
			});
		}

		switchBtn = (ImageView) findViewById(R.id.switch_video_Button);
		switchBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				VideoBaseActivity.this.switchCamera();
			}
		});

		stopSendBtn = (ImageView) findViewById(R.id.stop_send_video_Button);
		stopSendBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// This toggles sending. If it is on, it turns off, the camera is dropped and a
				// reinvite without video is sent. If it is off, a reinvite with video is sent and
				// both views are rebuilt.
				if (videoStateByUser == VideoStateByUser.OPTION_ENABLED_USER_ENABLED) {
					videoStateByUser = VideoStateByUser.OPTION_ENABLED_USER_DISABLED;
					VideoBaseActivity.this.disconnectCamera();
					MVPhoneCommands.videoReinvite(false);
					
				} else {
					MVPhoneCommands.videoReinvite(true);
					videoStateByUser = VideoStateByUser.OPTION_ENABLED_USER_ENABLED;
					VideoBaseActivity.this.disconnectRemote();
					VideoBaseActivity.this.disconnectCamera();
					VideoBaseActivity.this.connectCamera();
					VideoBaseActivity.this.connectRemote();
				}

				// Refreshes the view choice and the button icon for the new state.
				VideoBaseActivity.this.switchCallVideoView();
				VideoBaseActivity.this.updateStopSendButton();
			}
		});
		updateStopSendButton();
	}

	private void updateStopSendButton() {
		if (videoStateByUser == VideoStateByUser.OPTION_ENABLED_USER_ENABLED) {
			stopSendBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_close_video));
		} else {
			stopSendBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_show_video));
		}
	}

	/**
	 * On success, it waits for the engine to start video. On a refusal that is a response, it
	 * resets both flags from the preference and the session.
	 */
	private final CallBackHandler.ReiniviteCallback reiniviteCallback = new CallBackHandler.ReiniviteCallback() {

		@Override
		public void reinviteResponse(boolean capabilityExchangeResult, boolean isResponse) {
			Log.d(TAG, "ReiniviteCallback " + capabilityExchangeResult);
			if (capabilityExchangeResult) {
				// poll until the video engine has started, then connect the views on the UI thread
				new Thread(new Runnable() {

					@Override
					public void run() {
						// The loop polls up to 10 times at 500 ms, about 5 s in all. If video
						// never starts, nothing is posted.
						for (int i = 0; i < 10; i++) {
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							if (VideoEngine.isVideoStarted()) {
								handler.post(new Runnable() {

									@Override
									public void run() {
										// The activity may have been destroyed while polling.
										if (destroyed) {
											return;
										}
										videoStateByUser = VideoStateByUser.OPTION_ENABLED_USER_ENABLED;
										// If the activity is paused, onResume later sees
										// USER_ENABLED and connects then.
										if (!paused)
											VideoBaseActivity.this.resumeCameraConnection();
										VideoBaseActivity.this.updateStopSendButton();

										videoActiveCallback.onChange();
									}
								});
								break;
							}
						}
					}
				}).start();
			} else if (isResponse) {
				// refused (or answered without video): the screen shows the call's video state
				handler.post(new Runnable() {

					@Override
					public void run() {
						MVPhoneCommands.Session session = MVPhoneCommands.getCurrentSession();
						initVideoStateByUser();
						// A null session counts as no video.
						videoStateByContact = session != null && session.video;
						VideoBaseActivity.this.switchCallVideoView();
						VideoBaseActivity.this.updateStopSendButton();
					}
				});
			}
		}
	};

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy");
		destroyed = true;
		// Clears the static hook so nothing calls back into this instance.
		videoActiveCallback = null;
		CallBackHandler.unregisterReiniviteCallback(reiniviteCallback);
		super.onDestroy();
	}

	@Override
	public void onPause() {
		Log.d(TAG, "onPause");
		super.onPause();
		paused = true;
		// The views are only detached when video is an option.
		if (videoStateByUser != VideoStateByUser.OPTION_DISABLED) {
			VideoBaseActivity.this.disconnectRemote();
			VideoBaseActivity.this.disconnectCamera();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		paused = false;
		// If the user sends video, the camera is reconnected after a delay. Otherwise, if video is
		// shown, only the remote stream is attached and the preview is hidden.
		if (videoStateByUser == VideoStateByUser.OPTION_ENABLED_USER_ENABLED) {
			resumeCameraConnection();
		} else if (useVideoView) {
			connectRemote();
			localLayout.setVisibility(View.GONE);
		}
	}
	

	// connects the remote view now and reconnects camera and remote view after a short delay
	protected void resumeCameraConnection()
	{
		// The remote view is attached at once at the end of this method. After 500 ms the handler
		// rebuilds the camera and remote connections.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				Log.d(TAG, "is destroyed: " + destroyed);
				if (!destroyed) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						// If the activity has paused meanwhile, onResume schedules this again.
						if (paused) {
							return;
						}
						// connectedRemote is already true from the immediate connectRemote call
						// below. Without this disconnect, the next connectRemote would do nothing.
						VideoBaseActivity.this.disconnectRemote();
						VideoBaseActivity.this.connectCamera();
						VideoBaseActivity.this.connectRemote();
					}
				});
				}
			}
		}).start();
		VideoBaseActivity.this.connectRemote();
	}

	/**
	 * The remote stream is detached first so that connectRemote runs fully. That call detaches and
	 * reattaches the camera again with the new facing.
	 */
	protected void switchCamera() {
		disconnectRemote();
		disconnectCamera();
		if (facing == CaptureDeviceParamsAC.ACMVE_VIDEO_CAPTURE_FACING.ACMVE_CAMERA_FACING_BACK) {
			facing = CaptureDeviceParamsAC.ACMVE_VIDEO_CAPTURE_FACING.ACMVE_CAMERA_FACING_FRONT;
		} else {
			facing = CaptureDeviceParamsAC.ACMVE_VIDEO_CAPTURE_FACING.ACMVE_CAMERA_FACING_BACK;
		}
		connectCamera();
		connectRemote();
	}

	protected void disconnectRemote() {
		if (connectedRemote) {
			try {
				connectedRemote = false;
				Log.d(TAG, "disconnectRemote");
				VideoEngine.disconnectRemoteStreamFromView(MVPhoneCommands.getActiveVideoChannel(), remoteLayout);
			} catch (Exception e) {
				Log.e(TAG, "disconnectRemote error: " + e);
			}
		}
	}

	protected void disconnectCamera() {
		if (connectedLocal) {
			try {
				connectedLocal = false;
				Log.d(TAG, "disconnectCamera");
				localLayout.setVisibility(View.VISIBLE);
				VideoEngine.disconnectCameraFromView(MVPhoneCommands.getActiveVideoChannel(), localLayout);
			} catch (Exception e) {
				Log.e(TAG, "disconnectCamera error: " + e);
			}
		}
	}

	protected void connectRemote() {
		if (!connectedRemote) {
			try {
				connectedRemote = true;
				Log.d(TAG, "connectRemote");
				VideoEngine.connectRemoteStreamToView(this, MVPhoneCommands.getActiveVideoChannel(), remoteLayout);
				// Once the remote stream is attached, the camera is always detached and
				// reattached. This rebuilds the local preview even if it was already connected.
				disconnectCamera();
				connectCamera();
			} catch (Exception e) {
				Log.e(TAG, "connectRemote error: " + e);
			}
		}
	}

	protected void connectCamera() {
		if (!connectedLocal) {
			try {
				connectedLocal = true;
				Log.d(TAG, "connectCamera");
				// The speaker route is applied each time the camera connects, if the resource flag
				// is set.
				if (PicoUtils.getStringBoolean(R.string.auto_start_speaker_in_video_call)) {
					AcAudioManager.getInstance().setAudioRoute(AudioRoute.SPEAKER);
				}
				VideoEngine.setCamera(MVPhoneCommands.getActiveVideoChannel(), facing);
				// True for landscape. It is passed to the engine with the current user state.
				boolean orientation = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
				localLayout.setVisibility(View.VISIBLE);
				VideoEngine.connectCameraToView(this, MVPhoneCommands.getActiveVideoChannel(), localLayout, orientation, videoStateByUser);
				
			} catch (Exception e) {
				Log.e(TAG, "connectCamera error: " + e);
			}
		}
	}

	/**
	 * Static, so it can be called without an activity. Any preference value other than TRUE
	 * disables video; TRUE enables it with sending off.
	 */
	public static void initVideoStateByUser() {
		if (Prefs2.getEnum(Prefs2.PEF.VIDEO_ENABLED_ENUM_EXTENDED_BOOLEAN) != Enums.BooleanExtended.TRUE) {
			videoStateByUser = VideoStateByUser.OPTION_DISABLED;
		} else {
			videoStateByUser = VideoStateByUser.OPTION_ENABLED_USER_DISABLED;
		}
	}
}
