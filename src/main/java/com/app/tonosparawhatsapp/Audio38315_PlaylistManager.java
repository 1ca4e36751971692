/*
 * Runs playlist jobs one at a time on the IntentService worker thread. LOAD reads a playlist file
 * and checks its age, EXPAND rebuilds the current playlist with tracks taken from string-array
 * resources, and SAVE writes the current playlist to a file; each result goes out as a broadcast.
 * Every status change is kept both in an instance field, which feeds broadcast extras, and in
 * private SharedPreferences, which the static status queries read back. The playlist lives in a
 * static field, so EXPAND and SAVE need an earlier successful LOAD or a setCurrentPlaylist call.
 * CANCEL is acted on in onStartCommand on the main thread, through volatile flags that the worker
 * checks after loading and expanding.
 */
package com.app.tonosparawhatsapp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves the playlist on a
 * separate handler thread and reports the results through broadcasts.
 */
public class Audio38315_PlaylistManager extends IntentService {
    // Intent actions and extras
    private static final String ACTION_LOAD = "com.app.tonosparawhatsapp.Audio38315.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.app.tonosparawhatsapp.Audio38315.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.app.tonosparawhatsapp.Audio38315.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.app.tonosparawhatsapp.Audio38315.PlaylistManager.action.CANCEL";
    /**
     * Error broadcasts always carry EXTRA_STATUS, taken from the status field when they are sent,
     * plus whichever of filename or playlist id the caller passes as non-null.
     */
    private static final String BROADCAST_ERROR = "com.app.tonosparawhatsapp.Audio38315.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.app.tonosparawhatsapp.Audio38315.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.app.tonosparawhatsapp.Audio38315.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.app.tonosparawhatsapp.Audio38315.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.app.tonosparawhatsapp.Audio38315.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_PLAYLIST_ID = "com.app.tonosparawhatsapp.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILENAME = "com.app.tonosparawhatsapp.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.app.tonosparawhatsapp.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.app.tonosparawhatsapp.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.app.tonosparawhatsapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.app.tonosparawhatsapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.app.tonosparawhatsapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Holds a PlaylistStatus name, so receivers can tell NOT_FOUND, STALE and the error states
     * apart.
     */
    private static final String EXTRA_STATUS = "com.app.tonosparawhatsapp.PlaylistManager.extra.STATUS";
    /**
     * Read as a long; a value of zero or less turns off the staleness check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.app.tonosparawhatsapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /* PlaylistManager shared preferences key */
    private static final String PLAYLIST_MANAGER_PREFS_KEY = "com.app.tonosparawhatsapp.Audio38315.PlaylistManager";
    /**
     * The single preference entry; it holds PlaylistStatus.name() so getStatus can rebuild it with
     * valueOf.
     */
    private static final String PLAYLIST_MANAGER_PREF_STATUS = "STATUS";
    /* The currently loaded playlist */
    private static Playlist currentPlaylist;
    /* The status of the PlaylistManager */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /* The playlist file store */
    private volatile PlaylistFileStore fileStore;
    /* The playlist expander */
    private volatile PlaylistExpander expander;
    /* Whether job has been cancelled */
    private volatile boolean cancelled;


    /**
     * The name given to super names the IntentService worker thread on which onHandleIntent runs.
     */
    public Audio38315_PlaylistManager() {
        super("Audio38315_PlaylistManager");
    }


