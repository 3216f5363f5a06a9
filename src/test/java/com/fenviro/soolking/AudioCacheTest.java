/*
 * Tests AudioCacheService as Audio501372 binds it and as cache and download intents drive it. A
 * local HTTP server stands in for the network, and a shadow of NetworkUtil lets a test take the
 * network down. Each test builds the screen with start(), then waits on ServiceHost for files,
 * item states or the recorded broadcast names. Static state that outlives a test (the shadow's
 * flag and the registered caches) is reset in tearDown, so tests run in any order.
 */
package com.fenviro.soolking;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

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

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The audio cache as the screen and its intents drive it, against a small HTTP server on
 * 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioCacheTest.Network.class)
public class AudioCacheTest
{
	/**
	 * Prefix of the service's action and broadcast names, e.g. CACHE + "action.DELETE" or CACHE +
	 * "broadcast.DELETED".
	 */
	private static final String CACHE = "com.fenviro.soolking.AudioCache.";
	private static final String FROM_URI = "com.fenviro.soolking.extra.FROM_URI";
	private static final String FILE = "audio_cache.dat";
	/**
	 * The body the server sends for every path, 150000 bytes, filled in setUp.
	 */
	private static final byte[] SONG = new byte[150000];

	/** NetworkUtil as the device answers it: up unless a test takes it down */
	@Implements(NetworkUtil.class)
	public static class Network
	{
		/**
		 * Static, so it outlives a test; tearDown sets it back to true.
		 */
		static boolean up = true;

		@Implementation
		public static boolean isAvailable()
		{
			return up;
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> broadcasts = new ArrayList<>();
	private final BroadcastReceiver recorder = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Keeps only the part after the last dot, so "...AudioCache.broadcast.DELETED" is
			// recorded as "DELETED".
			broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
		}
	};
	private ServiceHost host;
	private HttpServer server;
	private ActivityController<Audio501372> screen;

