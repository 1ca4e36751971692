package com.app.tonosparawhatsapp;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Defines the contract (columns) between the entry table (an entry correlating
 * to an item in an RSS or Atom feed) and content provider.
 */
public final class EntriesContract implements BaseColumns
{
    // The Uri scheme used for this content provider
    private static final String SCHEME = "content://";

    // The Uri authority used for this content provider
    private static final String AUTHORITY = "com.app.tonosparawhatsapp.provider.RSSFeed";

    // The Uri path used for the entry table
    private static final String PATH_ENTRIES = "/entries";

    // The list Uri path used for the entry table
    private static final String PATH_ENTRIES_LIST = "/entrieslist";

    /**
     * The content URI for this table.
     */
    public static final Uri CONTENT_URI = Uri.parse(SCHEME + AUTHORITY + PATH_ENTRIES);

    /**
     * Uses the same authority as CONTENT_URI but a separate path; the provider decides which rows
     * it returns. The per-entry URIs used for thumbnail files and as bitmap cache keys are built
     * from CONTENT_URI, not from this one.
     */
    public static final Uri LIST_CONTENT_URI = Uri.parse(SCHEME + AUTHORITY + PATH_ENTRIES_LIST);

    /**
     * The ID of the parent feed (from the RSSFEED_CHANNEL table)
     */
    public static final String CHANNEL_ID = "channel_id";
    /**
     * The title of this entry.
     */
    public static final String TITLE = "title";
    /**
     * A globally unique identifier (GUID) for this entry.
     */
    public static final String GUID = "guid";
    /**
     * The description of this entry.
     */
    public static final String DESCRIPTION = "description";
    /**
     * A summary of this entry. This is either the description text or, if the description
     * is not present, a manufactured summary that's derived by extracting the text
     * from the entry's content.
     */
    public static final String SUMMARY = "summary";
    /**
     * The content of this entry.
     */
    public static final String CONTENT = "content";
    /**
     * The URI for this entry.
     */
    public static final String LINK = "link";
    /**
     * The date that this entry was published.
     */
    public static final String PUB_DATE = "pubdate";
    /**
     * The date that this entry was updated.
     */
    public static final String UPDATED = "updated";
    /**
     * The URL for the thumbnail associated with this entry.
     */
    public static final String THUMB = "thumb";
    /**
     * The media image link for this entry.
     */
    public static final String MEDIA_LINK = "media_link";
    /**
     * Flag indicating whether this entry has been read.
     */
    public static final String HAS_BEEN_READ = "has_been_read";
    /**
     * Whether the date is set or was generated from updated.
     */
    public static final String HAS_DATE = "has_date";
    /**
     * The last update date of this entry (for identifying new/updated entries)
     */
    public static final String LAST_UPDATE = "last_update";
}
