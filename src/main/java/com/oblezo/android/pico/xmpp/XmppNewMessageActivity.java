package com.oblezo.android.pico.xmpp;

import android.content.Intent;
import android.os.Bundle;

import com.oblezo.android.pico.BaseLangFileActivity;
import com.oblezo.android.pico.BaseToolbarActivity;

/**
 * A new chat: the recipient is picked in the chat contacts (a typed number too), then its
 * conversation opens in place of this screen.
 */
public class XmppNewMessageActivity extends BaseLangFileActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			Intent intent = new Intent(this, XmppSearchContactsListActivity.class);
			intent.putExtra(XmppSearchContactsListActivity.WITH_GROUPS, true);
			intent.putExtra(XmppSearchContactsListActivity.SHOW_NEW_PHONE, true);
			startActivityForResult(intent, XmppSearchContactsListActivity.ON_RESLUT);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		String jid = data == null ? null : data.getStringExtra(BaseToolbarActivity.JID);
		if (jid != null && !jid.isEmpty()) {
			startActivity(new Intent(this, XMPPConversationActivity.class).putExtra(BaseToolbarActivity.JID, jid));
		}
		finish();
	}
}
