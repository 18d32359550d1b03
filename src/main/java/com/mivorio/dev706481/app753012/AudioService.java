package com.mivorio.dev706481.app753012;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the playlist a screen hands over with setPlaylist, through MediaPlayer. The screens start
 * it with the play, pause, stop, previous and next actions and bind to it (in this process) to
 * read its state; it tells them of changes by broadcast.
 */
public class AudioService extends Service implements FocusListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION = "com.mivorio.dev706481.app753012.audio.action.";
    private static final String BROADCAST = "com.mivorio.dev706481.app753012.broadcast.";
    private static final String EXTRA = "com.mivorio.dev706481.app753012.extra.";

    /** Playback errors in a row; the screens clear it on user actions. */
    public int errorCount;
    private Playlist playlist;
    private MediaPlayer mediaPlayer;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private boolean prepared;
    private boolean streaming;
    /** Set when a focus loss paused playback, so that focus coming back resumes it. */
    private boolean autoResume;
    private AudioFocusManager focusManager;

    @Override
    public void onCreate() {
        super.onCreate();
        focusManager = new AudioFocusManager(this, this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            play(intent.getIntExtra(EXTRA + "TRACK_INDEX", -1));
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null && playlist.previous()) {
                load(playlist.getCurrentIndex());
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                load(playlist.getCurrentIndex());
            }
        }
        // The playlist lives only in memory, so a restart without the screen has nothing to play.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public PlaybackState getState() {
        return state;
    }

    /** The position in the current track in ms, -1 when no track is prepared. */
    public int getPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : -1;
    }

    /** The length of the current track in ms, -1 when unknown. */
    public int getDuration() {
        return prepared ? mediaPlayer.getDuration() : -1;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** Whether a track is prepared, so that its position and duration are known. */
    public boolean isPrepared() {
        return prepared;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    /** Whether the current track comes over the network rather than from the app's assets. */
    public boolean isStreaming() {
        return streaming;
    }

    public void seekTo(int position) {
        if (prepared) {
            mediaPlayer.seekTo(position);
            Intent intent = broadcastIntent("POSITION_CHANGED");
            intent.putExtra(EXTRA + "SEEK_POSITION", position);
            sendBroadcast(intent);
        }
    }

    /** The track loaded last, or null before any. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Keeps this very object, so the screen and the service share its cursor and modes. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    @Override
    public void onAudioFocusLoss(boolean canDuck) {
        if (state == PlaybackState.Playing) {
            pause();
            autoResume = true;
        }
    }

    @Override
    public void onAudioFocusGain() {
        if (autoResume) {
            autoResume = false;
            if (state == PlaybackState.Paused) {
                resume();
            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        prepared = true;
        // A pause that came while preparing holds the track until play.
        if (state == PlaybackState.Preparing) {
            start();
        }
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            load(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        onPlaybackError();
        return true;
    }

    /** Resumes the paused row, or loads the row from the start. */
    private void play(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        if (state == PlaybackState.Paused && AudioItem.isSame(currentItem, playlist.getItem(index))) {
            playlist.setCurrentIndex(index);
            resume();
        } else {
            load(index);
        }
    }

    private void load(int index) {
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        nowPlayingText = currentItem.title;
        streaming = !currentItem.isAsset();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        sendBroadcast(broadcastIntent("TRACK_CHANGED"));
        Intent text = broadcastIntent("NOW_PLAYING_TEXT_CHANGED");
        text.putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText);
        sendBroadcast(text);
        setState(PlaybackState.Preparing);
        try {
            if (currentItem.isAsset()) {
                String path = playlist.folder != null && playlist.folder.length() > 0
                        ? playlist.folder + "/" + currentItem.uri : currentItem.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                mediaPlayer.setDataSource(currentItem.uri);
            }
            mediaPlayer.prepareAsync();
        } catch (IOException | IllegalArgumentException e) {
            onPlaybackError();
        }
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            mediaPlayer.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            setState(PlaybackState.Paused);
        }
    }

    private void resume() {
        if (prepared) {
            start();
        } else {
            setState(PlaybackState.Preparing);
        }
    }

    /** Starts the prepared track once audio focus is granted; without focus it stays paused. */
    private void start() {
        if (focusManager.requestFocus(AudioManager.AUDIOFOCUS_GAIN)) {
            mediaPlayer.start();
            setState(PlaybackState.Playing);
        } else {
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    /** Reports the error, then moves on while fewer errors than tracks came in a row. */
    private void onPlaybackError() {
        errorCount++;
        Intent intent = broadcastIntent("ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.error_cannot_play, currentItem.title));
        sendBroadcast(intent);
        if (playlist != null && errorCount < playlist.size() && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            load(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
        streaming = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        Intent intent = broadcastIntent("STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        intent.putExtra(EXTRA + "CURRENT_ITEM", currentItem);
        sendBroadcast(intent);
    }

    private Intent broadcastIntent(String name) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
