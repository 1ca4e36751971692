/*
 * Binds rows of the entries cursor to list item views. The constructor resolves every column index
 * once, newView inflates a row and caches its subviews in an EntryViewHolder kept as the view's
 * tag, and bindView fills title, summary, relative date and thumbnail from the current cursor row.
 * Thumbnails come from the static bitmapCache keyed by entry URI, or else from a ThumbnailLoadTask
 * that fills that cache and checks the ImageView's tag before drawing. onContentChanged records
 * the id of the first visible entry before the cursor is refreshed and scrolls back to that entry
 * afterwards.
 */
package com.app.tonosparawhatsapp;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import java.lang.ref.SoftReference;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Custom CursorAdapter that displays feed entries in a list
 */
public final class EntryCursorAdapter extends CursorAdapter
{
    /**
     * When true, bindView takes the thumbnail link from the media link column and falls back to
     * the thumb column only when that value is null or empty.
     */
    protected boolean   useMediaLink = false;
    /**
     * Gates the thumbnail lookup in both newView and bindView; the constructor with the extra byte
     * argument sets it true, the other leaves it false.
     */
    protected boolean   showThumbnails = false;
    /**
     * Set when the ListView has one header row, so onContentChanged subtracts one to turn list
     * positions into cursor rows.
     */
    protected boolean   hasHeader;
    /**
     * When true, newView hides the date view and nulls it in the holder, so bindView never writes
     * a date.
     */
    protected boolean   hideDate;
    /**
     * Row layout inflated by newView; any of the view ids below that is missing from it leaves its
     * holder field null, and bindView then skips that part.
     */
    protected int       layoutResId;
    protected int       titleViewId;
    protected int       descriptionViewId;
    protected int       dateViewId;
    /**
     * Set only by the constructor with the byte argument; the other constructor leaves it 0.
     */
    protected int       thumbnailViewId;
    /**
     * Thumbnail size in pixels; newView resizes the thumbnail and its selector only when both are
     * non-zero, so 0 keeps the layout's own size.
     */
    protected int       thumbWidth = 0;
    protected int       thumbHeight = 0;
    protected int       gravity = Gravity.CENTER;

    /**
     * Cursor column indexes resolved once in the constructor and reused for every bind, so any
     * cursor later swapped in must have the same column layout.
     */
    protected int       idColumn;
    protected int       titleColumn;
    protected int       summaryColumn;
    protected int       linkColumn;
    protected int       contentColumn;
    protected int       pubDateColumn;
    protected int       thumbColumn;
    protected int       mediaLinkColumn;
    /**
     * Read by onContentChanged to keep the scroll position across refreshes; when null that step
     * is skipped.
     */
    protected ListView  listView;
    protected Context   context;

    /**
     * Fully transparent, and shared by EmptyImageGetter for every inline image in titles.
     */
    protected static ColorDrawable placeholderDrawable = new ColorDrawable(Color.TRANSPARENT);
    /**
     * Maps an entry content URI string to a soft reference to its decoded thumbnail. Being static,
     * it is shared by every adapter instance; ThumbnailLoadTask adds entries, and bindView removes
     * keys whose bitmap the garbage collector has already cleared.
     */
    protected static final ConcurrentHashMap<String, SoftReference<Bitmap>> bitmapCache =
        new ConcurrentHashMap<String, SoftReference<Bitmap>>(15);

    protected final LayoutInflater  layoutInflater;

    /**
     * Static and shared by all instances; it hands Html.fromHtml the transparent placeholder for
     * every img tag in a title, so titles show no fetched images.
     */
    static Html.ImageGetter imageGetter = new EmptyImageGetter();

