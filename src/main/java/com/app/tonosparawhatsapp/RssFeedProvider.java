/*
 * Maps five URI shapes under one authority onto two tables, channels and entries, and serves entry
 * thumbnails as files. Every operation first resolves the URI through match. Then table picks the
 * table, and selection with selectionArgs narrows item URIs to one _id. An entry insert merges
 * into an existing row of the same channel and key. Writes notify a row or the given URI, so
 * cursors registered on the channel or entry content URIs reload. onCreate must run first so that
 * dbHelper exists.
 */
package com.app.tonosparawhatsapp;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Content provider for the channel list and the feed entries kept in RssFeedDbHelper's tables,
 * and for each entry's thumbnail file, named by the row's _data column.
 */
public final class RssFeedProvider extends ContentProvider
{
    /**
     * All five patterns hang under this authority, so a URI with any other authority fails match.
     */
    private static final String AUTHORITY = "com.app.tonosparawhatsapp.provider.RSSFeed";

    /**
     * Codes the matcher returns. table and notificationUri treat 1 and 2 as channel shapes and
     * every other code as an entry shape.
     */
    private static final int CHANNELS = 1;
    private static final int CHANNEL_ID = 2;
    private static final int ENTRIES = 3;
    private static final int ENTRY_ID = 4;
    private static final int ENTRIES_LIST = 5;

    /**
     * Shared by all instances and filled once in the static block below; NO_MATCH is the code the
     * root URI itself returns.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static
    {
        uriMatcher.addURI(AUTHORITY, "channels", CHANNELS);
        // The # wildcard matches digits only, so a path such as channels/abc is unknown and
        // rejected by match.
        uriMatcher.addURI(AUTHORITY, "channels/#", CHANNEL_ID);
        uriMatcher.addURI(AUTHORITY, "entries", ENTRIES);
        uriMatcher.addURI(AUTHORITY, "entries/#", ENTRY_ID);
        uriMatcher.addURI(AUTHORITY, "entrieslist", ENTRIES_LIST);
    }

    /**
     * Set in onCreate; every query and write gets its database from it.
     */
    private RssFeedDbHelper dbHelper;

    @Override
    public boolean onCreate()
    {
        dbHelper = new RssFeedDbHelper(getContext());
        return true;
    }

