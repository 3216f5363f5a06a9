/*
 * Covers the screen's share action and its track info dialog. The share text comes from, in order
 * of preference, the playing track, the first list item, or the screen title when the list is
 * empty. A track's info is looked up in the background behind a progress dialog and then shown as
 * rows, which info() reads and joins with "|". Tags come from the media metadata shadow, keyed by
 * URL or by asset offset. Live-stream details come from a /7.html page on the test's server that
 * returns stats, and the page's answer can be held back to exercise cancellation.
 */
package com.fenviro.soolking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ShareInfoTest
{
	private ServiceHost host;
	private ActivityController<Audio501372> screen;
	private Audio501372 activity;
	private HttpServer server;
	/**
	 * Written by the test thread and read by the server's handler thread, hence volatile.
	 */
	private volatile String stats = "";
	private final CountDownLatch release = new CountDownLatch(1);
	/**
	 * While set, the stats page waits on release before answering.
	 */
	private volatile boolean hold;

	@Before
	public void setUp() throws IOException
	{
		host = new ServiceHost(RuntimeEnvironment.getApplication());
		screen = Robolectric.buildActivity(Audio501372.class).setup();
		activity = screen.get();
		host.settle();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange ->
		{
			try
			{
				if(hold)
				{
					// Waits at most 5 seconds, so a test that never releases cannot hang the
					// server.
					release.await(5, TimeUnit.SECONDS);
				}
			}
			catch(InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
			byte[] body = ("<html><body>" + stats + "</body></html>").getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	@After
	public void tearDown()
	{
		// Released before the server stops, so a held request can finish.
		release.countDown();
		server.stop(0);
		// LocalBroadcastManager outlives the test: the screen lets go of its receivers.
		screen.pause().stop().destroy();
		host.destroy();
	}

	@Test
	public void shareSendsWhatIsPlaying()
	{
		AudioItem web = load("Web Song", "audio")[0];
		web.album = "Album";
		((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(0).performClick();
		// Lets the player prepare and start, so the share text comes from the playing track.
		host.play(Duration.ofSeconds(1));
		assertEquals("I'm listening to Web Song " + web.url, menuShare());
	}

	@Test
	public void shareFallsBackToListItemThenScreenTitle()
	{
		// With nothing loaded and nothing playing, the first item of the default list is shared.
		assertEquals("I'm listening to Morning Walk", menuShare());

		AudioItem[] items = load("Web Song", "audio", "Other", "audio");
		items[1].album = "Album";
		items[1].year = "2001";
		// Nothing is playing, so the menu shares the first list item, with its URL.
		assertEquals("I'm listening to Web Song " + items[0].url, menuShare());
		// Group 4 shares the item at that position, with album and year in parentheses.
		activity.onContextItemSelected(item(4, 1));
		assertEquals("I'm listening to Other (Album, 2001) " + items[1].url, sent());

		// An empty playlist leaves only the screen title.
		load();
		assertEquals("I'm listening to Soolking Songs", menuShare());
	}

	@Test
	public void trackInfoShowsAssetTags() throws IOException
	{
		// File-descriptor sources are named "asset@" plus the offset, so the source for the asset
		// can be built with the same key.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		DataSource source;
		try(AssetFileDescriptor afd = activity.getAssets().openFd("Audio501372/playlist_939615_816712_501372/city_lights.mp3"))
		{
			source = DataSource.toDataSource("asset@" + afd.getStartOffset());
		}
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "City Lights (tag)");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Soolking");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Vintage");
		// The rows are title, artist, album, year, stats and description. The year and stats rows
		// are hidden here.
		assertEquals("City Lights (tag)|Soolking|Vintage|-|-|A song about the city at night.", info(1));
	}

	@Test
	public void webTrackInfoAndCancel()
	{
		AudioItem[] items = load("Web Song", "audio", "Radio", "live_stream");
		// Web tracks are looked up by their URL.
		ShadowMediaMetadataRetriever.addMetadata(items[0].url, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		assertEquals("Web Song|-|-|1999|-|About Web Song", info(0));

		// The stats request for the stream will now wait, keeping the lookup running while its
		// dialog is cancelled.
		hold = true;
		activity.onContextItemSelected(item(6, 1));
		TrackLookupTask task = activity.currentTask;
		Dialog progress = ShadowDialog.getLatestDialog();
		progress.cancel();
		host.settle();
		assertTrue(task.isCancelled());
		release.countDown();
		// Once released, the task must finish without opening a second dialog, so the latest
		// dialog stays the hidden progress dialog.
		assertTrue(host.await(() -> task.getStatus() == AsyncTask.Status.FINISHED, 5000));
		assertFalse(progress.isShowing());
		assertTrue(ShadowDialog.getLatestDialog() == progress);
	}

	@Test
	public void liveStreamInfoFromServerStats() throws IOException
	{
		AudioItem[] items = load("Radio", "live_stream", "Gone", "live_stream");
		HttpServer gone = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The port is read and then the server is stopped, so this URL points at a closed port.
		items[1].url = "http://127.0.0.1:" + gone.getAddress().getPort() + "/stream";
		gone.stop(0);

		// With these stats the title row becomes the list title, a blank line and the song title,
		// keeping the song title's own comma. The next rows give listeners 5 (4 unique), peak 9,
		// maximum 100 and 128 kbps.
		stats = "5,1,9,100,4,128,Song A, Part 2";
		assertEquals("Radio\n\nSong A, Part 2|-|-|-|Stream is online\nListeners: 5 (4 unique)\nPeak listeners: 9\n"
			+ "Max listeners: 100\nBitrate: 128 kbps|About Radio", info(0));
		stats = "5,0,9";
		// With these three fields the stats row is hidden and the title is the list's. A closed
		// port gives the same plain result.
		assertEquals("Radio|-|-|-|-|About Radio", info(0));
		assertEquals("Gone|-|-|-|-|About Gone", info(1));
	}

	/** Hands the screen a playlist of web tracks or streams (title, type pairs) as the playlist manager does */
	private AudioItem[] load(String... tracks)
	{
		int n = tracks.length / 2;
		String[] files = new String[n], titles = new String[n], descs = new String[n], types = new String[n];
		for(int i = 0; i < n; i++)
		{
			// Only /7.html is served, so these track URLs are used only as names and hosts.
			files[i] = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + i + ".mp3";
			titles[i] = tracks[2 * i];
			descs[i] = "About " + titles[i];
			types[i] = tracks[2 * i + 1];
		}
		Playlist.Builder builder = new Playlist.Builder(activity);
		builder.path = "web";
		Playlist playlist = builder.setTracks(files, titles, descs, types).build();
		Audio501372_PlaylistManager.setCurrentPlaylist(playlist);
		LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.fenviro.soolking.Audio501372.PlaylistManager.broadcast.PLAYLIST_LOADED"));
		host.settle();
		return playlist.items.toArray(new AudioItem[0]);
	}

	private String menuShare()
	{
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		return sent();
	}

	private String sent()
	{
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// Both the action and the MIME type are checked before the text is returned.
		assertEquals(Intent.ACTION_SEND + " text/plain", intent.getAction() + " " + intent.getType());
		return intent.getStringExtra(Intent.EXTRA_TEXT);
	}

	private static MenuItem item(int group, int position)
	{
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		return item;
	}

	/** Opens track info from the context menu; the info dialog's rows, "-" for hidden ones */
	private String info(int position)
	{
		activity.onContextItemSelected(item(6, position));
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		// The lookup is done once another dialog is the latest and is showing; this waits up to 8
		// seconds for that.
		assertTrue(host.await(() -> ShadowDialog.getLatestDialog() != progress && ShadowDialog.getLatestDialog().isShowing(), 8000));
		Dialog dialog = ShadowDialog.getLatestDialog();
		StringBuilder rows = new StringBuilder();
		for(int id : new int[]{R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text})
		{
			TextView view = (TextView) dialog.findViewById(id);
			// Rows that are not visible are written as "-", so hidden and empty rows can be told
			// apart.
			rows.append(rows.length() > 0 ? "|" : "").append(view.getVisibility() == View.VISIBLE ? view.getText() : "-");
		}
		dialog.dismiss();
		// Robolectric prepares a managed dialog only when it makes it; Android does so at every show.
		activity.removeDialog(2);
		return rows.toString();
	}
}
