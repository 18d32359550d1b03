/*
 * Drives AudioCacheService under Robolectric against a local HTTP server. It checks downloads, the
 * refusal of HTML answers, cancellation, deletion, and saving and reloading of the cache index.
 * Each test builds the service and sends it action intents through send. It then runs by hand the
 * worker service that was started (FileDownloader, AudioCacheLoader or AudioCacheSaver) with
 * runStarted, because Robolectric only records startService calls. Results arrive as broadcasts,
 * which the receiver from setUp collects in received, and await pumps the main looper until the
 * wanted one shows up. tearDown destroys the workers, stops the server and puts java.io.tmpdir
 * back.
 */
package com.mivorio.dev706481.app753012;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.mivorio.dev706481.app753012.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix for every action, extra and broadcast name built in this class; a name must match the
     * service's byte for byte or the intent is ignored.
     */
    private static final String P = "com.mivorio.dev706481.app753012.";
    /**
     * Filled in setUp with the low byte of each index (0, 1, ..., 255, 0, ...), so a file that is
     * cut short or shifted fails assertArrayEquals.
     */
    private static final byte[] TONE = new byte[20000];

    private Application app;
    private HttpServer server;
    private String tmpdir;
    /**
     * Written by the receiver on the main looper; await removes each intent it matches, so a
     * second await for the same action needs a new broadcast.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Every worker run through runStarted, kept so tearDown can destroy it.
     */
    private final List<ServiceController<?>> workers = new ArrayList<>();
    /**
     * Accept header of the last request a served path handled, written on the server's thread and
     * read after the DOWNLOADED broadcast.
     */
    private String accept;
    /**
     * Incremented by send so each command to a service gets a distinct start id.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Android points java.io.tmpdir at the app's cache folder when it starts the process.
        tmpdir = System.getProperty("java.io.tmpdir");
        System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        // Port 0 lets the system pick a free port, which serve reads back through getAddress.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.start();
        for (int i = 0; i < TONE.length; i++)
            TONE[i] = (byte) i;

        IntentFilter filter = new IntentFilter();
        // Listens for the five result broadcasts of the cache and its workers.
        for (String a : new String[] { "SAVED", "LOADED", "ERROR", "DELETED", "DOWNLOADED" })
            filter.addAction(P + "AudioCache.broadcast." + a);
        // Lets broadcasts that carry CATEGORY_DEFAULT match; an intent with no category matches
        // this filter either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    @After
    public void tearDown() {
        // Workers are destroyed before the server stops.
        for (ServiceController<?> worker : workers)
            worker.destroy();
        server.stop(0);
        System.setProperty("java.io.tmpdir", tmpdir);
    }

    /**
     * Serves TONE at path with the given Content-Type and declares the full 20000 bytes. It writes
     * the first 1000 bytes and flushes them, then waits up to 10 s on hold, if one is given,
     * before writing the other 19000. A test can therefore see a download in progress. Returns the
     * URL of the path on the bound port.
     */
    private String serve(String path, String type, CountDownLatch hold) {
        server.createContext(path, exchange -> {
            // Kept so a test can check what the downloader asked the server for.
            accept = exchange.getRequestHeaders().getFirst("Accept");
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, TONE.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(TONE, 0, 1000);
                out.flush();
                if (hold != null)
                    hold.await(10, TimeUnit.SECONDS);
                out.write(TONE, 1000, TONE.length - 1000);
            } catch (InterruptedException e) {
                // The handler cannot throw InterruptedException, so it is rethrown unchecked.
                throw new RuntimeException(e);
            }
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void send(ServiceController<AudioCacheService> cache, String action, String extra, String value) {
        // Builds the intent P + "AudioCache.action." + action with one string extra P + "extra." +
        // extra and runs onStartCommand at once on the test thread.
        cache.withIntent(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value))
                .startCommand(0, ++startId);
    }

    /** Runs the service AudioCacheService started last, as the system would. */
    private <T extends Service> ServiceController<T> runStarted(Class<T> type) {
        // Robolectric queues the intent instead of starting the service; the assertion fails if
        // the service started some other class first.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Creates the worker from that same intent and delivers it as start id 1, as the system
        // would for a newly started service.
        ServiceController<T> worker = Robolectric.buildService(type, intent).create().startCommand(0, 1);
        workers.add(worker);
        return worker;
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        // Polls for up to 10 s. Each round idles the main looper so posted broadcasts reach the
        // receiver, then sleeps 10 ms so background threads can progress.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
                return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    private Intent await(String broadcast) throws InterruptedException {
        // A one-element array, because the lambda cannot assign a local variable.
        Intent[] found = new Intent[1];
        await(() -> {
            for (Iterator<Intent> it = received.iterator(); it.hasNext(); ) {
                Intent intent = it.next();
                if (intent.getAction().equals(P + "AudioCache.broadcast." + broadcast)) {
                    it.remove();
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /**
     * Sends DOWNLOAD and runs the FileDownloader it starts. The controller is returned so a test
     * can hand it later intents.
     */
    private ServiceController<FileDownloader> download(ServiceController<AudioCacheService> cache, String uri) {
        send(cache, "DOWNLOAD", "FROM_URI", uri);
        return runStarted(FileDownloader.class);
    }

    @Test
    public void downloadWritesTheFileIntoTheCacheFolder() throws Exception {
        String uri = serve("/tone.ogg", "audio/ogg", null);
        ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();
        download(cache, uri);

        Intent downloaded = await("DOWNLOADED");
        // Besides echoing FROM_URI, DOWNLOADED gives the written file in TO_PATH, which must sit
        // in cacheDir/audio_cache and hold every byte served.
        assertEquals(uri, downloaded.getStringExtra(P + "extra.FROM_URI"));
        File file = new File(downloaded.getStringExtra(P + "extra.TO_PATH"));
        assertEquals(new File(app.getCacheDir(), "audio_cache"), file.getParentFile());
        assertArrayEquals(TONE, Files.readAllBytes(file.toPath()));
        assertEquals("audio/*", accept);
        assertTrue(cache.get().isCached(uri));
    }

    @Test
    public void htmlAnswerIsRefused() throws Exception {
        // The server answers with an HTML type; the cache must report ERROR naming that type, mark
        // the item ERROR and leave no file at its path.
        String uri = serve("/login", "text/html; charset=utf-8", null);
        ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();
        download(cache, uri);

        Intent error = await("ERROR");
        assertEquals(uri, error.getStringExtra(P + "extra.FILE"));
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheStatus.ERROR, cache.get().getItemType(uri));
        assertFalse(new File(cache.get().getString(uri)).exists());
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        CountDownLatch hold = new CountDownLatch(1);
        String uri = serve("/long.ogg", "audio/ogg", hold);
        ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();
        ServiceController<FileDownloader> downloader = download(cache, uri);
        // The server holds after 1000 bytes, so the item stays DOWNLOADING until hold is released.
        await(() -> cache.get().getItemType(uri) == CacheStatus.DOWNLOADING);
        // a second download waits its turn and is cancelled while still queued
        String queued = serve("/tone.ogg", "audio/ogg", null);
        send(cache, "DOWNLOAD", "FROM_URI", queued);
        // The second DOWNLOAD starts the downloader again; that intent goes to the running
        // instance as start id 2, as the system would deliver it.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertEquals(CacheStatus.QUEUED, cache.get().getItemType(queued));
        cache.get().cancelDownload(queued);
        // cancelDownload also starts the downloader; its intent arrives as start id 3 while the
        // item is still QUEUED.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);

        cache.get().cancelDownload(uri);
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 4);
        // Releasing the server lets the held download go on, so the downloader can stop it on the
        // cancel it received as start id 4.
        hold.countDown();

        // Both items must end CANCELLED with no file left at their paths, and the first must not
        // count as cached.
        await(() -> cache.get().getItemType(uri) == CacheStatus.CANCELLED);
        assertFalse(cache.get().isCached(uri));
        assertFalse(new File(cache.get().getString(uri)).exists());
        await(() -> cache.get().getItemType(queued) == CacheStatus.CANCELLED);
        assertFalse(new File(cache.get().getString(queued)).exists());
    }

    @Test
    public void deleteRemovesTheDownloadedFile() throws Exception {
        String uri = serve("/tone.ogg", "audio/ogg", null);
        ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();
        download(cache, uri);
        String path = await("DOWNLOADED").getStringExtra(P + "extra.TO_PATH");

        send(cache, "DELETE", "FROM_URI", uri);
        Intent deleted = await("DELETED");
        assertEquals(uri, deleted.getStringExtra(P + "extra.FROM_URI"));
        assertEquals(path, deleted.getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache.get().isCached(uri));
        // After DELETE the file is gone and the entry is no longer cached, yet its status reads
        // READY instead of being removed.
        assertEquals(CacheStatus.READY, cache.get().getItemType(uri));
    }

    @Test
    public void savedIndexLoadsBackInANewService() throws Exception {
        String name = "Audio269847_cache.dat";
        String uri = serve("/tone.ogg", "audio/ogg", null);
        ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();
        // no index written yet: it loads as an empty one
        send(cache, "LOAD_CACHE", "FILENAME", name);
        runStarted(AudioCacheLoader.class);
        // LOADED echoes the index file name it was asked for.
        assertEquals(name, await("LOADED").getStringExtra(P + "extra.FILENAME"));
        download(cache, uri);
        String path = await("DOWNLOADED").getStringExtra(P + "extra.TO_PATH");

        send(cache, "SAVE_CACHE", "FILENAME", name);
        runStarted(AudioCacheSaver.class);
        await("SAVED");
        // SAVE_CACHE writes the index under filesDir with the given name.
        assertTrue(new File(app.getFilesDir(), name).exists());

        // A new service starts empty, so the entry can only come from the saved index, with the
        // same path and DOWNLOADED status.
        ServiceController<AudioCacheService> next = Robolectric.buildService(AudioCacheService.class).create();
        send(next, "LOAD_CACHE", "FILENAME", name);
        runStarted(AudioCacheLoader.class);
        await("LOADED");
        assertTrue(next.get().isCached(uri));
        assertEquals(path, next.get().getString(uri));
        assertEquals(CacheStatus.DOWNLOADED, next.get().getItemType(uri));
    }
}
