/*
 * Manages the rssfeed.db SQLite database at schema version 4, with a channel table and an entry
 * table whose column names come from ChannelsContract and EntriesContract. Constructing it opens
 * the writable database, which runs onCreate or onUpgrade as needed, and then trims every channel
 * with more than 200 entries down to its newest 100, deleting any files named in the removed rows'
 * _data column. onUpgrade adds missing columns step by step for versions 1 to 3 and otherwise
 * drops both tables, clears the external cache directory and recreates them.
 */
package com.app.tonosparawhatsapp;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Environment;

import java.io.File;

/**
 * Helper class for creating, updating and deleting the database for the channel list and feed
 */
final class RssFeedDbHelper extends SQLiteOpenHelper
{
    /**
     * Creates a new DbHelper instance
     */
    RssFeedDbHelper(Context context)
    {
        // Changing this from 4 sends every existing database through onUpgrade's drop-and-recreate
        // branch, since that method only upgrades to version 4.
        super(context, "rssfeed.db", null, 4);
        // Runs on every construction and opens the database, so creation or upgrade happens before
        // the trimming.
        deleteOldEntries();
    }

    /**
     * Removes cached files when upgrading the database
     */
    private static void deleteCachedFiles()
    {
        // Files directly under the app's cache directory on external storage are deleted;
        // File.delete fails on a non-empty subdirectory, so such directories stay.
        String cachePath = Environment.getExternalStorageDirectory()
                + "/Android/data/com.app.tonosparawhatsapp/cache";

        File cacheDir = new File(cachePath);
        
        if (cacheDir.isDirectory())
        {
            String children[] = cacheDir.list();
            
            for (int i = 0; i < children.length; i++)
            {
                new File(cacheDir, children[i]).delete();
            }
        }
    }

    /**
     * Limit the number of entries that we keep for any given channel
     */
    private void deleteOldEntries()
    {
        Cursor entries = null;
        Cursor channels = null;
        SQLiteDatabase db = getWritableDatabase();

        // getLong(0) reads the first column, which is _id in the column order set by onCreate.
        channels = db.rawQuery("SELECT * FROM rssfeed_channel", null);
        if (channels != null && channels.moveToFirst())
        {
            do
            {
                long channelId = channels.getLong(0);

                // Counts this channel's entries; the compiled statement is closed right after the
                // single-value query.
                SQLiteStatement stmt = db.compileStatement(
                    "SELECT COUNT(*) FROM rssfeed_entry WHERE " + EntriesContract.CHANNEL_ID + "=" +
                    channelId);

                long numEntries = stmt.simpleQueryForLong();
                stmt.close();

                // Trimming starts above 200 and keeps 100: ORDER BY pubdate DESC LIMIT -1 OFFSET
                // 100 skips the 100 newest and selects the rest, so a channel with 250 entries
                // loses 150. pubdate is TEXT, so newest means greatest by string comparison.
                if (numEntries > 200)
                {
                    entries = db.rawQuery("SELECT * FROM rssfeed_entry WHERE " +
                            EntriesContract._ID + " in( SELECT " + EntriesContract._ID + " FROM rssfeed_entry WHERE " +
                            EntriesContract.CHANNEL_ID + "=" + channelId +
                            " ORDER BY " + EntriesContract.PUB_DATE + " DESC LIMIT -1 OFFSET 100)",
                            null);

                    if (entries.moveToFirst())
                    {
                        do
                        {
                            // Files named in _data are deleted before the rows, since the rows
                            // hold the only record of their paths.
                            int fileNameColumn = entries.getColumnIndex("_data");

                            if (fileNameColumn != -1 && !entries.isNull(fileNameColumn))
                            {
                                String filename = entries.getString(fileNameColumn);

                                File file = new File(filename);
                                if (file.exists())
                                {
                                    file.delete();
                                }
                            }
                        }
                        while (entries.moveToNext());
                    }
                    entries.close();

                    // Uses the same subquery as the select above, so it targets the rows whose
                    // files were just handled.
                    db.execSQL("DELETE FROM rssfeed_entry WHERE " +
                               EntriesContract._ID + " in( SELECT " + EntriesContract._ID + " FROM rssfeed_entry WHERE " +
                               EntriesContract.CHANNEL_ID + "=" + channelId +
                               " ORDER BY " + EntriesContract.PUB_DATE + " DESC LIMIT -1 OFFSET 100)");
                }
            }
            while (channels.moveToNext());
        }

        if (channels != null)
        {
            channels.close();
        }

        if (entries != null)
        {
            entries.close();
        }
    }

