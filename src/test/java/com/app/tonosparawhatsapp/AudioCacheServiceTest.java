/*
 * Tests the audio cache service under Robolectric, with PhoneHost serving files at local URLs.
 * Each test creates the service and sends it action intents through startCommand. runStarted then
 * runs every service those commands started, one at a time on the test thread, settling the host
 * after each. Assertions read the service's state and the recorded broadcast intents, and tearDown
 * stops the host.
 */
package com.app.tonosparawhatsapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * Prefixes that take a suffix such as DOWNLOAD, FROM_URI or STATUS_CHANGE to form the
     * service's action, extra and broadcast names.
     */
    private static final String ACTION = "com.app.tonosparawhatsapp.AudioCache.action.";
    private static final String EXTRA = "com.app.tonosparawhatsapp.extra.";
    private static final String BROADCAST = "com.app.tonosparawhatsapp.AudioCache.broadcast.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * setUp sets one byte to a nonzero value, so the byte-for-byte check cannot pass on an
     * all-zero file.
     */
    private final byte[] audio = new byte[20000];
    private PhoneHost host;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception
    {
        host = new PhoneHost();
        audio[7] = 42;
        start();
    }

    @After
    public void tearDown()
    {
        host.stop();
    }

    private void start()
    {
        // Creates only, with no start command. Each call replaces controller and service, which
        // the index test uses to get a service with an empty cache.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    private void send(String action, String extra, String value)
    {
        // Every send uses flags 0 and start id 1.
        controller.withIntent(new Intent(ACTION + action).putExtra(EXTRA + extra, value))
                .startCommand(0, 1);
    }

    /**
     * Runs the services that were started as the host does, then delivers their broadcasts.
     */
    private void runStarted() throws Exception
    {
        // Loops until the started-service queue is empty, so services started while another one
        // runs are picked up on a later pass. Each is built from its recorded intent, handled
        // synchronously and destroyed.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; )
        {
            Class cls = Class.forName(next.getComponent().getClassName());
            IntentServiceController started = Robolectric.buildIntentService(cls, next).create();
            started.handleIntent();
            started.destroy();
            // Settling after each run puts its results in place before the next service starts.
            host.settle();
        }
    }

    /**
     * Scans the whole broadcast history, so counts include broadcasts from earlier steps of the
     * same test.
     */
    private List<Intent> broadcasts(String action)
    {
        List<Intent> found = new ArrayList<Intent>();
        for (Intent intent : shadowOf(app).getBroadcastIntents())
        {
            if (intent.getAction().equals(BROADCAST + action))
            {
                found.add(intent);
            }
        }
        return found;
    }

    private String download(String url) throws Exception
    {
        send("DOWNLOAD", "FROM_URI", url);
        runStarted();
        // getFilePath gives the cache path whether or not the file exists, as the error test
        // relies on.
        return service.getFilePath(url);
    }

    @Test
    public void downloadPutsTheBytesAtTheCachePath() throws Exception
    {
        String url = host.serve("/a/song.mp3", "audio/mpeg", audio);
        String path = download(url);

        // The file sits in the audio cache folder under the URL's last path segment.
        assertTrue(path.endsWith("Android/data/com.app.tonosparawhatsapp/cache/audio/song.mp3"));
        assertArrayEquals(audio, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isCached(url));
        List<String> statuses = new ArrayList<String>();
        for (Intent change : broadcasts("STATUS_CHANGE"))
        {
            statuses.add(change.getStringExtra(EXTRA + "STATUS"));
        }
        // The full status sequence of one clean download, in order.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
        Intent done = broadcasts("DOWNLOADED").get(0);
        assertEquals(url, done.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(path, done.getStringExtra(EXTRA + "TO_PATH"));
        // The default true makes a missing AUTOPLAY extra fail this check, so the extra must be
        // present and false.
        assertFalse(done.getBooleanExtra(EXTRA + "AUTOPLAY", true));
    }

    @Test
    public void downloadAgainReusesTheCachedFile() throws Exception
    {
        String url = host.serve("/a/again.mp3", "audio/mpeg", audio);
        download(url);

        send("DOWNLOAD", "FROM_URI", url);

        // A second request for a cached file starts no service, answers at once with one
        // ALREADY_IN_CACHE, and leaves the status READY.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(DownloadStatus.READY, service.getStatus(url));
        assertEquals(1, broadcasts("ALREADY_IN_CACHE").size());
    }

    @Test
    public void missingAndUnacceptableFilesEndInError() throws Exception
    {
        // Only x.mp3 is served, so swapping the name gives a URL with nothing behind it. page.mp3
        // is served with an HTML type.
        String missing = host.serve("/a/x.mp3", "audio/mpeg", audio).replace("x.mp3", "none.mp3");
        String page = host.serve("/a/page.mp3", "text/html", audio);

        download(missing);
        download(page);

        assertEquals(DownloadStatus.ERROR, service.getStatus(missing));
        assertEquals(DownloadStatus.ERROR, service.getStatus(page));
        assertEquals(2, broadcasts("ERROR").size());
        // The rejected download leaves no file at its cache path.
        assertFalse(new File(service.getFilePath(page)).exists());
        // An empty URL is refused directly and starts no service.
        assertFalse(service.downloadAudio("", false, false));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void cancelWhileFetchingLeavesNoFile() throws Exception
    {
        String url = host.serve("/slow/long.mp3", "audio/mpeg", audio);
        send("DOWNLOAD", "FROM_URI", url);
        Intent fetch = shadowOf(app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, fetch)
                .create().get();
        // The fetch runs on its own thread so the test can cancel it while it is in progress.
        Thread worker = new Thread(() -> downloader.onHandleIntent(fetch));
        worker.start();
        // Polls up to 250 times at 20 ms each, about 5 seconds in all. The main looper is idled
        // each time so that status changes posted there are applied.
        for (int i = 0; i < 250 && service.getStatus(url) != DownloadStatus.DOWNLOADING; i++)
        {
            PhoneHost.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        service.cancelDownload(url);
        // cancelDownload queues another intent for the downloader. It is delivered with start id 2
        // to the instance that is still fetching, not to a new one.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // Waits for the fetch to return before checking the files.
        worker.join();
        host.settle();

        assertEquals(DownloadStatus.CANCELLED, service.getStatus(url));
        assertFalse(new File(service.getFilePath(url)).exists());
        assertFalse(new File(service.getFilePath(url) + ".part").exists());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception
    {
        String url = host.serve("/a/gone.mp3", "audio/mpeg", audio);
        String path = download(url);

        send("DELETE", "FROM_URI", url);
        // Only settling follows the DELETE, so the delete completes without running any started
        // service.
        host.settle();

        assertFalse(new File(path).exists());
        assertFalse(service.isCached(url));
        // After deletion the status is READY again, and DELETED carries the removed path.
        assertEquals(DownloadStatus.READY, service.getStatus(url));
        assertEquals(path, broadcasts("DELETED").get(0).getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void savedIndexLoadsInANewServiceAndChangingFileSavesFirst() throws Exception
    {
        String url = host.serve("/a/kept.mp3", "audio/mpeg", audio);
        String path = download(url);
        send("SAVE_CACHE", "FILENAME", "index.dat");
        runStarted();
        assertEquals(1, broadcasts("SAVED").size());

        // A fresh service starts with an empty cache, so everything asserted next comes from
        // index.dat.
        start();
        send("LOAD_CACHE", "FILENAME", "index.dat");
        runStarted();

        assertEquals(1, broadcasts("LOADED").size());
        assertTrue(service.isCached(url));
        assertEquals(DownloadStatus.DOWNLOADED, service.getStatus(url));
        assertEquals(path, service.getFilePath(url));

        // Changing the status in memory before switching files checks that changeCacheFile saves
        // first. Switching back to index.dat later shows READY, which only the save could have
        // stored.
        service.setStatus(url, DownloadStatus.READY);
        service.changeCacheFile("other.dat");
        runStarted();
        assertEquals(2, broadcasts("SAVED").size());
        assertEquals("other.dat", broadcasts("LOADED").get(1).getStringExtra(EXTRA + "FILENAME"));
        // other.dat was never written, yet the switch broadcasts LOADED with its name and leaves
        // the url out of the cache.
        assertFalse(service.containsItem(url));

        service.changeCacheFile("index.dat");
        runStarted();
        assertEquals(DownloadStatus.READY, service.getStatus(url));
    }

    @Test
    public void unreadableIndexBroadcastsError() throws Exception
    {
        // Three bytes that are not a valid index, placed in the files folder where LOAD_CACHE
        // looks the name up.
        Files.write(new File(app.getFilesDir(), "bad.dat").toPath(), new byte[] { 1, 2, 3 });

        send("LOAD_CACHE", "FILENAME", "bad.dat");
        runStarted();

        assertEquals(1, broadcasts("ERROR").size());
        // An unreadable index yields ERROR and no LOADED.
        assertTrue(broadcasts("LOADED").isEmpty());
    }

    @Test
    public void boundClientReadsTheCache() throws Exception
    {
        String url = host.serve("/a/bound.mp3", "audio/mpeg", audio);
        String path = download(url);

        // onBind returns an AudioCacheBinder whose getService exposes the service as a CacheStore.
        CacheStore store = ((AudioCacheBinder) service.onBind(new Intent())).getService();

        assertEquals(DownloadStatus.DOWNLOADED, store.getStatus(url));
        assertEquals(path, store.getFilePath(url));
        // The file name is the URL's last path segment.
        assertEquals("bound.mp3", store.getFileName(url));
    }
}