    /**
     * Static, so it is shared by every instance and visible to callers without a service
     * reference; it is set by LOAD and EXPAND and read by EXPAND and SAVE.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /**
     * Returns a playlist only when the file loads and is fresh; every other outcome returns null
     * and leaves its reason in status (FRESH, STALE, NOT_FOUND, ERROR_LOADING, or LOADING
     * unchanged on a quiet cancel). The new store goes into the shared fileStore field so
     * onDestroy and onStartCommand can mark it cancelled.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {
        Playlist playlist = null;

        fileStore = new PlaylistFileStore();
        if (fileStore != null) {
            try {
                // Attempt to load playlist file.
                long currentTime = System.currentTimeMillis();
                // currentTime is taken before loading, so the load's own duration never counts
                // toward the file's age. A cancelled load that throws nothing leaves the status at
                // LOADING and returns null; a failed one sets ERROR_LOADING.
                fileStore.load(this, filename);

                // If the job wasn't cancelled while the file was loading.
                if (!fileStore.isCancelled() && !fileStore.isFailed()) {
                    // Example with the default one-day limit of 86,400,000 ms: a timestamp
                    // 90,000,000 ms before currentTime gives fileAge 90,000,000, which exceeds the
                    // limit, so the status becomes STALE. A timestamp later than currentTime gives
                    // a negative age and is also treated as stale.
                    long fileAge = currentTime - fileStore.timestamp;
                    // If playlist file was loaded successfully, check if it's stale.
                    if ((maxAgeMilliseconds <= 0) || (fileAge >= 0 && fileAge <= maxAgeMilliseconds)) {
                        // If it's not stale, then read-in the playlist.
                        playlist = fileStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        // Else it is stale; the playlist should be expanded.
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (fileStore.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file is kept apart from other I/O failures so that the NOT_LOADED
                // broadcast can report NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // The caller tells "not loaded" from "loaded" by null, and tells the reasons apart through
        // status.
        return playlist;
    }


    /**
     * Answers UNKNOWN until setStatus has written the preference once; after that it returns the
     * last stored status, even from an earlier service run.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = contextWrapper.getSharedPreferences(
                PLAYLIST_MANAGER_PREFS_KEY, Context.MODE_PRIVATE);
        if (sharedPref != null && sharedPref.contains(PLAYLIST_MANAGER_PREF_STATUS)) {
            String statusName = sharedPref.getString(PLAYLIST_MANAGER_PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            // The stored string always comes from status.name() in setStatus, so it matches a
            // constant of the enum.
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }


    /**
     * Reads persisted state only, so it works from any ContextWrapper without a running service.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }


    /**
     * True while a LOAD or EXPAND job has set its status and not yet reached an outcome.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }


    /**
     * True while a SAVE or EXPAND job is in progress, by the persisted status.
     */
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }


    /**
     * Lets callers supply the playlist that EXPAND and SAVE work on without running LOAD first.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    /**
     * A null playlist or a null or empty filename never reaches the store and ends in
     * ERROR_SAVING. SAVED is broadcast only after save returns without throwing.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = false;

        if (playlist == null || filename == null || "".equals(filename)) {
            error = true;
        } else {
            // Set here as well as in ACTION_SAVE because EXPAND calls this method directly;
            // onDestroy checks for SAVING to let a write finish.
            setStatus(PlaylistStatus.SAVING);
            fileStore = new PlaylistFileStore(playlist);

            try {
                if (fileStore != null) {
                    fileStore.save(this, filename);
                    // SAVED is set before the broadcast so that receivers querying getStatus
                    // already see it.
                    setStatus(PlaylistStatus.SAVED);

                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);
                }
            } catch (IOException e) {
                e.printStackTrace();
                error = true;
            }
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // The status is set before broadcastError because broadcastError puts the status field
            // into EXTRA_STATUS.
            broadcastError(filename, null);
        }
    }


    /**
     * Updates the field first, for broadcast extras on this thread, then persists it for the
     * static queries.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPref = getSharedPreferences(
                PLAYLIST_MANAGER_PREFS_KEY, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MANAGER_PREF_STATUS, status.name());
                // commit writes synchronously, so the stored status is current before the next
                // step broadcasts.
                editor.commit();
            }
        }
    }


    /**
     * Null arguments are left out of the intent rather than sent as null extras.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent);
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }


    /**
     * A running load is marked cancelled, but a save in progress is left alone so the file write
     * is not cut short.
     */
    @Override
    public void onDestroy() {
        // Cancel I/O.
        // Don't cancel saving; let it finish.
        if (this.status != PlaylistStatus.SAVING) {
            if (fileStore != null && (fileStore.isPending() || fileStore.isRunning())) {
                // The worker sees this through isCancelled once load returns.
                fileStore.state = JobState.CANCELLED;
            }
        }
        // Unlike the file store, the expander is cancelled whatever the current status.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }


    /**
     * Handles one queued intent at a time on the worker thread, so LOAD, EXPAND and SAVE never
     * overlap within one service instance.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        final Resources res;
        String filename;
        String playlistId;
        long maxAgeMilliseconds;
        Playlist playlist;
        final Intent broadcastIntent;
        // Stays false unless the EXPAND branch sets it, so only EXPAND can trigger a save.
        boolean savePlaylistAfterExpanding = false;

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before any check, so isLoadingOrExpanding is true for the
                // whole job, including its validation.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age is one day.
                maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // An absent or empty filename never reaches the file store; it ends at once in
                // ERROR_LOADING.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Attempt to read playlist from file
                    playlist = loadPlaylist(filename, maxAgeMilliseconds);
                    // Check whether loading was cancelled.
                    if (cancelled || (fileStore != null && fileStore.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // Any cancel seen after loading, whether through the service flag or
                        // either job, wins over a loaded playlist, which is then dropped.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // Else playlist wasn't loaded
                        // Broadcast that the playlist wasn't loaded.
                        broadcastIntent = new Intent();
                        // Reached for NOT_FOUND, STALE, ERROR_LOADING, or a quiet cancel that left
                        // LOADING, all of which loadPlaylist signals with a null result.
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Receivers learn why nothing loaded from this status name.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    } else if (playlist != null) {
                        // Else broadcast the playlist.
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Only the filename is broadcast; receivers fetch the playlist itself
                        // through getCurrentPlaylist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPAND works on the static playlist, so it fails with ERROR_EXPANDING and an
                // error carrying neither extra when nothing has been loaded or set.
                setStatus(PlaylistStatus.EXPANDING);
                playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    playlistId = playlist.getId();
                    // A missing resource-id extra defaults to 0, which is not a valid resource id,
                    // so getStringArray throws Resources.NotFoundException.
                    final int fileUrlsResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so with the flag set
                    // savePlaylist is still called and ends in ERROR_SAVING.
                    savePlaylistAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // A cancel that arrived before this job started is reported here, once, and
                    // ends the job.
                    if (cancelled) {
                        // The playlist id goes into the error broadcast so receivers can tell
                        // which expansion stopped.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getId());
                        playlist = null;
                        return;
                    } else if (playlist == null || (res = getResources()) == null) {
                        playlist = null;
                    } else {
                        // The expander is stored in the shared field before build so that
                        // onStartCommand and onDestroy can cancel it while it runs.
                        expander = new PlaylistExpander(playlist.getId(), playlist.getName());
                        if (expander != null) {
                            playlist = expander.withDescription(playlist.getDescription())
                                    .withCategory(playlist.getCategory())
                                    .withThumbnailUrl(playlist.getThumbnailUrl())
                                    .withLastUpdated(playlist.getLastUpdated())
                                    .addTracks(res.getStringArray(fileUrlsResId),
                                            res.getStringArray(titlesResId),
                                            res.getStringArray(descriptionsResId),
                                            res.getStringArray(trackTypesResId))
                                    .build();
                        } else {
                            playlist = null;
                        }
                    }

                    // If expanded, then broadcast the playlist and save it to file if requested.
                    // Else expanding playlist was cancelled or there was a problem expanding the playlist.
                    if (expander != null && expander.isCancelled()) {
                        // A cancel during build takes priority over whatever build returned, and
                        // nothing is saved.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // EXPANDED replaces the static playlist and is broadcast before any save,
                        // so the broadcast goes out even if the later save fails.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
                            sendBroadcast(broadcastIntent);
                        }
                        if (savePlaylistAfterExpanding) {
                            // Runs on the same worker thread, moving the status on from EXPANDED
                            // to SAVING and then SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // With no current playlist, savePlaylist moves this straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }


    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect at once
     * instead of waiting behind the running job.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Volatile, so the worker thread sees it; it stops an EXPAND that has not yet
                // begun and makes a LOAD report CANCELLED_LOADING.
                cancelled = true;
                if (fileStore != null) {
                    fileStore.state = JobState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The cancel intent is still handed to super below, so it is queued and reaches
                // onHandleIntent, where it does nothing.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
