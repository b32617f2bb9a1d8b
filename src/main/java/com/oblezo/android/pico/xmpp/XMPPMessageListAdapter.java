/*
 * Shows one chat's messages, with two view types so incoming and outgoing rows are recycled only
 * into their own layout. The selection is a list of messages matched by recordId rather than by
 * object, so it survives setListItems replacing the message objects. Upload progress and the
 * playing recording are pushed in by the screen through refreshProgressBars and
 * setPlayingAudioMessageId, each redrawing the whole list. Taps and long presses change the
 * selection here and report to the MessageLongClick callback, which the screen uses for its
 * selection state and to play recordings; finish stops the picture loader when the screen closes.
 */
package com.oblezo.android.pico.xmpp;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblezo.android.engine.xmpp.ContentSharingMessage;
import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.db.XMPPAttachedMessageTable;
import com.oblezo.android.engine.xmpp.messages.XMPPMessage;
import com.oblezo.android.infra.photoloader.PhotoLoderNative;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.contentsharing.CSObject;
import com.oblezo.android.pico.contentsharing.CSPhotoLoader;
import com.oblezo.android.pico.contentsharing.ContentType;
import com.oblezo.android.pico.upc.AddContactActivity;
import com.oblezo.mvutil.GeneralUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The messages of one chat as bubbles (incoming with the sender's name in a group, outgoing with
 * its state or upload progress); an attachment shows its picture. A long press starts selecting
 * messages (a tap then ticks or unticks); otherwise a tap opens the attachment: a recording plays
 * in the chat, a location on the map, a vCard in the add-contact screen, other content in the
 * app that views its type.
 */
public class XMPPMessageListAdapter extends BaseAdapter {

	public interface MessageLongClick {
		/** The selection started or became empty. */
		void onClick();

		/** The selection changed. */
		void onReClick();

		/**
		 * Called for a tap on a recording when nothing is selected; the adapter itself plays
		 * nothing.
		 */
		void onAudioClick(XMPPMessage message);
	}

	private final Context context;
	private final MessageLongClick callback;
	private final CSPhotoLoader photoLoader;
	private List<XMPPMessage> messages;
	/**
	 * The ticked messages; at most one entry per recordId, since toggle adds only when none
	 * matches.
	 */
	private final List<XMPPMessage> selected = new ArrayList<XMPPMessage>();
	/**
	 * Percent by recordId; a message found here shows its percent instead of its status.
	 */
	private Map<Integer, Integer> progressByMessage = new HashMap<Integer, Integer>();
	/**
	 * -1 means no recording; the pause icon needs this id to match and playing to be true.
	 */
	private int playingAudioMessageId = -1;
	private boolean playing;

	public XMPPMessageListAdapter(Context context, List<XMPPMessage> messages, MessageLongClick callback) {
		this.context = context;
		this.messages = messages;
		this.callback = callback;
		this.photoLoader = new CSPhotoLoader(context);
	}

	public CSPhotoLoader getPhotoLoader() {
		return photoLoader;
	}

	/** The rows show no sender pictures, so there is no contact photo loader. */
	public PhotoLoderNative getPhotoLoaderContact() {
		return null;
	}

	public void setListItems(List<XMPPMessage> messages) {
		this.messages = messages;
		// the selection follows the messages by id
		List<XMPPMessage> kept = new ArrayList<XMPPMessage>();
		// The loop reads the old selection through isSelected, so it is cleared only afterwards;
		// if messages 4 and 7 were ticked and the new list holds 4 and 9, only 4 stays ticked, now
		// as the new object.
		for (XMPPMessage message : messages) {
			if (isSelected(message)) {
				kept.add(message);
			}
		}
		selected.clear();
		selected.addAll(kept);
		notifyDataSetChanged();
	}

	/** The upload progress (percent) of the messages being sent, by message id. */
	public void refreshProgressBars(Map<Integer, Integer> progressByMessage) {
		// The map is replaced as a whole, so a message missing from the new map goes back to
		// showing its status.
		this.progressByMessage = progressByMessage;
		notifyDataSetChanged();
	}

	public List<XMPPMessage> getSelectedMessages() {
		// The live list is returned, so the caller sees later ticks and clears.
		return selected;
	}

	public void clearSelectedMessages() {
		selected.clear();
		notifyDataSetChanged();
	}

	public void setPlayingAudioMessageId(int messageId, boolean isPlaying) {
		playingAudioMessageId = messageId;
		playing = isPlaying;
		notifyDataSetChanged();
	}

	/** The screen is closing: the picture loader's thread ends. */
	public void finish() {
		photoLoader.stop();
	}

	private boolean isSelected(XMPPMessage message) {
		for (XMPPMessage m : selected) {
			if (m.recordId == message.recordId) {
				return true;
			}
		}
		return false;
	}

