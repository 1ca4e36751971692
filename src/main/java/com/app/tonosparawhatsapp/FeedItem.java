/*
 * Describes where each item field sits in an RSS 2.0 or Atom document, as a map from property name
 * to element path, with one shared instance per format. The property names are the keys that
 * EntryState.put accepts, and ITEM names the element that encloses one item. The add methods
 * append further handlers to a list the caller passes in, mostly through FeedItemParser.addField.
 */
package com.app.tonosparawhatsapp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * One feed format's item, an RSS 2.0 item or an Atom entry: the paths of its elements and the
 * feed-level elements that FeedItemParser registers for it.
 */
final class FeedItem
{
    static final FeedItem RSS = new FeedItem(false);
    static final FeedItem ATOM = new FeedItem(true);

    /**
     * Filled once in the constructor and returned without copying; it belongs to the shared RSS or
     * ATOM instance, so callers must not change it.
     */
    private final Map<String, String> fields = new HashMap<String, String>();

    private FeedItem(boolean atom)
    {
        String item = atom ? "/feed/entry" : "/rss/channel/item";

        fields.put("ITEM", item);
        fields.put("title", item + "/title");
        if (atom)
        {
            // Atom has no link path here; its description and pubdate come from addExtraElements.
            fields.put("guid", item + "/id");
            fields.put("content", item + "/content");
            fields.put("updated", item + "/updated");
        }
        else
        {
            fields.put("guid", item + "/guid");
            fields.put("link", item + "/link");
            fields.put("description", item + "/description");
            fields.put("pubdate", item + "/pubDate");
            // The key is encoded, which EntryState.put stores in the same field as Atom's content.
            fields.put("encoded", item + "/content:encoded");
        }
    }

    /**
     * Maps a property to its element path, and ITEM to the item element.
     */
    Map<String, String> getFields()
    {
        return fields;
    }

    /**
     * The item's xml:base attribute.
     */
    void addBaseElements(ArrayList<com.a.a.a.a> handlers)
    {
        // Registered on the item element path itself, for example /feed/entry for ATOM.
        handlers.add(new AttributeHandler(this, com.a.a.a.c.ATTRIBUTE, fields.get("ITEM"),
                                          "xml:base"));
    }

    /**
     * Atom: the entry's summary and published date, and the feed's subtitle and logo for the
     * entries that lack text or a thumbnail.
     */
    void addExtraElements(ArrayList<com.a.a.a.a> handlers)
    {
        // Atom summary fills the same field as RSS description, and published fills the same field
        // as RSS pubDate.
        FeedItemParser.addField(handlers, "description", "/feed/entry/summary");
        FeedItemParser.addField(handlers, "pubdate", "/feed/entry/published");
        FeedItemParser.addField(handlers, "fallbacktext", "/feed/subtitle");
        FeedItemParser.addField(handlers, "fallbackthumb", "/feed/logo");
    }

    /**
     * RSS: the channel's nested description and image, for the items that lack text or a
     * thumbnail.
     */
    void addNestedElements(ArrayList<com.a.a.a.a> handlers, boolean nested, boolean insertElement)
    {
        // Both go to EntryState fields that reset leaves alone, so they stay available for every
        // later item of the channel.
        FeedItemParser.addField(handlers, "fallbacktext", "/rss/channel/description");
        FeedItemParser.addField(handlers, "fallbackthumb", "/rss/channel/image/url");
    }
}
