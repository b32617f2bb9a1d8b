package com.oblezo.android.pico.codecs;

/**
 * One a=fmtp parameter of a codec: key=value, or a bare value with an empty key.
 */
public class Fmtp {
	private String key;
	private String value;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