    /**
     * Builds an adapter with thumbnails off. getColumnIndexOrThrow throws IllegalArgumentException
     * if the cursor lacks any of the eight entry columns, so the query must project all of them.
     * Passing true asks CursorAdapter to requery on content changes, which is what leads to
     * onContentChanged.
     */
    public EntryCursorAdapter(Context context_, Cursor cursor, ListView listView_, int layoutResId_)
    {
        super(context_, cursor, true);
        context = context_;
        layoutInflater = LayoutInflater.from(context);
        layoutResId = layoutResId_;

        idColumn = cursor.getColumnIndexOrThrow(EntriesContract._ID);
        titleColumn = cursor.getColumnIndexOrThrow(EntriesContract.TITLE);
        summaryColumn = cursor.getColumnIndexOrThrow(EntriesContract.SUMMARY);
        linkColumn = cursor.getColumnIndexOrThrow(EntriesContract.LINK);
        contentColumn = cursor.getColumnIndexOrThrow(EntriesContract.CONTENT);
        pubDateColumn = cursor.getColumnIndexOrThrow(EntriesContract.PUB_DATE);
        thumbColumn = cursor.getColumnIndexOrThrow(EntriesContract.THUMB);
        mediaLinkColumn = cursor.getColumnIndexOrThrow(EntriesContract.MEDIA_LINK);

        titleViewId = R.id.entry_title;
        descriptionViewId = R.id.entry_description;
        dateViewId = R.id.entry_date;
        listView = listView_;
        hasHeader = false;
        hideDate = false;
    }

    /**
     * Same as the other constructor except that it enables thumbnails shown in R.id.thumbnail; the
     * byte argument is never read and only makes the signature distinct.
     */
    public EntryCursorAdapter(Context context_, Cursor cursor, ListView listView_,
                              int layoutResId_, byte dummy)
    {
        super(context_, cursor, true);
        context = context_;
        layoutInflater = LayoutInflater.from(context);
        layoutResId = layoutResId_;

        idColumn = cursor.getColumnIndexOrThrow(EntriesContract._ID);
        titleColumn = cursor.getColumnIndexOrThrow(EntriesContract.TITLE);
        summaryColumn = cursor.getColumnIndexOrThrow(EntriesContract.SUMMARY);
        linkColumn = cursor.getColumnIndexOrThrow(EntriesContract.LINK);
        contentColumn = cursor.getColumnIndexOrThrow(EntriesContract.CONTENT);
        pubDateColumn = cursor.getColumnIndexOrThrow(EntriesContract.PUB_DATE);
        thumbColumn = cursor.getColumnIndexOrThrow(EntriesContract.THUMB);
        mediaLinkColumn = cursor.getColumnIndexOrThrow(EntriesContract.MEDIA_LINK);

        titleViewId = R.id.entry_title;
        descriptionViewId = R.id.entry_description;
        dateViewId = R.id.entry_date;
        thumbnailViewId = R.id.thumbnail;
        showThumbnails = true;
        listView = listView_;
        hasHeader = false;
        hideDate = false;
    }

    @Override
    public final View newView(Context context, Cursor cursor, ViewGroup parent)
    {
        // attachToRoot is false, so the parent's layout params apply while the ListView, not the
        // inflater, adds the view.
        View entryView = layoutInflater.inflate(layoutResId, parent, false);

        // A null view gets no holder, and bindView then does nothing for it.
        if (entryView != null)
        {
            EntryViewHolder holder = new EntryViewHolder();

            holder.titleView = entryView.findViewById(titleViewId);
            holder.descriptionView = entryView.findViewById(descriptionViewId);
            holder.dateView = entryView.findViewById(dateViewId);

            if (hideDate)
            {
                if (holder.dateView != null)
                {
                    holder.dateView.setVisibility(View.GONE);
                }

                // Nulling the reference, not only hiding the view, is what makes bindView skip the
                // date.
                holder.dateView = null;
            }

            if (showThumbnails)
            {
                holder.thumbnailView = entryView.findViewById(thumbnailViewId);
            }
            else
            {
                holder.thumbnailView = null;
            }
            
            // fix thumb width/height
            if (thumbWidth != 0 && thumbHeight != 0 && holder.thumbnailView != null)
            {
            	// The FrameLayout params require the thumbnail's parent to be a FrameLayout; the
            	// selector overlay gets the same size so it covers the thumbnail exactly.
            	holder.thumbnailView.setLayoutParams(new FrameLayout.LayoutParams(
        			thumbWidth, thumbHeight, Gravity.CENTER));
            	
            	ImageView imageView = entryView.findViewById(R.id.thumbnail_selector);
            	
            	if (imageView != null)
            	{
	            	imageView.setLayoutParams(new FrameLayout.LayoutParams(
		           			thumbWidth, thumbHeight, Gravity.CENTER));
            	}
            }

            // The tag is how bindView and onContentChanged reach the subviews without calling
            // findViewById again.
            entryView.setTag(holder);
        }
        
        return entryView;
    }

