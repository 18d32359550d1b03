/*
 * Exercises the five IntentService playlist managers, the way their screens drive them with LOAD,
 * SAVE, EXPAND and CANCEL intents. Each test builds a manager with Robolectric and handles one
 * intent synchronously on the test thread. Manager pairs a service class with the static setter
 * and getter for its current playlist, and derives from the class the screen prefix used in
 * action, file and resource names. run clears the recorded broadcasts first, so sent and
 * lastStatus see only what that one intent produced. The last test builds playlists from feed URLs
 * served locally and checks how enclosures become tracks.
 */
package com.mivorio.dev706481.app753012;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** The five playlist managers, driven with the intents their screens send. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String P = "com.mivorio.dev706481.app753012.";
    /**
     * Extras share one prefix across all managers, while actions carry the screen name.
     */
    private static final String X = P + "PlaylistManager.extra.";

    private static class Manager {
        final Class<? extends IntentService> type;
        final String screen;
        final Consumer<Playlist> set;
        final Supplier<Playlist> get;

        Manager(Class<? extends IntentService> type, Consumer<Playlist> set, Supplier<Playlist> get) {
            this.type = type;
            // Audio269847_PlaylistManager gives "Audio269847", the prefix of that screen's
            // actions, files and resource arrays.
            this.screen = type.getSimpleName().replace("_PlaylistManager", "");
            this.set = set;
            this.get = get;
        }
    }

    private static final Manager M47 = new Manager(Audio269847_PlaylistManager.class,
            Audio269847_PlaylistManager::setPlaylist, Audio269847_PlaylistManager::getPlaylist);
    private static final List<Manager> ALL = Arrays.asList(M47,
            new Manager(Audio269849_PlaylistManager.class, Audio269849_PlaylistManager::setPlaylist, Audio269849_PlaylistManager::getPlaylist),
            new Manager(Audio269856_PlaylistManager.class, Audio269856_PlaylistManager::setCurrentPlaylist, Audio269856_PlaylistManager::getCurrentPlaylist),
            new Manager(Audio269865_PlaylistManager.class, Audio269865_PlaylistManager::setPlaylist, Audio269865_PlaylistManager::getPlaylist),
            new Manager(Audio269876_PlaylistManager.class, Audio269876_PlaylistManager::setCurrentPlaylist, Audio269876_PlaylistManager::getCurrentPlaylist));

    private final Application app = RuntimeEnvironment.getApplication();

    private Intent intent(Manager m, String action) {
        // For example P + "Audio269847.PlaylistManager.action.LOAD", sent explicitly to the
        // manager class.
        return new Intent(P + m.screen + ".PlaylistManager.action." + action, null, app, m.type);
    }

    private Intent load(Manager m, long maxAge) {
        // The file is named after the screen. The tests use 86400000 ms, one day, to accept a file
        // that was just written and 1 ms to make it STALE.
        return intent(m, "LOAD").putExtra(X + "FILENAME", m.screen + "_playlist.json").putExtra(X + "MAX_AGE_MILLISECS", maxAge);
    }

    /** EXPAND as a screen sends it: its four arrays, its file, save afterwards. */
    private Intent expand(Manager m) {
        Intent intent = intent(m, "EXPAND").putExtra(X + "FILENAME", m.screen + "_playlist.json")
                .putExtra(X + "SAVE_AFTER_EXPANDING", true);
        for (String array : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
            // "FILES" becomes "Audio269847_track_files". "TRACK_TYPES" lowercases to
            // "track_types", loses "track_" to leave "types", and becomes
            // "Audio269847_track_types". getIdentifier gives 0 for a name that does not exist.
            String name = m.screen + "_track_" + array.toLowerCase().replace("track_", "");
            intent.putExtra(X + array + "_RES_ID", app.getResources().getIdentifier(name, "array", app.getPackageName()));
        }
        return intent;
    }

    /** The trackless playlist a screen hands over before EXPAND. */
    private Playlist template(Manager m) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        // substring(5) drops the leading "Audio", so the id ends in the screen's digits, such as
        // "269847".
        builder.id = m.screen + "/playlist_753012_706481_" + m.screen.substring(5);
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.activityClassName = P + m.screen;
        return builder.build();
    }

    private void run(Manager m, Intent intent) {
        // Cleared so later checks see only this run's broadcasts.
        shadowOf(app).clearBroadcastIntents();
        // handleIntent runs the service's handling on the test thread, so its broadcasts are
        // recorded by the time run returns.
        Robolectric.buildIntentService(m.type, intent).create().handleIntent();
    }

    /** The broadcasts sent by the last run, as short action names. */
    private List<String> sent() {
        List<String> names = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // The greedy match strips everything up to the last ".broadcast.", so
            // ".PlaylistManager.broadcast.PLAYLIST_SAVED" leaves "PLAYLIST_SAVED".
            names.add(intent.getAction().replaceAll(".*\\.broadcast\\.", ""));
        }
        return names;
    }

    private String lastStatus() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Status of the last broadcast; this throws if the run sent none.
        return sent.get(sent.size() - 1).getStringExtra(X + "STATUS");
    }

    private static List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            titles.add(playlist.getItem(i).title);
        }
        return titles;
    }

    @Test
    public void expandingTheFeedScreenPutsTheFeedsEpisodesInItsPlaylist() {
        Playlist template = template(M47);
        M47.set.accept(template);
        run(M47, expand(M47));

        // EXPAND with SAVE_AFTER_EXPANDING sends the expanded broadcast and then the saved one, in
        // that order.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), sent());
        Playlist playlist = M47.get.get();
        assertEquals(template.id, shadowOf(app).getBroadcastIntents().get(0).getStringExtra(X + "PLAYLIST_ID"));
        // The two bundled tracks come first, followed by the two episodes the feed entry expanded
        // into.
        assertEquals(Arrays.asList("Morning Chime", "Evening Chime", "Episode 1", "Episode 2"), titles(playlist));
        AudioItem episode = playlist.getItem(2);
        assertEquals("tones/a269847_episode1.ogg", episode.uri);
        assertEquals("The first episode: a C tone.", episode.description);
        assertTrue(episode.isAsset());
        assertEquals(PlaylistStatus.SAVED, Audio269847_PlaylistManager.getStatus(app));
    }

    @Test
    public void everyManagerLoadsBackFreshWhatItExpandedAndSaved() {
        for (Manager m : ALL) {
            m.set.accept(template(m));
            run(m, expand(m));
            Playlist expanded = m.get.get();
            // Cleared so the playlist after LOAD can only come from the saved file.
            m.set.accept(null);
            run(m, load(m, 86400000L));

            assertEquals(m.screen, Arrays.asList("PLAYLIST_LOADED"), sent());
            // sameAs compares contents, and the size check keeps two empty playlists from passing.
            assertTrue(m.screen, expanded.size() >= 2 && m.get.get().sameAs(expanded));
        }
    }

    @Test
    public void loadOfAMissingStaleOrUnreadableFileIsNotLoaded() throws Exception {
        run(M47, load(M47, 86400000L));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), sent());
        assertEquals("NOT_FOUND", lastStatus());

        Playlist playlist = template(M47);
        M47.set.accept(playlist);
        run(M47, intent(M47, "SAVE").putExtra(X + "FILENAME", "Audio269847_playlist.json"));
        // 5 ms of sleep makes the file older than the 1 ms allowed by the next load.
        Thread.sleep(5);
        run(M47, load(M47, 1L));
        assertEquals("STALE", lastStatus());

        for (Manager m : ALL) {
            m.set.accept(playlist);
            // Unparseable content is written straight into each manager's file; the load must fail
            // with ERROR_LOADING and leave the very same playlist instance in place.
            OutputStream out = app.openFileOutput(m.screen + "_playlist.json", 0);
            out.write("not a playlist".getBytes("UTF-8"));
            out.close();
            run(m, load(m, 0L));
            assertEquals(m.screen, Arrays.asList("PLAYLIST_NOT_LOADED"), sent());
            assertEquals(m.screen, "ERROR_LOADING", lastStatus());
            assertSame(playlist, m.get.get());
        }
    }

    @Test
    public void saveWithoutAFilenameIsAnErrorSaving() {
        M47.set.accept(template(M47));
        run(M47, intent(M47, "SAVE"));
        assertEquals(Arrays.asList("ERROR"), sent());
        assertEquals("ERROR_SAVING", lastStatus());
    }

    @Test
    public void expandQueuedAfterCancelIsReportedCancelledOnce() {
        for (Manager m : ALL) {
            m.set.accept(template(m));
            IntentServiceController<? extends IntentService> controller = Robolectric.buildIntentService(m.type, expand(m)).create();
            // CANCEL reaches onStartCommand before the queued EXPAND is handled. EXPAND must then
            // end with a single ERROR broadcast whose status is CANCELLED_EXPANDING.
            controller.get().onStartCommand(intent(m, "CANCEL"), 0, 1);
            shadowOf(app).clearBroadcastIntents();
            controller.handleIntent();

            assertEquals(m.screen, Arrays.asList("ERROR"), sent());
            assertEquals(m.screen, "CANCELLED_EXPANDING", lastStatus());
        }
    }

    @Test
    public void aRemoteFeedGivesItsEnclosuresAndAFeedCutShortGivesNone() throws Exception {
        // Contexts are registered before start; the port is already bound, so base is known up
        // front.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        String item = "<item><title>Remote</title><description>Served here.</description><enclosure url=\"" + base + "/a.mp3\"/></item>";
        serve(server, "/feed.xml", "<rss><channel><title>Feed</title>" + item + "<item><title>Bundled</title>"
                + "<enclosure url=\"tones/a269847_episode2.ogg\"/></item></channel></rss>");
        // cut.xml stops partway through an item, and missing.xml has no context, so the server
        // answers it with 404; neither adds a track.
        serve(server, "/cut.xml", "<rss><channel>" + item + "<item><title>Cut");
        server.start();
        try {
            // Only the complete feed gives tracks: its remote enclosure becomes a downloadable
            // item, and its plain path becomes an asset.
            Playlist playlist = new Playlist.PlaylistBuilder(app, "id", "title").addTracks(
                    new String[] {base + "/feed.xml", base + "/cut.xml", base + "/missing.xml"},
                    new String[3], new String[3], new String[] {"feed", "feed", "feed"}).build();

            assertEquals(Arrays.asList("Remote", "Bundled"), titles(playlist));
            assertEquals(base + "/a.mp3", playlist.getItem(0).uri);
            assertEquals("Served here.", playlist.getItem(0).description);
            assertTrue(playlist.getItem(0).isDownloadable());
            assertTrue(playlist.getItem(1).isAsset());
        } finally {
            server.stop(0);
        }
    }

    private static void serve(HttpServer server, String path, String body) {
        server.createContext(path, exchange -> {
            // The length is declared exactly, and close ends the exchange after the body is
            // written.
            byte[] data = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, data.length);
            exchange.getResponseBody().write(data);
            exchange.close();
        });
    }
}
