/*
 * Handles the SET_DOWNLOADED action. It marks the key in the named cache as downloaded, with its
 * file name and DOWNLOADED status, writes that cache file and registers the map with
 * AudioCacheService. It then broadcasts SAVED or ERROR, echoing the key, path and autoplay extras.
 */
package com.fenviro.soolking;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the service's current one. Started as
 * a foreground service.
 */
public class AudioCacheUpdater extends IntentService
{
	private static final String EXTRA = "com.fenviro.soolking.extra.";
	private static final int NOTIFICATION_ID = 0x5a7f;

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Called before any check, as startForegroundService() requires it
		startForeground(NOTIFICATION_ID, AudioCacheSaver.notification(this));
		// A null intent or any other action is dropped with no broadcast.
		if(intent == null || !"com.fenviro.soolking.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
		{
			stopForeground(true);
			return;
		}
		String f = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(EXTRA + "KEY");
		String path = intent.getStringExtra(EXTRA + "PATH");
		String result;
		try
		{
			// The registered map, else the one in the file, else a new one
			AudioCacheMap map = AudioCacheService.getCache(f);
			if(map == null)
			{
				try
				{
					map = AudioCacheLoader.read(this, f);
				}
				catch(FileNotFoundException e)
				{
					map = new AudioCacheMap(null);
				}
			}
			map.setDownloaded(key, true);
			// Only the last path part is stored, because AudioCacheMap.getPath joins it to the
			// cache directory; a path ending in /audio_cache/1_song.mp3 stores 1_song.mp3.
			map.setFileName(key, AudioItem.getFileName(path));
			map.setStatus(key, CacheItem.Status.DOWNLOADED);
			// A failed write jumps to ERROR before registerCache, so a map read from the file or
			// newly made is not registered.
			AudioCacheSaver.write(this, f, map);
			AudioCacheService.registerCache(f, map);
			result = "SAVED";
		}
		catch(IOException e)
		{
			result = "ERROR";
		}
		stopForeground(true);

		Intent broadcast = new Intent("com.fenviro.soolking.AudioCacheUpdater.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA + "KEY", key);
		broadcast.putExtra(EXTRA + "PATH", path);
		broadcast.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
		PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
		if(autoplayIntent != null)
		{
			broadcast.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
