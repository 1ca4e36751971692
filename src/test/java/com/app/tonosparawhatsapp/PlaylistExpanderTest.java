/*
 * Checks that PlaylistExpander.build gives null when the four track arrays differ in length or
 * when the expander has been cancelled, and that withTracks followed by addTracks appends the new
 * tracks after the old ones.
 */
package com.app.tonosparawhatsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlaylistExpanderTest
{
    private static final String[] TWO = { "a", "b" };

    @Test
    public void arraysOfDifferentLengthsGiveNoPlaylist()
    {
        // The third array has one element and the others have two, so build returns null.
        assertNull(new PlaylistExpander("id", "n").addTracks(TWO, TWO, new String[] { "a" }, TWO)
                .build());
    }

    @Test
    public void cancelledExpanderGivesNoPlaylist()
    {
        PlaylistExpander expander = new PlaylistExpander("id", "n");
        expander.cancel();

        assertNull(expander.addTracks(TWO, TWO, TWO, TWO).build());
        assertTrue(expander.isCancelled());
    }

    @Test
    public void addedTracksFollowTheOnesThePlaylistHas()
    {
        Playlist first = new PlaylistExpander("id", "n").addTracks(TWO, TWO, TWO, TWO).build();

        // first holds two tracks built from TWO, so adding one more gives three, with the new
        // track at index 2; its file "c" shows that the first array supplies the files.
        Playlist both = new PlaylistExpander("id", "n").withTracks(first.getTracks())
                .addTracks(new String[] { "c" }, new String[] { "t" }, new String[] { "d" },
                        new String[] { "x" }).build();

        assertEquals(3, both.getTracks().size());
        assertEquals("c", both.getTracks().get(2).file);
    }
}
