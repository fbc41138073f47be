/*
 * Runs playlist load, expand and save requests one at a time on a background worker and reports
 * each outcome through in-app broadcasts. Every request moves a PlaylistStatus that is kept both
 * in a field and in private shared preferences, so other components can poll it through the static
 * status helpers without binding to the service. A loaded or expanded playlist goes into a static
 * field, and later expand and save requests work on it, so an expand needs a prior load or
 * setCurrentPlaylist call. Cancel requests act in onStartCommand, before queuing, and mark the
 * running loader or builder so the worker stops early.
 */
package com.fenvavio.NourMarMusic;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class PlaylistManager extends IntentService {

    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile;
     * setStatus keeps it in step with the stored copy.
     */
    private volatile PlaylistStatus status;
    /**
     * Static so it outlives a single service instance; load and expand replace it, and expand and
     * save read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy change the loader's or builder's state from
     * the main thread while the worker is using them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Set by a cancel request and checked after a load and before an expand builds anything.
     */
    private volatile boolean cancelled;
    /**
     * Obtained in onCreate; every broadcast from this service goes through it, so receivers must
     * register with the local broadcast manager.
     */
    private LocalBroadcastManager broadcastManager;

    // Actions
    public static final String ACTION_LOAD = "com.fenvavio.NourMarMusic.Audioplayer_1599928559_8986c8b5b9.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.fenvavio.NourMarMusic.Audioplayer_1599928559_8986c8b5b9.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.fenvavio.NourMarMusic.Audioplayer_1599928559_8986c8b5b9.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.fenvavio.NourMarMusic.Audioplayer_1599928559_8986c8b5b9.PlaylistManager.action.CANCEL";

    // Broadcast actions
    public static final String BROADCAST_PLAYLIST_LOADED = "com.fenvavio.NourMarMusic.Audioplayer_1599928559_8986c8b5b9.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Carries EXTRA_STATUS with the status name, such as STALE or NOT_FOUND, so receivers can tell
     * why no playlist came back.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.fenvavio.NourMarMusic.Audioplayer_1599928559_8986c8b5b9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.fenvavio.NourMarMusic.Audioplayer_1599928559_8986c8b5b9.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.fenvavio.NourMarMusic.Audioplayer_1599928559_8986c8b5b9.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Always carries EXTRA_STATUS; the filename and playlist id are added only when the failing
     * request had them.
     */
    public static final String BROADCAST_ERROR = "com.fenvavio.NourMarMusic.Audioplayer_1599928559_8986c8b5b9.PlaylistManager.broadcast.ERROR";

    // Keys for extra data in intent.
    public static final String EXTRA_FILENAME = "com.fenvavio.NourMarMusic.PlaylistManager.extra.FILENAME";
    /**
     * A value of zero or less accepts a playlist of any age; when the extra is absent the load
     * handler uses one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvavio.NourMarMusic.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * These four ids name string arrays read in parallel and passed to the builder's addTracks; an
     * expand request needs all four.
     */
    public static final String EXTRA_FILES_RES_ID = "com.fenvavio.NourMarMusic.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.fenvavio.NourMarMusic.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvavio.NourMarMusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvavio.NourMarMusic.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Ignored when the filename is empty.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvavio.NourMarMusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.fenvavio.NourMarMusic.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.fenvavio.NourMarMusic.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Preferences file holding the persisted status under PREF_STATUS; readStatus reads it and
     * putStatus writes it.
     */
    public static final String PREFS_STATE = "com.fenvavio.NourMarMusic.Audioplayer_1599928559_8986c8b5b9.PlaylistManager";

    public static final String PREF_STATUS = "STATUS";

    /**
     * IntentService needs a no-argument constructor; the string names its worker thread. The
     * status stays UNKNOWN until the first request.
     */
    public PlaylistManager() {
        super("Audioplayer_1599928559_8986c8b5b9_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Creates an intent that asks this service to load the playlist from the given file.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Passing a max age of 0 accepts the stored playlist however old it is, overriding the
        // one-day default.
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the file loads and passes the age check; otherwise returns null
     * with the status set to the reason. A cancelled load returns null without changing the
     * status, leaving onHandleIntent to detect the cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the load so the measured age leaves out the time spent reading the
                // file.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (loader.isCancelled()) {
                    // Cancelled.
                    return null;
                }

                if (loader.state == Playlist.PlaylistLoader.LoadState.FAILED) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }

                // Example: saved one hour ago with a one-day limit gives 3,600,000 ≤ 86,400,000,
                // so FRESH. A timestamp in the future gives a negative age, which counts as STALE
                // unless the limit is zero or less.
                long playlistAge = now - loader.timestamp;
                if (maxAgeMillisecs <= 0 ||
                    playlistAge >= 0 && playlistAge <= maxAgeMillisecs) {
                    playlist = new Playlist(loader, this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the new playlist here, before onHandleIntent sends the
                    // loaded broadcast.
                    AudioService.notifyPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }

            } catch (FileNotFoundException e) {
                // The caller then sends PLAYLIST_NOT_LOADED carrying NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing is stored; a stored name that is not an enum constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_STATE, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }


    /**
     * Returns the leading part shared by every ACTION_ and BROADCAST_ constant above.
     */
    public static String getActionPrefix() {
        return "com.fenvavio.NourMarMusic.Audioplayer_1599928559_8986c8b5b9.PlaylistManager.";
    }

    /**
     * Lets other components install the playlist that later expand and save requests act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
     * error broadcast; success sets SAVED and broadcasts the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;
        if (playlist != null) {
            if (filename != null && !("".equals(filename))) {
                setStatus(PlaylistStatus.SAVING);
                // Kept in the field so onDestroy can see it; while the status is SAVING, onDestroy
                // leaves it running.
                loader = new Playlist.PlaylistLoader(playlist);
                if (loader == null) {
                    return;
                }
                try {
                    loader.save(this, filename);
                    success = true;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change goes through here, so the static query helpers see the same value as
     * this instance.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so the stored status is updated before the next step or
     * broadcast runs.
     */
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_STATE, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String currentPlaylistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the field, so each caller sets the failure status before calling this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (currentPlaylistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the stored status, so it answers from any context even when no service instance is
     * running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent call, so the manager exists before the first
        // broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not interrupted on destroy; the builder check below applies either
        // way.
        if (status != PlaylistStatus.SAVING) {
            // Only pending or running loads are marked, so finished or failed states stay as they
            // are.
            if (loader != null && (loader.state == Playlist.PlaylistLoader.LoadState.PENDING || loader.state == Playlist.PlaylistLoader.LoadState.RUNNING)) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (builder != null && (builder.state == Playlist.PlaylistBuilder.BuildState.PENDING || builder.state == Playlist.PlaylistBuilder.BuildState.RUNNING)) {
            builder.cancel();
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(android.content.Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored first so isLoadingOrExpanding reports true for the whole read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is missing; createLoadIntent always sends 0.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // loadPlaylist returns null for both a failure and a cancel; this check tells them
                // apart and reports CANCELLED_LOADING as an error instead of PLAYLIST_NOT_LOADED.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (builder != null && builder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before the broadcast so a receiver calling getCurrentPlaylist sees
                    // the new playlist.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Here the status is whatever loadPlaylist set, such as STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the static playlist; null means nothing has been loaded or
                // set.
                Playlist previousPlaylist = currentPlaylist;
                if (previousPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist playlist = null;
                String previousPlaylistId = previousPlaylist.id;
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only a non-empty filename with the flag set triggers a save; a missing filename
                // is null, passes the first test, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, previousPlaylist.id);
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The new builder takes the previous playlist's id and name, and the lines
                        // below copy its metadata, extras, options and settings, so the result
                        // keeps the same id.
                        builder = new Playlist.PlaylistBuilder(previousPlaylist.id, previousPlaylist.name);
                        if (builder != null) {
                            String[] fileArray = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            builder.metadata = previousPlaylist.metadata;
                            builder.extras = previousPlaylist.extras;
                            builder.options = previousPlaylist.options;
                            builder.settings = previousPlaylist.settings;
                            playlist = builder.addTracks(fileArray, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel from onStartCommand or onDestroy outranks a playlist that was built
                // anyway.
                if (builder != null && builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, previousPlaylistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the previous playlist, before currentPlaylist is
                    // replaced by the expanded one.
                    AudioService.notifyPlaylistExpanded(previousPlaylist);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);

                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, previousPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again for valid input; invalid input goes from here
                // straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread as each intent arrives, so a cancel reaches
            // the loader and builder while the worker is still busy; stopSelf then leads to
            // onDestroy.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                stopSelf();
            }
        }
        // Queues the intent for the worker; a cancel intent is queued too, but onHandleIntent does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
