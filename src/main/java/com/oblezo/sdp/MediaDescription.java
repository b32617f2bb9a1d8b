/*
 * Groups one media section: its m= announcement, optional i= text, optional c= connection, any
 * number of b= and a= lines and an optional k= key. Each setter and adder for a part with a check
 * method runs that check first, so an invalid part throws SDPException and leaves the section
 * unchanged. check revalidates the whole section and requires the announcement. clone clones each
 * nested part and list element, so the copy can be changed without touching the original.
 */
package com.oblezo.sdp;

import java.util.ArrayList;

/**
 * One media description: the m= line with its i=, c=, b=, k= and a= lines.
 */
public class MediaDescription implements Cloneable {
	MediaAnnouncement mediaAnnouncement;
	String mediaInfo;
	ConnectionInfo connectionInfo;
	ArrayList<Bandwidth> bandwidthList = new ArrayList<Bandwidth>();
	EncryptionKey encryptionKey;
	ArrayList<Attribute> attributesList = new ArrayList<Attribute>();

	public MediaDescription() {
	}

	public MediaDescription(MediaAnnouncement mediaAnnouncement) {
		this.mediaAnnouncement = mediaAnnouncement;
	}

	@SuppressWarnings("unchecked")
	public Object clone() {
		try {
			MediaDescription m = (MediaDescription) super.clone();
			if (mediaAnnouncement != null)
				m.mediaAnnouncement = (MediaAnnouncement) mediaAnnouncement.clone();
			if (connectionInfo != null)
				m.connectionInfo = (ConnectionInfo) connectionInfo.clone();
			if (encryptionKey != null)
				m.encryptionKey = (EncryptionKey) encryptionKey.clone();
			// The list clone copies only references, so each element is then replaced by its own
			// clone. Without the loop both descriptions would share the same Bandwidth objects.
			m.bandwidthList = (ArrayList<Bandwidth>) bandwidthList.clone();
			for (int i = 0; i < bandwidthList.size(); i++) {
				m.bandwidthList.set(i, (Bandwidth) bandwidthList.get(i).clone());
			}
			m.attributesList = (ArrayList<Attribute>) attributesList.clone();
			for (int i = 0; i < attributesList.size(); i++) {
				m.attributesList.set(i, (Attribute) attributesList.get(i).clone());
			}
			return m;
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
	}

	public void check() throws SDPException {
		// The announcement is the only required part; the optional ones are checked only when
		// present.
		if (mediaAnnouncement == null)
			throw new SDPException("MediaDescription: media announcement (m=...) isn't defined");
		mediaAnnouncement.check();
		if (connectionInfo != null)
			connectionInfo.check();
		for (Bandwidth b : bandwidthList) {
			b.check();
		}
		if (encryptionKey != null)
			encryptionKey.check();
		for (Attribute a : attributesList) {
			a.check();
		}
	}

	public MediaAnnouncement getMediaAnnouncement() {
		return mediaAnnouncement;
	}

	public void setMediaAnnouncement(MediaAnnouncement mediaAnnouncement) throws SDPException {
		// Checking before assigning keeps the old value when the new one is invalid. A null
		// argument fails here with NullPointerException, so these setters cannot clear a field.
		mediaAnnouncement.check();
		this.mediaAnnouncement = mediaAnnouncement;
	}

	public String getMediaInfo() {
		return mediaInfo;
	}

	public void setMediaInfo(String mediaInfo) {
		this.mediaInfo = mediaInfo;
	}

	/** null when the section has no c= line */
	public ConnectionInfo getConnectionInfo() {
		return connectionInfo;
	}

	public void setConnectionInfo(ConnectionInfo connectionInfo) throws SDPException {
		connectionInfo.check();
		this.connectionInfo = connectionInfo;
	}

	public int getBandwidthNumber() {
		return bandwidthList.size();
	}

	public Bandwidth getBandwidth(int i) {
		return bandwidthList.get(i);
	}

	public void addBandwidth(Bandwidth bandwidth) throws SDPException {
		bandwidth.check();
		bandwidthList.add(bandwidth);
	}

	public EncryptionKey getEncryptionKey() {
		return encryptionKey;
	}

	public void setEncryptionKey(EncryptionKey encryptionKey) throws SDPException {
		encryptionKey.check();
		this.encryptionKey = encryptionKey;
	}

	public int getAttributesNumber() {
		return attributesList.size();
	}

	public Attribute getAttribute(int i) {
		return attributesList.get(i);
	}

	public void addAttribute(Attribute attribute) throws SDPException {
		attribute.check();
		attributesList.add(attribute);
	}

	/**
	 * Builds the Attribute and passes it through the checked adder, so the same validation
	 * applies.
	 */
	public void addAttribute(String name, String value) throws SDPException {
		addAttribute(new Attribute(name, value));
	}

	public void removeAllAttributes() {
		attributesList.clear();
	}
}
