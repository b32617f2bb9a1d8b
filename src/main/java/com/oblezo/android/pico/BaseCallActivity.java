package com.oblezo.android.pico;

import android.app.Dialog;
import android.media.AudioManager;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.media.AcAudioManager;
import com.oblezo.android.media.AcAudioManager.AudioRoute;
import com.oblezo.android.pico.addressbook.AddressBookUtils;
import com.oblezo.mvutil.GeneralUtils;
import com.oblezo.mvutil.Log;
import com.oblezo.ws.manager.AttributeObjects.CallQualitySettings;
import com.oblezo.ws.manager.CmsAttributeWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Base of the call screens: the call area (the other party's name, number and picture, the call
 * state, its details and quality), the speaker, keypad and end-call buttons, and the DTMF pad.
 * The speaker button steps through the audio routes that AcAudioManager reports as on offer.
 */
public class BaseCallActivity extends BaseToolbarActivity {

	private static final String TAG = "BaseCallActivity";

	public enum ScreenType {
		CONNECTED, ENDED
	}

	/** The views of the call area, looked up when the layout is set. */
	public class CallLayoutArea {
		final TextView name = (TextView) findViewById(R.id.call_contact_name);
		final TextView number = (TextView) findViewById(R.id.call_remote);
		final TextView state = (TextView) findViewById(R.id.call_state);
		final TextView details = (TextView) findViewById(R.id.call_details);
		final ImageView photo = (ImageView) findViewById(R.id.call_contact_iv);
		final ImageView quality = (ImageView) findViewById(R.id.call_quality_iv);

		public void setCallQuality(int drawableId) {
			quality.setImageResource(drawableId);
		}
	}

	protected CallLayoutArea cla;
	protected View speakerButton;
	protected View dtmfButton;
	protected View dialNumbersLayout;
	/** the DTMF pad takes presses */
	protected boolean dialNumbersLayoutEnable = true;
	/** the call buttons answer clicks */
	protected boolean buttonClickEnalbed = true;
	protected boolean dtmfVisible = false;
	protected Dialog popupDialog;
	protected boolean useVideoView = false;

	private ScreenType screenType = ScreenType.CONNECTED;
	private List<AudioRoute> audioRoutes = new ArrayList<AudioRoute>(Arrays.asList(AudioRoute.EARPIECE,
			AudioRoute.SPEAKER));
	private AudioRoute currentAudioRoute = AudioRoute.EARPIECE;

