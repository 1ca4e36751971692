/*
 * A builder-style job. The with methods copy details into a private Playlist and return this for
 * chaining, addTracks appends tracks while watching for cancellation, and build hands the playlist
 * out only when the job ended well. Every state change goes through PlaylistJob.moveTo, so once
 * cancel has run, no later step changes the state and build returns null.
 */
package com.app.tonosparawhatsapp;

import java.util.List;

/**
 * Builds a Playlist from the properties of one already loaded and the tracks of four string
 * arrays. A manager's main thread may cancel it while addTracks runs on the worker.
 */
class PlaylistExpander extends PlaylistJob {
    private final Playlist playlist = new Playlist();

    PlaylistExpander(String id, String name) {
        playlist.id = id;
        playlist.name = name;
    }

    PlaylistExpander withDescription(String description) {
        playlist.description = description;
        return this;
    }

    PlaylistExpander withVersion(int version) {
        playlist.version = version;
        return this;
    }

    PlaylistExpander withLanguage(String language) {
        playlist.language = language;
        return this;
    }

    PlaylistExpander withOptions(String options) {
        playlist.options = options;
        return this;
    }

    PlaylistExpander withCategory(String category) {
        playlist.category = category;
        return this;
    }

    PlaylistExpander withThumbnailUrl(String thumbnailUrl) {
        playlist.thumbnailUrl = thumbnailUrl;
        return this;
    }

    PlaylistExpander withLastUpdated(long lastUpdated) {
        playlist.lastUpdated = lastUpdated;
        return this;
    }

    PlaylistExpander withTimestamp(long timestamp) {
        playlist.timestamp = timestamp;
        return this;
    }

    /**
     * The tracks that the playlist already has.
     */
    PlaylistExpander withTracks(List<Playlist.Track> tracks) {
        // The elements are copied into the playlist's own list, ahead of any that addTracks adds;
        // a null list throws.
        playlist.tracks.addAll(tracks);
        return this;
    }

    /**
     * Adds one track per entry of the four arrays, which must be of one length; stops when the
     * expander is cancelled.
     */
    PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                               String[] trackTypes) {
        moveTo(JobState.RUNNING);
        // For example, three files but two titles fails without adding any track.
        if (files.length != titles.length || files.length != descriptions.length
                || files.length != trackTypes.length) {
            moveTo(JobState.FAILED);
            return this;
        }
        // Cancellation is checked before each track, so a cancel partway through leaves the tracks
        // added so far in the playlist, though build will not return it.
        for (int i = 0; i < files.length && !isCancelled(); i++) {
            playlist.tracks.add(new Playlist.Track(files[i], titles[i], descriptions[i],
                                                   trackTypes[i]));
        }
        return this;
    }

    /**
     * The playlist, or null when the expander was cancelled or the arrays differ in length.
     */
    Playlist build() {
        // A PENDING or RUNNING job becomes DONE here, so build works even when addTracks was never
        // called.
        if (state != JobState.FAILED) {
            moveTo(JobState.DONE);
        }
        return state == JobState.DONE ? playlist : null;
    }

    void cancel() {
        moveTo(JobState.CANCELLED);
    }
}
