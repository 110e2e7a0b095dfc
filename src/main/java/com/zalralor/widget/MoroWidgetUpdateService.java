/*
 * Runs a home-screen app widget. It builds one RemoteViews tree, points the widget's buttons at
 * PendingIntents that restart this service with action strings, and dispatches those actions in
 * onStartCommand. Unless the configuration lacks a music section, it shows player controls and
 * track info and updates them from MediaPlayerService callbacks. It also shows up to eight
 * recent-activity rows, fetched through DataAccess, in an "official" or a "users" list. Every
 * method edits the shared remoteViews, and changes appear only when updateAppWidget pushes them,
 * so firstTimeSetup has to build the tree before any other method touches it.
 */
package com.zalralor.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.IBinder;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.RemoteViews;

import com.actionbarsherlock.R;
import com.zalralor.app_2134.Main;
import com.zalralor.app_2134.RecentActivity;
import com.zalralor.cache.DataAccess;
import com.zalralor.cache.ImageAccess;
import com.zalralor.constants.AppSections;
import com.zalralor.constants.IntentExtras;
import com.zalralor.constants.MediaPlayerStates;
import com.zalralor.events.OnDataReadyListener;
import com.zalralor.framework.AbstractService;
import com.zalralor.helpers.AppContext;
import com.zalralor.helpers.ConfigurationManager;
import com.zalralor.helpers.FileSystemAccessor;
import com.zalralor.helpers.Logger;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.Utils;
import com.zalralor.models.DataRow;
import com.zalralor.models.RecentActivityModel;
import com.zalralor.streaming.MediaPlayerObserver;
import com.zalralor.streaming.MediaPlayerService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Serves as both a player observer (state and progress callbacks) and a feed listener (DataAccess
 * results), and both paths draw into the same remoteViews.
 */
public class MoroWidgetUpdateService extends AbstractService implements MediaPlayerObserver, OnDataReadyListener {
	
	public static final String TAG = MoroWidgetUpdateService.class.getName();
	
	/**
	 * Returning null means the service can only be started, never bound; the widget reaches it
	 * only through the service PendingIntents built in firstTimeSetup.
	 */
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * The single layout tree that all methods edit; edits stay local until updateAppWidget sends
	 * the tree to thisWidget.
	 */
	private RemoteViews remoteViews;
	/**
	 * The most recent feed result, set by onDataReady. While it is null,
	 * buildRecentActivityContent draws an empty list.
	 */
	private RecentActivityModel activityDataModel;
	private ComponentName thisWidget;
	/**
	 * Static, so it is shared by every instance; updateMediaStreamer fetches it again from
	 * MoroWidgetProvider before most uses.
	 */
	private static MediaPlayerService mediaPlayerService = null;
	/**
	 * The last state that handleStateChanged acted on; a repeated state is ignored by comparing it
	 * with this value.
	 */
	private MediaPlayerStates currState = MediaPlayerStates.LOADING;
	private Runnable activityUpdater;
	/**
	 * Read from configuration on the first getRecentActivity call and reused for as long as this
	 * static field stays set.
	 */
	private static String feedUrl = null;
	/**
	 * Gates the button actions in onStartCommand, which act only while this is at most 2;
	 * stopLoading lowers it by one and never below zero.
	 */
	private static byte servicesLoading = 0;
	/**
	 * Set by firstTimeSetup when the configuration has no MUSIC section; it selects the feed-only
	 * layout and skips all player wiring.
	 */
	private static boolean noMusic = false;
	/**
	 * Chooses which list buildRecentActivityContent reads: true reads "official", false reads
	 * "users".
	 */
	private static boolean officialActivitySelected = false;
	
