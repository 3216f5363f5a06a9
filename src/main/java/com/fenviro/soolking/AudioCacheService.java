/*
 * Keeps an in-memory index of cached audio items for one named cache file and runs downloads,
 * loads and saves of that index through helper services. Calls such as download() or start intents
 * update the index, start FileDownloader, AudioCacheLoader, AudioCacheSaver or AudioCacheUpdater,
 * and hold a foreground notification while the activeDownloads counter is above zero. The helpers
 * answer through local broadcasts that four inner receivers turn into index updates and into
 * AudioCache broadcasts of their own. Cache maps are shared through a static name-to-map registry.
 * The loadingFile, savingFile and currentFile names decide which results still apply, and three
 * timestamps decide whether a save is needed. onCreate() must run before any other call, since it
 * sets broadcastManager and registers the receivers.
 */
package com.fenviro.soolking;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Set in onCreate(); every broadcast method and both listeners send through it, so none of
     * them may run before onCreate().
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Name of the cache file whose map is cacheIndex. While it is empty, SAVE_CACHE and LOAD_CACHE
     * without a name do nothing, because startSave() and load() both ignore empty names.
     */
    String currentFile = "";

    /**
     * lastChangeTime is set on status changes and after loads, saveStartTime when a save intent
     * goes out, and lastSaveTime copies saveStartTime on SAVED. For example, with a change at
     * 1000, a save started at 1200 and a change at 1300, SAVED sets lastSaveTime to 1200, and 1300
     * > 1200 keeps hasChanges() true.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long saveStartTime;
    /**
     * Name of the load in flight: load() does not resend a request for it, and loader CANCELLED,
     * FILE_NOT_FOUND and ERROR results act only when their name matches it. onCreate() and
     * onDestroy() reset it to empty.
     */
    private String loadingFile;
    /**
     * Any save result loads this name once the running save ends. load() and a matching LOADED
     * result clear it.
     */
    private String queuedFile = "";
    /**
     * Name of the save in flight: startSave() drops a second request for the same name, and saver
     * results for other names are ignored.
     */
    private String savingFile;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Static, so every instance in the process sees the same maps, and it is created on the first
     * registerCache() call with a non-empty name. ConcurrentHashMap rejects null keys and values,
     * which is why registerCache() removes an entry instead of storing a null.
     */
    private static Map<String, AudioCacheMap> sCacheMaps;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads this instance started and has not yet seen end. onDownloadFinished()
     * lowers it and clamps it at zero.
     */
    private int activeDownloads;
    /**
     * URIs whose downloads are in flight. The set is null whenever it is empty, so every reader
     * checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Optional second receiver of status changes, called after the STATUS_CHANGE broadcast is
     * sent.
     */
    private StatusListener listener;
    private void touchLastChange() {
        this.lastChangeTime = System.currentTimeMillis();
    }

    // Asks the updater to record a finished download in another cache file.
    private void requestSetDownloaded(String cacheFile, String key, String path, Intent sourceIntent) {
        // If any of the three values is null or empty, nothing is sent and no error is reported.
        if (cacheFile != null && !cacheFile.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
            Intent intent = new Intent("com.fenviro.soolking.AudioCacheUpdater.action.SET_DOWNLOADED", null, this.getApplicationContext(), AudioCacheUpdater.class);
            if (sourceIntent != null) {
                // The downloader's extras, AUTOPLAY and AUTOPLAY_INTENT among them, are copied
                // first. The three puts below then win over any copied value with the same key.
                intent.putExtras(sourceIntent.getExtras());
            }

            intent.putExtra("com.fenviro.soolking.extra.AUDIO_CACHE_FILENAME", cacheFile);
            intent.putExtra("com.fenviro.soolking.extra.KEY", key);
            intent.putExtra("com.fenviro.soolking.extra.PATH", path);
            ContextCompat.startForegroundService(this, intent);
        }

    }

    /**
     * Passing a null cache unregisters the name. A null or empty name is ignored, even when a
     * cache is given.
     */
    public static void registerCache(String f, AudioCacheMap cache) {
        if (f != null && f.length() > 0) {
            if (sCacheMaps == null) {
                sCacheMaps = new ConcurrentHashMap<>();
            }

            if (cache != null) {
                sCacheMaps.put(f, cache);
            } else {
                sCacheMaps.remove(f);
            }

        }
    }

    /**
     * Given to every map this service adopts, it turns a map's delete result into a DELETED
     * broadcast or into an ERROR carrying the unable_to_delete_file text.
     */
    private AudioCacheMap.CacheDeleteListener deleteListener = new AudioCacheMap.CacheDeleteListener() {
        @Override
        public final void onDeleteResult(String fileName, String path, boolean deleted) {
            if (deleted) {
                AudioCacheService.this.broadcastDeleted(fileName, path);
            } else {
                AudioCacheService.this.broadcastFileError(fileName, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Field initializers run in order, so deleteListener has to stay declared above this line, or
     * the map would receive null. statusListener is declared below, so onCreate() attaches it.
     */
    AudioCacheMap cacheIndex = new AudioCacheMap(deleteListener);

    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String file, CacheItem.Status status) {
            // Every status change makes hasChanges() true until a save started after it succeeds.
            AudioCacheService.this.touchLastChange();
            // The status travels as its enum name string under the STATUS extra, next to the
            // item's key under FILE.
            final Intent intent = new Intent();
            intent.setAction("com.fenviro.soolking.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.fenviro.soolking.extra.STATUS", status.name());
            intent.putExtra("com.fenviro.soolking.extra.FILE", file);
            AudioCacheService.this.broadcastManager.sendBroadcast(intent);
            if (AudioCacheService.this.listener != null) {
                AudioCacheService.this.listener.onStatusChanged(file, status);
            }

        }
    };

    /**
     * file must not be null. An empty name returns false without reading preferences. The flag
     * lives in the private "AudioCacheService" preferences under "notfound_" plus the name, as
     * markNotFound() writes it.
     */
    static boolean isMarkedNotFound(Context context, String file) {
        boolean result = false;
        if (file.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                result = prefs.getBoolean("notfound_" + file, false);
            }
        }

        return result;
    }

    /**
     * Returns null for a null or empty name, for a name never registered, and before the registry
     * exists.
     */
    public static AudioCacheMap getCache(String f) {
        return f != null && f.length() > 0 && sCacheMaps != null ? sCacheMaps.get(f) : null;
    }

    /**
     * apply() writes the flag in the background. Nothing in this class clears it again.
     */
    private static void markNotFound(Context context, String f) {
        if (f != null && f.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + f, true);
                    editor.apply();
                }
            }
        }
    }

    private boolean hasChanges() {
        // The comparison is strict, so a change made in the same millisecond as the last save
        // started counts as already saved.
        return this.lastChangeTime > this.lastSaveTime;
    }

    // Merges a loaded cache file into the current one, then deletes that file and marks it as gone.
    private boolean mergeCache(String f) {
        // A file cannot be merged into itself, and a null or empty name returns false.
        if (f != null && f.length() > 0 && !f.equals(this.currentFile)) {
            // Only a map the loader has registered under f can be merged. Without one, the method
            // returns false and the LOADED result is dropped.
            AudioCacheMap fromCache = getCache(f);
            if (fromCache != null) {
                // Listeners are attached before the map becomes the index, so status changes and
                // deletions that follow reach this service.
                fromCache.deleteListener = this.deleteListener;
                fromCache.statusListener = this.statusListener;
                // The loaded map takes in the old index through mergeFrom() and then replaces it.
                // The identity check skips the merge when both are already the same object.
                if (fromCache != this.cacheIndex && this.cacheIndex != null) {
                    fromCache.mergeFrom(this.cacheIndex);
                }

                this.cacheIndex = fromCache;
                // The merged map is registered under currentFile, so later saves of the current
                // file write it. The registry entry for f is dropped below.
                registerCache(this.currentFile, this.cacheIndex);

                // getFileStreamPath() resolves f inside the app's private files directory, where
                // the merged file is deleted in the background and its result ignored.
                File file = this.getFileStreamPath(f);
                String path = file.getAbsolutePath();
                if (file.exists()) {
                    new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                        @Override
                        public final void onResult(boolean deleted) {
                        }
                    }).execute(path);
                }

                // The file is marked gone whether or not it existed on disk, so
                // isMarkedNotFound(f) returns true from now on.
                markNotFound(this, f);
                if (sCacheMaps != null) {
                    sCacheMaps.remove(f);
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Built once and reused, so each setContentText() or setProgress() changes the shared builder.
     * This is why download() resets the text to empty before startForeground(). It posts to the
     * "audio_cache" channel that onCreate() creates on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = (new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")).setContentTitle(this.getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }

        return this.notificationBuilder;
    }

    private void touchLastSave() {
        // Changes made while the save ran stay newer than it, so they are saved next time.
        this.lastSaveTime = this.saveStartTime;
    }

    /**
     * The set is dropped once its last entry is removed, which keeps the null-means-empty rule.
     */
    private void removePending(String fileName) {
        if (this.pendingDownloads != null) {
            this.pendingDownloads.remove(fileName);
            if (this.pendingDownloads.isEmpty()) {
                this.pendingDownloads = null;
            }
        }

    }

    /**
     * For example, two started downloads make the count 2. The first to end lowers it to 1 and the
     * notification stays. The second lowers it to 0, which saves any changes and removes the
     * foreground notification. An extra call would give -1, which is clamped back to 0.
     */
    private void onDownloadFinished() {
        --this.activeDownloads;
        if (this.activeDownloads <= 0) {
            this.activeDownloads = 0;
            this.saveIfChanged();
            this.stopForeground(true);
        }

    }

    private void saveIfChanged() {
        if (this.hasChanges()) {
            this.startSave(this.currentFile, this.cacheIndex);
        }

    }

    /**
     * The intent carries only the name, so the map is registered under that name first. A request
     * for the name already being saved is dropped rather than queued, and saveStartTime keeps the
     * earlier value.
     */
    private void startSave(String file, AudioCacheMap cache) {
        if (file != null && file.length() > 0 && cache != null) {
            if (!file.equals(this.savingFile)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerCache(file, cache);
                intent.putExtra("com.fenviro.soolking.extra.FILENAME", file);
                this.savingFile = file;
                this.saveStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, intent);
            }

        }
    }

    /**
     * Returns the part after the last '/', and looks for '\' only when there is no '/'. For
     * example, "/music/a/song.mp3" gives "song.mp3" and "a\b/c.mp3" gives "c.mp3". A path without
     * either separator comes back unchanged, and null gives "".
     */
    private static String getFileName(String path) {
        if(path == null) {
            return "";
        }
        else {
            int pos = path.lastIndexOf('/');
            if(pos < 0) {
                pos = path.lastIndexOf('\\');
            }

            if(pos >= 0) {
                path = path.substring(pos + 1);
            }

            return path;
        }
    }

    /**
     * ArraySet ignores duplicates, so adding the same URI twice leaves one entry.
     */
    private void addPending(String fileName) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }

        this.pendingDownloads.add(fileName);
    }

    /**
     * A generic ERROR: FILE is empty and there is no ERROR_MESSAGE extra.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.fenviro.soolking.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenviro.soolking.extra.FILE", "");
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * The current index is saved under whatever name is given, even one other than currentFile.
     */
    final void save(String f) {
        this.startSave(f, this.cacheIndex);
    }

    /**
     * This setter and the three like it delegate to the index and do nothing after onDestroy() has
     * set it to null.
     */
    public final void setItemProgress(String fileName, int progress) {
        if (this.cacheIndex != null) {
            this.cacheIndex.setProgress(fileName, progress);
        }

    }

    public final void setPlaybackPosition(String uri, int ms) {
        if (this.cacheIndex != null) {
            this.cacheIndex.setPosition(uri, ms);
        }

    }

    public final void setItemStatus(String fileName, CacheItem.Status status) {
        if(cacheIndex != null) {
            cacheIndex.setStatus(fileName, status);
        }
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.fenviro.soolking.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenviro.soolking.extra.FROM_URI", fromUri);
        intent.putExtra("com.fenviro.soolking.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void setCurrentFile(String file, boolean doMerge) {
        // When no map is registered for file, an empty map is registered and filled by an
        // asynchronous load. The LOADER's LOADED result is applied only if the name still equals
        // currentFile at that time.
        AudioCacheMap cache = getCache(file);
        if (cache == null) {
            this.cacheIndex = new AudioCacheMap(this.deleteListener);
            this.cacheIndex.statusListener = this.statusListener;
            registerCache(file, this.cacheIndex);
            this.load(file);
        } else {
            cache.deleteListener = this.deleteListener;
            cache.statusListener = this.statusListener;
            // A merge happens only when asked for and when a different map is being adopted. The
            // previous index then feeds into the registered one.
            if (doMerge && this.cacheIndex != null && cache != this.cacheIndex) {
                cache.mergeFrom(this.cacheIndex);
            }

            this.cacheIndex = cache;
        }

        // In the branch that loads, load() runs before this assignment, but the LOADED answer
        // arrives later as a broadcast, by which time currentFile already holds the name.
        this.currentFile = file;
    }

    /**
     * Returns true when the URI is already pending, already cached on disk, or a download was just
     * started. Returns false when the index is null, the URI is null or empty, or no network is
     * available.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (this.isPending(fromUri)) {
            return true;
        } else {
            if (this.cacheIndex != null && fromUri != null && fromUri.length() > 0) {
                // With overwrite false, an item that is marked downloaded and still exists on disk
                // is only marked READY and announced as ALREADY_IN_CACHE.
                if (!overwrite && this.cacheIndex.isDownloaded(fromUri)) {
                    String toPath = this.cacheIndex.getPath(fromUri);
                    // If the index says downloaded but the file is gone, control falls through and
                    // the URI is downloaded again.
                    if ((new File(toPath)).exists()) {
                        this.cacheIndex.setStatus(fromUri, CacheItem.Status.READY);
                        final Intent broadcast = new Intent();
                        broadcast.setAction("com.fenviro.soolking.AudioCache.broadcast.ALREADY_IN_CACHE");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.fenviro.soolking.extra.FROM_URI", fromUri);
                        broadcast.putExtra("com.fenviro.soolking.extra.TO_PATH", toPath);
                        this.broadcastManager.sendBroadcast(broadcast);
                        return true;
                    }
                }

                if(NetworkUtil.isAvailable()) {
                    // The counter goes up and the foreground notification starts only for a download
                    // that is started. The finish, cancel and error paths of the receivers bring the
                    // counter back down, through onDownloadFinished().
                    Notification notification = this.getNotificationBuilder().setContentText("").build();
                    ++this.activeDownloads;
                    this.startForeground(R.id.audio_download_notification, notification);
                    this.cacheIndex.setStatus(fromUri, CacheItem.Status.QUEUED);
                    (new File(this.cacheIndex.getDirectory())).mkdirs();
                    // The generated file name is stored before getPath() is read below for
                    // TO_PATH.
                    String defName = this.cacheIndex.createFileName(fromUri);
                    this.cacheIndex.setFileName(fromUri, defName);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.fenviro.soolking.extra.FROM_URI", fromUri);
                    intent.putExtra("com.fenviro.soolking.extra.TO_PATH", this.cacheIndex.getPath(fromUri));
                    intent.putExtra("com.fenviro.soolking.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.fenviro.soolking.extra.AUTOPLAY", autoplay);
                    // Tags the download with the cache file that is current now.
                    // FileDownloaderReceiver compares it with currentFile when results arrive and
                    // sends downloads for other cache files on to the updater.
                    intent.putExtra("com.fenviro.soolking.extra.AUDIO_CACHE_FILENAME", this.currentFile);
                    intent.putExtra("com.fenviro.soolking.extra.TIMESTAMP", System.currentTimeMillis());
                    if(autoplayIntent != null) {
                        intent.putExtra("com.fenviro.soolking.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }

                    intent.putExtra("com.fenviro.soolking.extra.OVERWRITE", false);
                    ArrayList<String> unacceptable = new ArrayList<>();
                    unacceptable.add("text/html");
                    intent.putStringArrayListExtra("com.fenviro.soolking.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                    this.startService(intent);
                    // Marked pending only after the service is started, and from then on a
                    // repeated call returns true at the top without a second download.
                    this.addPending(fromUri);
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Results arrive in AudioCacheLoaderReceiver. A request for the name already loading is not
     * sent again, and a queued request for the same name is cleared, since it is now under way.
     */
    final void load(String f) {
        if (f != null && f.length() > 0) {
            if (!f.equals(this.loadingFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.fenviro.soolking.extra.FILENAME", f);
                this.loadingFile = f;
                this.startService(intent);
                if (f.equals(this.queuedFile)) {
                    this.queuedFile = "";
                }

            }
        }
    }

    /**
     * DELETED carries the item key as FROM_URI and the removed file as TO_PATH.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.fenviro.soolking.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenviro.soolking.extra.FROM_URI", fromUri);
        intent.putExtra("com.fenviro.soolking.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(intent);
    }

    public final void setItemDownloaded(String fileName, boolean value) {
        if(cacheIndex != null) {
            cacheIndex.setDownloaded(fileName, value);
        }
    }

    final void broadcastFileError(String fileName, String message) {
        final Intent intent = new Intent();
        intent.setAction("com.fenviro.soolking.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenviro.soolking.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.fenviro.soolking.extra.FILE", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * False for a null name or when nothing is pending.
     */
    final boolean isPending(String fileName) {
        return this.pendingDownloads != null && fileName != null ? this.pendingDownloads.contains(fileName) : false;
    }

    /**
     * A plain download: no overwrite, no autoplay.
     */
    public final boolean queueDownload(String fromUri) {
        return this.download(fromUri, false, false, null);
    }

    public final boolean deleteItem(final String fileName) {
        // Every check must pass, network availability included, or false is returned. Once they
        // pass, the result is true even when the path turns out empty and nothing changes.
        if (this.cacheIndex != null && fileName != null && fileName.length() > 0 && NetworkUtil.isAvailable() && this.cacheIndex.isDownloaded(fileName)) {
            String path = this.cacheIndex.getPath(fileName);
            if (path != null && path.length() > 0) {
                final File file = new File(path);
                if (file.exists()) {
                    // onDestroy() nulls cacheIndex, so the result goes to the index asked now
                    final AudioCacheMap index = this.cacheIndex;
                    (new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                        @Override
                        public final void onResult(boolean deleted) {
                            if (deleted) {
                                index.setDownloaded(fileName, false);
                                index.setStatus(fileName, CacheItem.Status.READY);
                                AudioCacheService.this.broadcastDeleted(fileName, path);
                            } else {
                                AudioCacheService.this.broadcastFileError(fileName, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                            }

                        }
                    })).execute(path);
                } else {
                    // The file is already missing, so only the index is corrected, and no DELETED
                    // broadcast is sent.
                    this.cacheIndex.setDownloaded(fileName, false);
                    this.cacheIndex.setStatus(fileName, CacheItem.Status.READY);
                }
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * After onDestroy() the index is null, so this method and the three below return
     * CacheItem.empty(), false, false and "".
     */
    public final CacheItem getItem(String fileName) {
        return this.cacheIndex != null ? this.cacheIndex.getItem(fileName) : CacheItem.empty();
    }

    public final boolean hasItem(String fileName) {
        return this.cacheIndex != null ? this.cacheIndex.contains(fileName) : false;
    }

    public final boolean isCached(String fileName) {
        return this.cacheIndex != null ? this.cacheIndex.isDownloaded(fileName) : false;
    }

    public final String getItemPath(String fileName) {
        return this.cacheIndex != null ? this.cacheIndex.getPath(fileName) : "";
    }

    /**
     * LOADED carries the cache file name under FILENAME.
     */
    final void broadcastLoaded(String file) {
        final Intent intent = new Intent();
        intent.setAction("com.fenviro.soolking.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenviro.soolking.extra.FILENAME", file);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String file) {
        final Intent intent = new Intent();
        intent.setAction("com.fenviro.soolking.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenviro.soolking.extra.FILENAME", file);
        this.broadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new ServiceBinder wrapping this service is returned for each bind.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel makes no sound. It is hidden on the lock screen and shows no badge.
            NotificationChannel channel = new NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }

        // A missing index or the shared EMPTY map is replaced by a fresh map, so updates never go
        // into the shared EMPTY instance.
        if (this.cacheIndex == null || this.cacheIndex == AudioCacheMap.EMPTY) {
            this.cacheIndex = new AudioCacheMap(this.deleteListener);
        }

        // Attached here because the statusListener field is initialized after cacheIndex.
        this.cacheIndex.statusListener = this.statusListener;
        IntentFilter filter;
        // Each receiver is registered only while its field is null. onDestroy() unregisters it and
        // nulls the field again, which keeps registration to once per instance.
        if (this.downloaderReceiver == null) {
            filter = new IntentFilter("com.fenviro.soolking.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.fenviro.soolking.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.fenviro.soolking.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.fenviro.soolking.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.fenviro.soolking.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            this.broadcastManager.registerReceiver(this.downloaderReceiver, filter);
        }

        if (this.saverReceiver == null) {
            filter = new IntentFilter("com.fenviro.soolking.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.fenviro.soolking.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.fenviro.soolking.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            this.broadcastManager.registerReceiver(this.saverReceiver, filter);
            // Starts with no save in flight, so the first startSave() for any name goes ahead.
            this.savingFile = "";
        }

        if (this.loaderReceiver == null) {
            filter = new IntentFilter("com.fenviro.soolking.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.fenviro.soolking.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.fenviro.soolking.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.fenviro.soolking.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            this.broadcastManager.registerReceiver(this.loaderReceiver, filter);
            // Starts with no load in flight, so the first load() for any name goes ahead.
            this.loadingFile = "";
        }

        if (this.updaterReceiver == null) {
            filter = new IntentFilter("com.fenviro.soolking.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.fenviro.soolking.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.fenviro.soolking.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            this.broadcastManager.registerReceiver(this.updaterReceiver, filter);
        }

    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered before the final save is started, so this instance never
        // handles the SAVED answer to that save.
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFile = "";
        }

        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFile = "";
        }

        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        this.saveIfChanged();
        // The listeners are detached because the map may stay in the static registry and must no
        // longer call into this destroyed service.
        if (this.cacheIndex != null) {
            this.cacheIndex.statusListener = null;
            this.cacheIndex.deleteListener = null;
        }

        this.cacheIndex = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // intent and its action must not be null here. Actions this method does not know are
        // ignored.
        String action = intent.getAction();
        // START only brings the service up. onCreate() has already done the setup.
        if (action.equals("com.fenviro.soolking.AudioCache.action.START")) {
            ;
        } else {
            String fromUriExtra;
            if (action.equals("com.fenviro.soolking.AudioCache.action.SAVE_CACHE")) {
                fromUriExtra = intent.getStringExtra("com.fenviro.soolking.extra.FILENAME");
                // Without a FILENAME extra the current file is saved. If that is empty as well,
                // startSave() ignores the request.
                if ((fromUriExtra == null || fromUriExtra.length() == 0) && this.currentFile != null && this.currentFile.length() > 0) {
                    fromUriExtra = this.currentFile;
                }

                // ONLY_IF_CHANGED defaults to false, so a plain SAVE_CACHE always saves, unless
                // the same name is already being saved.
                boolean onlyIfChanged = intent.getBooleanExtra("com.fenviro.soolking.extra.ONLY_IF_CHANGED", false);
                if (!onlyIfChanged || this.hasChanges()) {
                    this.save(fromUriExtra);
                }
            } else if (action.equals("com.fenviro.soolking.AudioCache.action.LOAD_CACHE")) {
                fromUriExtra = intent.getStringExtra("com.fenviro.soolking.extra.FILENAME");
                if ((fromUriExtra == null || fromUriExtra.length() == 0) && this.currentFile != null && this.currentFile.length() > 0) {
                    fromUriExtra = this.currentFile;
                }

                this.load(fromUriExtra);
            } else if (action.equals("com.fenviro.soolking.AudioCache.action.SET_ITEM")) {
                // SET_ITEM is accepted but does nothing.
                ;
            } else if (action.equals("com.fenviro.soolking.AudioCache.action.DOWNLOAD")) {
                fromUriExtra = intent.getStringExtra("com.fenviro.soolking.extra.FROM_URI");
                boolean overwriteExtra = intent.getBooleanExtra("com.fenviro.soolking.extra.OVERWRITE", false);
                boolean autoplayExtra = intent.getBooleanExtra("com.fenviro.soolking.extra.AUTOPLAY", false);
                PendingIntent autoplayIntent = intent.getParcelableExtra("com.fenviro.soolking.extra.AUTOPLAY_INTENT");
                // The result of download() is dropped. A failure there sends no broadcast.
                this.download(fromUriExtra, overwriteExtra, autoplayExtra, autoplayIntent);
            } else if (action.equals("com.fenviro.soolking.AudioCache.action.DELETE")) {
                fromUriExtra = intent.getStringExtra("com.fenviro.soolking.extra.FROM_URI");
                this.deleteItem(fromUriExtra);
            }
        }

        // The system does not restart the service on its own after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind() when clients bind again later.
        return true;
    }

    /**
     * Each branch acts only for a URI that belongs to the current cache file or is already in the
     * index. The counter and the pending set change only for downloads that are current or
     * pending.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String f = intent.getStringExtra("com.fenviro.soolking.extra.AUDIO_CACHE_FILENAME");
            // Computed once per broadcast. A download started under a cache file that is no longer
            // current gives false here.
            boolean isCurrentFile = f != null && f.equals(AudioCacheService.this.currentFile);
            if ("com.fenviro.soolking.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.fenviro.soolking.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || AudioCacheService.this.cacheIndex.contains(fromUri))) {
                    final String toPath = intent.getStringExtra("com.fenviro.soolking.extra.TO_PATH");
                    AudioCacheService.this.cacheIndex.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    // A download started elsewhere becomes pending here too. ArraySet keeps one
                    // entry when download() already added it.
                    AudioCacheService.this.addPending(fromUri);
                    final Intent broadcast = new Intent();
                    broadcast.setAction("com.fenviro.soolking.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.fenviro.soolking.extra.FROM_URI", fromUri);
                    broadcast.putExtra("com.fenviro.soolking.extra.TO_PATH", toPath);
                    AudioCacheService.this.broadcastManager.sendBroadcast(broadcast);
                }
            }

            if ("com.fenviro.soolking.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.fenviro.soolking.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || AudioCacheService.this.cacheIndex.contains(fromUri)) {
                        final String toPath = intent.getStringExtra("com.fenviro.soolking.extra.TO_PATH");
                        AudioCacheService.this.cacheIndex.setDownloaded(fromUri, true);
                        AudioCacheService.this.cacheIndex.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra("com.fenviro.soolking.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.fenviro.soolking.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }

                        // Read before removePending(), which would make isPending() false and skip
                        // the counter decrement.
                        boolean notify = isCurrentFile || AudioCacheService.this.isPending(fromUri);
                        AudioCacheService.this.removePending(fromUri);
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                        if (notify) {
                            AudioCacheService.this.onDownloadFinished();
                        }
                    }

                    // The download belongs to another cache file: let the updater record it there.
                    if (!isCurrentFile) {
                        String targetPath = intent.getStringExtra("com.fenviro.soolking.extra.TO_PATH");
                        AudioCacheService.this.requestSetDownloaded(f, fromUri, targetPath, intent);
                    }
                }

            } else if ("com.fenviro.soolking.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.fenviro.soolking.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || AudioCacheService.this.cacheIndex.contains(fromUri))) {
                    long progress = intent.getLongExtra("com.fenviro.soolking.extra.PROGRESS_BYTES", 0L);
                    long max = intent.getLongExtra("com.fenviro.soolking.extra.TOTAL_BYTES", 0L);
                    final String toPath = intent.getStringExtra("com.fenviro.soolking.extra.TO_PATH");
                    String displayName = toPath != null ? AudioCacheService.getFileName(toPath) : "";
                    // Both byte counts are narrowed to int for setProgress(), so values above
                    // Integer.MAX_VALUE wrap. The text shows only the file name part of TO_PATH.
                    final Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText(displayName).setProgress((int)max, (int)progress, false).build();
                    // Reuses the id given to startForeground(), so the foreground notification
                    // itself is updated and no second one appears.
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                }

            } else if ("com.fenviro.soolking.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.fenviro.soolking.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || AudioCacheService.this.cacheIndex.contains(fromUri))) {
                    AudioCacheService.this.cacheIndex.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    // The counter is lowered only for downloads this instance counts, which keeps
                    // it from going below what download() raised.
                    if (isCurrentFile || AudioCacheService.this.isPending(fromUri)) {
                        AudioCacheService.this.removePending(fromUri);
                        AudioCacheService.this.onDownloadFinished();
                    }
                }

            } else if ("com.fenviro.soolking.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.fenviro.soolking.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || AudioCacheService.this.cacheIndex.contains(fromUri))) {
                    AudioCacheService.this.cacheIndex.setStatus(fromUri, CacheItem.Status.ERROR);
                    final String errorMessage = intent.getStringExtra("com.fenviro.soolking.extra.ERROR_MESSAGE");
                    // A non-empty message is sent in an ERROR broadcast of its own, and an empty
                    // one gets the generic broadcastError().
                    if (errorMessage != null && errorMessage.length() > 0) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction("com.fenviro.soolking.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.fenviro.soolking.extra.FILE", errorMessage);
                        AudioCacheService.this.broadcastManager.sendBroadcast(broadcast);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }

                    if (isCurrentFile || AudioCacheService.this.isPending(fromUri)) {
                        AudioCacheService.this.removePending(fromUri);
                        AudioCacheService.this.onDownloadFinished();
                    }
                }
            }

        }
    }

    /**
     * Only results for savingFile count. Each of the three results clears savingFile and then
     * loads queuedFile if one is waiting, so a load queued behind a save starts whether the save
     * worked or not.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            final String fileName;
            if ("com.fenviro.soolking.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                fileName = intent.getStringExtra("com.fenviro.soolking.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFile)) {
                    // Only SAVED moves lastSaveTime forward. After CANCELLED or ERROR,
                    // hasChanges() stays true and the next save check writes again.
                    AudioCacheService.this.touchLastSave();
                    final Intent broadcast = new Intent();
                    broadcast.setAction("com.fenviro.soolking.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.fenviro.soolking.extra.FILENAME", fileName);
                    AudioCacheService.this.broadcastManager.sendBroadcast(broadcast);
                    AudioCacheService.this.savingFile = "";
                    if (AudioCacheService.this.queuedFile != null && AudioCacheService.this.queuedFile.length() > 0) {
                        AudioCacheService.this.load(AudioCacheService.this.queuedFile);
                        AudioCacheService.this.queuedFile = "";
                    }
                }

            } else if ("com.fenviro.soolking.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra("com.fenviro.soolking.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFile)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.savingFile = "";
                    if (AudioCacheService.this.queuedFile != null && AudioCacheService.this.queuedFile.length() > 0) {
                        AudioCacheService.this.load(AudioCacheService.this.queuedFile);
                        AudioCacheService.this.queuedFile = "";
                    }
                }

            } else if ("com.fenviro.soolking.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra("com.fenviro.soolking.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFile)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFile = "";
                    if (AudioCacheService.this.queuedFile != null && AudioCacheService.this.queuedFile.length() > 0) {
                        AudioCacheService.this.load(AudioCacheService.this.queuedFile);
                        AudioCacheService.this.queuedFile = "";
                    }
                }
            }

        }
    }

    /**
     * A MERGE_AND_DELETE load folds another file into the current index. Any other load replaces
     * the index, but only while its name is still currentFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            final String fileName;
            final Intent broadcast;
            if ("com.fenviro.soolking.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                fileName = intent.getStringExtra("com.fenviro.soolking.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    // A merge result applies to any name other than currentFile, whatever
                    // loadingFile holds. loadingFile is left unchanged.
                    if (intent.getBooleanExtra("com.fenviro.soolking.extra.MERGE_AND_DELETE", false)) {
                        if (AudioCacheService.this.mergeCache(fileName)) {
                            // The merged index now differs from what was last saved, so it is
                            // marked changed.
                            AudioCacheService.this.touchLastChange();
                            broadcast = new Intent();
                            broadcast.setAction("com.fenviro.soolking.AudioCache.broadcast.LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.fenviro.soolking.extra.FILENAME", fileName);
                            AudioCacheService.this.broadcastManager.sendBroadcast(broadcast);
                        }
                    } else if (fileName.equals(AudioCacheService.this.currentFile)) {
                        // Adopts the map now registered under fileName and, when it differs from
                        // the current index, merges the current index into it.
                        AudioCacheService.this.setCurrentFile(fileName, true);
                        if (fileName.equals(AudioCacheService.this.queuedFile)) {
                            AudioCacheService.this.queuedFile = "";
                        }

                        // The loaded index counts as unsaved, so the next save check writes it.
                        AudioCacheService.this.touchLastChange();
                        AudioCacheService.this.broadcastLoaded(fileName);
                        AudioCacheService.this.loadingFile = "";
                    }
                }

            } else if ("com.fenviro.soolking.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra("com.fenviro.soolking.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.loadingFile = "";
                }

            } else if ("com.fenviro.soolking.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                fileName = intent.getStringExtra("com.fenviro.soolking.extra.FILENAME");
                // A missing merge file is only marked not found. No broadcast is sent, and
                // loadingFile is not touched.
                if (intent.getBooleanExtra("com.fenviro.soolking.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFile = "";
                }

            } else if ("com.fenviro.soolking.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra("com.fenviro.soolking.extra.FILENAME");
                // Errors while loading a merge file are not reported.
                if (!intent.getBooleanExtra("com.fenviro.soolking.extra.MERGE_AND_DELETE", false) && fileName != null && fileName.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFile = "";
                }
            }

        }
    }

    /**
     * The updater reports on downloads recorded into another cache file. For pending keys, its
     * results end the download here: the key is removed from the pending set and the counter is
     * lowered.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            final String key;
            final String toPath;
            if ("com.fenviro.soolking.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                key = intent.getStringExtra("com.fenviro.soolking.extra.KEY");
                if (key != null && key.length() > 0) {
                    toPath = intent.getStringExtra("com.fenviro.soolking.extra.PATH");
                    // Autoplay runs here as well, using the extras copied into the updater request
                    // by requestSetDownloaded().
                    if (intent.getBooleanExtra("com.fenviro.soolking.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.fenviro.soolking.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    // DOWNLOADED is broadcast whether or not the key was pending. Only a pending
                    // key also lowers the counter.
                    if (AudioCacheService.this.isPending(key)) {
                        AudioCacheService.this.removePending(key);
                        AudioCacheService.this.broadcastDownloaded(key, toPath);
                        AudioCacheService.this.onDownloadFinished();
                    } else {
                        AudioCacheService.this.broadcastDownloaded(key, toPath);
                    }
                }

            } else if ("com.fenviro.soolking.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra("com.fenviro.soolking.extra.KEY");
                // A cancelled update for a key that is not pending is ignored.
                if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
                    AudioCacheService.this.removePending(key);
                    AudioCacheService.this.onDownloadFinished();
                }

            } else if ("com.fenviro.soolking.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.fenviro.soolking.extra.KEY");
                // Errors are not broadcast. A pending key is just released so that the counter can
                // reach zero.
                if (key != null && key.length() > 0) {
                    if (AudioCacheService.this.isPending(key)) {
                        AudioCacheService.this.removePending(key);
                        AudioCacheService.this.onDownloadFinished();
                    }
                }
            }

        }
    }
}
