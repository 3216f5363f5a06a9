/*
 * Shows one audio playlist, plays its tracks through a bound AudioService and tracks each track's
 * download and playback state through a bound AudioCacheService. The playlist is either built at
 * once from resource arrays or loaded and expanded by the Audio501372_PlaylistManager service,
 * which hands the result back through a static holder and reports through local broadcasts to
 * PlaylistManagerReceiver. onStart binds both services and registers three receivers, and onStop
 * saves the playlist, cancels the cache sync, unbinds and unregisters, so the service fields are
 * only live between those two calls. The playlist field is replaced by manager results and by the
 * service's own copy on connect. Shuffle and repeat modes are kept in shared preferences and
 * pushed to both this activity's playlist and the service's copy.
 */
package com.fenviro.soolking;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Listens for the player buttons and for the adapter's row clicks and row context menus; the
 * adapter gets this activity as its listener in refreshList.
 */
public class Audio501372 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener
{
	private static boolean enabled = true;
	/**
	 * Static, so every instance shares it; only isParentReachable uses it.
	 */
	private static AndromoActivity.NavigationHelper activityHelper = new AndromoActivity.NavigationHelper();

	/**
	 * Set from the toolbar swatch and painted behind the music controls.
	 */
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitleText, kept even when the title view is missing so it can be
	 * saved in the instance state; several branches compare it with the no_track string to decide
	 * whether to overwrite it.
	 */
	private String statusText;

	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * True only between onServiceConnected and onServiceDisconnected or onStop; onStart binds
	 * again only while it is false.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * At most one sync runs at a time: startCacheSync starts a task only while this is null, and
	 * onStop cancels the task and clears it.
	 */
	private CacheSyncTask cacheSyncTask;

	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog, saved from the live view in onSaveInstanceState and
	 * reapplied when the dialog is prepared.
	 */
	int trackInfoScrollY;
	/**
	 * Content of the track info dialog (id 2), filled by setTrackInfo or by the metadata lookup
	 * listener and carried across recreation in the instance state.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * Track whose info lookup is in progress; a non-null value restored in onCreate counts as a
	 * restored state, which changes the playlist load age.
	 */
	AudioItem pendingTrack;
	/**
	 * Running info lookup; onDestroy and the progress dialog's cancel listener cancel it.
	 */
	TrackLookupTask currentTask;
	/**
	 * Compared with a stream URL by hasChangedHtml to decide whether a Shoutcast lookup runs;
	 * carried across recreation under the "LastBad7Html" key.
	 */
	volatile String lastBad7Html;

	/**
	 * When true the playlist comes from the manager service rather than the resource arrays,
	 * onStop saves it and onRestart reloads or expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * When true and no explicit track is requested, the next service connection or refreshList
	 * plays track 0.
	 */
	private boolean autoPlayPending;
	private boolean retainingConfig;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * refreshProgressPending records a progress request made before the menu exists;
	 * needRefreshAction decides whether the menu keeps its refresh item.
	 */
	private boolean refreshProgressPending, needRefreshAction;
	/**
	 * True while the track info dialog is open; cleared by its OK button or by cancelling it.
	 */
	boolean showingTrackInfo;

	private Playlist playlist;
	private AudioCacheApi shoutcastRequest;

	private SeekBar seekBar;
	private TextView currentTimeView, totalTimeView, trackTitleView;
	private ImageButton playButton, pauseButton;

	/**
	 * Index of this class in the activity_000_classes array, or -1 when absent; used to look up
	 * the activity title for share text.
	 */
	int activityIndex = -1;
	/**
	 * Sound kind (1 ringtone, 2 notification, 3 alarm) and list position held while a permission
	 * prompt is open; -1 in both means nothing is pending.
	 */
	private int pendingRequestCode = -1, pendingPosition = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A single Toast reused by showToast, so a new message replaces the text of the one already
	 * showing instead of queuing another.
	 */
	private Toast toast = null;
	/**
	 * Starting colors until applyThemeColors, called at the end of onCreate, replaces them from
	 * the toolbar theme.
	 */
	private int accentColor = 0xdfffffff, tintColor = 0xdfffffff;
	/**
	 * bindRequested is set when bindService is called and serviceBound when the connection
	 * arrives; onStop unbinds when either is set, so a bind still in flight is released too.
	 */
	private boolean serviceBound = false, bindRequested = false;
	private boolean cacheBindRequested = false;
	/**
	 * Switches for the context menu entries and the options menu share item; they decide which
	 * menu items are added and which selections are acted on.
	 */
	private boolean ringtoneEnabled = true, notificationSoundEnabled = true, alarmSoundEnabled = true, shareEnabled = true, shareMenuEnabled = true;

