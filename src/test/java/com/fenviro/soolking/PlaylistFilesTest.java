/*
 * Drives the playlist manager service through the screen and through direct start intents, and
 * reads its results from the local broadcasts it sends. Each test starts an HTTP server on the
 * loopback address that serves two small playlists and a slow one, and answers 404 for any other
 * path. A shadow on the resources points the screen's track-files array at those playlists. The
 * receiver turns each broadcast into a short log entry, such as "ERROR:ERROR_SAVING". The run and
 * next helpers clear that log, then wait on the ServiceHost until the expected count of entries
 * has come in plus any that arrive during the settle that follows. An unexpected extra broadcast
 * therefore fails the list comparison.
 */
package com.fenviro.soolking;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Playlist files: the screen's load-or-expand cycle, the manager's LOAD, SAVE, EXPAND and CANCEL as the
 * screen starts them, and the expander's .m3u/.pls reading, against an HTTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaylistFilesTest.TrackFiles.class)
public class PlaylistFilesTest
{
	/**
	 * PREFIX is followed by "action." on the intents sent here and by "broadcast." on the intents
	 * received. EXTRA prefixes every extra key in both directions.
	 */
	private static final String PREFIX = "com.fenviro.soolking.Audio501372.PlaylistManager.", EXTRA = "com.fenviro.soolking.PlaylistManager.extra.";
	/**
	 * Both SAVE and LOAD use this name, and the saved file is looked for under the app's files
	 * directory.
	 */
	private static final String FILE = "Audio501372_playlist.json";

	/** The screen's track files name remote playlists on the test's server; the other arrays are the shipped ones */
	@Implements(Resources.class)
	public static class TrackFiles extends ShadowResources
	{
		/**
		 * Set in setUp before each test and replaced in the cancel test; getStringArray hands out
		 * a copy, so the screen cannot change it.
		 */
		static String[] files;
		@RealObject
		private Resources real;

		@Implementation
		protected String[] getStringArray(int id)
		{
			// Every other array id goes to the framework's own method through Real. Calling
			// real.getStringArray here would land back in this shadow.
			return id == R.array.Audio501372_track_files ? files.clone() : reflector(Real.class, real).getStringArray(id);
		}
	}

