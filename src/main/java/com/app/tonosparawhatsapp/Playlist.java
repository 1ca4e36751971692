/*
 * A plain serializable value that holds playlist details and an ordered track list.
 * PlaylistExpander fills the package-private fields directly, and PlaylistFileStore writes the
 * whole object graph with Java serialization.
 */
package com.app.tonosparawhatsapp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks, as PlaylistExpander builds it and PlaylistFileStore keeps it.
 */
public class Playlist implements Serializable {
    /**
     * One audio track of a playlist.
     */
    public static class Track implements Serializable {
        /**
         * Track must stay Serializable because PlaylistFileStore writes it as part of the
         * playlist; any field type added here must be serializable too. Its fields are set only by
         * the constructor.
         */
        final String file;
        final String title;
        final String description;
        final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    String id;
    String name;
    String description;
    int version;
    String language;
    String options;
    String category;
    String thumbnailUrl;
    long lastUpdated;
    long timestamp;
    /**
     * getTracks returns this list itself, so callers can change the playlist's tracks through it.
     */
    final ArrayList<Track> tracks = new ArrayList<Track>();

    String getId() {
        return id;
    }

    String getName() {
        return name;
    }

    String getDescription() {
        return description;
    }

    int getVersion() {
        return version;
    }

    String getLanguage() {
        return language;
    }

    String getOptions() {
        return options;
    }

    String getCategory() {
        return category;
    }

    String getThumbnailUrl() {
        return thumbnailUrl;
    }

    long getLastUpdated() {
        return lastUpdated;
    }

    long getTimestamp() {
        return timestamp;
    }

    List<Track> getTracks() {
        return tracks;
    }
}
