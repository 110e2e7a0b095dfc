/*
 * Writes objects to the app's private files with Java serialization, through one lazily made
 * instance.
 */
package com.zalralor.helpers;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectOutputStream;

public class FileSystemAccessor {

	public static final String TAG = FileSystemAccessor.class.getName();
	private static FileSystemAccessor instance = null;

	public static FileSystemAccessor getInstance() {
		if (instance == null) {
			instance = new FileSystemAccessor();
		}
		return instance;
	}

	/**
	 * Serializes object into the app's private file of that name.
	 */
	public void putObjectToFile(Context context, String name, Object object) {
		// An IOException, including the one for an object that isn't Serializable, is logged and
		// dropped, so the caller gets no sign of failure.
		try {
			ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(name, Context.MODE_PRIVATE));
			out.writeObject(object);
			out.close();
		} catch (IOException e) {
			Logger.loge(TAG, e.toString());
		}
	}
}