	@Before
	public void setUp() throws IOException
	{
		for(int i = 0; i < SONG.length; i++)
		{
			// A repeating byte pattern (i = 10 gives 310, stored as (byte) 54), so a download that
			// drops or shifts bytes fails the array comparison.
			SONG[i] = (byte) (i * 31);
		}
		// Port 0 makes the system pick a free port; url() reads the port it got.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange ->
		{
			// Paths under /slow pause 100 ms after each 10000-byte chunk, so the 15 chunks take
			// about 1.5 s, long enough to cancel mid-download.
			boolean slow = exchange.getRequestURI().getPath().startsWith("/slow");
			// Only .html paths are sent as text/html; the download test expects that page to end
			// in ERROR while .mp3 paths succeed.
			exchange.getResponseHeaders().add("Content-Type", exchange.getRequestURI().getPath().endsWith(".html") ? "text/html" : "audio/mpeg");
			exchange.sendResponseHeaders(200, SONG.length);
			try(OutputStream out = exchange.getResponseBody())
			{
				for(int i = 0; i < SONG.length; i += 10000)
				{
					out.write(SONG, i, Math.min(10000, SONG.length - i));
					out.flush();
					sleep(slow ? 100 : 0);
				}
			}
			catch(IOException ignored)
			{
			}
		});
		server.start();
		IntentFilter filter = new IntentFilter();
		for(String action : new String[] {"DOWNLOADED", "DELETED", "ERROR", "ALREADY_IN_CACHE"})
		{
			filter.addAction(CACHE + "broadcast." + action);
		}
		// An intent filter matches only if it lists every category the intent carries, so this
		// lets broadcasts tagged with the default category through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
		host = new ServiceHost(app);
	}

	@After
	public void tearDown()
	{
		LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
		// Null when the test never called start().
		if(screen != null)
		{
			screen.pause().stop().destroy();
		}
		host.destroy();
		server.stop(0);
		Network.up = true;
		for(String f : new String[] {FILE, "Audio501372_cache.dat", "other.dat"})
		{
			// Sets the registration of each cache file name these tests touch back to null, so no
			// map from one test reaches the next.
			AudioCacheService.registerCache(f, null);
		}
	}

	@Test
	public void bindingSwitchesToTheCacheFileAndMergesTheScreensOwn() throws IOException
	{
		// Two index files, each holding one downloaded song: the service's own file and the
		// screen's own file.
		seed(FILE, "http://a/one.mp3", "one.mp3");
		seed("Audio501372_cache.dat", "http://a/two.mp3", "two.mp3");
		AudioCacheService cache = start();
		// Both songs must become cached and the screen's file must be gone, showing its entry was
		// merged into FILE.
		assertTrue(host.await(() -> cache.isCached("http://a/one.mp3") && cache.isCached("http://a/two.mp3") && !app.getFileStreamPath("Audio501372_cache.dat").exists(), 5000));
		assertEquals(FILE, cache.currentFile);
		assertTrue(AudioCacheService.isMarkedNotFound(app, "Audio501372_cache.dat"));
	}

	@Test
	public void downloadFetchesTheFileAndSavesTheIndex() throws IOException
	{
		AudioCacheService cache = start();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// A one-slot array, so the anonymous receiver can write the value the test reads later.
		int[] progress = {0};
		IntentFilter filter = new IntentFilter("com.fenviro.soolking.FileDownloader.broadcast.PROGRESS");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// Samples the download notification's progress at each progress broadcast; only
				// the last value is kept.
				progress[0] = shadowOf(nm).getNotification(R.id.audio_download_notification).extras.getInt(Notification.EXTRA_PROGRESS);
			}
		}, filter);
		String url = url("/song.mp3");
		app.startService(intent("DOWNLOAD", url));
		// The index file is written once the download is recorded, so its existence marks the end
		// of the download.
		assertTrue(host.await(() -> app.getFileStreamPath(FILE).exists(), 10000));
		assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(url).status);
		// The saved file must match the server's body byte for byte.
		assertArrayEquals(SONG, Files.readAllBytes(new File(cache.getItemPath(url)).toPath()));
		assertTrue(progress[0] > 0);
		assertNull(shadowOf(cache).getLastForegroundNotification());
		// Once finished, the service is out of the foreground and the download notification is
		// gone.
		assertNull(shadowOf(nm).getNotification(R.id.audio_download_notification));

		// A new service reads the saved index when the screen binds it
		screen.pause().stop().destroy();
		host.destroy();
		// Clears the registered map, so the next service must read FILE from storage rather than
		// reuse the one in memory.
		AudioCacheService.registerCache(FILE, null);
		host = new ServiceHost(app);
		AudioCacheService next = start();
		assertNotSame(cache, next);
		assertTrue(host.await(() -> next.isCached(url), 5000));
	}

	@Test
	public void deleteRemovesTheDownloadedFile() throws IOException
	{
		File file = seed(FILE, "http://a/one.mp3", "one.mp3");
		AudioCacheService cache = start();
		assertTrue(host.await(() -> cache.isCached("http://a/one.mp3"), 5000));
		app.startService(intent("DELETE", "http://a/one.mp3"));
		assertTrue(host.await(() -> broadcasts.contains("DELETED"), 5000));
		assertFalse(file.exists());
		assertFalse(cache.isCached("http://a/one.mp3"));
		assertEquals(CacheItem.Status.READY, cache.getItem("http://a/one.mp3").status);

		// A delete that ends after the service is destroyed still clears the item in its index
		assertTrue(file.createNewFile());
		// Puts the item back to downloaded with its file present, so the second delete has
		// something to remove.
		cache.cacheIndex.setDownloaded("http://a/one.mp3", true);
		broadcasts.clear();
		assertTrue(cache.deleteItem("http://a/one.mp3"));
		// Destroying the service right after the delete starts; the DELETED broadcast and the
		// cleared flag in FILE's cache must still follow.
		cache.onDestroy();
		assertTrue(host.await(() -> broadcasts.contains("DELETED"), 5000));
		assertFalse(file.exists());
		assertFalse(AudioCacheService.getCache(FILE).isDownloaded("http://a/one.mp3"));
	}

	@Test
	public void downloadForAnotherCacheFileIsRecordedThere() throws IOException
	{
		AudioCacheService cache = start();
		String url = url("/song.mp3");
		// The request the service sends for a download it started while other.dat was current
		Intent intent = new Intent(app, FileDownloader.class);
		intent.putExtra(FROM_URI, url);
		intent.putExtra("com.fenviro.soolking.extra.TO_PATH", cache.getItemPath("other.mp3"));
		// Names other.dat as the cache file, not the service's current FILE.
		intent.putExtra("com.fenviro.soolking.extra.AUDIO_CACHE_FILENAME", "other.dat");
		new File(cache.getItemPath("other.mp3")).getParentFile().mkdirs();
		app.startService(intent);
		assertTrue(host.await(() -> broadcasts.contains("DOWNLOADED"), 10000));
		AudioCacheMap other = new AudioCacheMap(null);
		// Reads other.dat straight from storage to see what the download recorded there.
		other.read(app.openFileInput("other.dat"));
		assertTrue(other.isDownloaded(url));
		assertEquals(cache.getItemPath("other.mp3"), other.getPath(url));
		// The service's current index must not gain the item.
		assertFalse(cache.hasItem(url));
	}

	@Test
	public void syncClearsTheFlagOfAGoneFile() throws IOException
	{
		// The key is a bare file name, which getPath resolves to that same name in the cache
		// directory.
		File file = seed(FILE, "morning_walk.mp3", "morning_walk.mp3");
		AudioCacheService cache = start();
		assertTrue(host.await(() -> cache.isCached("morning_walk.mp3"), 5000));
		host.settle();
		// The screen's own cache file was never seeded, so binding marks it not found.
		assertTrue(AudioCacheService.isMarkedNotFound(app, "Audio501372_cache.dat"));
		boolean[] redrawn = {false};
		((RecyclerView) screen.get().findViewById(R.id.recycler)).getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver()
		{
			@Override
			public void onChanged()
			{
				redrawn[0] = true;
			}
		});
		file.delete();
		// Restarting the screen makes the service check its files against the index; the deleted
		// file must clear the cached flag and redraw the list.
		screen.pause().stop().restart().resume();
		assertTrue(host.await(() -> !cache.isCached("morning_walk.mp3") && redrawn[0], 5000));
	}

	@Test
	public void downloadRefusesWhatItCannotFetchAndStopsOnCancel() throws IOException
	{
		AudioCacheService cache = start();
		String song = url("/song.mp3");

		Network.up = false;
		// With the network down, the request must create no item and start no foreground
		// notification.
		app.startService(intent("DOWNLOAD", song));
		host.settle();
		assertFalse(cache.hasItem(song));
		assertNull(shadowOf(cache).getLastForegroundNotification());
		Network.up = true;

		String page = url("/page.html");
		app.startService(intent("DOWNLOAD", page));
		// The HTML page is refused with an ERROR broadcast and the item keeps the ERROR status.
		assertTrue(host.await(() -> broadcasts.contains("ERROR"), 5000));
		assertEquals(CacheItem.Status.ERROR, cache.getItem(page).status);

		String slow = url("/slow.mp3");
		app.startService(intent("DOWNLOAD", slow));
		// Polls at most 100 times with 10 ms sleeps, about 1 s, until the slow download reaches
		// DOWNLOADING, so the cancel below lands mid-transfer.
		for(int i = 0; i < 100 && cache.getItem(slow).status != CacheItem.Status.DOWNLOADING; i++)
		{
			host.deliver();
			sleep(10);
		}
		Intent cancel = new Intent("com.fenviro.soolking.FileDownloader.action.CANCEL", null, app, FileDownloader.class);
		cancel.putExtra(FROM_URI, slow);
		app.startService(cancel);
		host.deliver();
		assertTrue(host.await(() -> cache.getItem(slow).status == CacheItem.Status.CANCELLED, 5000));
		// A cancelled download leaves no partial file at the item's path.
		assertFalse(new File(cache.getItemPath(slow)).exists());

		app.startService(intent("DOWNLOAD", song));
		assertTrue(host.await(() -> cache.isCached(song), 10000));
		app.startService(intent("DOWNLOAD", song));
		// A second download of a cached song only broadcasts ALREADY_IN_CACHE and leaves the item
		// READY.
		assertTrue(host.await(() -> broadcasts.contains("ALREADY_IN_CACHE"), 5000));
		assertEquals(CacheItem.Status.READY, cache.getItem(song).status);
		assertNull(shadowOf(cache).getLastForegroundNotification());
	}

	@Test
	public void pathIsTheItemsFileNameElseTheLastPathPart()
	{
		AudioCacheMap map = new AudioCacheMap(null);
		// Gives this URL an explicit file name, which getPath must prefer.
		map.setFileName("http://a/x.mp3", "1_x.mp3");
		assertEquals(map.getDirectory() + "/1_x.mp3", map.getPath("http://a/x.mp3"));
		assertEquals(map.getDirectory() + "/y.mp3", map.getPath("http://a/b/y.mp3"));
		// A key that is the file name itself resolves to the same path as the URL that owns it.
		assertEquals(map.getDirectory() + "/1_x.mp3", map.getPath("1_x.mp3"));
	}

	private AudioCacheService start()
	{
		screen = Robolectric.buildActivity(Audio501372.class).setup();
		host.settle();
		// Drops the broadcasts of startup, so each test sees only what it causes.
		broadcasts.clear();
		return host.service(AudioCacheService.class);
	}

	private Intent intent(String action, String uri)
	{
		// e.g. intent("DELETE", u) has action CACHE + "action.DELETE" and carries u as the
		// FROM_URI extra.
		return new Intent(CACHE + "action." + action, null, app, AudioCacheService.class).putExtra(FROM_URI, uri);
	}

	private String url(String path)
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** Writes cache file f holding key as downloaded to the file name, and that file */
	private File seed(String f, String key, String name) throws IOException
	{
		AudioCacheMap map = new AudioCacheMap(null);
		map.setFileName(key, name);
		map.setDownloaded(key, true);
		map.setStatus(key, CacheItem.Status.DOWNLOADED);
		// Writes the index under file name f, then the song itself at the path the map gives the
		// key.
		AudioCacheSaver.write(app, f, map);
		File file = new File(map.getPath(key));
		file.getParentFile().mkdirs();
		try(FileOutputStream out = new FileOutputStream(file))
		{
			out.write(SONG);
		}
		return file;
	}

	private static void sleep(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch(InterruptedException e)
		{
			// Restores the interrupt flag the exception cleared, so the caller can still see it.
			Thread.currentThread().interrupt();
		}
	}
}