	/**
	 * Each button's PendingIntent carries one of these actions, and onStartCommand matches on
	 * them.
	 */
	private static final String ACTION_PLAY = "com.zalralor.app_2134.ACTION_PLAY";
	private static final String ACTION_NEXT = "com.zalralor.app_2134.ACTION_NEXT";
	private static final String ACTION_PREV = "com.zalralor.app_2134.ACTION_PREV";
	private static final String ACTION_REFRESH = "com.zalralor.app_2134.ACTION_REFRESH";
	private static final String ACTION_OFFICIALACTIVITY = "com.zalralor.app_2134.ACTION_OFFICIALACTIVITY";
	private static final String ACTION_USERACTIVITY = "com.zalralor.app_2134.ACTION_USERACTIVITY";
	
	/**
	 * In a new instance, remoteViews and thisWidget both start null, so the widget is built here
	 * once per creation.
	 */
	public void onCreate(){
        super.onCreate();
        if( remoteViews == null ) {
            if( thisWidget == null ) {
                thisWidget = new ComponentName(this, MoroWidgetProvider.class);
                firstTimeSetup();
            }
        }
        
    }
	
	/**
	 * Fetches the player service again on every call because it may have appeared or gone away;
	 * callers skip all player work when this returns false.
	 */
	private boolean updateMediaStreamer(){
        mediaPlayerService = MoroWidgetProvider.getMediaStreamer(getApplicationContext());
        return (mediaPlayerService != null);
    }
	
	/**
	 * A null intent does nothing. Any action not listed here, including a start with no action,
	 * rebuilds the whole widget through firstTimeSetup. START_STICKY asks the system to recreate
	 * the service if it is killed.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        String action;
        if (intent != null) {
            action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
            	if(servicesLoading <=2) {
            		playButton();	
            	}
            } else if (ACTION_NEXT.equals(action)) {
            	if(servicesLoading <=2) {
            		nextButton();
            	}
            } else if (ACTION_PREV.equals(action)) {
            	if(servicesLoading <=2) {
	                prevButton();
            	}
            } else if (ACTION_REFRESH.equals(action)) {
            	if(servicesLoading <=2) {
            		// Pushes a single "loading" row at once, then requests the feed; onDataReady
            		// or onDataError later replaces that row.
            		loadingRecentActivity(true);
            		getRecentActivity();
            	}
            } else if (ACTION_OFFICIALACTIVITY.equals(action)) {
            	if(servicesLoading <=2){
            		officialActivityButton();
            	}
            } else if (ACTION_USERACTIVITY.equals(action)) {
            	if(servicesLoading <=2){
            		userActivityButton();
            	}
            }  else {
                firstTimeSetup();
            }
        }
        return START_STICKY;
        
    }
	
	/**
	 * Runs on the handler after play() has already pushed the new controls. A PAUSED player
	 * resumes; in any other state streaming is started.
	 */
	private Runnable playMediaRunnable = new Runnable() {
		public void run() {
			if(mediaPlayerService.getPlayerState() == MediaPlayerStates.PAUSED) {
				mediaPlayerService.resume();
			} else {
				mediaPlayerService.startStreaming();
			}
		}
	};
	
	private Runnable pauseMediaRunnable = new Runnable() {
		public void run() {
			mediaPlayerService.pause();
		}
	};
	
	/**
	 * Posted by officialActivityButton so that the loading row is pushed first; it then redraws
	 * from the cached activityDataModel without fetching anything.
	 */
	private Runnable loadOfficialActivity = new Runnable() {
		public void run() {
			officialActivitySelected = true;
			buildRecentActivityContent(true);
		}
	};
	
	private Runnable loadUserActivity = new Runnable() {
		public void run() {
			officialActivitySelected = false;
			buildRecentActivityContent(true);
		}
	};
	
	/**
	 * Keeps the static counter at zero or above. It is called when the controls leave the loading
	 * look and each time the list is drawn.
	 */
	private void stopLoading() {
		if ( servicesLoading != 0) {
			servicesLoading--;
		}
	}
	
