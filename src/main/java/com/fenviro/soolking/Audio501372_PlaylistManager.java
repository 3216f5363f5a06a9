package com.fenviro.soolking;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that implements logic accessing the playlist based on current status and the intent
 * 's action.
 */
public class Audio501372_PlaylistManager extends IntentService {

  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * This field is static so the playlist outlives the service, which stops itself after each batch
   * of intents. EXPAND and SAVE act on whatever was last loaded or expanded here.
   */
  private static Playlist currentPlaylist;
  /**
   * The status is mirrored into SharedPreferences by setStatus, so the static readStatus helpers
   * can see it from other components without holding this instance.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcastManager;
  /**
   * This flag is set on the main thread by onStartCommand and read on the worker thread. It is
   * never reset, so once set, this service instance cancels every later LOAD and EXPAND.
   */
  private volatile boolean cancelled;

  /** Prefix of the action and broadcast names used by this service */
  private static String ACTION_NAME_PREFIX = "com.fenviro.soolking.Audio501372.PlaylistManager.";

  /**
   * This is used to prefix the name of actions related to playlist events
   * @return The prefix for any action related to playlist events.
   */
  public static String getActionPrefix() {
    return ACTION_NAME_PREFIX;
  }

  /**
   * Creates an {@link Intent} for loading a playlist based on a filename.
   *
   * @param ctxt The context to use to create the service
   */
  static Intent createLoadIntent(Context ctxt, String fname) {
    Intent result = new Intent(getActionPrefix() + "action.LOAD", null, ctxt, Audio501372_PlaylistManager.class);

    result.putExtra("com.fenviro.soolking.PlaylistManager.extra.FILENAME", fname);
    // A maximum age of zero turns off the staleness check in load. Without this extra,
    // onHandleIntent would fall back to one day.
    result.putExtra("com.fenviro.soolking.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

    return (result);
  }

  /**
   * Creates the service and names its worker thread.
   */
  public Audio501372_PlaylistManager() {
    super("Audio501372_PlaylistManager");
  }

  /**
   * Get the current playlist
   *
   * @return The currently loaded playlist
   */
  static Playlist getCurrentPlaylist() {
    return (Audio501372_PlaylistManager.currentPlaylist);
  }

  /**
   * Sets the current playlist
   */
  static void setCurrentPlaylist(Playlist playlist) {
    Audio501372_PlaylistManager.currentPlaylist = playlist;
  }

  /**
   * Tests whether a playlist is currently being expanded
   *
   * @return TRUE if a playlist is being expanded
   */
  static boolean isExpanding(ContextWrapper ctxw) {
    PlaylistStatus st = Audio501372_PlaylistManager.readStatus(ctxw);

    return (st == PlaylistStatus.EXPANDING);
  }

  /**
   * Tests whether a playlist is currently being loaded or expanded
   *
   * @return TRUE if a playlist is being loaded or expanded
   */
  static boolean isLoadingOrExpanding(ContextWrapper ctxw) {
    PlaylistStatus st = Audio501372_PlaylistManager.readStatus(ctxw);

    return ((st == PlaylistStatus.LOADING) || (st == PlaylistStatus.EXPANDING));
  }

  /**
   * Tests whether a playlist is currently being saved or expanded
   *
   * @return TRUE if a playlist is being saved or expanded
   */
  static boolean isSavingOrExpanding(ContextWrapper ctxw) {
    PlaylistStatus st = Audio501372_PlaylistManager.readStatus(ctxw);

    return ((st == PlaylistStatus.SAVING) || (st == PlaylistStatus.EXPANDING));
  }

  /**
   * Reads the status from the SharedPreferences as stored by the {@code setStatus} method.
   *
   * @param ctxw A context wrapper from which the SharedPreferences must be retrieved
   * @return The status of the playlist
   */
  static PlaylistStatus readStatus(ContextWrapper ctxw) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = null;

    // opens the playlist manager's shared preferences file
    prefs = ctxw.getSharedPreferences("com.fenviro.soolking.Audio501372.PlaylistManager", MODE_PRIVATE);

    if (prefs != null) {
      String prop_name = "STATUS";

      // check whether we have a value stored
      if (prefs.contains(prop_name))
        result = PlaylistStatus.valueOf(prefs.getString(prop_name, PlaylistStatus.UNKNOWN.name()));
    }

    return (result);
  }

