/*
 * A job that stores one Playlist with Java serialization, writing the save time as a long and then
 * the object; load must read the same two values in the same order. The state moves to RUNNING and
 * then to DONE or FAILED through PlaylistJob.moveTo, and one object can be used for either
 * direction.
 */
package com.app.tonosparawhatsapp;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Keeps a playlist in a file of the app's files folder, with the time it was saved.
 */
class PlaylistFileStore extends PlaylistJob {
    private Playlist playlist;
    /**
     * When the playlist was saved.
     */
    long timestamp;

    PlaylistFileStore() {
    }

    PlaylistFileStore(Playlist playlist) {
        this.playlist = playlist;
    }

    boolean isFailed() {
        return state == JobState.FAILED;
    }

    /**
     * Reads a saved playlist: FileNotFoundException when there is none, another IOException when
     * it can't be read, and a failed state when its contents are no playlist.
     */
    void load(Context context, String filename) throws IOException {
        moveTo(JobState.RUNNING);
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename))) {
            timestamp = in.readLong();
            playlist = (Playlist) in.readObject();
            moveTo(JobState.DONE);
        } catch (ClassNotFoundException | ClassCastException e) {
            moveTo(JobState.FAILED);
        } catch (IOException e) {
            moveTo(JobState.FAILED);
            throw e;
        }
    }

    Playlist getPlaylist(Context context) {
        return playlist;
    }

    /**
     * Writes the playlist with the time of saving.
     */
    void save(Context context, String filename) throws IOException {
        moveTo(JobState.RUNNING);
        try (ObjectOutputStream out = new ObjectOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE))) {
            // Taken after the file opens, so a file that cannot be opened leaves the old timestamp
            // in place.
            timestamp = System.currentTimeMillis();
            out.writeLong(timestamp);
            out.writeObject(playlist);
            moveTo(JobState.DONE);
        } catch (IOException e) {
            moveTo(JobState.FAILED);
            throw e;
        }
    }
}
