/*
 * Mutable scratch record for reading one channel. It holds settings fixed for the channel,
 * fallbacks taken from the feed, and the fields of the current item. Handlers call put with a
 * property name as elements are read, and reset starts the next item. Channel fields and fallbacks
 * survive reset, so every item of the channel can use them. A put with a name that is not listed
 * is ignored.
 */
package com.app.tonosparawhatsapp;

import android.content.ContentResolver;

/**
 * The parse state of one channel and of its current item. The refresh sets the channel's fields;
 * the field handlers fill the item's through put, and EntryInsertHandler writes it as an entry.
 */
final class EntryState
{
    // Set by the refresh for the channel being read
    ContentResolver resolver;
    long            channelId;
    String          lastUpdate;
    boolean         wantsThumb;
    boolean         highRes;

    // Read from the feed itself, kept for all of its items
    String          fallbackText;
    String          fallbackThumb;

    // The current item
    boolean         valid;
    boolean         hasDate;
    String          title;
    String          guid;
    String          link;
    String          description;
    String          content;
    String          pubDate;
    String          updated;
    String          thumb;
    String          mediaLink;
    String          xmlbase;

    /**
     * Starts an item. Its publication date starts as the last update, which EntryInsertHandler
     * reads as "none was read".
     */
    void reset()
    {
        title = null;
        guid = null;
        link = null;
        description = null;
        content = null;
        updated = null;
        thumb = null;
        mediaLink = null;
        xmlbase = null;
        hasDate = false;
        // lastUpdate must be set before the first reset, as FeedUpdateTask does; otherwise pubDate
        // starts as null.
        pubDate = lastUpdate;
        valid = false;
    }

    /**
     * Stores a value under a property name given by FeedItemParser, FeedItem or AttributeHandler.
     * Storing an item field makes the item valid.
     */
    void put(String name, String value)
    {
        // Feed-level and attribute names return early, so they never mark the item valid. For
        // example, put("xmlbase", ...) alone leaves valid false.
        if (name.equals("fallbacktext"))
        {
            fallbackText = value;
            return;
        }
        if (name.equals("fallbackthumb"))
        {
            fallbackThumb = value;
            return;
        }
        if (name.equals("xmlbase"))
        {
            xmlbase = value;
            return;
        }

        if (name.equals("title"))
        {
            title = value;
        }
        else if (name.equals("guid"))
        {
            guid = value;
        }
        else if (name.equals("link"))
        {
            link = value;
        }
        else if (name.equals("description"))
        {
            description = value;
        }
        else if (name.equals("content") || name.equals("encoded"))
        {
            content = value;
        }
        else if (name.equals("pubdate"))
        {
            pubDate = value;
        }
        else if (name.equals("updated"))
        {
            updated = value;
        }
        else
        {
            // An unknown name, such as a misspelled property, is dropped silently and leaves valid
            // unchanged.
            return;
        }
        valid = true;
    }

    boolean isBlank(String value)
    {
        // Whitespace counts as blank: "  \n" is blank, while " a " is not.
        return value == null || value.trim().length() == 0;
    }
}