  /**
   * Default method that is called when the service starts.
   */
  @Override
  public void onCreate() {
    super.onCreate();

    // get the local broadcast manager used to send messages
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * Default method that is called when the service is destroyed.
   */
  @Override
  public void onDestroy() {
    // attempts to cancel any pending loads or expands
    if ((status != PlaylistStatus.SAVING) && (loader != null) &&
        ((loader.state == Playlist.PlaylistLoader.LoadState.LOADING) || (loader.state == Playlist.PlaylistLoader.LoadState.SAVING)))
      loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    if ((expander != null) &&
        ((expander.state == Playlist.PlaylistExpander.ExpandState.EXPANDING) || (expander.state == Playlist.PlaylistExpander.ExpandState.BUILDING)))
      expander.cancel();

    super.onDestroy();
  }

  /**
   * Triggers the loading process for the passed in playlist and passes the outcome to the calling
   * activity.
   */
  @Override
  protected void onHandleIntent(Intent p_intent) {
    // dispatch on the intent's action
    if (p_intent != null) {
      String action = p_intent.getAction();

      if ((Audio501372_PlaylistManager.ACTION_NAME_PREFIX + "action.LOAD").equals(action)) {
        String fname = null;

        // set status to correct value
        setStatus(PlaylistStatus.LOADING);

        // open file and create playlist
        fname = p_intent.getStringExtra("com.fenviro.soolking.PlaylistManager.extra.FILENAME");

        // Defaults to one day if the intent has no maximum age. Intents made by createLoadIntent
        // always pass 0.
        long maxNumMillisecs = p_intent.getLongExtra("com.fenviro.soolking.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

        if ((fname != null) && (!"".equals(fname))) {
          Playlist playlist = load(fname, maxNumMillisecs);

          // check whether the task has been cancelled
          if (cancelled || (loader != null && loader.isDone()) || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fname, null);
          } else if (playlist != null) {
            // send a message back to the calling activity to tell it that the playlist was loaded
            // get intent to start
            Intent intent = new Intent();

            intent.setAction(Audio501372_PlaylistManager.ACTION_NAME_PREFIX + "broadcast.PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            Audio501372_PlaylistManager.currentPlaylist = playlist;
            intent.putExtra("com.fenviro.soolking.PlaylistManager.extra.FILENAME", fname);
            intent.putExtra("com.fenviro.soolking.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(intent);
          } else {
            // get intent to start
            Intent intent = new Intent();

            intent.setAction(Audio501372_PlaylistManager.ACTION_NAME_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.fenviro.soolking.PlaylistManager.extra.STATUS", status.name());
            intent.putExtra("com.fenviro.soolking.PlaylistManager.extra.FILENAME", fname);
            broadcastManager.sendBroadcast(intent);
          }
        } else {
          // no proper filename was given
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fname, null);
        }
      } else if ((Audio501372_PlaylistManager.ACTION_NAME_PREFIX + "action.EXPAND").equals(action)) {
        // first, mark the service as being busy
        setStatus(PlaylistStatus.EXPANDING);

        Playlist playlist = Audio501372_PlaylistManager.currentPlaylist;

        if (playlist != null) {
          String pid = playlist.id;

          // read all the extras
          String fname = "";
          // A resource id of 0 is passed straight to getStringArray if the extra is missing.
          int files_id = p_intent.getIntExtra("com.fenviro.soolking.PlaylistManager.extra.FILES_RES_ID", 0);
          int titles_id = p_intent.getIntExtra("com.fenviro.soolking.PlaylistManager.extra.TITLES_RES_ID", 0);
          int desc_id = p_intent.getIntExtra("com.fenviro.soolking.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int types_id = p_intent.getIntExtra("com.fenviro.soolking.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          boolean doSave = p_intent.getBooleanExtra("com.fenviro.soolking.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          fname = p_intent.getStringExtra("com.fenviro.soolking.PlaylistManager.extra.FILENAME");
          // The save goes ahead only when a non-empty filename was given. A null filename still
          // passes this test, and save then rejects it with ERROR_SAVING.
          doSave = ((!"".equals(fname)) && doSave);

          Playlist expanded = null;

          // When cancelled, the one error is sent and nothing is expanded.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, pid);
            return;
          } else
            expanded = expandCurrentPlaylist(files_id, titles_id, desc_id, types_id);

          // check whether the expander has been cancelled
          if ((expander != null) && (expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, pid);
          } else if (expanded != null) {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.playlistExpanded(expanded);

            // send a message back to the calling activity to tell it that the playlist was expanded
            // get intent to start
            Intent intent = new Intent();

            intent.setAction(Audio501372_PlaylistManager.ACTION_NAME_PREFIX + "broadcast.PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            playlist = expanded;
            Audio501372_PlaylistManager.currentPlaylist = expanded;
            intent.putExtra("com.fenviro.soolking.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

            broadcastManager.sendBroadcast(intent);

            if (doSave) {
              save(playlist, fname);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, pid);
          }
        } else {
          // there is no playlist to expand
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if ((Audio501372_PlaylistManager.ACTION_NAME_PREFIX + "action.SAVE").equals(action)) {
        // mark the service as being busy with saving a playlist to local storage
        setStatus(PlaylistStatus.SAVING);

        String fname = p_intent.getStringExtra("com.fenviro.soolking.PlaylistManager.extra.FILENAME");
        Playlist playlist = Audio501372_PlaylistManager.currentPlaylist;

        save(playlist, fname);
      } else if ((Audio501372_PlaylistManager.ACTION_NAME_PREFIX + "action.CANCEL").equals(action)) {
        // cancelling is handled in onStartCommand
      }
    }
  }

  /**
   * Loads the playlist stored under the given filename and returns it, or null if it could not be
   * loaded or is older than the given maximum age.
   *
   * @param fname The name of the playlist
   */
  private Playlist load(String fname, long maxAgeMillisecs) {
    Playlist result = null;

    loader = new Playlist.PlaylistLoader();

    boolean abort = false;

    // read the playlist file
    try {
      long tstart = System.currentTimeMillis();

      loader.read(Audio501372_PlaylistManager.this, fname);

      // The loader is dropped without building a playlist if the read was cancelled or failed.
      // The result stays null, so the caller broadcasts PLAYLIST_NOT_LOADED with whatever status
      // was last set.
      abort = (loader.isDone() || (loader.state == Playlist.PlaylistLoader.LoadState.FAILED));
      if (!abort) {
        // calculate elapsed time since
        long msecs = (tstart - loader.timestamp);

        // A zero or negative maximum age turns the age check off. A negative elapsed time means
        // the stored timestamp lies in the future, and that is also treated as stale. Example:
        // with 86400000 ms (one day) allowed, a file written 90000000 ms ago is STALE, and one
        // written 3600000 ms ago is FRESH.
        if ((maxAgeMillisecs > 0) && ((msecs < 0) || (msecs > maxAgeMillisecs))) {
          setStatus(PlaylistStatus.STALE);
        } else {
          result = new Playlist(loader, this);

          setStatus(PlaylistStatus.FRESH);

          // hand the loaded playlist to the audio service
          AudioService.playlistLoaded(result);
        }
      }
    } catch (FileNotFoundException e) {
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }

    return (result);
  }

  /**
   * Expands the current playlist with the tracks described by the given string array resources.
   */
  private Playlist expandCurrentPlaylist(int files_id, int titles_id, int desc_id, int types_id) {
    Resources resources = getResources();
    Playlist result = null;

    if (resources != null) {
      // This reads the static currentPlaylist again instead of the copy taken in onHandleIntent,
      // so a concurrent setCurrentPlaylist would change which playlist gets expanded.
      expander = new Playlist.PlaylistExpander(Audio501372_PlaylistManager.currentPlaylist.id, Audio501372_PlaylistManager.currentPlaylist.name);

      // extract definition from resources
      String[] files = resources.getStringArray(files_id),
          titles = resources.getStringArray(titles_id),
          descs = resources.getStringArray(desc_id),
          types = resources.getStringArray(types_id);

      // copy the current playlist's data and expand the playlist
      expander.path = Audio501372_PlaylistManager.currentPlaylist.path;
      // These lists are assigned by reference from the current playlist, not copied, so whatever
      // expand does to them is done on the current playlist's own lists.
      expander.titleList = Audio501372_PlaylistManager.currentPlaylist.titleList;
      expander.descList = Audio501372_PlaylistManager.currentPlaylist.descList;
      expander.typeList = Audio501372_PlaylistManager.currentPlaylist.typeList;
      result = expander.expand(files, titles, descs, types).build();
    }

    return (result);
  }

  /**
   * Saves the given playlist to the filename provided by the caller.
   */
  private void save(Playlist playlist, String fname) {
    boolean ok = false;

    // A null playlist or a null or empty filename writes nothing and leaves ok false, so the
    // caller gets ERROR_SAVING and an error broadcast.
    if ((playlist != null) && (fname != null) && (!"".equals(fname))) {
      setStatus(PlaylistStatus.SAVING);
      // The new loader replaces any loader from a load, so onDestroy and CANCEL then see this
      // save's state instead.
      loader = new Playlist.PlaylistLoader(playlist);

      // first, save the given playlist to local storage...
      DataOutputStream fstream = null;

      try {
        loader.state = Playlist.PlaylistLoader.LoadState.SAVING;
        try {
          // MODE_PRIVATE writes to the app's internal storage and replaces any existing file of
          // that name.
          fstream = new DataOutputStream(new BufferedOutputStream(openFileOutput(fname, MODE_PRIVATE)));
          loader.write(fstream);

          // ... and to indicate that things went ok
          loader.state = Playlist.PlaylistLoader.LoadState.SAVED;
        } catch (IOException e) {
          loader.state = Playlist.PlaylistLoader.LoadState.FAILED;
          // The exception is rethrown so the outer catch skips ok = true. The finally block still
          // closes the stream, and an IOException thrown while closing also ends up as
          // ERROR_SAVING.
          throw e;
        } finally {
          // no matter what, at the end we need to close the file
          if (fstream != null) {
            try {
              fstream.flush();
            } finally {
              fstream.close();
            }
          }
        }
        ok = true;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    // send a message back to the calling activity to tell it whether the playlist was saved
    if (ok) {
      setStatus(PlaylistStatus.SAVED);

      // get intent to start
      Intent intent = new Intent();

      intent.setAction(Audio501372_PlaylistManager.ACTION_NAME_PREFIX + "broadcast.PLAYLIST_SAVED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.fenviro.soolking.PlaylistManager.extra.FILENAME", fname);
      broadcastManager.sendBroadcast(intent);
    } else {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fname, null);
    }
  }

  /**
   * Sets and stores the status of the service
   */
  private void setStatus(PlaylistStatus newStatus) {
    SharedPreferences prefs = null;

    // store the new status to work with
    status = newStatus;

    // open the playlist manager's shared preferences file
    prefs = getSharedPreferences("com.fenviro.soolking.Audio501372.PlaylistManager", MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor edt = prefs.edit();

      if (edt != null) {
        edt.putString("STATUS", newStatus.name());
        // commit writes synchronously, so the status is on disk before any broadcast that follows.
        // Otherwise a receiver calling readStatus could see the old value.
        edt.commit();
      }
    }
  }

  /**
   * Broadcasts an error message to a listener
   */
  private void broadcastError(String fname, String pid) {
    Intent intent = new Intent();

    intent.setAction(Audio501372_PlaylistManager.ACTION_NAME_PREFIX + "broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Uses the status field as it was set last, so callers must call setStatus before
    // broadcastError.
    intent.putExtra("com.fenviro.soolking.PlaylistManager.extra.STATUS", status.name());
    if (fname != null)
      intent.putExtra("com.fenviro.soolking.PlaylistManager.extra.FILENAME", fname);
    if (pid != null)
      intent.putExtra("com.fenviro.soolking.PlaylistManager.extra.PLAYLIST_ID", pid);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Starts requesting the service to terminate by attempting to cancel any lengthy pending
   * operations that are being performed by the service.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread before the intent is queued for onHandleIntent, so a CANCEL reaches
    // the running load or expand at once instead of waiting behind it in the worker queue. The
    // CANCEL intent is still passed to super, so it is also queued, and onHandleIntent treats it
    // as a no-op.
    if ((intent != null) && ((Audio501372_PlaylistManager.ACTION_NAME_PREFIX + "action.CANCEL").equals(intent.getAction()))) {
      // raise a flag that the service must not start any subsequent tasks
      cancelled = true;

      // now attempt to cancel any pending operations
      if (loader != null)
        loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      if (expander != null)
        expander.cancel();

      // stop the service
      stopSelf();
    }

    // let the parent class do its job
    return (super.onStartCommand(intent, flags, startId));
  }
}
