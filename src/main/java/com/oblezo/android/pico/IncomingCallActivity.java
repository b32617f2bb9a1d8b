package com.oblezo.android.pico;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.infra.RingManager;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.uicallbacks.CallBackHandler;

/**
 * The incoming call screen: the caller, answer (with video when offered) and decline. A push call's
 * choice made on its notification comes as ANSWER_TAG (0 decline, 1 answer, 2 answer with video), or,
 * when it was made while the app was closed, from Prefs (getPushModeAnswerState) until the push expires.
 */
public class IncomingCallActivity extends BaseToolbarActivity {

	/** the answer chosen for a pushed call before the app was up */
	public enum PushState {
		NONE, DECLINE, ANSWER, ANSWER_WITH_VIDEO
	}

	public static final String SESSION_ID = "session_id";

	/** the screen is showing */
	public static boolean active = false;
	/** the app was already running when the push call came */
	public static boolean appNotCrashedForPush = false;

	private String sessionId;

	private final CallBackHandler.CallStateChangedCallback callState = new CallBackHandler.CallStateChangedCallback() {
		@Override
		public void callStateChanged(String id) {
			MVPhoneCommands.Session s = MVPhoneCommands.getSession(sessionId);
			if (id.equals(sessionId) && (s == null || s.state != MVPhoneCommands.Session.State.RINGING)) {
				handler.post(new Runnable() {
					public void run() {
						finish();
					}
				});
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.incoming_call);
		active = true;
		PhApp.setCurrentActivity(this);
		sessionId = getIntent().getStringExtra(SESSION_ID);
		if (sessionId == null)
			sessionId = MVPhoneCommands.getActiveSessionID();
		((TextView) findViewById(R.id.incoming_caller)).setText(getIntent().getStringExtra("callee"));
		final boolean video = getIntent().getBooleanExtra("video_in_sdp", false);
		findViewById(R.id.incoming_answer).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				answer(false);
			}
		});
		View answerVideo = findViewById(R.id.incoming_answer_video);
		answerVideo.setVisibility(video ? View.VISIBLE : View.GONE);
		answerVideo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				answer(true);
			}
		});
		findViewById(R.id.incoming_decline).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MVPhoneCommands.decline(sessionId, 486);
				finish();
			}
		});
		CallBackHandler.registerCallStateChangedCallback(callState);
		int tag = getIntent().getIntExtra("ANSWER_TAG", -1);
		if (tag == -1 && Prefs.getPushModeCallParams().getTimestamp() > System.currentTimeMillis()) {
			// the pushed call, answered on its notification while the app was closed: NONE -1, DECLINE 0, ANSWER 1, video 2
			tag = Prefs.getPushModeAnswerState().ordinal() - 1;
			Prefs.setPushModeAnswerState(PushState.NONE);
		}
		if (tag == 0) {
			MVPhoneCommands.decline(sessionId, 486);
			finish();
		} else if (tag == 1 || tag == 2) {
			answer(tag == 2);
		} else {
			// rings (the ringtone chosen, else the phone's) until answered, declined or ended
			String ringtone = RingtoneActivity.getRingtone(this, false);
			RingManager.startIncomingCallRinging(true, ringtone == null
					|| ringtone.equals(RingtoneActivity.SPECIFIC_RINGTONE) ? null : Uri.parse(ringtone));
		}
	}

	private void answer(boolean video) {
		RingManager.stopIncomingCallRinging(true);
		if (MVPhoneCommands.answer(sessionId, video)) {
			startActivity(CallingActivity.intentFor(this, sessionId));
		}
		finish();
	}

	@Override
	protected void onDestroy() {
		CallBackHandler.unregisterCallStateChangedCallback(callState);
		RingManager.stopIncomingCallRinging(false);
		active = false;
		super.onDestroy();
	}
}
