/*
 * States that MediaPlayerService moves through and reports to its observers.
 */
package com.zalralor.constants;

public enum MediaPlayerStates {
	LOADING, PLAYING, PAUSED, COMPLETED, IDLE, DESTROYED
}
