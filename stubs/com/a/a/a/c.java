// Stand-in for the rule-based XML parsing library that the feed code calls through com.a.a.a;
// no registry serves it. Written from its callers in com.app.tonosparawhatsapp.
package com.a.a.a;

/**
 * The kinds of rule: TAG at an element's start and end, ATTRIBUTE for the element's named
 * attributes, CHARACTER for the element's whole text.
 */
public enum c
{
    TAG,
    ATTRIBUTE,
    CHARACTER
}
