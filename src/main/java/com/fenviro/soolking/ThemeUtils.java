package com.fenviro.soolking;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and resources from the theme attributes of a context.
 */
public final class ThemeUtils
{
	private ThemeUtils()
	{
	}

	/**
	 * The colour an attribute points to, or 0 when the theme does not set it.
	 */
	public static int resolveColor(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		if(!context.getTheme().resolveAttribute(attr, value, true))
		{
			// 0 is also transparent black, so callers can't tell an unset attribute from a
			// transparent one.
			return 0;
		}
		// A non-zero resourceId means the attribute points at a colour resource, which is loaded.
		// Otherwise data holds the literal colour.
		return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : value.data;
	}

	/**
	 * The resource id an attribute points to, or 0 when the theme does not set it.
	 */
	public static int resolveResourceId(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	public static Context createThemedContext(Context context, int themeResId)
	{
		return new ContextThemeWrapper(context, themeResId);
	}

	/**
	 * Falls back to 0, transparent, when the theme lacks the attribute.
	 */
	public static int getPrimaryTextColor(Context context)
	{
		return getTextColor(context, android.R.attr.textColorPrimary, 0);
	}

	public static int getSecondaryTextColor(Context context, int fallback)
	{
		return getTextColor(context, android.R.attr.textColorSecondary, fallback);
	}

	private static int getTextColor(Context context, int attr, int fallback)
	{
		int resId = resolveResourceId(context, attr);
		if(resId == 0)
		{
			return fallback;
		}
		ColorStateList colors = ContextCompat.getColorStateList(context, resId);
		// A colour state list is reduced to its default-state colour.
		return colors != null ? colors.getDefaultColor() : fallback;
	}
}
