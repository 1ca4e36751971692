/*
 * Gives tests a fake device: AsyncTasks queue on a paused executor, URL content comes back as the
 * raw stream, and a local HTTP server answers from two maps. The constructor wires all three and
 * starts the server. The test thread writes the maps through serve while the server's own thread
 * reads them, which is why both are concurrent. settle then alternates the main looper and the
 * executor until both are empty, and stop shuts the server and the executor down.
 */
package com.app.tonosparawhatsapp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ContentHandler;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Plays the phone's part for the tests and AppHost: AsyncTasks run on a background executor that
 * is drained on demand, URL.getContent() hands back the stream as Android does, and a server on
 * 127.0.0.1 serves the feeds, images and audio.
 */
final class PhoneHost
{
    /**
     * Tasks queued here never run by themselves; they run only when runAll is called, as settle
     * does.
     */
    final PausedExecutorService executor = new PausedExecutorService();
    private final Map<String, String> types = new ConcurrentHashMap<String, String>();
    private final Map<String, byte[]> bodies = new ConcurrentHashMap<String, byte[]>();
    private final HttpServer server;

    PhoneHost() throws IOException
    {
        ShadowPausedAsyncTask.overrideExecutor(executor);
        try
        {
            // A JVM accepts this factory only once and throws an Error on any later call, so later
            // PhoneHost instances keep the factory already installed. It ignores the MIME type, so
            // every content type yields the connection's InputStream.
            URLConnection.setContentHandlerFactory(mimeType -> new ContentHandler()
            {
                @Override
                public Object getContent(URLConnection connection) throws IOException
                {
                    return connection.getInputStream();
                }
            });
        }
        catch (Error alreadySet)
        {
        }
        // Port 0 lets the system pick a free port, which serve reads back through getAddress; a
        // backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange ->
        {
            String path = exchange.getRequestURI().getPath();
            byte[] body = bodies.get(path);
            if (body == null)
            {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            }
            else
            {
                exchange.getResponseHeaders().set("Content-Type", types.get(path));
                // The full length is declared up front, so a client knows the size even while a
                // /slow/ body is still trickling.
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody())
                {
                    // For a 2500-byte body this writes 1024, 1024 and 452 bytes, and under /slow/
                    // it sleeps after each write, about 300 ms in all.
                    for (int i = 0; i < body.length; i += 1024)
                    {
                        out.write(body, i, Math.min(1024, body.length - i));
                        out.flush();
                        if (path.startsWith("/slow/"))
                        {
                            sleep(100);
                        }
                    }
                }
            }
            // Closing ends the exchange on both the 404 and the 200 path.
            exchange.close();
        });
        server.start();
    }

    static void sleep(long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException ex)
        {
            // Restores the interrupt flag that catching the exception cleared.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Serves body at path; a path under /slow/ is sent a kilobyte each tenth of a second.
     */
    String serve(String path, String type, byte[] body)
    {
        // The type is stored before the body, so a request that finds the body also finds its
        // type.
        types.put(path, type);
        bodies.put(path, body);
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Runs the main looper and the background tasks until neither has work left.
     */
    void settle()
    {
        do
        {
            // Finished tasks can post to the main looper, and main-looper work can queue more
            // tasks, so the loop repeats until a drain runs nothing.
            shadowOf(Looper.getMainLooper()).idle();
        }
        while (executor.runAll() > 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    void stop()
    {
        server.stop(0);
        // shutdownNow drops any tasks that are still queued.
        executor.shutdownNow();
    }
}
