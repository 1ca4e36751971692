/*
 * Runs the app end to end against one feed address taken from a system property. It stores the
 * address as a channel, starts MainActivity, waits on PhoneHost for the background work, and
 * prints the list size and each visible row. The channel is inserted before the activity starts so
 * the first refresh finds it, and stop ends the host at the end.
 */
package com.app.tonosparawhatsapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command, outside the default test set: mvn -q test -Dtest=AppHost -Dfeed=URL.
 * Plays the phone's part: adds the channel, launches MainActivity, lets the refresh and the
 * thumbnail loads finish, and prints each row that the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost
{
    @Test
    public void run() throws Exception
    {
        String feed = System.getProperty("feed");
        // Fails at once without the property instead of starting with no channel.
        if (feed == null)
        {
            throw new IllegalArgumentException("Give the feed's address: -Dfeed=URL");
        }
        PhoneHost host = new PhoneHost();
        ContentValues values = new ContentValues();
        // With nothing else known about the feed, the address fills both the title and the link.
        values.put(ChannelsContract.TITLE, feed);
        values.put(ChannelsContract.LINK, feed);
        RuntimeEnvironment.getApplication().getContentResolver()
                .insert(ChannelsContract.CONTENT_URI, values);

        // setup drives the activity through create and resume; the list is the first child of the
        // content frame.
        ListView listView = (ListView) ((ViewGroup) Robolectric.buildActivity(MainActivity.class)
                .setup().get().findViewById(android.R.id.content)).getChildAt(0);
        host.settle();

        // getCount is every entry in the adapter, while getChildCount counts only the rows laid
        // out on screen.
        System.out.println(listView.getCount() + " entries, " + listView.getChildCount() + " shown");
        for (int i = 0; i < listView.getChildCount(); i++)
        {
            EntryViewHolder row = (EntryViewHolder) listView.getChildAt(i).getTag();
            Drawable thumb = row.thumbnailView.getDrawable();
            // The description is printed only when visible. A thumbnail made from rss_feed_default
            // is reported as the default image, and any other drawable as a bitmap.
            System.out.println("- " + row.titleView.getText()
                    + (row.descriptionView.getVisibility() == View.VISIBLE
                            ? "\n  " + row.descriptionView.getText() : "")
                    + "\n  date: " + row.dateView.getText()
                    + "\n  thumbnail: " + (thumb == null ? "none"
                            : shadowOf(thumb).getCreatedFromResId() == R.drawable.rss_feed_default
                                    ? "default image" : "bitmap"));
        }
        host.stop();
    }
}
