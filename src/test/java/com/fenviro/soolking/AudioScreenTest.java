/*
 * Checks what Audio501372 shows when it first opens, with no track chosen, and the toast its
 * go-to-current-track menu item shows then. Each test builds the screen through its full start-up,
 * lets ServiceHost settle, and tears both down afterwards.
 */
package com.fenviro.soolking;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest
{
	private ServiceHost host;
	private ActivityController<Audio501372> screen;
	private Audio501372 activity;

	@Before
	public void setUp()
	{
		host = new ServiceHost(RuntimeEnvironment.getApplication());
		screen = Robolectric.buildActivity(Audio501372.class).setup();
		activity = screen.get();
		// Settles after the screen is built, so the state it gets from the service is in place
		// before the checks.
		host.settle();
	}

	@After
	public void tearDown()
	{
		// The screen is torn down before the host it was bound through.
		screen.pause().stop().destroy();
		host.destroy();
	}

	@Test
	public void opensWithTitleControlsAndOneRowPerTrack()
	{
		Toolbar toolbar = (Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
		assertEquals("Soolking Songs", toolbar.getTitle().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
		assertEquals("0:00", text(R.id.time_current));
		assertEquals("0:00", text(R.id.time_total));
		assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));

		String[] titles = activity.getResources().getStringArray(R.array.Audio501372_track_titles);
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		// Every title in the resource array must have exactly one laid-out row, in the same order.
		assertEquals(titles.length, list.getChildCount());
		for(int i = 0; i < titles.length; i++)
		{
			assertEquals(titles[i], ((TextView) list.getChildAt(i).findViewById(R.id.audio_item_title)).getText().toString());
		}
	}

	@Test
	public void gotoCurrentTrackShowsItsToast()
	{
		// With nothing playing, the menu item only shows a toast.
		shadowOf(activity).clickMenuItem(R.id.goto_current_track);
		assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	private String text(int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
