/*
 * Runs every upload and download on one worker thread. An upload publishes its percent per message
 * to the registered listeners, stores the returned content id and token on the message, then sends
 * the chat message that names them. If the upload fails, the message is marked failed. Downloads
 * place the file under the app's "cs" folder and link it to its message or group.
 */
package com.oblezo.android.pico.contentsharing;

import android.net.Uri;
import android.util.Log;

import com.oblezo.android.engine.xmpp.ContentSharingMessage;
import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.db.XMPPAttachedMessageTable;
import com.oblezo.android.engine.xmpp.db.XMPPContactsTable;
import com.oblezo.android.engine.xmpp.db.XMPPMessagesTable;
import com.oblezo.android.engine.xmpp.messages.XMPPMessage;
import com.oblezo.android.infra.AndroidAdapter;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends and fetches the content of attached chat messages: uploads a file through CSManager (the
 * progress of each message goes to the listeners), then sends the chat message that names the
 * content; fetches incoming contents into the app's files and links them to their message.
 */
public class CSHandler {

	private static final String TAG = "CSHandler";

	public interface CSProgressesChangedListener {
		void onChange(Map<Integer, Integer> progressByMsg, boolean newProgress);
	}

	private static CSHandler instance;
	private static final List<CSProgressesChangedListener> listeners = new CopyOnWriteArrayList<CSProgressesChangedListener>();
	/**
	 * Message id (cast to int) to upload percent, 0 to 100. Only uploads in progress have an
	 * entry.
	 */
	private static final Map<Integer, Integer> progressMap = new ConcurrentHashMap<Integer, Integer>();

	/**
	 * A single thread, so uploads and downloads run one at a time in the order they were queued.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();

	/**
	 * Lazily created singleton; the lock keeps two threads from each creating one.
	 */
	public static synchronized CSHandler getInstanec() {
		if (instance == null) {
			instance = new CSHandler();
		}
		return instance;
	}

	public static void registerProgressesChangedListener(CSProgressesChangedListener listener) {
		listeners.add(listener);
	}

	public static void unregisterProgressesChangedListener(CSProgressesChangedListener listener) {
		listeners.remove(listener);
	}

	public static void clearProgressMap() {
		progressMap.clear();
	}

	/** The upload ended: the screens show the message's state again instead of its percent. */
	private static void done(long msgId) {
		// The same int cast as in progress(), so the key matches.
		progressMap.remove((int) msgId);
		// Each listener gets a snapshot, so later updates do not change a map it holds.
		Map<Integer, Integer> copy = new HashMap<Integer, Integer>(progressMap);
		for (CSProgressesChangedListener listener : listeners) {
			listener.onChange(copy, false);
		}
	}

	private static void progress(long msgId, int percent, boolean newProgress) {
		progressMap.put((int) msgId, percent);
		Map<Integer, Integer> copy = new HashMap<Integer, Integer>(progressMap);
		for (CSProgressesChangedListener listener : listeners) {
			listener.onChange(copy, newProgress);
		}
	}

	public void uploadContent(String path, String jid, boolean isGroup, String text, long msgId, ContentType type) {
		uploadContent(path, jid, isGroup, text, msgId, type, null);
	}

	/**
	 * Uploads the file of the stored message msgId, then sends the message; extra is the location
	 * ("lat@lng") of a location message. A failed upload marks the message failed.
	 */
	public void uploadContent(final String path, final String jid, final boolean isGroup, final String text, final long msgId,
							  final ContentType type, final String extra) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// Only this first 0% event has newProgress true, which marks the start of a new
				// upload; onProgress events pass false.
				progress(msgId, 0, true);
				try {
					CSManager.UploadResult result = CSManager.getInstanec().upload(new File(path), type.name(), new CSManager.ProgressListener() {
						@Override
						public void onProgress(int percent) {
							progress(msgId, percent, false);
						}
					});
					// The content id and token are stored on the message before it is sent.
					XMPPAttachedMessageTable.getInstance().setContentId(msgId, result.contentId);
					XMPPAttachedMessageTable.getInstance().setAccessToken(msgId, result.accessToken);
					ContentSharingMessage.ContentSharingMessageDetails details = extra != null
							? new ContentSharingMessage.ContentSharingMessageDetails(result.contentId, result.accessToken, extra)
							: new ContentSharingMessage.ContentSharingMessageDetails(result.contentId, result.accessToken, type);
					details.recordId = msgId;
					// Progress is cleared before sending. If sendMessage throws, the catch removes
					// the entry again (a no-op) and marks the message failed.
					done(msgId);
					XMPPAdapter.getInstance().sendMessage(jid, text, isGroup, details);
				} catch (Exception e) {
					Log.e(TAG, "upload failed", e);
					done(msgId);
					// A null packet id with STATUS_FAILED records the failure, and the list
					// refresh that follows shows it.
					XMPPMessagesTable.getInstance().setPacketId(msgId, null, XMPPMessage.STATUS_FAILED);
					XMPPAdapter.getInstance().getMessageList().messageListChanged(jid, false);
				}
			}
		});
	}

	/** Fetches the content of an incoming message into the app's files. */
	public void downloadContent(final String jid, final long msgId, final String contentId, final String accessToken) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// fetch returns null on failure. Then nothing is stored or refreshed, and no retry
				// is queued.
				File file = fetch(contentId, accessToken);
				if (file != null) {
					XMPPAttachedMessageTable.getInstance().setContent(msgId, Uri.fromFile(file));
					XMPPAdapter.getInstance().getMessageList().messageListChanged(jid, false);
				}
			}
		});
	}

	/** Fetches a group's icon and shows it as the group's picture. */
	public void downloadIcon(final String groupId, final String contentId) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// Group icons are fetched without an access token.
				File file = fetch(contentId, null);
				if (file != null) {
					com.oblezo.android.engine.xmpp.contact.XMPPContact group = XMPPContactsTable.getInstance().getContact(groupId);
					if (group != null) {
						// read returns null on an I/O error, which clears the group's image.
						group.image = CSUtilsFiles.read(file);
						XMPPContactsTable.getInstance().setContact(group);
						XMPPAdapter.getInstance().getContactRoster().contactsChanged(groupId);
					}
				}
			}
		});
	}

	private File fetch(String contentId, String accessToken) {
		try {
			File dir = new File(AndroidAdapter.getContext().getFilesDir(), "cs");
			dir.mkdirs();
			// The file is named after the last path segment of the content id, so fetching the
			// same content again overwrites the same file.
			File file = new File(dir, new File(contentId).getName());
			CSManager.getInstanec().download(contentId, accessToken, file);
			return file;
		} catch (Exception e) {
			Log.e(TAG, "download failed", e);
			return null;
		}
	}

	private static class CSUtilsFiles {
		static byte[] read(File file) {
			try {
				// The whole icon is read into memory.
				return java.nio.file.Files.readAllBytes(file.toPath());
			} catch (java.io.IOException e) {
				return null;
			}
		}
	}
}
