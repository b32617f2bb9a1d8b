package com.oblezo.android.pico.codecs;

/**
 * A named property of a codec entry. Entries are the same property when their keys match, so a
 * server entry finds its local default with List.indexOf.
 */
public class CustomProperties {
	private String key;
	private String value;

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof CustomProperties && (key == null ? ((CustomProperties) o).key == null : key.equals(((CustomProperties) o).key));
	}

	@Override
	public int hashCode() {
		return key == null ? 0 : key.hashCode();
	}
}
