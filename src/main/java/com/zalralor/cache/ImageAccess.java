/*
 * Keeps downloaded Bitmaps in a map by url for the life of the process, so a url that loaded is
 * not fetched again.
 */
package com.zalralor.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zalralor.helpers.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

public class ImageAccess {

	public static final String TAG = ImageAccess.class.getName();
	private static ImageAccess instance = null;
	private final HashMap<String, Bitmap> images = new HashMap<String, Bitmap>();

	public static ImageAccess getInstance() {
		if (instance == null) {
			instance = new ImageAccess();
		}
		return instance;
	}

	/**
	 * Downloads and decodes the image once, then keeps it by url; null when that fails.
	 */
	public Bitmap getImage(String url, Context context) {
		// This uses containsKey, not a null check. A stream that didn't decode stores null, which
		// later calls return without downloading. An IOException stores nothing, so the next call
		// retries.
		if (!images.containsKey(url)) {
			try {
				InputStream in = new URL(url).openStream();
				images.put(url, BitmapFactory.decodeStream(in));
				in.close();
			} catch (IOException e) {
				Logger.loge(TAG, e.toString());
			}
		}
		return images.get(url);
	}
}
