/*
 * Handles playlist work one queued intent at a time on an IntentService worker thread. LOAD reads
 * a stored playlist and keeps it only when fresh, EXPAND adds tracks from four string-array
 * resources to the current playlist and can save the result, and SAVE writes the current playlist
 * to a file. Results are kept in the static currentPlaylist and announced by broadcast, and
 * failures go through sendErrorBroadcast. Each status is also committed to a private
 * SharedPreferences file for the static getStatus helpers, and CANCEL is handled in onStartCommand
 * so it takes effect before the queue reaches it.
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

public class Audio38314_PlaylistManager extends IntentService
{
    /**
     * Static field that survives service instances. Successful LOAD and EXPAND jobs replace it,
     * and EXPAND and SAVE take their input from it, so they depend on a prior LOAD or setPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the main thread (onStartCommand, onDestroy) and the worker thread
     * (onHandleIntent) both touch these fields. Points at the store of the most recent load or
     * save.
     */
    private volatile PlaylistFileStore fileStore;
    private volatile PlaylistExpander expander;
    /**
     * Mirrors the last status written by setStatus. The NOT_LOADED broadcast, sendErrorBroadcast
     * and onDestroy all read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Nothing resets it. Once CANCEL arrives, each later job in the same instance takes its
     * cancelled path.
     */
    private volatile boolean cancelled;

    /**
     * Null until a load, an expansion or setPlaylist has stored a playlist.
     */
    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    public Audio38314_PlaylistManager() {
        super("Audio38314_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Called on the main thread before queuing. Cancellation therefore reaches a job in progress
     * instead of waiting until that job finishes.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null
                && "com.app.tonosparawhatsapp.Audio38314.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (fileStore != null) {
                // Sets the store's state directly, which makes its isCancelled() true for the
                // checks in loadPlaylist and the LOAD branch.
                fileStore.state = JobState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stops the service after the queue empties. onDestroy then cancels the expander or
            // store if it is still pending or running.
            stopSelf();
        }
        // The intent is still handed to super and queued; onHandleIntent ignores CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cancelled, so the write can complete while the service is
        // being destroyed.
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
     * Runs on the IntentService's one worker thread, with intents processed strictly in order.
     * File and resource work can block here without stalling the main thread.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            // ---------------------------------------- LOAD PLAYLIST

            if ("com.app.tonosparawhatsapp.Audio38314.PlaylistManager.action.LOAD".equals(action))
            {
                // Persisted first, so pollers see LOADING even if the filename check then fails.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.app.tonosparawhatsapp.PlaylistManager.extra.FILENAME");
                // Zero or a negative value turns off the age check.
                final long maxAge = intent.getLongExtra("com.app.tonosparawhatsapp.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                // A null or empty filename means no load; ERROR_LOADING is reported instead.
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);

                    // Checked after the load finishes. The expander is the one left by any earlier
                    // EXPAND in this instance, so a past cancelled expansion also marks this load
                    // as cancelled.
                    if (!cancelled
                            && !(fileStore != null && fileStore.isCancelled())
                            && !(expander != null && expander.isCancelled()))
                    {
                        // Neither this service nor a running task was cancelled.

                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.app.tonosparawhatsapp.Audio38314.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Stored before sending, so a PLAYLIST_LOADED receiver can read it
                                // at once through getPlaylist().
                                Audio38314_PlaylistManager.currentPlaylist = playlist;
                                broadcastIntent.putExtra(
                                        "com.app.tonosparawhatsapp.PlaylistManager.extra.FILENAME",
                                        filename);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // STATUS holds what loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.app.tonosparawhatsapp.Audio38314.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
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
                        // sendErrorBroadcast copies the status field, which is why setStatus is
                        // called just before it here and elsewhere.
                        sendErrorBroadcast(filename, null);
                    }
                } else {
                    // Reached for a null or empty filename; the FILENAME extra is sent only when
                    // it is non-null.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }
            }

            // ---------------------------------------- EXPAND PLAYLIST (after load)

            else if ("com.app.tonosparawhatsapp.Audio38314.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Copied once from the static field, so a setPlaylist during expansion does not
                // affect this job.
                Playlist playlist = currentPlaylist;
                if (playlist != null)
                {
                    final String playlistId = playlist.getId();
                    // All four IDs have to refer to string-array resources. A missing extra gives
                    // 0, which getStringArray cannot look up.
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
                    // The empty-string test is true for a null filename. If the flag is on,
                    // savePlaylist then fails with ERROR_SAVING after the EXPANDED broadcast.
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
                                // Kept in the field so that onStartCommand and onDestroy can
                                // cancel it while it builds.
                                expander = new PlaylistExpander(
                                        playlist.getId(),
                                        playlist.getName());
                                if (expander != null) {
                                    String[] files = r.getStringArray(filesResId);
                                    String[] titles = r.getStringArray(titlesResId);
                                    String[] descriptions = r.getStringArray(descrResId);
                                    String[] trackTypes = r.getStringArray(trackTypesResId);

                                    // The built playlist keeps description, version, language and
                                    // options from the loaded one and gains the resource tracks.
                                    // It then replaces the local playlist.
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


                    // The expander's cancel flag wins over a non-null result, so a cancel that
                    // arrives during build() is reported as CANCELLED_EXPANDING.
                    if (!(expander != null && expander.isCancelled())) {
                        // Expander task not cancelled. Did it complete its execution with or without problems?
                        if (playlist != null) {
                            // It completed without problems. Let's continue.
                            setStatus(PlaylistStatus.EXPANDED);

                            if (playlist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(
                                        "com.app.tonosparawhatsapp.Audio38314.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // The static playlist is swapped before the broadcast so receivers
                                // read the expanded one.
                                Audio38314_PlaylistManager.currentPlaylist = playlist;
                                broadcastIntent.putExtra(
                                        "com.app.tonosparawhatsapp.PlaylistManager.extra.PLAYLIST_ID",
                                        playlist.getId());
                                sendBroadcast(broadcastIntent);
                            }

                            if (saveAfterExpanding) {
                                // The save moves status through SAVING to SAVED or ERROR_SAVING
                                // and broadcasts separately, after PLAYLIST_EXPANDED.
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            // It was cancelled or it completed with errors. Let's send the error broadcast.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            // Taken when build() returned null.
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
                    // No playlist is present, so the error carries no filename and no id.
                    sendErrorBroadcast(null, null);
                }
            }

            // ---------------------------------------- SAVE PLAYLIST

            else if ("com.app.tonosparawhatsapp.Audio38314.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is written before savePlaylist checks its arguments; a null
                // currentPlaylist turns it into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(
                        currentPlaylist,
                        intent.getStringExtra("com.app.tonosparawhatsapp.PlaylistManager.extra.FILENAME"));
            }

            // ---------------------------------------- CANCEL

            else if ("com.app.tonosparawhatsapp.Audio38314.PlaylistManager.action.CANCEL".equals(action)) {
                // Handled in onStartCommand().
            }
        }
    }

    /**
     * Returns the playlist only if fresh, otherwise null, with the outcome in status. A store that
     * is cancelled without throwing leaves status at LOADING; a failed one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;
        // Stored in the field before load runs, so a concurrent CANCEL can set this store's state.
        fileStore = new PlaylistFileStore();

        if (fileStore != null) {
            try {
                // The current time is taken before the read, so the age is measured from the start
                // of loading.
                final long now = System.currentTimeMillis();
                fileStore.load(this, filename);
                if (!fileStore.isCancelled() && !fileStore.isFailed()) {
                    // Example: maxAge 86,400,000 ms (the default) and a timestamp 90,000,000 ms
                    // ago give an age over the limit, so STALE. A timestamp in the future makes
                    // age negative, which is also STALE.
                    long age = now - fileStore.timestamp;
                    // maxAge <= 0 indicates to skip age-checking. Load the file regardless of its age.
                    if (maxAge > 0L && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // The playlist is only built from a store that is fresh, not cancelled and
                        // not failed.
                        playlist = fileStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (fileStore.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                // Catching FileNotFoundException before its parent IOException gives a missing
                // file NOT_FOUND rather than ERROR_LOADING.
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
     * Static, so callers need only a context, not a running service. It returns UNKNOWN if no
     * status was ever persisted.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs =
                ctx.getSharedPreferences(
                        "com.app.tonosparawhatsapp.Audio38314.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                // Maps the stored name back to its enum constant, as written by setStatus.
                s = PlaylistStatus.valueOf(
                        prefs.getString(
                                "STATUS",
                                PlaylistStatus.UNKNOWN.name()));
            }
        }
        return s;
    }

    /**
     * Lets callers install the playlist that later EXPAND and SAVE jobs use, without loading one
     * first.
     */
    static void setPlaylist(final Playlist playlist) {
        Audio38314_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Saves and broadcasts PLAYLIST_SAVED. A null playlist, a null or empty filename, or an
     * IOException leads instead to ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        boolean error = playlist == null
                        || filename == null
                        || "".equals(filename);

        if (!error) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field, so cancellation and onDestroy now see this save's store.
            fileStore = new PlaylistFileStore(playlist);
            if (fileStore != null) {
                try {
                    fileStore.save(this, filename);
                    // Reached only if save returned normally.
                    setStatus(PlaylistStatus.SAVED);
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(
                            "com.app.tonosparawhatsapp.Audio38314.PlaylistManager.broadcast.PLAYLIST_SAVED");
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

        // Checked after the try block, so bad input and failed writes share the same error
        // reporting.
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }

    /**
     * Sets the field and the stored preference together. commit() blocks until the value is
     * written, so other readers see it once this returns.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        final SharedPreferences prefs =
                getSharedPreferences(
                        "com.app.tonosparawhatsapp.Audio38314.PlaylistManager",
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
     * Sends one ERROR broadcast with the current status name. FILENAME and PLAYLIST_ID are
     * included only when non-null, so receivers must handle either being missing.
     */
    private void sendErrorBroadcast(final String filename, final String playlistId)
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(
                "com.app.tonosparawhatsapp.Audio38314.PlaylistManager.broadcast.ERROR");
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
     * Uses the persisted status, so it answers correctly from outside the service.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return ( getStatus(ctx) == PlaylistStatus.EXPANDING );
    }

    /**
     * Example: true while LOADING or EXPANDING; false for FRESH, SAVING, SAVED or any error
     * status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus s = getStatus(ctx);
        return ( s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING );
    }

    /**
     * Also true during the save that follows an expansion, because savePlaylist sets SAVING first.
     */
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus s = getStatus(ctx);
        return ( s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING );
    }
}
