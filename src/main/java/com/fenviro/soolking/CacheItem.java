package com.fenviro.soolking;

/**
 * One entry of the audio cache index, keyed by the track's URI in AudioCacheMap.
 */
public class CacheItem
{
	public enum Status
	{
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
	}

	/**
	 * Returned for every missing key, so it must stay unchanged.
	 */
	private static final CacheItem EMPTY = new CacheItem();

	/** True when the file named by filename holds the whole track. */
	public boolean downloaded;
	/** Name of the file in the cache directory. */
	public String filename = "";
	public Status status = Status.NONE;
	/** Download progress in bytes. */
	public int progress;
	/** Playback position in ms. */
	public int position;

	/**
	 * The shared item returned for tracks that are not in the cache.
	 */
	public static CacheItem empty()
	{
		return EMPTY;
	}
}
