/*
 * Stores a non-null attribute value in the EntryState under the key xmlbase, but only when the
 * attribute index is 0; any other index is ignored.
 */
package com.app.tonosparawhatsapp;

final class AttributeHandler extends com.a.a.a.a {
	final FeedItem owner;
    AttributeHandler(FeedItem owner_, com.a.a.a.c tag, String tagPath_, String... attr) {
        super(tag, tagPath_, attr);
        owner = owner_;
    }

    @Override
    public void a(int attributeIndex, String val, Object obj) {
        EntryState state = (EntryState) obj;
        
        switch(attributeIndex) {
            case 0:
                if (val != null) {
                    state.put("xmlbase", val);
                }
        }
    }
}
