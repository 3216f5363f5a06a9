/*
 * Sets a playlist track as the ringtone, notification or alarm sound through the screen's context
 * menu, and checks the outcome. Context-menu group 1 asks for the ringtone, 2 for the notification
 * and 3 for the alarm; the position picks the track. A successful set copies the sound into the
 * matching public directory on external storage and adds a row to a media provider registered
 * under the "media" authority. It makes that row's URI the default for the type and broadcasts
 * RINGTONE_SET. The permission tests step through the write-settings dialog (request code 50) and
 * the storage request (request code 3). Failures appear as a toast or an ERROR broadcast.
 */
package com.fenviro.soolking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest
{
	private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every row inserted into the media provider, oldest first; set reads the last one.
	 */
	private final List<ContentValues> rows = new ArrayList<>();
	/** The uri the media store answered for the last row added */
	private Uri inserted;
	/**
	 * Every RINGTONE_SET and ERROR broadcast, in order of arrival. It is never cleared within a
	 * test, so counts add up across rounds.
	 */
	private final List<Intent> results = new ArrayList<>();
	private ServiceHost host;
	private ActivityController<Audio501372> screen;
	private Audio501372 activity;
	private HttpServer server;
	private final BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			results.add(intent);
		}
	};

	/** The device's media store: keeps the rows added and answers that they are audio */
	public class MediaProvider extends ContentProvider
	{
		@Override
		public boolean onCreate()
		{
			return true;
		}

		@Override
		public String getType(Uri uri)
		{
			return "audio/mpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values)
		{
			rows.add(values);
			// The id is the new row count, so the first insert under a URI answers that URI with
			// "/1" appended.
			inserted = ContentUris.withAppendedId(uri, rows.size());
			return inserted;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
		{
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args)
		{
			return 0;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args)
		{
			return 0;
		}
	}

	@Before
	public void setUp() throws IOException
	{
		// Registered before the screen is built, so MediaStore URIs reach this provider.
		ShadowContentResolver.registerProviderInternal("media", new MediaProvider());
		// Storage is granted by default; storagePermission revokes it.
		shadowOf(app).grantPermissions(STORAGE);
		host = new ServiceHost(app);
		screen = Robolectric.buildActivity(Audio501372.class).setup();
		activity = screen.get();
		// Lets the screen's startup work finish before the receiver and server are set up.
		host.settle();
		IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
		filter.addAction(SetRingtoneService.ERROR);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Only /song.mp3 has a handler; it sends 1000 zero bytes. Any other path gets a 404.
		server.createContext("/song.mp3", exchange ->
		{
			byte[] body = new byte[1000];
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	@After
	public void tearDown()
	{
		server.stop(0);
		// LocalBroadcastManager outlives the test: the screen and the test let go of their receivers.
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		// The screen is destroyed so it unregisters its receivers from the shared
		// LocalBroadcastManager.
		screen.pause().stop().destroy();
		host.destroy();
	}

	@Test
	public void setsRingtoneFromScreen()
	{
		// Position 1 of the screen's default playlist, which the expected path shows to be
		// city_lights.mp3.
		activity.onContextItemSelected(item(1, 1));
		File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "city_lights.mp3");
		// The copied file's size is included, so an empty or partial copy fails the check.
		assertEquals(file.getAbsolutePath() + " true false false 47625", set(RingtoneManager.TYPE_RINGTONE) + " " + file.length());
	}

	@Test
	public void webNotification()
	{
		load("song.mp3", "audio");
		activity.onContextItemSelected(item(2, 0));
		File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "song.mp3");
		// 1000 is the size of the body the server sends for song.mp3.
		assertEquals(file.getAbsolutePath() + " false true false 1000", set(RingtoneManager.TYPE_NOTIFICATION) + " " + file.length());
	}

	@Test
	public void writeSettingsPermission()
	{
		ShadowActivity shadow = shadowOf(activity);
		for(boolean granted : new boolean[]{false, true})
		{
			// Write access is withdrawn at the start of each round, so the explanation dialog
			// appears both times.
			canWrite(false);
			activity.onContextItemSelected(item(2, 0));
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			assertEquals("To set the sound, the app needs permission to change system settings.",
				((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			host.settle();
			ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
			assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS package:com.fenviro.soolking 50",
				request.intent.getAction() + " " + request.intent.getData() + " " + request.requestCode);
			// The permission state is set before the result arrives, because the screen decides
			// from it.
			canWrite(granted);
			shadow.receiveResult(request.intent, granted ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
			host.settle();
			// The first round, refused, sends nothing; the second, granted, makes the total 1.
			assertEquals(granted ? 1 : 0, results.size());
		}
		assertTrue(set(RingtoneManager.TYPE_NOTIFICATION).endsWith("false true false"));
	}

	@Test
	public void storagePermission()
	{
		ShadowActivity shadow = shadowOf(activity);
		// The storage permission is denied, so the screen must ask for it.
		shadowOf(app).denyPermissions(STORAGE);
		for(int grant : new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED})
		{
			activity.onContextItemSelected(item(3, 0));
			ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
			assertEquals(STORAGE + " 3", request.requestedPermissions[0] + " " + request.requestCode);
			// The system's permission screen answers as on a device.
			Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{grant});
			shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, answer);
			host.settle();
			// Only the granted answer leads to a broadcast, giving 0 and then 1.
			assertEquals(grant == PackageManager.PERMISSION_GRANTED ? 1 : 0, results.size());
		}
		assertTrue(set(RingtoneManager.TYPE_ALARM).endsWith("false false true"));
	}

	@Test
	public void errorPaths()
	{
		// The tracks are a live stream, a file that answers 404, and the local city_lights.mp3, at
		// positions 0, 1 and 2.
		load("live", "live_stream", "missing.mp3", "audio", "city_lights.mp3", "audio");
		activity.onContextItemSelected(item(2, 0));
		// The live stream is refused on the screen, before the service is started.
		assertEquals("A live stream can't be set as the notification sound.", ShadowToast.getTextOfLatestToast());

		activity.onContextItemSelected(item(2, 1));
		// The 404 is reported by the service as an ERROR broadcast.
		assertTrue(host.await(() -> !results.isEmpty(), 5000));
		assertEquals(SetRingtoneService.ERROR, results.get(0).getAction());

		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		activity.onContextItemSelected(item(1, 2));
		assertEquals("This device has no phone, so it has no ringtone.", ShadowToast.getTextOfLatestToast());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		activity.onContextItemSelected(item(3, 2));
		assertEquals("No storage is available to save the alarm sound.", ShadowToast.getTextOfLatestToast());
		host.settle();
		// The two later refusals send nothing, and no media row was ever added.
		assertEquals(1, results.size());
		assertEquals(0, rows.size());
	}

	/** Waits for the sound to be set; the saved path and the ringtone, notification and alarm flags of its media row */
	private String set(int type)
	{
		assertTrue(host.await(() -> !results.isEmpty(), 5000));
		Intent result = results.get(0);
		assertEquals(SetRingtoneService.RINGTONE_SET, result.getAction());
		// The default for the type must be the URI that the provider answered for the last insert.
		assertEquals(inserted, RingtoneManager.getActualDefaultRingtoneUri(app, type));
		ContentValues row = rows.get(rows.size() - 1);
		return row.getAsString(MediaStore.MediaColumns.DATA) + " " + row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE) + " "
			+ row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION) + " " + row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM);
	}

	private void canWrite(boolean allowed)
	{
		// Write-settings access is switched through app ops; MODE_ERRORED stands for a refusal.
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
			Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	/** Hands the screen a playlist of (file, type) pairs as the playlist manager does; all but city_lights.mp3 are on the test's server */
	private void load(String... tracks)
	{
		int n = tracks.length / 2;
		String[] files = new String[n], types = new String[n];
		for(int i = 0; i < n; i++)
		{
			// The local file name is kept as it is; any other name becomes a URL on the server.
			files[i] = tracks[2 * i].equals("city_lights.mp3") ? tracks[2 * i] : "http://127.0.0.1:" + server.getAddress().getPort() + "/" + tracks[2 * i];
			types[i] = tracks[2 * i + 1];
		}
		Playlist.Builder builder = new Playlist.Builder(activity);
		builder.path = "Audio501372/playlist_939615_816712_501372";
		// The file names double as titles, and no descriptions are given.
		Audio501372_PlaylistManager.setCurrentPlaylist(builder.setTracks(files, files, null, types).build());
		// The same broadcast the playlist manager sends, so the screen reloads its list from the
		// current playlist.
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.fenviro.soolking.Audio501372.PlaylistManager.broadcast.PLAYLIST_LOADED"));
		host.settle();
	}

	private static MenuItem item(int group, int position)
	{
		// The position becomes the item id; the screen reads the group and the position.
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		return item;
	}
}
