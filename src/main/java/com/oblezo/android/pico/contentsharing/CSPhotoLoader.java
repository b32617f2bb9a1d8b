/*
 * Loads pictures for CSObject items into ImageViews in the background and keeps the results in a
 * shared cache. loadPhoto shows a cached drawable, an inline thumbnail or the item's default
 * resource right away. If the picture is not ready, it records the view as pending and posts a
 * request to the handler of the thread that built the loader. That handler starts a LoaderThread,
 * which takes every NEEDED item, decodes it from its content URI or thumbnail bytes, and stores it
 * as LOADED. It then posts back so pending views are rebound. Both threads share mBitmapCache and
 * mPendingRequests, and pause, resume and stop gate the whole cycle.
 */
package com.oblezo.android.pico.contentsharing;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.widget.ImageView;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.R;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class CSPhotoLoader implements Handler.Callback
{
	private final static String LOADER_THREAD_NAME	= "ContactPhotoLoader";
	private final static int	MESSAGE_REQUEST_LOADING	= 1;
	private final static int	MESSAGE_PHOTOS_LOADED	= 2;
	private final static int	MESSAGE_PHOTOS_RELOADED	= 3;

	private static CSPhotoLoader instance;
	protected BitmapFactory.Options mPhoneBitmapOptions;

	public interface PhotoLoader
	{
		public Cursor loadPhoto(Context context,  ArrayList<String> columns, String where, HashMap<String, List<String>> whereArgs);
	}

	protected final Context											mContext;
	/**
	 * Each holder moves from NEEDED (0) to LOADING (1) to LOADED (2); a LOADED holder with no soft
	 * reference means no picture was found, and the view keeps its thumbnail or default resource.
	 */
	protected final ConcurrentHashMap<CSObject, BitmapHolder>		mBitmapCache	= new ConcurrentHashMap<CSObject, BitmapHolder>();
	/**
	 * Holds only the latest item requested for each view, so when a recycled view is bound again
	 * the earlier request is replaced and a late result for it is never shown there.
	 */
	protected final ConcurrentHashMap<ImageView, CSObject>			mPendingRequests = new ConcurrentHashMap<ImageView, CSObject>();
	private final Handler	mMainThreadHandler	= new Handler(this);
	protected LoaderThread	mLoaderThread;
	/**
	 * Lets at most one MESSAGE_REQUEST_LOADING wait in the main queue at a time, however often
	 * requestLoading is called.
	 */
	protected boolean	mLoadingRequested;
	protected boolean	mPaused;

	public CSPhotoLoader(Context context)
	{
		mContext = context;
		// getInstance returns the most recently constructed loader until stop sets this back to
		// null.
		instance = this;
		mPhoneBitmapOptions = new BitmapFactory.Options();
		mPhoneBitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;
		mPhoneBitmapOptions.inScaled = false;
	}

	public static synchronized CSPhotoLoader getInstance()
	{
		return instance;
	}

	public void loadPhoto(ImageView view, CSObject photoId)
	{
		boolean loaded = loadCachedPhoto(view, photoId);
		if (loaded)
		{
			// Removing a view that is already satisfied keeps a later batch from overwriting it
			// with a different item's picture.
			mPendingRequests.remove(view);
		}
		else
		{
			mPendingRequests.put(view, photoId);
			if (!mPaused)
			{
				requestLoading();
			}
		}
	}

	/**
	 * Returns true only when the holder is LOADED and either still has its drawable or never had
	 * one; in every other case it shows a placeholder, marks the holder NEEDED and returns false
	 * so the caller queues a load.
	 */
	private boolean loadCachedPhoto(ImageView view,  CSObject photoId)
	{
		BitmapHolder holder = mBitmapCache.get(photoId);
		if (holder == null)
		{
			holder = new BitmapHolder();
			mBitmapCache.put(photoId, holder);
		}
		else if (holder.state == BitmapHolder.LOADED)
		{
			// LOADED without a reference means the loader found nothing, so the thumbnail or
			// default resource is final and no further load is asked for.
			if (holder.bitmapRef == null)
			{
				Drawable drw = getThimbNail(photoId);
		        if (drw != null)
		        {
		        	view.setBackground(drw);
		        }
		        else
		        {
		        	view.setBackgroundResource(photoId.defaultResourceId);
		        	view.setImageResource(R.drawable.transparent);
		        }
				return true;
			}
			Drawable bitmap = holder.bitmapRef.get();
			if (bitmap != null)
			{
				view.setBackground(bitmap);
				view.setImageDrawable(null);
				return true;
			}
			// The soft reference was cleared by the garbage collector; dropping it lets the code
			// below fall through to a fresh load.
			holder.bitmapRef = null;
		}
        Drawable drw = getThimbNail(photoId);
        if (drw != null)
        {
        	view.setBackground(drw);
        }
        else
        {
        	view.setBackgroundResource(photoId.defaultResourceId);
        	view.setImageResource(R.drawable.transparent);
        }
		// A holder that is still LOADING is also set back to NEEDED here, so the next call to
		// obtainPhotoIdsToLoad can pick it up again.
		holder.state = BitmapHolder.NEEDED;
		return false;
	}

	public void stop()
	{
		// Pausing first makes cacheBitmap drop any result the loader thread is still producing.
		pause();

		if (mLoaderThread != null)
		{
			mLoaderThread.interrupt();
			mLoaderThread.quit();
			mLoaderThread = null;
		}
		
		for (ImageView key : mPendingRequests.keySet())
		{
			Drawable drawable = key.getDrawable();
			if(drawable != null)
			{
				Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
				if(bitmap != null)
				{
					bitmap.recycle();
				}
			}
		}
		mPendingRequests.clear();
		mBitmapCache.clear();
		// After this, getInstance returns null until a new loader is constructed.
		instance = null;
	}

	/**
	 * Unlike stop, this keeps the loader thread and the paused flag, so later loadPhoto calls go
	 * on working.
	 */
	public void clear()
	{
		mPendingRequests.clear();
		mBitmapCache.clear();
	}

	public void pause()
	{
		mPaused = true;
	}

	public void resume()
	{
		mPaused = false;
		if (!mPendingRequests.isEmpty())
		{
			requestLoading();
		}
	}

	protected void requestLoading()
	{
		if (!mLoadingRequested)
		{
			mLoadingRequested = true;
			// mMainThreadHandler was built with this object as its callback, so the message is
			// handled by handleMessage below on the constructing thread.
			mMainThreadHandler.sendEmptyMessage(MESSAGE_REQUEST_LOADING);
		}
	}

	@Override
	public boolean handleMessage(Message msg)
	{
		switch (msg.what)
		{
			case MESSAGE_REQUEST_LOADING:
			{
				// The flag is reset before any work, so requests made while the batch runs post a
				// new message instead of being lost.
				mLoadingRequested = false;
				if (!mPaused)
				{
					if (mLoaderThread == null)
					{
						// The worker thread is created lazily on the first request and is torn
						// down only by stop.
						mLoaderThread = new LoaderThread();
						mLoaderThread.start();
					}

					mLoaderThread.requestLoading();
				}
				return true;
			}

			case MESSAGE_PHOTOS_LOADED:
			{
				// While paused, finished results are not applied; the views stay in
				// mPendingRequests.
				if (!mPaused)
				{
					processLoadedImages();
				}
				return true;
			}

			case MESSAGE_PHOTOS_RELOADED:
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Rebinds every pending view from the cache and keeps those that are still not loaded; for
	 * example, with three pending views of which two are LOADED, two are removed and one stays,
	 * which triggers another loading round.
	 */
	private void processLoadedImages()
	{
		Iterator<ImageView> iterator = mPendingRequests.keySet().iterator();
		while (iterator.hasNext())
		{
			ImageView view = iterator.next();
			if (loadCachedPhoto(view, mPendingRequests.get(view)))
			{
				// The iterator of a ConcurrentHashMap key set supports remove while the loader
				// thread may still be changing the map.
				iterator.remove();
			}
		}

		if (!mPendingRequests.isEmpty())
		{
			requestLoading();
		}
	}

	private class LoaderThread extends HandlerThread implements Handler.Callback
	{
		private final ArrayList<CSObject> mPhotoIds = new ArrayList<CSObject>();
		private Handler mLoaderThreadHandler;

		public LoaderThread()
		{
			super(LOADER_THREAD_NAME);
		}

		public void requestLoading()
		{
			if (mLoaderThreadHandler == null)
			{
				// getLooper waits until the HandlerThread has prepared its looper, so the handler
				// is bound to the worker thread and every load runs there.
				mLoaderThreadHandler = new Handler(getLooper(), this);
			}
			mLoaderThreadHandler.sendEmptyMessage(0);
		}

		@Override
		public boolean handleMessage(Message msg)
		{
			// Each message runs one full batch over whatever is NEEDED at that moment, then tells
			// the main thread to rebind.
			try
			{
				loadPhotosFromDatabase();
				mMainThreadHandler.sendEmptyMessage(MESSAGE_PHOTOS_LOADED);
			}
			catch (OutOfMemoryError memException)
			{
			}
			return true;
		}

		private void loadPhotosFromDatabase()
		{
			obtainPhotoIdsToLoad(mPhotoIds);
			Drawable photo = null;
            Bitmap fullImage = null;
			// Walking from the end lets remove(i) drop an entry without shifting the ones still to
			// visit; with three ids, removing index 2 leaves indices 1 and 0 unchanged.
			for (int i = mPhotoIds.size() - 1; i >= 0; i--)
			{
				photo = null;
				CSObject key = mPhotoIds.get(i);
				
				// When the content URI is gone, only the inline thumbnail bytes can be used; an
				// item without them stays in the list for the final pass.
				if (!CSUtils.isUriExists(key.getContentURI(), key.type))
				{
                	byte[] thumbnauil = key.getThumbnail();
                	if (thumbnauil != null)
                	{
                		fullImage = BitmapFactory.decodeByteArray(thumbnauil, 0, thumbnauil.length);
                		photo = new BitmapDrawable(mContext.getResources(), fullImage);
                		cacheBitmap(key, photo);
                		mPhotoIds.remove(i);
                	}
				}
                else
                {
                    InputStream stream = null;
                    try
					{
                    	stream = mContext.getContentResolver().openInputStream(key.getContentURI());
                    	fullImage = BitmapFactory.decodeStream(stream);
						if (fullImage == null)
						{
							// A stream that cannot be decoded is treated like a missing file, so
							// the item is cached with a null drawable and shown as not found.
							throw new FileNotFoundException();
						}
						
						fullImage = fixCropDrawable(fullImage);

						photo = new BitmapDrawable(AndroidAdapter.getContext().getResources(), fullImage);
					}
                    catch (FileNotFoundException e)
                    {
                    	
					}
                    finally
                    {
                    	CSUtils.closeQuietly(stream);
                    }
                    cacheBitmap(key, photo);
                    mPhotoIds.remove(i);
                }
			}

			// Items left over have neither a URI nor a thumbnail; caching them as LOADED with no
			// drawable stops them from being requested again.
			int count = mPhotoIds.size();
			for (int i = 0; i < count; i++)
			{
				CSObject photoId = mPhotoIds.get(i);
				cacheBitmap(photoId, null);
			}
		}
	}

    private void cacheBitmap(CSObject key, Drawable bitmap)
	{
		// Results that arrive while paused are discarded, and the holder keeps its LOADING state.
		if (mPaused)
		{
			return;
		}
		// A fresh holder replaces the old one instead of changing it, so a reader on the main
		// thread sees either the old state or the complete new one.
		BitmapHolder holder = new BitmapHolder();
		holder.state = BitmapHolder.LOADED;
		if (bitmap != null)
		{
            try
			{
                // A soft reference lets the garbage collector reclaim the drawable when memory is
                // low; loadCachedPhoto then notices the cleared reference and asks for the picture
                // again.
                holder.bitmapRef = new SoftReference<Drawable>(bitmap);
			}
            catch (OutOfMemoryError memException)
			{
			}
		}

		mBitmapCache.put(key, holder);
	}

	public static class BitmapHolder
	{
		public static final int	NEEDED	= 0;
        public static final int LOADING = 1;
		public static final int	LOADED	= 2;
		public int	state;
		public SoftReference<Drawable> bitmapRef;
	}

	/**
	 * Runs on the loader thread and marks each chosen holder LOADING, so an item bound to two
	 * views is collected once: the first view sets LOADING and the second no longer sees NEEDED.
	 */
	private void obtainPhotoIdsToLoad(ArrayList<CSObject> photoIds)
	{
		photoIds.clear();
		for (CSObject holder : mPendingRequests.values())
		{
			BitmapHolder bh = mBitmapCache.get(holder);
			if (bh != null && bh.state == BitmapHolder.NEEDED)
			{
				bh.state = BitmapHolder.LOADING;
				photoIds.add(holder);
			}
		}
	}

	/**
	 * Decodes the item's inline thumbnail bytes for every type except LOCATION and ignores any
	 * decode failure.
	 */
	private Drawable getThimbNail(CSObject photoId)
	{
        byte[] thumbnail;
		if (photoId.type != ContentType.LOCATION)
		{
	      	thumbnail = photoId.getThumbnail();
	    	if (thumbnail != null)
	    	{
	    		try
	    		{
	        		Bitmap fullImage = BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length);
	        		return new BitmapDrawable(mContext.getResources(), fullImage);
				}
				catch (Throwable e)
				{
				}
	    	}
		}

		// Locations use the location thumbnail; other objects without one fall back to their default
    	return photoId.type == ContentType.LOCATION
    			? AndroidAdapter.getContext().getResources().getDrawable(R.drawable.location_thumbnail) : null;
	}

	/**
	 * Crops a centred region whose width is capped at CSUtils.IMAGE_STANDARD_SIZE and whose height
	 * is capped at that width. With a limit of 480, a 1000x600 image gives a 480x480 region
	 * starting at (260, 60); a 300x800 image gives 300x300 starting at (0, 250).
	 */
	private Bitmap fixCropDrawable(Bitmap orignalImage)
	{
		int standardWidth = orignalImage.getWidth();
		int standardHeight = orignalImage.getHeight();

		if (standardWidth > CSUtils.IMAGE_STANDARD_SIZE)
		{
			standardWidth = CSUtils.IMAGE_STANDARD_SIZE;
		}
		if (standardHeight > standardWidth)
		{
			standardHeight = standardWidth;
		}
       
		Bitmap croppedImage = Bitmap.createBitmap(orignalImage, (orignalImage.getWidth() / 2) - (standardWidth / 2),
				(orignalImage.getHeight() / 2) - (standardHeight / 2), standardWidth, standardHeight);
		
		return croppedImage;
	}
}
