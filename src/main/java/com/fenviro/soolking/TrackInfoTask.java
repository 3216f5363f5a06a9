/*
 * Reads the title, album, artist and year tags of the track at a URL on a background thread, then
 * passes the four values to the listener on the main thread. If the source can't be opened or
 * read, four nulls go to the listener instead. The retriever is released whether the read succeeds
 * or fails.
 */
package com.fenviro.soolking;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of the track at a URL.
 */
public class TrackInfoTask extends TrackLookupTask<String, String[]>
{
	private final TrackInfoListener listener;

	public TrackInfoTask(TrackInfoListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected String[] doInBackground(String... urls)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// The header map is empty; the source is opened here and any runtime failure falls to
			// the catch below.
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return readTags(retriever);
		}
		catch(RuntimeException e)
		{
			// Four null slots, so onPostExecute can index all four tags exactly as on success.
			return new String[4];
		}
		finally
		{
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(String[] tags)
	{
		listener.onTrackInfoLoaded(tags[0], tags[1], tags[2], tags[3]);
	}

	/** Title, album, artist and year, as the listener takes them. */
	static String[] readTags(MediaMetadataRetriever retriever)
	{
		return new String[]
		{
			retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
			retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
			retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
			retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)
		};
	}

	/**
	 * Swallows the checked IOException that release may throw, so the finally block in
	 * doInBackground needs no try of its own.
	 */
	static void release(MediaMetadataRetriever retriever)
	{
		try
		{
			retriever.release();
		}
		catch(IOException e)
		{
			// Nothing is left to free.
		}
	}
}
