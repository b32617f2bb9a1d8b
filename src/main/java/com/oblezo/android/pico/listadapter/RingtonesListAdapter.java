/*
 * Lists ringtones as radio buttons and previews one on click. selcetedPosition holds the single
 * checked row, or -1 until one is chosen or matched. On first display each row is compared with
 * lastUri, the saved choice, so the right button starts checked, and lastUri is cleared once a row
 * matches. Clicking a row stops any preview and plays the tone through RingManager for CUSTOMER
 * and PATH types, or through an Android Ringtone otherwise. getUri and isCustomerRingtone read the
 * selection; getUri also stops playback.
 */
package com.oblezo.android.pico.listadapter;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.infra.RingManager;
import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.RingtoneActivity;

import java.util.ArrayList;
import java.util.List;

public class RingtonesListAdapter extends BaseAdapter {
	private List<RingtoneActivity.RingtoneHolder> ringtones = new ArrayList<>();
	private final Context context;
	/**
	 * -1 means no selection; any other value indexes ringtones.
	 */
	private int selcetedPosition = -1;
	private Ringtone ringtoneSound;
	/**
	 * "SPECIFIC_RINGTONE" marks the CUSTOMER tone; otherwise a URI string to match, or null for
	 * the default tone.
	 */
	private String lastUri;
	/**
	 * When true, the default tone and audio usage are the notification ones instead of the
	 * ringtone ones.
	 */
	private boolean isXMPP;

	public RingtonesListAdapter(final Context context, List<RingtoneActivity.RingtoneHolder> ringtones, String uri,
			boolean isXMPP) {
		this.context = context;
		this.ringtones = ringtones;
		lastUri = uri;
		this.isXMPP = isXMPP;
	}

	public void addItem(RingtoneActivity.RingtoneHolder ringtone, boolean isNew) {
		RingtoneActivity.RingtoneHolder remove = null;

		// Only one file-path ringtone is kept in the list
		for (RingtoneActivity.RingtoneHolder ringtoneHolder : ringtones)
			if (ringtoneHolder.type == RingtoneActivity.RigntoneType.PATH) {
				remove = ringtoneHolder;
				break;
			}
		if (remove != null)
			ringtones.remove(remove);

		// Example: with [A, B, P, C] where P is a PATH tone, adding new tone Q gives [A, B, C, Q],
		// and with isNew selcetedPosition becomes 3.
		ringtones.add(ringtone);

		if (isNew)
			selcetedPosition = ringtones.size() - 1;

		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return ringtones.size();
	}

	@Override
	public Object getItem(int position) {
		return ringtones.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final RingtoneActivity.RingtoneHolder ringtone = ringtones.get(position);

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			int getCorrectRowID = BaseToolbarActivity.getCorrectLayout(R.layout.ringtone_row);
			convertView = inflater.inflate(getCorrectRowID, null);
		}

		RadioButton ringtoneRb = (RadioButton) convertView.findViewById(R.id.ringtone_rb);
		ringtoneRb.setText(ringtone.title);

		// The listener is replaced before setChecked runs below, so a recycled button never
		// reports a change for the row it showed before. Checking records the position and redraws
		// so every other row unchecks.
		ringtoneRb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					selcetedPosition = position;
					notifyDataSetChanged();
				}
			}
		});

		ringtoneRb.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Both players are stopped first so only one preview plays at a time.
				if (ringtoneSound != null)
					ringtoneSound.stop();

				RingManager.stopRingingMP();

				// CUSTOMER plays the bundled file named by a resource; PATH plays fullPath only
				// when uri is set; other types use a system Ringtone, with a null uri meaning the
				// default tone for the mode.
				if (ringtone.type == RingtoneActivity.RigntoneType.CUSTOMER)
					RingManager.startRingingMP(context.getString(R.string.standard_call_ring_file), true, true);
				else if (ringtone.type == RingtoneActivity.RigntoneType.PATH) {
					if (ringtone.uri != null)
						RingManager.startRingingMP(ringtone.fullPath, true, true, null);
				} else {
					if (ringtone.uri != null)
						ringtoneSound = RingtoneManager.getRingtone(AndroidAdapter.getContext(), ringtone.uri);
					else {
						int type = RingtoneManager.TYPE_RINGTONE;
						if (isXMPP)
							type = RingtoneManager.TYPE_NOTIFICATION;
						ringtoneSound = RingtoneManager.getRingtone(AndroidAdapter.getContext(),
								RingtoneManager.getDefaultUri(type));
					}

					if (ringtoneSound != null) {

						// AudioAttributes exists only from API 21; older devices play with the
						// Ringtone's default attributes.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							int audioUsage = AudioAttributes.USAGE_NOTIFICATION_RINGTONE;
							if (isXMPP) {
								audioUsage = AudioAttributes.USAGE_NOTIFICATION;
							}

							AudioAttributes audioAttributes = new AudioAttributes.Builder()
									.setUsage(audioUsage)
									.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
									.build();
							ringtoneSound.setAudioAttributes(audioAttributes);
						}

						ringtoneSound.play();
					}
				}
			}
		});

		// Once a selection exists it decides every row. Before that, the first match wins: the
		// CUSTOMER row when lastUri is "SPECIFIC_RINGTONE", a row whose uri string equals lastUri,
		// or, when lastUri is null, a row with a null uri.
		if (selcetedPosition != -1)
			ringtoneRb.setChecked((position == selcetedPosition) ? true : false);
		else {
			if (ringtone.type == RingtoneActivity.RigntoneType.CUSTOMER
					&& lastUri != null && lastUri.equals("SPECIFIC_RINGTONE")) {
				ringtoneRb.setChecked(true);
				selcetedPosition = position;
				lastUri = null;
			} else {
				if (ringtone.type != RingtoneActivity.RigntoneType.CUSTOMER) {
					if (lastUri != null) {
						if (ringtone.uri != null) {
							boolean ch = lastUri.equals(ringtone.uri.toString());
							ringtoneRb.setChecked(ch);
							if (ch) {
								selcetedPosition = position;
								lastUri = null;
							}
						}
					} else if (ringtone.uri == null) {
						ringtoneRb.setChecked(true);
						selcetedPosition = position;
					}
				}
			}
		}

		return convertView;
	}

	public void stopRingtone() {
		RingManager.stopRingingMP();
		if (ringtoneSound != null)
			try {
				ringtoneSound.stop();
			} catch (Throwable e) {
			}
	}

	public Uri getUri() {
		stopRingtone();

		// Returns null both when nothing is selected and when the selected row has a null uri, the
		// default tone.
		if (selcetedPosition == -1)
			return null;

		return ringtones.get(selcetedPosition).uri;
	}

	public boolean isCustomerRingtone() {
		// False when nothing is selected.
		if (selcetedPosition == -1)
			return false;

		return ringtones.get(selcetedPosition).type == RingtoneActivity.RigntoneType.CUSTOMER;
	}
}
