/*
 * Runs each of the five playlist screens, one per parameter, as a user drives them. A test
 * launches the activity by name, taps rows and buttons, picks options and row context menu items,
 * and checks the player, cache, dialogs, toasts and started intents that result. The tests reach
 * running services through host.service and let time pass with host.run and host.runUntil. A local
 * HTTP server provides a remote file that can be slowed and a one-line HTML page. Private activity
 * fields, playlist, trackInfoView and the TrackInfoTask field, are read and replaced by
 * reflection, so every screen must keep those fields.
 */
package com.mivorio.dev706481.app753012;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The jobs of each playlist screen, driven as a user drives them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {
    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each name is the run's label, the activity's simple class name and the prefix of its
        // resources.
        return Arrays.asList(new Object[][] {{"Audio269847"}, {"Audio269849"}, {"Audio269856"}, {"Audio269865"}, {"Audio269876"}});
    }

    private final String screen;
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceHost host;
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    private HttpServer server;

    public ScreensTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        // The decoder's stand-in: every track lasts a minute; asset files are told apart by offset.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Asset descriptors become the source "asset@" plus their start offset, so assets packed
        // in one file are told apart.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Declares 3000 bytes sent in three flushed 1000-byte chunks; with any query string, as in
        // "?slow", it sleeps 1 s after each chunk.
        server.createContext("/remote.ogg", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
            exchange.sendResponseHeaders(200, 3000);
            try (OutputStream body = exchange.getResponseBody()) {
                for (int i = 0; i < 3; i++) {
                    body.write(new byte[1000]);
                    body.flush();
                    // Slow enough for a download to be cancelled on its way.
                    Thread.sleep(exchange.getRequestURI().getQuery() != null ? 1000 : 0);
                }
            } catch (Exception e) {
                // The client has gone: a cancelled download.
            }
            exchange.close();
        });
        server.createContext("/7.html", exchange -> {
            byte[] page = "<html><body>5,1,12,50,9,128,Night Song</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void start() throws Exception {
        // Storage is reported mounted before every launch, including the relaunch in restart
        // tests.
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // A new host for each launch, so a relaunch after destroy starts from fresh services.
        host = new ServiceHost();
        // The activity class is the package name plus the screen, such as package +
        // ".Audio269847", loaded with Class.forName.
        Intent launch = new Intent(Intent.ACTION_MAIN).setClassName(app, app.getPackageName() + "." + screen);
        // setup takes the activity through create, start, resume and visible.
        controller = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
        activity = controller.get();
        // A list with a feed is built by its manager in the background.
        host.runUntil(() -> playlist() != null && playlist().size() > 0, 5000);
        // A further 100 ms lets the screen finish binding after its list arrives.
        host.run(100);
    }

    private AudioService player() {
        return (AudioService) host.service(AudioService.class);
    }

    private Playlist playlist() {
        // Reads the screen's private playlist field.
        return ReflectionHelpers.getField(activity, "playlist");
    }

    private int res(String type, String name) {
        return app.getResources().getIdentifier(name, type, app.getPackageName());
    }

    /** Lays the window out and gives back the list's row views. */
    private List<TextView> rows() {
        View root = activity.getWindow().getDecorView();
        // An exact 480 by 1600 layout makes the RecyclerView bind its rows; without it
        // getChildCount is 0. The tests expect every row of these lists to fit.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 1600);
        RecyclerView list = activity.findViewById(R.id.recycler);
        List<TextView> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add((TextView) list.getChildAt(i));
        }
        return rows;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        // Each click is followed by 200 ms so the service and the screen can react.
        host.run(200);
    }

    private void menu(int id) throws Exception {
        // clickMenuItem gives false when the options menu lacks the item, which fails the test.
        assertTrue(shadowOf(activity).clickMenuItem(id));
        host.run(200);
    }

    /** Long-presses a row and picks the context menu item of the given group. */
    private void rowMenu(int row, int group) throws Exception {
        // ContextMenuBuilder is an internal platform class, reached by name and reflection so the
        // row's own listener can fill a real context menu.
        Constructor<?> builder = Class.forName("com.android.internal.view.menu.ContextMenuBuilder").getConstructor(android.content.Context.class);
        ContextMenu menu = (ContextMenu) builder.newInstance(activity);
        rows().get(row).createContextMenu(menu);
        MenuItem picked = null;
        for (int i = 0; i < menu.size(); i++) {
            // If several items share the group, the last one wins.
            if (menu.getItem(i).getGroupId() == group) {
                picked = menu.getItem(i);
            }
        }
        assertNotNull("no menu item of group " + group, picked);
        activity.onContextItemSelected(picked);
        host.run(200);
    }

    /** Puts a remote file and a live stream served on 127.0.0.1 into the screen's playlist. */
    private Playlist withServedTracks() throws Exception {
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        Playlist own = playlist();
        List<String> files = new ArrayList<>();
        List<String> titles = new ArrayList<>();
        List<String> descriptions = new ArrayList<>();
        List<String> types = new ArrayList<>();
        // Copies the screen's tracks with their type names, then appends the slow remote file, the
        // fast one and the stream. served.size() - 3, - 2 and - 1 therefore index those three.
        for (int i = 0; i < own.size(); i++) {
            AudioItem item = own.getItem(i);
            files.add(item.uri);
            titles.add(item.title);
            descriptions.add(item.description);
            types.add(item.trackType.name());
        }
        files.addAll(Arrays.asList(base + "/remote.ogg?slow", base + "/remote.ogg", base + "/stream"));
        titles.addAll(Arrays.asList("Slow Tone", "Remote Tone", "Night Radio"));
        descriptions.addAll(Arrays.asList("A slow remote file.", "A remote file.", "A live stream."));
        types.addAll(Arrays.asList("remote", "remote", "stream"));
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app, own.id, own.title);
        Playlist served = builder.addTracks(files.toArray(new String[0]), titles.toArray(new String[0]), descriptions.toArray(new String[0]), types.toArray(new String[0])).build();
        // Only the field is replaced; showServedTracks also hands the list to the adapter so the
        // rows match.
        ReflectionHelpers.setField(activity, "playlist", served);
        return served;
    }

    /** A view of the track info dialog, which every screen keeps as trackInfoView. */
    private TextView infoView(int id) {
        return ((View) ReflectionHelpers.getField(activity, "trackInfoView")).findViewById(id);
    }

    /** Runs the app until the track info dialog shows. */
    private void awaitTrackInfo() throws Exception {
        // Waits until trackInfoView is set and the latest dialog is a showing AlertDialog, failing
        // after 5 s.
        host.runUntil(() -> ReflectionHelpers.getField(activity, "trackInfoView") != null
                && ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing(), 5000);
    }

    @Test
    public void opensWithItsTitleAndTracks() throws Exception {
        start();
        assertEquals(app.getString(res("string", screen + "_activity_title")), activity.getTitle().toString());
        Playlist playlist = playlist();
        List<TextView> rows = rows();
        assertTrue(playlist.size() >= 2);
        assertEquals(playlist.size(), rows.size());
        for (int i = 0; i < rows.size(); i++) {
            assertEquals(playlist.getItem(i).title, rows.get(i).getText().toString());
        }
        // The first row is the first title in the screen's array, so bundled tracks come first in
        // resource order.
        assertEquals(app.getResources().getStringArray(res("array", screen + "_track_titles"))[0], rows.get(0).getText().toString());
    }

    @Test
    public void aTapPlaysTheRowAndTheControlsFollow() throws Exception {
        start();
        rows().get(1).performClick();
        // 300 ms for the track to prepare and the controls to update.
        host.run(300);
        AudioService player = player();
        assertEquals(AudioService.PlaybackState.Playing, player.getState());
        assertEquals(playlist().getItem(1).title, player.getCurrentItem().title);
        assertEquals(playlist().getItem(1).title, text(R.id.track_title));
        // The 60000 ms length every source gets shows as "1:00".
        assertEquals("1:00", text(R.id.time_total));

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, player.getState());
        View time = activity.findViewById(R.id.time_current);
        boolean hidden = false;
        // Checks the time view up to eight times, 150 ms apart, for a hidden phase while paused;
        // after play it must be visible again.
        for (int i = 0; i < 8 && !hidden; i++) {
            host.run(150);
            hidden = time.getVisibility() != View.VISIBLE;
        }
        assertTrue("the time blinks while paused", hidden);
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, player.getState());
        assertEquals(View.VISIBLE, time.getVisibility());

        click(R.id.next);
        // Next from row 1 goes to row 2, or wraps to 0 in a two-track list.
        assertEquals(playlist().getItem(2 % playlist().size()).title, player.getCurrentItem().title);
        click(R.id.prev);
        assertEquals(playlist().getItem(1).title, player.getCurrentItem().title);

        SeekBar bar = activity.findViewById(R.id.seekbar);
        // fromUser true acts as a drag to 700 ms; 50 ms later the position must lie within 150 ms
        // of it while playback continues.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 700, true);
        host.run(50);
        assertTrue("position " + player.getPosition() + " " + player.getState() + " " + player.getCurrentItem().title, Math.abs(player.getPosition() - 700) < 150);

        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, player.getState());
    }

    @Test
    public void shuffleAndRepeatSwitchWithToastsAndAreKept() throws Exception {
        start();
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist().shuffleMode);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist().repeatMode);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist().repeatMode);
        // No track has played yet, so going to the current track gives a toast.
        menu(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        // A full teardown and relaunch; both modes must come back from what the screen kept.
        controller.pause().stop().destroy();
        start();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist().repeatMode);
    }

    @Test
    public void sharesWhatIsPlayingAndARow() throws Exception {
        start();
        rows().get(0).performClick();
        host.run(300);
        menu(R.id.share);
        Intent shared = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains(playlist().getItem(0).title));
        // The row 1 item of group 4 must share exactly the listening_to text with that row's
        // title.
        rowMenu(1, 4);
        shared = shadowOf(activity).getNextStartedActivity();
        assertEquals(app.getString(R.string.listening_to, playlist().getItem(1).title), shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshRebuildsAListWithAFeed() throws Exception {
        start();
        // The refresh item is shown only when the screen's type and file arrays make the list
        // expandable.
        boolean expandable = Playlist.isExpandable(app, res("array", screen + "_track_types"), res("array", screen + "_track_files"));
        assertEquals(expandable, shadowOf(activity).getOptionsMenu().findItem(R.id.refresh) != null);
        if (expandable) {
            Playlist before = playlist();
            menu(R.id.refresh);
            host.run(500);
            // Refresh must build a new playlist object of the same size and leave refresh enabled
            // afterwards.
            assertTrue(playlist() != before);
            assertEquals(before.size(), playlist().size());
            assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh).isEnabled());
        }
    }

    @Test
    public void trackInfoShowsAnAssetsTags() throws Exception {
        start();
        AudioItem item = playlist().getItem(0);
        DataSource asset;
        try (android.content.res.AssetFileDescriptor fd = app.getAssets().openFd(item.uri)) {
            // Built from the real asset descriptor, so the transform from setUp keys it by offset
            // just as the lookup's own source is keyed.
            asset = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        }
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        rowMenu(0, 6);
        awaitTrackInfo();
        assertEquals(item.title, infoView(R.id.title_text).getText().toString());
        assertEquals("Mivorio", infoView(R.id.artist_text).getText().toString());
        assertEquals("Tones", infoView(R.id.album_text).getText().toString());
        assertEquals("2026", infoView(R.id.year_text).getText().toString());
        assertEquals(item.description, infoView(R.id.description_text).getText().toString());

        controller.recreate();
        // recreate makes a new instance, so activity is read again.
        activity = controller.get();
        host.run(300);
        // The platform shows a managed dialog again after recreation; Robolectric leaves that out.
        activity.showDialog(2);
        assertEquals(item.title, infoView(R.id.title_text).getText().toString());
        assertEquals("Mivorio", infoView(R.id.artist_text).getText().toString());

        // Turned while a lookup runs, before a list with a feed is back: the lookup goes on.
        activity.onContextItemSelected(rowItem(0, 6));
        controller.recreate();
        activity = controller.get();
        activity.showDialog(3);
        awaitTrackInfo();
        assertEquals("Mivorio", infoView(R.id.artist_text).getText().toString());
    }

    @Test
    public void trackInfoShowsARemoteFilesTags() throws Exception {
        start();
        Playlist served = withServedTracks();
        int remote = served.size() - 2;
        // Keyed by the URL with an empty header map, so the lookup must open the source the same
        // way for the tag to be found.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(served.getItem(remote).uri, new HashMap<>()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Far Away");
        activity.onContextItemSelected(rowItem(remote, 6));
        awaitTrackInfo();
        assertEquals("Far Away", infoView(R.id.artist_text).getText().toString());
    }

    @Test
    public void trackInfoShowsALiveStreamsStatus() throws Exception {
        start();
        Playlist served = withServedTracks();
        activity.onContextItemSelected(rowItem(served.size() - 1, 6));
        awaitTrackInfo();
        // The title holds the item title, two line separators, then the song title from the page.
        assertEquals("Night Radio" + System.getProperty("line.separator") + System.getProperty("line.separator") + "Night Song",
                infoView(R.id.title_text).getText().toString());
        assertTrue(infoView(R.id.shoutcast_text).getText().toString().contains(app.getString(R.string.metadata_current_listeners, 5, 9)));
    }

    private MenuItem rowItem(int row, int group) {
        // A menu item whose id is the row index and whose group is given, so a test can pick a
        // row's item without building a context menu.
        return new org.robolectric.fakes.RoboMenuItem(row) {
            @Override
            public int getGroupId() {
                return group;
            }
        };
    }

    @Test
    public void cancellingTrackInfoStopsTheLookup() throws Exception {
        start();
        rowMenu(0, 6);
        // The latest dialog at this point belongs to the lookup; once it is cancelled, the task
        // field must be null and no newer dialog may appear.
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        host.run(500);
        assertNull(ReflectionHelpers.getField(activity, trackInfoTaskField()));
        assertTrue(ShadowDialog.getLatestDialog() == progress);
    }

    @Test
    public void trackInfoThatCannotBeLookedUpClosesTheProgress() throws Exception {
        start();
        // An asset that cannot be opened shows its own title and description.
        Playlist own = playlist();
        ReflectionHelpers.setField(activity, "playlist", new Playlist.PlaylistBuilder(app, own.id, own.title)
                .addTracks(new String[] {"missing.ogg"}, new String[] {"Lost Tone"}, new String[] {"Not bundled."}, new String[] {"asset"}).build());
        activity.onContextItemSelected(rowItem(0, 6));
        awaitTrackInfo();
        // The title and description shown come from the playlist item itself.
        assertNull(shadowOf(activity).getDialogById(3));
        assertEquals("Lost Tone", infoView(R.id.title_text).getText().toString());
        assertEquals("Not bundled.", infoView(R.id.description_text).getText().toString());
        // With no track pending, the progress dialog goes, with a toast.
        activity.showDialog(3);
        host.run(200);
        assertNull(shadowOf(activity).getDialogById(3));
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    private String trackInfoTaskField() {
        // Found by type, so the test does not depend on the field's name in each screen; it fails
        // if the screen has no such field.
        for (java.lang.reflect.Field field : activity.getClass().getDeclaredFields()) {
            if (field.getType() == TrackInfoTask.class) {
                return field.getName();
            }
        }
        throw new AssertionError("no track info task field");
    }

    /** Grants or denies this app the right to change system settings, as the settings screen does. */
    private void canWriteSettings(boolean allowed) {
        android.app.AppOpsManager ops = app.getSystemService(android.app.AppOpsManager.class);
        // Sets the write-settings app op for this uid and package; MODE_ERRORED denies it.
        shadowOf(ops).setMode(android.app.AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(),
                allowed ? android.app.AppOpsManager.MODE_ALLOWED : android.app.AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void setsANotificationSoundThroughBothPermissionSteps() throws Exception {
        start();
        canWriteSettings(false);
        // Without the right, the row item first explains; its positive button opens
        // ACTION_MANAGE_WRITE_SETTINGS for a result.
        rowMenu(0, 2);
        AlertDialog explain = (AlertDialog) ShadowDialog.getLatestDialog();
        explain.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(100);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        canWriteSettings(true);
        // The right is granted before the result comes back, so the screen moves on to request
        // storage permission.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        host.run(200);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int code = shadowOf(activity).getLastRequestedPermission().requestCode;
        // The permission result is delivered by hand with the request code the screen used.
        activity.onRequestPermissionsResult(code, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});

        // peek leaves the intent queued; it must start SetRingtoneService with the notification
        // type and the row's item.
        Intent set = shadowOf(app).peekNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, set.getIntExtra("com.mivorio.dev706481.app753012.SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals(playlist().getItem(0).uri, ((AudioItem) set.getParcelableExtra("com.mivorio.dev706481.app753012.SetRingtoneService.AUDIO_ITEM")).uri);
    }

    private AudioCacheService cache() {
        return (AudioCacheService) host.service(AudioCacheService.class);
    }

    /** Shows the screen's list with the served tracks in it, as a saved or handed-over list would. */
    private Playlist showServedTracks() throws Exception {
        Playlist served = withServedTracks();
        RecyclerView list = activity.findViewById(R.id.recycler);
        ((PlaylistAdapter) list.getAdapter()).setPlaylist(served);
        return served;
    }

    @Test
    public void downloadsIntoTheCacheAndKeepsItAcrossARestart() throws Exception {
        start();
        Playlist served = showServedTracks();
        int remote = served.size() - 2;
        String uri = served.getItem(remote).uri;
        rowMenu(remote, 12);
        // Waits until the cache has the remote item and marks it cached, with a file at its path.
        host.runUntil(() -> cache().hasItem(uri) && cache().getItem(uri).cached, 5000);
        assertTrue(new java.io.File(cache().getString(uri)).exists());

        controller.pause().stop().destroy();
        // Stopping the cache service means the relaunched screen's cache has to recover the cached
        // entry.
        host.stop(AudioCacheService.class);
        host.run(500);
        start();
        host.runUntil(() -> cache().hasItem(uri), 3000);
        assertTrue(cache().getItem(uri).cached);

        served = showServedTracks();
        rowMenu(remote, 11);
        host.runUntil(() -> player().isPlaying(), 3000);
        assertEquals("Remote Tone", player().getCurrentItem().title);

        rowMenu(remote, 19);
        // Adding "" turns a null path into "null", so File never receives null.
        host.runUntil(() -> !new java.io.File(cache().getString(uri) + "").exists(), 3000);
        assertFalse(cache().getItem(uri).cached);
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        start();
        Playlist served = showServedTracks();
        // The slow file takes about 3 s, long enough to see DOWNLOADING and cancel before it
        // completes.
        int slow = served.size() - 3;
        String uri = served.getItem(slow).uri;
        rowMenu(slow, 12);
        host.runUntil(() -> cache().hasItem(uri) && cache().getItem(uri).status == CacheItem.CacheStatus.DOWNLOADING, 3000);
        rowMenu(slow, 13);
        host.runUntil(() -> cache().getItem(uri).status == CacheItem.CacheStatus.CANCELLED, 3000);
        assertEquals(CacheItem.CacheStatus.CANCELLED, cache().getItem(uri).status);
        assertFalse(cache().getItem(uri).cached);
    }

    @Test
    public void aRowsMenuPlaysPausesRewindsAndStopsThatRow() throws Exception {
        start();
        rowMenu(1, 14);
        host.runUntil(() -> player().isPlaying(), 3000);
        assertEquals(playlist().getItem(1).title, player().getCurrentItem().title);
        host.run(1000);
        // After 1000 ms of play, the position must have reached at least 1000.
        assertTrue(player().getPosition() >= 1000);
        rowMenu(1, 18);
        // The row's item for group 18 must bring the position back under 500.
        assertTrue(player().getPosition() < 500);
        rowMenu(1, 16);
        assertEquals(AudioService.PlaybackState.Paused, player().getState());
        rowMenu(1, 14);
        rowMenu(1, 17);
        assertEquals(AudioService.PlaybackState.Stopped, player().getState());
    }

    @Test
    public void turningTheScreenKeepsTheListAndPlayback() throws Exception {
        start();
        rows().get(1).performClick();
        host.run(300);
        List<String> before = new ArrayList<>();
        for (TextView row : rows()) {
            before.add(row.getText().toString());
        }
        controller.recreate();
        activity = controller.get();
        host.run(300);
        List<String> after = new ArrayList<>();
        for (TextView row : rows()) {
            after.add(row.getText().toString());
        }
        assertEquals(before, after);
        assertEquals(AudioService.PlaybackState.Playing, player().getState());
        assertEquals(playlist().getItem(1).title, text(R.id.track_title));
        // After the turn the pause button stays visible while playing.
        assertFalse(activity.findViewById(R.id.pause).getVisibility() != View.VISIBLE);
    }
}