    @Override
    public final void bindView(View entryView, Context context, Cursor cursor)
    {
        if (entryView != null && cursor != null)
        {
            EntryViewHolder holder = (EntryViewHolder) entryView.getTag();

            if (holder != null)
            {
                // Recorded so onContentChanged can tell which entry sits in the first visible row.
                holder.entryId = cursor.getInt(idColumn);

                if (showThumbnails && holder.thumbnailView != null)
                {
                    ImageView localThumb = holder.thumbnailView;
                    
                    if (localThumb != null && cursor != null)
                    {
                        Bitmap bitmap = null;
                        // Clearing the tag first detaches any ThumbnailLoadTask started earlier
                        // for this recycled view, because a task only draws while it is still the
                        // view's tag.
                        localThumb.setTag(null);

                        try
                        {
                            String uriString;
                            Uri uri = ContentUris.withAppendedId(EntriesContract.CONTENT_URI,
                                              cursor.getInt(idColumn));
                            
                            if (uri != null)
                            {
                                uriString = uri.toString();
                                SoftReference<Bitmap> bitmapRef = bitmapCache.get(uriString);
                                
                                if (bitmapRef != null)
                                {
                                    bitmap = bitmapRef.get();
                                    
                                    // The soft reference was cleared by the garbage collector, so
                                    // the stale key is dropped and the thumbnail is loaded again
                                    // below.
                                    if (bitmap == null)
                                    {
                                        bitmapCache.remove(uriString);
                                    }
                                }

                                if (bitmap != null)
                                {
                                    localThumb.setImageBitmap(bitmap);
                                    localThumb.setTag(null);
                                }
                                else
                                {
                                    String thumbLink = null;
                                    
                                    if (useMediaLink)
                                    {
                                        thumbLink = cursor.getString(mediaLinkColumn);
                                        
                                        if (thumbLink == null || thumbLink.equals(""))
                                        {
                                            thumbLink = cursor.getString(thumbColumn);
                                        }
                                    }
                                    else
                                    {
                                        thumbLink = cursor.getString(thumbColumn);
                                    }

                                    // The link is only checked for presence: with none the default
                                    // image is shown and no load starts; with one, the task still
                                    // reads from the entry URI.
                                    if (thumbLink == null || thumbLink.equals(""))
                                    {
                                         localThumb.setImageResource(R.drawable.rss_feed_default);
                                    }
                                    else
                                    {
                                        // Blanks the image while loading so a recycled row does
                                        // not keep showing another entry's thumbnail.
                                        localThumb.setImageBitmap(null);
                                        ThumbnailLoadTask thumbnailLoadTask =
                                           new ThumbnailLoadTask(this, localThumb); 
                                        
                                        // Set before execute so the finished task can confirm the
                                        // view still belongs to it.
                                        localThumb.setTag(thumbnailLoadTask);
                                            
                                        thumbnailLoadTask.execute(new Uri[] { uri });
                                    }
                                }
                            }
                        }
                        catch (Exception ex)
                        {
                        }
                    }
                }

                if (holder.titleView != null)
                {
                    String title = cursor.getString(titleColumn);

                    if (title != null)
                    {
                        // Titles may hold HTML markup; fromHtml renders it, with every image
                        // replaced by the transparent placeholder.
                        holder.titleView.setText(Html.fromHtml(title, imageGetter, null));
                    }
                    else
                    {
                        holder.titleView.setText("");
                    }
                }

                if (holder.descriptionView != null)
                {
                    final String desc = cursor.getString(summaryColumn);

                    if (desc != null)
                    {
                        // A summary equal to the title, or empty, adds nothing, so the description
                        // view is hidden; e.g. title Hello with summary Hello shows only the
                        // title.
                        if (desc.equals(cursor.getString(titleColumn)) ||
                            desc.equals(""))
                        {
                            holder.descriptionView.setVisibility(View.GONE);
                        }
                        else
                        {
                            // The regex strips leading whitespace only; trailing whitespace is
                            // kept.
                            holder.descriptionView.setText(desc.replaceAll("^\\s+", ""));
                            
                            // A recycled view may have been hidden by an earlier bind, so its
                            // visibility has to be restored here.
                            if (holder.descriptionView.getVisibility() != View.VISIBLE)
                            {
                                holder.descriptionView.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    else
                    {
                        holder.descriptionView.setVisibility(View.GONE);
                    }
                }

                if (holder.dateView != null)
                {
                    final String pubDateString = cursor.getString(pubDateColumn);

                    if (pubDateString != null && !pubDateString.equals(""))
                    {
                        Date pubDate = PubDateFormatter.parse(pubDateString);
                        // The relative text is computed against the time of this bind and is not
                        // refreshed until the row is bound again.
                        Date now = new Date();

                        // When PubDateFormatter.parse returns null the date text is blanked.
                        if (pubDate != null)
                        {
                            holder.dateView.setText(
                                PubDateFormatter.formatRelative(pubDate, now));
                            holder.dateView.setVisibility(View.VISIBLE);

                        }
                        else
                        {
                            holder.dateView.setText("");
                        }
                    }
                    else
                    {
                        holder.dateView.setText("");
                    }
                }
            }
        }
    }

    /**
     * Callback method that retains the current feed item selection for restored
     */
    @Override
    protected final void onContentChanged()
    {
        // -1 means no entry was found; firstEntryId stays -1 when the list is empty, the header is
        // at the top or the first row has no holder, and then no scrolling is done.
        int firstVisible = -1;
        int firstEntryId = -1;

        if (listView != null)
        {
            firstVisible = listView.getFirstVisiblePosition();

            if (hasHeader)     // account for an extra header item in the list
            {
                firstVisible--;
            }

            // A negative position means the header itself is the first visible row, so nothing is
            // restored.
            if (firstVisible >= 0)
            {
                // getChildAt(0) is the first visible child, whose holder carries the id of the
                // entry last bound to it.
                View entry = listView.getChildAt(0);
                if (entry != null)
                {
                    EntryViewHolder holder = (EntryViewHolder) entry.getTag();
                    if (holder != null)
                    {
                        firstEntryId = holder.entryId;
                    }
                }
            }
        }

        // The superclass requeries the cursor here, which can shift rows, so the entry id had to
        // be captured before this call.
        super.onContentChanged();

        if (firstEntryId != -1 && listView != null)
        {
            Cursor cursor = getCursor();
            // Linear scan of the refreshed cursor for the saved id; _id is the primary key, so the
            // first match is the only one.
            if (cursor != null && !cursor.isClosed() && cursor.moveToFirst())
            {
                int currentRow = 0;
                do
                {
                    if (cursor.getInt(idColumn) == firstEntryId)
                    {
                        if (currentRow != firstVisible)
                        {
                            // Moves the list by the shift in the entry's row. Without a header, if
                            // entry 42 was at row 5 and new entries push it to row 8 while the
                            // list still reports first position 5, row = (8 - 5) + 5 = 8. With a
                            // header the earlier decrement adds one, matching the header's list
                            // position.
                            int row =
                                (currentRow - firstVisible) + listView.getFirstVisiblePosition();

                            int offset = 0;
                            // Reusing the current first child's top offset keeps the entry at the
                            // same pixel position instead of snapping it to the top.
                            View firstChild = listView.getChildAt(0);
                            if (firstChild != null)
                            {
                                 offset = firstChild.getTop();
                            }
                            listView.setSelectionFromTop(row, offset);
                        }

                        break;
                    }

                    currentRow++;
                }
                while (cursor.moveToNext());
            }
        }
    }
}
