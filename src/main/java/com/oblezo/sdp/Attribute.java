package com.oblezo.sdp;

/**
 * A class represents a= field: a property attribute "name" or a value attribute "name:value".
 */
public class Attribute implements Cloneable {
	String name;
	/** null for a property attribute */
	String value;

	public Attribute() {
	}

	public Attribute(String name) {
		this.name = name;
	}

	public Attribute(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
	}

	/** Splits at the first ':' only; the value is kept as it is written. */
	public void scan(String source) throws SDPException {
		int pos = source.indexOf(':');
		if (pos == -1) {
			name = source;
			value = null;
		} else {
			name = source.substring(0, pos);
			value = source.substring(pos + 1);
		}
	}

	public void check() throws SDPException {
		if (name == null || name.length() == 0)
			throw new SDPException("Attribute: name isn't defined");
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public String toString() {
		String v = getValue();
		return v == null ? name : name + ":" + v;
	}
}
