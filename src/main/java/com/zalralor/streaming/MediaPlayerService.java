/*
 * Runs one MediaPlayer at a time over the playlist that is read from the configuration at
 * creation. Control calls change the state through setState, which notifies the static observer
 * list. onPrepared and onCompletion advance the state from the player's side. A main-looper
 * Runnable reports progress while the state is PLAYING, and a connectivity receiver relays network
 * changes.
 */
package com.zalralor.streaming;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.zalralor.constants.MediaPlayerStates;
import com.zalralor.helpers.ConfigurationManager;
import com.zalralor.helpers.Logger;
import com.zalralor.models.DataRow;

import java.util.ArrayList;

/**
 * Streams the tracks of the configuration's music section with MediaPlayer and tells its
 * observers of every state change, of the progress about each second while playing, and of
 * network changes.
 */
public class MediaPlayerService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

	public static final String TAG = MediaPlayerService.class.getName();
	private static MediaPlayerService instance = null;
	/**
	 * The list is static, so observers registered before creation or after destruction still
	 * count. Each notification loops over a copy, so an observer may unregister itself inside its
	 * callback.
	 */
	private static ArrayList<MediaPlayerObserver> observers = new ArrayList<MediaPlayerObserver>();
	private MediaPlayer player;
	private MediaPlayerStates state;
	private ArrayList<DataRow> playlist;
	private int current = 0;
	private Handler handler;

	private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			// A broadcast without the extra counts as connected.
			boolean connected = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
			for (MediaPlayerObserver observer : new ArrayList<MediaPlayerObserver>(observers)) {
				observer.handleNetworkModeChange(connected);
			}
		}
	};

	/**
	 * Ticks each second while playing and stops by itself otherwise.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			// This state check ends the chain: after a pause, a completion or a destroy, no new
			// tick is posted.
			if (isPlaying()) {
				for (MediaPlayerObserver observer : new ArrayList<MediaPlayerObserver>(observers)) {
					observer.handleProgressChanged(getProgress(), getElapsedTime());
				}
				handler.postDelayed(this, 1000);
			}
		}
	};

	/**
	 * The running service, or null when none runs.
	 */
	public static MediaPlayerService getInstance() {
		return instance;
	}

	public static void registerObserver(MediaPlayerObserver observer) {
		if (!observers.contains(observer)) {
			observers.add(observer);
		}
	}

	public static void unRegisterObserver(MediaPlayerObserver observer) {
		observers.remove(observer);
	}

	public IBinder onBind(Intent intent) {
		return null;
	}

	public void onCreate() {
		super.onCreate();
		// instance is set before setState, so observers told of IDLE already find the service
		// through getInstance.
		instance = this;
		handler = new Handler(Looper.getMainLooper());
		playlist = ConfigurationManager.getConfig(this).getTracks();
		registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		setState(MediaPlayerStates.IDLE);
	}

	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(networkReceiver);
		if (player != null) {
			player.release();
			player = null;
		}
		// instance is cleared before DESTROYED is sent, so observers then see no running service.
		instance = null;
		setState(MediaPlayerStates.DESTROYED);
	}

	private void setState(MediaPlayerStates newState) {
		state = newState;
		for (MediaPlayerObserver observer : new ArrayList<MediaPlayerObserver>(observers)) {
			observer.handleStateChanged(newState);
		}
	}

	/**
	 * Streams the current track anew: LOADING now, PLAYING once it is prepared.
	 */
	public void startStreaming() {
		// The old player is released first so two streams never overlap. A new player is made each
		// time because a released one can't be reused.
		if (player != null) {
			player.release();
		}
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		try {
			player.setDataSource(getCurrentPlayingItem().getValue("url"));
			setState(MediaPlayerStates.LOADING);
			player.prepareAsync();
		} catch (Exception e) {
			Logger.loge(TAG, e.toString());
			setState(MediaPlayerStates.IDLE);
		}
	}

	public void onPrepared(MediaPlayer mp) {
		resume();
	}

	public void onCompletion(MediaPlayer mp) {
		setState(MediaPlayerStates.COMPLETED);
	}

	public void pause() {
		if (isPlaying()) {
			player.pause();
			setState(MediaPlayerStates.PAUSED);
		}
	}

	public void resume() {
		player.start();
		setState(MediaPlayerStates.PLAYING);
		// Removing before posting keeps a single tick chain, however often resume is called.
		handler.removeCallbacks(progressUpdater);
		handler.postDelayed(progressUpdater, 1000);
	}

	public void playNextItem() {
		// Wraps past the end: index 2 of 3 tracks gives 0. This needs a non-empty playlist.
		current = (current + 1) % playlist.size();
		startStreaming();
	}

	public void playPrevItem() {
		// Adding size keeps the operand non-negative, since Java's % of -1 is -1: index 0 of 3
		// tracks gives 2.
		current = (current + playlist.size() - 1) % playlist.size();
		startStreaming();
	}

	public boolean isPlaying() {
		return state == MediaPlayerStates.PLAYING;
	}

	public MediaPlayerStates getPlayerState() {
		return state;
	}

	public DataRow getCurrentPlayingItem() {
		return playlist.get(current);
	}

	/**
	 * The position in the track; 0 before a track is prepared.
	 */
	private int getPosition() {
		// Only in these states is the player prepared. During LOADING or IDLE it isn't, and after
		// destroy it is null.
		if (state == MediaPlayerStates.PLAYING || state == MediaPlayerStates.PAUSED || state == MediaPlayerStates.COMPLETED) {
			return player.getCurrentPosition();
		}
		return 0;
	}

	/**
	 * Percent of the track played.
	 */
	public int getProgress() {
		int position = getPosition();
		// The long product avoids int overflow: 15000 ms of 30000 gives 1500000 / 30000 = 50.
		return position > 0 ? (int) (position * 100L / player.getDuration()) : 0;
	}

	/**
	 * Time played, as "m:ss".
	 */
	public String getElapsedTime() {
		// Seconds are floored: 125400 ms gives 125 s, shown as 2:05.
		int seconds = getPosition() / 1000;
		return String.format("%d:%02d", seconds / 60, seconds % 60);
	}
}
