package com.fenviro.soolking;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The Android host's part under Robolectric, which records service starts and binds but runs no
 * service: one real instance per service class, binders registered for the screen's bind intents,
 * started intents handed to their instances, the device's media player answering for any track,
 * and mounted external storage.
 */
final class ServiceHost
{
	/** How long the device's player says every track lasts */
	static final int TRACK_MS = 185000;

	private final Application app;
	/**
	 * Keyed by class name, so each service class has one controller.
	 */
	private final Map<String, ServiceController<? extends Service>> controllers = new HashMap<>();
	private final List<Intent> bindIntents = new ArrayList<>();
	private int startId;

	ServiceHost(Application app)
	{
		this.app = app;
		// Every source reports TRACK_MS as its length and takes 100 ms to prepare on the shadow
		// clock.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 100));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Binders are registered per intent, so the screen's bind intents must be equal to these.
		bind(new Intent("com.fenviro.soolking.audio.action.START", null, app, AudioService.class));
		bind(new Intent("com.fenviro.soolking.audio.action.PLAY", null, app, AudioService.class));
		bind(new Intent(app, AudioCacheService.class));
	}

	/** The one instance of a service class, created on first use */
	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> cls)
	{
		return (T) controller(cls.getName()).get();
	}

	private ServiceController<? extends Service> controller(String className)
	{
		ServiceController<? extends Service> controller = controllers.get(className);
		if(controller == null)
		{
			try
			{
				// Only created here; starts come through startCommand.
				controller = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create();
			}
			catch(ClassNotFoundException e)
			{
				throw new IllegalArgumentException(className, e);
			}
			controllers.put(className, controller);
		}
		return controller;
	}

	private void bind(Intent intent)
	{
		Service service = controller(intent.getComponent().getClassName()).get();
		// onBind is called once, when the host is built.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
		bindIntents.add(intent);
	}

	/** Hands every started intent to its service; returns whether there was any */
	private boolean deliverStarted()
	{
		boolean any = false;
		Intent intent;
		while((intent = shadowOf(app).getNextStartedService()) != null)
		{
			any = true;
			// Intents matching a bind intent are skipped so a bind is not run as a start; PLAY is
			// still delivered. An intent with no component names no class.
			if(isBindIntent(intent) || intent.getComponent() == null)
			{
				continue;
			}
			// Start ids run 1, 2, 3... across all services.
			controller(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
		}
		return any;
	}

	private boolean isBindIntent(Intent intent)
	{
		for(Intent bindIntent : bindIntents)
		{
			if(bindIntent.filterEquals(intent) && !"com.fenviro.soolking.audio.action.PLAY".equals(intent.getAction()))
			{
				return true;
			}
		}
		return false;
	}

	/** Hands started intents to their services and runs the main looper, without waiting for the services' worker threads */
	void deliver()
	{
		deliverStarted();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the services' queued work, the background loopers and the main looper for 300 ms */
	void settle()
	{
		// The condition never holds, so this always runs the full 300 ms.
		await(() -> false, 300);
	}

	/** Settles until the condition holds; false when it still does not after timeoutMs */
	boolean await(BooleanSupplier condition, long timeoutMs)
	{
		// Wall-clock time: worker threads run in real time, not on the shadow clock.
		long end = System.currentTimeMillis() + timeoutMs;
		while(System.currentTimeMillis() < end)
		{
			deliverStarted();
			// Background loopers are run first, so results they post to the main looper run in the
			// same pass.
			for(Looper looper : ShadowLooper.getAllLoopers())
			{
				if(looper != Looper.getMainLooper())
				{
					shadowOf(looper).idle();
				}
			}
			shadowOf(Looper.getMainLooper()).idle();
			if(condition.getAsBoolean())
			{
				return true;
			}
			// Gives worker threads real time to move on.
			sleep(10);
		}
		return condition.getAsBoolean();
	}

	/** Lets the device's clock run, as the player's prepare and completion follow it */
	void play(Duration duration)
	{
		settle();
		// Moves the main looper's clock so the player's 100 ms prepare, and the end of a track
		// when given TRACK_MS, can fire. The settle before posts the start; the one after runs
		// what follows.
		shadowOf(Looper.getMainLooper()).idleFor(duration);
		settle();
	}

	void destroy()
	{
		for(ServiceController<? extends Service> controller : controllers.values())
		{
			controller.destroy();
		}
		// Cleared so later use makes new instances.
		controllers.clear();
	}

	private static void sleep(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch(InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}
}
