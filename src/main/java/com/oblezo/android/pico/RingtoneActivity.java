package com.oblezo.android.pico;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.oblezo.android.pico.listadapter.RingtonesListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks the ringtone (with the extra IS_XMPP: the chat notification sound): the phone's default,
 * the app's own ring or one of the phone's ringtones, each previewed on a tap. OK keeps the choice
 * (getRingtone reads it); leaving the screen stops the preview.
 */
public class RingtoneActivity extends BaseToolbarActivity {

	public static final String IS_XMPP = "IS_XMPP";

	/** What the choice holds when it is the app's own ring. */
	public static final String SPECIFIC_RINGTONE = "SPECIFIC_RINGTONE";

	private static final String PREFS = "ringtone";

	public enum RigntoneType {
		/** the app's own ring */
		CUSTOMER,
		/** a sound file */
		PATH,
		/** the phone's default (uri null) or one of its ringtones */
		SYSTEM
	}

	public static class RingtoneHolder {
		public final RigntoneType type;
		public final String title;
		public final Uri uri;
		public final String fullPath;

		public RingtoneHolder(RigntoneType type, String title, Uri uri, String fullPath) {
			this.type = type;
			this.title = title;
			this.uri = uri;
			this.fullPath = fullPath;
		}
	}

	private RingtonesListAdapter adapter;

	/**
	 * The chosen ringtone: a ringtone's uri, SPECIFIC_RINGTONE, or null for the phone's default.
	 */
	public static String getRingtone(Context context, boolean xmpp) {
		return context.getSharedPreferences(PREFS, MODE_PRIVATE).getString(key(xmpp), null);
	}

	private static String key(boolean xmpp) {
		return xmpp ? "xmpp" : "call";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ringtone_list);
		final boolean xmpp = getIntent().getBooleanExtra(IS_XMPP, false);

		List<RingtoneHolder> ringtones = new ArrayList<RingtoneHolder>();
		ringtones.add(new RingtoneHolder(RigntoneType.SYSTEM, getString(R.string.ringtone_default), null, null));
		if (!xmpp) {
			ringtones.add(new RingtoneHolder(RigntoneType.CUSTOMER, getString(R.string.desktop_name), null, null));
		}
		RingtoneManager manager = new RingtoneManager(this);
		manager.setType(xmpp ? RingtoneManager.TYPE_NOTIFICATION : RingtoneManager.TYPE_RINGTONE);
		Cursor cursor = manager.getCursor();
		while (cursor.moveToNext()) {
			ringtones.add(new RingtoneHolder(RigntoneType.SYSTEM, cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX),
					manager.getRingtoneUri(cursor.getPosition()), null));
		}

		adapter = new RingtonesListAdapter(this, ringtones, getRingtone(this, xmpp), xmpp);
		((ListView) findViewById(R.id.ringtones_lv)).setAdapter(adapter);

		((Button) findViewById(R.id.ringtone_ok_btn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean customer = adapter.isCustomerRingtone();
				Uri uri = adapter.getUri();
				SharedPreferences.Editor editor = getSharedPreferences(PREFS, MODE_PRIVATE).edit();
				if (customer) {
					editor.putString(key(xmpp), SPECIFIC_RINGTONE);
				} else if (uri != null) {
					editor.putString(key(xmpp), uri.toString());
				} else {
					editor.remove(key(xmpp));
				}
				editor.apply();
				finish();
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		adapter.stopRingtone();
	}
}
