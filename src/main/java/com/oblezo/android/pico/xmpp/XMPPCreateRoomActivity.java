package com.oblezo.android.pico.xmpp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.oblezo.android.pico.BaseLangFileActivity;
import com.oblezo.android.pico.R;
import com.oblezo.mvutil.ui.GUIUtils;

/**
 * A new group, first step: its name (extra "roomName" fills it again when the user comes back from
 * the next step). Next picks the participants in XmppSearchContactsListActivity, which creates the
 * group and invites them.
 */
public class XMPPCreateRoomActivity extends BaseLangFileActivity {

	private EditText nameEt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.xmpp_create_room);
		setTitle(R.string.create_room);
		nameEt = (EditText) findViewById(R.id.create_room_name_et);
		String roomName = getIntent().getStringExtra("roomName");
		if (roomName != null) {
			nameEt.setText(roomName);
		}
		findViewById(R.id.create_room_next_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				next();
			}
		});
	}

	private void next() {
		String roomName = nameEt.getText().toString().trim();
		if (roomName.isEmpty()) {
			GUIUtils.createToast(this, getString(R.string.room_no_name_error));
			return;
		}
		Intent intent = new Intent(this, XmppSearchContactsListActivity.class);
		intent.putExtra("muc", true);
		intent.putExtra("roomName", roomName);
		intent.putExtra(XmppSearchContactsListActivity.WITH_GROUPS, false);
		startActivity(intent);
		finish();
	}
}
