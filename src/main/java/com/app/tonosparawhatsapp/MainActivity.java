/*
 * Builds its list view in code, backs it with a cursor over the entry list URI, and starts a
 * channel refresh each time the activity is created.
 */
package com.app.tonosparawhatsapp;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.ListView;

/**
 * The launcher screen: lists the feed entries with their thumbnails and refreshes the channels.
 */
public final class MainActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        ListView listView = new ListView(this);
        // No projection, selection or sort order is given, so the provider's defaults decide the
        // columns and their order.
        Cursor cursor = getContentResolver().query(EntriesContract.LIST_CONTENT_URI, null, null,
                                                   null, null);
        listView.setAdapter(new EntryCursorAdapter(this, cursor, listView, R.layout.entry_row,
                                                   (byte) 0));
        setContentView(listView);

        // Started after the adapter is set; every onCreate, including one after a configuration
        // change, starts another refresh.
        new FeedUpdateTask(getContentResolver()).execute();
    }
}
