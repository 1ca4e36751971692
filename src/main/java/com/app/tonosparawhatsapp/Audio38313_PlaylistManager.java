/*
 * Runs playlist jobs one queued intent at a time on an IntentService worker thread. LOAD reads a
 * stored playlist and keeps it only if it is fresh enough. EXPAND rebuilds the current playlist
 * with tracks from four string-array resources and can then save it, and SAVE writes the current
 * playlist to a named file. Results go into the static currentPlaylist and out by broadcast, and
 * failures go through sendErrorBroadcast. Each status change is persisted to a private
 * SharedPreferences file for the static getStatus helpers, and a CANCEL intent is acted on in
 * onStartCommand before it reaches the queue.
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

public class Audio38313_PlaylistManager extends IntentService
{
    /**
     * Static, so it outlives each service instance. LOAD and EXPAND replace it only on success,
     * and EXPAND and SAVE read it as their input, so EXPAND and SAVE need an earlier LOAD or
     * setPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * assigns and reads these on the worker thread. Holds the store of the latest load or save so
     * it can be cancelled from outside.
     */
    private volatile PlaylistFileStore fileStore;
    private volatile PlaylistExpander expander;
    /**
     * In-memory copy of the last value passed to setStatus. sendErrorBroadcast and the NOT_LOADED
     * broadcast read it, and onDestroy checks it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, so after one CANCEL every later job in this instance reports itself
     * as cancelled; a new instance starts with false.
     */
    private volatile boolean cancelled;

    /**
     * Returns the last playlist that was loaded, expanded or set; it is null until one of these
     * happens.
     */
    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    public Audio38313_PlaylistManager() {
        super("Audio38313_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL can stop a job already
     * running on the worker instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null
                && "com.app.tonosparawhatsapp.Audio38313.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (fileStore != null) {
                // The store's state is written directly rather than through a method; loadPlaylist
                // and the LOAD branch then see isCancelled() as true.
                fileStore.state = JobState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf ends the service once the queue drains. onDestroy then cancels whatever is
            // still pending or running.
            stopSelf();
        }
        // The CANCEL intent still goes to super and is queued; its branch in onHandleIntent does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the store is left alone, so the file write can finish even
        // as the service is destroyed.
        if (status != PlaylistStatus.SAVING) {
            if (fileStore != null && (fileStore.isPending() || fileStore.isRunning())) {
                fileStore.state = JobState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * IntentService calls this on its single worker thread, one intent after another. This is why
     * blocking file and resource work can run here.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            // ---------------------------------------- LOAD PLAYLIST

            if ("com.app.tonosparawhatsapp.Audio38313.PlaylistManager.action.LOAD".equals(action))
            {
                // Written before any check, so pollers see LOADING even when the filename turns
                // out to be missing.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.app.tonosparawhatsapp.PlaylistManager.extra.FILENAME");
                // A value of 0 or less disables the age check in loadPlaylist.
                final long maxAge = intent.getLongExtra("com.app.tonosparawhatsapp.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                // A null or empty filename skips loading and goes straight to ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);

                    // Cancellation is checked after loadPlaylist returns. The expander here is
                    // whatever an earlier EXPAND in this instance left, so a cancelled one from
                    // before also counts this load as cancelled.
                    if (!cancelled
                            && !(fileStore != null && fileStore.isCancelled())
                            && !(expander != null && expander.isCancelled()))
                    {
                        // Neither this service nor a running task was cancelled.

                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.app.tonosparawhatsapp.Audio38313.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // The static field is set before sending, so a receiver that calls
                                // getPlaylist() on PLAYLIST_LOADED sees the new playlist.
                                Audio38313_PlaylistManager.currentPlaylist = playlist;
                                broadcastIntent.putExtra(
                                        "com.app.tonosparawhatsapp.PlaylistManager.extra.FILENAME",
                                        filename);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // Carries the status loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.app.tonosparawhatsapp.Audio38313.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(
                                    "com.app.tonosparawhatsapp.PlaylistManager.extra.STATUS",
                                    status.name());
                            broadcastIntent.putExtra(
                                    "com.app.tonosparawhatsapp.PlaylistManager.extra.FILENAME",
                                    filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Loading was cancelled. Let's send the error broadcast.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // The broadcast carries the status field, so setStatus has to run before
                        // sendErrorBroadcast here and in the branches below.
                        sendErrorBroadcast(filename, null);
                    }
                } else {
                    // Covers a null or empty filename; the FILENAME extra is added only when it is
                    // non-null.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }
            }

            // ---------------------------------------- EXPAND PLAYLIST (after load)

            else if ("com.app.tonosparawhatsapp.Audio38313.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Reads the static playlist once at the start, so a setPlaylist call during the
                // job does not change its input.
                Playlist playlist = currentPlaylist;
                if (playlist != null)
                {
                    final String playlistId = playlist.getId();
                    // Each of the four IDs must name a string-array resource. If an extra is
                    // missing it defaults to 0, which getStringArray cannot resolve.
                    final int filesResId = intent.getIntExtra(
                            "com.app.tonosparawhatsapp.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra(
                            "com.app.tonosparawhatsapp.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descrResId = intent.getIntExtra(
                            "com.app.tonosparawhatsapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra(
                            "com.app.tonosparawhatsapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra(
                            "com.app.tonosparawhatsapp.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty-string test. With the flag set,
                    // savePlaylist then rejects it and reports ERROR_SAVING after the EXPANDED
                    // broadcast.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(
                            "com.app.tonosparawhatsapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            false);

                    if (!cancelled)
                    {
                        if (playlist != null)
                        {
                            Resources r = getResources();
                            if (r != null) {
                                // Stored in the field, not a local, so onStartCommand and
                                // onDestroy can cancel it while the build runs.
                                expander = new PlaylistExpander(
                                        playlist.getId(),
                                        playlist.getName());
                                if (expander != null) {
                                    String[] files = r.getStringArray(filesResId);
                                    String[] titles = r.getStringArray(titlesResId);
                                    String[] descriptions = r.getStringArray(descrResId);
                                    String[] trackTypes = r.getStringArray(trackTypesResId);

                                    // Carries description, version, language and options over from
                                    // the loaded playlist, adds the resource tracks, and replaces
                                    // the local playlist with the built result.
                                    playlist = expander
                                            .withDescription(playlist.getDescription())
                                            .withVersion(playlist.getVersion())
                                            .withLanguage(playlist.getLanguage())
                                            .withOptions(playlist.getOptions())
                                            .addTracks(files, titles, descriptions, trackTypes)
                                            .build();
                                } else {
                                    playlist = null;
                                }
                            } else {
                                playlist = null;
                            }
                        }
                    } else {
                        // Cancelled.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Reported once here; the job ends without the checks below.
                        sendErrorBroadcast(null, playlist.getId());
                        playlist = null;
                        return;
                    }


                    // The expander is checked first, so a cancel that lands during build() reports
                    // CANCELLED_EXPANDING even when build returned a playlist.
                    if (!(expander != null && expander.isCancelled())) {
                        // Expander task not cancelled. Did it complete its execution with or without problems?
                        if (playlist != null) {
                            // It completed without problems. Let's continue.
                            setStatus(PlaylistStatus.EXPANDED);

                            if (playlist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(
                                        "com.app.tonosparawhatsapp.Audio38313.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // The expanded playlist replaces the static one before receivers
                                // hear about it.
                                Audio38313_PlaylistManager.currentPlaylist = playlist;
                                broadcastIntent.putExtra(
                                        "com.app.tonosparawhatsapp.PlaylistManager.extra.PLAYLIST_ID",
                                        playlist.getId());
                                sendBroadcast(broadcastIntent);
                            }

                            if (saveAfterExpanding) {
                                // Saving moves status on through SAVING to SAVED or ERROR_SAVING,
                                // and sends its own broadcast after PLAYLIST_EXPANDED.
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            // It was cancelled or it completed with errors. Let's send the error broadcast.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            // This is reached when build() returns null.
                            sendErrorBroadcast(null, playlistId);
                        }
                    } else {
                        // Expander task was cancelled.
                        // We'll send the error broadcast.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                } else {
                    // Playlist not available.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // No playlist has been loaded or set, so the error carries neither a filename
                    // nor an id.
                    sendErrorBroadcast(null, null);
                }
            }

            // ---------------------------------------- SAVE PLAYLIST

            else if ("com.app.tonosparawhatsapp.Audio38313.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is persisted before savePlaylist validates its input; with a null
                // currentPlaylist it becomes ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(
                        currentPlaylist,
                        intent.getStringExtra("com.app.tonosparawhatsapp.PlaylistManager.extra.FILENAME"));
            }

            // ---------------------------------------- CANCEL

            else if ("com.app.tonosparawhatsapp.Audio38313.PlaylistManager.action.CANCEL".equals(action)) {
                // Handled in onStartCommand().
            }
        }
    }

    /**
     * Returns the playlist only when it is fresh, else null with the outcome left in status. A
     * cancelled store that throws nothing leaves status at LOADING; a failed one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;
        // Assigned to the field before load starts, so a CANCEL that arrives meanwhile can mark
        // this store as cancelled.
        fileStore = new PlaylistFileStore();

        if (fileStore != null) {
            try {
                // The time is taken before the read, so the age is measured from when loading
                // began.
                final long now = System.currentTimeMillis();
                fileStore.load(this, filename);
                if (!fileStore.isCancelled() && !fileStore.isFailed()) {
                    // Example: with the default maxAge of 86,400,000 ms, a timestamp 90,000,000 ms
                    // before now gives age > maxAge, so STALE. A timestamp later than now gives a
                    // negative age, which is also STALE.
                    long age = now - fileStore.timestamp;
                    // maxAge <= 0 indicates to skip age-checking. Load the file regardless of its age.
                    if (maxAge > 0L && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // Only a fresh, uncancelled, unfailed load builds the playlist.
                        playlist = fileStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (fileStore.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                // This handler is listed first because FileNotFoundException is a subclass of
                // IOException; it gives a missing file its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Static, so any component with a context can read the last persisted status without binding
     * to the service. It returns UNKNOWN when no job has written one yet.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs =
                ctx.getSharedPreferences(
                        "com.app.tonosparawhatsapp.Audio38313.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                // Turns the stored enum name back into a constant; the stored value is whatever
                // setStatus last wrote.
                s = PlaylistStatus.valueOf(
                        prefs.getString(
                                "STATUS",
                                PlaylistStatus.UNKNOWN.name()));
            }
        }
        return s;
    }

    /**
     * Lets callers supply the playlist that EXPAND and SAVE work on without going through LOAD.
     */
    static void setPlaylist(final Playlist playlist) {
        Audio38313_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Writes the playlist and sends PLAYLIST_SAVED. A null playlist, a null or empty filename, or
     * an IOException ends in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        boolean error = playlist == null
                        || filename == null
                        || "".equals(filename);

        if (!error) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field, so from here on a CANCEL or onDestroy targets this save's store.
            fileStore = new PlaylistFileStore(playlist);
            if (fileStore != null) {
                try {
                    fileStore.save(this, filename);
                    // SAVED is set only after save returns without throwing.
                    setStatus(PlaylistStatus.SAVED);
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(
                            "com.app.tonosparawhatsapp.Audio38313.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(
                            "com.app.tonosparawhatsapp.PlaylistManager.extra.FILENAME",
                            filename);
                    sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    error = true;
                    e.printStackTrace();
                }
            }
        }

        // Checked outside the try, so input errors and write failures share one error path.
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }

    /**
     * Updates the field and the preference together. commit() writes synchronously, so a poller on
     * another thread sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        final SharedPreferences prefs =
                getSharedPreferences(
                        "com.app.tonosparawhatsapp.Audio38313.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", s.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends one ERROR broadcast carrying the current status name. The filename and playlist id are
     * added only when non-null, so receivers must allow either to be absent.
     */
    private void sendErrorBroadcast(final String filename, final String playlistId)
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(
                "com.app.tonosparawhatsapp.Audio38313.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(
                Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(
                "com.app.tonosparawhatsapp.PlaylistManager.extra.STATUS",
                status.name());

        if (filename != null)
            broadcastIntent.putExtra(
                    "com.app.tonosparawhatsapp.PlaylistManager.extra.FILENAME",
                    filename);
        if (playlistId!= null)
            broadcastIntent.putExtra(
                    "com.app.tonosparawhatsapp.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Reads the persisted status, not the in-memory field, so it works from outside the service.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return ( getStatus(ctx) == PlaylistStatus.EXPANDING );
    }

    /**
     * Example: true during a load or an expand; false once a job has moved on to SAVING, SAVED,
     * FRESH or any error status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus s = getStatus(ctx);
        return ( s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING );
    }

    /**
     * SAVING also covers the save that follows an expansion, since savePlaylist sets SAVING first.
     */
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus s = getStatus(ctx);
        return ( s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING );
    }
}
