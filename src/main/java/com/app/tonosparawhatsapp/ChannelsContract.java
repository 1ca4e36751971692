package com.app.tonosparawhatsapp;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Defines the contract (columns) between the channel table (a list of RSS feeds)
 * and content provider.
 */
public final class ChannelsContract implements BaseColumns
{
    // The Uri scheme used for this content provider
    private static final String SCHEME = "content://";

    // The Uri authority used for this content provider
    private static final String AUTHORITY = "com.app.tonosparawhatsapp.provider.RSSFeed";

    // The Uri path used for the channel table
    private static final String PATH_CHANNELS = "/channels";

    /**
     * The content URI for this table.
     */
    public static final Uri CONTENT_URI = Uri.parse(SCHEME + AUTHORITY + PATH_CHANNELS);

    /**
     * The title of the feed (RSS or Atom)
     */
    public static final String TITLE = "title";

    /**
     * The link to this feed (RSS or Atom)
     */
    public static final String LINK = "link";

    /**
     * The date that this feed was last updated
     */
    public static final String LAST_UPDATE = "last_update";
}
