package com.fenviro.soolking;

/**
 * Receives a track's tags on the main thread; each one may be null.
 */
public interface TrackInfoListener
{
	/**
	 * The order matches TrackInfoTask.readTags: title, album, artist, year.
	 */
	void onTrackInfoLoaded(String title, String album, String artist, String year);
}
