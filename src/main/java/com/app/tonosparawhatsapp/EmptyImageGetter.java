package com.app.tonosparawhatsapp;

import android.graphics.drawable.Drawable;
import android.text.Html;

/**
 * ImageGetter class that returns an empty (transparent) Drawable
 */
final class EmptyImageGetter implements Html.ImageGetter
{
    /**
     * Returns the same transparent placeholder for every source.
     */
    @Override
    public Drawable getDrawable(String source)
    {
        return EntryCursorAdapter.placeholderDrawable;
    }
}
