/*
 * Runs on a background thread. It queries every channel's id and link, and for each channel opens
 * the feed URL and passes the stream, a handler list covering both RSS and Atom paths, and a fresh
 * EntryState to com.a.a.a.b. It then writes the last-update stamp back to that channel's row. Each
 * channel gets new handlers and new state, so nothing carries over from one channel to the next.
 */
package com.app.tonosparawhatsapp;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.AsyncTask;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

/**
 * Refreshes every channel off the UI thread: reads its feed, RSS or Atom, into entry rows and
 * stores the channel's last update. A feed that can't be read leaves its channel as it was.
 */
final class FeedUpdateTask extends AsyncTask {
    private final ContentResolver resolver;

    FeedUpdateTask(ContentResolver resolver_) {
        super();
        resolver = resolver_;
    }

    private void updateChannel(long channelId, String link) throws Exception {
        ArrayList<com.a.a.a.a> handlers = new ArrayList<com.a.a.a.a>();
        FeedItemParser parser = new FeedItemParser();
        // Both formats are registered in one list; their paths start at different roots, /rss and
        // /feed.
        parser.addItemElements(handlers, FeedItem.RSS, true, false, true);
        parser.addItemElements(handlers, FeedItem.ATOM, true, true, true);

        EntryState state = new EntryState();
        state.resolver = resolver;
        state.channelId = channelId;
        // Set before reset, which copies it into the item's pubDate; the same value is written
        // back to the channel afterwards.
        state.lastUpdate = PubDateFormatter.format(new Date());
        // The list shows thumbnails, in medium resolution.
        state.wantsThumb = true;
        state.reset();

        InputStream inStream = new URL(link).openStream();
        try {
            new com.a.a.a.b(handlers).a(inStream, state);
        } finally {
            inStream.close();
        }

        ContentValues values = new ContentValues();
        values.put(ChannelsContract.LAST_UPDATE, state.lastUpdate);
        resolver.update(ContentUris.withAppendedId(ChannelsContract.CONTENT_URI, channelId),
                        values, null, null);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // The projection order matters: the loop reads column 0 as the id and column 1 as the
        // link.
        Cursor channels = resolver.query(ChannelsContract.CONTENT_URI,
                new String[] { ChannelsContract._ID, ChannelsContract.LINK }, null, null, null);
        try {
            while (channels.moveToNext()) {
                try {
                    updateChannel(channels.getLong(0), channels.getString(1));
                } catch (Exception ex) {
                    // This feed can't be read now; the other channels go on.
                }
            }
        } finally {
            channels.close();
        }
        return null;
    }
}
