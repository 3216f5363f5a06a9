package com.fenviro.soolking;

/**
 * What the playlist manager is doing or last did; stored in its shared preferences and sent with its
 * broadcasts.
 */
public enum PlaylistStatus
{
	UNKNOWN,
	LOADING,
	/** Loaded from a file young enough to use. */
	FRESH,
	/** The file was found but is older than the allowed age. */
	STALE,
	NOT_FOUND,
	SAVING,
	SAVED,
	EXPANDING,
	EXPANDED,
	/**
	 * CANCELLED_* and ERROR_* name the step that was cancelled or failed.
	 */
	CANCELLED_LOADING,
	CANCELLED_EXPANDING,
	ERROR_LOADING,
	ERROR_SAVING,
	ERROR_EXPANDING
}