    /**
     * Callback method invoked when the database is created
     */
    @Override
    public final void onCreate(SQLiteDatabase db)
    {
        // title and link are each UNIQUE, so inserting a second channel with an existing title or
        // link fails.
        db.execSQL("CREATE TABLE rssfeed_channel (" +
                   ChannelsContract._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                   ChannelsContract.TITLE + " TEXT UNIQUE," +
                   ChannelsContract.LINK + " TEXT UNIQUE," +
                   ChannelsContract.LAST_UPDATE + " TEXT);");

        // _data holds a file path for each entry and is read by deleteOldEntries; author has no
        // EntriesContract constant.
        db.execSQL("CREATE TABLE rssfeed_entry (" +
                   EntriesContract._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                   EntriesContract.CHANNEL_ID + " INTEGER," +
                   EntriesContract.TITLE + " TEXT," +
                   EntriesContract.DESCRIPTION + " TEXT," +
                   EntriesContract.SUMMARY + " TEXT," +
                   EntriesContract.CONTENT + " TEXT," +
                   EntriesContract.LINK + " TEXT," +
                   EntriesContract.PUB_DATE + " TEXT," +
                   EntriesContract.UPDATED + " TEXT," +
                   "author TEXT," +
                   EntriesContract.THUMB + " TEXT," +
                   EntriesContract.HAS_BEEN_READ + " boolean," +
                   EntriesContract.MEDIA_LINK + " TEXT," +
                   EntriesContract.GUID + " TEXT," +
                   EntriesContract.LAST_UPDATE + " TEXT," +
                   EntriesContract.HAS_DATE + " boolean," +
                   "_data TEXT" +
                   ");");
    }

    /**
     * Callback method invoked when the database is upgraded
     */
    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        assert newVersion == 4;

        // Only an upgrade to 4 from versions 1 to 4 keeps the data; version 4 itself matches no
        // case and changes nothing, and any other pair drops and rebuilds.
        if (newVersion == 4 && oldVersion > 0 && oldVersion <= 4)
        {
            // Cases fall through on purpose. Version 1 gets all four columns, 2 gets guid,
            // last_update and has_date, and 3 gets last_update and has_date.
            switch (oldVersion)
            {
                case 1:
                    // An SQLException, e.g. when the column already exists, is ignored so the
                    // later ALTER statements still run.
                    try
                    {
                        db.execSQL("ALTER TABLE rssfeed_entry" +
                                   " ADD COLUMN " + EntriesContract.MEDIA_LINK + " TEXT");
                    }
                    catch (SQLException ex)
                    {
                    }

                case 2:
                    try
                    {
                        db.execSQL("ALTER TABLE rssfeed_entry" +
                                   " ADD COLUMN " + EntriesContract.GUID + " TEXT");
                    }
                    catch (SQLException ex)
                    {
                    }

                case 3:
                    try
                    {
                        db.execSQL("ALTER TABLE rssfeed_entry" +
                                   " ADD COLUMN " + EntriesContract.LAST_UPDATE + " TEXT");
                    }
                    catch (SQLException ex)
                    {
                    }
                    try
                    {
                        db.execSQL("ALTER TABLE rssfeed_entry" +
                                   " ADD COLUMN " + EntriesContract.HAS_DATE + " boolean");
                    }
                    catch (SQLException ex)
                    {
                    }

                    break;

                default:
                    break;
            }
        }
        else
        {
            // All channels and entries are lost on this path, and the cached files go with them.
            db.execSQL("DROP TABLE IF EXISTS rssfeed_channel");
            db.execSQL("DROP TABLE IF EXISTS rssfeed_entry");
            deleteCachedFiles();
            
            onCreate(db);
        }
    }
}
