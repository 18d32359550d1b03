/*
 * Plays playlists through AudioService under Robolectric, where ShadowMediaPlayer gives every
 * source a one-second length. It checks the trail of broadcast states along with position,
 * duration, repeat modes, focus handling and error recovery. setUp binds the service to reach its
 * AudioService instance, builds the bundled playlist from resource arrays, and logs each
 * STATE_CHANGED or ERROR broadcast. send hands over the playlist before each action intent and
 * then idles the main looper, so preparation and the state broadcasts finish before any assertion.
 * playFor advances the looper clock to let playback run on.
 */
package com.mivorio.dev706481.app753012;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String PREFIX = "com.mivorio.dev706481.app753012.";

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Entries read as the state followed by the title, such as "Playing Low Tone", in the order
     * they were delivered.
     */
    private final List<String> events = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // Every source the player opens lasts one second and prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        IntentFilter filter = new IntentFilter(PREFIX + "broadcast.STATE_CHANGED");
        filter.addAction(PREFIX + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                AudioItem item = intent.getParcelableExtra(PREFIX + "extra.CURRENT_ITEM");
                String state = intent.getStringExtra(PREFIX + "extra.STATE");
                // A broadcast without a STATE extra is logged by its ERROR_MESSAGE alone, so item
                // is only read when a state is present.
                events.add(state != null ? state + " " + item.title : intent.getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
            }
        }, filter);
        Intent bind = new Intent(PREFIX + "audio.action.START", null, context, AudioService.class);
        controller = Robolectric.buildService(AudioService.class, bind).create();
        // onBind hands back a ServiceBinder; its service field gives the running instance, so
        // tests call it directly instead of through intents.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(bind)).service.get();
        playlist = new Playlist.PlaylistBuilder(context).addTracks(context, R.array.Audio269849_track_files,
                R.array.Audio269849_track_titles, R.array.Audio269849_track_descriptions, R.array.Audio269849_track_types).build();
    }

    /** Sends an action as the screens do, after handing over the playlist, and runs what follows. */
    private void send(String action, int trackIndex) {
        // The playlist is set again before every action, as the screens do, so a test can swap
        // playlist before calling play.
        service.setPlaylist(playlist);
        Intent intent = new Intent(action, null, context, AudioService.class);
        intent.putExtra(PREFIX + "extra.TRACK_INDEX", trackIndex);
        // Every command uses start id 1; after it the main looper is idled so the synchronous
        // prepare and its broadcasts complete.
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void play(int trackIndex) {
        send(service.getPlayAction(), trackIndex);
    }

    private void playFor(long ms) {
        // Moving the looper clock also moves ShadowMediaPlayer's playback, so 1000 ms reaches the
        // end of any track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void playsAssetTracksAndMovesWithNextAndPrevious() {
        play(0);
        assertEquals(Arrays.asList("Preparing Low Tone", "Playing Low Tone"), events);
        assertEquals(1000, service.getDuration());
        assertEquals(false, service.isStreaming());
        send(service.getNextAction(), 0);
        send(service.getPreviousAction(), 0);
        assertEquals(Arrays.asList("Preparing Low Tone", "Playing Low Tone", "Preparing High Tone", "Playing High Tone",
                "Preparing Low Tone", "Playing Low Tone"), events);
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void trackEndFollowsRepeatMode() {
        play(1);
        // Track 1 runs to its end; in the default repeat mode the service stops, and a stopped
        // player reports position -1.
        playFor(1000);
        assertEquals(Arrays.asList("Preparing High Tone", "Playing High Tone", "Stopped High Tone"), events);
        assertEquals(-1, service.getPosition());

        events.clear();
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(0);
        playFor(1000);
        // ONE_TRACK prepares the same track again when it ends.
        assertEquals(Arrays.asList("Preparing Low Tone", "Playing Low Tone", "Preparing Low Tone", "Playing Low Tone"), events);

        events.clear();
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(1);
        playFor(1000);
        // ALL_TRACKS wraps from the last of the two tracks back to index 0.
        assertEquals(Arrays.asList("Preparing High Tone", "Playing High Tone", "Preparing Low Tone", "Playing Low Tone"), events);
    }

    @Test
    public void pausesAndResumesWhereItWas() {
        play(0);
        playFor(400);
        send(service.getPauseAction(), 0);
        playFor(1000);
        // The position stays at 400 through the 1000 ms spent paused.
        assertEquals(400, service.getPosition());
        // Play on the paused track resumes it: there is no new Preparing event, and the position
        // is still 400.
        play(0);
        assertEquals(Arrays.asList("Preparing Low Tone", "Playing Low Tone", "Paused Low Tone", "Playing Low Tone"), events);
        assertEquals(400, service.getPosition());

        // A focus loss pauses; focus coming back resumes, unless a user action cleared auto resume.
        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        // After a permanent loss, turning auto resume off keeps the later focus gain from
        // restarting playback.
        service.setAutoResume(false);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
    }

    @Test
    public void errorsMoveOnUntilEveryTrackFailed() {
        String first = "http://127.0.0.1/first.ogg";
        String second = "http://127.0.0.1/second.ogg";
        // The first source fails when it is opened, and the second plays until an error 300 ms in.
        ShadowMediaPlayer.addException(DataSource.toDataSource(first), new IOException("no such file"));
        ShadowMediaPlayer.MediaInfo failsLater = new ShadowMediaPlayer.MediaInfo(1000, 0);
        failsLater.scheduleErrorAtOffset(300, 1, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(second), failsLater);
        // Both tracks are of type "remote", which makes the service report streaming.
        playlist = new Playlist.PlaylistBuilder(context, "remote", "Remote").addTracks(new String[] {first, second},
                new String[] {"First", "Second"}, new String[] {"", ""}, new String[] {"remote", "remote"}).build();

        play(0);
        assertEquals(true, service.isStreaming());
        playFor(1000);
        // Each failure moves on to the next track; once the last one fails, with none left, the
        // service stops, and errorCount counts both failures.
        assertEquals(Arrays.asList("Preparing First", "Cannot play First", "Preparing Second", "Playing Second",
                "Cannot play Second", "Stopped Second"), events);
        assertEquals(2, service.errorCount);
    }
}
