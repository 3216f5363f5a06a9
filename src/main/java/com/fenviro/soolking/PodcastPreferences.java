package com.fenviro.soolking;

import android.content.Context;

/**
 * The podcast player settings. There is no setting for the player type, so tracks are streamed.
 */
public class PodcastPreferences
{
	public static PlayerType getPlayerType(Context context)
	{
		// Always STREAM, whatever the context.
		return PlayerType.STREAM;
	}
}
