/*
 * Converts feed date text to a Date by trying a fixed list of patterns in order, writes dates back
 * in a single pattern for storage, and builds a relative phrase for display. Every call makes its
 * own SimpleDateFormat, so no formatter state is shared between calls or threads.
 */
package com.app.tonosparawhatsapp;

import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads and writes the dates of feeds: RFC 822 (RSS) and RFC 3339 (Atom).
 */
final class PubDateFormatter
{
    private static final String RFC_822 = "EEE, d MMM yyyy HH:mm:ss Z";

    /**
     * Tried first to last, and the first that parses wins; XXX in the last pattern reads an offset
     * such as +01:00 or a plain Z.
     */
    private static final String[] PATTERNS =
    {
        RFC_822,
        "EEE, d MMM yyyy HH:mm Z",
        "d MMM yyyy HH:mm:ss Z",
        "yyyy-MM-dd'T'HH:mm:ssXXX",
    };

    private PubDateFormatter()
    {
    }

    /**
     * The date of an RFC 822 or RFC 3339 string, or null. Fractions of a second are dropped.
     */
    static Date parse(String text)
    {
        // Cuts the digits after the seconds when a T precedes the time, so 03:04:05.5+01:00
        // becomes 03:04:05+01:00, because no pattern reads fractions. A null text throws
        // NullPointerException here.
        String date = text.trim().replaceFirst("(T\\d\\d:\\d\\d:\\d\\d)\\.\\d+", "$1");

        for (String pattern : PATTERNS)
        {
            try
            {
                // Locale.US keeps English day and month names readable whatever the device's
                // locale is.
                return new SimpleDateFormat(pattern, Locale.US).parse(date);
            }
            catch (ParseException ex)
            {
            }
        }
        return null;
    }

    /**
     * The date as RFC 822 text, as the refresh stores its time.
     */
    static String format(Date date)
    {
        return new SimpleDateFormat(RFC_822, Locale.US).format(date);
    }

    /**
     * Text such as "5 minutes ago".
     */
    static CharSequence formatRelative(Date date, Date now)
    {
        // MINUTE_IN_MILLIS makes minutes the smallest unit the phrase reports.
        return DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(),
                                                   DateUtils.MINUTE_IN_MILLIS);
    }
}
