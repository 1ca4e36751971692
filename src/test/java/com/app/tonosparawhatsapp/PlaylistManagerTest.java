/*
 * Each parameter loads one AudioNNNNN_PlaylistManager class by name, and setUp builds it as a
 * Robolectric IntentService with no current playlist. The managers' static members differ in name,
 * so call reaches them by reflection under either name. send builds an action intent with the
 * resource-array extras, runs it on the service's worker looper and then on the main looper, and
 * reports the last broadcast. State carries between sends of one case through the static current
 * playlist, the stored STATUS preference and the app's files directory.
 */
package com.app.tonosparawhatsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;

import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs every case through each of the five managers, by the intents that a client sends them.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * All managers share this extra-key prefix, unlike the action and broadcast prefixes, which
     * include the number.
     */
    private static final String EXTRA = "com.app.tonosparawhatsapp.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "Audio{0}")
    public static List<Object[]> managers()
    {
        return Arrays.asList(new Object[][] { { "38313" }, { "38314" }, { "38315" }, { "38316" },
                                              { "38317" } });
    }

    private final String number;
    private final Application app = RuntimeEnvironment.getApplication();
    private Class<? extends IntentService> managerClass;
    private IntentService manager;
    private int startId;

    public PlaylistManagerTest(String number)
    {
        this.number = number;
    }

    @Before
    public void setUp() throws Exception
    {
        // For 38313 this loads com.app.tonosparawhatsapp.Audio38313_PlaylistManager; asSubclass
        // throws ClassCastException if that class is not an IntentService.
        managerClass = Class.forName("com.app.tonosparawhatsapp.Audio" + number + "_PlaylistManager")
                .asSubclass(IntentService.class);
        // create() runs onCreate, which sets up the service looper that send later idles.
        manager = Robolectric.buildIntentService(managerClass).create().get();
        // The cast makes the varargs array a single null element; a bare null would be passed as
        // the array itself.
        call("setPlaylist", "setCurrentPlaylist", (Playlist) null);
    }

    /**
     * Calls the manager's static member by whichever of the two names it has.
     */
    private Object call(String name, String otherName, Object... args) throws Exception
    {
        // The first declared method with either name is used whatever its parameters, and
        // getDeclaredMethods has no fixed order, so neither name should be overloaded. invoke with
        // a null target only works on static methods.
        for (Method method : managerClass.getDeclaredMethods())
        {
            if (method.getName().equals(name) || method.getName().equals(otherName))
            {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private Playlist current() throws Exception
    {
        return (Playlist) call("getPlaylist", "getCurrentPlaylist");
    }

    private PlaylistStatus status() throws Exception
    {
        return (PlaylistStatus) call("getStatus", "readStatus", (ContextWrapper) app);
    }

    /**
     * Delivers the intent as the system does, then lets the manager's worker handle it. Returns
     * the last broadcast's action, less the manager's prefix.
     */
    private String send(String action, String... extras) throws Exception
    {
        // For 38313 this is com.app.tonosparawhatsapp.Audio38313.PlaylistManager., so EXPAND
        // becomes ...PlaylistManager.action.EXPAND.
        String prefix = "com.app.tonosparawhatsapp.Audio" + number + ".PlaylistManager.";
        Intent intent = new Intent(prefix + "action." + action);
        // extras are name/value pairs, and an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < extras.length; i += 2)
        {
            intent.putExtra(EXTRA + extras[i], extras[i + 1]);
        }
        // The resource ids are always attached, so expanding reads its tracks from the app's
        // playlist arrays. SAVE_AFTER_EXPANDING is true only for EXPAND, which is why EXPAND ends
        // in PLAYLIST_SAVED.
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
              .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
              .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
              .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
              .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", "EXPAND".equals(action));
        // The name/value pairs can only carry strings, so the age is put again as a long under the
        // same key; for example, "1" becomes 1L.
        if (intent.hasExtra(EXTRA + "MAX_AGE_MILLISECS"))
        {
            intent.putExtra(EXTRA + "MAX_AGE_MILLISECS",
                    Long.parseLong(intent.getStringExtra(EXTRA + "MAX_AGE_MILLISECS")));
        }
        // startId rises with each send, as it would for successive system starts.
        manager.onStartCommand(intent, 0, ++startId);
        // onStartCommand only posts the intent to the service's private looper; idling that looper
        // runs the handling here, before the broadcasts are read.
        Field looper = IntentService.class.getDeclaredField("mServiceLooper");
        looper.setAccessible(true);
        shadowOf((Looper) looper.get(manager)).idle();
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Broadcasts pile up over the whole case, so a send that broadcasts nothing reports the
        // previous one. For example, ...PlaylistManager.broadcast.PLAYLIST_SAVED comes back as
        // PLAYLIST_SAVED.
        return sent.isEmpty() ? null
                : sent.get(sent.size() - 1).getAction().replace(prefix + "broadcast.", "");
    }

    private String lastExtra(String name)
    {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Throws if nothing has been broadcast yet.
        return sent.get(sent.size() - 1).getStringExtra(EXTRA + name);
    }

    private void setCurrent(Playlist playlist) throws Exception
    {
        call("setPlaylist", "setCurrentPlaylist", playlist);
    }

    @Test
    public void expandSaveAndLoadEndToEnd() throws Exception
    {
        // The playlist starts with no tracks, and EXPAND fills it from the resource arrays.
        setCurrent(new PlaylistExpander("pl-1", "Mix").withDescription("Songs").build());

        assertEquals("PLAYLIST_SAVED", send("EXPAND", "FILENAME", "mix.dat"));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Expanding broadcasts PLAYLIST_EXPANDED and then the save's PLAYLIST_SAVED, so the expand
        // broadcast is the second to last.
        assertTrue(sent.get(sent.size() - 2).getAction().endsWith("PLAYLIST_EXPANDED"));
        assertEquals(PlaylistStatus.SAVED, status());
        List<Playlist.Track> tracks = current().getTracks();
        assertEquals(2, tracks.size());
        assertEquals("https://example.com/audio/track2.mp3", tracks.get(1).file);
        assertEquals("Track 2", tracks.get(1).title);
        assertEquals("The second track", tracks.get(1).description);
        assertEquals("audio", tracks.get(1).type);

        // With no current playlist, whatever LOAD yields must come from the file.
        setCurrent(null);
        assertEquals("PLAYLIST_LOADED", send("LOAD", "FILENAME", "mix.dat"));
        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals("pl-1", current().getId());
        assertEquals("Mix", current().getName());
        assertEquals("Track 1", current().getTracks().get(0).title);

        assertEquals("PLAYLIST_SAVED", send("SAVE", "FILENAME", "copy.dat"));
        assertTrue(new java.io.File(app.getFilesDir(), "copy.dat").exists());
    }

    @Test
    public void loadReportsMissingUnreadableAndForeignFiles() throws Exception
    {
        assertEquals("PLAYLIST_NOT_LOADED", send("LOAD", "FILENAME", "none.dat"));
        assertEquals("NOT_FOUND", lastExtra("STATUS"));
        // An empty file name gives an ERROR broadcast with ERROR_LOADING, whereas a missing file
        // gives PLAYLIST_NOT_LOADED with NOT_FOUND.
        assertEquals("ERROR", send("LOAD", "FILENAME", ""));
        assertEquals("ERROR_LOADING", lastExtra("STATUS"));

        // Two bytes are not a serialization stream, so the file cannot be read.
        Files.write(new java.io.File(app.getFilesDir(), "junk.dat").toPath(), new byte[] { 1, 2 });
        assertEquals("PLAYLIST_NOT_LOADED", send("LOAD", "FILENAME", "junk.dat"));
        assertEquals("ERROR_LOADING", lastExtra("STATUS"));

        // This file has the leading timestamp long and a readable object, but the object is a
        // String rather than a Playlist, which also fails to load.
        try (ObjectOutputStream out = new ObjectOutputStream(
                app.openFileOutput("other.dat", Context.MODE_PRIVATE)))
        {
            out.writeLong(System.currentTimeMillis());
            out.writeObject("not a playlist");
        }
        assertEquals("PLAYLIST_NOT_LOADED", send("LOAD", "FILENAME", "other.dat"));
        assertEquals("ERROR_LOADING", lastExtra("STATUS"));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        assertNull(current());
    }

    @Test
    public void staleFileIsNotLoadedUnlessAgeIsUnchecked() throws Exception
    {
        setCurrent(new PlaylistExpander("old", "Old").build());
        send("SAVE", "FILENAME", "old.dat");
        setCurrent(null);
        // Sleeping 5 ms makes the file older than the 1 ms limit, while a limit of 0 lets it load.
        PhoneHost.sleep(5);

        assertEquals("PLAYLIST_NOT_LOADED", send("LOAD", "FILENAME", "old.dat",
                "MAX_AGE_MILLISECS", "1"));
        assertEquals("STALE", lastExtra("STATUS"));
        assertEquals("PLAYLIST_LOADED", send("LOAD", "FILENAME", "old.dat",
                "MAX_AGE_MILLISECS", "0"));
        assertEquals("old", current().getId());
    }

    @Test
    public void expandAndSaveWithoutPlaylistFail() throws Exception
    {
        // setUp cleared the current playlist, so there is nothing to expand or save.
        assertEquals("ERROR", send("EXPAND"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
        assertEquals("ERROR", send("SAVE", "FILENAME", "x.dat"));
        assertEquals("ERROR_SAVING", lastExtra("STATUS"));
        // A failed save leaves no file behind.
        assertFalse(new java.io.File(app.getFilesDir(), "x.dat").exists());
    }

    @Test
    public void afterCancelLoadAndExpandAreCancelled() throws Exception
    {
        setCurrent(new PlaylistExpander("c", "C").build());
        send("CANCEL");

        // After CANCEL, loading a missing file reports CANCELLED_LOADING rather than NOT_FOUND.
        assertEquals("ERROR", send("LOAD", "FILENAME", "none.dat"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        // The count marks where this EXPAND's broadcasts begin, so its first one can be checked
        // even if others follow.
        int before = shadowOf(app).getBroadcastIntents().size();
        send("EXPAND");
        Intent first = shadowOf(app).getBroadcastIntents().get(before);
        assertTrue(first.getAction().endsWith("broadcast.ERROR"));
        assertEquals("CANCELLED_EXPANDING", first.getStringExtra(EXTRA + "STATUS"));
        // The cancelled expand leaves the current playlist as it was.
        assertEquals("c", current().getId());
    }

    @Test
    public void statusReadersReadTheStoredStatus() throws Exception
    {
        send("LOAD", "FILENAME", "none.dat");
        assertEquals(PlaylistStatus.NOT_FOUND, status());

        String[] stored = { "LOADING", "EXPANDING", "SAVING" };
        // Rows follow the stored values: LOADING satisfies only isLoadingOrExpanding, EXPANDING
        // satisfies all three, and SAVING satisfies only isSavingOrExpanding.
        boolean[][] expected = { { true, false, false }, { true, true, true }, { false, false, true } };
        for (int i = 0; i < stored.length; i++)
        {
            // The preferences file is named after the manager prefix without its trailing dot, and
            // commit writes synchronously, so the readers below see the new value.
            app.getSharedPreferences("com.app.tonosparawhatsapp.Audio" + number + ".PlaylistManager",
                    Context.MODE_PRIVATE).edit().putString("STATUS", stored[i]).commit();
            // The empty second name matches no method, so only the first name is looked up.
            assertEquals(expected[i][0], call("isLoadingOrExpanding", "", (ContextWrapper) app));
            assertEquals(expected[i][1], call("isExpanding", "", (ContextWrapper) app));
            assertEquals(expected[i][2], call("isSavingOrExpanding", "", (ContextWrapper) app));
        }
    }
}
