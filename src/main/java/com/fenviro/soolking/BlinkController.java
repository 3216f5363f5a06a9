package com.fenviro.soolking;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action every interval on the main thread while running is set. The owner posts ticker
 * to start it and removes it (clearing running) to stop it.
 */
public class BlinkController
{
	public boolean running;
	public final Handler handler = new Handler(Looper.getMainLooper());
	public long interval = 500L;
	public final Runnable ticker;

	public BlinkController(final Runnable action)
	{
		ticker = new Runnable()
		{
			@Override
			public void run()
			{
				action.run();
				// running is checked after the action, so clearing it stops after this tick.
				// Removing ticker from the handler stops at once.
				if(running)
				{
					// interval is read on each tick, so a change applies to the next delay.
					handler.postDelayed(this, interval);
				}
			}
		};
	}
}
