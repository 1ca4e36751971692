/*
 * Tests feed reading and the entry list end to end. feed serves XML through PhoneHost and
 * registers it as a channel, and start launches MainActivity, whose refresh fetches every channel
 * while host.settle waits. entries reads the entry table back through the provider, keyed by
 * title, and row finds an on-screen row by its holder's title text. Channels must be added before
 * start, because the refresh runs on launch.
 */
package com.app.tonosparawhatsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FeedTest
{
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    private PhoneHost host;

    @Before
    public void setUp() throws Exception
    {
        host = new PhoneHost();
    }

    @After
    public void tearDown()
    {
        host.stop();
    }

    private String feed(String path, String xml)
    {
        // The path doubles as the channel's title, which keeps titles distinct within a test.
        String url = host.serve(path, "application/xml", xml.getBytes());
        ContentValues values = new ContentValues();
        values.put(ChannelsContract.TITLE, path);
        values.put(ChannelsContract.LINK, url);
        resolver.insert(ChannelsContract.CONTENT_URI, values);
        return url;
    }

    private static String rss(String channel, String items)
    {
        // Declares the content prefix so that content:encoded items are well-formed XML.
        return "<?xml version=\"1.0\"?><rss version=\"2.0\" "
                + "xmlns:content=\"http://purl.org/rss/1.0/modules/content/\"><channel>"
                + channel + items + "</channel></rss>";
    }

    private ListView start()
    {
        // setup drives the activity to resumed; the list is the first child of the content frame.
        ListView listView = (ListView) ((ViewGroup) Robolectric.buildActivity(MainActivity.class)
                .setup().get().findViewById(android.R.id.content)).getChildAt(0);
        // Settling lets the refresh and the thumbnail loads finish before any assertion.
        host.settle();
        return listView;
    }

    /**
     * The entry rows by title, each as its column values.
     */
    private Map<String, Map<String, String>> entries()
    {
        Map<String, Map<String, String>> rows = new HashMap<String, Map<String, String>>();
        // No sort is given. The map is keyed by title, so a later row replaces an earlier one with
        // the same title, and each test keeps its titles distinct.
        Cursor cursor = resolver.query(EntriesContract.CONTENT_URI, null, null, null, null);
        while (cursor.moveToNext())
        {
            Map<String, String> row = new HashMap<String, String>();
            for (int i = 0; i < cursor.getColumnCount(); i++)
            {
                // Every column is read as a string, so HAS_DATE reads as "1" or "0".
                row.put(cursor.getColumnName(i), cursor.getString(i));
            }
            rows.put(row.get(EntriesContract.TITLE), row);
        }
        cursor.close();
        return rows;
    }

    private static String longText()
    {
        StringBuilder text = new StringBuilder();
        // word0 to word9 take 6 characters each and word10 to word59 take 7, so the text is 60 +
        // 350 = 410 characters, enough to exceed the 300-character cut.
        for (int i = 0; i < 60; i++)
        {
            text.append("word").append(i).append(' ');
        }
        return text.toString();
    }

    @Test
    public void rssItemsBecomeEntriesTwiceReadOnce()
    {
        // One has an escaped HTML description and CDATA content, Two a short plain description,
        // and Bare neither a guid nor a description.
        feed("/rss", rss("", "<item><title>One</title><link>http://a/1</link><guid>g1</guid>"
                + "<description>&lt;p&gt;" + longText() + "&lt;/p&gt;</description>"
                + "<content:encoded><![CDATA[<p>Full one</p>]]></content:encoded>"
                + "<pubDate>Mon, 01 Jan 2024 10:00:00 +0000</pubDate></item>"
                + "<item><title>Two</title><link>http://a/2</link><guid>g2</guid>"
                + "<description>Short</description></item>"
                + "<item><title>Bare</title><link>http://a/3</link></item>"));

        start();
        // The second launch reads the same feed again. The provider's merge keeps three rows
        // instead of six, with Bare matched by its link because it has no guid.
        start();

        Map<String, Map<String, String>> rows = entries();
        assertEquals(3, rows.size());
        Map<String, String> one = rows.get("One");
        assertEquals("http://a/1", one.get(EntriesContract.LINK));
        assertEquals("g1", one.get(EntriesContract.GUID));
        assertEquals("<p>Full one</p>", one.get(EntriesContract.CONTENT));
        // The date is stored exactly as the feed wrote it.
        assertEquals("Mon, 01 Jan 2024 10:00:00 +0000", one.get(EntriesContract.PUB_DATE));
        assertEquals("1", one.get(EntriesContract.HAS_DATE));
        // The escaped p tags are removed and the rest is cut to its first 300 characters.
        assertEquals(longText().substring(0, 300), one.get(EntriesContract.SUMMARY));
        assertEquals("Short", rows.get("Two").get(EntriesContract.SUMMARY));
        // With no description, SUMMARY is empty text rather than null.
        assertEquals("", rows.get("Bare").get(EntriesContract.SUMMARY));
    }

    @Test
    public void atomEntriesTakeSummaryPublishedOrUpdatedDate()
    {
        // Published carries both dates, while Updated carries only a date with fractional seconds
        // and an offset.
        feed("/atom", "<?xml version=\"1.0\"?><feed xmlns=\"http://www.w3.org/2005/Atom\">"
                + "<title>Atom</title>"
                + "<entry><title>Published</title><id>urn:1</id><summary>Sum one</summary>"
                + "<content type=\"html\">Body one</content>"
                + "<published>2024-01-02T03:04:05Z</published>"
                + "<updated>2024-01-03T00:00:00Z</updated></entry>"
                + "<entry><title>Updated</title><id>urn:2</id><summary>Sum two</summary>"
                + "<updated>2024-01-03T00:00:00.5+01:00</updated></entry></feed>");
        feed("/undated", rss("", "<item><title>Undated</title><guid>u</guid>"
                + "<description>No date</description></item>"));

        start();

        Map<String, Map<String, String>> rows = entries();
        Map<String, String> published = rows.get("Published");
        assertEquals("urn:1", published.get(EntriesContract.GUID));
        // Atom's summary fills DESCRIPTION and its content fills CONTENT.
        assertEquals("Sum one", published.get(EntriesContract.DESCRIPTION));
        assertEquals("Body one", published.get(EntriesContract.CONTENT));
        // When both dates exist, the published one is kept.
        assertEquals("2024-01-02T03:04:05Z", published.get(EntriesContract.PUB_DATE));
        // The fraction and offset are kept as written, and HAS_DATE is still 1.
        assertEquals("2024-01-03T00:00:00.5+01:00", rows.get("Updated").get(EntriesContract.PUB_DATE));
        assertEquals("1", rows.get("Updated").get(EntriesContract.HAS_DATE));

        Map<String, String> undated = rows.get("Undated");
        assertEquals("0", undated.get(EntriesContract.HAS_DATE));
        // An undated entry takes LAST_UPDATE as its PUB_DATE with HAS_DATE 0, and that text parses
        // back as a date.
        assertEquals(undated.get(EntriesContract.LAST_UPDATE), undated.get(EntriesContract.PUB_DATE));
        assertTrue(PubDateFormatter.parse(undated.get(EntriesContract.PUB_DATE)) != null);
    }

    @Test
    public void unreadableFeedLeavesItsChannelAndOthersGoOn()
    {
        // The title element is never closed, so the document cannot be parsed.
        feed("/broken", "<rss><channel><item><title>Lost</item></channel></rss>");
        ContentValues values = new ContentValues();
        values.put(ChannelsContract.TITLE, "missing");
        // An address the refresh cannot fetch, added between the two served feeds.
        values.put(ChannelsContract.LINK, "http://127.0.0.1:1/none");
        resolver.insert(ChannelsContract.CONTENT_URI, values);
        feed("/good", rss("", "<item><title>Good</title><guid>ok</guid>"
                + "<description>d</description></item>"));

        start();

        // Only the good feed's single entry is stored; the two failures do not stop it.
        assertEquals(1, entries().size());
        Cursor channels = resolver.query(ChannelsContract.CONTENT_URI, null, null, null,
                ChannelsContract._ID);
        channels.moveToFirst();
        assertNull(channels.getString(channels.getColumnIndexOrThrow(ChannelsContract.LAST_UPDATE)));
        channels.moveToLast();
        assertTrue(channels.getString(channels.getColumnIndexOrThrow(ChannelsContract.LAST_UPDATE)) != null);
        channels.close();
    }

    /**
     * Looks only at rows that are laid out, so the title must be on screen.
     */
    private static View row(ListView listView, String title)
    {
        for (int i = 0; i < listView.getChildCount(); i++)
        {
            View row = listView.getChildAt(i);
            EntryViewHolder holder = (EntryViewHolder) row.getTag();
            if (holder.titleView.getText().toString().equals(title))
            {
                return row;
            }
        }
        throw new AssertionError("no row " + title);
    }

    private static int shown(View row, int id)
    {
        return row.findViewById(id).getVisibility();
    }

    private static String text(View row, int id)
    {
        return ((android.widget.TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void screenShowsEntriesWithThumbnailsAndRelativeDates() throws Exception
    {
        // A real 300 by 200 PNG, served as the channel image, so a decoded bitmap can become the
        // thumbnail.
        BufferedImage image = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        String logo = host.serve("/logo.png", "image/png", png.toByteArray());
        // 7200000 ms is two hours. Writing it in the storage pattern makes it parse, so the row
        // reads "2 hours ago".
        String twoHoursAgo = PubDateFormatter.format(new Date(System.currentTimeMillis() - 7200000));

        feed("/pictured", rss("<description>Channel text</description><image><url>" + logo
                + "</url></image>", "<item><title>Pictured</title><guid>p</guid>"
                + "<description>About it</description><pubDate>" + twoHoursAgo
                + "</pubDate></item>"));
        // The bold title has escaped tags, and someday cannot be parsed as a date. Same repeats
        // its title as its description, and Empty has an empty description with only an image in
        // its content.
        feed("/plain", rss("", "<item><title>&lt;b&gt;Bold&lt;/b&gt; title</title><guid>b</guid>"
                + "<description>Plain text</description><pubDate>someday</pubDate></item>"
                + "<item><title>Same</title><guid>s</guid><description>Same</description></item>"
                + "<item><title>Empty</title><guid>e</guid><description></description>"
                + "<content:encoded>&lt;img src='x'/&gt;</content:encoded></item>"));

        ListView listView = start();

        View pictured = row(listView, "Pictured");
        assertEquals("About it", text(pictured, R.id.entry_description));
        assertEquals("2 hours ago", text(pictured, R.id.entry_date));
        android.graphics.drawable.Drawable thumb =
                ((android.widget.ImageView) pictured.findViewById(R.id.thumbnail)).getDrawable();
        assertTrue(thumb instanceof BitmapDrawable);
        // The thumbnail is a bitmap that was not made from the default resource.
        assertNotEquals(R.drawable.rss_feed_default, shadowOf(thumb).getCreatedFromResId());

        // The escaped tags are removed from the displayed title.
        View bold = row(listView, "Bold title");
        assertEquals(View.VISIBLE, shown(bold, R.id.entry_description));
        // An unreadable pubDate leaves the date text empty.
        assertEquals("", text(bold, R.id.entry_date));
        // A channel without an image falls back to the default thumbnail.
        assertEquals(R.drawable.rss_feed_default, shadowOf(((android.widget.ImageView)
                bold.findViewById(R.id.thumbnail)).getDrawable()).getCreatedFromResId());
        // A description equal to the title is hidden, and so is an empty one, even when the
        // content holds an image.
        assertEquals(View.GONE, shown(row(listView, "Same"), R.id.entry_description));
        assertEquals(View.GONE, shown(row(listView, "Empty"), R.id.entry_description));
    }

    @Test
    public void listKeepsItsTopEntryWhenNewEntriesArrive()
    {
        StringBuilder items = new StringBuilder();
        // Thirty items, T10 to T39.
        for (int i = 10; i < 40; i++)
        {
            items.append("<item><title>T" + i + "</title><guid>" + i + "</guid><description>d"
                    + "</description><pubDate>2024-01-" + i + "</pubDate></item>");
        }
        feed("/many", rss("", items.toString()));
        ListView listView = start();
        // Scrolls position 5 to the top and remembers that entry's id.
        listView.setSelection(5);
        host.settle();
        long top = listView.getItemIdAtPosition(listView.getFirstVisiblePosition());

        Cursor channel = resolver.query(ChannelsContract.CONTENT_URI, null, null, null, null);
        channel.moveToFirst();
        for (int i = 0; i < 3; i++)
        {
            ContentValues values = new ContentValues();
            // Column 0 is taken to be the channel's _id.
            values.put(EntriesContract.CHANNEL_ID, channel.getLong(0));
            values.put(EntriesContract.GUID, "new" + i);
            values.put(EntriesContract.TITLE, "New " + i);
            values.put(EntriesContract.PUB_DATE, "2024-02-0" + i);
            // Each new guid makes a fresh row, and the insert's notification reaches the list's
            // cursor.
            resolver.insert(EntriesContract.CONTENT_URI, values);
        }
        channel.close();
        host.settle();

        // 30 feed entries plus 3 inserted make 33.
        assertEquals(33, listView.getCount());
        assertEquals(top, listView.getItemIdAtPosition(listView.getFirstVisiblePosition()));
        // The three new rows land above the remembered entry, so keeping it on top moves the first
        // visible position from 5 to 8.
        assertEquals(8, listView.getFirstVisiblePosition());
    }
}
