/*
 * Shows a call from dialing until it is answered or gone. It either takes a session id from its
 * intent or places a new call to the NUMBER extra, then tracks that one session. State changes
 * from CallBackHandler are filtered to this session and posted to the main handler, where
 * showState drives the ringback, the state label and the hand-off to ConnectedActivity. onDestroy
 * undoes what onCreate sets up: the callback, the ringback and the foreground service.
 */
package com.oblezo.android.pico;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.infra.RingManager;
import com.oblezo.android.pico.intentservice.CallForegroundService;
import com.oblezo.android.pico.uicallbacks.CallBackHandler;

/**
 * The call screen from dialing to hang-up: places the call to the number it was started with (or
 * shows the session it was given), shows calling and ringing, and ends the call; once answered the
 * connected screen (ConnectedActivity) takes the call over.
 */
public class CallingActivity extends BaseToolbarActivity {

	public static final String NUMBER = "phone_number";
	public static final String VIDEO = "video";
	public static final String DISPLAY_NAME = "display_name";

	private String sessionId;
	private TextView state;

	private final CallBackHandler.CallStateChangedCallback callState = new CallBackHandler.CallStateChangedCallback() {
		@Override
		public void callStateChanged(String id) {
			// Callbacks arrive for every session, so only this screen's session triggers a redraw.
			// It is posted to the main-looper handler because showState touches views.
			if (id.equals(sessionId)) {
				handler.post(new Runnable() {
					public void run() {
						showState();
					}
				});
			}
		}
	};

	/**
	 * Opens the screen on an existing session, such as a call just answered. The id goes under
	 * IncomingCallActivity's key, which onCreate reads back.
	 */
	public static Intent intentFor(Context context, String sessionId) {
		return new Intent(context, CallingActivity.class).putExtra(IncomingCallActivity.SESSION_ID, sessionId);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calling_screen);
		PhApp.setCurrentActivity(this);
		state = (TextView) findViewById(R.id.call_state);
		CallBackHandler.registerCallStateChangedCallback(callState);
		sessionId = getIntent().getStringExtra(IncomingCallActivity.SESSION_ID);
		String number = getIntent().getStringExtra(NUMBER);
		// A given session id wins over NUMBER, so a screen opened on an existing session never
		// places a second call. The new call's id becomes the tracked session.
		if (sessionId == null && number != null)
			sessionId = MVPhoneCommands.call(number, getIntent().getBooleanExtra(VIDEO, false));
		MVPhoneCommands.Session s = MVPhoneCommands.getSession(sessionId);
		// Label order: DISPLAY_NAME, else the session's number, else the NUMBER extra. For
		// example, with no name and no session, the dialed number is shown.
		String name = getIntent().getStringExtra(DISPLAY_NAME);
		((TextView) findViewById(R.id.call_remote)).setText(name != null ? name : s != null ? s.number : number);
		findViewById(R.id.call_end).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MVPhoneCommands.hangup(sessionId);
				finish();
			}
		});
		// The callback reports only later changes, so the session's current state is drawn once
		// here.
		showState();
		CallForegroundService.startService(this);
	}

	private void showState() {
		MVPhoneCommands.Session s = MVPhoneCommands.getSession(sessionId);
		// ringback from the 180 until answered or ended
		if (s != null && s.state == MVPhoneCommands.Session.State.RINGING)
			RingManager.startOutgoingCallRinging(sessionId);
		else
			RingManager.stopOutgoingCallRinging(sessionId);
		// A missing session means the call ended or never started, so the screen closes.
		if (s == null) {
			state.setText(R.string.call_state_ended);
			finish();
			return;
		}
		state.setText(s.state == MVPhoneCommands.Session.State.CONNECTED ? R.string.call_state_connected
				: s.state == MVPhoneCommands.Session.State.RINGING ? R.string.call_state_ringing : R.string.call_state_calling);
		// The isFinishing check keeps a second CONNECTED report from starting ConnectedActivity
		// twice.
		if (s.state == MVPhoneCommands.Session.State.CONNECTED && !isFinishing()) {
			// answered: the connected screen takes the call over
			startActivity(new Intent(this, ConnectedActivity.class));
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		CallBackHandler.unregisterCallStateChangedCallback(callState);
		// This stop is also needed here, since the screen can close while the session is still
		// ringing.
		RingManager.stopOutgoingCallRinging(sessionId);
		CallForegroundService.stopService(this);
		super.onDestroy();
	}
}
