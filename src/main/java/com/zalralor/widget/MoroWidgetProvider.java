package com.zalralor.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import com.zalralor.streaming.MediaPlayerService;

/**
 * The widget's receiver: every update starts MoroWidgetUpdateService, which draws the widget.
 */
public class MoroWidgetProvider extends AppWidgetProvider {

	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		context.startService(new Intent(context, MoroWidgetUpdateService.class));
	}

	/**
	 * The running player service; when none runs, it is started and null comes back until it
	 * is up.
	 */
	public static MediaPlayerService getMediaStreamer(Context context) {
		if (MediaPlayerService.getInstance() == null) {
			context.startService(new Intent(context, MediaPlayerService.class));
		}
		return MediaPlayerService.getInstance();
	}
}
