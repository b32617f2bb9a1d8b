package com.oblezo.android.pico.keypad;

/**
 * The app's one contact synchroniser (BaseSyncContacts): the phone's contacts into the Sync tables.
 */
public class SyncContactManager extends BaseSyncContacts {

	private static SyncContactManager instance;

	public static synchronized SyncContactManager getInstance() {
		if (instance == null) {
			instance = new SyncContactManager();
		}
		return instance;
	}

	private SyncContactManager() {
	}
}
