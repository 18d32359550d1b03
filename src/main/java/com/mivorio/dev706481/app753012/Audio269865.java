/*
 * Runs an Android screen that lists a playlist of audio tracks under bottom playback controls, and
 * lets each row be played, downloaded, shared, shown with track info, or set as ringtone,
 * notification or alarm sound. onStart binds the playback service and the cache service and
 * registers four broadcast receivers. onStop saves an expandable playlist, cancels the cache pass,
 * unbinds the services and unregisters the receivers. The playlist is either built at once from
 * track resource arrays or loaded and expanded by a playlist manager service, whose broadcasts
 * replace the field, hand it to the playback service and rebuild the adapter. Commands reach the
 * playback service as intents whose actions it supplies, and its state broadcasts drive the title,
 * seek bar, play/pause buttons and the blinking time shown while paused.
 */
package com.mivorio.dev706481.app753012;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the bottom controls and its own select and
 * context-menu listener for the list rows, so every user action lands in one of its methods.
 */
public class Audio269865
        extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnTrackSelectListener,
        PlaylistAdapter.OnTrackContextListener {

    /**
     * -1 means not looked up yet; onCreate resolves it once through AppInfo, and both share paths
     * use it to name the app when no track text exists.
     */
    int appNameResId = -1;

    /**
     * Background pass that brings the cache entry of every playlist track up to date with the
     * files on disk and with the player's state. Its activity field must be set before execute, as
     * cacheConnection does. doInBackground returns a Boolean that is true when any entry was
     * rewritten, so onPostExecute redraws the list only then.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio269865 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;

            // Nothing is reconciled without both a playlist and a bound cache; the pass then
            // reports no change.
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                // With a bound player each track is also compared with what is playing; the branch
                // below without a player only checks the persistence flag.
                if (activity.audioService != null) {
                    // When the player holds a different playlist, cachePlayingItem is
                    // AudioItem.empty(), so no track of this list counts as playing.
                    boolean isPlaylistPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem cachePlayingItem = isPlaylistPlaying
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int numTracks = activity.playlist.size();
                    changed = false;

                    // The loop stops early once the task is cancelled, as onStop does; changed
                    // then holds whatever was rewritten so far.
                    for (int i = 0; i < numTracks && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean playingThisTrack = audioItem.matches(cachePlayingItem);

                            // Only tracks the cache already knows get the staleness and status
                            // checks; the playing-status block further down runs whether or not
                            // the track has an entry.
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    // Keep the track persistent only while downloads are kept and its file exists
                                    if (!cacheEnabled || !activity.isCachedFile(uri)) {
                                        // Clearing the flag when keeping downloads is turned off,
                                        // or the file on disk is gone, stops the row from claiming
                                        // a local copy.
                                        activity.cacheService.putBoolean(uri, false);
                                        changed = true;
                                    }
                                }

                                // The status comes from the item fetched above, before any
                                // putItemType call in this iteration.
                                CacheItem.CacheStatus status = cacheItem.status;
                                // With auto-download on, a QUEUED track starts downloading when it
                                // is downloadable and not a live stream; the false third argument
                                // matches the plain download menu action, while download-and-play
                                // passes true.
                                if (autoDownload
                                        && (status == CacheItem.CacheStatus.QUEUED)) {
                                    if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                                        activity.cacheService.download(audioItem.uri, false, false);
                                    }
                                } else if (((status == CacheItem.CacheStatus.PLAYING)
                                        || (status == CacheItem.CacheStatus.STREAMING))) {
                                    // Example: track A was marked PLAYING, then the user plays
                                    // track B; on the next pass A is rewritten to STOPPED here and
                                    // B to PLAYING or STREAMING below.
                                    if (!isPlaylistPlaying || !playingThisTrack) {
                                        // Tracks that are no longer playing are marked stopped
                                        activity.cacheService.putItemType(uri, CacheItem.CacheStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The live state of the service wins over the stored status: streaming
                            // is preferred over playing, and a paused service gives PAUSED. When
                            // the service is neither playing nor paused the stored status is left
                            // as it is.
                            if (isPlaylistPlaying && playingThisTrack) {
                                // Update playing status
                                if (activity.audioService.isPlaying()) {
                                    // isStreaming separates a track played from the network from
                                    // one played locally, so the row can show which of the two is
                                    // happening.
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.putItemType(uri, CacheItem.CacheStatus.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.putItemType(uri, CacheItem.CacheStatus.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.putItemType(uri, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only stale persistence flags are cleared; the playing
                    // statuses keep whatever was last written.
                    int numTracks = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < numTracks && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;

                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    // Keep the track persistent only while downloads are kept and its file exists
                                    if (!cacheEnabled || !activity.isCachedFile(uri)) {
                                        activity.cacheService.putBoolean(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
                changed = false;
            }
            // The boolean is boxed into the Object result, which onPostExecute casts back to
            // Boolean.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The cast holds because every path of doInBackground returns the boolean changed.
            boolean changed = (Boolean) result;
            // A list that is not set up yet skips the refresh; notifyDataSetChanged redraws every
            // row, since the pass does not record which tracks changed.
            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private static boolean defaultEnabled = true;

    /**
     * Shared by every instance of this screen; isParentReachable asks it with the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Playlist shown in the list. It is replaced when the playlist manager broadcasts a load or
     * expansion, and by the service's own instance when the two match on connection, so both then
     * share one object.
     */
    private Playlist playlist;
    /**
     * Used without a null check in many methods, so onCreate must find R.id.recycler before any of
     * them run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheStore cacheListener;
    /**
     * Each cache connection starts a new pass and stores it here; onStop cancels and clears it.
     */
    private PlaylistCacheTask cacheTask;

    /**
     * Set when the cache service connects, cleared on disconnect and in onStop.
     */
    private boolean cacheBound;

    /**
     * The trackInfo fields hold what the track info dialog (id 2) shows; they are saved in the
     * instance state so a recreated activity can fill the dialog again. trackInfoScrollY keeps the
     * description's scroll position.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Last text given to setTrackTitle. It is saved and restored across recreation, and compared
     * with the no_track string to decide whether a stop or a text change clears it.
     */
    private String statusText;
    /**
     * Null until onCreateOptionsMenu finds the item, and null again when the list is not
     * expandable; showRefreshAction then only records progressStarted.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh began before the menu existed; onCreateOptionsMenu disables the item
     * once it is created.
     */
    private boolean progressStarted;
    /**
     * needRefreshAction keeps the refresh menu item; playlistExpandable says the list comes from
     * the playlist manager rather than fixed resources.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * onCreate sets this false; when true, the first of setupAdapter or the player connection to
     * see it starts track 0 and clears it.
     */
    private boolean pendingRefresh;

    /**
     * A ringtone request kept across the permission dialogs and the system settings screen: type 1
     * ringtone, 2 notification, 3 alarm, plus the row position. -1 in both means none is pending.
     * The type is also used as the runtime permission request code.
     */
    private int pendingRequestType = -1;
    private int pendingRequestIndex = -1;

    /**
     * Background color taken from the toolbar swatch and applied to the controls layout.
     */
    private int toolbarColor;
    /**
     * Set true when the instance is retained for a configuration change and back to false in
     * onPause.
     */
    private boolean retainingInstance;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio269865_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /*
     * Colors of the music controls, replaced by the toolbar theme colors in applyThemeColors().
     */
    private int normalColor = 0xdfffffff;
    private int activeColor = 0xdfffffff;

    @Override
    protected void onUserLeaveHint() {
    }

    /*
     * Plays the track selected in the list.
     */
    @Override
    public final void onTrackSelected(int trackIndex) {
        // A negative index from the adapter is ignored.
        if (trackIndex >= 0) {
            playTrackAt(trackIndex);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * On connection the service instance is taken from the binder, the seek bar and mode
     * indicators are refreshed, and this screen's playlist is reconciled with the service's.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is expected to be a ServiceBinder whose reference points at the running
            // AudioService; the following lines use the result without a null check.
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            serviceBound = true;

            // This runs before the playlist check below, so the bar is enabled only if the service
            // is already on an equivalent playlist.
            updateSeekBar();

            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                // A service found paused makes the elapsed time blink at once.
                startBlinking();
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null)
                        && (servicePlaylist.size() != 0)) {
                    // When the service plays an equivalent playlist, its instance replaces this
                    // one, so the list shows the service's current index and later changes reach
                    // both.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // errorCount is reset and auto-resume turned off on every hand-over to the
                        // service, here and in playTrackAt and the pause, stop and restart
                        // actions.
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service does not have a playlist, give it this one
                    audioService.setPlaylist(playlist);
                    // The service now plays from this screen's own playlist object.
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                }

                // A refresh asked for before the service was bound starts the first track now.
                if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }

            // The indicators follow the stored preferences, which getShuffleMode and getRepeatMode
            // read first.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The cache binder carries the AudioCacheService the same way the player's carries
            // AudioService.
            cacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheBound = true;

            // The cache is switched to this screen's own file before the adapter or the pass use
            // it, so both see this screen's entries.
            cacheService.switchCacheFile("Audio269865_cache.dat");
            // The rows offer the cache's actions, and a pass brings the entries up to date.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            // The adapter may not exist yet when the list is still being loaded; setupAdapter then
            // hands it the cache when it creates it.
            if (adapter != null) {
                adapter.setCache(cacheService);
            }
            // A fresh task is created on every connection, since an AsyncTask can be executed only
            // once.
            cacheTask = new PlaylistCacheTask();
            cacheTask.activity = Audio269865.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clearing cacheBound here, and in onStop, keeps the flag tied to a live connection.
            cacheBound = false;
            cacheListener = null;
        }
    };

    /**
     * serviceStarting marks a bind in progress so onStart and playTrackAt do not bind a second
     * time; onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * Called when a stream status result arrives. It clears the running task and pending item,
     * then on the main thread swaps the progress dialog (3) for the info dialog (2) filled by
     * showTrackInfo.
     */
    void postTrackInfo(final AudioItem currentItem, final AudioResult audioResult) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed rather than dismissed, so it is no longer
                    // managed by the activity.
                    removeDialog(3);
                    showTrackInfo(currentItem, audioResult);
                    // A newly fetched track always opens with its description scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(currentItem.uri);
                }
            });
        }
    }

    /**
     * Receives metadata for a track that is not a live stream and fills the info dialog fields.
     * Title and description come from the item, and artist, album and year from the metadata, or
     * empty strings when it is null. It is static and holds the activity and item in its own
     * fields.
     */
    static final class TrackInfoMetadataListener implements MetadataResultListener {
        final Audio269865 audio;
        final AudioItem item;

        TrackInfoMetadataListener(Audio269865 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onMetadataLoaded(TrackMetadata metadata) {
            audio.removeDialog(3);
            audio.infoTask = null;
            audio.pendingItem = null;
            // Read the metadata
            audio.trackInfoTitle = item.title;
            // A null result still opens the dialog, with only the title and description filled.
            if (metadata != null) {
                audio.trackInfoArtist = metadata.artist;
                audio.trackInfoAlbum = metadata.album;
                audio.trackInfoYear = metadata.year;
            } else {
                audio.trackInfoArtist = "";
                audio.trackInfoAlbum = "";
                audio.trackInfoYear = "";
            }
            // Tracks that are not streams have no server status, so that section of the dialog is
            // hidden.
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            audio.trackInfoScrollY = 0;
            // Show the dialog
            audio.showingTrackInfo = true;
            // showDialog(2) triggers onPrepareDialog, which copies the fields just set into the
            // dialog's views.
            audio.showDialog(2);
        }
    }

    /**
     * With a title, album, artist and year follow in brackets in that order, comma-separated and
     * skipping empty ones: title "Song", album "Live", artist "Band" gives "Song (Live, Band)". A
     * linked item then adds its uri after a space. With no title the uri alone is used, and a null
     * item gives empty text. A text that is not empty is wrapped in listening_to.
     */
    private String buildNowPlayingText(AudioItem currentItem) {
        String nowPlayingText = "";
        if (currentItem != null) {
            nowPlayingText = currentItem.title;
            if ((nowPlayingText != null)
                    && (nowPlayingText.length() > 0)) {
                // Append album, artist, year
                String album = currentItem.album;
                // Each field counts only when non-null and non-empty, so a blank album is skipped
                // along with its comma.
                String artist = currentItem.artist;
                String year = currentItem.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlayingText += " (";
                    if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasArtist) {
                            nowPlayingText += ", " + artist;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }

                // Append the link if the item has one
                if (currentItem.hasShareableUri()) {
                    // The title is non-empty in this branch, so the space before the link is
                    // always added.
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += currentItem.uri;
                }
            } else {
                // With a null or empty title the uri alone is used, and no link is appended after
                // it.
                if ((currentItem.uri != null) && (currentItem.uri.length() > 0)) {
                    nowPlayingText = currentItem.uri;
                } else {
                    nowPlayingText = "";
                }
            }
        }
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : nowPlayingText;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands this screen's playlist to the service and starts it at the playlist's
            // current index, or 0 without a playlist, through startService with the service's own
            // play action.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev706481.app753012.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev706481.app753012.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service is on another playlist or is not bound, previous and next only
                // move this playlist's current index and redraw the rows, without starting
                // playback.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between the two modes: SEQUENTIAL goes to SHUFFLE, and any other
                // mode goes to SEQUENTIAL.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, each step
                // with its own toast.
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView titleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The service counts as playing this screen's list only when both exist and matches() holds;
     * most controls and every playback broadcast depend on this test.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null)
                && (playlist != null)
                && (playlist.matches(audioService.getPlaylist()));
    }

    /**
     * The title view is looked up lazily and cached; playTrackAt and onStop drop the cache so the
     * next call finds the view again. statusText is stored even when no view exists yet.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Each tick toggles the elapsed time between visible and invisible, and ProgressBlinker
     * decides when ticks happen. blinkOn flips only while the view exists.
     */
    private ProgressBlinker blinkHelper = new ProgressBlinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    private boolean blinkOn = false;

    /**
     * Main-thread handler created with the activity; background callbacks post their dialog
     * changes through it.
     */
    private final Handler handler = new Handler();

    /**
     * Polls the service once a second while playing. A position of -1 shows 0:00, and the bar gets
     * -1, which the platform clamps to 0. It reposts itself through the seek bar only while
     * playing, so a pause ends the loop and updateSeekBar restarts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * The time is forced visible, since a stop can come while it is in its hidden phase.
     */
    private void stopBlinking() {
        if ((blinkHelper != null) && (currentTimeView != null)) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    /**
     * Puts the bar and the elapsed time back to zero, looking the bar up again if onStop dropped
     * it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Looks the bar up again on each call. Only while the service plays this playlist is the bar
     * enabled and filled from the service: its max and the total time from getDuration, its
     * position from getPosition, with -1 shown as 0:00.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && (isPlayingThisPlaylist())) {
                seekBar.setEnabled(true);

                // Before the service is prepared the duration is unknown, so only the position is
                // zeroed and the max is left as it was.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // Fill in title in case receiver did not set it
                    if (titleView == null) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int totalDuration = audioService.getDuration();
                    if (totalDuration != -1) {
                        setTotalTime(TimeFormatter.format(totalDuration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // The one-second polling loop starts here while playback is running.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on every call. A drag reaches the service only while it
                // plays this playlist, and the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Only one of play and pause is visible: pause only when playing is true and the service is on
     * this playlist. For example, a Preparing broadcast passes true and shows pause before sound
     * starts.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingThisPlaylist = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /*
     * Broadcast receiver for messages from the audio service.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {
        /**
         * Every broadcast is ignored unless the service is on this playlist, so another screen's
         * playback does not change these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev706481.app753012.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev706481.app753012.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev706481.app753012.extra.PLAYER_TYPE", 0);

                    // valueOf throws for a state name outside PlaybackState, and a null extra
                    // throws too.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Preparing:
                            if (audioService != null) {
                                String title = audioService.getNowPlayingText();
                                setTrackTitle(title);
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // The title is cleared on a stop unless it already shows no_track, so
                            // the no-track text survives the stop.
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;

                        default:
                            break;
                    }

                    // Every state change redraws all rows, so each row's status icon follows the
                    // player.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev706481.app753012.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev706481.app753012.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev706481.app753012.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String title = intent.getStringExtra("com.mivorio.dev706481.app753012.extra.NOW_PLAYING_TEXT");
                    if ((title != null) && (title.length() != 0)) {
                        // Ignore the text while stopped
                        if ((audioService != null)
                            && (audioService.getState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null)
                            && !statusText.equals(getString(R.string.no_track))) {
                            // A blank title replaces the incoming text only when the current title
                            // is something other than no_track.
                            title = "";
                        }
                    } else {
                        // A null or empty text shows the no_track string.
                        title = getString(R.string.no_track);
                    }
                    setTrackTitle(title);
                } else if (!"com.mivorio.dev706481.app753012.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev706481.app753012.broadcast.ERROR".equals(action)) {
                    // Only the ERROR action reaches this branch; its message, when present,
                    // replaces the title, and a missing message leaves the title as it was.
                    String message = intent.getStringExtra("com.mivorio.dev706481.app753012.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /*
     * Broadcast receiver for messages from the audio cache service.
     */
    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {
        // Plays a track of this playlist once a download asked to play it is in the cache.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (playlist != null && intent.getBooleanExtra("com.mivorio.dev706481.app753012.extra.AUTOPLAY", false)) {
                // indexOf returns -1 for a uri that is not in this playlist, so a finished
                // download asked for by another screen plays nothing here.
                int trackIndex = playlist.indexOf(intent.getStringExtra("com.mivorio.dev706481.app753012.extra.FROM_URI"));
                if (trackIndex != -1) {
                    playTrackAt(trackIndex);
                }
            }
        }
    }

    /**
     * A missing TelephonyManager counts as a phone, so only a device reporting PHONE_TYPE_NONE is
     * treated as phone-less. The ringtone menu entry and setRingtoneAs both check this.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return ((telephonyManager == null)
                || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, in this activity's
     * private preferences, together with the player state and current track when a playlist
     * exists. setupAdapter scrolls back to listIndex, and commit writes at once.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to labels for the error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
        String label = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

    /**
     * The stored preference always yields a mode, defaulting to OFF, so the playlist and service
     * fallbacks below are reached only if getSharedPreferences returned null. A stored name
     * outside RepeatMode makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev706481.app753012.AudioActivity",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            String modeName = preferences.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Applies the mode to the service and the playlist, updates the icon, stores the mode, and
     * shows the toast when one is given; menu selections pass null and show none.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        updateRepeatIndicator(newMode);

        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev706481.app753012.AudioActivity",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /**
     * Same lookup as getRepeatMode, stored under PLAYLIST_MODE and defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev706481.app753012.AudioActivity",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            String modeName = preferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Turning shuffle on reshuffles this playlist. The service's playlist is reshuffled only when
     * its order differs from this one, so when both fields hold the same object it is not shuffled
     * a second time. Turning shuffle off keeps the current order in both.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(newMode);

        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev706481.app753012.AudioActivity",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /**
     * Switches for the context menu entries and the share menu item; all start true.
     */
    private boolean alarmEnabled = true;
    private boolean notificationEnabled = true;
    private boolean ringtoneEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuShown = true;

    /**
     * The group id picks the action in onContextItemSelected, and the item id carries the row
     * position. The header and the track info entry need an item, and the ringtone entry also
     * needs a phone. An invalid position gives an empty menu.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handled = false;
        // The item id carries the row position, so -1 marks an item from another menu, which goes
        // to the superclass.
        int position = menuItem.getItemId();
        if (position != -1) {
            handled = true;
            switch (menuItem.getGroupId()) {
                case 1: // set as ringtone
                    if (ringtoneEnabled) {
                        // Ringtone actions first make sure system settings can be written, then
                        // ask for storage, and only then call setRingtoneAs. Without write access
                        // the user is sent to the settings screen, and onActivityResult resumes
                        // with the same type and position.
                        if (canWriteSettings()) {
                            requestStoragePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;

                case 2: // set as notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;

                case 3: // set as alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;

                case 4: // share
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(position);
                            if (item != null) {
                                String nowPlayingText = buildNowPlayingText(item);
                                // When the item yields no text, the shared text names the app
                                // instead.
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, appNameResId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case 6: // track info
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(position);
                        if (currentItem != null) {
                            currentItem.trackType.isLiveStream();

                            // onPrepareDialog for dialog 3 reads pendingItem to start the fetch.
                            pendingItem = currentItem;
                            showDialog(3);
                        }
                    }
                    break;

                // The true third argument asks the cache to autoplay when the download is done,
                // and AudioCacheServiceReceiver then plays the track. Without a bound cache the
                // same request goes as a DOWNLOAD intent with AUTOPLAY true.
                case 11: // download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev706481.app753012.AudioCache.action.DOWNLOAD",
                                                                null,
                                                                getApplicationContext(),
                                                                AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev706481.app753012.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev706481.app753012.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 12: // download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                            // Same checks as download-and-play, but autoplay is false, so the
                            // track only lands in the cache.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev706481.app753012.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev706481.app753012.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev706481.app753012.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                case 13: // cancel download
                    if (playlist != null) {
                        // Cancelling needs a bound cache; without one the request is dropped.
                        if (cacheService != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;

                case 14: // play
                case 15: // resume
                    // Play and resume both go through playTrackAt, which starts the track from
                    // whatever position the service uses.
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16: // pause
                    // Pause and stop act only when the service is on this playlist and this row is
                    // its current track.
                    if ((audioService != null)
                            && (playlist != null)
                            && playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                                    this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case 17: // stop
                    if ((audioService != null)
                            && (playlist != null)
                            && playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                                    this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case 18: // restart from the beginning
                    // Restart zeroes the stored position under the item's key, so the row plays
                    // from the start. The live player also seeks to 0 when this row is its current
                    // track. Without a cache, on another track, nothing changes and no redraw
                    // happens.
                    if ((audioService != null) && (playlist != null)) {
                        boolean changed;
                        if (playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position)) {
                            audioService.errorCount = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.putInt(playlist.getItemKey(position), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.putInt(playlist.getItemKey(position), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19: // delete download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // With a bound cache the file is deleted directly; otherwise a DELETE
                            // intent asks the cache service to do it.
                            if (cacheService != null) {
                                cacheService.deleteAudio(audioItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev706481.app753012.AudioCache.action.DELETE",
                                                                null,
                                                                getApplicationContext(),
                                                                AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev706481.app753012.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                default:
                    handled = false;
                    break;
            }
        }

        // Unhandled items, including unknown groups, fall back to the superclass.
        if (!handled) {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    private static String getEventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Moves the playlist to the index, then takes the item from the adapter; nothing plays without
     * an adapter item or a service reference. The play intent starts the service and, when it is
     * not yet bound, also binds it. titleView is dropped so the next title update finds the view
     * again.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem currentItem = null;
        if (adapter != null) {
            currentItem = (AudioItem) adapter.getItem(trackIndex);
        }
        if ((currentItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.mivorio.dev706481.app753012.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            titleView = null;

            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev706481.app753012.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev706481.app753012.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Checks run in order: storage mounted, a playlist, a valid index with an item, not a live
     * stream, and a phone for ringtones, each failure with its own toast. For example, a
     * notification sound on a tablet without a phone passes, while a ringtone there shows
     * unable_to_set_ringtone_on_wifi. SetRingtoneService does the work with the item, folder and
     * type.
     */
    private void setRingtoneAs(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.trackType.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService()
                            && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this,
                                SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev706481.app753012.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev706481.app753012.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev706481.app753012.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Before Android M there is no runtime grant for system settings, so writing is treated as
     * allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Stores the pending request, then asks the user to confirm. OK opens the system screen for
     * this package with request code 50, and onActivityResult continues from there; Cancel, back
     * or any other button clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestType, int position) {
        pendingRequestType = requestType;
        pendingRequestIndex = position;

        final DialogInterface.OnClickListener writeSettingsListener =
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev706481.app753012"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                        break;
                }
            }
        };

        final DialogInterface.OnCancelListener onCancelListener =
                new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingRequestIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                writeSettingsListener,
                onCancelListener);
    }

    /**
     * Three outcomes: with the permission held, setRingtoneAs runs now; when a rationale is due, a
     * confirm dialog comes before the request; otherwise the request is made at once. The request
     * code is the request type, so onRequestPermissionsResult maps 1, 2 and 3 back to ringtone,
     * notification and alarm.
     */
    private void requestStoragePermission(int requestType, int position) {
        pendingRequestType = requestType;
        pendingRequestIndex = position;

        if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final DialogInterface.OnClickListener permissionListener =
                        new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int button) {
                            switch (button) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio269865.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestType);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestType = -1;
                                    pendingRequestIndex = -1;
                                    break;
                            }
                        }
                    };

                final DialogInterface.OnCancelListener onCancelListener =
                        new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingRequestType = -1;
                            pendingRequestIndex = -1;
                        }
                    };

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        permissionListener,
                        onCancelListener);
            } else {
                ActivityCompat.requestPermissions(Audio269865.this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            // We already have the permission, do it now
            switch (requestType) {
                case 1:
                    setRingtoneAs(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneAs(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneAs(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            // The request is finished, so nothing stays pending for a later result.
            pendingRequestType = -1;
            pendingRequestIndex = -1;
        }
    }

    TrackInfoTask infoTask;

    /**
     * A denied or empty result does nothing for the three ringtone codes. The pending fields are
     * cleared in every case, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneAs(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneAs(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneAs(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingRequestIndex = -1;
    }

    /**
     * Compared with a stream uri by isNewHtml; a match skips the status fetch and shows the dialog
     * with an empty result. It is saved and restored under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * Track whose info is being fetched. It is set before dialog 3 opens and saved as a
     * parcelable, so a recreated activity can prepare the dialog again and restart the fetch.
     */
    AudioItem pendingItem;
    /**
     * Set when dialog 2 is built; onPrepareDialog fills its views and onSaveInstanceState reads
     * its scroll position.
     */
    private View trackInfoView;
    boolean showingTrackInfo;

    /**
     * One listener takes both OK and Cancel and tells them apart by the button constant; back or
     * touching outside goes to cancelListener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Null or empty messages are ignored; the single Toast is created on first use and its text
     * replaced afterwards.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Gives the manager an empty playlist shell with id, modes and activity class through its
     * static setter, then asks it to expand the track resources into it and save the result to the
     * JSON file. The reply comes to PlaylistManagerReceiver as PLAYLIST_EXPANDED or ERROR, which
     * ends the refresh state begun here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev706481.app753012.Audio269865.PlaylistManager.action.EXPAND",
                                           null,
                                           getApplicationContext(),
                                           Audio269865_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio269865/playlist_753012_706481_269865";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        // The shell is handed over through the manager's static field rather than through the
        // intent.
        Audio269865_PlaylistManager.setPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev706481.app753012.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio269865_track_files);
        intent.putExtra("com.mivorio.dev706481.app753012.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio269865_track_titles);
        intent.putExtra("com.mivorio.dev706481.app753012.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio269865_track_descriptions);
        intent.putExtra("com.mivorio.dev706481.app753012.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio269865_track_types);
        intent.putExtra("com.mivorio.dev706481.app753012.PlaylistManager.extra.FILENAME", "Audio269865_playlist.json");
        intent.putExtra("com.mivorio.dev706481.app753012.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * True for any non-null uri that differs from lastBadHtml.
     */
    private boolean isNewHtml(String html) {
        return (html != null)
                && !html.equals(lastBadHtml);
    }

    /**
     * The cache's string for a uri is taken as the path of its downloaded file, and the result is
     * true only if that file exists. A null or empty uri, or no bound cache, gives false.
     */
    private boolean isCachedFile(String uri) {
        return (cacheService != null)
                && (uri != null)
                && (uri.length() > 0)
                && new File(cacheService.getString(uri)).exists();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the track info state: the pending fetch item, the dialog fields, and the scroll
     * position (only while the dialog is shown and its view exists). The refresh flags and status
     * text that onCreate reads back are saved with them.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressStarted);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A fetch still running is cancelled and forgotten, so its task no longer refers to this
        // screen through infoTask.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;

        // The blinking time would otherwise keep running, and keep this activity.
        blinkHelper.stop();

        // The service reference is cleared here rather than on disconnection.
        audioService = null;
    }

    /**
     * The first call creates the adapter, passing this activity for its first three parameters,
     * and hands it the cache, which is null until the cache connects and cacheConnection sets it.
     * Later calls only swap the playlist. The list then scrolls to the row saved by
     * savePlaylistState.
     */
    private void setupAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                        new PlaylistAdapter(
                                this,
                                this,
                                this,
                                playlist,
                                R.layout.audio_list_row_audio269865));
                ((PlaylistAdapter) recyclerView.getAdapter()).setCache(cacheService);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // With a pending refresh and a bound player, track 0 starts when the player is
            // stopped, or paused on another playlist; a player that is playing, or paused on this
            // playlist, is left alone.
            if (pendingRefresh && (playlist != null) && (audioService != null)) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }

                pendingRefresh = false;
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * SEQUENTIAL sets the shuffle icon and tints it with activeColor; SHUFFLE only changes the
     * tint to normalColor and keeps the drawable. Any other mode is handled like SEQUENTIAL.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode newMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (newMode) {
                case SEQUENTIAL:
                    Drawable drawable =
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleButton.setImageDrawable(drawable);
                    shuffleButton.setColorFilter(activeColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(normalColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    Drawable shuffleDrawable;
                    shuffleDrawable =
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleButton.setImageDrawable(shuffleDrawable);
                    shuffleButton.setColorFilter(activeColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and any other mode show the repeat icon in activeColor; ONE_TRACK shows repeat-one and
     * ALL_TRACKS shows repeat, both tinted with normalColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode newMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (newMode) {
                case OFF:
                    {
                        Drawable drawable =
                                getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                        repeatIcon.setImageDrawable(drawable);
                        repeatIcon.setColorFilter(activeColor,
                                android.graphics.PorterDuff.Mode.SRC_IN);
                    }
                    break;

                case ONE_TRACK:
                    {
                        Drawable drawable =
                                getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                        repeatIcon.setImageDrawable(drawable);
                        repeatIcon.setColorFilter(normalColor,
                                android.graphics.PorterDuff.Mode.SRC_IN);
                    }
                    break;

                case ALL_TRACKS:
                    {
                        Drawable drawable =
                                getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                        repeatIcon.setImageDrawable(drawable);
                        int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                        repeatIcon.setColorFilter(color);
                        // A later setColorFilter replaces the earlier one, so the SRC_IN filter
                        // with normalColor is the one that stays.
                        repeatIcon.setColorFilter(normalColor,
                                android.graphics.PorterDuff.Mode.SRC_IN);
                    }
                    break;

                default:
                    {
                        Drawable drawable =
                                getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                        repeatIcon.setImageDrawable(drawable);
                        repeatIcon.setColorFilter(activeColor,
                                android.graphics.PorterDuff.Mode.SRC_IN);
                    }
                    break;
            }
        }
    }

    /**
     * Hands the current playlist to the manager's static field and asks it to write the JSON file;
     * the PLAYLIST_SAVED reply needs no action here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev706481.app753012.Audio269865.PlaylistManager.action.SAVE",
                null,
                this,
                Audio269865_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev706481.app753012.PlaylistManager.extra.FILENAME", "Audio269865_playlist.json");

        Audio269865_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Disables refresh while the manager works. With no menu item yet, progressStarted asks
     * onCreateOptionsMenu to disable it once it exists.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setEnabled(false);
            progressStarted = false;
        } else {
            progressStarted = true;
        }
    }

    /**
     * Re-enables refresh and drops any deferred request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setEnabled(true);
        }
        progressStarted = false;
    }

    /*
     * Hands the new playlist to the audio service, keeping the current track if the
     * service is playing from an equivalent playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service playlist, newPlaylist is handed over as is. servicePlaylist is compared
        // with the field playlist, which both callers have already set to newPlaylist. An equal
        // one keeps its index; an unmatched one returns with nothing changed.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.sameAs(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is used only when it points at the item the service
                    // reports as current; otherwise that item is searched for in the new list,
                    // first as an item, then by uri. Example: the service plays an item that moved
                    // from position 4 to 2, so the new list's current index becomes 2.
                    if ((index == -1)
                            || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list records the player's state, which savePlaylistState later stores by
                // name.
                newPlaylist.playerState = audioService.getState();
            }
            // Every setPlaylist in this class is followed by resetting errorCount to 0.
            audioService.setPlaylist(newPlaylist);
            // errorCount is reset after the hand-over, as it is everywhere the service gets a
            // playlist.
            audioService.errorCount = 0;
        }
    }

    public class PlaylistManagerReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            // The modes come from the preferences, not from the loaded file. After the adapter is
            // set the playlist is saved back, and the seek bar and blinking follow the service.
            if ("com.mivorio.dev706481.app753012.Audio269865.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null)
                        && !audioService.getPlaylist().matches(playlist))) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio269865_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    setupAdapter();
                    updateModeIndicators();

                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    updateSeekBar();

                    if ((audioService != null)
                        && (isPlayingThisPlaylist())
                        && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev706481.app753012.Audio269865.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When nothing could be loaded, the list is expanded afresh from the track
                // resources.
                expandPlaylist();
            } else if ("com.mivorio.dev706481.app753012.Audio269865.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null)
                        && !audioService.getPlaylist().matches(playlist))) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio269865_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    setupAdapter();
                    updateModeIndicators();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                // The refresh state ends whether or not a playlist arrived.
                hideRefreshAction();
            } else if ("com.mivorio.dev706481.app753012.Audio269865.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev706481.app753012.Audio269865.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusCode = intent.getStringExtra("com.mivorio.dev706481.app753012.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    // valueOf throws for a status name outside PlaylistStatus; only
                    // ERROR_EXPANDING ends the refresh state, and other errors leave it on.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Asks the manager to read the saved JSON file, limited by maxAge in milliseconds; the outcome
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev706481.app753012.Audio269865.PlaylistManager.action.LOAD",
                null,
                this,
                Audio269865_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev706481.app753012.PlaylistManager.extra.FILENAME", "Audio269865_playlist.json");
        intent.putExtra("com.mivorio.dev706481.app753012.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the dialog fields for a live stream. With a real result, the stream's song title goes
     * under the track title after a blank line, and the status section lists online state, current
     * and unique listeners, peak, maximum and bitrate, one per line. Artist, album and year are
     * always cleared.
     */
    private void showTrackInfo(final AudioItem currentItem, final AudioResult audioResult) {
        if ((audioResult != null)
                && (audioResult != AudioResult.empty())) {
            String newLine = System.getProperty("line.separator");
            if (audioResult.getSongTitle().length() > 0) {
                trackInfoTitle = currentItem.title
                        + newLine
                        + newLine
                        + audioResult.getSongTitle();
            } else {
                trackInfoTitle = currentItem.title;
            }
            // An online value of 0 shows offline; any other value shows online.
            trackInfoShoutcast = (audioResult.online != 0)
                    ? (getString(R.string.metadata_status_online) + newLine)
                    : (getString(R.string.metadata_status_offline) + newLine);
            trackInfoShoutcast += getString(R.string.metadata_current_listeners,
                    audioResult.currentListeners,
                    audioResult.uniqueListeners)
                    + newLine +
                    getString(R.string.metadata_peak_listeners,
                            audioResult.peakListeners)
                    + newLine +
                    getString(R.string.metadata_max_listeners,
                            audioResult.maxListeners)
                    + newLine +
                    getString(R.string.metadata_bitrate,
                            audioResult.bitrate);
        } else {
            trackInfoTitle = currentItem.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = currentItem.description;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are refreshed on restart. An expanded list is expanded again; a
        // saved one is reloaded if it is under a day old.
        if (playlistExpandable) {
            // The ad helper is told about the restart only for expandable lists.
            AdHelper.onRestart();

            // Reload or expand the playlist depending on its state
            PlaylistStatus status = Audio269865_PlaylistManager.readStatus(this);
            // Any other status, such as a load still running, leaves the list as it is.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write settings screen
        if (requestCode == 50) {
            // With access granted, the flow goes on to the storage step with the stored type and
            // position; otherwise the pending request is dropped. The superclass still sees every
            // result.
            if (canWriteSettings()) {
                if ((pendingRequestType != -1) && (pendingRequestIndex != -1)) {
                    requestStoragePermission(pendingRequestType, pendingRequestIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingRequestIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds the controls and the list, restores dialog and refresh state, then either starts
     * loading an expandable list or builds a fixed one at once. The final applyThemeColors(-1)
     * takes the toolbar theme's color, since no swatch exists yet.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio269865_activity_title);

        // Inflate bottom controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // A missing stub leaves the screen without bottom controls, and every control lookup below
        // is null-checked for that case.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated view with the id from its own layout.
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // recyclerView is used without a null check here and in many methods, so the layout must
        // contain R.id.recycler.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        boolean gettingInfo;
        if (savedInstanceState != null) {
            // Track info counts as in progress when a fetch item was saved or the dialog was
            // showing; that choice sets the load age below.
            boolean showing = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingInfo = (pendingItem != null) ? true : showing;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once, before any service broadcast arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingInfo = false;
        }

        // No automatic start of track 0 is asked for on creation.
        pendingRefresh = false;

        // When the manager is neither loading nor expanding, an expandable list is loaded from its
        // saved copy, and a fixed list is built from the track resources at once.
        if (!Audio269865_PlaylistManager.isLoadingOrExpanding(this)) {
            // Whether the list is expandable depends on the track type and file resources.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio269865_track_types,
                    R.array.Audio269865_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                /*
                 * Load the saved playlist; any age is accepted while track info is
                 * being shown or fetched.
                 */
                long maxAge = 0L;
                if (!showingTrackInfo
                        && !gettingInfo) {
                    maxAge = DateUtils.DAY_IN_MILLIS;
                }
                startPlaylistLoad(maxAge);
            } else {
                // Local playlist built from the track resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The id matches the one expandPlaylist gives the manager, so both sources build
                // the same playlist identity.
                builder.id = "Audio269865/playlist_753012_706481_269865";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this,
                                        R.array.Audio269865_track_files,
                                        R.array.Audio269865_track_titles,
                                        R.array.Audio269865_track_descriptions,
                                        R.array.Audio269865_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.activityClassName = getClass().getName();
                // A fixed list is ready at once, so the adapter is set up here rather than by a
                // manager broadcast.
                playlist = trackBuilder.build();
                setupAdapter();
            }
        } else {
            // While the manager is busy, a fresh start works out expandability itself and a
            // recreated activity keeps its restored flags; the pending broadcast will deliver the
            // playlist.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio269865_track_types,
                        R.array.Audio269865_track_files);
            }

            // If the manager is still expanding when the activity is created, the refresh spinner
            // is turned on.
            if (Audio269865_PlaylistManager.isExpanding(this)) {
                // The refresh item is disabled, or deferred until the menu exists, while the
                // manager is expanding.
                showRefreshAction();
            }
        }

        // Volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up the banner ad
        AdHelper.setupContentAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The display rotation at creation is kept in lastRotation.
            lastRotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    private int lastRotation = -1;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: // track info
                {
                    LayoutInflater factory = LayoutInflater.from(this);
                    trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                    dialog = new AlertDialog.Builder(this)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int which) {
                                    showingTrackInfo = false;
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public final void onCancel(DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                            })
                            .create();
                }
                break;

            case 3: // getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            // Clearing pendingItem stops a later save from restoring a fetch the
                            // user cancelled.
                            infoTask = null;
                            pendingItem = null;

                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For dialog 2, artist, album, year, status and description each show their heading,
        // divider and text only when non-empty, and all three are hidden otherwise.
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or null title shows track_has_no_title instead.
                        if ((trackInfoTitle != null)
                                && (trackInfoTitle.length() > 0)) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text is laid out;
                                // it restores trackInfoScrollY, and only when a description is
                                // shown.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts a fetch every time it is prepared. The result arrives through the
            // track info listeners, which replace this dialog with dialog 2.
            final AudioItem currentItem = pendingItem;
            if (currentItem != null) {
                if (currentItem.trackType.isLiveStream()) {
                    // A stream uri equal to lastBadHtml skips the network status and opens the
                    // dialog with an empty result.
                    if (isNewHtml(currentItem.uri)) {
                        pendingItem = currentItem;

                        // TrackInfoListener receives the stream status and reaches postTrackInfo,
                        // which swaps the dialogs.
                        StreamStatusTask.LoaderListener callback = new TrackInfoListener(this, currentItem);
                        StreamStatusTask loader = new StreamStatusTask(callback);
                        infoTask = loader;
                        loader.execute(new String[]{currentItem.uri});
                    } else {
                        postTrackInfo(currentItem, AudioResult.empty());
                    }
                } else {
                    pendingItem = currentItem;

                    MetadataResultListener callback = new TrackInfoMetadataListener(this, currentItem);
                    // Assets are opened from the playlist folder when one is set; for example
                    // folder "audio" and uri "a.mp3" give "audio/a.mp3". Other tracks are fetched
                    // by uri.
                    if (currentItem.isAsset()) {
                        MetadataLoadTask loader = new MetadataLoadTask(callback);
                        infoTask = loader;
                        try {
                            String uri = currentItem.uri;
                            String folder = playlist.folder;
                            String uriPath;
                            if ((folder == null) || "".equals(folder)) {
                                uriPath = uri;
                            } else {
                                uriPath = folder + "/" + uri;
                            }
                            AssetFileDescriptor descriptor = getAssets().openFd(uriPath);
                            loader.execute(new AssetFileDescriptor[]{descriptor});
                        } catch (IOException e) {
                            // A missing asset still closes the progress dialog: the posted
                            // TrackInfoShowRunnable shows the title and description alone.
                            e.printStackTrace();
                            // The fetch ends here, so nothing is left pending for a save or a
                            // cancel.
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoShowRunnable(this, currentItem));
                            }
                        }
                    } else {
                        // The same metadata listener receives the result, so the dialog swap is
                        // the same as for assets.
                        DownloadInfoTask loader = new DownloadInfoTask(callback);
                        infoTask = loader;
                        loader.execute(new String[]{currentItem.uri});
                    }
                }
            } else {
                // With no pending item there is nothing to fetch. The removal and its toast are
                // posted so they run after onPrepareDialog returns.
                if (handler != null) {
                    // TrackInfoErrorRunnable is handed this activity and runs after
                    // onPrepareDialog returns.
                    handler.post(new TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuShown) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStarted) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;

            case R.id.shuffle_mode_off:
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.goto_current_track:
                handled = true;
                // This entry always shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;

            case R.id.share:
                String nowPlayingText = "";
                // Share uses the service's text when it is prepared, otherwise this playlist's
                // current item, and falls back to the app name. For example, a prepared service
                // reporting no_track gives only the link, or the app-name text when the item has
                // no link.
                if ((audioService != null) && audioService.isPrepared()) {
                    String currentTitle = audioService.getNowPlayingText();
                    if ((currentTitle != null)
                            && (currentTitle.length() > 0)
                            && !currentTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, currentTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    // Append the link if the item has one
                    if ((currentItem != null) && currentItem.hasShareableUri()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to,
                            AppInfo.getAppName(this, appNameResId));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before expanding, so setupAdapter returns to the
                // same row when the new list arrives.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            default:
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                int modeId =
                        (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on;
                MenuItem selectedModeItem = shuffleSubMenu.findItem(modeId);
                if (selectedModeItem != null) {
                    selectedModeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                int modeId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;

                    case OFF:
                        modeId = R.id.repeat_mode_off;
                        break;

                    default:
                        modeId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem selectedModeItem = repeatSubMenu.findItem(modeId);
                if (selectedModeItem != null) {
                    selectedModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving in onPause keeps the scroll row and current track even if the process ends before
        // onStop.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // A bind already in progress, or a live binding, is not repeated.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;

            Intent service = new Intent("com.mivorio.dev706481.app753012.audio.action.START", null,
                    this, AudioService.class);
            service.putExtra("com.mivorio.dev706481.app753012.extra.PLAYER_TYPE", 0);
            bindService(service, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache opens this screen's own cache file once bound.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // The cache receiver only plays a track for downloads that asked for autoplay.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev706481.app753012.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev706481.app753012.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, filter);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev706481.app753012.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev706481.app753012.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev706481.app753012.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev706481.app753012.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev706481.app753012.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev706481.app753012.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev706481.app753012.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev706481.app753012.Audio269865.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev706481.app753012.Audio269865.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev706481.app753012.Audio269865.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev706481.app753012.Audio269865.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev706481.app753012.Audio269865.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // The bar is refreshed from any service still bound from an earlier start.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is written out before the activity stops, unless the manager is
        // saving or expanding.
        if (playlistExpandable && !Audio269865_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // A cancelled pass ends early, and its result does not redraw the list.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A pending binding is unbound too; both flags are reset so the next onStart binds again.
        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        // The cache is unbound unconditionally, matching the unconditional bind in onStart.
        unbindService(cacheConnection);
        cacheBound = false;
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so the next start looks them up again.
        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int themeColor, int baseColor) {
        if (themeColor != -1) {
            toolbarColor = themeColor;
            LinearLayout controlsLayout =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        this.applyThemeColors(baseColor);
    }

    /**
     * normalColor tints play, pause, previous, next and the title and time texts; activeColor,
     * derived from it by the theme helper, tints shuffle and repeat. With baseColor given,
     * normalColor becomes baseColor. If the theme attribute is missing and baseColor is -1, both
     * keep their current values.
     */
    private void applyThemeColors(int baseColor) {
        if (baseColor == -1) {
            int themeResourceId =
                    ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResourceId != 0) {
                normalColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResourceId));
            }
        } else {
            normalColor = baseColor;
        }
        // activeColor starts equal to normalColor and keeps that value when the toolbar theme
        // attribute is missing.
        activeColor = normalColor;

        int themeResourceId =
                ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResourceId != 0) {
            activeColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResourceId), normalColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(normalColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(normalColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(normalColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(normalColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(normalColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(normalColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(normalColor);
        }
    }
}
