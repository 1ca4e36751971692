// Stand-in for the rule-based XML parsing library that the feed code calls through com.a.a.a;
// no registry serves it. Written from its callers in com.app.tonosparawhatsapp.
package com.a.a.a;

/**
 * A rule on one element path, such as /rss/channel/item/title. The parser b calls the callback
 * that fits the rule's type; subclasses override the ones they need.
 */
public abstract class a
{
    final c type;
    final String path;
    final String[] attributeNames;

    public a(c type, String path, String... attributeNames)
    {
        this.type = type;
        this.path = path;
        this.attributeNames = attributeNames;
    }

    /**
     * TAG rule: called with true at the element's start tag and false at its end tag.
     */
    public void a(boolean isStartTag, Object userObject)
    {
    }

    /**
     * ATTRIBUTE rule: called once for each named attribute that the element carries.
     */
    public void a(int attributeIndex, String value, Object userObject)
    {
    }

    /**
     * CHARACTER rule: called at the element's end tag with its whole text.
     */
    public void a(String text, Object userObject)
    {
    }
}
