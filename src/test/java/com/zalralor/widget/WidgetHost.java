package com.zalralor.widget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.R;
import com.zalralor.cache.DataAccess;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadow.api.Shadow;

import java.time.Duration;
import java.util.HashMap;

/**
 * The launcher's part, run by hand: places the widget, hands every service start to the one
 * instance of that service, taps the views named in -Dtaps (name, or name:row for a row's view)
 * and prints the widget after each step.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetHost {

	/** Each stream plays for this long on Robolectric's MediaPlayer. */
	static final int TRACK_MILLIS = 30000;
	static final HashMap<String, ServiceController<?>> services = new HashMap<String, ServiceController<?>>();
	static int widgetId;

	@Test
	public void run() {
		place();
		settle();
		System.out.println(texts());
		for (String tap : System.getProperty("taps", "").split(",")) {
			if (!tap.isEmpty()) {
				tap(tap);
				play(1000);
				System.out.println("after " + tap + ":\n" + texts());
			}
		}
		stop();
	}

	/**
	 * Destroys the services, as the system does when the widget goes.
	 */
	static void stop() {
		for (ServiceController<?> service : services.values()) {
			service.destroy();
		}
		services.clear();
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Places the widget: its update starts the widget's service, which is created and started.
	 */
	static void place() {
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 100);
			}
		});
		widgetId = shadowOf(AppWidgetManager.getInstance(app())).createWidget(MoroWidgetProvider.class, R.layout.morowidget_provider);
		deliver();
	}

	/**
	 * Hands each started service's intent, resolved by the manifest, to the one instance of its
	 * class, created on its first start.
	 */
	static void deliver() {
		for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null;) {
			String name = app().getPackageManager().resolveService(intent, 0).serviceInfo.name;
			if (!services.containsKey(name)) {
				try {
					services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create());
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
			}
			services.get(name).withIntent(intent).startCommand(0, 0);
		}
	}

	/**
	 * Delivers service starts and runs the main looper until no feed fetch is left.
	 */
	static void settle() {
		ShadowPausedLooper looper = Shadow.extract(Looper.getMainLooper());
		do {
			deliver();
			looper.idle();
			looper.poll(50);
		} while (!looper.isIdle() || fetching());
	}

	private static boolean fetching() {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals(DataAccess.TAG)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Lets time pass on the main looper, so media plays.
	 */
	static void play(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		settle();
	}

	/**
	 * The view of that id name in the widget, or in its row-th row when row is above 0.
	 */
	static View view(String name, int row) {
		View root = shadowOf(AppWidgetManager.getInstance(app())).getViewFor(widgetId);
		if (row > 0) {
			root = ((ViewGroup) root.findViewById(R.id.activity_wrapper)).getChildAt(row - 1);
		}
		return root.findViewById(app().getResources().getIdentifier(name, "id", app().getPackageName()));
	}

	static void tap(String spec) {
		String[] parts = spec.split(":");
		view(parts[0], parts.length > 1 ? Integer.parseInt(parts[1]) : 0).performClick();
		settle();
	}

	/**
	 * The visible texts of the widget, a line an id, then the activities that taps opened.
	 */
	static String texts() {
		StringBuilder out = new StringBuilder();
		collect(shadowOf(AppWidgetManager.getInstance(app())).getViewFor(widgetId), out);
		for (Intent intent; (intent = shadowOf(app()).getNextStartedActivity()) != null;) {
			out.append("opens ").append(intent.getComponent().getShortClassName()).append(' ').append(intent.getExtras()).append('\n');
		}
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			out.append(app().getResources().getResourceEntryName(view.getId())).append(": ").append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
