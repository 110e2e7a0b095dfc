/*
 * Drives the widget end to end under Robolectric. An HttpServer on the configuration's feed port
 * serves the ROWS feed, and WidgetHost places the widget and pumps services and the main looper.
 * Each test then reads the drawn views and the started activities. The volatile status and feed
 * fields let a test change what the next fetch gets, and @After destroys the services before the
 * server stops.
 */
package com.zalralor.widget;

import static com.zalralor.widget.WidgetHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.zalralor.app_2134.Main;
import com.zalralor.app_2134.RecentActivity;
import com.zalralor.constants.AppSections;
import com.zalralor.constants.IntentExtras;
import com.zalralor.constants.MediaPlayerStates;
import com.zalralor.helpers.ConfigurationManager;
import com.zalralor.models.RecentActivityModel;
import com.zalralor.streaming.MediaPlayerService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.ObjectInputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The widget's jobs, run as the host runs them, against a feed served on the config's port.
 */
@RunWith(RobolectricTestRunner.class)
public class MoroWidgetUpdateServiceTest {

	/**
	 * Nine user rows cover each title and nickname case, and r7 to r9 show that only eight are
	 * drawn. The icon url reaches this server only if the configured feed port is 8134.
	 */
	private static final String ROWS = "{'official': [{'type': 'news', 'summary': 'Official news'}], 'users': ["
			+ "{'type': 'comment', 'summary': 's1', 'creator': {'name': 'ana'}, '@1x': 'http://localhost:8134/icon.png',"
			+ " 'associatedContent': {'message': 'Loved it', 'link': 'moro://comment?guid=C1'}},"
			+ "{'type': 'comment', 'summary': 'ben commented', 'associatedContent': {'link': 'moro://track?guid=T1'}},"
			+ "{'type': 'like', 'summary': 's3', 'titleText': 't3', 'associatedContent': {'detailText': 'Detail', 'link': 'moro://home'}},"
			+ "{'type': 'like', 'summary': 's4', 'titleText': 'Title', 'creator': {}, 'associatedContent': {'link': 'moro://unknown'}},"
			+ "{'type': 'news', 'summary': 'Summary', 'associatedContent': {'link': 'moro://categories'}},"
			+ "{'type': 'join', 'summary': 'Joined', 'creator': {'name': 'fay'}},"
			+ "{'summary': 'r7'}, {'summary': 'r8'}, {'summary': 'r9'}]}";
	private HttpServer server;
	/**
	 * Volatile because the server's handler thread reads these while the test thread sets them.
	 */
	private volatile int status = 200;
	private volatile String feed = ROWS.replace('\'', '"');

