package com.fenviro.soolking;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the screen's content through the setContentView() hook and
 * shows the up button when a parent screen can be reached.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The subclass hook runs right after super.onCreate() and before the action bar is read.
		setContentView();

		ActionBar actionBar = getSupportActionBar();
		// getSupportActionBar() is null when the theme has no action bar, and then no up button is
		// set.
		if(actionBar != null)
		{
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	/**
	 * Sets the screen's layout.
	 */
	protected abstract void setContentView();

	/**
	 * Called when ads may be loaded after the screen is shown.
	 */
	public void onDelayedAdLoad()
	{
	}

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	/**
	 * Called with the toolbar's colour and the tint for views drawn on it; -1 when unknown.
	 */
	protected abstract void onToolbarSwatchReady(int swatchColor, int tint);

	protected abstract boolean getHandleCustomWindowColor();

	/**
	 * The class names (without package) of the screens this one belongs to.
	 */
	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isDetailActivity();

	protected void setToolbarTitle(int titleResId)
	{
		setTitle(titleResId);
	}

	/**
	 * Finishes menu creation for a subclass that has inflated its own items.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems)
	{
		// The result is the platform's onCreateOptionsMenu(menu), whose true lets the menu be
		// shown.
		return super.onCreateOptionsMenu(menu);
	}

	public static class NavigationHelper
	{
		/**
		 * Whether the activity's parent list names a screen other than the activity itself.
		 */
		public boolean isReachable(AndromoActivity activity, String navigationStyle)
		{
			String own = activity.getClass().getSimpleName();
			// An empty parent list gives false.
			for(String name : activity.getParentClassNamesArray())
			{
				// Entries equal to the own simple name are skipped, so a screen listed as its own
				// parent does not count.
				if(!own.equals(name))
				{
					return true;
				}
			}
			return false;
		}
	}
}
