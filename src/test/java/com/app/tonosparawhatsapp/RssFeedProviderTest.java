/*
 * Drives RssFeedProvider through the ContentResolver. Small helpers insert channels and entries
 * and count a channel's rows. The cases check single-row and list queries, streams on an entry's
 * backing file, replacement of a row with the same guid, pruning when RssFeedDbHelper is built,
 * and the upgrade of a version-one database.
 */
package com.app.tonosparawhatsapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RssFeedProviderTest
{
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    private long addChannel(String link)
    {
        ContentValues values = new ContentValues();
        values.put(ChannelsContract.TITLE, link);
        values.put(ChannelsContract.LINK, link);
        // parseId reads the new row's id from the last segment of the returned URI.
        return ContentUris.parseId(resolver.insert(ChannelsContract.CONTENT_URI, values));
    }

    private Uri addEntry(long channelId, String guid, String title, String pubDate)
    {
        ContentValues values = new ContentValues();
        values.put(EntriesContract.CHANNEL_ID, channelId);
        values.put(EntriesContract.GUID, guid);
        values.put(EntriesContract.TITLE, title);
        values.put(EntriesContract.PUB_DATE, pubDate);
        values.put(EntriesContract.HAS_DATE, true);
        return resolver.insert(EntriesContract.CONTENT_URI, values);
    }

    private int count(long channelId)
    {
        // The channel id is bound as a string argument, for example "" + 3 gives "3".
        Cursor cursor = resolver.query(EntriesContract.CONTENT_URI, null,
                EntriesContract.CHANNEL_ID + "=?", new String[] { "" + channelId }, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void channelsAndEntriesQueryBackAndListNewestFirst()
    {
        long channelId = addChannel("http://127.0.0.1/feed");
        // The dates are text, and "2024-02-01" sorts after "2024-01-01", so the newest-first list
        // puts Newer at the top.
        Uri older = addEntry(channelId, "a", "Older", "2024-01-01");
        addEntry(channelId, "b", "Newer", "2024-02-01");

        Cursor channel = resolver.query(ContentUris.withAppendedId(ChannelsContract.CONTENT_URI,
                channelId), null, null, null, null);
        assertTrue(channel.moveToFirst());
        assertEquals("http://127.0.0.1/feed",
                channel.getString(channel.getColumnIndexOrThrow(ChannelsContract.LINK)));
        channel.close();

        Cursor entry = resolver.query(older, null, null, null, null);
        assertTrue(entry.moveToFirst());
        assertEquals("Older", entry.getString(entry.getColumnIndexOrThrow(EntriesContract.TITLE)));
        // The boolean HAS_DATE is stored and read back as the integer 1.
        assertEquals(1, entry.getInt(entry.getColumnIndexOrThrow(EntriesContract.HAS_DATE)));
        entry.close();

        Cursor list = resolver.query(EntriesContract.LIST_CONTENT_URI, null, null, null, null);
        assertEquals(2, list.getCount());
        list.moveToFirst();
        assertEquals("Newer", list.getString(list.getColumnIndexOrThrow(EntriesContract.TITLE)));
        list.close();
    }

    @Test
    public void entryFileIsWrittenAndReadThroughItsUri() throws Exception
    {
        Uri entryUri = addEntry(addChannel("http://127.0.0.1/f"), "g", "T", "2024");
        OutputStream out = resolver.openOutputStream(entryUri, "w");
        out.write(new byte[] { 1, 2, 3 });
        out.close();

        InputStream in = resolver.openInputStream(entryUri);
        // The buffer is larger than the three bytes written, so a single read returns all of them
        // and n is 3.
        byte[] read = new byte[8];
        int n = in.read(read);
        in.close();
        assertEquals(3, n);
        assertArrayEquals(new byte[] { 1, 2, 3 }, java.util.Arrays.copyOf(read, n));

        // The _data column holds the path of the file that backs the entry's streams.
        Cursor cursor = resolver.query(entryUri, new String[] { "_data" }, null, null, null);
        cursor.moveToFirst();
        File file = new File(cursor.getString(0));
        cursor.close();
        assertTrue(file.getParent().endsWith("Android/data/com.app.tonosparawhatsapp/cache"));
    }

    @Test
    public void sameGuidInOneChannelUpdatesTheRow()
    {
        long channelId = addChannel("http://127.0.0.1/g");
        Uri first = addEntry(channelId, "same", "First", "2024");
        Uri second = addEntry(channelId, "same", "Second", "2024");

        // A second insert with the same guid in the same channel returns the same row URI and
        // replaces its title, leaving one row.
        assertEquals(first, second);
        assertEquals(1, count(channelId));
        Cursor cursor = resolver.query(first, null, null, null, null);
        cursor.moveToFirst();
        assertEquals("Second", cursor.getString(cursor.getColumnIndexOrThrow(EntriesContract.TITLE)));
        cursor.close();
    }

    @Test
    public void buildingTheHelperPrunesOnlyChannelsOverTwoHundred() throws Exception
    {
        long big = addChannel("http://127.0.0.1/big");
        long small = addChannel("http://127.0.0.1/small");
        Uri oldest = null;
        for (int i = 0; i < 250; i++)
        {
            // %03d pads the index, so text order matches number order: 2024-000 through 2024-249
            // for the big channel.
            Uri uri = addEntry(big, "b" + i, "t", String.format("2024-%03d", i));
            oldest = i == 0 ? uri : oldest;
        }
        for (int i = 0; i < 150; i++)
        {
            addEntry(small, "s" + i, "t", String.format("2024-%03d", i));
        }
        // Giving the oldest entry a file shows that pruning deletes backing files as well as rows.
        OutputStream out = resolver.openOutputStream(oldest, "w");
        out.write(1);
        out.close();
        Cursor cursor = resolver.query(oldest, new String[] { "_data" }, null, null, null);
        cursor.moveToFirst();
        File oldestFile = new File(cursor.getString(0));
        cursor.close();
        assertTrue(oldestFile.exists());

        // Building the helper is what prunes, and closing it releases the database before the
        // queries below.
        new RssFeedDbHelper(context).close();

        // The big channel's 250 rows drop to its 100 newest, 2024-150 through 2024-249, while the
        // small channel's 150 rows stay because only channels over two hundred are pruned.
        assertEquals(100, count(big));
        assertEquals(150, count(small));
        assertFalse(oldestFile.exists());
        Cursor newest = resolver.query(EntriesContract.LIST_CONTENT_URI, null,
                EntriesContract.CHANNEL_ID + "=?", new String[] { "" + big }, null);
        // The list runs newest first, so its last row is the oldest one kept: 250 − 100 gives
        // 2024-150.
        newest.moveToLast();
        assertEquals("2024-150",
                newest.getString(newest.getColumnIndexOrThrow(EntriesContract.PUB_DATE)));
        newest.close();
    }

    @Test
    public void versionOneDatabaseGainsColumnsAndTakesAnEntry()
    {
        // Deleting the file first means the version-one schema below is built from scratch.
        context.deleteDatabase("rssfeed.db");
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(
                context.getDatabasePath("rssfeed.db"), null);
        old.execSQL("CREATE TABLE rssfeed_channel (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "title TEXT UNIQUE, link TEXT UNIQUE, last_update TEXT)");
        // This version-one entry table has no guid, media link, last-update or has_date columns.
        old.execSQL("CREATE TABLE rssfeed_entry (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "channel_id INTEGER, title TEXT, description TEXT, summary TEXT, content TEXT, "
                + "link TEXT, pubdate TEXT, updated TEXT, author TEXT, thumb TEXT, "
                + "has_been_read boolean, _data TEXT)");
        old.setVersion(1);
        old.close();

        // Registering a new provider instance makes it open the old file, which takes it through
        // the upgrade from version 1.
        Robolectric.setupContentProvider(RssFeedProvider.class,
                "com.app.tonosparawhatsapp.provider.RSSFeed");

        Uri entry = addEntry(addChannel("http://127.0.0.1/old"), "g", "T", "2024");
        assertNotNull(entry);
        Cursor cursor = resolver.query(entry, null, null, null, null);
        // Every column that version one lacked must exist after the upgrade.
        for (String column : new String[] { EntriesContract.MEDIA_LINK, EntriesContract.GUID,
                EntriesContract.LAST_UPDATE, EntriesContract.HAS_DATE })
        {
            assertTrue(column, cursor.getColumnIndex(column) >= 0);
        }
        cursor.close();
    }
}
