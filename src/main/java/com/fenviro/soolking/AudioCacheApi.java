/*
 * Groups download requests with per-item lookups and updates. Items are addressed by file name,
 * except in setPlaybackPosition, which takes a URI.
 */
package com.fenviro.soolking;

import android.app.PendingIntent;

/**
 * The calls the player screen makes on the bound AudioCacheService.
 */
public interface AudioCacheApi
{
	boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

	boolean queueDownload(String fromUri);

	boolean deleteItem(String fileName);

	CacheItem getItem(String fileName);

	boolean hasItem(String fileName);

	String getItemPath(String fileName);

	void setPlaybackPosition(String uri, int ms);

	void setItemDownloaded(String fileName, boolean value);

	void setItemStatus(String fileName, CacheItem.Status status);
}
