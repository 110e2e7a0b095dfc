package com.zalralor.streaming;

import com.zalralor.constants.MediaPlayerStates;

/**
 * Told by MediaPlayerService of its state, its progress while playing and network changes.
 */
public interface MediaPlayerObserver {
	void handleStateChanged(MediaPlayerStates state);

	void handleProgressChanged(int progressState, String time);

	void handleNetworkModeChange(boolean connected);
}