    /**
     * Every public method calls this first, so an unknown URI never reaches the database. For
     * openFile this means an IllegalArgumentException, not a FileNotFoundException.
     */
    private static int match(Uri uri)
    {
        int match = uriMatcher.match(uri);

        if (match == UriMatcher.NO_MATCH)
        {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return match;
    }

    private static String table(int match)
    {
        // ENTRIES, ENTRY_ID and ENTRIES_LIST all read rssfeed_entry; the list URI differs only by
        // its default sort.
        return match == CHANNELS || match == CHANNEL_ID ? "rssfeed_channel" : "rssfeed_entry";
    }

    /**
     * Narrows a selection to the row that an item URI names; the id goes in as a parameter.
     */
    private static String selection(int match, String selection)
    {
        if (match != CHANNEL_ID && match != ENTRY_ID)
        {
            return selection;
        }
        // For entries/7 with the selection title=?, the result is _id=? AND (title=?). The
        // parentheses stop an OR in the caller's selection from escaping the id test.
        return TextUtils.isEmpty(selection) ? "_id=?" : "_id=? AND (" + selection + ")";
    }

    private static String[] selectionArgs(int match, Uri uri, String[] selectionArgs)
    {
        if (match != CHANNEL_ID && match != ENTRY_ID)
        {
            return selectionArgs;
        }
        // The id has to be the first argument, because _id=? leads the selection built above. For
        // example, channels/3 with args {x} becomes {3, x}.
        int count = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[count + 1];

        args[0] = uri.getLastPathSegment();
        if (count > 0)
        {
            System.arraycopy(selectionArgs, 0, args, 1, count);
        }
        return args;
    }

    /**
     * Entry cursors, the list's included, watch EntriesContract.CONTENT_URI, under which every
     * entry change is notified.
     */
    private static Uri notificationUri(int match)
    {
        return match == CHANNELS || match == CHANNEL_ID ? ChannelsContract.CONTENT_URI
                                                        : EntriesContract.CONTENT_URI;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder)
    {
        int match = match(uri);

        // Only the list URI gets a default order, highest PUB_DATE first. Other shapes with a null
        // sortOrder come back in whatever order the database gives.
        if (sortOrder == null && match == ENTRIES_LIST)
        {
            sortOrder = EntriesContract.PUB_DATE + " DESC";
        }

        Cursor cursor = dbHelper.getReadableDatabase().query(table(match), projection,
                selection(match, selection), selectionArgs(match, uri, selectionArgs),
                null, null, sortOrder);

        // The cursor is registered on the table-wide URI rather than the one asked for. A
        // notification for any single row reaches it as a descendant, so even a one-row cursor
        // reloads when any row of its kind changes.
        cursor.setNotificationUri(getContext().getContentResolver(), notificationUri(match));
        return cursor;
    }

    /**
     * An entry whose channel already holds one with the same guid (or, without a guid, the same
     * link) updates that row, so reading a feed again does not double its entries.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        int match = match(uri);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        if (match == ENTRIES)
        {
            // The key is GUID when it has text and LINK otherwise. When neither has text, the
            // lookup is skipped and a new row is always inserted, so key-less entries are never
            // merged.
            String key = TextUtils.isEmpty(values.getAsString(EntriesContract.GUID))
                    ? EntriesContract.LINK : EntriesContract.GUID;
            String keyValue = values.getAsString(key);

            if (!TextUtils.isEmpty(keyValue))
            {
                Cursor existing = db.query("rssfeed_entry", new String[] { EntriesContract._ID },
                        EntriesContract.CHANNEL_ID + "=? AND " + key + "=?",
                        new String[] { values.getAsString(EntriesContract.CHANNEL_ID), keyValue },
                        null, null, null);
                try
                {
                    // Only the first matching row is updated, and update notifies that row's URI.
                    // The caller gets the existing row's URI back, just as it would for a new row.
                    if (existing.moveToFirst())
                    {
                        Uri entryUri = ContentUris.withAppendedId(EntriesContract.CONTENT_URI,
                                                                  existing.getLong(0));
                        update(entryUri, values, null, null);
                        return entryUri;
                    }
                }
                finally
                {
                    // The finally block also closes the cursor on the early return above.
                    existing.close();
                }
            }
        }
        else if (match != CHANNELS)
        {
            throw new IllegalArgumentException("Cannot insert into " + uri);
        }

        // insertOrThrow raises an SQLException on a constraint failure instead of returning -1, so
        // id is always a real row id.
        long id = db.insertOrThrow(table(match), null, values);
        Uri rowUri = ContentUris.withAppendedId(match == CHANNELS ? ChannelsContract.CONTENT_URI
                                                                  : EntriesContract.CONTENT_URI, id);
        // Notifying the new row's URI reaches cursors registered on its content URI, since those
        // cursors watch descendants.
        getContext().getContentResolver().notifyChange(rowUri, null);
        return rowUri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        int match = match(uri);
        int count = dbHelper.getWritableDatabase().update(table(match), values,
                selection(match, selection), selectionArgs(match, uri, selectionArgs));

        // Nothing is notified when no row changed, so observers do not reload after a no-op write.
        if (count > 0)
        {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        int match = match(uri);
        // With a null selection and a directory URI, every row of the table is deleted.
        int count = dbHelper.getWritableDatabase().delete(table(match),
                selection(match, selection), selectionArgs(match, uri, selectionArgs));

        if (count > 0)
        {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public String getType(Uri uri)
    {
        switch (match(uri))
        {
            case CHANNELS:
                return "vnd.android.cursor.dir/vnd.com.app.tonosparawhatsapp.channel";
            case CHANNEL_ID:
                return "vnd.android.cursor.item/vnd.com.app.tonosparawhatsapp.channel";
            case ENTRY_ID:
                return "vnd.android.cursor.item/vnd.com.app.tonosparawhatsapp.entry";
            // ENTRIES and ENTRIES_LIST both fall here, as a directory of entries.
            default:
                return "vnd.android.cursor.dir/vnd.com.app.tonosparawhatsapp.entry";
        }
    }

    /**
     * An entry's thumbnail. The first write names a file for the entry id in the cache folder that
     * RssFeedDbHelper clears, and stores it in _data, which openFileHelper opens.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
    {
        // Only single entries have a file; match has already thrown for unknown URIs.
        if (match(uri) != ENTRY_ID)
        {
            throw new FileNotFoundException("No file for " + uri);
        }

        // Read modes skip this block, so reading before any write finds _data null, and
        // openFileHelper then throws FileNotFoundException.
        if (mode.contains("w"))
        {
            // Goes through this provider's query, so the _id narrowing above applies and at most
            // one row comes back.
            Cursor cursor = query(uri, new String[] { "_data" }, null, null, null);
            try
            {
                if (!cursor.moveToFirst())
                {
                    throw new FileNotFoundException("No entry " + uri);
                }
                // A path that is already stored is kept, so every later write overwrites the same
                // file.
                if (cursor.isNull(0))
                {
                    File cacheDir = new File(Environment.getExternalStorageDirectory(),
                                             "Android/data/com.app.tonosparawhatsapp/cache");
                    // mkdirs does nothing when the folder already exists.
                    cacheDir.mkdirs();

                    ContentValues values = new ContentValues();
                    // For entries/12, the file is the cache folder's child named 12.
                    values.put("_data", new File(cacheDir, uri.getLastPathSegment()).getPath());
                    // Written straight to the database rather than through update, so storing the
                    // path sends no change notification.
                    dbHelper.getWritableDatabase().update("rssfeed_entry", values, "_id=?",
                            new String[] { uri.getLastPathSegment() });
                }
            }
            finally
            {
                cursor.close();
            }
        }
        return openFileHelper(uri, mode);
    }
}
