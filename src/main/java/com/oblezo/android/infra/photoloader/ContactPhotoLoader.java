package com.oblezo.android.infra.photoloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.widget.ImageView;

import com.oblezo.android.pico.ui.PhotoLoaderPhoneNumber;
import com.oblezo.mvutil.ui.GUIUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Contact photos by phone number for the list rows: a row shows the default picture at once and
 * the contact's photo when a background thread has loaded it; photos are kept by number. A row
 * that was given another number meanwhile keeps that one.
 */
public class ContactPhotoLoader {

	private final int defaultRes;

	private final PhotoLoaderPhoneNumber photos;

	private boolean useRoundImages;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	private HandlerThread loaderThread;

	private Handler loaderHandler;

	/** Loaded photos by number; a number without a photo maps to NONE. */
	private final Map<String, Bitmap> cache = new ConcurrentHashMap<String, Bitmap>();

	private static final Bitmap NONE = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);

	/** The number each view waits for. */
	private final Map<ImageView, String> pending = new ConcurrentHashMap<ImageView, String>();

	private boolean paused;

	public ContactPhotoLoader(Context context, int defaultRes, PhotoLoaderPhoneNumber photos) {
		this.defaultRes = defaultRes;
		this.photos = photos;
	}

	public void setUseRoundImages(boolean useRoundImages) {
		this.useRoundImages = useRoundImages;
	}

	public void loadPhotoByPhoneNumber(ImageView view, String number) {
		Bitmap bitmap = number == null ? NONE : cache.get(number);
		if (bitmap != null) {
			pending.remove(view);
			show(view, bitmap);
			return;
		}
		view.setImageResource(defaultRes);
		pending.put(view, number);
		if (!paused) {
			request(number);
		}
	}

	private void show(ImageView view, Bitmap bitmap) {
		if (bitmap == NONE) {
			view.setImageResource(defaultRes);
		} else {
			view.setImageBitmap(useRoundImages ? GUIUtils.getCroppedBitmap(bitmap) : bitmap);
		}
	}

	private synchronized void request(final String number) {
		if (loaderThread == null) {
			loaderThread = new HandlerThread("ContactPhotoLoader");
			loaderThread.start();
			loaderHandler = new Handler(loaderThread.getLooper());
		}
		loaderHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!cache.containsKey(number)) {
					byte[] bytes = photos.loadPhoto(number);
					Bitmap bitmap = bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
					cache.put(number, bitmap == null ? NONE : bitmap);
				}
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						deliver();
					}
				});
			}
		});
	}

	/**
	 * Shows the loaded photos on the views still waiting for them.
	 */
	private void deliver() {
		if (paused) {
			return;
		}
		for (Map.Entry<ImageView, String> entry : pending.entrySet()) {
			Bitmap bitmap = cache.get(entry.getValue());
			if (bitmap != null && pending.remove(entry.getKey(), entry.getValue())) {
				show(entry.getKey(), bitmap);
			}
		}
	}

	/**
	 * Forgets the waiting views and ends the loading thread (the list goes away or is refilled).
	 */
	public synchronized void stop() {
		pending.clear();
		if (loaderThread != null) {
			loaderThread.quit();
			loaderThread = null;
			loaderHandler = null;
		}
	}

	public void pause() {
		paused = true;
	}

	public void resume() {
		paused = false;
		for (String number : pending.values()) {
			request(number);
		}
	}
}
