/*
 * Keeps one in-memory AudioCacheMap of audio items as the active cache, named by currentKey. It
 * downloads, deletes, loads and saves that cache by starting helper services (FileDownloader,
 * AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater) and listening for their local broadcasts.
 * Each receiver turns a helper's result into map updates and into this service's own AudioCache
 * broadcasts. Downloads are tracked by key in pendingDownloads and counted in activeDownloads. The
 * service stays in the foreground from the first started download until the count drops back to
 * zero, and at that point it saves the map if it changed. Maps are passed between components by
 * file name through the static caches registry.
 */
package com.fenvavio.NourMarMusic;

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
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients call the AudioCacheApi methods directly through the ServiceBinder returned by
 * onBind. Other components reach the same operations by sending action intents that onStartCommand
 * dispatches.
 */
public class AudioCacheService extends Service implements AudioCacheApi
{
    /**
     * Static registry of cache maps keyed by cache file name, shared by every instance and every
     * caller of putCache and getCache. It stays null until the first putCache, so getCache returns
     * null before then. ConcurrentHashMap rejects null values, which is why putCache removes the
     * entry instead of storing a null map.
     */
    private static Map<String, AudioCacheMap> caches = null;

    /**
     * The four receivers are created and registered in onCreate, and unregistered and set to null
     * in onDestroy. The null checks in onCreate keep each one from being registered twice on the
     * same instance.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Wall-clock millis of the last status change, cache load or merge. Compared against
     * lastSavedTime to decide whether the map needs saving.
     */
    private long lastChangedTime;
    /**
     * Set only when the saver reports SAVED, so it records when a save finished, not when it
     * started. Example: a change at 1000 followed by a save finishing at 1500 is clean; a later
     * change at 1600 makes the map dirty again. Both fields start at 0, so nothing counts as dirty
     * until the first change.
     */
    private long lastSavedTime;
    /**
     * Name of the cache file whose save is in flight, or "" when none is. startSaver will not
     * restart a save for this name, and the saver receiver ignores results for any other name.
     */
    private String savingFile;
    /**
     * Name of the cache file whose load is in flight, or "" when none is. loadFile will not start
     * a second load for the same name, and loader results count only for this name or for
     * currentKey.
     */
    private String loadingFile;
    /**
     * Every broadcast this service sends or receives goes through this in-process manager, so none
     * of them leave the app.
     */
    LocalBroadcastManager localBroadcast;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Capacity passed to every AudioCacheMap this service creates, both at construction and when
     * switching to a file with no registered map.
     */
    static int getDefaultCapacity()
    {
        return 1024;
    }

