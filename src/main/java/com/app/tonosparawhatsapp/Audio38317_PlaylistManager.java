/*
 * Runs playlist jobs on a worker thread, one queued intent at a time: it loads a playlist file,
 * expands the in-memory playlist with tracks from string-array resources, and saves it. Each step
 * records a status both in a volatile field and in private SharedPreferences, so other components
 * can poll progress through the static read helpers without binding. Outcomes go out as broadcasts
 * in the default category, carrying the filename, the playlist id or the status name. The loaded
 * or expanded playlist sits in a static field, so an expand or save job works on whatever the last
 * load or expand left there. Cancel requests arrive on the main thread through onStartCommand and
 * reach the running job through the volatile flags and the store and expander objects.
 */
package com.app.tonosparawhatsapp;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio38317_PlaylistManager extends IntentService {
    /**
     * onHandleIntent dispatches on these actions. ACTION_CANCEL is acted on earlier, in
     * onStartCommand, because a queued intent would only be handled after the current job ends.
     */
    private static final String ACTION_LOAD = "com.app.tonosparawhatsapp.Audio38317.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.app.tonosparawhatsapp.Audio38317.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.app.tonosparawhatsapp.Audio38317.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.app.tonosparawhatsapp.Audio38317.PlaylistManager.action.CANCEL";

    /**
     * These name the preferences file and the key that hold the status name. setStatus writes them
     * and readStatus parses them back into a PlaylistStatus.
     */
    private static final String SHARED_PREF_KEY = "com.app.tonosparawhatsapp.Audio38317.PlaylistManager";
    private static final String SHARED_PREF_KEY_STATUS = "STATUS";

    /**
     * Every broadcast is sent with CATEGORY_DEFAULT, so a receiver's intent filter must list that
     * category to match.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.app.tonosparawhatsapp.Audio38317.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.app.tonosparawhatsapp.Audio38317.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.app.tonosparawhatsapp.Audio38317.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.app.tonosparawhatsapp.Audio38317.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.app.tonosparawhatsapp.Audio38317.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.app.tonosparawhatsapp.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.app.tonosparawhatsapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.app.tonosparawhatsapp.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.app.tonosparawhatsapp.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.app.tonosparawhatsapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.app.tonosparawhatsapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.app.tonosparawhatsapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.app.tonosparawhatsapp.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Its value is a PlaylistStatus name, such as STALE, not an ordinal.
     */
    private static final String EXTRA_STATUS = "com.app.tonosparawhatsapp.PlaylistManager.extra.STATUS";

    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile PlaylistFileStore playlistStore;
    private volatile PlaylistExpander playlistExpander;
    /**
     * broadcastError and the NOT_LOADED broadcast read this field. setStatus must therefore run
     * before them, or they report the previous step's status.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * This field is static, so the playlist outlives any single service instance and is shared
     * with callers of getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns a playlist only when the read succeeds and the file is recent enough. Otherwise it
     * returns null, with status NOT_FOUND, STALE or ERROR_LOADING, or the status left unchanged
     * when the read was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxPlaylistAgeMillis) {
        Playlist result = null;

        // The store goes into the field before reading, so a cancel arriving mid-read can mark it
        // CANCELLED.
        playlistStore = new PlaylistFileStore();
        if (playlistStore != null) {

            try {
                // The clock is read before the load, so the time spent reading does not add to the
                // playlist's age.
                final long nowTimestamp = System.currentTimeMillis();

                playlistStore.load(this, filename);

                // A cancelled read returns null and leaves the status unchanged; the caller sorts
                // out cancellation by checking its own flags. A failed read sets ERROR_LOADING.
                if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {

                    // A non-positive maximum age accepts a playlist of any age.
                    long playlistAgeMillis = nowTimestamp - playlistStore.timestamp;
                    // With the one-day default of 86,400,000, a file stamped 90,000,000 ms ago is
                    // STALE. A stored timestamp later than now gives a negative age, which is also
                    // STALE unless the limit is non-positive.
                    if( maxPlaylistAgeMillis <= 0L
                            || (playlistAgeMillis >= 0&& playlistAgeMillis <= maxPlaylistAgeMillis) ) {

                        // Only a fresh file is turned into a Playlist. A STALE file was read but
                        // still yields null.
                        result = playlistStore.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistStore.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {

                // A missing file gets its own status. This catch must stay ahead of the
                // IOException one because FileNotFoundException is its subclass.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {

                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. Enum valueOf throws
     * IllegalArgumentException for a stored name that matches no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        final SharedPreferences sharedPreferences =
                contextWrapper.getSharedPreferences(SHARED_PREF_KEY, MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(SHARED_PREF_KEY_STATUS)) {

            final String statusAsString = sharedPreferences.getString(
                    SHARED_PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());

            result = PlaylistStatus.valueOf(statusAsString);
        }

        return result;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {

        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts here and in isSavingOrExpanding, because an expand job may end by saving.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {

        PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {

        PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    public Audio38317_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio38317_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {

        // A store is not cancelled while the status is SAVING, so a write in progress is not
        // interrupted by the service being destroyed.
        if (status != PlaylistStatus.SAVING
                && playlistStore != null
                && (playlistStore.isRunning() || playlistStore.isPending())) {
            playlistStore.state = JobState.CANCELLED;
        }
        if (playlistExpander != null
                && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    // onStartCommand(...) is called before onHandleIntent(...).
    // If the service is already running when startService(intent) is called,
    // onCreate() will not be called on the service, only onStartCommand(...) will.

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread while a job may be running, so it flags the live store
            // and expander directly. super.onStartCommand still queues the intent, and
            // onHandleIntent ignores it.
            if (ACTION_CANCEL.equals(action)) {

                cancelled = true;
                if (playlistStore != null) playlistStore.state = JobState.CANCELLED;
                if (playlistExpander != null) playlistExpander.cancel();
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // The status stays LOADING for the whole read, so isLoadingOrExpanding reports
                // true meanwhile.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is one day.
                final long maxPlaylistAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // A null or empty filename skips the read and is reported as ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    final Playlist loadedPlaylist =
                            loadPlaylist(filename, maxPlaylistAgeMillis);

                    // Cancellation is checked before the result, so even a fully loaded playlist
                    // is discarded once a cancel has arrived.
                    if (cancelled
                            || (playlistStore != null && playlistStore.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {

                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // currentPlaylist is replaced only on success. A stale, missing or
                            // failed file leaves the previous playlist in place.
                            currentPlaylist = loadedPlaylist;

                            loadedIntent.putExtra(EXTRA_FILENAME, filename);

                            sendBroadcast(loadedIntent);
                        }

                    } else {

                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status set by loadPlaylist, for example STALE or NOT_FOUND, tells
                        // receivers why nothing was loaded.
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(notLoadedIntent);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Expansion builds on currentPlaylist, so a load must have succeeded first.
                // Otherwise the result is ERROR_EXPANDING with neither id nor filename.
                Playlist sourcePlaylist = currentPlaylist;

                if (sourcePlaylist != null) {

                    final String playlistId = sourcePlaylist.getId();
                    // A missing extra defaults to 0, and Resources.getStringArray(0) throws
                    // Resources.NotFoundException, so all four ids must be supplied.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a non-empty filename. A null filename still passes
                    // this test and then ends in ERROR_SAVING inside savePlaylist.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    final Playlist expandedPlaylist;

                    // The cancel flag is checked once here, before the expander exists; a later
                    // cancel is caught by the expander check below.
                    if (cancelled) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.getId());

                        expandedPlaylist = null;
                        // Reported once; the job ends without the checks below.
                        return;

                    } else if (sourcePlaylist != null) {

                        final Resources resources = getResources();
                        if (resources != null) {

                            // The expander goes into the field before building, so a cancel from
                            // onStartCommand or onDestroy can reach it.
                            playlistExpander = new PlaylistExpander(sourcePlaylist.getId(), sourcePlaylist.getName());
                            if (playlistExpander != null) {

                                final String[] filenameArray = resources.getStringArray(filesResId);
                                final String[] titlesArray = resources.getStringArray(titlesResId);
                                final String[] descriptionsArray = resources.getStringArray(descsResId);
                                final String[] trackTypesArray = resources.getStringArray(trackTypesResId);

                                // The new playlist keeps the source's tracks, description,
                                // timestamp and version, then appends tracks from the four
                                // parallel resource arrays.
                                expandedPlaylist = playlistExpander.withTracks(sourcePlaylist.getTracks())
                                            .withDescription(sourcePlaylist.getDescription())
                                            .withTimestamp(sourcePlaylist.getTimestamp())
                                            .withVersion(sourcePlaylist.getVersion())
                                            .addTracks(filenameArray,
                                                titlesArray,
                                                descriptionsArray,
                                                trackTypesArray)
                                            .build();

                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }

                    // The expander's cancel state wins over a built result, so a playlist finished
                    // after a cancel is dropped and currentPlaylist keeps the source.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (expandedPlaylist != null) {

                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // currentPlaylist is set before the broadcast is sent, so a receiver
                            // calling getCurrentPlaylist sees the expanded playlist.
                            currentPlaylist = expandedPlaylist;

                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
                            sendBroadcast(expandedIntent);
                        }

                        if (saveAfterExpanding) {
                            // The save runs inside the same job, so the status moves from EXPANDED
                            // to SAVING and then to SAVED or ERROR_SAVING, after the EXPANDED
                            // broadcast has gone out.
                            savePlaylist(expandedPlaylist, filename);
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);

                // This saves whatever the last load or expand left. If that is null, savePlaylist
                // reports ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {

                // Cancellation is handled in onStartCommand(...).
            }
        }
    }

    /**
     * A null playlist or a null or empty filename fails at once. Otherwise it writes the file and
     * broadcasts SAVED, or ERROR_SAVING on an IOException.
     */
    private void savePlaylist(Playlist playlist,
                              String filename) {

        if (playlist == null
                || filename == null || "".equals(filename)) {

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

        } else {
            // SAVING is set again here because the expand path calls this method while the status
            // is still EXPANDED.
            setStatus(PlaylistStatus.SAVING);

            // A new store replaces the field. onDestroy leaves it alone while the status is
            // SAVING, but ACTION_CANCEL still marks it CANCELLED.
            playlistStore = new PlaylistFileStore(playlist);
            if (playlistStore != null) {

                try {
                    playlistStore.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    final Intent savedIntent = new Intent();
                    savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(savedIntent);

                } catch (IOException e) {

                    e.printStackTrace();

                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename , null);
                }
            }
        }
    }

    /**
     * commit() writes synchronously on the worker thread, so a receiver that calls readStatus
     * after any later broadcast sees the new status.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;

        final SharedPreferences sharedPreferences =
                getSharedPreferences(SHARED_PREF_KEY, MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {

                editor.putString(SHARED_PREF_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so the error reports whatever setStatus stored just
     * before. The filename and id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

        errorIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        sendBroadcast(errorIntent);
    }
}
