/*
 * Turns a parsed feed item into a stored entry. When isStartTag is true it calls reset on the
 * EntryState passed in; at the end tag, when state.valid holds, it fills empty fields from
 * fallbacks, derives a plain-text summary of at most 300 characters, downloads and downsamples the
 * thumbnail, inserts the row through state.resolver, and then writes the thumbnail as JPEG to the
 * new row's URI. The insert has to come before the image write, because the write needs the URI
 * that the insert returns.
 */
package com.app.tonosparawhatsapp;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

final class EntryInsertHandler extends com.a.a.a.a {
    final FeedItemParser parser;

    EntryInsertHandler(FeedItemParser parser_, com.a.a.a.c tag, String tagPath_, String... attr) {
        super(tag, tagPath_, attr);
        parser = parser_;
    }
    
    @Override
    public void a(boolean isStartTag, Object obj) {
        EntryState state = (EntryState) obj;
        
        // The start tag clears the state for the new item. The end tag inserts, and only when
        // the state is valid.
        if (isStartTag) {
            state.reset();
        }
        else if (state.valid)
        {
            ContentValues values = new ContentValues();
            
            // An empty description, and likewise empty content below, takes fallbackText when that
            // is non-empty; a null or empty fallback leaves the field unchanged.
            if ((state.description == null || state.description.equals("")) && 
                state.fallbackText != null && !state.fallbackText.equals(""))
            {
                state.description = state.fallbackText;
            }

            if ((state.content == null || state.content.equals("")) && 
                state.fallbackText != null && !state.fallbackText.equals(""))
            {
                state.content = state.fallbackText;
            }

            // a publication date equal to the last update means that none was read;
            // use the updated date instead if there is one
            if (state.pubDate.equals(state.lastUpdate))
            {
                // Reached when pubDate equals lastUpdate, which also requires pubDate to be
                // non-null; with no updated value the row is marked as having no real date.
                if (state.updated == null || state.updated.equals(""))
                {
                    state.hasDate = false;
                }
                else
                {
                    state.pubDate = state.updated;
                    state.hasDate = true;
                }
            }
            else
            {
                state.hasDate = true;
            }

            // fall back to the media link, then to the fallback thumbnail
            if (state.wantsThumb && (state.thumb == null || state.thumb.equals("")))
            {
                // Only the media link is tried here; a result that is still empty moves on to
                // fallbackThumb.
                state.thumb = state.mediaLink;
            }

            if (state.wantsThumb && (state.thumb == null || state.thumb.equals("")))
            {
                // fallbackThumb is used only when none of description, content and fallbackText is
                // blank according to isBlank.
                if (!state.isBlank(state.description) && 
                    !state.isBlank(state.content) &&
                    !state.isBlank(state.fallbackText))
                {
                    state.thumb = state.fallbackThumb;
                }
            }

            // An item with no thumbnail has no link to switch.
            if (state.highRes && state.thumb != null)
            {
                // switch a medium resolution image link to high resolution
                if (state.thumb.contains("/192x/"))
                {
                    // E.g. .../192x/a.jpg becomes .../736x/a.jpg. The larger link is stored as
                    // mediaLink while thumb keeps the 192x link, so the thumbnail download below
                    // stays small, and a non-empty title gets ... appended.
                    String hiResLink = state.thumb.replace("/192x/", "/736x/");

                    if (hiResLink != null && !hiResLink.equals(""))
                    {
                        state.mediaLink = hiResLink;
                        
                        if (state.title != null && !state.title.equals(""))
                        {
                            state.title += "...";
                        }
                    }
                }
            }

            // THUMB is stored as the link here and overwritten with an empty string below when the
            // download fails or decodes to null.
            values.put(EntriesContract.TITLE, state.title);
            values.put(EntriesContract.GUID, state.guid);
            values.put(EntriesContract.LINK, state.link);
            values.put(EntriesContract.MEDIA_LINK, state.mediaLink);
            values.put(EntriesContract.DESCRIPTION, state.description);
            values.put(EntriesContract.CONTENT, state.content);
            values.put(EntriesContract.CHANNEL_ID, state.channelId);
            values.put(EntriesContract.PUB_DATE, state.pubDate);
            values.put(EntriesContract.UPDATED, state.updated);
            values.put(EntriesContract.THUMB, state.thumb);

            Document jsoupDocument = null;

            String summaryStr = state.description;
            String contentStr = state.content;

            // An empty description falls back to the content for the summary, and an item
            // with neither gets an empty one.
            if (summaryStr == null || summaryStr.equals(""))
            {
                // E.g. an empty description with content <p>Hi</p> gives <p>Hi</p> as the summary
                // source; with both missing the source is an empty string, which parses to an
                // empty body.
                summaryStr = contentStr == null ? "" : contentStr;
            }

            // Set the summary to the first 300 characters of the description
            // or if the description is not provided, the first 300 characters
            // of the content text
            jsoupDocument = Jsoup.parse(summaryStr);

            if (jsoupDocument == null)
            {
                jsoupDocument = Jsoup.parseBodyFragment(summaryStr);
            }

            // use the plain text of the parsed document
            if (jsoupDocument != null)
            {
                // text() drops the tags and joins the text with single spaces, so
                // <p>Hi</p><p>there</p> becomes Hi there.
                summaryStr = jsoupDocument.body().text();
            }

            // Limit to 300 characters
            if (summaryStr.length() > 300)
            {
                // The cut counts UTF-16 chars, e.g. a 450-character text keeps characters 0 to
                // 299.
                summaryStr = summaryStr.substring(0, 300);
            }

            values.put(EntriesContract.SUMMARY, summaryStr);
            values.put(EntriesContract.HAS_DATE, state.hasDate);

            values.put(EntriesContract.LAST_UPDATE, state.lastUpdate);
            
            Bitmap thumbBitmap = null;

            if (state.wantsThumb && state.thumb != null &&
                !state.thumb.equals(""))
            {   
                try
                {
                    // download small image for thumbnails
                    BitmapFactory.Options ops = null;

                    // First pass: with inJustDecodeBounds set, decodeStream only reads the image
                    // size into outWidth and outHeight without allocating pixels. The connection
                    // is then closed and opened again, because this pass consumed the stream.
                    InputStream inStream =
                        (InputStream)new URL(state.thumb).getContent();

                    BufferedInputStream buffStream = 
                        new BufferedInputStream(inStream, 4096);

                    BitmapFactory.Options optionsTemp = new BitmapFactory.Options();
                    optionsTemp.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(new GuardedInputStream(buffStream), null, optionsTemp);

                    // An outWidth or outHeight of -1 means the size could not be read; ops is then
                    // null and the second pass decodes at full size with default options.
                    if (optionsTemp.outWidth != -1 && optionsTemp.outHeight != -1)
                    {
                        // The side farther from 100 pixels picks the scale. E.g. 800x600 (width x
                        // height): |600-100| = 500 is less than |800-100| = 700, so width decides;
                        // the area 480000 exceeds 40000, so evenpower = floor(log2(800/100)) = 3
                        // and inSampleSize = 8, giving about 100x75.
                        final boolean heightDecides = Math.abs(optionsTemp.outHeight - 100) >=
                                Math.abs(optionsTemp.outWidth - 100);
                        
                        // 40000 is 200x200 pixels; smaller images keep the default sample size and
                        // decode at full size. Integer division applies first, e.g. width 350
                        // gives 350/100 = 3, floor(log2 3) = 1 and a sample size of 2.
                        if (optionsTemp.outHeight * optionsTemp.outWidth > 40000)
                        {
                            int evenpower = 0;
                            
                            if (heightDecides)
                            {
                                evenpower = (int) Math.floor(Math.log(optionsTemp.outHeight /
                                				100) / Math.log(2));
                            }
                            else
                            {
                            	evenpower = (int) Math.floor(Math.log(optionsTemp.outWidth /
                    					100) / Math.log(2));
                            }
                            
                            optionsTemp.inSampleSize = (int)Math.pow(2, evenpower);
                        }

                        // The same options object is reused for the real decode, now with the
                        // sample size set.
                        optionsTemp.inJustDecodeBounds = false;
                        ops = optionsTemp;
                    }
                    else
                    {
                        ops = null;
                    }
                    
                    buffStream.close();
                    
                    if (inStream != null)
                    {
                        inStream.close();
                    }

                    // reload the image file
                    inStream = (InputStream)new URL(state.thumb).getContent();
                    buffStream = new BufferedInputStream(inStream, 4096);
                    thumbBitmap = BitmapFactory.decodeStream(new GuardedInputStream(buffStream), null, ops);

                    // A null decode marks the entry as having no thumbnail.
                    if (thumbBitmap == null)
                    {
                        values.put(EntriesContract.THUMB, "");
                    }

                    buffStream.close();
                    
                    if (inStream != null)
                    {
                        inStream.close();
                    }
                }
                catch (Exception ex)
                {
                    // Any failure, such as a network error or a malformed URL, blanks the
                    // thumbnail, but the entry is still inserted.
                    values.put(EntriesContract.THUMB, "");
                }
            }

            // The returned URI names the new row and is where the thumbnail image is written next.
            Uri entryUri = state.resolver.insert(EntriesContract.CONTENT_URI, values);

            // attempt to create the file
            if (thumbBitmap != null)
            {
                try
                {
                    // ThumbnailLoadTask later reads the image back by opening this same entry URI.
                    OutputStream stream =
                        state.resolver.openOutputStream(entryUri, "w");

                    // JPEG at quality 50 on the 0 to 100 scale; the stream is flushed before it is
                    // closed.
                    thumbBitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream);
                    stream.flush();
                    stream.close();
                }
                catch (Exception ex)
                {
                }
            }
        }
    }
}
