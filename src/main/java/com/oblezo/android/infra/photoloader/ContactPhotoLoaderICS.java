package com.oblezo.android.infra.photoloader;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.ContactsContract;
import android.widget.ImageView;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.permission.PermissionManagerType;
import com.oblezo.mvutil.permission.PermissionWrapper;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public abstract class ContactPhotoLoaderICS implements Handler.Callback{
	static final String TAG = "ContactPhotoLoaderICS";
	private static final String LOADER_THREAD_NAME = "PhotoLoaderICSThread";
	private static ContactPhotoLoaderICS mInstance;
	/*
     * Message id for the main thread handler that tells the UI/main thread
     * that it can request new photos to load
     */
    private static final int mRequestLoading = 1;

    /*
     * Message id for the main thread handler that tells the UI/main thread
     * that requested photos have been loaded
     */
    private static final int mRequestLoaded= 2;
    
    private static final int mRequestReloaded = 3;

	private final Context mContext;
	
	private static final String PHOTO_ID = "photoID"; 

	private Paint mPaint = null;
	private Bitmap mWorkBitmap = null;
	private Canvas mWorkCanvas = null;
	private Bitmap mOverlay = null;
	private Matrix mWorkMatrix = null;
	private PorterDuffXfermode mPdSrc = null;
	private PorterDuffXfermode mPdAtop = null;

	private Bitmap mDefaultBadgeImages[] = null;
	private Bitmap mDefaultSourceImages[] = null;

	private BitmapFactory.Options mPhoneBitmapOptions;
	private BitmapFactory.Options mTabletBitmapOptions = null;

	/*
	 * A cllack to load photo to particular device and partcular OS and particular content resover 
	 */
	private PhotoLoaderICS mPhotoLoader;

	private ContentResolver mContentResolver = null;
	private int mContactWidth;
	private int mContactHeight;
	private Rect mWorkRect;

	/**
	 * Maintains the state of a particular photo.
	 */
    public static class BitmapHolder {
        public static final int NEEDED = 0;
        public static final int LOADING = 1;
        public static final int LOADED = 2;

        public int state;
        public Bitmap bitmapRef = null;

    }
    
    /**
     * Load thread for this cache.
     */
	private LoaderThreadICS mLoaderThread;

	/**
	 * A map from ImageView to the corresponding photo ID. The request may be
	 * swapped out before the photo loading request is started.
	 */
	private final ConcurrentHashMap<ImageView, Long> mPendingRequests = new ConcurrentHashMap<ImageView, Long>();

	/**
	 * A map from photo ID to the contact ID it belongs to.
	 */
	private final ConcurrentHashMap<Long, Long> mContactIds = new ConcurrentHashMap<Long, Long>(); 

	/**
	 * A map from photo ID to the corresponding photo holder.
	 */
	private final ConcurrentHashMap<Long, BitmapHolder> mBitmapCache = new ConcurrentHashMap<Long, BitmapHolder>();

	/**
	 * Handler for messages sent to the UI thread.
	 */
	private final Handler mMainThreadHandler = new Handler(this);

	private boolean mLoadingRequested;

	private boolean mPaused;

	/**
	 * Constructor
	 */
	public ContactPhotoLoaderICS() {
		// Leaves context, resources and default images unset, so the default image getters return
		// null.
		this.mContext = null;
	}
	
	public ContactPhotoLoaderICS(final Context context,final PhotoLoaderICS photoLoader, int contactWidth, int contactHeight, int reservedId, int overlay, int sources[]) {
		this.mContext = context;
		this.mPhotoLoader = photoLoader;
		// The most recently constructed loader becomes the shared instance.
		mInstance = this;
		mPhoneBitmapOptions = new BitmapFactory.Options();
		mPhoneBitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;
		mPhoneBitmapOptions.inScaled = false;

		mContentResolver = mContext.getContentResolver();    
		mTabletBitmapOptions = new BitmapFactory.Options();
		// Photos are decoded as ARGB_8888 without density scaling.
		mTabletBitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
		mTabletBitmapOptions.inScaled = false;

		mContactWidth = (int) this.mContext.getResources().getDimension(contactWidth);
		mContactHeight = (int) this.mContext.getResources().getDimension(contactHeight);

		mWorkRect = new Rect(0, 0, mContactWidth, mContactHeight);

		mOverlay = BitmapFactory.decodeResource(this.mContext.getResources(),overlay);
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);
		mPaint.setColor(0xFF424242);
		mWorkMatrix = new Matrix();
		mPdSrc = new PorterDuffXfermode(PorterDuff.Mode.SRC);
		mPdAtop = new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP);
		mDefaultBadgeImages = new Bitmap[sources.length];
		mDefaultSourceImages = new Bitmap[sources.length];
		for(int i = 0; i < sources.length; i++) {
			mDefaultSourceImages[i] = BitmapFactory.decodeResource(this.mContext.getResources(),sources[i]);
			mDefaultBadgeImages[i] = createBadge(mDefaultSourceImages[i]);
		}
	}

	/**
	 * Without the contacts permission, each call replaces the shared instance with an empty
	 * implementation.
	 */
	public static synchronized ContactPhotoLoaderICS getInstance() {
		boolean enableReadContacts = PermissionWrapper.getInstance().checkPermission(PermissionManagerType.CONTACTS);
		Log.d(TAG, "isContactsPermissionEnabled: " + enableReadContacts);
		if(!enableReadContacts) {
			Log.d(TAG, "app doesn't have contacts permission use empty implementation");
			mInstance = new EmptyContactPhotoLoaderICS();
		}
		return mInstance;
	}

	/**
	 * Returns the default source badge for the specified id.
	 */
	public Bitmap getDefaultSourceImage(int id) {
		if(mDefaultSourceImages != null) {
			if(id >= 0 && id < mDefaultSourceImages.length) {
				return mDefaultSourceImages[id];
			}
		}

		return null;
	}

	/**
	 * Returns the default badge image for the specified id.
	 */
	public Bitmap getDefaultBadgeImage(int id) {
		if(mDefaultBadgeImages!= null) {
			if(id >= 0 && id < mDefaultBadgeImages.length) {
				return mDefaultBadgeImages[id];
			}
		}

		return null;
	}
	
	/**
	 * Asks the main thread to drop the cached photo with the given id,
	 * so that it is loaded again the next time it is requested.
	 */
	public static synchronized void updateContactPicture(long contactID) {
		if(mInstance != null) {
			Bundle data = new Bundle();
			data.putLong(PHOTO_ID, contactID);
			Message update = new Message();
			update.what = mRequestReloaded;
			update.setData(data);
			mInstance.mMainThreadHandler.sendMessage(update);
		}
	}

	public void loadPhoto(ImageView view, long contactId, long photoId) {
		boolean loaded = false;
		if( photoId <=0 ){
			// Picks a placeholder badge from the contact id, so the same contact always gets the
			// same default image. For example, contact 7 with 3 badges gets badge 1.
			int icoID = (int) (contactId % mDefaultBadgeImages.length);
			view.setImageBitmap(mDefaultBadgeImages[icoID]);
			mPendingRequests.remove(view);
		}else{
			loaded = loadCachedPhoto(view, (long) photoId);
			if (loaded) {
				mPendingRequests.remove(view);
				mContactIds.remove(photoId);
			} else {
				// A view keeps only its latest requested id, so a reused view replaces its earlier
				// request.
				mPendingRequests.put(view, photoId);
				mContactIds.put(photoId, contactId);
				if (!mPaused) {
					// Send a request to start loading photos
					requestLoading();
				}

			}
		}
	}

	/**
	 * Loads photo with the specified id from the cache. If the photo is not
	 * found, requests that it be loaded in the background.
	 *
	 * @return true if the image was found in the cache.
	 */
	private boolean loadCachedPhoto(ImageView view, long photoId) {
		BitmapHolder holder;
		// Negative ids share the cache entry of their absolute value.
		if(photoId < 0) photoId = -photoId;
		holder = mBitmapCache.get(photoId);
		if (holder == null) {
			holder = new BitmapHolder();
			mBitmapCache.put(photoId, holder);
		} else if (holder.state == BitmapHolder.LOADED) {
			if(holder.bitmapRef == null){
				// Math.abs keeps the index in range for any sign of the id. For example, photo 10
				// with 3 badges uses badge 1.
				int icoID = (int) Math.abs(photoId % mDefaultBadgeImages.length);
				view.setImageBitmap(mDefaultBadgeImages[icoID]);
				return true;
			}else{
				if (holder.bitmapRef != null) {
					view.setImageBitmap(holder.bitmapRef);
					return true;
				} else {
					holder.bitmapRef = null;
				}
			}
        }

		// The bitmap has not been loaded - should display the placeholder image.
		int icoID = (int) Math.abs(photoId % mDefaultBadgeImages.length);
		view.setImageBitmap(mDefaultBadgeImages[icoID]);
		// Marking the entry NEEDED is what lets obtainPhotoIdsToLoad pick this id up on the loader
		// thread's next pass.
		holder.state = BitmapHolder.NEEDED;
		return false;
	}

	/**
	 * Populates an array of photo IDs that need to be loaded.
	 */
	private void obtainPhotoIdsToLoad(ArrayList<Long> photoIds, ArrayList<String> photoIdsAsStrings) {
		photoIds.clear();
		photoIdsAsStrings.clear();

		/*
		 * Since the call is made from the loader thread, the map could be
		 * changing during the iteration. That's not really a problem:
		 * ConcurrentHashMap will allow those changes to happen without throwing
		 * exceptions. Since we may miss some requests in the middle of the
		 * iteration, we just need to re-run the loop if mPendingRequests != null.
		 */
		Collection<Long> values = mPendingRequests.values();
		Iterator<Long> iterator = values.iterator();
		while (iterator.hasNext()) {
			Long photoId = iterator.next();
			BitmapHolder holder = mBitmapCache.get(photoId);
			if (holder != null && holder.state == BitmapHolder.NEEDED) {
				// Assuming atomic behavior
				holder.state = BitmapHolder.LOADING;
				photoIds.add(photoId);
				photoIdsAsStrings.add(photoId.toString());	
			}
		}
	}

	private Bitmap loadBitmap(final byte[] bitmapData) {
		Bitmap bitmap = BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length,mTabletBitmapOptions);
		if (bitmap == null) {
			return null;
		}
		bitmap = createBadge(bitmap);
		return bitmap;
	}

	private Bitmap createBadge(final Bitmap bitmap) {
		// The work bitmap is created once, sized from the first bitmap drawn, and reused by
		// createSizedImage too. Every later image is scaled into mWorkRect on it.
		if(mWorkBitmap == null) {
			mWorkBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
			mWorkCanvas = new Canvas(mWorkBitmap);
		}	
		// SRC replaces every covered pixel, so nothing from the previous badge shows through.
		// SRC_ATOP then draws the overlay only where the photo has pixels.
		mPaint.setXfermode(mPdSrc);

		Rect sourceRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		mWorkCanvas.drawBitmap(bitmap, sourceRect, mWorkRect, mPaint);

		mPaint.setXfermode(mPdAtop);
		mWorkCanvas.drawBitmap(mOverlay, mWorkMatrix, mPaint);

		// The copy is returned because the next call overwrites mWorkBitmap.
		return mWorkBitmap.copy(Bitmap.Config.ARGB_8888, false);
	}

	private Bitmap createSizedImage(final Bitmap bitmap) {
		if(mWorkBitmap == null) {
			mWorkBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
			mWorkCanvas = new Canvas(mWorkBitmap);
		}

		// Paints opaque black first so that transparent parts of the source show black rather than
		// the previous image.
		mWorkCanvas.drawARGB(0xFF, 0, 0, 0);

		Rect sourceRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		mWorkCanvas.drawBitmap(bitmap, sourceRect, mWorkRect,mPaint);

		return mWorkBitmap.copy(Bitmap.Config.ARGB_8888, false);
	}

	/**
	 * Stops loading images, kills the image loader thread and clears all caches.
	 */
	public void stop() {
		pause();

		if (mLoaderThread != null) {
			mLoaderThread.quit();
			mLoaderThread.interrupt();
			mLoaderThread = null;
		}

		mPendingRequests.clear();
		mContactIds.clear();
		mBitmapCache.clear();
		// After stop, getInstance returns null unless the permission check replaces the instance.
		mInstance = null;
	}

	/**
	 * Removes all pending requests.
	 */
	public void clear() {
		mPendingRequests.clear();
		mContactIds.clear();
		mBitmapCache.clear();
	}

	/**
	 * Temporarily stops loading images.
	 */
	public void pause() {
		mPaused = true;
	}

	/**
	 * Resumes loading of photos, if there are any pending photo
	 * requests.
	 */
	public void resume() {
		mPaused = false;
		if (!mPendingRequests.isEmpty()) {
			requestLoading();
		}
	}

	/**
	 * Sends a message to this thread to load requested photos.
	 */
	private void requestLoading() {
		// Collapses repeated requests into one queued message until the main thread handles it.
		if (!mLoadingRequested) {
			mLoadingRequested = true;
			mMainThreadHandler.sendEmptyMessage(mRequestLoading);
		}
	}
	/*
	 * Controls the message queue of the thread 
	 * 
	 */	
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case mRequestLoading: {
			// Cleared before any work so that requests made while handling this message queue a
			// new one.
			mLoadingRequested = false;
			// The loader thread is only started when not paused. An existing thread is reused.
			if (!mPaused && mLoaderThread == null) {
				mLoaderThread = new LoaderThreadICS(mContext);
				mLoaderThread.start();
			}
			if (mLoaderThread != null) {
				mLoaderThread.requestLoading();
			}
			return true;
		}
		case mRequestLoaded : {
			// While paused, loaded results stay in the cache without being applied to views.
			// resume() posts a new request.
			if (!mPaused) {
				processLoadedImages();
			}
			return true;
		}
		// Drops the cache entry whose key equals the id sent. The next loadPhoto for it creates a
		// NEEDED holder and loads it again.
		case mRequestReloaded : {
			long contactID = msg.getData().getLong(PHOTO_ID);
			Set<Long> keys = mBitmapCache.keySet();
			Iterator<Long> iterator = keys.iterator();
			while (iterator.hasNext()) {
				Long id = iterator.next();
				if(id.longValue() == contactID) {
					iterator.remove();
					mBitmapCache.remove(id);
				}
			}
			return true;
		}
		}
		return false;
	}

	/**
	 * Goes over pending loading requests and displays loaded photos.  If some of the
	 * photos still haven't been loaded, sends another request for image loading.
	 */
	private void processLoadedImages() {
		Set<ImageView> keys = mPendingRequests.keySet();
		Iterator<ImageView> iterator = keys.iterator();
		while (iterator.hasNext()) {
			ImageView view = iterator.next();
			// Only views whose photo is now cached leave the map. The rest keep re-posting
			// requests below until everything is loaded.
			long photoId = mPendingRequests.get(view);
			boolean loaded = loadCachedPhoto(view, photoId);
			if (loaded) {
				iterator.remove();
			}
		}

		if (!mPendingRequests.isEmpty()) {
			requestLoading();
		}
	}

	/*
	 * Decodes the byte array and puts the resulting bitmap into the bitmap
	 * cache as loaded
	 * 
	 */
	private void cacheBitmap(long photoId, byte[] data) {
		// Don't cache bitmap if the loader is paused
		if (mPaused) {
			return;
		}

		BitmapHolder holder = new BitmapHolder();
		holder.state = BitmapHolder.LOADED;
		// Null data or an out-of-memory decode still stores a LOADED holder with no bitmap. The
		// view then shows the default badge and the id is not requested again.
		if (data != null) {
			try {
				holder.bitmapRef = loadBitmap(data);
			} catch (OutOfMemoryError e) {
			}
		}
		mBitmapCache.put(photoId, holder);
	}

	/**
	 * 	The thread that performs loading of photos from the database.
	 */
	private class LoaderThreadICS extends HandlerThread  implements Handler.Callback{
		// Handler used by the loader thread
		private Handler mLoaderThreadHandler;
		private final ArrayList<Long> mPhotoIds = new ArrayList<Long>();
		private final ArrayList<String> mPhotoIdsAsStrings =  new ArrayList<String>();
		private final Context context;

		public LoaderThreadICS(final Context context) {
			super(LOADER_THREAD_NAME);
			this.context = context;
		}

		public void requestLoading() {
			if(mLoaderThreadHandler == null) {
				// Created on first use. HandlerThread.getLooper() waits until the thread has its
				// looper.
				mLoaderThreadHandler = new Handler(getLooper(), this);
			}
			mLoaderThreadHandler.sendEmptyMessage(0);
		}

		/**
		 * Receives the above message, loads photos and then sends a message
		 * to the main thread to process them.
		 */
		@Override
		public boolean handleMessage(Message msg) {
			loadPhotosFromDatabase();
			// After each batch the main thread re-checks the pending views.
			mMainThreadHandler.sendEmptyMessage(mRequestLoaded);	
			return true;
		}

		/**
		 * Decodes bitmap images stored as BLOBs in the photo table and puts them into the cache.
		 */
		private void loadPhotosFromDatabase() {
			obtainPhotoIdsToLoad(mPhotoIds, mPhotoIdsAsStrings);
			Cursor photoListCursor = null;
			try {
				photoListCursor = mPhotoLoader.loadPhoto(this.context, mPhotoIdsAsStrings);
				if (photoListCursor != null) {
					while (photoListCursor.moveToNext()) {

						Long photoid = photoListCursor.getLong(0);
						Long mappedContactId = mContactIds.get(photoid);
						long contactId = mappedContactId != null ? mappedContactId : -1;
						byte[] data = null;
						// The contact's full display photo is tried first. Column 1 of the cursor,
						// the stored blob, is the fallback. Column 0 must hold the photo id.
						if(contactId >= 0) {
							data = getLargePhoto(contactId);
						}
						if(data == null ) {
							data = photoListCursor.getBlob(1);
						}

						cacheBitmap(photoid, data);
						// Removing found ids leaves only the unanswered ones for the pass below.
						mPhotoIds.remove(photoid);
					}
				}
			} finally {
				if (photoListCursor != null) {
					photoListCursor.close();
				}
			}

			// Ids the cursor did not return are cached as LOADED with no data. Without this they
			// would stay LOADING and never be retried or shown.
			if(!mPhotoIds.isEmpty()) {
				int size = mPhotoIds.size();
				for(int n = 0 ; n < size ; n++ ) {
					cacheBitmap(mPhotoIds.get(n),null);
				}
			}
		}
	}

	protected abstract byte[] getLargePhoto();

	/**
	 * Returns the full-size display photo bytes. Returns null without the contacts permission or
	 * when the photo cannot be opened.
	 */
	public static byte[] getLargePhoto(long contactID) {

		boolean enableReadContacts = PermissionWrapper.getInstance().checkPermission(PermissionManagerType.CONTACTS);
		if(!enableReadContacts) {
			return null;
		}
		Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactID);
		Uri photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.DISPLAY_PHOTO);
		AssetFileDescriptor fd = null;
		FileInputStream isStream = null;
		try {
			fd = AndroidAdapter.getContext().getContentResolver().openAssetFileDescriptor(photoUri, "r");
			isStream = fd.createInputStream();
			byte[] buf = new byte[isStream.available()];
			isStream.read(buf, 0, buf.length);
			return buf;
		} catch (IOException e) {
			// showed a default icon.
			return null;
		} finally {
			try {
				if (isStream != null) {
					isStream.close();
				}
				if (fd != null) {
					fd.close();
				}
			} catch (IOException e) {
			}
		}
	}
}