	/**
	 * Drops pending activityUpdater posts and unregisters from the player so that no callbacks
	 * reach this instance after it is destroyed.
	 */
	public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(activityUpdater);
        mediaPlayerService = null;
        MediaPlayerService.unRegisterObserver(this);
    }
	
	/**
	 * Loads the configuration first if it is not loaded yet, because hasSection decides which
	 * layout is used. With music, the logo opens Main and play, pause, prev and next target this
	 * service; play and pause share ACTION_PLAY because playButton toggles by player state. Both
	 * layouts then wire the two list tabs and refresh.
	 */
	private void firstTimeSetup(){
		if(confMan == null){
			AppContext.set(getApplicationContext());
			confMan = ConfigurationManager.getConfig(getApplicationContext());
		}
		noMusic = !confMan.hasSection(AppSections.MUSIC);
		if(noMusic){
			remoteViews = new RemoteViews(context.getPackageName(), R.layout.morowidget_feedonly_provider);
			remoteViews.setTextViewText(R.id.artist_name, getString(R.string.app_name));
		} else {
	        remoteViews = new RemoteViews(context.getPackageName(), R.layout.morowidget_provider);
	        // Registers for player callbacks before reading the player, so state changes that
	        // follow reach handleStateChanged.
	        MediaPlayerService.registerObserver(this);
	        updateMediaStreamer();
	        Intent  intent = new Intent(context, Main.class);
	        PendingIntent pendingIntent = PendingIntent.getActivity(context.getApplicationContext(), 
	                0 /* no requestCode */, intent, PendingIntent.FLAG_UPDATE_CURRENT);  
	        remoteViews.setImageViewResource(R.id.logo, R.drawable.icon);
	        remoteViews.setOnClickPendingIntent(R.id.logo, pendingIntent);
	        makeControlsForLoadingState(false);
	        Intent playIntent = new Intent();
	        playIntent.setAction(ACTION_PLAY);
	        // Every service PendingIntent uses request code 0, but their intents differ by action,
	        // so the system keeps them as separate PendingIntents.
	        PendingIntent playPendingIntent = PendingIntent.getService(this, 0, playIntent, 0);
	        remoteViews.setOnClickPendingIntent(R.id.play_button, playPendingIntent);
	        remoteViews.setOnClickPendingIntent(R.id.pause_button, playPendingIntent);
	        Intent prevIntent = new Intent();
	        prevIntent.setAction(ACTION_PREV);
	        PendingIntent prevPendingIntent = PendingIntent.getService(this, 0, prevIntent, 0);
	        remoteViews.setOnClickPendingIntent(R.id.prev_button, prevPendingIntent);
	        Intent nextIntent = new Intent();
	        nextIntent.setAction(ACTION_NEXT);
	        PendingIntent nextPendingIntent = PendingIntent.getService(this, 0, nextIntent, 0);
	        remoteViews.setOnClickPendingIntent(R.id.next_button, nextPendingIntent);
		}
        Intent officialActivityIntent = new Intent();
        officialActivityIntent.setAction(ACTION_OFFICIALACTIVITY);
        PendingIntent officialActivityPendingIntent = PendingIntent.getService(this, 0, officialActivityIntent, 0);
        remoteViews.setOnClickPendingIntent(R.id.official_activity_button, officialActivityPendingIntent);
        // Both tabs start in normal weight; the userActivityButton call below bolds the selected
        // tab.
        SpannableString officialSpan = new SpannableString(getString(R.string.official)+" "+getString(R.string.recent_activity));
        officialSpan.setSpan(new StyleSpan(Typeface.NORMAL), 0, officialSpan.length(), 0);
        remoteViews.setTextViewText(R.id.official_activity_button, officialSpan);
        Intent userActivityIntent = new Intent();
        userActivityIntent.setAction(ACTION_USERACTIVITY);
        PendingIntent userActivityPendingIntent = PendingIntent.getService(this, 0, userActivityIntent, 0);
        remoteViews.setOnClickPendingIntent(R.id.user_activity_button, userActivityPendingIntent);
        SpannableString userSpan = new SpannableString(getString(R.string.user)+" "+getString(R.string.recent_activity));
        userSpan.setSpan(new StyleSpan(Typeface.NORMAL), 0, userSpan.length(), 0);
        remoteViews.setTextViewText(R.id.user_activity_button, userSpan);
        Intent refreshIntent = new Intent();
        refreshIntent.setAction(ACTION_REFRESH);
        PendingIntent refreshPendingIntent = PendingIntent.getService(this, 0, refreshIntent, 0);
        remoteViews.setOnClickPendingIntent(R.id.refresh_button, refreshPendingIntent);
        // Selects the user tab and queues a redraw from cached data. getRecentActivity then starts
        // a fresh fetch, and updateAppWidget pushes the setup with its loading row.
        userActivityButton();
        getRecentActivity();
        updateAppWidget();
	}
	
	/**
	 * Loads the feed URL from configuration only when it isn't cached yet, then asks DataAccess
	 * for recent-activity data with this service as listener. The result arrives in onDataReady or
	 * an onDataError overload.
	 */
	private void getRecentActivity(){
		if(feedUrl == null){
			if(confMan == null){
				AppContext.set(getApplicationContext());
				confMan = ConfigurationManager.getConfig(getApplicationContext());
			}
			feedUrl = confMan.getRecentActivityUrl();
		}
		DataAccess.getInstance().getData(feedUrl, true, AppSections.RECENT_ACTIVITY,this, 60000L);
	}
	
	/**
	 * Redraws the rows from activityDataModel, using the list chosen by officialActivitySelected.
	 * If remoteViews is null it is recreated with the layout that matches noMusic. Each call
	 * lowers the loading counter once.
	 */
	private void buildRecentActivityContent(boolean refreshView){
		stopLoading();
		if(remoteViews == null){
			if(noMusic){
				remoteViews = new RemoteViews(context.getPackageName(), R.layout.morowidget_feedonly_provider);
			} else {
				remoteViews = new RemoteViews(context.getPackageName(), R.layout.morowidget_provider);
			}
		}
		// addView appends, so the old rows must be cleared first or each redraw would stack rows
		// under the previous ones.
		remoteViews.removeAllViews(R.id.activity_wrapper);
		getString(R.string.error_msg_no_app_data);
		String nickname = "";
		if(activityDataModel != null){
			ArrayList<HashMap<String, Object>> recentActivity;
			if(officialActivitySelected){
				recentActivity = activityDataModel.getRecentActivity("official");
			} else {
				recentActivity = activityDataModel.getRecentActivity("users");
			}
			HashMap<String, Object> entry;
			int counter = 1;
			String title;
			HashMap<String, Object> links;
			HashMap<String, Object> creator;
			int textColor = Color.WHITE;
			// The loop breaks once counter reaches 8, so at most eight rows are shown; a list of
			// 12 entries gives rows 1 to 8.
			for( Iterator<HashMap<String, Object>> it = recentActivity.iterator(); it.hasNext();)
	        {
				entry = it.next();
				// Reset for each entry so that an earlier row's nickname does not carry over to a
				// row without a creator.
				nickname = "";
				links = (HashMap<String, Object>)entry.get("associatedContent");
				String iconUrl = (String)entry.get("@1x");
				RemoteViews remoteRowViews = new RemoteViews(context.getPackageName(), R.layout.morowidget_row);
				// A row with associatedContent takes its title from there. A "comment" row uses
				// message and falls back to summary. Other types use detailText, then titleText,
				// then summary if the title is still empty. Rows without linked content use
				// summary.
				if(links != null){
					if(((String)entry.get("type")).equals("comment")){
						if(!Utils.isEmpty((String)links.get("message"))){
							title = (String)links.get("message");
						} else {
							title = (String)entry.get("summary");
						}
					} else { 
						if(!Utils.isEmpty((String)links.get("detailText"))){
							title = (String)links.get("detailText");
						} else {
							title = (String)entry.get("titleText");
						}
						if(Utils.isEmpty(title)){
							title = (String)entry.get("summary");
						}
					}
				} else {
					title = (String)entry.get("summary");
				}
				remoteRowViews.setTextViewText(R.id.activity_content, title);
				remoteRowViews.setTextColor(R.id.activity_content, textColor);
					creator = (HashMap<String, Object>)entry.get("creator");
					if(creator != null){
						nickname = (String)creator.get("name");
					}
					// The nickname view is made visible only when a name is present; otherwise it
					// keeps the layout's default visibility.
					if(!Utils.isEmpty(nickname)){
						remoteRowViews.setTextViewText(R.id.nickname, nickname);
						remoteRowViews.setTextColor(R.id.nickname, textColor);
						remoteRowViews.setViewVisibility(R.id.nickname, View.VISIBLE);
					}
                    if(!Utils.isEmpty(iconUrl)){
                    	Bitmap bm = ImageAccess.getInstance().getImage(iconUrl, context);
                    	// RemoteViews cannot hold a view reference, so the bitmap is applied by
                    	// calling the image view's setImageBitmap method by name.
                    	remoteRowViews.setBitmap(R.id.activity_icon, "setImageBitmap", bm);
                    }
					// Rows with linked content open the screen resolved by launchActivity; others
					// open the recent activity screen. A linked row's own request code keeps its
					// extras apart from the other rows'.
					if(links != null){
						String url = (String)links.get("link");
						Intent intent = launchActivity(url);
						PendingIntent pendingIntent = PendingIntent.getActivity(context, counter, intent, PendingIntent.FLAG_UPDATE_CURRENT);
						remoteRowViews.setOnClickPendingIntent(R.id.activity_content, pendingIntent);
						remoteRowViews.setOnClickPendingIntent(R.id.activity_icon, pendingIntent);
					} else {
						Intent recentActivityIntent = new Intent(context, RecentActivity.class);
						// Every unlinked row builds the same intent with request code 0, so all of
						// them share one PendingIntent to RecentActivity.
						PendingIntent recentActivityPendingIntent = PendingIntent.getActivity(context, 0 /* no requestCode */, recentActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
						remoteRowViews.setOnClickPendingIntent(R.id.activity_content, recentActivityPendingIntent);
						remoteRowViews.setOnClickPendingIntent(R.id.activity_icon, recentActivityPendingIntent);
					}
					remoteViews.addView(R.id.activity_wrapper, remoteRowViews);
					if(counter == 8){
						break;
					}
					counter++;
	        }
		}
		// When false, the new rows stay only in remoteViews until a later push.
		if(refreshView){
			updateAppWidget();
		}
	}
	
	/**
	 * Sends the whole tree to every widget of the MoroWidgetProvider component. An exception is
	 * only logged, so a failed push leaves the widget showing its previous content.
	 */
	private void updateAppWidget(){
		try{
			AppWidgetManager.getInstance(getApplicationContext()).updateAppWidget(thisWidget, remoteViews);
		} catch(Exception e){
			Logger.loge(TAG, e.toString());
		}
	}
	
	/**
	 * Replaces the list with one "loading" row. Callers that push right afterwards pass false to
	 * avoid a second push.
	 */
	private void loadingRecentActivity(boolean refreshView){
		remoteViews.removeAllViews(R.id.activity_wrapper);
		RemoteViews remoteRowViews = new RemoteViews(context.getPackageName(), R.layout.morowidget_row);
		remoteRowViews.setTextViewText(R.id.activity_content, getString(R.string.loading));
		remoteViews.addView(R.id.activity_wrapper, remoteRowViews);
		if(refreshView){
			updateAppWidget();
		}
	}
	
	public MoroWidgetUpdateService(){
		super();
	}

	/**
	 * New feed data is written to the "recent_activity" file, then drawn. The flag reset means
	 * fresh data is always drawn as the user list, with the user tab selected.
	 */
	public void onDataReady(Object data) {
        // A null result still replaces the previous model, so the list is then drawn empty; only
        // non-null data is saved to the file.
        activityDataModel = (RecentActivityModel) data;
        if(activityDataModel != null){
        	FileSystemAccessor.getInstance().putObjectToFile(context, "recent_activity", activityDataModel);
        }
        if(officialActivitySelected){
        	officialActivitySelected = false;
        	userActivityButton();
        }
    	// With music and an available player, an idle player is shown as paused with its current
    	// track info. The progress call switches to PLAYING only if playback has started in the
    	// meantime.
    	if(!noMusic){
	    	if(updateMediaStreamer()){
		    	if (!mediaPlayerService.isPlaying()) {
	                handleStateChanged(MediaPlayerStates.PAUSED);
	                handleProgressChanged(mediaPlayerService.getProgress(), mediaPlayerService.getElapsedTime());
	            }
	    	}
    	}
    	buildRecentActivityContent(true);
	}

	/**
	 * On any feed error the list is redrawn from the model already held, which also replaces the
	 * loading row.
	 */
	public void onDataError(Exception e, String msg) {
		Logger.loge(TAG, e.toString());
		buildRecentActivityContent(true);
	}

	public void onDataError(Exception e) {
		Logger.loge(TAG, e.toString());
		buildRecentActivityContent(true);
	}
	
	/**
	 * Does nothing without a player or network; otherwise it pauses a playing player and plays any
	 * other.
	 */
	private void playButton() {
		if (updateMediaStreamer() && Utils.isNetworkUp()) {
			if (mediaPlayerService.isPlaying()) {
                pause();
            } else {
                play();
            }
        }
    }

    private void prevButton() {
    	if(updateMediaStreamer() && Utils.isNetworkUp()) {
    		// Blanks the track text and shows the spinner at once; the player's later state
    		// callback brings back the play or pause controls.
    		makeControlsForLoadingState(true);
    		mediaPlayerService.playPrevItem();
    	}
    }

    private void nextButton() {
    	if(updateMediaStreamer() && Utils.isNetworkUp()) {
    		makeControlsForLoadingState(true);
    		mediaPlayerService.playNextItem();
    	}
    }
    
    /**
     * The controls and spinner are pushed before the pause runs, because the runnable is queued on
     * the handler and not run inline.
     */
    private void pause() {
    	makeControlsForPausedState(false);
    	makeLoadingControls(true);
    	handler.postDelayed(pauseMediaRunnable, 0);
		
	}

    private void play() {
    	makeControlsForPlayingState(false);
    	makeLoadingControls(true);
    	handler.postDelayed(playMediaRunnable, 0);
	}
	
	
	/**
	 * With error set, the three track fields are blanked. Otherwise artist, title and album are
	 * copied from the player's current item. Any exception is logged and leaves the views as they
	 * were.
	 */
	private void updateTrackInfo(boolean error, boolean refreshView) {
		try{
	        if (error) {
	        	remoteViews.setTextViewText(R.id.artist_name, "");
	    		remoteViews.setTextViewText(R.id.track_title, "");
	    		remoteViews.setTextViewText(R.id.album_name, "");
	    		if(refreshView){
	    			AppWidgetManager.getInstance(getApplicationContext()).updateAppWidget(thisWidget, remoteViews);
	    		}
	        } else {
	    		if(updateMediaStreamer()) {
	                DataRow item = mediaPlayerService.getCurrentPlayingItem();
	                remoteViews.setTextViewText(R.id.artist_name, item.getValue("artist"));
		    		remoteViews.setTextViewText(R.id.track_title, item.getValue("title"));
		    		remoteViews.setTextViewText(R.id.album_name, item.getValue("album"));
		    		if(refreshView){
		    			updateAppWidget();
		    		}
	    		}
	        }
		} catch(Exception e){
			Logger.loge(TAG, e.toString());
		}
    }

	public void handleProgressChanged(int progressState) {}

	/**
	 * Progress ticks also repair the state: a playing player whose last handled state is not
	 * PLAYING moves the controls to playing.
	 */
	@Override
	public void handleProgressChanged(int progressState, String time) {
		if (mediaPlayerService.isPlaying() && currState != MediaPlayerStates.PLAYING) {
            handleStateChanged(MediaPlayerStates.PLAYING);
        }
	}

	public void handleProgressChanged() {}
	
	@Override
	public void handleNetworkModeChange(boolean connected) {
		if (updateMediaStreamer() && currState == MediaPlayerStates.PLAYING) {
            pause();
        }
	}

	public void handleStateChanged() {}
	
	/**
	 * Repeats of the current state are ignored. PLAYING and PAUSED swap the play and pause
	 * buttons; COMPLETED lowers the loading counter. These three states then push the track info.
	 * IDLE shows paused controls. LOADING and DESTROYED change nothing, and any other state shows
	 * playing controls.
	 */
	public void handleStateChanged(MediaPlayerStates state) {
		Logger.logd(TAG, "handleStateChanged: " + state);
		if (currState != state) {
            currState = state;
            switch (state) {
            	case PLAYING:
            		makeControlsForPlayingState(false);
            		// The control change above does not push, so the pushing updateTrackInfo call
            		// sends both together.
            		updateTrackInfo(false, true);
            		break;
            	case PAUSED:
            		makeControlsForPausedState(false);	
            		updateTrackInfo(false, true);
            		break;
            	case LOADING:
            	case DESTROYED:
            		break;
            	case COMPLETED:
            		stopLoading();
            		updateTrackInfo(false, true);
            		break;
            	case IDLE:
            		// Sets the track info without pushing; makeControlsForPausedState(true) then
            		// pushes both changes in one update.
            		updateTrackInfo(false, false);
            		makeControlsForPausedState(true);
            		break;
            	default:
                    makeControlsForPlayingState(true);
                    break;
            }
		}
	}
    
    /**
     * Bolds the official tab and turns it white, greys and unbolds the user tab, and pushes a
     * loading row. It then queues loadOfficialActivity, which redraws from cached data.
     */
    private void officialActivityButton(){
    	SpannableString officialSpan = new SpannableString(getString(R.string.official)+" "+getString(R.string.recent_activity));
        officialSpan.setSpan(new StyleSpan(Typeface.BOLD), 0, officialSpan.length(), 0);
        SpannableString userSpan = new SpannableString(getString(R.string.user)+" "+getString(R.string.recent_activity));
        userSpan.setSpan(new StyleSpan(Typeface.NORMAL), 0, userSpan.length(), 0);
        remoteViews.setTextViewText(R.id.user_activity_button, userSpan);
        remoteViews.setTextViewText(R.id.official_activity_button, officialSpan);
        remoteViews.setInt(R.id.official_activity_button, "setTextColor", Color.WHITE);
        // The colour given to the tab that is not selected.
        remoteViews.setInt(R.id.user_activity_button, "setTextColor", 0xBDBDBDBD);
        loadingRecentActivity(false);
        updateAppWidget();
    	handler.postDelayed(loadOfficialActivity, 0);
    }
    
    /**
     * Mirrors officialActivityButton: the user tab is bolded and turned white, and
     * loadUserActivity is queued.
     */
    private void userActivityButton(){
    	SpannableString officialSpan = new SpannableString(getString(R.string.official)+" "+getString(R.string.recent_activity));
        officialSpan.setSpan(new StyleSpan(Typeface.NORMAL), 0, officialSpan.length(), 0);
        SpannableString userSpan = new SpannableString(getString(R.string.user)+" "+getString(R.string.recent_activity));
        userSpan.setSpan(new StyleSpan(Typeface.BOLD), 0, userSpan.length(), 0);
        remoteViews.setTextViewText(R.id.user_activity_button, userSpan);
        remoteViews.setTextViewText(R.id.official_activity_button, officialSpan);
        remoteViews.setInt(R.id.official_activity_button, "setTextColor", 0xBDBDBDBD);
        remoteViews.setInt(R.id.user_activity_button, "setTextColor", Color.WHITE);
        loadingRecentActivity(false);
        updateAppWidget();
    	handler.postDelayed(loadUserActivity, 0);
    }
	
    /**
     * Only shows the spinner; makeControlsForPlayingState or makeControlsForPausedState hides it
     * again.
     */
    private void makeLoadingControls(boolean refreshView){
		Logger.logd(TAG, "makeLoadingControls()");
		remoteViews.setViewVisibility(R.id.progress_container, View.VISIBLE);
		if(refreshView){
			updateAppWidget();
		}
    }
    
    /**
     * Shows the pause button, hides the play button and the spinner, and lowers the loading
     * counter.
     */
    private void makeControlsForPlayingState(boolean refreshView){
    	Logger.logd(TAG, "makeControlsForPlayingState()");
    	stopLoading();
		remoteViews.setViewVisibility(R.id.progress_container, View.GONE);
		remoteViews.setViewVisibility(R.id.play_button, View.GONE);
		remoteViews.setViewVisibility(R.id.pause_button, View.VISIBLE);
		if(refreshView){
			updateAppWidget();
		}
	}
	
	private void makeControlsForPausedState(boolean refreshView) {
		Logger.logd(TAG, "makeControlsForPausedState()");
		stopLoading();
		remoteViews.setViewVisibility(R.id.progress_container, View.GONE);
		remoteViews.setViewVisibility(R.id.play_button, View.VISIBLE);
		remoteViews.setViewVisibility(R.id.pause_button, View.GONE);
		if(refreshView){
			updateAppWidget();
		}
	}

	/**
	 * Blanks artist and album, sets the title to "loading" and shows the spinner. It is used
	 * during setup and when skipping to the previous or next track.
	 */
	private void makeControlsForLoadingState(boolean refreshView) {
		Logger.logd(TAG, "makeControlsForLoadingState()");
		remoteViews.setTextViewText(R.id.artist_name, "");
		remoteViews.setTextViewText(R.id.album_name, "");
		remoteViews.setTextViewText(R.id.track_title, getString(R.string.loading));
		makeLoadingControls(false);
		if(refreshView){
			updateAppWidget();
		}
	}
	
	private Intent launchActivity(String url){
		Hashtable<String, String> controllerToSectionMap = confMan.getControllerToSectionMap();
		Intent intent = new Intent(context, RecentActivity.class);
		try{
			String activityName = "";
			String data = "";
			if(url.contains("moro://")){
				data = StringHelper.removeSpaces(url.substring(7));
				String[] dataArr = StringHelper.explode(data, "\\?");
				// data now holds the content id, if one is found
				data = null;
				String controller = dataArr[0];
				if(ConfigurationManager.detailControllersToActivities.containsKey(controller)){
					activityName = ConfigurationManager.detailControllersToActivities.get(controller);
					if(dataArr.length > 1){
						if(!Utils.isEmpty(dataArr[1])){
							dataArr = StringHelper.explode(dataArr[1], "=");
							if(dataArr.length > 1){
								data = dataArr[1];
							} else {
								data = null;
							}
						}
					}
				} else {
					activityName = controllerToSectionMap.get(controller);
					data = null;
					if(activityName.contains(AppSections.CATEGORIES)){
						activityName = AppSections.CATEGORIES;
					}
				}
			    if(!Utils.isEmpty(activityName)){
			    	try{
			    		// The class name is the package name, a ".", and activityName; package "p"
			    		// with activityName "X" gives "p.X". NEW_TASK starts that activity in a
			    		// new task.
			    		intent = new Intent(context, Class.forName(StringHelper.build(context.getPackageName(), ".", activityName)));
			    		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			    		if(!Utils.isEmpty(data)){
			    			intent.putExtra(IntentExtras.get("guid"), data);
			    		}
				    } catch(Exception e){
				    	Logger.loge(TAG, "Error starting activity " + e.toString() + " "+e.toString());
				    }
			    }
			}
		} catch(Exception e){
			Logger.loge(TAG, "Error starting activity " + e.toString());
		}
		return intent;
	}
}
