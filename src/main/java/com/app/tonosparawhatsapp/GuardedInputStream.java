/*
 * A FilterInputStream that overrides only skip; reads and everything else go straight to the
 * wrapped stream.
 */
package com.app.tonosparawhatsapp;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Skips all the bytes asked for unless the stream ends first; a network stream may skip fewer,
 * which the image decoder would read as the end of the image.
 */
final class GuardedInputStream extends FilterInputStream
{
    GuardedInputStream(InputStream in)
    {
        super(in);
    }

    @Override
    public long skip(long n) throws IOException
    {
        long skipped = 0;

        while (skipped < n)
        {
            long step = in.skip(n - skipped);

            // When the wrapped skip makes no progress, one byte is read to tell a stall from the
            // end of data. For example, skip(10) on a stream with 3 bytes left returns 3.
            if (step == 0)
            {
                if (read() < 0)
                {
                    break;
                }
                step = 1;
            }
            skipped += step;
        }
        return skipped;
    }
}
