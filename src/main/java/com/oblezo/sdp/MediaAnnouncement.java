/*
 * Holds one m= line: media type, port, optional port count, transport and the list of formats.
 * scan fills every field from text, check validates them and toString rebuilds the line, printing
 * the port count only when one was read.
 */
package com.oblezo.sdp;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * A class represents m= field: media port[/number of ports] proto fmt ...
 */
public class MediaAnnouncement implements Cloneable {
	String mediaType;
	/**
	 * -1 marks an unset port, which check rejects as out of range.
	 */
	int port = -1;
	/** -1 when the m= line gives no "/number of ports" */
	int portCount = -1;
	String transport;
	ArrayList<String> formats = new ArrayList<String>();

	public MediaAnnouncement() {
	}

	public MediaAnnouncement(String mediaType, int port, String transport) {
		this.mediaType = mediaType;
		this.port = port;
		this.transport = transport;
	}

	@SuppressWarnings("unchecked")
	public Object clone() {
		try {
			MediaAnnouncement m = (MediaAnnouncement) super.clone();
			// The formats list is copied so the clone and the original can add or clear formats
			// separately; the String elements are shared, which is harmless since strings are
			// immutable.
			m.formats = (ArrayList<String>) formats.clone();
			return m;
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
	}

	public void scan(String source) throws SDPException {
		StringTokenizer st = new StringTokenizer(source, " ");
		// The four tokens are media, port, transport and at least one format.
		if (st.countTokens() < 4)
			throw new SDPException("MediaAnnouncement: wrong token number, string:" + source);
		mediaType = st.nextToken();
		String p = st.nextToken();
		// "49170/2" gives port 49170 and portCount 2. Without a slash portCount goes back to -1,
		// so a rescan forgets an earlier count.
		int pos = p.indexOf('/');
		try {
			port = Integer.parseInt(pos == -1 ? p : p.substring(0, pos));
			portCount = pos == -1 ? -1 : Integer.parseInt(p.substring(pos + 1));
		} catch (NumberFormatException e) {
			throw new SDPException("MediaAnnouncement: wrong port in string:" + source);
		}
		transport = st.nextToken();
		// Formats from an earlier scan or addFormat are dropped before the new ones are read.
		formats.clear();
		while (st.hasMoreTokens()) {
			formats.add(st.nextToken());
		}
	}

	public void check() throws SDPException {
		if (mediaType == null || transport == null)
			throw new SDPException("MediaAnnouncement: media type or transport isn't defined");
		if (port < 0 || port > 65535)
			throw new SDPException("MediaAnnouncement: wrong port: " + port);
		if (formats.isEmpty())
			throw new SDPException("MediaAnnouncement: no formats");
	}

	public String getMediaType() {
		return mediaType;
	}

	public void setMediaType(String mediaType) {
		this.mediaType = mediaType;
	}

	public String getTransport() {
		return transport;
	}

	public void setTransport(String transport) {
		this.transport = transport;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void addFormat(String format) {
		formats.add(format);
	}

	public int getFormatsNumber() {
		return formats.size();
	}

	public String getFormat(int i) {
		return formats.get(i);
	}

	public void clearFormats() {
		formats.clear();
	}

	public String toString() {
		StringBuilder s = new StringBuilder();
		s.append(mediaType).append(' ').append(port);
		if (portCount != -1)
			s.append('/').append(portCount);
		s.append(' ').append(transport);
		for (String f : formats) {
			s.append(' ').append(f);
		}
		return s.toString();
	}
}
