/*
 * Builds and sets up the audio activity under Robolectric with native rendering, after creating a
 * ServiceHost for the application, then calls settle on that host. Reads the toolbar, list rows,
 * track title, times, play and pause buttons, and the two saved modes, and prints each one.
 * Finally draws the decor view to a PNG, and tearDown destroys the host after the test.
 */
package com.fenviro.soolking;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app as the Android host would: the audio screen with its real services, then prints
 * what the screen shows and writes a screenshot to target/audio-screen.png. Run by the README's
 * start command, not by the plain test command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
	/**
	 * Kept as a field so tearDown can reach the host made inside the test.
	 */
	private ServiceHost host;

	@Test
	public void start() throws IOException
	{
		host = new ServiceHost(RuntimeEnvironment.getApplication());
		Audio501372 activity = Robolectric.buildActivity(Audio501372.class).setup().get();
		host.settle();

		Toolbar toolbar = (Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
		System.out.println("Title bar:     " + toolbar.getTitle());
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		// Only rows the RecyclerView has attached are children, so this prints the laid-out rows,
		// not every adapter item.
		for(int i = 0; i < list.getChildCount(); i++)
		{
			System.out.println("Row " + (i + 1) + ":         " + text(list.getChildAt(i)));
		}
		System.out.println("Track title:   " + text(activity.findViewById(R.id.track_title)));
		System.out.println("Times:         " + text(activity.findViewById(R.id.time_current)) + " / " + text(activity.findViewById(R.id.time_total)));
		System.out.println("Play button:   " + shown(activity.findViewById(R.id.play)));
		System.out.println("Pause button:  " + shown(activity.findViewById(R.id.pause)));
		// When a key is unset, the default after the key is printed, so a fresh install shows
		// SEQUENTIAL and OFF.
		System.out.println("Shuffle:       " + activity.getSharedPreferences("com.fenviro.soolking.AudioActivity", 0).getString("PLAYLIST_MODE", "SEQUENTIAL"));
		System.out.println("Repeat:        " + activity.getSharedPreferences("com.fenviro.soolking.AudioActivity", 0).getString("REPEAT_MODE", "OFF"));

		View root = activity.getWindow().getDecorView();
		// Size comes from the laid-out decor view, and createBitmap throws if either side is zero.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/audio-screen.png");
		try(FileOutputStream out = new FileOutputStream(file))
		{
			// PNG is lossless, so the quality value 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot:    " + file.getAbsolutePath());
	}

	@After
	public void tearDown()
	{
		host.destroy();
	}

	private static String text(View view)
	{
		if(view instanceof TextView)
		{
			return ((TextView) view).getText().toString();
		}
		// Descends through first children only, so a row whose first child is a TextView yields
		// that text, and an empty group yields "".
		return view instanceof android.view.ViewGroup && ((android.view.ViewGroup) view).getChildCount() > 0 ? text(((android.view.ViewGroup) view).getChildAt(0)) : "";
	}

	private static String shown(View view)
	{
		// INVISIBLE is also reported as "gone".
		return view.getVisibility() == View.VISIBLE ? "visible" : "gone";
	}
}
