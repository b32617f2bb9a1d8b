/*
 * Maps one row of the attached-message table to fields and back. getValues writes every column
 * except _id, and setValues fills fields from a list of named columns. Equality and hashing use
 * only the message id and content uri, so it can serve as a cache key.
 */
package com.oblezo.android.pico.contentsharing;

import android.content.ContentValues;
import android.net.Uri;

import com.oblezo.android.engine.xmpp.contentProvider.DBColumn;
import com.oblezo.android.engine.xmpp.contentProvider.DBObject;
import com.oblezo.android.engine.xmpp.db.XMPPAttachedMessageTable;
import com.oblezo.android.pico.R;

import java.util.List;

/**
 * The content of an attached chat message (a row of XMPPAttachedMessageTable): its type, local file,
 * thumbnail and server ids. Used as a key of the photo loader's cache.
 */
public class CSObject extends DBObject {

	public long messageId;
	public String conversation;
	public ContentType type;
	public String contentUri;
	public byte[] thumbnail;
	public String extraInfo;
	public String contentId;
	public String accessToken;
	/** What the photo loader shows while it has no picture of the content. */
	public int defaultResourceId = R.drawable.transparent;

	public Uri getContentURI() {
		// Null when the content has no local uri yet.
		return contentUri == null ? null : Uri.parse(contentUri);
	}

	public byte[] getThumbnail() {
		return thumbnail;
	}

	@Override
	public ContentValues getValues() {
		ContentValues values = new ContentValues();
		values.put(XMPPAttachedMessageTable.MESSAGE_ID, messageId);
		values.put(XMPPAttachedMessageTable.CONVERSATION, conversation);
		// The type is stored by its enum name, and a null type stays null.
		values.put(XMPPAttachedMessageTable.TYPE, type == null ? null : type.name());
		values.put(XMPPAttachedMessageTable.CONTENT_URI, contentUri);
		values.put(XMPPAttachedMessageTable.THUMBNAIL, thumbnail);
		values.put(XMPPAttachedMessageTable.EXTRA_INFO, extraInfo);
		values.put(XMPPAttachedMessageTable.CONTENT_ID, contentId);
		values.put(XMPPAttachedMessageTable.ACCESS_TOKEN, accessToken);
		return values;
	}

	@Override
	public void setValues(List<DBColumn> rowColumns) {
		for (DBColumn col : rowColumns) {
			Object v = col.columnValue;
			switch (col.columnName) {
				// Read through Number so either an Integer or a Long column value works.
				case "_id": _id = ((Number) v).longValue(); break;
				// The cast and unboxing expect a non-null Long in this column.
				case XMPPAttachedMessageTable.MESSAGE_ID: messageId = (Long) v; break;
				case XMPPAttachedMessageTable.CONVERSATION: conversation = (String) v; break;
				case XMPPAttachedMessageTable.TYPE: type = ContentType.StringToContentType((String) v); break;
				case XMPPAttachedMessageTable.CONTENT_URI: contentUri = (String) v; break;
				case XMPPAttachedMessageTable.THUMBNAIL: thumbnail = (byte[]) v; break;
				case XMPPAttachedMessageTable.EXTRA_INFO: extraInfo = (String) v; break;
				case XMPPAttachedMessageTable.CONTENT_ID: contentId = (String) v; break;
				case XMPPAttachedMessageTable.ACCESS_TOKEN: accessToken = (String) v; break;
				// Columns not listed here are ignored.
				default: break;
			}
		}
	}

	@Override
	public DBObject createNewObject() {
		// An empty CSObject for the caller to fill.
		return new CSObject();
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof CSObject)) {
			return false;
		}
		CSObject other = (CSObject) o;
		// Only the message id and content uri count, so the same message with a new local file is
		// a different key, and thumbnail or ids do not matter.
		return messageId == other.messageId && (contentUri == null ? other.contentUri == null : contentUri.equals(other.contentUri));
	}

	@Override
	public int hashCode() {
		// Consistent with equals. The id's 64 bits are folded to 32, e.g. messageId 5 with a null
		// uri gives 5 * 31 = 155.
		return (int) (messageId ^ (messageId >>> 32)) * 31 + (contentUri == null ? 0 : contentUri.hashCode());
	}
}
