package com.fenviro.soolking;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME (in the app's files directory) into a new AudioCacheMap and
 * registers it with AudioCacheService under that name.
 */
public class AudioCacheLoader extends IntentService
{
	private static final String EXTRA = "com.fenviro.soolking.extra.";

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	/**
	 * Reads the private cache file f into a new map.
	 */
	static AudioCacheMap read(Context context, String f) throws IOException
	{
		AudioCacheMap map = new AudioCacheMap(null);
		InputStream in = context.openFileInput(f);
		try
		{
			// If the read fails partway, the map is dropped and nothing is registered.
			map.read(in);
		}
		finally
		{
			in.close();
		}
		return map;
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent == null)
		{
			return;
		}
		String f = intent.getStringExtra(EXTRA + "FILENAME");
		String result;
		try
		{
			// The map is registered only after a complete read.
			AudioCacheService.registerCache(f, read(this, f));
			result = "LOADED";
		}
		catch(FileNotFoundException e)
		{
			result = "FILE_NOT_FOUND";
		}
		catch(IOException e)
		{
			result = "ERROR";
		}

		// Receivers tell the outcome by the action suffix: LOADED, FILE_NOT_FOUND or ERROR.
		Intent broadcast = new Intent("com.fenviro.soolking.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA + "FILENAME", f);
		// MERGE_AND_DELETE is only passed back to the receiver; nothing here acts on it.
		broadcast.putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