	@Before
	public void serveFeed() throws Exception {
		// Listening on the port of the configured feed url makes the widget's real fetches land
		// here. Backlog 0 asks for the system default.
		server = HttpServer.create(new InetSocketAddress(new URL(ConfigurationManager.getConfig(app()).getRecentActivityUrl()).getPort()), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws java.io.IOException {
				// Any path ending in .png gets the stub icon; every other path gets the current
				// feed text.
				byte[] body = exchange.getRequestURI().getPath().endsWith(".png")
						? Files.readAllBytes(Paths.get("stubs/feed/icons/user.png")) : feed.getBytes("UTF-8");
				// A non-200 status makes HttpURLConnection.getInputStream throw, which sends
				// DataAccess to onDataError.
				exchange.sendResponseHeaders(status, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		server.start();
	}

	@After
	public void stopAll() {
		// Destroys every service WidgetHost built, then stops the server without waiting.
		stop();
		server.stop(0);
	}

	/**
	 * Row 0 reads from the widget root; a higher row reads from that child of activity_wrapper.
	 */
	private static String text(String name, int row) {
		return ((TextView) view(name, row)).getText().toString();
	}

	private static int rows() {
		return ((ViewGroup) view("activity_wrapper", 0)).getChildCount();
	}

	private static void assertTab(String tab, int style, int color) {
		TextView view = (TextView) view(tab, 0);
		// Only the first StyleSpan is checked, so the tab text must be Spanned with a style span.
		assertEquals(style, ((Spanned) view.getText()).getSpans(0, view.length(), StyleSpan.class)[0].getStyle());
		assertEquals(color, view.getCurrentTextColor());
	}

	/**
	 * Taps the row's content view and returns the activity intent that the tap started, or null.
	 */
	private static Intent open(int row) {
		tap("activity_content:" + row);
		return shadowOf(app()).getNextStartedActivity();
	}

	private static MediaPlayerService player() {
		return MediaPlayerService.getInstance();
	}

	// Placing the widget

	@Test
	public void placingShowsMusicLayoutWithUserTab() {
		// No settle here, so the layout is checked before any feed arrives.
		place();
		assertEquals(View.VISIBLE, view("play_button", 0).getVisibility());
		assertEquals(View.GONE, view("pause_button", 0).getVisibility());
		assertTab("user_activity_button", Typeface.BOLD, 0xFFFFFFFF);
		assertTab("official_activity_button", Typeface.NORMAL, 0xBDBDBDBD);
		tap("logo");
		assertEquals(Main.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void withoutMusicSectionFeedOnlyLayoutShowsAppName() throws Exception {
		// sections is private, so reflection reaches the configuration's cached JSON. The finally
		// block puts MUSIC back so the shared instance is whole again.
		JSONObject sections = ReflectionHelpers.getField(ConfigurationManager.getConfig(app()), "sections");
		Object music = sections.remove(AppSections.MUSIC);
		try {
			place();
			settle();
			assertNull(view("play_button", 0));
			assertEquals("Moro", text("artist_name", 0));
			assertNull(player());
		} finally {
			sections.put(AppSections.MUSIC, music);
		}
	}

	// The feed and its tabs

	@Test
	public void feedDrawsEightRowsByTitleRulesAndSavesModel() throws Exception {
		place();
		settle();
		assertEquals(8, rows());
		// A message beats summary (row 1), detailText beats titleText (row 3), titleText beats
		// summary for likes (row 4), and news and joins show their summary.
		String[] titles = {"Loved it", "ben commented", "Detail", "Title", "Summary", "Joined", "r7", "r8"};
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], text("activity_content", i + 1));
		}
		assertEquals("ana", text("nickname", 1));
		// Row 2 has no creator and row 4 has a creator without a name; both hide the nickname.
		assertEquals(View.GONE, view("nickname", 2).getVisibility());
		assertEquals(View.GONE, view("nickname", 4).getVisibility());
		assertEquals("fay", text("nickname", 6));
		assertTrue(((ImageView) view("activity_icon", 1)).getDrawable() instanceof BitmapDrawable);
		// The widget is expected to save the model to recent_activity. toMap turned
		// associatedContent into a HashMap, hence the cast.
		ObjectInputStream saved = new ObjectInputStream(app().openFileInput("recent_activity"));
		assertEquals("Loved it", ((java.util.HashMap<?, ?>) ((RecentActivityModel) saved.readObject()).getRecentActivity("users").get(0).get("associatedContent")).get("message"));
	}

	@Test
	public void refreshShowsLoadingThenNewServerData() {
		place();
		settle();
		feed = "{\"users\": [{\"summary\": \"Fresh\"}]}";
		// This uses performClick plus deliver, not tap, so the looper doesn't run yet and the
		// Loading… row shows before the fetch finishes.
		view("refresh_button", 0).performClick();
		deliver();
		assertEquals("Loading…", text("activity_content", 1));
		settle();
		assertEquals(1, rows());
		assertEquals("Fresh", text("activity_content", 1));
		tap("official_activity_button");
		// The new feed has no official list, and getRecentActivity gives an empty one.
		assertEquals(0, rows());
		tap("refresh_button");
		assertTab("user_activity_button", Typeface.BOLD, 0xFFFFFFFF);
		assertTab("official_activity_button", Typeface.NORMAL, 0xBDBDBDBD);
		assertEquals("Fresh", text("activity_content", 1));
	}

	@Test
	public void tabsSwapListsBoldAndColours() {
		place();
		settle();
		tap("official_activity_button");
		assertTab("official_activity_button", Typeface.BOLD, 0xFFFFFFFF);
		assertTab("user_activity_button", Typeface.NORMAL, 0xBDBDBDBD);
		assertEquals(1, rows());
		assertEquals("Official news", text("activity_content", 1));
		tap("user_activity_button");
		assertTab("user_activity_button", Typeface.BOLD, 0xFFFFFFFF);
		assertTab("official_activity_button", Typeface.NORMAL, 0xBDBDBDBD);
		assertEquals("Loved it", text("activity_content", 1));
	}

	@Test
	public void feedErrorsLeaveWidgetRunningWithLastList() {
		place();
		settle();
		// A 500 fails in getInputStream and bad JSON fails in the parse; both leave the eight rows
		// and the official list as they were.
		status = 500;
		tap("refresh_button");
		assertEquals("Loved it", text("activity_content", 1));
		status = 200;
		feed = "not json";
		tap("refresh_button");
		assertEquals(8, rows());
		tap("official_activity_button");
		assertEquals("Official news", text("activity_content", 1));
	}

	// Opening a row

	@Test
	public void rowsOpenTheirLinkedActivity() {
		place();
		settle();
		// Rows 1 and 2 carry a guid from their link, and row 3's home link opens Main without
		// extras. Rows 4 to 6 (an unknown link, a categories link, no link) fall back to
		// RecentActivity.
		Intent intent = open(1);
		assertEquals(RecentActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("C1", intent.getStringExtra(IntentExtras.get("guid")));
		intent = open(2);
		assertEquals(Main.class.getName(), intent.getComponent().getClassName());
		assertEquals("T1", intent.getStringExtra(IntentExtras.get("guid")));
		intent = open(3);
		assertEquals(Main.class.getName(), intent.getComponent().getClassName());
		assertNull(intent.getExtras());
		for (int row : new int[] {4, 5, 6}) {
			intent = open(row);
			assertEquals(RecentActivity.class.getName(), intent.getComponent().getClassName());
			assertNull(intent.getExtras());
		}
	}

	// The player

	@Test
	public void playPausesAndResumes() {
		place();
		settle();
		ConnectivityManager network = app().getSystemService(ConnectivityManager.class);
		NetworkInfo up = network.getActiveNetworkInfo();
		// With no active network, tapping play is expected not to start playback.
		shadowOf(network).setActiveNetworkInfo(null);
		tap("play_button");
		play(1000);
		assertFalse(player().isPlaying());
		shadowOf(network).setActiveNetworkInfo(up);
		tap("play_button");
		// The 100 ms preparation delay set in place() leaves about 1.9 s played before the pause;
		// 1 s more floors to 0:02.
		play(2000);
		assertEquals(View.VISIBLE, view("pause_button", 0).getVisibility());
		assertEquals(View.GONE, view("play_button", 0).getVisibility());
		assertEquals("First Light", text("track_title", 0));
		assertEquals("Moro Band", text("artist_name", 0));
		assertEquals("Mornings", text("album_name", 0));
		tap("pause_button");
		assertEquals(MediaPlayerStates.PAUSED, player().getPlayerState());
		assertEquals(View.VISIBLE, view("play_button", 0).getVisibility());
		tap("play_button");
		play(1000);
		assertEquals("0:02", player().getElapsedTime());
	}

	@Test
	public void nextAndPrevShowLoadingThenTrackAndWrap() {
		place();
		settle();
		view("next_button", 0).performClick();
		// Only deliver runs, so LOADING is drawn before the looper lets the stream prepare.
		deliver();
		assertEquals("Loading…", text("track_title", 0));
		assertEquals(View.VISIBLE, view("progress_container", 0).getVisibility());
		play(1000);
		assertEquals("Noon Walk", text("track_title", 0));
		assertEquals(View.GONE, view("progress_container", 0).getVisibility());
		// Two steps back from the second track wrap to the last one.
		tap("prev_button");
		tap("prev_button");
		play(1000);
		assertEquals("Night Bus", text("track_title", 0));
		assertEquals("Kaya", text("artist_name", 0));
		assertEquals("City", text("album_name", 0));
	}

	@Test
	public void networkChangePausesAndTrackEndClearsLoading() {
		place();
		settle();
		tap("play_button");
		play(1000);
		// The broadcast has no EXTRA_NO_CONNECTIVITY, so observers are told the network is
		// connected; the test still expects PAUSED.
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		settle();
		assertEquals(MediaPlayerStates.PAUSED, player().getPlayerState());
		assertEquals(View.VISIBLE, view("play_button", 0).getVisibility());
		tap("play_button");
		// TRACK_MILLIS plays the whole stream through to onCompletion. The title stays because
		// completion doesn't advance the track.
		play(TRACK_MILLIS);
		assertEquals(MediaPlayerStates.COMPLETED, player().getPlayerState());
		assertEquals(View.GONE, view("progress_container", 0).getVisibility());
		assertEquals("First Light", text("track_title", 0));
	}

	// Stopping

	@Test
	public void destroyedWidgetNoLongerFollowsPlayer() {
		place();
		settle();
		// Only the update service is destroyed; afterwards the player plays, but the widget keeps
		// its play button.
		services.remove(MoroWidgetUpdateService.class.getName()).destroy();
		player().startStreaming();
		play(1000);
		assertTrue(player().isPlaying());
		assertEquals(View.VISIBLE, view("play_button", 0).getVisibility());
	}
}
