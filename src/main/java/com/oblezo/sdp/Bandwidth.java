/*
 * Holds one b= field as a type and a non-negative number: scan reads it from text, check validates
 * it and toString writes it back.
 */
package com.oblezo.sdp;

/**
 * A class represents b= field: bwtype:bandwidth (kilobits per second for CT and AS).
 */
public class Bandwidth implements Cloneable {
	String type;
	/**
	 * -1 marks an unset value, which check rejects.
	 */
	long value = -1;

	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
	}

	public void scan(String source) throws SDPException {
		// A colon at index 0 counts as missing, so an empty type is rejected. "AS:128" gives type
		// "AS" and value 128, with blanks around the number trimmed.
		int pos = source.indexOf(':');
		if (pos <= 0)
			throw new SDPException("Bandwidth: no 'type:' in string:" + source);
		type = source.substring(0, pos);
		try {
			value = Long.parseLong(source.substring(pos + 1).trim());
		} catch (NumberFormatException e) {
			throw new SDPException("Bandwidth: wrong number in string:" + source);
		}
	}

	public void check() throws SDPException {
		if (type == null || type.length() == 0)
			throw new SDPException("Bandwidth: type isn't defined");
		if (value < 0)
			throw new SDPException("Bandwidth: value isn't defined");
	}

	public String toString() {
		return type + ":" + value;
	}
}
