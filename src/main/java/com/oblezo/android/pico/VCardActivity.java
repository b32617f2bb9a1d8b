/*
 * Builds a preview of the vCard text passed in the intent, showing its name and one line per phone
 * and email. On Send it writes that same text to a cache file, records an outgoing temporary chat
 * message for it and passes the file to CSHandler for upload. Either button closes the screen.
 */
package com.oblezo.android.pico;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.oblezo.android.dbcontacttest.NativeEmail;
import com.oblezo.android.dbcontacttest.NativePhoneNumber;
import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.contact.XMPPContact;
import com.oblezo.android.pico.contentsharing.CSHandler;
import com.oblezo.android.pico.contentsharing.CSUtils;
import com.oblezo.android.pico.contentsharing.ContentType;
import com.oblezo.android.pico.contentsharing.VCard;
import com.oblezo.mvutil.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Shows a contact card (extra VCARD) before it is sent to the chat of JID; Send sends it as a
 * vCard file, Cancel closes.
 */
public class VCardActivity extends BaseToolbarActivity {

	private static final String TAG = "VCardActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vcard);
		// The raw text is kept as it came: it is parsed here for display, and it is also written
		// unchanged as the file body and stored as the message's vCard info.
		final String vcf = getIntent().getStringExtra("VCARD");
		final String jid = getIntent().getStringExtra(JID);
		final VCard card = new VCard(vcf);

		((TextView) findViewById(R.id.vcard_name_tv)).setText(card.getDisplayName());
		// Phones come first, then emails, each as "type: value" plus a newline. trim() drops the
		// final newline, and a card with neither leaves the details empty.
		StringBuilder details = new StringBuilder();
		for (NativePhoneNumber phone : card.getPhones()) {
			details.append(phone.getPhoneTypeStr()).append(": ").append(phone.getNumber()).append('\n');
		}
		for (NativeEmail email : card.getEmails()) {
			details.append(email.getEmailTypeStr()).append(": ").append(email.getEmail()).append('\n');
		}
		((TextView) findViewById(R.id.vcard_details_tv)).setText(details.toString().trim());

		findViewById(R.id.vcard_send_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// finish() runs whether or not send wrote the file, so a write failure is seen
				// only in the log.
				send(jid, card.getDisplayName(), vcf);
				finish();
			}
		});
		findViewById(R.id.vcard_cancel_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void send(String jid, String name, String vcf) {
		// The millisecond timestamp gives each send its own file in the cache directory.
		File file = new File(getCacheDir(), "contact_" + System.currentTimeMillis() + ".vcf");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(vcf.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			Log.e(TAG, "vcard file", e);
			return;
		}
		XMPPContact contact = XMPPAdapter.getInstance().getContactRoster().getContact(jid);
		// A JID that is not in the roster is sent to as a one-to-one chat.
		boolean isGroup = contact != null && contact.isGroup;
		// The message row is created before the upload because its id keys both the stored vCard
		// info and the upload's progress and outcome.
		long messageId = XMPPAdapter.getInstance().getMessageList().addOutgoingCSTmpMessage(jid, name, isGroup,
				Uri.fromFile(file), ContentType.VCARD);
		CSUtils.setVcardInfo(messageId, vcf);
		CSHandler.getInstanec().uploadContent(file.getPath(), jid, isGroup, name, messageId, ContentType.VCARD);
	}
}
