/*
 * Reads an asset track's tags with MediaMetadataRetriever on the task's background thread and
 * hands four values to the listener on the main thread. The retriever is released and the
 * descriptor closed on both the success and the failure path.
 */
package com.fenviro.soolking;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track; the descriptor is closed when done.
 */
public class AssetTrackInfoTask extends TrackLookupTask<AssetFileDescriptor, String[]>
{
	private final TrackInfoListener listener;

	public AssetTrackInfoTask(TrackInfoListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected String[] doInBackground(AssetFileDescriptor... afds)
	{
		AssetFileDescriptor afd = afds[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return TrackInfoTask.readTags(retriever);
		}
		catch(RuntimeException e)
		{
			// A failed read still yields four entries, all null, so onPostExecute can index 0 to 3
			// and the listener gets nulls instead of the task failing.
			return new String[4];
		}
		finally
		{
			TrackInfoTask.release(retriever);
			try
			{
				afd.close();
			}
			catch(IOException e)
			{
				// Already closed.
			}
		}
	}

	@Override
	protected void onPostExecute(String[] tags)
	{
		listener.onTrackInfoLoaded(tags[0], tags[1], tags[2], tags[3]);
	}
}
