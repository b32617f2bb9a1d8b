package com.oblezo.android.infra.photoloader;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.widget.ImageView;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.R;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Contact photos of the phone's contacts by photo id (the Photo rows of ContactsContract.Data),
 * for the contact lists; a contact without a photo gets the default list picture.
 */
public class PhotoLoderNative extends ContactPhotoLoaderICS {

	public PhotoLoderNative() {
		super(AndroidAdapter.getContext(), new DataPhotos(), R.dimen.contact_list_photo_size, R.dimen.contact_list_photo_size, 0,
				R.drawable.contact_photo_overlay, new int[]{R.drawable.default_contact_list_picture});
	}

	/**
	 * Shows the photo with that id (0 or less: the default picture).
	 */
	public void loadPhoto(ImageView view, Long photoId) {
		loadPhoto(view, -1, photoId == null ? 0 : photoId);
	}

	/**
	 * The Photo rows of ContactsContract.Data by their ids.
	 */
	private static class DataPhotos implements PhotoLoaderICS {

		@Override
		public Cursor loadPhoto(Context context, ArrayList<String> photoIds) {
			String marks = TextUtils.join(",", Collections.nCopies(photoIds.size(), "?"));
			return context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
					new String[]{ContactsContract.Data._ID, ContactsContract.CommonDataKinds.Photo.PHOTO},
					ContactsContract.Data._ID + " IN (" + marks + ")", photoIds.toArray(new String[0]), null);
		}
	}

	@Override
	protected byte[] getLargePhoto() {
		return null;
	}
}
