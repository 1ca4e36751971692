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
        // The handler stores the element text, with leading whitespace removed, under propName.
        handlers.add(new StringFieldHandler(com.a.a.a.c.CHARACTER, tag, new String[] { }, propName));
    }
	
	/**
	 * Only the keys present in the item's field map get a handler. The fields are registered
	 * before the ITEM insert handler.
	 */
	public final void addItemElements(ArrayList<com.a.a.a.a> handlers, FeedItem feedItem,
            boolean addBaseElements, boolean atomFields, boolean insertElement)
	{
		Map<String,String> nameMap = feedItem.getFields();
		String temp;
		 
        temp = nameMap.get("title");
        if (temp != null)
        {
            addField(handlers, "title", temp);
        }
        temp = nameMap.get("guid");
        if (temp != null)
        {
            addField(handlers, "guid", temp);
        }
        temp = nameMap.get("link");
        if (temp != null)
        {
            addField(handlers, "link", temp);
        }
        temp = nameMap.get("description");
        if (temp != null)
        {
            addField(handlers, "description", temp);
        }
        temp = nameMap.get("content");
        if (temp != null)
        {
            addField(handlers, "content", temp);
        }
        temp = nameMap.get("pubdate");
        if (temp != null)
        {
            addField(handlers, "pubdate", temp);
        }
        temp = nameMap.get("updated");
        if (temp != null)
        {
            addField(handlers, "updated", temp);
        }
        temp = nameMap.get("encoded");
        if (temp != null)
        {
            addField(handlers, "encoded", temp);
        }
        
        temp = nameMap.get("ITEM");
        if (temp != null)
        {
            handlers.add(new EntryInsertHandler(this, com.a.a.a.c.TAG, temp));
        }
        
        // Base elements are always added, whatever the flags.
        feedItem.addBaseElements(handlers);

        if (atomFields)
        {
            feedItem.addExtraElements(handlers);
        }
        else
        {
            if (addBaseElements)
            {
                // This branch runs only when atomFields is false, so the second argument is always
                // true.
                feedItem.addNestedElements(handlers, !atomFields, insertElement);
            }
        }
	}
}