	// Both are reported on the engine's thread, so the screen is updated through handler.
	protected AcAudioManager.AvailableAudioRoutesChanged availableAudioRoutesChanged = new AcAudioManager.AvailableAudioRoutesChanged() {
		@Override
		public void onAvailableAudioRoutesChanged(final List<AudioRoute> routes) {
			Log.d(TAG, "available audio routes: " + routes);
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						audioRoutes = new ArrayList<AudioRoute>(routes);
						updateAudioRoutes();
					}
				});
			}
		}
	};

	protected AcAudioManager.CurrentAudioRouteChanged currentAudioRouteChanged = new AcAudioManager.CurrentAudioRouteChanged() {
		@Override
		public void onCurrentAudioRouteChanged(final AudioRoute route) {
			Log.d(TAG, "current audio route: " + route);
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						currentAudioRoute = route;
						updateButtonsState();
					}
				});
			}
		}
	};

	/**
	 * A key of the DTMF pad: its digit (0-9, 10 = *, 11 = #, as both the engine and ToneGenerator
	 * number them) sent in the call as RTP events, and its tone played.
	 */
	private final View.OnClickListener dtmfKey = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!dialNumbersLayoutEnable)
				return;
			int digit = "0123456789*#".indexOf(((TextView) v).getText().charAt(0));
			MVPhoneCommands.sendDtmf(digit);
			GeneralUtils.playTone(digit);
		}
	};

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		cla = new CallLayoutArea();
	}

	public void setCallState(ScreenType screenType) {
		this.screenType = screenType;
		cla.state.setText(screenType == ScreenType.ENDED ? R.string.call_state_ended : R.string.call_state_connected);
		updateButtonsState();
	}

	/** Shows the name the address book gives the number, the number and the contact's picture. */
	public void initContactInfo(String phoneNumber) {
		if (phoneNumber == null || AddressBookUtils.isUnknownNumber(phoneNumber)) {
			cla.name.setText(R.string.unknown_number);
			cla.number.setText("");
			cla.photo.setImageResource(R.drawable.default_contact_active_call);
			return;
		}
		String name = AddressBookUtils.getNameByPhoneNumber(phoneNumber, true);
		cla.name.setText(name.length() == 0 ? phoneNumber : name);
		cla.number.setText(name.length() == 0 ? "" : phoneNumber);
		cla.photo.setImageBitmap(PicoUtils.getContactImageBitmapFromPhoneNumber(phoneNumber,
				R.drawable.default_contact_active_call));
	}

	public void updateContactInfo(String sessionId) {
		initContactInfo(MVPhoneCommands.getUserId(sessionId));
	}

	/** @return the other party of the current call, null without a call */
	public String getCurrentPhoneNumber() {
		MVPhoneCommands.Session session = MVPhoneCommands.getCurrentSession();
		return session == null ? null : session.number;
	}

	/**
	 * Shows the icon of the call options in the action bar: a group while more than one call is
	 * going on, else a phone.
	 */
	public int getOptionIcon() {
		int icon = MVPhoneCommands.getSessions().size() > 1 ? R.drawable.ic_action_group : R.drawable.phone;
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayShowHomeEnabled(true);
			getSupportActionBar().setIcon(icon);
		}
		return icon;
	}

	/** The current call's details: how long it has been connected, or its state before that. */
	public void setDetails() {
		MVPhoneCommands.Session session = MVPhoneCommands.getCurrentSession();
		if (session == null) {
			cla.details.setText(R.string.call_state_ended);
		} else if (session.state == MVPhoneCommands.Session.State.CONNECTED) {
			cla.details.setText(DateUtils.formatElapsedTime((System.currentTimeMillis() - session.connectTime) / 1000));
		} else {
			cla.details.setText(session.state == MVPhoneCommands.Session.State.RINGING ? R.string.call_state_ringing
					: R.string.call_state_calling);
		}
	}

	/**
	 * Shows a QoS status: a status up to one below the configured threshold is poor (as for the
	 * low-quality popup), any other shows full quality; -1 (no value yet) leaves the icon.
	 */
	public void setQuality(int qosStatus) {
		if (qosStatus == -1)
			return;
		CallQualitySettings callQualitySettings = CmsAttributeWrapper.getInstance().getCallQualitySettings();
		boolean poor = callQualitySettings != null && qosStatus <= callQualitySettings.getTreshold() - 1;
		cla.setCallQuality(poor ? R.drawable.indicator_red : R.drawable.call_quality_4);
	}

	/** Ends the current call. */
	public void hangup() {
		MVPhoneCommands.hangup(MVPhoneCommands.getActiveSessionID());
	}

	public void initCallButtons() {
		speakerButton = findViewById(R.id.call_speaker_button);
		dtmfButton = findViewById(R.id.call_dtmf_button);
		currentAudioRoute = AcAudioManager.getInstance().getOutOfCallSpeakerState() ? AudioRoute.SPEAKER
				: AudioRoute.EARPIECE;

		speakerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!buttonClickEnalbed)
					return;
				// the next route on offer: speaker and earpiece alternate, Bluetooth joins the round
				AudioRoute next = audioRoutes.get((audioRoutes.indexOf(currentAudioRoute) + 1) % audioRoutes.size());
				Log.d(TAG, "audio route " + currentAudioRoute + " -> " + next);
				AcAudioManager.getInstance().setAudioRoute(next);
				currentAudioRoute = next;
				updateButtonsState();
			}
		});
		dtmfButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!buttonClickEnalbed)
					return;
				if (dtmfVisible) {
					closeDtmfView(useVideoView);
				} else {
					openDtmfView();
				}
				setCurrectLayout();
			}
		});
		findViewById(R.id.call_end).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (buttonClickEnalbed)
					hangup();
			}
		});
		if (dialNumbersLayout instanceof ViewGroup) {
			GeneralUtils.setToneGenerator(this, -1, AudioManager.STREAM_VOICE_CALL);
			for (int i = 0; i < ((ViewGroup) dialNumbersLayout).getChildCount(); i++)
				((ViewGroup) dialNumbersLayout).getChildAt(i).setOnClickListener(dtmfKey);
		}
	}

	private void openDtmfView() {
		dtmfVisible = true;
		dtmfButton.setSelected(true);
		if (useVideoView)
			findViewById(R.id.video_layout).setVisibility(View.GONE);
	}

	protected void closeDtmfView(boolean useVideoView) {
		dtmfVisible = false;
		if (dtmfButton != null)
			dtmfButton.setSelected(false);
		if (useVideoView)
			findViewById(R.id.video_layout).setVisibility(View.VISIBLE);
	}

	/** Shows the parts of the screen for its state: the DTMF pad only while open, the call area only without video. */
	public void setCurrectLayout() {
		if (dialNumbersLayout != null)
			dialNumbersLayout.setVisibility(dtmfVisible ? View.VISIBLE : View.GONE);
		findViewById(R.id.linearlayout_call_list).setVisibility(useVideoView ? View.GONE : View.VISIBLE);
	}

	/** Takes the routes on offer; a route no longer offered (a Bluetooth headset gone) falls back to the earpiece. */
	public void updateAudioRoutes() {
		if (AcAudioManager.getInstance().getOutOfCallSpeakerState()) {
			currentAudioRoute = AudioRoute.SPEAKER;
		} else if (currentAudioRoute == AudioRoute.SPEAKER) {
			currentAudioRoute = AudioRoute.EARPIECE;
		}
		if (!audioRoutes.contains(currentAudioRoute))
			currentAudioRoute = AudioRoute.EARPIECE;
		updateButtonsState();
	}

	/** The speaker button names the current route; the buttons answer only until the call has ended. */
	public void updateButtonsState() {
		boolean enabled = screenType != ScreenType.ENDED;
		if (speakerButton != null) {
			speakerButton.setEnabled(enabled);
			speakerButton.setSelected(currentAudioRoute != AudioRoute.EARPIECE);
			if (speakerButton instanceof TextView)
				((TextView) speakerButton).setText(currentAudioRoute == AudioRoute.BLUETOOTH ? R.string.call_route_bluetooth
						: currentAudioRoute == AudioRoute.SPEAKER ? R.string.call_route_speaker : R.string.call_route_earpiece);
		}
		if (dtmfButton != null) {
			dtmfButton.setEnabled(enabled);
			dtmfButton.setSelected(dtmfVisible);
		}
		if (dialNumbersLayout != null)
			dialNumbersLayout.setEnabled(enabled && dialNumbersLayoutEnable);
	}
}
