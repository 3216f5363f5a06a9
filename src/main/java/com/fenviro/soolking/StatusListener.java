package com.fenviro.soolking;

/**
 * Told when the cache status of a track changes.
 */
public interface StatusListener
{
	/**
	 * file names the track; status is its new cache state.
	 */
	void onStatusChanged(String file, CacheItem.Status status);
}
