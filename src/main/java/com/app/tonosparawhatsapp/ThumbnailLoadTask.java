/*
 * Decodes an entry's stored thumbnail off the UI thread. doInBackground opens the entry URI
 * through the adapter's ContentResolver and decodes it; onPostExecute puts a non-null result into
 * the adapter's shared bitmapCache and, if the ImageView still carries this task as its tag, shows
 * the bitmap or the default drawable.
 */
package com.app.tonosparawhatsapp;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;

final class ThumbnailLoadTask extends AsyncTask {
    final EntryCursorAdapter adapter;
    private Uri uri;
    /**
     * Weak, so a pending task does not keep an ImageView alive; a view already collected is simply
     * not updated.
     */
    private final WeakReference<ImageView> imageViewRef;
    
    public ThumbnailLoadTask(EntryCursorAdapter adapter, ImageView imageView) {
        super();
        this.adapter = adapter;
        imageViewRef = new WeakReference<ImageView>(imageView);
    }

    private Bitmap loadBitmap(Uri... uriParam) {
        // Only the first URI is used, and it is kept in a field because onPostExecute needs it as
        // the cache key.
        uri = uriParam[0];
        Bitmap bitmap = null;
        
        try {
            ContentResolver resolver = adapter.context.getContentResolver();
            InputStream inStream = resolver.openInputStream(uri);
            BufferedInputStream buffStream = new BufferedInputStream(inStream, 4096);
            
            bitmap = BitmapFactory.decodeStream(buffStream);
            buffStream.close();
            inStream.close();
        } catch (Exception ex) {
        }
        
        // Any exception, including a missing stored file, yields null and therefore the default
        // image.
        return bitmap;
    }

    @Override
    protected Object doInBackground(Object[] uriParam) {
        return loadBitmap((Uri[]) uriParam);
    }

    @Override
    protected void onPostExecute(Object bitmapParam) {
        Bitmap bitmap = (Bitmap) bitmapParam;
        
        if (bitmap != null) {
            EntryCursorAdapter.bitmapCache.put(
                                uri.toString(),
                                new SoftReference<Bitmap>(bitmap));
        }
        
        if (imageViewRef != null) {
            ImageView imageView = imageViewRef.get();
        
            // bindView clears or replaces the tag when the view is bound again, so a stale task
            // leaves the view alone; its bitmap is still cached above.
            if (imageView != null && this == imageView.getTag()) {
                 if (bitmap != null)
                 {
                     imageView.setImageBitmap(bitmap);
                 }
                 else 
                 {
                     imageView.setImageResource(R.drawable.rss_feed_default);
                 }
             
                 imageView.setTag(null);
            }
        }
    }
}
