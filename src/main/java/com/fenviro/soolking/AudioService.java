package com.fenviro.soolking;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Plays the tracks of a playlist through one MediaPlayer. The screen binds it to read its state and
 * starts it with the play, pause, stop, previous and next actions; every change is reported through
 * local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	public enum State
	{
		Stopped, Preparing, Playing, Paused
	}

	private static final String ACTION = "com.fenviro.soolking.audio.action.";
	private static final String BROADCAST = "com.fenviro.soolking.broadcast.";
	private static final String EXTRA = "com.fenviro.soolking.extra.";

	/** The running service, which playlistLoaded and playlistExpanded update; set and cleared on the main thread. */
	private static AudioService instance;

	/** Where (ms) the next track that is prepared starts; 0 is its beginning. */
	public int resumePosition;

	private Playlist playlist;
	private MediaPlayer player;
	/** The track in the player, null when none. */
	private AudioItem item;
	private State state = State.Stopped;
	private boolean continuePlayback;

	@Override
	public void onCreate()
	{
		super.onCreate();
		instance = this;
	}

	@Override
	public void onDestroy()
	{
		releasePlayer();
		// Cleared, so playlist updates posted later find no service.
		instance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A null intent matches no action and only returns.
		String action = (intent != null) ? intent.getAction() : null;
		if(getPlayAction().equals(action))
		{
			if(playlist != null)
			{
				// Without TRACK_INDEX, the playlist's current track is played.
				int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist.getCurrentIndex());
				// The track already in the player is resumed when paused and left alone otherwise
				if(player != null && AudioItem.isSameTrack(playlist.getItem(index), item))
				{
					// A track still preparing is left alone, and onPrepared starts it.
					if(state == State.Paused)
					{
						player.start();
						setState(State.Playing);
					}
				}
				else
				{
					play(index);
				}
			}
		}
		else if(getPauseAction().equals(action))
		{
			// Ignored unless playing, including while preparing, so that track still starts once
			// prepared.
			if(state == State.Playing)
			{
				player.pause();
				setState(State.Paused);
			}
		}
		else if(getStopAction().equals(action))
		{
			stop();
		}
		else if(getPreviousAction().equals(action))
		{
			// Plays only when the playlist reports that it moved.
			if(playlist != null && playlist.previous())
			{
				play(playlist.getCurrentIndex());
			}
		}
		else if(getNextAction().equals(action))
		{
			if(playlist != null && playlist.next(Playlist.AdvanceMode.MANUAL))
			{
				play(playlist.getCurrentIndex());
			}
		}
		// The service is not recreated if the system kills it, so a new command is needed to play
		// again.
		return START_NOT_STICKY;
	}

	/**
	 * Loads the playlist's track at index into a new player and prepares it; onPrepared starts it.
	 */
	private void play(int index)
	{
		AudioItem track = (playlist != null) ? playlist.getItem(index) : null;
		if(track == null)
		{
			return;
		}

		// The old player is released before a new one is made, so at most one MediaPlayer exists.
		releasePlayer();
		playlist.setCurrentIndex(index);
		// Compared before item is replaced. Replaying the same url sends no TRACK_CHANGED.
		boolean changed = !AudioItem.isSameTrack(track, item);
		item = track;
		if(changed)
		{
			send(event("TRACK_CHANGED"));
			send(event("NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
		}

		player = new MediaPlayer();
		// Listeners are set before the source and the prepare, so no callback is missed.
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try
		{
			if(track.isAsset())
			{
				// With assetFolder "music" and url "a.mp3", this opens "music/a.mp3".
				AssetFileDescriptor fd = getAssets().openFd(playlist.assetFolder + "/" + track.url);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				// The caller may close the descriptor once setDataSource returns.
				fd.close();
			}
			else
			{
				player.setDataSource(track.url);
			}
			// Preparing is reported before the asynchronous prepare, and onPrepared moves it to
			// Playing.
			setState(State.Preparing);
			player.prepareAsync();
		}
		catch(Exception e)
		{
			// Any failure to open or set the source ends in fail(), which also stops the service.
			fail();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		// Used once and reset, so later tracks start at 0.
		if(resumePosition > 0)
		{
			mp.seekTo(resumePosition);
			resumePosition = 0;
		}
		mp.start();
		setState(State.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		// The playlist applies the repeat mode: the same track, the next one, the first again, or none
		if(playlist != null && playlist.next(Playlist.AdvanceMode.AUTOMATIC))
		{
			play(playlist.getCurrentIndex());
		}
		else
		{
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		fail();
		// true marks the error handled, so MediaPlayer does not also call onCompletion.
		return true;
	}

	/**
	 * Stops on a track that cannot be played. Stopped goes out before the error, so the screen
	 * shows the message rather than clearing it.
	 */
	private void fail()
	{
		// Read before stop() clears item; after it, the text would be the no-track one.
		String message = getString(R.string.unable_to_play_track, getNowPlayingText());
		stop();
		send(event("ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
	}

	private void stop()
	{
		releasePlayer();
		item = null;
		setState(State.Stopped);
		// A bound service keeps running until its clients unbind.
		stopSelf();
	}

	private void releasePlayer()
	{
		if(player != null)
		{
			player.release();
			player = null;
		}
	}

	private void setState(State newState)
	{
		state = newState;
		if(playlist != null)
		{
			// Keeps playlist.playerState in step with the service.
			playlist.playerState = newState;
		}
		// PLAYER_TYPE is always 0 from this service.
		send(event("STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name()).putExtra(EXTRA + "PLAYER_TYPE", 0));
	}

	private Intent event(String name)
	{
		Intent intent = new Intent(BROADCAST + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	private void send(Intent intent)
	{
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	public String getPlayAction()
	{
		return ACTION + "PLAY";
	}

	public String getPauseAction()
	{
		return ACTION + "PAUSE";
	}

	public String getStopAction()
	{
		return ACTION + "STOP";
	}

	public String getPreviousAction()
	{
		return ACTION + "PREVIOUS";
	}

	public String getNextAction()
	{
		return ACTION + "NEXT";
	}

	public State getState()
	{
		return state;
	}

	public boolean isPlaying()
	{
		return state == State.Playing;
	}

	public boolean isPaused()
	{
		return state == State.Paused;
	}

	public boolean isStopped()
	{
		return state == State.Stopped;
	}

	public boolean isStreaming()
	{
		return item != null && item.hasWebUrl();
	}

	/** Whether a prepared track is in the player, playing or paused. */
	public boolean isMediaLoaded()
	{
		return state == State.Playing || state == State.Paused;
	}

	public int getDuration()
	{
		// The player is asked only in Playing or Paused, and -1 is given otherwise.
		return isMediaLoaded() ? player.getDuration() : -1;
	}

	public int getCurrentPosition()
	{
		return isMediaLoaded() ? player.getCurrentPosition() : -1;
	}

	public void seekTo(int ms)
	{
		if(isMediaLoaded())
		{
			// A seek before the track is prepared is dropped, and nothing is broadcast.
			player.seekTo(ms);
			send(event("POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", ms));
		}
	}

	public String getNowPlayingText()
	{
		if(item == null)
		{
			return getString(R.string.no_track);
		}
		return (item.title != null && item.title.length() > 0) ? item.title : AudioItem.getFileName(item.url);
	}

	public AudioItem getCurrentItem()
	{
		return item;
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	/** Only stores the playlist; the next play command picks its track from it. */
	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		if(playlist != null)
		{
			// The new playlist takes the service's current state.
			playlist.playerState = state;
		}
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		return (playlist != null && playlist.shuffleMode != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		return (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode)
	{
		if(playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
	}

	/** The screen's continue-playback flag; it is only stored. */
	public void setContinuePlayback(boolean continuePlayback)
	{
		this.continuePlayback = continuePlayback;
	}

	/** Called on the playlist manager's worker thread when it has loaded p. */
	public static void playlistLoaded(Playlist p)
	{
		replacePlaylist(p);
	}

	/** Called on the playlist manager's worker thread when it has expanded p. */
	public static void playlistExpanded(Playlist p)
	{
		replacePlaylist(p);
	}

	/**
	 * On the main thread, gives the running service p in place of its copy of the same playlist,
	 * keeping the current track.
	 */
	private static void replacePlaylist(final Playlist p)
	{
		// Posted to the main thread, where instance and the service's playlist are read and set.
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				AudioService service = instance;
				// Ignored when no service runs, it has no playlist, or p is a different playlist.
				if(p == null || service == null || service.playlist == null || !service.playlist.isSamePlaylist(p))
				{
					return;
				}

				// The track in the player, else the old playlist's current one.
				AudioItem current = (service.item != null) ? service.item : service.playlist.getCurrentItem();
				if(current != null && p.items != null)
				{
					// Matched first by equals over all fields, then by url ignoring case, which
					// finds the track even when its tags changed.
					int index = p.items.indexOf(current);
					// Stops at the first url match.
					for(int i = 0; index == -1 && i < p.items.size(); i++)
					{
						if(current.url != null && current.url.equalsIgnoreCase(p.items.get(i).url))
						{
							index = i;
						}
					}
					// With no match, p keeps its own current index.
					if(index != -1)
					{
						p.setCurrentIndex(index);
					}
				}
				// Only stored; the track in the player keeps playing.
				service.setPlaylist(p);
			}
		});
	}
}