	private void toggle(XMPPMessage message) {
		if (isSelected(message)) {
			// Only the first match is removed, which is enough because the list never holds two
			// entries with one recordId.
			for (int i = 0; i < selected.size(); i++) {
				if (selected.get(i).recordId == message.recordId) {
					selected.remove(i);
					break;
				}
			}
		} else {
			selected.add(message);
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public Object getItem(int position) {
		return messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The recordId keeps a row's id stable when messages are added or removed.
		return messages.get(position).recordId;
	}

	@Override
	public int getViewTypeCount() {
		// Must match the two values getItemViewType returns, 0 for incoming and 1 for outgoing.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return messages.get(position).outgoing ? 1 : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final XMPPMessage message = messages.get(position);
		View view = convertView;
		// A recycled view always comes from the same layout, because the view type follows the
		// same outgoing flag.
		if (view == null) {
			view = LayoutInflater.from(context).inflate(message.outgoing ? R.layout.xmpp_conversation_outgoing_row
					: R.layout.xmpp_conversation_incoming_row, parent, false);
		}
		((TextView) view.findViewById(R.id.conversation_row_time_tv)).setText(getTimeStr(message.createTime));
		((TextView) view.findViewById(R.id.conversation_row_message_tv)).setText(message.body);
		TextView nameTv = (TextView) view.findViewById(R.id.conversation_row_contact_name_tv);
		// The sender name shows only for incoming group messages; the sender's resource is turned
		// into a JID, then into the name shown in the group.
		nameTv.setVisibility(message.outgoing || !message.isGroupChat ? View.GONE : View.VISIBLE);
		if (!message.outgoing && message.isGroupChat) {
			nameTv.setText(XMPPAdapter.getInstance().getMucName(XMPPAdapter.getInstance().getJidFromResource(message.contact)));
		}
		TextView statusTv = (TextView) view.findViewById(R.id.conversation_row_status);
		statusTv.setText(getStatus(message));
		// The delivered icon shows only for outgoing delivered messages; other outgoing states are
		// text from getStatus.
		view.findViewById(R.id.recived_icon).setVisibility(
				message.outgoing && message.status == XMPPMessage.STATUS_DELIVERED ? View.VISIBLE : View.GONE);

		ImageView attachedIv = (ImageView) view.findViewById(R.id.conversation_row_attached_iv);
		// The attachment is looked up only for messages flagged as attached.
		final CSObject content = message.isAttached ? XMPPAttachedMessageTable.getInstance().getMessages(message.recordId) : null;
		if (content == null) {
			attachedIv.setVisibility(View.GONE);
		} else {
			attachedIv.setVisibility(View.VISIBLE);
			if (content.type == ContentType.AUDIO || content.type == ContentType.AUDIO_RECORDING) {
				attachedIv.setBackgroundResource(R.drawable.transparent);
				// The pause icon shows only on the row of the recording that is playing; every
				// other audio row shows play.
				attachedIv.setImageResource(message.recordId == playingAudioMessageId && playing
						? R.drawable.attach_audio_pause : R.drawable.attach_audio_play);
			} else if (content.type == ContentType.VCARD) {
				attachedIv.setBackgroundResource(R.drawable.transparent);
				attachedIv.setImageResource(R.drawable.default_contact_list_picture);
			} else {
				// Other types get their picture from CSPhotoLoader.
				photoLoader.loadPhoto(attachedIv, content);
			}
		}

		// Colour 0 is transparent, clearing the highlight a recycled row may carry.
		view.setBackgroundColor(isSelected(message) ? context.getResources().getColor(R.color.xmpp_selected_message) : 0);
		// A long press ticks or unticks and always reports onClick; returning true consumes it, so
		// the click listener below does not also run.
		view.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				toggle(message);
				callback.onClick();
				return true;
			}
		});
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// While anything is selected, a tap only toggles; onClick reports the selection
				// became empty, onReClick that it changed.
				if (!selected.isEmpty()) {
					toggle(message);
					if (selected.isEmpty()) {
						callback.onClick();
					} else {
						callback.onReClick();
					}
				} else if (content != null) {
					open(message, content);
				}
			}
		});
		return view;
	}

	private void open(XMPPMessage message, CSObject content) {
		// The details may be null; only the location and vCard branches need them.
		ContentSharingMessage.ContentSharingMessageDetails details = message.getContent();
		// Only recordings go to the callback; plain AUDIO falls through to the viewer by content
		// URI.
		if (content.type == ContentType.AUDIO_RECORDING) {
			callback.onAudioClick(message);
		} else if (content.type == ContentType.LOCATION && details != null) {
			double[] location = details.getLocation();
			// The first value is latitude and the second longitude, e.g. {32.1, 34.8} gives
			// "geo:32.1,34.8".
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + location[0] + "," + location[1])));
		} else if (content.type == ContentType.VCARD && details != null && details.getVcard() != null) {
			context.startActivity(new Intent(context, AddContactActivity.class)
					.putExtra(AddContactActivity.IS_ADD, true).putExtra(AddContactActivity.VCARD, details.getVcard()));
		} else if (content.getContentURI() != null) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(content.getContentURI(), content.type.getShareType() + "/*");
			// The read grant lets the receiving app open the content URI.
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			context.startActivity(intent);
		}
	}

	/**
	 * Incoming rows show no status; for outgoing ones progress wins, e.g. 42 gives "42%", then
	 * failed or sending text, and empty otherwise.
	 */
	private String getStatus(XMPPMessage message) {
		if (!message.outgoing) {
			return "";
		}
		Integer progress = progressByMessage.get(message.recordId);
		if (progress != null) {
			return progress + "%";
		}
		switch (message.status) {
			case XMPPMessage.STATUS_FAILED:
				return context.getString(R.string.xmpp_status_failed);
			case XMPPMessage.STATUS_SENDING:
				return context.getString(R.string.xmpp_status_sending);
			default:
				return "";
		}
	}

	/** Today's messages by time, yesterday's as "yesterday, time", older ones with their date. */
	private String getTimeStr(long time) {
		Date date = new Date(time);
		// 0 days shows the time only, 1 shows "yesterday, time", more shows date and time; a
		// negative count also shows the time only.
		long days = GeneralUtils.daysBetween(date, new Date(System.currentTimeMillis()));
		String timeStr = GeneralUtils.getFormatedTime(context, date);
		if (days == 1) {
			return context.getString(R.string.yesterday) + ", " + timeStr;
		} else if (days > 1) {
			return GeneralUtils.getCurrentDate(context, date, context.getString(R.string.date_format)) + ", " + timeStr;
		}
		return timeStr;
	}
}
