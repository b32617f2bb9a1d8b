package com.oblezo.android.pico.resource;

import android.graphics.drawable.Drawable;

import com.oblezo.android.infra.AndroidAdapter;

import java.io.File;

/**
 * The banner over the dial pad: the picture banner.png in the app's files, when there is one.
 */
public class BannerManager {

	private static File bannerFile() {
		return new File(AndroidAdapter.getContext().getFilesDir(), "banner.png");
	}

	public static boolean isBannerEnabled() {
		return bannerFile().isFile();
	}

	/**
	 * The banner picture, or null if there is none or it can't be read.
	 */
	public static Drawable getBanner() {
		return isBannerEnabled() ? Drawable.createFromPath(bannerFile().getPath()) : null;
	}
}
