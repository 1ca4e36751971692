/*
 * Holds one list row's title, description, date and thumbnail views plus the id of the entry last
 * bound; EntryCursorAdapter stores it as the row's tag.
 */
package com.app.tonosparawhatsapp;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Keeps references to subviews within a list view item
 */
public final class EntryViewHolder
{
    protected EntryViewHolder()
    {
        titleView = null;
        descriptionView = null;
        dateView = null;
        thumbnailView = null;
        entryId = 0;
    }

    TextView    titleView;
    TextView    descriptionView;
    TextView    dateView;
    ImageView   thumbnailView;
    int         entryId;
}
