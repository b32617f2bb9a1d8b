package com.oblezo.android.infra.photoloader;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

/**
 * Where ContactPhotoLoaderICS reads photos from: a cursor over the given photo ids, with the id in
 * column 0 and the image bytes in column 1.
 */
public interface PhotoLoaderICS {

	Cursor loadPhoto(Context context, ArrayList<String> photoIds);
}
