// Stand-in for the rule-based XML parsing library that the feed code calls through com.a.a.a;
// no registry serves it. Written from its callers in com.app.tonosparawhatsapp.
package com.a.a.a;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Runs a list of rules over a document with the platform's XmlPullParser. Paths are the element
 * names from the root as written in the document (content:encoded), so namespace processing is
 * off; rules on one element are called in list order.
 */
public final class b
{
    private final List<a> rules;

    public b(List<a> rules)
    {
        this.rules = rules;
    }

    public void a(InputStream in, Object userObject) throws XmlPullParserException, IOException
    {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(in, null);

        ArrayList<String> paths = new ArrayList<String>();
        ArrayList<StringBuilder> texts = new ArrayList<StringBuilder>();
        String path = "";

        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
        {
            if (event == XmlPullParser.START_TAG)
            {
                paths.add(path);
                path = path + "/" + parser.getName();
                texts.add(null);
                for (a rule : rules)
                {
                    if (!rule.path.equals(path))
                    {
                        continue;
                    }
                    if (rule.type == c.TAG)
                    {
                        rule.a(true, userObject);
                    }
                    else if (rule.type == c.ATTRIBUTE)
                    {
                        for (int i = 0; i < rule.attributeNames.length; i++)
                        {
                            String value = parser.getAttributeValue(null, rule.attributeNames[i]);
                            if (value != null)
                            {
                                rule.a(i, value, userObject);
                            }
                        }
                    }
                    else
                    {
                        texts.set(texts.size() - 1, new StringBuilder());
                    }
                }
            }
            else if (event == XmlPullParser.TEXT)
            {
                for (StringBuilder text : texts)
                {
                    if (text != null)
                    {
                        text.append(parser.getText());
                    }
                }
            }
            else if (event == XmlPullParser.END_TAG)
            {
                StringBuilder text = texts.remove(texts.size() - 1);
                for (a rule : rules)
                {
                    if (rule.path.equals(path) && rule.type == c.CHARACTER)
                    {
                        rule.a(text.toString(), userObject);
                    }
                    else if (rule.path.equals(path) && rule.type == c.TAG)
                    {
                        rule.a(false, userObject);
                    }
                }
                path = paths.remove(paths.size() - 1);
            }
        }
    }
}
