/*
 * Opens the device's SMS or email composer, prefilled with the app invite text, so the user can
 * finish sending. One lazily created instance reads the invite text from resources when it is
 * built. The no-argument overloads pass null, which means no preset recipients.
 */
package com.oblezo.android.pico.distribution;

import android.content.Intent;
import android.net.Uri;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.R;

import java.util.List;

public class ViralDistributionHandler {

	private static ViralDistributionHandler instance = null;

	private ViralDistributionHandler() {
	}

	public static ViralDistributionHandler getInstance() {

		if (instance == null) {
			instance = new ViralDistributionHandler();
		}

		return instance;
	}

	private String text = AndroidAdapter.getContext().getString(R.string.app_invite_text);

	public void sendSMS() {
		sendSMS(null);
	}

	public void sendSMS(List<String> numbers) {
		sendSMS(numbers, text);
	}

	public void sendSMS(List<String> numbers, String body) {

		Intent smsIntent;

		// Null opens an empty composer. A list builds an smsto URI with every number followed by
		// ';', so ["1","2"] gives "smsto:1;2;" and an empty list gives "smsto:".
		if (numbers == null) {
			smsIntent = new Intent(Intent.ACTION_VIEW);
			smsIntent.setData(Uri.parse("sms:"));
		} else {

			String uri = "smsto:";

			for (String number : numbers) {
				uri += number + ";";
			}

			Uri data = Uri.parse(uri);
			smsIntent = new Intent(Intent.ACTION_SENDTO, data);
		}

		smsIntent.putExtra("sms_body", body);
		// The new-task flag lets startActivity launch from a context that is not an Activity.
		smsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		AndroidAdapter.getContext().startActivity(smsIntent);
	}

	public void sendEmail() {
		sendEmail(null);
	}

	public void sendEmail(List<String> emails) {

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("plain/text");
		intent.putExtra(Intent.EXTRA_TEXT, text);

		if (emails != null) {
			intent.putExtra(Intent.EXTRA_EMAIL, emails.toArray(new String[emails.size()]));
		}

		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		AndroidAdapter.getContext().startActivity(intent);
	}
}
