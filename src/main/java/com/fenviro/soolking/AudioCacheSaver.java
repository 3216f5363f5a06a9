package com.fenviro.soolking;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered with AudioCacheService under FILENAME to that file in the app's
 * files directory. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService
{
	private static final String EXTRA = "com.fenviro.soolking.extra.";
	private static final int NOTIFICATION_ID = 0x5a7e;

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	/**
	 * The notification the cache file writers show while they work, on AudioCacheService's
	 * channel.
	 */
	static Notification notification(Context context)
	{
		return new NotificationCompat.Builder(context, "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download).setContentTitle(context.getString(R.string.audio_cache_saving)).setShowWhen(false).build();
	}

	/**
	 * Writes map to the private file f.
	 */
	static void write(Context context, String f, AudioCacheMap map) throws IOException
	{
		// MODE_PRIVATE truncates the file first, so a write that fails midway leaves a partial
		// file.
		OutputStream out = context.openFileOutput(f, Context.MODE_PRIVATE);
		try
		{
			map.write(out);
		}
		finally
		{
			out.close();
		}
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Goes foreground before touching the intent, as a service started with
		// startForegroundService() must call startForeground() promptly.
		startForeground(NOTIFICATION_ID, notification(this));
		String f = intent.getStringExtra(EXTRA + "FILENAME");
		String result = "ERROR";
		// Only a map registered with AudioCacheService is written. With none, the result is ERROR
		// and the file is left as it was.
		AudioCacheMap map = AudioCacheService.getCache(f);
		if(map != null)
		{
			try
			{
				write(this, f, map);
				result = "SAVED";
			}
			catch(IOException ignored)
			{
			}
		}
		// The notification is removed before the result goes out.
		stopForeground(true);

		// The action ends in SAVED or ERROR.
		Intent broadcast = new Intent("com.fenviro.soolking.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA + "FILENAME", f);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