	/**
	 * Visibility the blink ticker applies on its next run.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created on the thread that builds the activity, so runnables posted to it run on the UI
	 * thread; the lookup callbacks use it to touch dialogs.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the "AutoPlayTrack" intent extra, -1 for none; consumed by the first
	 * service connection or refreshList that can act on it.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Wires the bound AudioService into the screen: draws its state, shares one playlist object
	 * with it where possible and performs any pending auto-play.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The service comes out of a reference held by the binder; the lines below check
			// audioService for null before using it.
			audioService = (AudioService) ((ServiceBinder) binder).service.get();
			serviceBound = true;

			// Must run after audioService is set, since it reads position, duration and
			// now-playing text from it.
			updatePlaybackUi();

			if (audioService != null && isServiceActive() && audioService.getState() == AudioService.State.Paused)
			{
				// Blink the current time while paused
				startBlinking();
			}

			// When the service already holds this same playlist its copy is adopted, so the
			// current index the service advanced to shows in the list; otherwise the service
			// receives this activity's playlist.
			if (playlist != null && audioService != null)
			{
				Playlist svcList = audioService.getPlaylist();
				if (svcList != null && svcList.size() != 0)
				{
					// Use the service's copy of the same playlist to keep its current position
					if (playlist.isSamePlaylist(svcList))
					{
						playlist = svcList;
						// resumePosition is reset and continued playback turned off at every point
						// where this activity hands the service a playlist or a new track.
						audioService.resumePosition = 0;
						audioService.setContinuePlayback(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(svcList);
						}
					}
				}
				else
				{
					// There is no playlist on the service side yet, so set one.
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setContinuePlayback(false);
				}

				// Auto-play (if indicated)
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Runs last so the indicators reflect the modes after any playlist swap above.
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its value until onStop or onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Points the cache service at the shared cache file, merges this activity's own cache file
	 * into it and starts the cache sync.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
			cacheServiceBound = true;

			// Switch the service to this activity's cache file
			AudioCacheService cacheSvc = audioCacheService;
			// With an index loaded and a different file open, an empty file name switches with
			// true, while a named file is first registered and saved so its entries are not lost
			// and then switched with false; without an index the switch uses false.
			if (cacheSvc.cacheIndex != null)
			{
				// Only set if different
				if(!"audio_cache.dat".equals(cacheSvc.currentFile))
				{
					if(cacheSvc.currentFile == null || cacheSvc.currentFile.length() <= 0)
					{
						cacheSvc.setCurrentFile("audio_cache.dat", true);
					}
					else
					{
						// Save the current cache before switching to the new one
						AudioCacheService.registerCache(cacheSvc.currentFile, cacheSvc.cacheIndex);
						cacheSvc.save(cacheSvc.currentFile);
						cacheSvc.setCurrentFile("audio_cache.dat", false);
					}
				}
			}
			else
			{
				cacheSvc.setCurrentFile("audio_cache.dat", false);
			}

			// Merge the activity's own cache file into the current one and delete it
			// The per-activity cache is merged only when it hasn't been marked as not found and
			// isn't already the current file; merging a file into itself would delete the file
			// being used.
			if(!AudioCacheService.isMarkedNotFound(cacheSvc, "Audio501372_cache.dat")
					&& !"Audio501372_cache.dat".equals(cacheSvc.currentFile))
			{
				// AudioCacheLoader receives the activity's file name and the merge-and-delete
				// flag, and is started through the cache service's context.
				Intent loadIntent = new Intent(cacheSvc, AudioCacheLoader.class);
				loadIntent.putExtra("com.fenviro.soolking.extra.FILENAME", "Audio501372_cache.dat");
				loadIntent.putExtra("com.fenviro.soolking.extra.MERGE_AND_DELETE", true);
				cacheSvc.startService(loadIntent);
			}

			// Starts the sync only if the playlist is already there; refreshList makes the same
			// call, so whichever of the two arrives second starts it.
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			shoutcastRequest = null;
		}
	};

	/**
	 * Builds the share text for a track: title, then album, artist and year in parentheses joined
	 * by ", " with missing parts skipped, then the web URL after a space. For title "Song", album
	 * "Live", artist "Band" and no year the text inside listening_to is "Song (Live, Band)". A
	 * track without a title falls back to its URL even when hasWebUrl is false, and a null track
	 * gives an empty title.
	 */
	private String getListeningToText(AudioItem track)
	{
		String title = "";
		if(track != null)
		{
			boolean hasAlbum = false;
			boolean hasArtist = false;
			boolean hasYear = false;

			String trackTitle = track.title;
			if(trackTitle != null && trackTitle.length() > 0)
			{
				String album = track.album;
				String artist = track.artist;
				String year = track.year;

				if(album != null && album.length() > 0)
				{
					hasAlbum = true;
				}

				if(artist != null && artist.length() > 0)
				{
					hasArtist = true;
				}

				if(year != null && year.length() > 0)
				{
					hasYear = true;
				}

				if(hasAlbum || hasArtist || hasYear)
				{
					trackTitle += " (";

					// Break out segments because they can be missing
					if (hasAlbum)
					{
						trackTitle += album;

						if (hasArtist)
						{
							trackTitle += ", " + artist;
						}

						if (hasYear)
						{
							trackTitle += ", " + year;
						}
					}
					else if (hasArtist)
					{
						trackTitle += artist;

						if (hasYear)
						{
							trackTitle += ", " + year;
						}
					}
					else if (hasYear)
					{
						trackTitle += year;
					}

					trackTitle += ")";
				}

				if (track.hasWebUrl())
				{
					if (trackTitle.length() > 0)
					{
						trackTitle += " ";
					}

					trackTitle += track.url;
				}

				title = trackTitle;
			}
			else
			{
				// Fall back to the track's URL
				String trackUrl = track.url;
				if(trackUrl != null && trackUrl.length() > 0)
				{
					title = track.url;
				}
			}
		}

		// The title, empty or not, always goes through the listening_to format string.
		return getString(R.string.listening_to, title);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Moves the seek bar and the elapsed time once per second; it reposts itself only while the
	 * service reports isPlaying, so it stops on its own when playback stops and updatePlaybackUi
	 * starts it again.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getCurrentPosition();
					// A position of -1 means the service has none to report, and the elapsed time
					// shows "0:00".
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if(audioService.isPlaying())
					{
						// Monitor progress of current media
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Each tick flips the current time's visibility, so two ticks make one blink;
	 * stopBlinking restores it to visible.
	 */
	private BlinkController blinkController = new BlinkController(new Runnable()
	{
		@Override
		public final void run()
		{
			// blinkVisible starts false, so the first tick hides the time and the second shows it
			// again.
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Loads the content ad into the same layout that onCreate loads it into.
	 */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	/**
	 * Builds the controls, finds this class's index in the activity list, restores saved state and
	 * then gets a playlist: loaded by the manager service, built from resources, or left to arrive
	 * by broadcast when the manager is already busy.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio501372_activity_title);

		ViewStub viewStub = findViewById(R.id.music_controls);
		if(viewStub != null)
		{
			// With NO_ID the inflated view keeps the id from its own layout instead of taking the
			// stub's id.
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			View inflated = viewStub.inflate();
			if(inflated == null)
			{
				viewStub.setVisibility(View.GONE);
			}
		}

		// Play and pause are kept in fields because updatePlayPauseButtons toggles their
		// visibility; the other buttons only need the click listener.
		if(playButton == null)
		{
			playButton = findViewById(R.id.play);
		}
		if(playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if(pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}
		if(pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = findViewById(R.id.prev);
		if(prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = findViewById(R.id.next);
		if(nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleView = findViewById(R.id.indicator_shuffle);
		if(shuffleView != null)
		{
			shuffleView.setOnClickListener(this);
		}

		ImageButton repeatView = findViewById(R.id.indicator_repeat);
		if(repeatView != null)
		{
			repeatView.setOnClickListener(this);
		}

		// Set up the list view
		recyclerView = findViewById(R.id.recycler);

		// Changes in content do not change child layout size
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Matches the full class name against each array entry prefixed with the package, so an
		// entry "Audio501372" matches "com.fenviro.soolking.Audio501372"; with no match the index
		// stays -1.
		if(activityIndex == -1)
		{
			String[] classList = getResources().getStringArray(R.array.activity_000_classes);
			String thisClass = getClass().getName();
			String packageName = getPackageName() + ".";

			// Find index of our class name in the list
			int index = -1;
			for(int i = 0, len = classList.length; i < len; i++)
			{
				String className = packageName + classList[i];

				if(thisClass.equals(className))
				{
					index = i;
					break;
				}
			}

			activityIndex = index;
		}

		// Restore states as needed
		boolean restored = false;
		// restored becomes true when the track info dialog was open or a lookup was pending; it
		// later drops the playlist load age to zero.
		if(savedInstanceState != null)
		{
			restored = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restored;

			lastBad7Html = savedInstanceState.getString("LastBad7Html");

			pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");

			if(pendingTrack != null)
			{
				restored = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// Works here because the controls were inflated above, so the title view can be found.
			if (statusText != null)
			{
				setTrackTitleText(statusText);
			}

			refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent startIntent = getIntent();
		if(startIntent != null)
		{
			// Read on every creation, including recreation after rotation, since the launch intent
			// is kept.
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// While the manager is loading or expanding, its result arrives through
		// PlaylistManagerReceiver, registered in onStart, so no new request is sent here.
		boolean loadingOrExpanding = Audio501372_PlaylistManager.isLoadingOrExpanding(this);
		if(loadingOrExpanding == false)
		{
			playlistExpandable = Playlist.isExpandable(this);
			if(playlistExpandable)
			{
				needRefreshAction = true;
				// A restored or track-info state passes 0 instead of the 24-hour limit.
				long maxAgeMilliseconds = (showingTrackInfo || restored) ? 0L : DateUtils.DAY_IN_MILLIS;
				loadPlaylist(maxAgeMilliseconds);
			}
			else
			{
				// Build the playlist from the resource arrays
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.path = "Audio501372/playlist_939615_816712_501372";
				builder.source = Playlist.Builder.Source.RESOURCES;
				Resources res = getResources();
				String[] fileArray = res.getStringArray(R.array.Audio501372_track_files);
				String[] titleArray = res.getStringArray(R.array.Audio501372_track_titles);
				String[] descArray = res.getStringArray(R.array.Audio501372_track_descriptions);
				String[] typeArray = res.getStringArray(R.array.Audio501372_track_types);
				// The four resource arrays describe the tracks; the same array ids go to the
				// manager in expandPlaylist.
				builder.setTracks(fileArray, titleArray, descArray, typeArray);
				builder.kind = Playlist.Kind.AUTOMATIC;
				// Modes come from preferences so the new playlist starts with the user's last
				// choice.
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();

				playlist = builder.build();
				// Installs the adapter and starts the cache sync for the resource-built playlist.
				refreshList();
			}
		}
		else
		{
			// On a fresh creation the flags are recomputed; after recreation the restored values
			// are kept.
			if(savedInstanceState == null)
			{
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
			}
			// Expansion still running from an earlier instance: the refresh progress starts again,
			// or is queued until the menu exists.
			if(Audio501372_PlaylistManager.isExpanding(this))
			{
				startRefreshProgress();
			}
		}

		// Let the hardware volume controls adjust the music volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 tells applyThemeColors to derive the colors from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Builds the options menu: the share item is forced into the toolbar or removed, and the
	 * refresh item is kept only for an expandable playlist.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if(shareMenuEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				// Make sure sharing is visible
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if(needRefreshAction)
		{
			// Kept so startRefreshProgress and stopRefreshProgress can reach the item; a progress
			// request queued before the menu existed is carried out now.
			refreshItem = menu.findItem(R.id.refresh);

			if(refreshProgressPending)
			{
				startRefreshProgress();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Calls the base class's three-argument overload with false.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entry that matches the stored mode each time the menu opens; any shuffle
	 * mode other than SEQUENTIAL checks "on", and a repeat mode of ONE_TRACK checks
	 * repeat_mode_single.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Shuffle submenu
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			// Set the correct option as checked
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null)
			{
				Playlist.ShuffleMode mode = getShuffleMode();
				int menuItemId = (mode == Playlist.ShuffleMode.SEQUENTIAL)
					? R.id.shuffle_mode_off
					: R.id.shuffle_mode_on;
				MenuItem selectedItem = shuffleMenu.findItem(menuItemId);
				if (selectedItem != null)
				{
					selectedItem.setChecked(true);
				}
			}
		}

		// Repeat submenu
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			// Set the correct option as checked
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null)
			{
				Playlist.RepeatMode mode = getRepeatMode();
				int menuItemId = R.id.repeat_mode_off;
				switch(mode)
				{
					case ONE_TRACK:
						menuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuItemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}

				MenuItem selectedItem = repeatMenu.findItem(menuItemId);
				if (selectedItem != null)
				{
					selectedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles the toolbar actions; anything not handled here goes to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;
		switch(item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// The list scroll and player state are saved before the playlist is rebuilt by the
				// manager.
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			// Repeat changes act only with a playlist; without one the item falls through to the
			// base class.
			case R.id.repeat_mode_all:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.share:
			{
				// The share text comes from the service's now-playing text plus the current item's
				// web URL when media is loaded, else from the playlist's current track, and
				// finally from the activity title when both are empty.
				String msgStr = "";
				if(audioService != null && audioService.isMediaLoaded())
				{
					String nowPlaying = audioService.getNowPlayingText();
					// The no_track placeholder is never shared as a title.
					if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
					{
						msgStr = getString(R.string.listening_to, nowPlaying);
					}

					AudioItem current = audioService.getCurrentItem();
					if(current != null && current.hasWebUrl())
					{
						if(msgStr.length() > 0)
						{
							msgStr = msgStr + " ";
						}
						msgStr = msgStr + current.url;
					}
				}
				else if(playlist != null && playlist.getCurrentIndex() != -1)
				{
					msgStr = getListeningToText(playlist.getCurrentItem());
				}

				if(msgStr.length() == 0)
				{
					msgStr = getString(R.string.listening_to, ActivityTitles.get(this, activityIndex));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, msgStr);
				startActivity(shareIntent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if(audioService != null)
				{
					// The stop request is delivered as an intent to the service's own class
					// through startService.
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}

		if(!handled)
		{
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Returns whether the service is connected and playing the playlist this activity is using.
	 */
	private boolean isServiceActive()
	{
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Before Android M writing system settings needs no runtime grant, so the check passes.
	 */
	private boolean canWriteSettings()
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing telephony manager counts as having a phone; only PHONE_TYPE_NONE rules out
	 * ringtones.
	 */
	private boolean hasPhone()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Redraws the seek bar, times, title and play or pause button from the service; with no active
	 * service it resets them to the idle state and redraws the list.
	 */
	private void updatePlaybackUi()
	{
		// Looked up on every call because onStop drops the seek bar reference.
		seekBar = findViewById(R.id.seekbar);

		if(seekBar != null)
		{
			if (audioService != null && isServiceActive())
			{
				seekBar.setEnabled(true);

				if (audioService.isMediaLoaded())
				{
					seekBar.setMax(audioService.getDuration());

					// The title is replaced only when the view isn't cached, no status exists, or
					// the status is the no_track placeholder; playTrack clears trackTitleView to
					// force this refresh.
					if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitleText(audioService.getNowPlayingText());
					}

					// Display track position
					String time;
					int position = audioService.getCurrentPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						time = TimeFormatter.format(position);
					}
					else
					{
						seekBar.setProgress(0);
						time = "0:00";
					}
					setCurrentTimeText(time);

					// Set the total track time
					int duration = audioService.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

					if (audioService.isPlaying())
					{
						// Restarts the once-per-second updater that stops itself when playback
						// ends.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// Replaced on every call; only user drags act, and they seek only while the
				// service plays this playlist.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if(fromUser && audioService != null)
						{
							if(isServiceActive())
							{
								audioService.seekTo(progress);
							}

							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);

				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");

				setTrackTitleText(getString(R.string.no_track));

				stopBlinking();

				// Redraws rows so no row keeps a playing marker.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Binds both services and registers the three local receivers; the flags and null checks keep
	 * repeated calls from binding or registering twice.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Setup music service connection
		if( !serviceBound && !bindRequested )
		{
			bindRequested = true;
			// The bind intent carries the START action and player type 0.
			Intent playbackIntent = new Intent("com.fenviro.soolking.audio.action.START", null, this, AudioService.class);
			playbackIntent.putExtra("com.fenviro.soolking.extra.PLAYER_TYPE", 0);
			bindService( playbackIntent, playbackConnection, Context.BIND_AUTO_CREATE );
		}

		// Binding the cache service leads to cacheConnection, which selects the cache file and
		// starts the sync.
		if(!cacheServiceBound)
		{
			cacheBindRequested = true;
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if(audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.fenviro.soolking.broadcast.STATE_CHANGED");
			filter.addAction("com.fenviro.soolking.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.fenviro.soolking.broadcast.POSITION_CHANGED");
			filter.addAction("com.fenviro.soolking.broadcast.TRACK_CHANGED");
			filter.addAction("com.fenviro.soolking.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if(setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.fenviro.soolking.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.fenviro.soolking.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		if(playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.fenviro.soolking.Audio501372.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.fenviro.soolking.Audio501372.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.fenviro.soolking.Audio501372.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.fenviro.soolking.Audio501372.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.fenviro.soolking.Audio501372.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		// Until the service connects this shows the idle state; onServiceConnected redraws it.
		updatePlaybackUi();
	}

	/**
	 * Releases everything onStart acquired, in the reverse direction, so the next onStart starts
	 * clean.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// Skipped while the manager is already saving or expanding, which would write the file
		// anyway.
		if(playlistExpandable && !Audio501372_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if(cacheSyncTask != null)
		{
			// Cancelling sets isCancelled, which ends the sync loops early and suppresses the
			// redraw in onPostExecute.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding clears both flags so onStart binds again next time, and drops the service,
		// which the system may stop while this screen is away.
		if( serviceBound || bindRequested )
		{
			unbindService( playbackConnection );
			serviceBound = false;
			bindRequested = false;
			audioService = null;
		}

		if(cacheServiceBound || cacheBindRequested)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheBindRequested = false;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Don't hold on to views while stopped
		trackTitleView = null;
		seekBar = null;

		// Collapses the refresh item and drops any queued request, so a later menu build won't
		// start it.
		stopRefreshProgress();
		// The blink ticker holds this screen; onServiceConnected starts it again on return
		stopBlinking();
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onDestroy()
	{
		// Cancelling the lookup keeps its callback from opening a dialog on a destroyed activity.
		if(currentTask != null)
		{
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingTrack = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * On return to an expandable playlist, the manager's last status decides: EXPANDED rebuilds
	 * the playlist, SAVED reloads the saved file if younger than a day.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if(playlistExpandable)
		{
			AdHelper.reset();

			PlaylistStatus status = Audio501372_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if(status == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 50 is the request code used by requestWriteSettingsPermission; once settings are
		// writable the stored request continues, otherwise it is dropped.
		if(requestCode == 50)
		{
			if(canWriteSettings())
			{
				if(pendingRequestCode != -1 && pendingPosition != -1)
				{
					checkPermissionThenSet(pendingRequestCode, pendingPosition);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Saves scroll position and player state on every pause; refreshList scrolls back to the
		// saved row.
		savePlaybackState();

		retainingConfig = false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the instance is being kept across a configuration change; onPause clears the
		// mark.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Writes the state onCreate reads back under the same keys.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		if(pendingTrack != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
		}

		savedInstanceState.putString("LastBad7Html", lastBad7Html);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// Grab the current scroll position from the track info dialog, if it's available
		if(showingTrackInfo && trackInfoView != null)
		{
			View view = trackInfoView.findViewById(R.id.scrollview);
			if(view != null)
			{
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * A swatch of -1 leaves the control background alone; the tint is passed on, where -1 again
	 * means theme colors.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int tint)
	{
		if(swatchColor != -1)
		{
			toolbarColor = swatchColor;
			LinearLayout controls = findViewById(R.id.music_controls);
			if(controls != null)
			{
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(tint);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Dispatches the player controls: play, pause and stop go to the service as intents, prev and
	 * next go through the service when it plays this playlist or move the local index otherwise,
	 * and the indicators cycle modes.
	 */
	@Override
	public void onClick(View v)
	{
		if(v != null)
		{
			int id = v.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// Play the playlist, starting with the current item or the first one
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					Intent playerIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playerIntent.putExtra("com.fenviro.soolking.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
					playerIntent.putExtra("com.fenviro.soolking.extra.PLAYER_TYPE", 0);
					startService(playerIntent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else
			{
				if(id == R.id.prev)
				{
					if(isServiceActive())
					{
						Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(prevIntent);
					}
					else if(playlist != null)
					{
						// Moving the local index only changes which row is current; nothing plays
						// until play is pressed.
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				else if(id == R.id.next)
				{
					if(isServiceActive())
					{
						Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(nextIntent);
					}
					else if(playlist != null)
					{
						playlist.next(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				else if(id == R.id.indicator_shuffle)
				{
					Playlist.ShuffleMode shuffleMode = getShuffleMode();
					// Toggles between SEQUENTIAL and SHUFFLE, toasting the new state.
					if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					{
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					}
					else
					{
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
				}
				else if(id == R.id.indicator_repeat)
				{
					Playlist.RepeatMode repeatMode = getRepeatMode();
					// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each step.
					switch(repeatMode)
					{
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
						default:
							break;
					}
				}
			}
		}
	}

	@Override
	public final void onTrackClick(int position)
	{
		// Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
		if(position < 0)
		{
			return;
		}
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's group id names the action and its item id carries the row position, which
	 * onContextItemSelected decodes; long-pressing row 4 with ringtones enabled adds an entry with
	 * group 1 and id 4.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		if(playlist != null && playlist.isValidIndex(position))
		{
			AudioItem track = playlist.getItem(position);
			if(track != null)
			{
				menu.setHeaderTitle(track.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry is offered only on devices with a phone.
			if(ringtoneEnabled && hasPhone())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if(notificationSoundEnabled)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if(alarmSoundEnabled)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if(shareEnabled)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Decodes group id as the action and item id as the playlist position; an id of -1 and unknown
	 * groups go to the base class, and handled groups that don't act still return true at the end.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();
		if (position == -1)
		{
			return super.onContextItemSelected(item);
		}

		int type = item.getGroupId();
		// Group 6 shows the progress dialog (id 3), and onPrepareDialog starts the lookup for
		// pendingTrack.
		if (type == 6)
		{
			// Track info
			if(playlist != null)
			{
				AudioItem track = playlist.getItem(position);
				if(track != null)
				{
					track.type.isLiveStream();
					pendingTrack = track;
					showDialog(3);
				}
			}
			return true;
		}

		switch (type)
		{
			// Groups 1 to 3 need the write-settings grant first, then storage permission through
			// checkPermissionThenSet.
			case 1:
				if(ringtoneEnabled)
				{
					if(canWriteSettings())
					{
						checkPermissionThenSet(1, position);
					}
					else
					{
						requestWriteSettingsPermission(1, position);
					}
					return true;
				}
				break;
			case 2:
				if(notificationSoundEnabled)
				{
					if(canWriteSettings())
					{
						checkPermissionThenSet(2, position);
					}
					else
					{
						requestWriteSettingsPermission(2, position);
					}
					return true;
				}
				break;
			case 3:
				if(alarmSoundEnabled)
				{
					if(canWriteSettings())
					{
						checkPermissionThenSet(3, position);
					}
					else
					{
						requestWriteSettingsPermission(3, position);
					}
					return true;
				}
				break;
			case 4:
				if(shareEnabled)
				{
					Intent shareIntent = null;
					if(playlist != null)
					{
						AudioItem track = playlist.getItem(position);
						if(track != null)
						{
							String msgStr = getListeningToText(track);
							if(msgStr.length() == 0)
							{
								msgStr = getString(R.string.listening_to, ActivityTitles.get(this, activityIndex));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, msgStr);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if(shareIntent != null)
					{
						startActivity(shareIntent);
						return true;
					}
				}
				break;
			// Downloads the track and, when finished, plays it: the play request travels as a
			// PendingIntent that the cache service fires.
			case 11:
				// Download the track and play it when finished
				if(playlist != null)
				{
					AudioItem track = playlist.getItem(position);
					if(track != null && track.isDownloadable() && !track.type.isLiveStream())
					{
						// The two PendingIntents get separate request codes from
						// RequestCodes.next, so Android treats them as distinct and neither
						// replaces the other.
						int playRequest = RequestCodes.next();
						Playlist listCopy = playlist;
						String trackTitle = track.title;

						Intent playbackIntent = new Intent("com.fenviro.soolking.audio.action.PLAY", null, this, AudioService.class);
						playbackIntent.putExtra("com.fenviro.soolking.extra.TRACK_INDEX", position);
						playbackIntent.putExtra("com.fenviro.soolking.extra.PLAYER_TYPE", 0);
						if(listCopy != null)
						{
							playbackIntent.putExtra("com.fenviro.soolking.extra.PLAYLIST_ID", listCopy.id);
						}
						playbackIntent.putExtra("com.fenviro.soolking.extra.PLAYLIST_MANAGER_PREFIX", Audio501372_PlaylistManager.getActionPrefix());
						if(trackTitle != null && !trackTitle.isEmpty())
						{
							playbackIntent.putExtra("com.fenviro.soolking.extra.TITLE", trackTitle);
						}

						// The service reloads the playlist through this intent
						Intent loadIntent = Audio501372_PlaylistManager.createLoadIntent(this, "Audio501372_playlist.json");
						// Lets the service reload this playlist from its saved file through the
						// manager when it needs to.
						playbackIntent.putExtra("com.fenviro.soolking.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

						PendingIntent playbackPendingIntent = PendingIntent.getService(this, playRequest, playbackIntent, 0);
						if(playbackPendingIntent != null)
						{
							// A bound cache service is called directly; otherwise the download is
							// requested through a DOWNLOAD intent to its class.
							if(audioCacheService != null)
							{
								audioCacheService.download(track.url, false, true, playbackPendingIntent);
							}
							else
							{
								Intent cacheIntent = new Intent("com.fenviro.soolking.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.fenviro.soolking.extra.FROM_URI", track.url);
								cacheIntent.putExtra("com.fenviro.soolking.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.fenviro.soolking.extra.AUTOPLAY_INTENT", playbackPendingIntent);
								startService(cacheIntent);
							}

							getAnalyticsEventName();
							getActivityTitleForAnalytics();
							return true;
						}

						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				break;
			case 12:
				// Download the track
				if(playlist != null)
				{
					AudioItem track = playlist.getItem(position);
					if(track != null && track.isDownloadable() && !track.type.isLiveStream())
					{
						if(audioCacheService != null)
						{
							audioCacheService.queueDownload(track.url);
							return true;
						}

						Intent cacheIntent = new Intent("com.fenviro.soolking.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.fenviro.soolking.extra.FROM_URI", track.url);
						cacheIntent.putExtra("com.fenviro.soolking.extra.AUTOPLAY", false);
						startService(cacheIntent);
						return true;
					}
				}
				break;
			// Cancels only entries QUEUED or DOWNLOADING in the cache index, by sending the URL, a
			// timestamp and the current cache file name to FileDownloader.
			case 13:
				// Cancel a queued or running download
				if(playlist != null && audioCacheService != null)
				{
					AudioItem track = playlist.getItem(position);
					if(track != null)
					{
						AudioCacheService cacheService = audioCacheService;
						String url = track.url;
						if(cacheService.cacheIndex != null && url != null && url.length() > 0)
						{
							CacheItem.Status status = cacheService.cacheIndex.getStatus(url);
							if(status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING)
							{
								Intent cancelIntent = new Intent("com.fenviro.soolking.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class);
								cancelIntent.putExtra("com.fenviro.soolking.extra.FROM_URI", url);
								cancelIntent.putExtra("com.fenviro.soolking.extra.TIMESTAMP", System.currentTimeMillis());
								cancelIntent.putExtra("com.fenviro.soolking.extra.AUDIO_CACHE_FILENAME", cacheService.currentFile);
								cacheService.startService(cancelIntent);
								return true;
							}
						}
					}
				}
				break;
			case 14:
			case 15:
				playTrack(position);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;
			case 16:
				// Pause and stop (groups 16 and 17) act only on the row the service is playing
				// from this playlist.
				if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position))
				{
					audioService.resumePosition = 0;
					audioService.setContinuePlayback(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
					return true;
				}
				break;
			case 17:
				if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position))
				{
					audioService.resumePosition = 0;
					audioService.setContinuePlayback(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
					return true;
				}
				break;
			// Resets the stored playback position to zero; on the current track the service also
			// seeks to the start.
			case 18:
				// Rewind the track to the beginning
				if(audioService != null && playlist != null)
				{
					boolean reset = false;
					if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position))
					{
						audioService.resumePosition = 0;
						audioService.setContinuePlayback(false);
						audioService.seekTo(0);
						if(audioCacheService != null)
						{
							audioCacheService.setPlaybackPosition(playlist.getTrackUri(position), 0);
						}
						reset = true;
					}
					else if(audioCacheService != null)
					{
						audioCacheService.setPlaybackPosition(playlist.getTrackUri(position), 0);
						reset = true;
					}

					// When the adapter is missing the case falls through to the final return true.
					if(reset)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null)
						{
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			case 19:
				// Delete the downloaded file
				if(playlist != null)
				{
					AudioItem track = playlist.getItem(position);
					if(track != null)
					{
						if(audioCacheService != null)
						{
							audioCacheService.deleteItem(track.url);
							return true;
						}

						Intent cacheIntent = new Intent("com.fenviro.soolking.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.fenviro.soolking.extra.FROM_URI", track.url);
						startService(cacheIntent);
						return true;
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Fills the dialog fields for a stream. With info, the stream title follows the track title
	 * after a blank line, so "Radio" and "Song" become "Radio", two line separators, "Song"; the
	 * Shoutcast text has five lines: status, current and unique listeners, peak, max and bitrate.
	 * Without info only the title and description are set.
	 */
	private void setTrackInfo(AudioItem track, ShoutcastInfo info)
	{
		String shoutcastStr;
		// info is compared by identity with ShoutcastInfo.empty(), so only that exact object
		// counts as no info.
		if(info != null && info != ShoutcastInfo.empty())
		{
			String terminator = System.getProperty("line.separator");

			trackInfoTitle = info.getStreamTitle().length() > 0
				? track.title + terminator + terminator + info.getStreamTitle()
				: track.title;

			shoutcastStr = new StringBuilder()
				.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(terminator)
				.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(terminator)
				.append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(terminator)
				.append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(terminator)
				.append(getString(R.string.metadata_bitrate, info.bitrate))
				.toString();
		}
		else
		{
			trackInfoTitle = track.title;
			shoutcastStr = "";
		}
		trackInfoShoutcast = shoutcastStr;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = track.description;
	}

	/**
	 * Shows the result of a lookup; the dialog work is posted to the handler so it runs on the UI
	 * thread after the lookup callback returns.
	 */
	private void showTrackInfo(final AudioItem track, final ShoutcastInfo info)
	{
		currentTask = null;
		pendingTrack = null;

		if(handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// The progress dialog is removed before the info dialog opens, so the two
					// never show together.
					removeDialog(3);
					setTrackInfo(track, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasChangedHtml(track.url);
				}
			});
		}
	}

	/**
	 * Makes a row current and, when the service is connected, gives it this playlist and starts
	 * playback of that index.
	 */
	private void playTrack(int position)
	{
		if(playlist != null)
		{
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem track = null;
		if (adapter != null && adapter.playlist != null)
		{
			// The track is read from the adapter's playlist, which may be the service's copy
			// adopted in onServiceConnected.
			track = adapter.playlist.getItem(position);
		}

		// Without a track or a service object nothing plays, though the local index has already
		// moved.
		if(track != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setContinuePlayback(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.fenviro.soolking.extra.TRACK_INDEX", position);
			startService(playIntent);

			trackTitleView = null;

			// Bind to the service so we can monitor the media player
			if( !serviceBound )
			{
				bindRequested = true;
				bindService( playIntent, playbackConnection, Context.BIND_AUTO_CREATE );
				return;
			}
			updatePlaybackUi();
		}
	}

	/**
	 * Stores the first fully visible row, 0 when none is fully visible, along with player state
	 * and current track, in this activity's private preferences; commit writes synchronously so
	 * the values exist before the screen goes away.
	 */
	private void savePlaybackState()
	{
		if(layoutManager != null)
		{
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(pos == RecyclerView.NO_POSITION)
			{
				pos = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if(prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null)
				{
					editor.putInt("listIndex", pos);

					if(playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL; a stored name that isn't a ShuffleMode
	 * constant makes valueOf throw. The playlist, service and SEQUENTIAL fallbacks are reached
	 * only when getPrefs returns null.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if(prefs != null)
		{
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if(shuffleMode == null)
		{
			if(playlist != null)
			{
				return playlist.shuffleMode;
			}
			if(audioService != null)
			{
				return audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Applies a shuffle mode to this playlist, to the service's copy, to the indicator and to
	 * preferences, then toasts when given text.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastStr)
	{
		if(playlist != null)
		{
			playlist.shuffleMode = shuffleMode;

			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist svcList = (audioService != null) ? audioService.getPlaylist() : null;
		if(svcList != null)
		{
			svcList.shuffleMode = shuffleMode;

			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// Use our shuffle order for the service's list if the sizes match
				boolean copied = false;
				// The service copy takes this playlist's order when its item list is empty or the
				// sizes match, so both lists play in one order; a 10-entry order fits a 10-item
				// service list, while a 12-item list shuffles itself instead.
				if(playlist != null && playlist.shuffleOrder != null
						&& (svcList.items == null || svcList.items.size() == 0 || playlist.shuffleOrder.size() == svcList.items.size()))
				{
					svcList.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
					copied = true;
				}

				if(!copied)
				{
					svcList.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if(toastStr != null && toastStr.length() > 0)
		{
			showToast(toastStr);
		}
	}

	/**
	 * SHUFFLE keeps the drawable and tints it with the accent color; SEQUENTIAL and anything else
	 * restore the plain icon in the secondary tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleView = findViewById(R.id.indicator_shuffle);
		if(shuffleView != null)
		{
			int color;
			switch(shuffleMode)
			{
				case SEQUENTIAL:
					shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = tintColor;
					break;
				case SHUFFLE:
					color = accentColor;
					break;
				default:
					shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Reads REPEAT_MODE, defaulting to OFF; the same valueOf rule and fallback order as
	 * getShuffleMode apply.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if(prefs != null)
		{
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if(repeatMode == null)
		{
			if(playlist != null)
			{
				return playlist.repeatMode;
			}
			if(audioService != null)
			{
				return audioService.getRepeatMode();
			}
			repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * OFF shows the plain icon in the secondary tint, ONE_TRACK the repeat-one icon and ALL_TRACKS
	 * the plain icon, both in the accent color applied by the last call.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatView = findViewById(R.id.indicator_repeat);
		if(repeatView != null)
		{
			int color;
			switch(repeatMode)
			{
				case OFF:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = tintColor;
					break;
				case ONE_TRACK:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = accentColor;
					break;
				case ALL_TRACKS:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = accentColor;
					break;
				default:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the mode on the service, then on this playlist, then the indicator, then preferences,
	 * and toasts when given text.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastStr)
	{
		if(audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if(playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if(toastStr != null && toastStr.length() > 0)
		{
			showToast(toastStr);
		}
	}

	/**
	 * Called after service connection and after each playlist swap so the icons follow the stored
	 * modes.
	 */
	private void updateModeIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Also records the text as statusText so it survives recreation even when the view is missing.
	 */
	private void setTrackTitleText(String titleText)
	{
		statusText = titleText;

		if( trackTitleView == null)
		{
			trackTitleView = findViewById( R.id.track_title );
		}
		if(trackTitleView != null)
		{
			trackTitleView.setText(titleText);
		}
	}

	private void setCurrentTimeText(String timeText)
	{
		if(currentTimeView == null)
		{
			currentTimeView = findViewById(R.id.time_current);
		}
		if(currentTimeView != null)
		{
			currentTimeView.setText(timeText);
		}
	}

	private void setTotalTimeText(String timeText)
	{
		if(totalTimeView == null)
		{
			totalTimeView = findViewById(R.id.time_total);
		}
		if(totalTimeView != null)
		{
			totalTimeView.setText(timeText);
		}
	}

	/**
	 * Called when playback stops; looks the seek bar up again if onStop dropped it.
	 */
	private void resetSeekBar()
	{
		if(seekBar == null)
		{
			seekBar = findViewById(R.id.seekbar);
		}
		if(seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Expands the refresh item's action view; before the menu exists it only sets the flag that
	 * onCreateOptionsMenu acts on.
	 */
	private void startRefreshProgress()
	{
		if(refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshProgressPending = false;
		}
		else
		{
			// Start once the menu item is available
			refreshProgressPending = true;
		}
	}

	private void stopRefreshProgress()
	{
		if(refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshProgressPending = false;
	}

	/**
	 * The running flag keeps a second call from posting the ticker again, which would make two
	 * chains of ticks.
	 */
	private void startBlinking()
	{
		if(blinkController != null)
		{
			BlinkController controller = blinkController;
			if(!controller.running)
			{
				controller.handler.postDelayed(controller.ticker, controller.interval);
				controller.running = true;
			}
		}
	}

	/**
	 * Removes pending ticks and forces the time visible, so a pause ending on a hidden tick
	 * doesn't leave it blank.
	 */
	private void stopBlinking()
	{
		// Stop blinking and leave the current time visible
		if(blinkController != null && currentTimeView != null)
		{
			BlinkController controller = blinkController;
			controller.handler.removeCallbacks(controller.ticker);
			controller.running = false;
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Preferences file for PLAYLIST_MODE and REPEAT_MODE, separate from the activity preferences
	 * used by savePlaybackState.
	 */
	private static final String SHARED_PREFS_NAME = "com.fenviro.soolking.AudioActivity";
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Sets accentColor from the given tint, or with -1 from the toolbar theme's primary text
	 * color; tintColor becomes the theme's secondary text color with the accent passed as
	 * fallback. Main controls and times take the accent, and the shuffle and repeat buttons take
	 * the tint.
	 */
	private void applyThemeColors(int themeTint)
	{
		if(themeTint == -1)
		{
			int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if(theme != 0)
			{
				accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, theme));
			}
		}
		else
		{
			accentColor = themeTint;
		}
		tintColor = accentColor;
		int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if(theme != 0)
		{
			tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, theme), accentColor);
		}

		ImageView playButton = findViewById(R.id.play);
		if(playButton != null)
		{
			playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = findViewById(R.id.pause);
		if(pauseButton != null)
		{
			pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = findViewById(R.id.track_title);
		if(titleView != null)
		{
			titleView.setTextColor(accentColor);
		}

		TextView currentTimeView = findViewById(R.id.time_current);
		if(currentTimeView != null)
		{
			currentTimeView.setTextColor(accentColor);
		}

		ImageView prevButton = findViewById(R.id.prev);
		if(prevButton != null)
		{
			prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = findViewById(R.id.next);
		if(nextButton != null)
		{
			nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleButton = findViewById(R.id.indicator_shuffle);
		if(shuffleButton != null)
		{
			shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatButton = findViewById(R.id.indicator_repeat);
		if(repeatButton != null)
		{
			repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = findViewById(R.id.time_total);
		if(totalTime != null)
		{
			totalTime.setTextColor(accentColor);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio501372_activity_title);
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getAnalyticsEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return activityHelper.isReachable( this, "material" );
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Runs a set-as-sound request once storage permission exists: granted means it runs now and
	 * the pending values are cleared; otherwise it shows a rationale dialog or asks directly, and
	 * the answer arrives in onRequestPermissionsResult with the same request code.
	 */
	private void checkPermissionThenSet(int requestCode, int position)
	{
		// The request code (1 ringtone, 2 notification, 3 alarm) and position are stored before any
		// prompt so permission callbacks can finish the request.
		pendingRequestCode = requestCode;
		pendingPosition = position;
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch(which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// The request code names the kind of sound, so
								// onRequestPermissionsResult can tell the three kinds apart.
								ActivityCompat.requestPermissions(Audio501372.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingPosition = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingPosition = -1;
					}
				});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			return;
		}

		switch(requestCode)
		{
			case 1:
				setAsRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}

		pendingRequestCode = -1;
		pendingPosition = -1;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Codes 1 to 3 are the sound kinds from checkPermissionThenSet; an empty grantResults
		// array, as when the request is interrupted, counts as denied.
		switch(requestCode)
		{
			case 1:
			{
				boolean permissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
				if(permissionGranted)
				{
					setAsRingtoneOrSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;
			case 2:
			{
				boolean permissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
				if(permissionGranted)
				{
					setAsRingtoneOrSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;
			case 3:
			{
				boolean permissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
				if(permissionGranted)
				{
					setAsRingtoneOrSound(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
			}
			break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Cleared on every path, including denial and codes passed to the base class.
		pendingRequestCode = -1;
		pendingPosition = -1;
	}

	/**
	 * Stores the request and asks the user to open the system write-settings screen for this
	 * package; onActivityResult with code 50 checks the grant and continues.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position)
	{
		pendingRequestCode = requestCode;
		pendingPosition = position;

		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch(which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent writeintent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						writeintent.setData(Uri.parse("package:com.fenviro.soolking"));
						startActivityForResult(writeintent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingPosition = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
		});
	}

	/**
	 * Both buttons share the one click listener, which tells them apart by the which argument;
	 * dismissing the dialog goes to onCancel.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener onYesClick, DialogInterface.OnCancelListener onCancel)
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onYesClick);
		// Cancel button uses the same click listener
		builder.setNegativeButton(android.R.string.cancel, onYesClick);
		builder.setOnCancelListener(onCancel).create().show();
	}

	/**
	 * Empty or null text shows nothing.
	 */
	private void showToast(String text)
	{
		if(text != null && text.length() > 0)
		{
			if(toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if(!"com.fenviro.soolking.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.fenviro.soolking.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Checks in turn that storage is mounted, a playlist exists, the position is valid, the track
	 * isn't a live stream and, for ringtones, the device has a phone, toasting the first failure;
	 * then SetRingtoneService gets the track, the playlist's asset folder and the sound type.
	 */
	private void setAsRingtoneOrSound(int position, int ringtoneType)
	{
		// Without mounted storage the sound can't be saved.
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem track = null;
				if (playlist.isValidIndex(position))
				{
					track = playlist.getItem(position);
				}

				if (track != null)
				{
					// Live streams can't be saved as a sound
					if (track.type.isLiveStream())
					{
						String trackText = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
						Toast.makeText(this, trackText, Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
					setRingtoneIntent.putExtra("com.fenviro.soolking.SetRingtoneService.AUDIO_ITEM", track);
					setRingtoneIntent.putExtra("com.fenviro.soolking.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
					setRingtoneIntent.putExtra("com.fenviro.soolking.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(setRingtoneIntent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Accepts only the three RingtoneManager types this class passes and throws
	 * IllegalArgumentException for any other value.
	 */
	private String getSoundTypeName(int ringtoneType)
	{
		int name;
		switch(ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				name = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				name = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(name);
	}

	/**
	 * Applies AudioService broadcasts to the controls, but only while the service plays this
	 * activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Ignore broadcasts unless the service is playing our playlist
			if(!isServiceActive())
			{
				return;
			}

			if("com.fenviro.soolking.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.fenviro.soolking.extra.STATE");
				intent.getIntExtra("com.fenviro.soolking.extra.PLAYER_TYPE", 0);

				// The STATE extra must name an AudioService.State constant; valueOf throws
				// otherwise.
				switch(AudioService.State.valueOf(state))
				{
					// Preparing shows the pause button early and resets the time, so the controls
					// react before audio starts.
					case Preparing:
						if(audioService != null)
						{
							setTrackTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if(seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					// A stopped player blanks the title unless it already shows the no_track
					// placeholder.
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						if(statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitleText("");
						}
						break;
					case Playing:
						// The full redraw restarts the progress updater and reads the new
						// duration.
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}

				// Every state change redraws the rows so their playing, paused or stopped markers
				// match.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if("com.fenviro.soolking.broadcast.POSITION_CHANGED".equals(action))
			{
				if(seekBar != null)
				{
					int position = intent.getIntExtra("com.fenviro.soolking.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if("com.fenviro.soolking.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Empty text becomes the no_track placeholder; text arriving while the service is
				// stopped and a real title is shown blanks the title instead.
				String trackText = intent.getStringExtra("com.fenviro.soolking.extra.NOW_PLAYING_TEXT");
				if(trackText != null && trackText.length() != 0)
				{
					if(audioService != null && audioService.getState() == AudioService.State.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						trackText = "";
					}
				}
				else
				{
					trackText = getString(R.string.no_track);
				}

				setTrackTitleText(trackText);
			}
			else if("com.fenviro.soolking.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if("com.fenviro.soolking.broadcast.ERROR".equals(action))
			{
				String err = intent.getStringExtra("com.fenviro.soolking.extra.ERROR_MESSAGE");
				if(err != null)
				{
					setTrackTitleText(err);
				}
			}
		}
	}

	/**
	 * Shows exactly one of play and pause; playing counts only while the service plays this
	 * playlist, so another playlist's playback shows play.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		isPlaying = isPlaying && isServiceActive();

		if(playButton == null)
		{
			playButton = findViewById(R.id.play);
		}
		if(playButton != null)
		{
			if(isPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if(pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}
		if(pauseButton != null)
		{
			if(isPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Called from CacheSyncTask's background thread; false when the cache service is gone or the
	 * name is empty.
	 */
	private boolean isCachedFilePresent(String filename)
	{
		return audioCacheService != null && filename != null && filename.length() > 0 && new File(audioCacheService.getItemPath(filename)).exists();
	}

	/**
	 * The playlist goes to the manager through its static holder, not the intent, so it must be
	 * set before the service starts; completion comes back as PLAYLIST_SAVED.
	 */
	private void savePlaylist()
	{
		Intent saveIntent = new Intent("com.fenviro.soolking.Audio501372.PlaylistManager.action.SAVE", null, this, Audio501372_PlaylistManager.class);
		saveIntent.putExtra("com.fenviro.soolking.PlaylistManager.extra.FILENAME", "Audio501372_playlist.json");
		Audio501372_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED when the file is
	 * missing or older than the given age, which makes the receiver expand instead.
	 */
	private void loadPlaylist(long maxAgeMilliseconds)
	{
		Intent loadIntent = new Intent("com.fenviro.soolking.Audio501372.PlaylistManager.action.LOAD", null, this, Audio501372_PlaylistManager.class);
		loadIntent.putExtra("com.fenviro.soolking.PlaylistManager.extra.FILENAME", "Audio501372_playlist.json");
		loadIntent.putExtra("com.fenviro.soolking.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(loadIntent);
	}

	/**
	 * Asks the manager to rebuild the playlist from the resource arrays, using a track-less
	 * builder result as the template, and to save it afterwards; PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING status stops the progress started here.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent("com.fenviro.soolking.Audio501372.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio501372_PlaylistManager.class);
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.path = "Audio501372/playlist_939615_816712_501372";
		builder.kind = Playlist.Kind.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();

		Audio501372_PlaylistManager.setCurrentPlaylist(builder.build());

		expandIntent.putExtra("com.fenviro.soolking.PlaylistManager.extra.FILES_RES_ID", R.array.Audio501372_track_files);
		expandIntent.putExtra("com.fenviro.soolking.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio501372_track_titles);
		expandIntent.putExtra("com.fenviro.soolking.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio501372_track_descriptions);
		expandIntent.putExtra("com.fenviro.soolking.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio501372_track_types);
		expandIntent.putExtra("com.fenviro.soolking.PlaylistManager.extra.FILENAME", "Audio501372_playlist.json");
		expandIntent.putExtra("com.fenviro.soolking.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		startRefreshProgress();
	}

	/**
	 * Shows the current playlist in the list, starts the cache sync, scrolls to the row saved on
	 * pause and then handles pending auto-play.
	 */
	private void refreshList()
	{
		if(recyclerView == null)
		{
			return;
		}

		if(recyclerView.getAdapter() == null)
		{
			// The first call creates the adapter with this activity for its first three arguments;
			// later calls swap the playlist into the existing adapter.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
		}
		else
		{
			PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
			if (pa != null)
			{
				pa.setPlaylist(playlist);
			}
		}

		startCacheSync();

		// Scroll the list to the position saved on pause
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if(prefs != null)
		{
			int pos = prefs.getInt("listIndex", 0);
			if(layoutManager != null)
			{
				layoutManager.scrollToPosition(pos);
			}
		}

		if(playlist != null && audioService != null)
		{
			if(autoPlayTrack >= 0)
			{
				boolean equalPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Auto-play starts only when the service is stopped, or paused on another
				// playlist, so it never interrupts playback already running here.
				if(audioService.isStopped() || (audioService.isPaused() && !equalPlaylist))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				if(!autoPlayPending)
				{
					return;
				}
				boolean equalPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !equalPlaylist))
				{
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Starts checking the cache entries of the playlist's tracks once both the cache service and
	 * the playlist are there; onStop cancels the task.
	 */
	private void startCacheSync()
	{
		if(cacheSyncTask == null && audioCacheService != null && playlist != null)
		{
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
	}

	/**
	 * Hands a freshly loaded or expanded playlist to the service while keeping the service's
	 * current track selected in it. When the service holds a different playlist entirely it
	 * returns without handing anything over; when the service has no playlist the new one is
	 * handed over as is.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if(audioService != null && newPlaylist != null)
		{
			Playlist svcList = audioService.getPlaylist();
			if(svcList != null)
			{
				Playlist current = playlist;
				boolean same = true;
				// Lists are the same when they are one object or match field by field, including
				// items and shuffle order; a null local playlist counts as different.
				if(current != svcList)
				{
					if(current != null)
					{
						if(!ObjectUtils.areEqual(svcList.name, current.name) || !ObjectUtils.areEqual(svcList.id, current.id)
								|| !ObjectUtils.areEqual(svcList.description, current.description) || !ObjectUtils.areEqual(svcList.assetFolder, current.assetFolder)
								|| !ObjectUtils.areEqual(svcList.shuffleMode, current.shuffleMode) || !ObjectUtils.areEqual(svcList.source, current.source)
								|| !ObjectUtils.areEqual(svcList.repeatMode, current.repeatMode) || !ObjectUtils.areEqual(svcList.position, current.position)
								|| !ObjectUtils.areEqual(svcList.items, current.items) || !ObjectUtils.areEqual(svcList.shuffleOrder, current.shuffleOrder))
						{
							same = false;
						}
					}
					else
					{
						same = false;
					}
				}

				if(!same)
				{
					if(!svcList.isSamePlaylist(newPlaylist))
					{
						return;
					}

					// Find the service's current track in the new playlist
					int index = svcList.getCurrentIndex();
					if(index == -1 || !AudioItem.isSameTrack(svcList.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						index = -1;
						if(currentItem != null)
						{
							if(newPlaylist.items != null)
							{
								int size = newPlaylist.items.size();
								for(int i = 0; i < size; i++)
								{
									if(currentItem.equals(newPlaylist.items.get(i)))
									{
										index = i;
										break;
									}
								}
							}

							if(index == -1)
							{
								String url = currentItem.url;
								if(newPlaylist.items != null && url != null)
								{
									int size = newPlaylist.items.size();
									for(int i = 0; i < size; i++)
									{
										if(url.equalsIgnoreCase(newPlaylist.items.get(i).url))
										{
											index = i;
											break;
										}
									}
								}
							}
						}
					}

					if(newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the service's state so rows show it correctly before any broadcast
				// arrives.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0;
		}
	}

	/**
	 * Receives the manager's results and swaps the new playlist in, keeping the stored repeat and
	 * shuffle modes over whatever the file held.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if("com.fenviro.soolking.Audio501372.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Only update the service if it isn't playing a different playlist
				boolean sync = true;
				// && binds tighter than ||, so syncing is off when there is no service or when the
				// service holds a playlist other than the one being replaced; a service with no
				// playlist is synced.
				if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
				{
					sync = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loaded = Audio501372_PlaylistManager.getCurrentPlaylist();
				if(loaded != null)
				{
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					// Writes the playlist back so the file carries the modes just applied.
					savePlaylist();

					if(sync)
					{
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}

					updatePlaybackUi();

					if(audioService != null && isServiceActive() && audioService.getState() == AudioService.State.Paused)
					{
						startBlinking();
					}
				}
			}
			else if("com.fenviro.soolking.Audio501372.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved file, so the playlist is rebuilt from the resources.
				expandPlaylist();
			}
			else if("com.fenviro.soolking.Audio501372.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean sync = true;
				if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
				{
					sync = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist expanded = Audio501372_PlaylistManager.getCurrentPlaylist();
				if(expanded != null)
				{
					playlist = expanded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();

					if(sync)
					{
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}

				stopRefreshProgress();
			}
			else if("com.fenviro.soolking.Audio501372.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if("com.fenviro.soolking.Audio501372.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Only an expansion error ends the refresh progress; saving and loading errors
				// change nothing here.
				String statusName = intent.getStringExtra("com.fenviro.soolking.PlaylistManager.extra.STATUS");
				if(statusName != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch(status)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Background pass over the playlist that brings each cache entry in line with the files on
	 * storage and with what the service is playing; it returns whether anything changed, and
	 * onPostExecute redraws the list if so. Fields of the activity are read from the worker
	 * thread.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio501372 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist list = activity.playlist;
			boolean hasChanges = false;
			if(list != null && activity.audioCacheService != null)
			{
				String mediaState = Environment.getExternalStorageState();
				// Read-only storage counts as available, since the check only needs to see whether
				// files exist.
				boolean availableMediaResult = Environment.MEDIA_MOUNTED.equals(mediaState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(mediaState);
				boolean networkResult = NetworkUtil.isAvailable();

				if(activity.audioService != null)
				{
					boolean equalPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// Outside this playlist no track is treated as current, and the status updates
					// for the current track below are skipped.
					AudioItem current = equalPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int len = activity.playlist.size();
					for(int i = 0; i < len && !isCancelled(); i++)
					{
						AudioItem track = activity.playlist.getItem(i);
						if(track != null)
						{
							String url = track.url;
							boolean currentTrack = false;
							if(current != null && track.url != null && current.url != null)
							{
								// Tracks match the current item by the file names
								// AudioItem.getFileName gives for their URLs, ignoring case.
								currentTrack = AudioItem.getFileName(track.url).equalsIgnoreCase(AudioItem.getFileName(current.url));
							}

							if(activity.audioCacheService.hasItem(url))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(url);

								// A downloaded flag whose file is gone, or whose storage is
								// unavailable, is cleared; a DOWNLOADED status without the flag
								// gains the flag when the file exists and drops to NONE when it
								// doesn't.
								if(cacheItem.downloaded)
								{
									// Clear the flag if the downloaded file is gone
									if(!(availableMediaResult && activity.isCachedFilePresent(cacheItem.filename)))
									{
										activity.audioCacheService.setItemDownloaded(url, false);
										hasChanges = true;
									}
								}
								else if(cacheItem.status == CacheItem.Status.DOWNLOADED)
								{
									if(availableMediaResult && activity.isCachedFilePresent(cacheItem.filename))
									{
										activity.audioCacheService.setItemDownloaded(url, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(url, CacheItem.Status.NONE);
									}

									hasChanges = true;
								}

								CacheItem.Status status = cacheItem.status;
								// Queued downloads are queued again only while the network is
								// available, and never for live streams.
								if(networkResult && status == CacheItem.Status.QUEUED)
								{
									if(track.isDownloadable() && !track.type.isLiveStream())
									{
										activity.audioCacheService.queueDownload(track.url);
									}
								}
								else if((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!equalPlaylist || !currentTrack))
								{
									activity.audioCacheService.setItemStatus(url, CacheItem.Status.STOPPED);
									hasChanges = true;
								}
							}

							// The current track's status follows the service: STREAMING or PLAYING
							// while playing, PAUSED when paused, and unchanged in any other state.
							if(equalPlaylist && currentTrack)
							{
								CacheItem.Status state;
								if(activity.audioService.isPlaying())
								{
									if(activity.audioService.isStreaming())
									{
										state = CacheItem.Status.STREAMING;
									}
									else
									{
										state = CacheItem.Status.PLAYING;
									}
								}
								else
								{
									if(!activity.audioService.isPaused())
									{
										continue;
									}
									state = CacheItem.Status.PAUSED;
								}

								activity.audioCacheService.setItemStatus(url, state);
								hasChanges = true;
							}
						}
					}
				}
				else
				{
					// No service: just check the downloaded files
					int len = activity.playlist.size();
					for(int i = 0; i < len && !isCancelled(); i++)
					{
						AudioItem track = activity.playlist.getItem(i);
						if(track != null)
						{
							String url = track.url;
							if(activity.audioCacheService.hasItem(url))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(url);

								if(cacheItem.downloaded)
								{
									if(availableMediaResult && activity.isCachedFilePresent(cacheItem.filename))
									{
										continue;
									}
									activity.audioCacheService.setItemDownloaded(url, false);
								}
								else
								{
									if(cacheItem.status != CacheItem.Status.DOWNLOADED)
									{
										continue;
									}
									if(availableMediaResult && activity.isCachedFilePresent(cacheItem.filename))
									{
										activity.audioCacheService.setItemDownloaded(url, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(url, CacheItem.Status.NONE);
									}
								}
								hasChanges = true;
							}
						}
					}
				}
			}

			return hasChanges;
		}

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * Skips the redraw when cancelled or when nothing changed.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean hasChanges = (Boolean) result;
			if(!isCancelled() && hasChanges && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Builds the track info dialog (id 2) and the lookup progress dialog (id 3); their content is
	 * filled in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch(id)
		{
			case 2:
			{
				// Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
				// its scroll.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);

				return builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int whichButton)
					{
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).create();
			}
			case 3:
			{
				// Cancelling the progress dialog cancels the lookup and removes the dialog so a
				// later lookup starts from a fresh one.
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);

				// Cancel the running lookup
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						if(currentTask != null)
						{
							currentTask.cancel(true);
							currentTask = null;
							pendingTrack = null;
							removeDialog(3);
						}
					}
				});

				return dialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * For id 2, copies the trackInfo fields into the dialog, hiding the heading, line and text of
	 * each empty section; for id 3, starts the lookup for pendingTrack.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog d)
	{
		super.onPrepareDialog(id, d);

		if(id == 2)
		{
			if(showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = trackInfoView.findViewById(R.id.title_text);
				if(titleText != null)
				{
					// An empty title shows the track_has_no_title text.
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				// Track Artist
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = trackInfoView.findViewById(R.id.artist_text);
				if(trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if(artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if(artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if(artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}

				// Track Album
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if(albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					if(albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					if(albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null)
					{
						albumText.setVisibility(View.GONE);
					}
				}

				// Track Year
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if(yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					if(yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					if(yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					if(yearText != null)
					{
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView currentShoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if(shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if(shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if(currentShoutcastTextView != null)
					{
						currentShoutcastTextView.setText(trackInfoShoutcast);
						currentShoutcastTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					if(shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					if(currentShoutcastTextView != null)
					{
						currentShoutcastTextView.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView currentTrackDescriptionTextView = trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if(descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if(descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if(currentTrackDescriptionTextView != null)
					{
						currentTrackDescriptionTextView.setText(trackInfoDescription);
						currentTrackDescriptionTextView.setVisibility(View.VISIBLE);
						final ScrollView sv = trackInfoView.findViewById(R.id.scrollview);
						if(sv != null)
						{
							// Restore the saved scroll position
							sv.post(new Runnable()
							{
								@Override
								public final void run()
								{
									sv.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if(descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					if(descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					if(currentTrackDescriptionTextView != null)
					{
						currentTrackDescriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if(id == 3)
		{
			final AudioItem track = pendingTrack;
			if(track != null)
			{
				// Live streams get Shoutcast data only when the URL differs from lastBad7Html; a
				// matching URL shows the info at once with no Shoutcast data.
				if(track.type.isLiveStream())
				{
					// Look up the stream's Shoutcast info
					if(hasChangedHtml(track.url))
					{
						pendingTrack = track;
						ShoutcastInfoTask.Listener listener = new ShoutcastInfoTask.Listener()
						{
							@Override
							public void onShoutcastInfoLoaded(ShoutcastInfo info)
							{
								showTrackInfo(track, info);
							}
						};
						ShoutcastInfoTask lookupTask = new ShoutcastInfoTask(listener);
						currentTask = lookupTask;
						lookupTask.execute(track.url);
						return;
					}
					showTrackInfo(track, ShoutcastInfo.empty());
					return;
				}

				pendingTrack = track;
				TrackInfoListener listener = new TrackInfoListener()
				{
					@Override
					public void onTrackInfoLoaded(String title, String album, String artist, String year)
					{
						currentTask = null;
						pendingTrack = null;
						removeDialog(3);
						trackInfoTitle = title != null && title.length() > 0 ? title : track.title;
						trackInfoAlbum = album;
						trackInfoArtist = artist;
						trackInfoYear = year;
						trackInfoShoutcast = "";
						trackInfoDescription = track.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(2);
					}
				};

				// Asset tracks are read through a file descriptor from the app's assets; other
				// tracks are looked up by URL.
				if(track.isAsset())
				{
					AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
					currentTask = assetTask;
					try
					{
						String url = track.url;
						String folder = playlist.assetFolder;
						// The asset folder prefixes the URL, so folder "audio" and URL "a.mp3"
						// give "audio/a.mp3"; a null or empty folder leaves the URL alone.
						String assetPath = folder != null && !"".equals(folder) ? folder + "/" + url : url;
						assetTask.execute(getAssets().openFd(assetPath));
					}
					catch (IOException e)
					{
						// If the asset can't be opened the dialog still opens, without the file's
						// metadata.
						e.printStackTrace();

						currentTask = null;
						pendingTrack = null;

						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(3);
									showTrackInfo(track, ShoutcastInfo.empty());
								}
							});
						}
					}
					return;
				}

				TrackInfoTask lookupTask = new TrackInfoTask(listener);
				currentTask = lookupTask;
				lookupTask.execute(track.url);
				return;
			}

			// With nothing to look up the progress dialog is removed through the handler, after
			// the current showDialog call has finished.
			if(handler != null)
			{
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(3);
					}
				});
			}
		}
	}

	/**
	 * A null URI gives false, and so does the URI held in lastBad7Html.
	 */
	private boolean hasChangedHtml(String uri)
	{
		return uri != null && !uri.equals(lastBad7Html);
	}
}