    /**
     * Called once for each download started. Each call must be matched later by exactly one
     * decrement in a receiver, because the count reaching zero is what ends foreground mode. Every
     * call reuses the same notification id, so there is only ever one download notification.
     */
    private void showForeground(Notification notification)
    {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Optional external listener that itemListener notifies after its own broadcast. While it is
     * null, status changes are only broadcast.
     */
    private AudioCacheApi.ItemStatusListener statusListener;

    /**
     * Ignores a null or empty name. A null map unregisters the name instead of storing it.
     */
    public static void putCache(String filename, AudioCacheMap map)
    {
        if (filename == null || filename.length() == 0) return;
        if (caches == null) caches = new ConcurrentHashMap<>();
        if (caches == null) return;

        if (map != null) caches.put(filename, map);
        else caches.remove(filename);
    }

    /**
     * Writes the flag "notfound_" + filename = true into the private "AudioCacheService"
     * preferences. For example, "cache1" becomes the key "notfound_cache1". apply() writes the
     * value asynchronously, so the call does not block the caller.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename == null || filename.length() == 0) return;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;

        editor.putBoolean("notfound_" + filename, true);
        editor.apply();
    }

    /**
     * Starts AudioCacheSaver for the given name. Only the file name travels in the intent; the map
     * reaches other components through the static registry, which is why putCache runs before the
     * service is started.
     */
    private void startSaver(String filename, AudioCacheMap map)
    {
        if (filename == null || filename.length() == 0) return;
        if (map == null) return;
        // Skips a second save of the same file while one is running. A save under a different name
        // replaces savingFile, and from then on the saver receiver ignores results for the older
        // name.
        if (filename.equals(savingFile)) return;

        Intent saveIntent = new Intent(this, AudioCacheSaver.class);
        putCache(filename, map);
        saveIntent.putExtra("com.fenvavio.NourMarMusic.extra.FILENAME", filename);
        savingFile = filename;

        // On API 26 and later this uses startForegroundService; on older versions ContextCompat
        // falls back to startService.
        ContextCompat.startForegroundService(this, saveIntent);
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, or when nothing
     * is stored under the name.
     */
    public static AudioCacheMap getCache(String filename)
    {
        if (filename == null || filename.length() == 0) return null;
        if (caches == null) return null;

        return caches.get(filename);
    }

    /**
     * Name of the cache file that currentMap belongs to; it is "" until switchCache sets it. It is
     * the fallback file name for SAVE_CACHE and LOAD_CACHE, and each download intent carries it so
     * the replies can be matched.
     */
    String currentKey = "";
    /**
     * A cache file name to load once the running save ends. The saver receiver starts it and
     * clears it, and loadFile also clears it when that name is loaded directly.
     */
    private String queuedLoad = "";
    /**
     * Keys of downloads in progress. It is created lazily and reset to null whenever it becomes
     * empty, so null means no downloads are pending.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of started downloads not yet finished, cancelled or failed. Receivers clamp it at
     * zero.
     */
    private int activeDownloads;

    /**
     * Saves currentMap under currentKey only when it is dirty. startSaver still drops the request
     * if currentKey is empty or currentMap is null.
     */
    private void saveIfChanged()
    {
        if (isChangedSinceSave())
        {
            startSaver(currentKey, currentMap);
        }
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.fenvavio.NourMarMusic.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.fenvavio.NourMarMusic.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.fenvavio.NourMarMusic.extra.TO_PATH", toPath);
        localBroadcast.sendBroadcast(broadcastIntent);
    }

    private boolean isChangedSinceSave()
    {
        return lastChangedTime > lastSavedTime;
    }

    /**
     * Builds the builder once, on the "audio_cache" channel that onCreate creates. Later callers
     * change only the content text and progress on the same builder, and setOnlyAlertOnce keeps
     * those updates silent after the first.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
            .setContentTitle(getString(R.string.status_downloading))
            .setCategory(Notification.CATEGORY_SERVICE)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setTicker("")
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setShowWhen(false);
        return notificationBuilder;
    }

    /**
     * The set ignores duplicates. A key added by download() and again when the DOWNLOADING reply
     * arrives is stored once.
     */
    private void addPending(String key)
    {
        if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    /**
     * Attached to every map this service creates or adopts. It reports deletions done by the map
     * as a DELETED broadcast on success, or as an ERROR broadcast whose message names the path on
     * failure.
     */
    private AudioCacheMap.FileDeleteListener mapListener = new AudioCacheMap.FileDeleteListener()
    {
        @Override
        public void onFileDeleted(String key, String path, boolean success)
        {
            if (success)
                broadcastDeleted(key, path);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * Created at construction so the accessors work even before onCreate. onCreate replaces it if
     * it is null or the shared EMPTY map.
     */
    AudioCacheMap currentMap = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), mapListener);

    /**
     * Does nothing for an empty name, so a SAVE_CACHE with no name while currentKey is still empty
     * has no effect.
     */
    final void saveCache(String filename)
    {
        startSaver(filename, currentMap);
    }

    /**
     * These three setters delegate to the map. After onDestroy has set currentMap to null they do
     * nothing.
     */
    public final void setProgress(String key, int progress)
    {
        if (currentMap != null) currentMap.setProgress(key, progress);
    }

    public final void setProgressAndState(String key, int progress, CacheItem.DownloadState state)
    {
        if (currentMap != null) currentMap.setProgressAndState(key, progress, state);
    }

    public final void setState(String key, CacheItem.DownloadState state)
    {
        if (currentMap != null) currentMap.setState(key, state);
    }

    /**
     * Installed as the status listener of each adopted map. Every change stamps lastChangedTime,
     * which makes the map dirty for saveIfChanged. It then broadcasts STATUS_CHANGE with the enum
     * name of the state and the key, and finally forwards the change to statusListener.
     */
    private ItemStatusListener itemListener = new ItemStatusListener()
    {
        @Override
        public final void onStatusChanged(String key, CacheItem.DownloadState state)
        {
            lastChangedTime = System.currentTimeMillis();

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.fenvavio.NourMarMusic.AudioCache.broadcast.STATUS_CHANGE");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.fenvavio.NourMarMusic.extra.STATUS", state.name());
            broadcastIntent.putExtra("com.fenvavio.NourMarMusic.extra.FILE", key);
            localBroadcast.sendBroadcast(broadcastIntent);

            if (statusListener != null)
            statusListener.onStatusChanged(key, state);
        }
    };

    final void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.fenvavio.NourMarMusic.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.fenvavio.NourMarMusic.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.fenvavio.NourMarMusic.extra.TO_PATH", toPath);
        localBroadcast.sendBroadcast(broadcastIntent);
    }

    /**
     * Each bind gets a new binder around this instance.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        localBroadcast = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // API 26 and later require a channel before notifications can be posted. This one is low
        // importance, hidden on the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        if (currentMap == null || currentMap == AudioCacheMap.EMPTY) currentMap = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), mapListener);
        // The map created by the field initializer has only its delete listener, so the status
        // listener is attached here.
        currentMap.statusListener = itemListener;

        if (downloaderReceiver == null)
        {
            // Each filter also lists CATEGORY_DEFAULT. Intent filters match only when every
            // category on the intent is in the filter, and the helpers' broadcasts may carry that
            // category.
            IntentFilter downloadFilter = new IntentFilter("com.fenvavio.NourMarMusic.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.fenvavio.NourMarMusic.FileDownloader.broadcast.DOWNLOADING");
            downloadFilter.addAction("com.fenvavio.NourMarMusic.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("com.fenvavio.NourMarMusic.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.fenvavio.NourMarMusic.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new AudioCacheService.FileDownloaderReceiver();
            if (downloaderReceiver != null)
            localBroadcast.registerReceiver(downloaderReceiver, downloadFilter);
        }

        if (saverReceiver == null)
        {
            IntentFilter saverFilter = new IntentFilter("com.fenvavio.NourMarMusic.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.fenvavio.NourMarMusic.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.fenvavio.NourMarMusic.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheService.AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                localBroadcast.registerReceiver(saverReceiver, saverFilter);
                // "" means no save is in flight.
                savingFile = "";
            }
        }

        if (loaderReceiver == null)
        {
            IntentFilter loaderFilter = new IntentFilter("com.fenvavio.NourMarMusic.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.fenvavio.NourMarMusic.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.fenvavio.NourMarMusic.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.fenvavio.NourMarMusic.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheService.AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                localBroadcast.registerReceiver(loaderReceiver, loaderFilter);
                // "" means no load is in flight.
                loadingFile = "";
            }
        }

        if (updaterReceiver == null)
        {
            IntentFilter updaterFilter = new IntentFilter("com.fenvavio.NourMarMusic.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.fenvavio.NourMarMusic.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.fenvavio.NourMarMusic.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            localBroadcast.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    /**
     * The receivers are unregistered before the final saveIfChanged, so that last save is started
     * but its SAVED reply is no longer handled here.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            localBroadcast.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null)
        {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null)
        {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // This runs while currentMap and currentKey are still set; the final save uses them.
        saveIfChanged();

        // The map may stay in the static registry after this. Detaching the listeners stops it
        // calling back into a destroyed service.
        if (currentMap != null)
        {
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }

        // From here on, the accessors return their fallback values and the setters do nothing.
        currentMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action; unknown actions fall through to the return.
     * START_NOT_STICKY means the system will not recreate the service after killing it unless
     * start intents are still pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();

        if (action.equals("com.fenvavio.NourMarMusic.AudioCache.action.START"))
        {
            // nothing to do, starting the service is enough
        }
        else if (action.equals("com.fenvavio.NourMarMusic.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("com.fenvavio.NourMarMusic.extra.FILENAME");
            // A missing name falls back to currentKey. If both are empty, filename stays null or
            // empty and saveCache does nothing.
            if (filename == null || filename.length() == 0) { if (currentKey != null && currentKey.length() > 0) filename = currentKey; }
            // The flag defaults to false, which means save unconditionally. With true, a save
            // happens only when lastChangedTime is later than lastSavedTime.
            boolean onlyIfChanged = intent.getBooleanExtra("com.fenvavio.NourMarMusic.extra.ONLY_IF_CHANGED", false);

            if (!onlyIfChanged || isChangedSinceSave())
                saveCache(filename);
        }
        else if (action.equals("com.fenvavio.NourMarMusic.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.fenvavio.NourMarMusic.extra.FILENAME");
            // Uses the same fallback as SAVE_CACHE. loadFile then ignores an empty name or a name
            // that is already loading.
            if (filename == null || filename.length() == 0) { if (currentKey != null && currentKey.length() > 0) filename = currentKey; }

            loadFile(filename);
        }
        else if (action.equals("com.fenvavio.NourMarMusic.AudioCache.action.SET_ITEM"))
        {
            // not handled here
        }
        else if (action.equals("com.fenvavio.NourMarMusic.AudioCache.action.DOWNLOAD"))
        {
            // FROM_URI is both the source address and the cache key. The boolean result of
            // download is discarded here.
            String from = intent.getStringExtra("com.fenvavio.NourMarMusic.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.fenvavio.NourMarMusic.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.fenvavio.NourMarMusic.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.fenvavio.NourMarMusic.extra.AUTOPLAY_INTENT");
            download(from, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.fenvavio.NourMarMusic.AudioCache.action.DELETE"))
        {
            // DELETE also takes its key from the FROM_URI extra.
            String key = intent.getStringExtra("com.fenvavio.NourMarMusic.extra.FROM_URI");
            deleteCached(key);
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent)
    {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }


    /**
     * Returns true when the key is already pending, when it is cached and its file exists, or when
     * a new download was started. Returns false when there is no map, the key is empty, or there
     * is no connection. With overwrite set, the cache check is skipped. A cached entry whose file
     * is gone falls through to a fresh download.
     */
    public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent onFinishIntent)
    {
        // This check comes before the null and empty checks; isPending handles a null key itself.
        if (isPending(key)) return true;

        if (currentMap == null) return false;
        if (key == null || key.length() == 0) return false;
        if (!overwrite && currentMap.isCached(key))
        {
            String toPath = currentMap.getPath(key);
            File target = new File(toPath);
            if (target.exists())
            {
                // An item served from cache is marked READY and announced with ALREADY_IN_CACHE;
                // no foreground notification is shown and no counter changes.
                currentMap.setState(key, CacheItem.DownloadState.READY);
                broadcastAlreadyInCache(key, toPath);
                return true;
            }
        }
        // Connectivity is checked only after the cache check, so items that are already cached are
        // still served offline.
        if (!ConnectionChecker.isAvailable()) return false;
        // Raises activeDownloads before the download starts. The matching decrement comes from a
        // DOWNLOADED, CANCELLED or ERROR reply.
        showForeground(getNotificationBuilder().setContentText("").build());

        currentMap.setState(key, CacheItem.DownloadState.QUEUED);
        // The cache directory must exist before a path inside it is created and handed to the
        // downloader.
        new File(currentMap.getDirectory()).mkdirs();
        String toPath = currentMap.createPath(key);

        // The new path is stored in the map first, and the intent then reads it back with getPath.
        currentMap.setPath(key, toPath);

        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra("com.fenvavio.NourMarMusic.extra.FROM_URI", key);
        downloadIntent.putExtra("com.fenvavio.NourMarMusic.extra.TO_PATH", currentMap.getPath(key));
        downloadIntent.putExtra("com.fenvavio.NourMarMusic.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.fenvavio.NourMarMusic.extra.AUTOPLAY", autoplay);
        // Tags the download with the cache file that is current now. FileDownloaderReceiver
        // compares this tag with currentKey, which may have changed by the time the reply arrives.
        downloadIntent.putExtra("com.fenvavio.NourMarMusic.extra.AUDIO_CACHE_FILENAME", currentKey);
        downloadIntent.putExtra("com.fenvavio.NourMarMusic.extra.TIMESTAMP", System.currentTimeMillis());
        if (onFinishIntent != null) downloadIntent.putExtra("com.fenvavio.NourMarMusic.extra.AUTOPLAY_INTENT", onFinishIntent);
        downloadIntent.putExtra("com.fenvavio.NourMarMusic.extra.OVERWRITE", false);
        // Passed to the downloader as a list of MIME types it should not accept.
        ArrayList<String> mimes = new ArrayList<>();
        mimes.add("text/html");
        downloadIntent.putStringArrayListExtra("com.fenvavio.NourMarMusic.extra.UNACCEPTABLE_MIME_TYPES", mimes);
        startService(downloadIntent);
        // Adding the key to pending after startService means a repeated request for this key
        // returns early at the isPending check.
        addPending(key);
        return true;
    }

