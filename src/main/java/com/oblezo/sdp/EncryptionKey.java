/*
 * Holds one k= field as a method and an optional key: scan splits the text at the first colon,
 * check accepts prompt without a key or clear, base64 and uri with a non-empty key, and toString
 * rejoins the two.
 */
package com.oblezo.sdp;

/**
 * A class represents k= field: "prompt", or clear / base64 / uri followed by ":key".
 */
public class EncryptionKey implements Cloneable {
	String method;
	/** null for "prompt" */
	String key;

	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
	}

	public void scan(String source) throws SDPException {
		int pos = source.indexOf(':');
		method = pos == -1 ? source : source.substring(0, pos);
		key = pos == -1 ? null : source.substring(pos + 1);
	}

	public void check() throws SDPException {
		if ("prompt".equals(method)) {
			if (key != null)
				throw new SDPException("EncryptionKey: method prompt takes no key");
		} else if ("clear".equals(method) || "base64".equals(method) || "uri".equals(method)) {
			if (key == null || key.length() == 0)
				throw new SDPException("EncryptionKey: method " + method + " needs a key");
		} else {
			throw new SDPException("EncryptionKey: unknown method: " + method);
		}
	}

	public String toString() {
		return key == null ? method : method + ":" + key;
	}
}
