package com.ixlator.android.media;

/**
 * A mutable int that AudioEngineAC's getters fill, such as a new channel id.
 */
public class ACInteger {
	private int value;

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}
}
