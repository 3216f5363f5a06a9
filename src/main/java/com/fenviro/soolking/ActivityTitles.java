package com.fenviro.soolking;

import android.content.Context;
import android.content.res.Resources;

/**
 * Titles of the app's screens, by their index in R.array.activity_000_classes.
 */
public final class ActivityTitles
{
	private ActivityTitles()
	{
	}

	/**
	 * The string resource "&lt;ClassName&gt;_activity_title" of the screen at index, or "" when
	 * there is none.
	 */
	public static String get(Context ctx, int index)
	{
		Resources res = ctx.getResources();
		String[] classes = res.getStringArray(R.array.activity_000_classes);
		// An index outside the array gives "" rather than an exception.
		if(index < 0 || index >= classes.length)
		{
			return "";
		}
		int id = res.getIdentifier(classes[index] + "_activity_title", "string", ctx.getPackageName());
		// getIdentifier() returns 0 when no such string resource exists, which also gives "".
		return id != 0 ? res.getString(id) : "";
	}
}
