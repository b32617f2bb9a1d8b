package com.oblezo.android.pico.xmpp;

/**
 * A group as the phone-style screens make it: its id and the name shown for it.
 */
public class XMPPMucGroup {

	public String groupId;
	public String name;
}
