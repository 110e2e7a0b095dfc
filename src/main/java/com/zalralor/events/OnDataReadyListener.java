package com.zalralor.events;

/**
 * Told by DataAccess, on the main thread, of the parsed data or of the failure.
 */
public interface OnDataReadyListener {
	void onDataReady(Object data);

	void onDataError(Exception e);
}
