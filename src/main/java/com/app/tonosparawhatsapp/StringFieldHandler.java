/*
 * Removes leading whitespace from an element's text and puts the result into the EntryState under
 * the property name fixed at construction.
 */
package com.app.tonosparawhatsapp;

final class StringFieldHandler extends com.a.a.a.a {
    final String propName;

    StringFieldHandler(com.a.a.a.c tag, String tagPath_, String[] attr, String propName_) {
        super(tag, tagPath_, attr);
        propName = propName_;
    }
    
    @Override
    public void a(String val, Object obj) {
        EntryState state = (EntryState) obj;
        String propStr = val.replaceAll("^\\s+", ""); 
        state.put(propName, propStr);
    }
}
