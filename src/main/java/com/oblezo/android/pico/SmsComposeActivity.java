package com.oblezo.android.pico;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.oblezo.android.pico.distribution.ViralDistributionHandler;
import com.oblezo.android.pico.keypad.SmsEntry;
import com.oblezo.android.pico.keypad.SmsTable;
import com.oblezo.android.pico.listadapter.SmsMessagesListAdapter;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.mvutil.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes an SMS to one or more numbers (extra LIST; TEXT fills the message) and sends it through
 * the CMMS server; each message is kept in SmsTable as sending, then sent or not sent. With one
 * number the conversation with it is shown above. Without the CMMS (cmms_enable 0) the message is
 * handed to the phone's messaging app.
 */
public class SmsComposeActivity extends BaseToolbarActivity {

	private static final String TAG = "SmsComposeActivity";

	public static final String TEXT = "TEXT";
	public static final String LIST = "LIST";

	private EditText toEt;
	private EditText messageEt;
	private String conversationNumber;
	private SmsMessagesListAdapter conversationAdapter;

	private final SmsTable.SmsChangedListener listener = new SmsTable.SmsChangedListener() {
		@Override
		public void contactsChanged() {
			handler.post(new Runnable() {
				@Override
				public void run() {
					showConversation();
				}
			});
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sms_compose);
		toEt = (EditText) findViewById(R.id.sms_to_et);
		messageEt = (EditText) findViewById(R.id.sms_message_et);

		List<String> numbers = getIntent().getStringArrayListExtra(LIST);
		if (numbers != null) {
			toEt.setText(android.text.TextUtils.join(", ", numbers));
			if (numbers.size() == 1) {
				conversationNumber = numbers.get(0);
			}
		}
		String text = getIntent().getStringExtra(TEXT);
		if (text != null) {
			messageEt.setText(text);
		}
		showConversation();
		SmsTable.registerSmsChangedListener(listener);

		findViewById(R.id.sms_send_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});
	}

	@Override
	protected void onDestroy() {
		SmsTable.unregisterSmsChangedListener(listener);
		super.onDestroy();
	}

	/**
	 * The messages with the one number, oldest first.
	 */
	private void showConversation() {
		if (conversationNumber == null) {
			return;
		}
		List<SmsEntry> conversation = new ArrayList<SmsEntry>();
		for (SmsEntry sms : SmsTable.getInstance().getSMSs()) {
			if (sms.phoneNumber.equals(conversationNumber)) {
				conversation.add(0, sms);
			}
		}
		conversationAdapter = new SmsMessagesListAdapter(this, conversation);
		((ListView) findViewById(R.id.sms_messages_lv)).setAdapter(conversationAdapter);
	}

	/**
	 * Sends the message to every number given; no number or no text: nothing is sent.
	 */
	private void send() {
		final String text = messageEt.getText().toString();
		final List<String> numbers = new ArrayList<String>();
		for (String number : toEt.getText().toString().split("[,;]")) {
			if (!number.trim().equals("")) {
				numbers.add(number.trim());
			}
		}
		if (numbers.isEmpty() || text.trim().equals("")) {
			Toast.makeText(this, R.string.sms_nothing_to_send, Toast.LENGTH_SHORT).show();
			return;
		}
		if (!PicoUtils.getStringBoolean(R.string.cmms_enable)) {
			// no CMMS to send through: the phone's messaging app sends the message
			ViralDistributionHandler.getInstance().sendSMS(numbers, text);
			finish();
			return;
		}
		final List<SmsEntry> messages = new ArrayList<SmsEntry>();
		for (String number : numbers) {
			SmsEntry sms = new SmsEntry(number, System.currentTimeMillis(), true, true, text);
			sms.status = SmsTable.SmsStatus.sending;
			SmsTable.getInstance().addSms(sms);
			messages.add(sms);
		}
		messageEt.setText("");
		new Thread(new Runnable() {
			@Override
			public void run() {
				for (SmsEntry sms : messages) {
					boolean sent = false;
					try {
						sent = CmmsApi.sendSms(Prefs.getUsername(), sms.phoneNumber, text);
					} catch (Exception e) {
						Log.e(TAG, "sendSms " + sms.phoneNumber, e);
					}
					SmsTable.getInstance().setStatus(sms, sent ? SmsTable.SmsStatus.sent : SmsTable.SmsStatus.failed);
				}
			}
		}).start();
		if (conversationNumber == null) {
			finish();
		}
	}
}