    public final String getCacheDirectory()
    {
        if (currentMap != null) return currentMap.getDirectory();
        else return "";
    }

    /**
     * A plain download: no overwrite, no autoplay, no completion intent.
     */
    public final boolean downloadFile(String key)
    {
        return download(key, false, false, null);
    }

    /**
     * Ignores an empty name and a load already running for the same name. loadingFile is set
     * before the service starts, so the loader's replies for this name are accepted.
     */
    final void loadFile(String filename)
    {
        if (filename == null || filename.length() == 0) return;
        if (filename.equals(loadingFile)) return;

        Intent loadIntent = new Intent(this, AudioCacheLoader.class);
        loadIntent.putExtra("com.fenvavio.NourMarMusic.extra.FILENAME", filename);
        loadingFile = filename;
        startService(loadIntent);

        // A queued request for this name is dropped because it is now loading.
        if (filename.equals(queuedLoad)) queuedLoad = "";
    }

    final void broadcastDeleted(String fromUri, String toPath)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.fenvavio.NourMarMusic.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.fenvavio.NourMarMusic.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.fenvavio.NourMarMusic.extra.TO_PATH", toPath);
        localBroadcast.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns true whenever there is a connection and the key is cached, even if the path is empty
     * or the deletion later fails. The actual outcome arrives as a DELETED or ERROR broadcast.
     */
    public final boolean deleteCached(String key)
    {
        if (currentMap == null) return false;
        if (key == null || key.length() == 0) return false;
        if (ConnectionChecker.isAvailable() && currentMap.isCached(key))
        {
            String path = currentMap.getPath(key);
            if (path != null && path.length() > 0)
            {
                if (new File(path).exists())
                {
                    // The callback runs after the delete and clears the cached flag, resets the
                    // state to READY and broadcasts DELETED. key and path are captured by the
                    // callback.
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onComplete(boolean result)
                        {
                            if (result)
                            {
                                currentMap.setCached(key, false);
                                currentMap.setState(key, CacheItem.DownloadState.READY);
                                broadcastDeleted(key, path);
                            }
                            else
                            {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                }
                else
                {
                    // The file is already gone, so only the map is updated; no DELETED broadcast
                    // is sent.
                    currentMap.setCached(key, false);
                    currentMap.setState(key, CacheItem.DownloadState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * This accessor and the ones below delegate to currentMap. After onDestroy they return an
     * empty item, false or "".
     */
    public final CacheItem getItem(String key)
    {
        if (currentMap != null) return currentMap.getItem(key);
        return CacheItem.empty();
    }

    /**
     * True when the map has an entry for the key, whether or not its file is cached.
     */
    public final boolean isTracked(String key)
    {
        if (currentMap != null) return currentMap.contains(key);
        return false;
    }

    public final boolean isCached(String key)
    {
        if (currentMap != null) return currentMap.isCached(key);
        return false;
    }

    public final String getCachePath(String key)
    {
        if (currentMap != null) return currentMap.getPath(key);
        return "";
    }

    public final String getFileName(String key)
    {
        if (currentMap != null) return currentMap.getFileName(key);
        return "";
    }

    final void broadcastLoaded(String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.fenvavio.NourMarMusic.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.fenvavio.NourMarMusic.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(broadcastIntent);
    }

    final void broadcastCancelled(String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.fenvavio.NourMarMusic.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.fenvavio.NourMarMusic.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends ERROR with an empty FILE and no ERROR_MESSAGE. broadcastErrorMessage uses the same
     * action, so listeners can tell the two apart only by which extras are present.
     */
    final void broadcastError()
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.fenvavio.NourMarMusic.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.fenvavio.NourMarMusic.extra.FILE", "");
        localBroadcast.sendBroadcast(broadcastIntent);
    }

    final void broadcastErrorMessage(String key, String message)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.fenvavio.NourMarMusic.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.fenvavio.NourMarMusic.extra.ERROR_MESSAGE", message);
        broadcastIntent.putExtra("com.fenvavio.NourMarMusic.extra.FILE", key);
        localBroadcast.sendBroadcast(broadcastIntent);
    }

    public final void setCached(String key, boolean cached)
    {
        if (currentMap != null) currentMap.setCached(key, cached);
    }

    /**
     * Safe to call with a null key or while the set is null; both give false.
     */
    final boolean isPending(String key)
    {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * tagged with another cache file. Only keys still pending here change the download count, so
     * results for downloads started elsewhere leave activeDownloads balanced.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.fenvavio.NourMarMusic.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.fenvavio.NourMarMusic.extra.KEY");
                if (key == null || key.length() == 0) return;

                String path = intent.getStringExtra("com.fenvavio.NourMarMusic.extra.PATH");
                boolean autoplay = intent.getBooleanExtra("com.fenvavio.NourMarMusic.extra.AUTOPLAY", false);
                // Sends the completion intent if the reply asks for autoplay. A cancelled
                // PendingIntent is ignored so the bookkeeping below still runs.
                if (autoplay)
                {
                    PendingIntent pendingIntent = intent.getParcelableExtra("com.fenvavio.NourMarMusic.extra.AUTOPLAY_INTENT");
                    if (pendingIntent != null)
                    {
                        try { pendingIntent.send(); } catch (PendingIntent.CanceledException e) {}
                    }
                }

                if (isPending(key))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }

                    broadcastDownloaded(key, path);

                    activeDownloads--;
                    // When the last download ends, the count is clamped at zero, the map is saved
                    // if dirty, and stopForeground(true) removes the notification.
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                else
                {
                    // A key that is not pending is still announced as downloaded, but no counters
                    // change.
                    broadcastDownloaded(key, path);
                }
            }
            else if ("com.fenvavio.NourMarMusic.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.fenvavio.NourMarMusic.extra.KEY");
                if (key == null || key.length() == 0) return;

                if (isPending(key))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.fenvavio.NourMarMusic.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.fenvavio.NourMarMusic.extra.KEY");
                if (key == null || key.length() == 0) return;

                if (isPending(key))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles the downloader's replies. correctFile is true when the reply's tag equals
     * currentKey. Example: a download started while currentKey was "a" replies after a switch to
     * "b"; correctFile is then false, and the reply still updates the "b" map if that map contains
     * the key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.fenvavio.NourMarMusic.extra.AUDIO_CACHE_FILENAME");
            boolean correctFile = filename != null && filename.equals(currentKey);

            // Marks the item DOWNLOADING, records it as pending, and rebroadcasts the event under
            // the AudioCache action.
            if ("com.fenvavio.NourMarMusic.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String key = intent.getStringExtra("com.fenvavio.NourMarMusic.extra.FROM_URI");
                if (key == null || key.length() == 0) return;
                if (!correctFile && !currentMap.contains(key)) return;
                String path = intent.getStringExtra("com.fenvavio.NourMarMusic.extra.TO_PATH");

                currentMap.setState(key, CacheItem.DownloadState.DOWNLOADING);
                addPending(key);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.fenvavio.NourMarMusic.AudioCache.broadcast.DOWNLOADING");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.fenvavio.NourMarMusic.extra.FROM_URI", key);
                broadcastIntent.putExtra("com.fenvavio.NourMarMusic.extra.TO_PATH", path);
                localBroadcast.sendBroadcast(broadcastIntent);
            }

            // Updates the map only when the reply belongs to the current file or the map already
            // tracks the key. Unlike the other actions, it does not return early, so the handoff
            // to the updater below can still run.
            if ("com.fenvavio.NourMarMusic.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String key = intent.getStringExtra("com.fenvavio.NourMarMusic.extra.FROM_URI");
                if (key == null || key.length() == 0) return;
                if (!correctFile && !currentMap.contains(key)) {}
                else
                {
                    String path = intent.getStringExtra("com.fenvavio.NourMarMusic.extra.TO_PATH");
                    currentMap.setCached(key, true);
                    currentMap.setState(key, CacheItem.DownloadState.DOWNLOADED);

                    boolean autoplay = intent.getBooleanExtra("com.fenvavio.NourMarMusic.extra.AUTOPLAY", false);
                    if (autoplay)
                    {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.fenvavio.NourMarMusic.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null)
                        {
                            try { pendingIntent.send(); } catch (PendingIntent.CanceledException e) {}
                        }
                    }

                    // Computed before the key is removed from pending, because isPending would be
                    // false afterwards. Example: a pending key with correctFile false gives false
                    // here, so the count is still decremented.
                    boolean unmanageable = !correctFile && !isPending(key);
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }

                    broadcastDownloaded(key, path);

                    if (!unmanageable)
                    {
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                // A reply tagged with another cache file is forwarded to AudioCacheUpdater with
                // SET_DOWNLOADED so that file records the download too. This runs even when the
                // current map also contained the key and was updated above.
                boolean otherFile = !correctFile;
                if (otherFile)
                {
                    // the download belongs to another cache file, let the updater record it there
                    String toPath = intent.getStringExtra("com.fenvavio.NourMarMusic.extra.TO_PATH");

                    if (filename != null && !filename.isEmpty() &&
                        key != null && !key.isEmpty() &&
                        toPath != null && !toPath.isEmpty())
                    {
                        Intent updaterIntent = new Intent("com.fenvavio.NourMarMusic.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                            getApplicationContext(), AudioCacheUpdater.class);
                        // Copies all of the downloader's extras first, then sets the file name,
                        // key and path extras the updater reads.
                        if (intent != null) updaterIntent.putExtras(intent.getExtras());

                        updaterIntent.putExtra("com.fenvavio.NourMarMusic.extra.AUDIO_CACHE_FILENAME", filename);
                        updaterIntent.putExtra("com.fenvavio.NourMarMusic.extra.KEY", key);
                        updaterIntent.putExtra("com.fenvavio.NourMarMusic.extra.PATH", toPath);

                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            }

            // Updates the shared download notification with the byte counts.
            if ("com.fenvavio.NourMarMusic.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String key = intent.getStringExtra("com.fenvavio.NourMarMusic.extra.FROM_URI");
                if (key == null || key.length() == 0) return;
                if (!correctFile && !currentMap.contains(key)) return;

                long progress = intent.getLongExtra("com.fenvavio.NourMarMusic.extra.PROGRESS_BYTES", 0);
                long total = intent.getLongExtra("com.fenvavio.NourMarMusic.extra.TOTAL_BYTES", 0);
                String title = intent.getStringExtra("com.fenvavio.NourMarMusic.extra.TO_PATH");
                // show only the file name part of the target path
                title = title != null ? title : ""; { int i; if (title != null && ((i = title.lastIndexOf('/')) >= 0 || (i = title.lastIndexOf('\\')) >= 0)) title = title.substring(i + 1); }
                Notification notification = getNotificationBuilder()
                    .setContentText(title)
                    .setProgress((int) total, (int) progress, false)
                    .build();
                // Uses the same id as startForeground, so this replaces the foreground
                // notification instead of adding a second one.
                notificationManager.notify(R.id.audio_download_notification, notification);
            }

            // Marks the item CANCELLED. The count is decremented when the reply belongs to the
            // current file or the key is pending.
            if ("com.fenvavio.NourMarMusic.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.fenvavio.NourMarMusic.extra.FROM_URI");
                if (key == null || key.length() == 0) return;
                if (!correctFile && !currentMap.contains(key)) return;

                currentMap.setState(key, CacheItem.DownloadState.CANCELLED);
                if (correctFile || isPending(key))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            // Marks the item ERROR and broadcasts the downloader's message, or a generic error if
            // it sent none. The same release bookkeeping as CANCELLED follows.
            if ("com.fenvavio.NourMarMusic.FileDownloader.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.fenvavio.NourMarMusic.extra.FROM_URI");
                if (key == null || key.length() == 0) return;
                if (!correctFile && !currentMap.contains(key)) return;

                currentMap.setState(key, CacheItem.DownloadState.ERROR);
                String message = intent.getStringExtra("com.fenvavio.NourMarMusic.extra.ERROR_MESSAGE");
                if (message == null || message.length() == 0)
                broadcastError();
                else
                broadcastErrorMessage(key, message);

                if (correctFile || isPending(key))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles the loader's replies. A plain load must match loadingFile or currentKey. A
     * MERGE_AND_DELETE load folds another file's map into the current cache and then removes that
     * file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.fenvavio.NourMarMusic.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.fenvavio.NourMarMusic.extra.FILENAME");
                if (filename == null || filename.length() == 0) return;

                boolean merge = intent.getBooleanExtra("com.fenvavio.NourMarMusic.extra.MERGE_AND_DELETE", false);
                if (merge)
                {
                    // A merge of the current file into itself is ignored.
                    if (!filename.equals(currentKey))
                    {
                        AudioCacheMap newMap = getCache(filename);
                        if (newMap != null)
                        {
                            newMap.deleteListener = mapListener;
                            newMap.statusListener = itemListener;

                            // mergeFrom is given the previous map. The merged map is then
                            // registered under currentKey, not under filename, so its contents now
                            // belong to the current cache; currentKey itself does not change.
                            if (newMap != currentMap && currentMap != null)
                            newMap.mergeFrom(currentMap);
                            currentMap = newMap;

                            putCache(currentKey, currentMap);

                            // getFileStreamPath resolves the name inside the app's private files
                            // directory. That source file is deleted once its contents have been
                            // merged.
                            final File file = getFileStreamPath(filename);
                            final String path = file.getAbsolutePath();

                            if (file.exists())
                            new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                @Override
                                public void onComplete(boolean result)
                                {
                                    if (result) Log.d("AudioCacheService", "Successfully deleted cache " + path);
                                    else Log.e("AudioCacheService", "Unable to delete cache " + path);
                                }
                            }).execute(path);

                            // The source file is flagged as not found and dropped from the
                            // registry, since its data now lives in the current cache.
                            markNotFound(AudioCacheService.this, filename);
                            if (caches != null && filename.length() > 0) caches.remove(filename);

                            // Marks the merged map dirty so the next saveIfChanged writes it under
                            // currentKey.
                            lastChangedTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                }
                else
                {
                    if (filename.equals(currentKey) || filename.equals(loadingFile))
                    {
                        // loadingFile is cleared only after switchCache returns. If switchCache
                        // asks loadFile for this same name, the in-flight check in loadFile
                        // ignores it.
                        switchCache(filename, true);
                        if (filename.equals(queuedLoad)) queuedLoad = "";

                        // Stamps lastChangedTime so the loaded map counts as unsaved.
                        lastChangedTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFile = "";
                    }
                }
            }
            else if ("com.fenvavio.NourMarMusic.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.fenvavio.NourMarMusic.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile))
                {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }
            else if ("com.fenvavio.NourMarMusic.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra("com.fenvavio.NourMarMusic.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.fenvavio.NourMarMusic.extra.MERGE_AND_DELETE", false);

                // In merge mode a missing file is only flagged in preferences. Otherwise a missing
                // file for the running load is reported as a generic error.
                if (merge)
                {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFile))
                {
                    broadcastError();
                    loadingFile = "";
                }
            }
            else if ("com.fenvavio.NourMarMusic.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.fenvavio.NourMarMusic.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.fenvavio.NourMarMusic.extra.MERGE_AND_DELETE", false);

                // Errors from merge loads are not reported.
                if (!merge && filename != null && filename.equals(loadingFile))
                {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Handles the saver's replies. Only replies for savingFile count. Each of them frees the save
     * slot and starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.fenvavio.NourMarMusic.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.fenvavio.NourMarMusic.extra.FILENAME");
                if (filename == null || !filename.equals(savingFile)) return;

                // Only a successful save updates lastSavedTime. After a cancel or error the map
                // stays dirty, so a later saveIfChanged tries again.
                lastSavedTime = System.currentTimeMillis();

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.fenvavio.NourMarMusic.AudioCache.broadcast.SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.fenvavio.NourMarMusic.extra.FILENAME", filename);
                localBroadcast.sendBroadcast(broadcastIntent);
                savingFile = "";

                if (queuedLoad != null && queuedLoad.length() > 0)
                {
                    loadFile(queuedLoad);
                    queuedLoad = "";
                }
            }
            else if ("com.fenvavio.NourMarMusic.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.fenvavio.NourMarMusic.extra.FILENAME");
                if (filename != null && filename.equals(savingFile))
                {
                    broadcastCancelled(filename);
                    savingFile = "";

                    if (queuedLoad != null && queuedLoad.length() > 0)
                    {
                        loadFile(queuedLoad);
                        queuedLoad = "";
                    }
                }
            }
            else if ("com.fenvavio.NourMarMusic.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.fenvavio.NourMarMusic.extra.FILENAME");
                if (filename != null && filename.equals(savingFile))
                {
                    broadcastError();
                    savingFile = "";

                    if (queuedLoad != null && queuedLoad.length() > 0)
                    {
                        loadFile(queuedLoad);
                        queuedLoad = "";
                    }
                }
            }
        }
    }

    /**
     * Makes filename's map the current one and always sets currentKey to filename. If the registry
     * has no map for the name, a new empty map is registered and a load is requested. Otherwise
     * the registered map is adopted with this service's listeners attached, and with merge set it
     * receives the previous map's entries through mergeFrom.
     */
    final void switchCache(String filename, boolean merge)
    {
        AudioCacheMap newMap = getCache(filename);
        if (newMap == null)
        {
            currentMap = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), mapListener);
            currentMap.statusListener = itemListener;
            putCache(filename, currentMap);
            loadFile(filename);
        }
        else
        {
            newMap.deleteListener = mapListener;
            newMap.statusListener = itemListener;

            // The identity check keeps a map from merging with itself when switching to the file
            // that is already current.
            if (merge && currentMap != null && newMap != currentMap)
            newMap.mergeFrom(currentMap);
            currentMap = newMap;
        }
        currentKey = filename;
    }
}