	@ForType(Resources.class)
	interface Real
	{
		@Direct
		String[] getStringArray(int id);
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> log = new ArrayList<>();
	/**
	 * entered opens once the server has received the slow playlist request. release lets that
	 * request finish, and tearDown opens it too, so a handler left waiting does not block for 5
	 * seconds.
	 */
	private final CountDownLatch entered = new CountDownLatch(1), release = new CountDownLatch(1);
	private final BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String status = intent.getStringExtra(EXTRA + "STATUS");
			// The substring drops PREFIX plus the 10 characters of "broadcast.". For example, the
			// action PREFIX + "broadcast.ERROR" with STATUS "CANCELLED_LOADING" is logged as
			// "ERROR:CANCELLED_LOADING", and a broadcast with no STATUS is logged with its action
			// alone.
			log.add(intent.getAction().substring(PREFIX.length() + 10) + (status == null ? "" : ":" + status));
		}
	};
	private HttpServer server;
	private ServiceHost host;
	private String base;
	/**
	 * The "title url" list that an expansion of the four track files is expected to give, in
	 * order. The pairs from a.m3u come first, then the local file, then the two b.PLS entries in
	 * number order. gone.pls adds nothing.
	 */
	private List<String> expanded;

	@Before
	public void setUp() throws IOException
	{
		// Port 0 lets the system pick a free port, and base is built from it.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::serve);
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		server.start();
		// b.PLS carries a query and an upper-case extension, and gone.pls has no handler, so the
		// server answers it with 404.
		TrackFiles.files = new String[]{base + "a.m3u", "city_lights.mp3", base + "b.PLS?x=1", base + "gone.pls"};
		expanded = asList("First " + base + "one.mp3", "Morning Walk " + base + "two.mp3", "City Lights city_lights.mp3", "Third " + base + "three.mp3", "Last Dance " + base + "four.mp3");
		// The current playlist is static, so one test's playlist would otherwise carry over into
		// the next.
		Audio501372_PlaylistManager.setCurrentPlaylist(null);
		host = new ServiceHost(app);
		IntentFilter filter = new IntentFilter();
		// An IntentFilter rejects any intent category it does not list, so this lets broadcasts
		// that carry the default category through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for(String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"})
		{
			filter.addAction(PREFIX + "broadcast." + action);
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown()
	{
		// This runs before server.stop, so a handler still waiting on the slow playlist can
		// return.
		release.countDown();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		server.stop(0);
		host.destroy();
	}

	private void serve(HttpExchange x) throws IOException
	{
		String path = x.getRequestURI().getPath(), body = null;
		if(path.equals("/a.m3u"))
		{
			// CRLF line ends, a header, one EXTINF title, a root-relative path, a blank line and a
			// path relative to the playlist. In expanded these become "First" with base +
			// "one.mp3" and base + "two.mp3".
			body = "#EXTM3U\r\n#EXTINF:-1,First\r\n/one.mp3\r\n\r\ntwo.mp3\r\n";
		}
		else if(path.equals("/b.PLS"))
		{
			// Keys appear out of order and in mixed case, with one absolute and one relative URL.
			// expanded lists file1 (three.mp3, "Third") before File2.
			body = "[playlist]\nFile2=" + base + "four.mp3\nTitle1=Third\nfile1=three.mp3\nNumberOfEntries=2\n";
		}
		else if(path.equals("/slow.m3u"))
		{
			// The handler signals that it was reached, then holds the response until the test
			// releases it.
			entered.countDown();
			try
			{
				release.await(5, TimeUnit.SECONDS);
			}
			catch(InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
			body = "one.mp3\n";
		}
		byte[] bytes = body == null ? new byte[0] : body.getBytes("UTF-8");
		// A length of -1 sends a 404 with no body.
		x.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
		try(OutputStream out = x.getResponseBody())
		{
			out.write(bytes);
		}
	}

	@Test
	public void screenExpandsOnOpeningRefreshesAndReloadsOnComingBack()
	{
		ActivityController<Audio501372> controller = Robolectric.buildActivity(Audio501372.class).setup();
		// Opening the screen with no saved file reports NOT_FOUND, then expands the track files
		// and saves the result.
		assertEquals(asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), next(3));
		RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.recycler);
		assertEquals(expanded, tracks(((PlaylistAdapter) list.getAdapter()).playlist));

		MenuItem refresh = ((Toolbar) controller.get().findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu().findItem(R.id.refresh);
		shadowOf(controller.get()).clickMenuItem(R.id.refresh);
		// The refresh item's action view stays expanded while the expansion runs and is collapsed
		// once it is saved.
		assertTrue(refresh.isActionViewExpanded());
		assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), next(2));
		assertFalse(refresh.isActionViewExpanded());

		// Stopping the screen saves once, and coming back loads that file and saves again.
		controller.pause().stop();
		assertEquals(asList("PLAYLIST_SAVED"), next(1));
		controller.restart().resume();
		assertEquals(asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), next(2));
		assertEquals(expanded, tracks(((PlaylistAdapter) list.getAdapter()).playlist));
		// coming back after an expand that was not saved expands again
		controller.pause().stop();
		// This drains the save broadcast sent by the stop.
		next(1);
		// The manager keeps its status under the key STATUS in preferences with this name. The
		// write is committed before resume reads it.
		app.getSharedPreferences("com.fenviro.soolking.Audio501372.PlaylistManager", 0).edit().putString("STATUS", "EXPANDED").commit();
		controller.restart().resume();
		assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), next(2));
		controller.pause().stop().destroy();
	}

	@Test
	public void managerSavesLoadsAndExpandsIntoThePlayingPlaylist()
	{
		Playlist.Builder builder = new Playlist.Builder(app);
		builder.path = "Audio501372/playlist_939615_816712_501372";
		builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		builder.setTracks(new String[]{"morning_walk.mp3", "city_lights.mp3"}, new String[]{"Morning Walk", "City Lights"}, new String[2], new String[]{"audio", "live_stream"});
		Playlist saved = builder.build();
		// Index 1 is city_lights.mp3, the track the expansion must keep playing.
		saved.setCurrentIndex(1);
		Audio501372_PlaylistManager.setCurrentPlaylist(saved);
		assertEquals(asList("PLAYLIST_SAVED"), run(intent("SAVE", FILE)));
		assertEquals(PlaylistStatus.SAVED, status());
		assertTrue(new File(app.getFilesDir(), FILE).isFile());

		Audio501372_PlaylistManager.setCurrentPlaylist(null);
		// The file was saved moments ago, well inside the one-day limit (86400000 ms), so it loads
		// and the status is FRESH.
		assertEquals(asList("PLAYLIST_LOADED"), run(load(86400000L)));
		assertEquals(PlaylistStatus.FRESH, status());
		assertEquals(fields(saved), fields(Audio501372_PlaylistManager.getCurrentPlaylist()));

		// the running AudioService plays this playlist: the expanded one replaces it on the same track
		host.service(AudioService.class).setPlaylist(saved);
		assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(expand()));
		Playlist playing = host.service(AudioService.class).getPlaylist();
		assertSame(Audio501372_PlaylistManager.getCurrentPlaylist(), playing);
		assertEquals(expanded, tracks(playing));
		// The playlist played city_lights.mp3 at index 1. In the expanded list "City Lights" is at
		// index 2, so the index moves to keep the same track.
		assertEquals(2, playing.getCurrentIndex());
		// A maximum age of 0 still loads here, whereas load(10) on a file more than 10 ms old
		// reports STALE below.
		assertEquals(asList("PLAYLIST_LOADED"), run(load(0)));
		assertEquals(fields(playing), fields(Audio501372_PlaylistManager.getCurrentPlaylist()));
	}

	@Test
	public void statusRulesForAgeMissingFileErrorsAndCancel() throws InterruptedException
	{
		assertEquals(asList("PLAYLIST_NOT_LOADED:NOT_FOUND"), run(load(0)));
		// Saving and expanding both fail here, before any playlist has been made current.
		assertEquals(asList("ERROR:ERROR_SAVING"), run(intent("SAVE", FILE)));
		assertEquals(asList("ERROR:ERROR_EXPANDING"), run(expand()));
		Audio501372_PlaylistManager.setCurrentPlaylist(new Playlist.Builder(app).build());
		// With a playlist present, a null FILENAME is enough for the save to fail.
		assertEquals(asList("ERROR:ERROR_SAVING"), run(intent("SAVE", null)));
		assertEquals(PlaylistStatus.ERROR_SAVING, status());
		run(intent("SAVE", FILE));
		// Waiting 20 ms makes the saved file older than the 10 ms limit used next.
		Thread.sleep(20);
		assertEquals(asList("PLAYLIST_NOT_LOADED:STALE"), run(load(10)));
		assertEquals(asList("PLAYLIST_LOADED"), run(load(0)));

		// CANCEL while the expander waits for the server; a LOAD queued after it is cancelled too
		TrackFiles.files = new String[]{base + "slow.m3u"};
		Audio501372_PlaylistManager manager = host.service(Audio501372_PlaylistManager.class);
		// onStartCommand is called directly on the same instance, with start ids 1 and 2, while
		// the first request is still blocked on the server.
		manager.onStartCommand(expand(), 0, 1);
		// Waiting until the server holds the request means CANCEL arrives in the middle of the
		// expansion.
		assertTrue(entered.await(5, TimeUnit.SECONDS));
		assertTrue(Audio501372_PlaylistManager.isExpanding(app));
		manager.onStartCommand(intent("CANCEL", null), 0, 2);
		// The server answers only after the cancel, and the expansion is then reported as
		// cancelled rather than expanded.
		release.countDown();
		assertEquals(asList("ERROR:CANCELLED_EXPANDING"), next(1));
		assertEquals(asList("ERROR:CANCELLED_LOADING"), run(load(0)));
	}

	private Intent intent(String action, String fname)
	{
		// The FILENAME extra is always put, even when fname is null, as the SAVE-with-null case
		// uses.
		return new Intent(PREFIX + "action." + action, null, app, Audio501372_PlaylistManager.class).putExtra(EXTRA + "FILENAME", fname);
	}

	private Intent load(long maxAge)
	{
		return intent("LOAD", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
	}

	/** As the screen's expandPlaylist sends it */
	private Intent expand()
	{
		return intent("EXPAND", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true).putExtra(EXTRA + "FILES_RES_ID", R.array.Audio501372_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio501372_track_titles).putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio501372_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio501372_track_types);
	}

	/**
	 * The log is cleared before starting, so only this intent's broadcasts are returned.
	 */
	private List<String> run(Intent intent)
	{
		log.clear();
		app.startService(intent);
		return next(1);
	}

	/** The broadcasts once there are n, and any that follow at once */
	private List<String> next(int n)
	{
		// This waits up to 5 seconds for n entries, then settles for another 300 ms so that any
		// later broadcast is caught too.
		host.await(() -> log.size() >= n, 5000);
		host.settle();
		// The log is copied before clearing, so the returned list is unaffected.
		List<String> got = new ArrayList<>(log);
		log.clear();
		return got;
	}

	private PlaylistStatus status()
	{
		return Audio501372_PlaylistManager.readStatus(app);
	}

	private static List<String> tracks(Playlist p)
	{
		List<String> tracks = new ArrayList<>();
		for(AudioItem item : p.items)
		{
			tracks.add(item.title + " " + item.url);
		}
		return tracks;
	}

	private static List<Object> fields(Playlist p)
	{
		// The playlists count as equal when each listed field is equal, so a reloaded copy can be
		// compared with the saved instance.
		return asList(p.id, p.name, p.description, p.assetFolder, p.path, p.source, p.shuffleMode, p.repeatMode, p.position, p.items, p.shuffleOrder,
				p.playerState, p.titleList, p.descList, p.typeList);
	}
}
