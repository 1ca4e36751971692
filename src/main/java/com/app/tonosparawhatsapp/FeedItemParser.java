/*
 * Builds the handler list for one feed item. For each known field name that the map from
 * feedItem.getFields() ties to a tag, it appends a StringFieldHandler that stores that tag's text
 * under the field name, then an EntryInsertHandler for the ITEM tag, and then lets the FeedItem
 * append its own handlers. Everything is appended, in this order, to the list the caller passes
 * in.
 */
package com.app.tonosparawhatsapp;

import java.util.ArrayList;
import java.util.Map;

/**
 * Registers the handlers for the elements of a feed item (e.g. RSS, Atom).
 */
public final class FeedItemParser 
{
    /**
     * Adds a handler that stores the text of the given tag under the given property name.
     */
    public static void addField(ArrayList<com.a.a.a.a> handlers, String propName, String tag)
    {
        // Passes an empty attribute list; StringFieldHandler strips leading whitespace from the
        // text before storing it under propName.
        handlers.add(new StringFieldHandler(com.a.a.a.c.CHARACTER, tag, new String[] { }, propName));
    }
	
	public final void addItemElements(ArrayList<com.a.a.a.a> handlers, FeedItem feedItem,
            boolean addBaseElements, boolean atomFields, boolean insertElement)
	{
		Map<String,String> nameMap = feedItem.getFields();
		String tag;
		 
        // A key missing from the map gives null and is skipped, so only fields the map names get a
        // handler.
        tag = nameMap.get("title");
        if (tag != null)
        {
            addField(handlers, "title", tag);
        }
        tag = nameMap.get("guid");
        if (tag != null)
        {
            addField(handlers, "guid", tag);
        }
        tag = nameMap.get("link");
        if (tag != null)
        {
            addField(handlers, "link", tag);
        }
        tag = nameMap.get("description");
        if (tag != null)
        {
            addField(handlers, "description", tag);
        }
        tag = nameMap.get("content");
        if (tag != null)
        {
            addField(handlers, "content", tag);
        }
        tag = nameMap.get("pubdate");
        if (tag != null)
        {
            addField(handlers, "pubdate", tag);
        }
        tag = nameMap.get("updated");
        if (tag != null)
        {
            addField(handlers, "updated", tag);
        }
        tag = nameMap.get("encoded");
        if (tag != null)
        {
            addField(handlers, "encoded", tag);
        }
        
        tag = nameMap.get("ITEM");
        if (tag != null)
        {
            handlers.add(new EntryInsertHandler(this, com.a.a.a.c.TAG, tag));
        }
        
        feedItem.addBaseElements(handlers);

        // addBaseElements(handlers) has already run in every case; atomFields then picks the extra
        // elements, otherwise nested elements are added only when addBaseElements is true, and in
        // that branch !atomFields is always true.
        if (atomFields)
        {
            feedItem.addExtraElements(handlers);
        }
        else
        {
            if (addBaseElements)
            {
                feedItem.addNestedElements(handlers, !atomFields, insertElement);
            }
        }
	}
}
