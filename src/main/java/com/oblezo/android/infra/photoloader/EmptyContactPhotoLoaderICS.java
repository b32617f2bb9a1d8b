package com.oblezo.android.infra.photoloader;

import android.widget.ImageView;

/**
 * The photo loader without the contacts permission: it loads nothing, so the views keep the
 * picture their layout gives them.
 */
public class EmptyContactPhotoLoaderICS extends ContactPhotoLoaderICS {

	@Override
	public void loadPhoto(ImageView view, long contactId, long photoId) {
	}

	@Override
	protected byte[] getLargePhoto() {
		return null;
	}
}
