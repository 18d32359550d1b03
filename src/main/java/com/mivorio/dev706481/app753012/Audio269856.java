/*
 * Shows a list of audio tracks, binds to a playback service and a cache service, and mirrors
 * playback in the seek bar, time labels, play and pause buttons and the shuffle and repeat
 * indicators. The playlist is either built at once from resource arrays in onCreate, or loaded and
 * expanded by a playlist manager service whose broadcasts PlaylistManagerReceiver turns into a new
 * list for the adapter and the playback service. onStart binds both services and registers four
 * receivers, and onStop undoes all of it. Setting a track as ringtone, notification or alarm sound
 * goes through a permission chain that keeps pendingRequestCode and pendingPosition across
 * dialogs, the settings screen and permission results. Track info comes from background tasks that
 * end in showTrackInfo, which fills the trackInfo fields that onPrepareDialog shows in dialog 2.
 */
package com.mivorio.dev706481.app753012;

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
import android.graphics.PorterDuff;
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

import com.mivorio.dev706481.app753012.AudioService.PlaybackState;
import com.mivorio.dev706481.app753012.CacheItem.CacheStatus;
import com.mivorio.dev706481.app753012.Playlist.AdvanceReason;
import com.mivorio.dev706481.app753012.Playlist.PlaylistBuilder;
import com.mivorio.dev706481.app753012.Playlist.PlaylistSource;
import com.mivorio.dev706481.app753012.Playlist.RepeatMode;
import com.mivorio.dev706481.app753012.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for every control button wired in onCreate and as PlaylistAdapter's
 * listener for row taps and row context menus, so row positions reach onTrackSelected and
 * onCreateTrackContextMenu directly.
 */
public class Audio269856 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackSelectListener, PlaylistAdapter.OnTrackContextListener {
    /**
     * Shared by every instance; isParentReachable asks it whether a parent screen can be reached
     * under the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private static boolean sEnabled;

    /**
     * Last toolbar swatch colour other than -1, painted as the background of the music controls
     * bar by onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Text last given to setTrackTitle. It outlives the title view, is saved as StatusText across
     * recreation, and the Stopped handling compares it with the no_track string to decide whether
     * to blank the title.
     */
    private String statusText;
    /**
     * Playback service taken from the binder in audioConnection. It stays null until binding
     * completes and is set back to null in onDestroy, so nearly every use first checks it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private boolean cacheBound;
    /**
     * Cache service from cacheConnection; null until the first cache binding, and kept even after
     * a disconnect. Row actions call it directly when it is set and fall back to sending intents
     * when it is null.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Background pass started on each cache connection; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root of the track info dialog, inflated in onCreateDialog(2). onPrepareDialog fills its
     * sections and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog, restored by a post in onPrepareDialog after the
     * description text is set.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the info dialog. showTrackInfo fills them, onPrepareDialog shows a section
     * only when its text is non-empty, and all of them go through the saved instance state so the
     * dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up. It is set before dialog 3 is shown, cleared when the
     * lookup ends or is cancelled, and saved in the bundle so onCreate can tell that a lookup was
     * in progress.
     */
    AudioItem gettingTrackInfo;
    /**
     * Background task of the current lookup, kept so cancelling dialog 3 or destroying the
     * activity can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last stream whose status page was bad; isNewHtml compares against it. Declared
     * volatile, so a write made on another thread is seen by the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource track list can be expanded by the playlist manager. It decides
     * whether the saved json playlist is loaded on create, saved on stop and reloaded on restart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track starts as soon as both the playlist and the service are
     * available; onServiceConnected and setupAdapter each clear it after use, and onCreate sets it
     * false.
     */
    private boolean pendingStart;
    private boolean retainingInstance;
    /**
     * List of tracks whose adapter is the PlaylistAdapter made by setupAdapter; many paths call
     * notifyDataSetChanged on it to redraw rows after a state change.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, null until onCreateOptionsMenu keeps it; startRefresh and stopRefresh
     * enable and disable it.
     */
    private MenuItem refreshItem;
    /**
     * Records a refresh started before the options menu existed, so onCreateOptionsMenu can
     * disable the item once it is created; saved across recreation.
     */
    private boolean progressPending;
    /**
     * True when the options menu should keep its refresh item, which onCreate sets for an
     * expandable playlist.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be shown; the dialog's OK and cancel handlers
     * clear it, and onCreate uses it to choose the load age.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. It may be replaced by the service's own instance when the two
     * match, or by a list delivered from the playlist manager.
     */
    private Playlist playlist;
    private CacheStore cacheStore;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * String resource id of the app's name, resolved in onCreate while it is still -1; share text
     * falls back to that name when a track gives none.
     */
    int appNameResId;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and playlist position of a set-as-sound
     * request waiting on a permission dialog, the settings screen or a permission result; -1 in
     * both means nothing is pending.
     */
    private int pendingRequestCode;
    private int pendingPosition;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType;
    /**
     * Single Toast created lazily by showToast and reused, so a new message replaces the text of
     * the previous one.
     */
    private Toast toast;
    /**
     * Tint for active controls, and below it the dimmed tint for indicators that are off; both are
     * set by applyThemeColor.
     */
    private int iconColor;
    private int dimmedColor;

    /**
     * Switches for the sound and share entries of the track context menu and for share; each
     * starts true. The ringtone entry also needs a phone radio before it is added.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When true, onCreateOptionsMenu pins share to the action bar with an icon; when false, the
     * share item is removed.
     */
    private boolean shareAsAction = true;

    /**
     * serviceBound is set once the audio connection reports the service, serviceBinding as soon as
     * a bind is requested. onStart binds only when both are false, and onStop unbinds when either
     * is true, so a bind still in flight is also released.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * Visibility the blinker gives the current time on its next tick; it flips on every tick.
     */
    private boolean blinkVisible;
    /**
     * showTrackInfo and the lookup fallbacks post their dialog work here so it runs on this
     * handler's thread.
     */
    private final Handler handler;
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation;
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    /**
     * Flashes the current time while playback is paused: started on a Paused state and stopped,
     * with the time made visible again, on Preparing, Stopped and Playing.
     */
    private ProgressBlinker blinker;
    /**
     * Refreshes seek bar and time once a second while the service plays; updateSeekBar starts it.
     */
    private Runnable positionUpdater;

    static {
        Audio269856.sEnabled = true;
    }

    /**
     * In appNameResId, pendingRequestCode and pendingPosition, -1 means unset. iconColor and
     * dimmedColor keep this default until applyThemeColor runs at the end of onCreate.
     */
    public Audio269856() {
        super();
        this.appNameResId = -1;
        this.pendingRequestCode = -1;
        this.pendingPosition = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.iconColor = -536870913;
        this.dimmedColor = -536870913;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.blinkVisible = false;
        // new Handler() attaches to the looper of the thread that constructs the activity, which
        // is where posted runnables later run.
        this.handler = new Handler();
        this.lastRotation = -1;
        // On connect, the playlist held by the service and the activity's playlist are reconciled
        // before any pending start, and the indicators are then redrawn from the saved modes.
        this.audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The binder is this app's ServiceBinder, whose service reference yields the
                // AudioService.
                Audio269856.this.audioService = (AudioService) ((ServiceBinder) binder).service.get();
                Audio269856.this.serviceBound = true;
                // updateSeekBar runs before the playlists are reconciled, so it enables the bar
                // only if the activity's list already matches the service's.
                Audio269856.this.updateSeekBar();
                if (Audio269856.this.audioService.getState() == PlaybackState.Paused) {
                    if (Audio269856.this.blinker != null) {
                        Audio269856.this.blinker.start();
                    }
                }
                // With a playlist on both sides, a matching non-empty service list is adopted so
                // activity, adapter and service share one instance with the service's current
                // position; an empty or missing service list is replaced by the activity's. A
                // non-empty service list that does not match is left as it is.
                if (Audio269856.this.playlist != null && Audio269856.this.audioService != null) {
                    final Playlist servicePlaylist = Audio269856.this.audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (Audio269856.this.playlist.matches(servicePlaylist)) {
                            Audio269856.this.playlist = servicePlaylist;
                            // errorCount is reset and auto-resume turned off whenever the
                            // playlists are linked, here as in playTrack.
                            Audio269856.this.audioService.errorCount = 0;
                            Audio269856.this.audioService.setAutoResume(false);
                            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio269856.this.recyclerView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else {
                        Audio269856.this.audioService.setPlaylist(Audio269856.this.playlist);
                        Audio269856.this.audioService.errorCount = 0;
                        Audio269856.this.audioService.setAutoResume(false);
                    }
                    // A start requested before the connection existed runs now, from the first
                    // track.
                    if (Audio269856.this.pendingStart) {
                        Audio269856.this.playTrack(0);
                        Audio269856.this.pendingStart = false;
                    }
                }
                // The indicators follow the saved preference values, which getShuffleMode and
                // getRepeatMode read before any playlist.
                Audio269856.this.updateShuffleIndicator(Audio269856.this.getShuffleMode());
                Audio269856.this.updateRepeatIndicator(Audio269856.this.getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Only the flag is cleared; audioService keeps its reference until onDestroy.
                Audio269856.this.serviceBound = false;
            }
        };
        // Each cache connection switches the service's cache file, hands the service to the list
        // rows and starts a fresh CacheSyncTask.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                Audio269856.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
                Audio269856.this.cacheBound = true;
                // Called before the adapter gets the service and before the sync pass starts, so
                // both work after the switch.
                Audio269856.this.cacheService.switchCacheFile("Audio269856_cache.dat");
                // The rows offer the cache's actions, and a pass brings the entries up to date.
                final PlaylistAdapter playlistAdapter = (PlaylistAdapter)Audio269856.this.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setCache(Audio269856.this.cacheService);
                }
                Audio269856.this.cacheSyncTask = new CacheSyncTask();
                // The task reads the activity through this field in doInBackground, so it must be
                // set before execute.
                Audio269856.this.cacheSyncTask.activity = Audio269856.this;
                Audio269856.this.cacheSyncTask.execute();
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // cacheStore is cleared, but cacheService keeps its reference.
                Audio269856.this.cacheBound = false;
                Audio269856.this.cacheStore = null;
            }
        };
        // Each tick shows or hides the current time according to blinkVisible and then flips it,
        // so successive ticks alternate visible, hidden, visible.
        this.blinker = new ProgressBlinker(new Runnable() {
            @Override
            public final void run() {
                if (Audio269856.this.currentTimeView != null) {
                    if (Audio269856.this.blinkVisible) {
                        Audio269856.this.currentTimeView.setVisibility(View.VISIBLE);
                    }
                    else {
                        Audio269856.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    Audio269856.this.blinkVisible = !Audio269856.this.blinkVisible;
                }
            }
        });
        // Reads the position, shows it, and posts itself again after 1000 ms only while the
        // service reports playing; after a pause or stop the next run does not re-post, so the
        // loop ends by itself.
        this.positionUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio269856.this.audioService != null) {
                    if (Audio269856.this.seekBar != null) {
                        final int position = Audio269856.this.audioService.getPosition();
                        // A position of -1 is still written to the bar, but the label shows 0:00
                        // rather than a formatted -1.
                        if (position != -1) {
                            Audio269856.this.seekBar.setProgress(position);
                            Audio269856.this.setCurrentTime(TimeFormatter.format(position));
                        }
                        else {
                            Audio269856.this.seekBar.setProgress(position);
                            Audio269856.this.setCurrentTime("0:00");
                        }
                        if (Audio269856.this.audioService.isPlaying()) {
                            Audio269856.this.seekBar.postDelayed(this, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * Builds the share text for a track. For example, title "Song", artist "A", empty album and
     * year "1999" give "Song (A, 1999)". A remote item then gets a space and its uri appended.
     * Without a title the uri alone is used, remote or not. The result goes through listening_to;
     * a null item, or one with neither title nor uri, gives empty text.
     */
    private String getListeningText(final AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            text = audioItem.title;
            if (text != null && text.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // Details are added only when at least one of artist, album or year is present,
                // joined with ", " in that order; title "Song" with only album "B" gives "Song
                // (B)".
                if (hasArtist || hasAlbum || hasYear) {
                    String withDetails = text + " (";
                    if (hasArtist) {
                        String withArtist = withDetails + artist;
                        if (hasAlbum) {
                            withArtist = withArtist + ", " + album;
                        }
                        if (hasYear) {
                            withDetails = withArtist + ", " + year;
                        }
                        else {
                            withDetails = withArtist;
                        }
                    }
                    else if (hasAlbum) {
                        withDetails = withDetails + album;
                        if (hasYear) {
                            withDetails = withDetails + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        withDetails = withDetails + year;
                    }
                    text = withDetails + ")";
                }
                // hasShareableUri decides whether the uri is appended; the text already holds the
                // non-empty title, so a space always separates them.
                if (audioItem.hasShareableUri()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + audioItem.uri;
                }
            }
            else {
                final String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
                else {
                    text = "";
                }
            }
        }
        // Only non-empty text is wrapped, so callers can test for length 0 and fall back to the
        // app name.
        return text.length() > 0 ? this.getString(R.string.listening_to, text) : text;
    }

    /**
     * Finishes a set-as-sound request once storage write permission is held. The code and position
     * are stored first so a later permission result can complete the request; with the permission
     * already granted the sound is applied at once and nothing stays pending.
     */
    private void setAsSound(final int pendingRequestCode, final int pendingPosition) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingPosition = pendingPosition;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When a rationale should be shown, the user confirms first. In the listener, any
            // answer but the positive button drops the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            default: {
                                Audio269856.this.pendingRequestCode = -1;
                                Audio269856.this.pendingPosition = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The pending code doubles as the permission request code, which
                                // onRequestPermissionsResult switches on to pick the sound type.
                                ActivityCompat.requestPermissions(Audio269856.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio269856.this.pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio269856.this.pendingRequestCode = -1;
                                Audio269856.this.pendingPosition = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio269856.this.pendingRequestCode = -1;
                        Audio269856.this.pendingPosition = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
            }
        }
        else {
            // The permission is already held, so the sound is applied directly and the pending
            // request cleared.
            switch (pendingRequestCode) {
                case 1: {
                    this.applySound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    this.applySound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    this.applySound(pendingPosition, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            // An unknown code applies nothing but is still cleared.
            this.pendingRequestCode = -1;
            this.pendingPosition = -1;
        }
    }

    /**
     * Loads the saved playlist file. maxAgeMillis is the maximum age in milliseconds handed to the
     * manager; 86400000 is 24 hours.
     */
    private void startPlaylistLoad(final long maxAgeMillis) {
        // PlaylistManagerReceiver handles the manager's broadcasts: PLAYLIST_LOADED installs the
        // loaded list and PLAYLIST_NOT_LOADED falls back to expandPlaylist.
        final Intent intent = new Intent("com.mivorio.dev706481.app753012.Audio269856.PlaylistManager.action.LOAD", null, this, Audio269856_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev706481.app753012.PlaylistManager.extra.FILENAME", "Audio269856_playlist.json");
        intent.putExtra("com.mivorio.dev706481.app753012.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Ends a track info lookup. Task and item are cleared at once so a recreation after this point
     * does not restart the lookup, and the dialog work is posted to handler so it runs on the
     * handler's thread whatever thread calls in.
     */
    void showTrackInfo(final AudioItem item, final AudioResult audioResult) {
        this.trackInfoTask = null;
        this.gettingTrackInfo = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog shown while fetching is removed before the info dialog
                    // appears.
                    Audio269856.this.removeDialog(3);
                    final String lineSeparator = System.getProperty("line.separator");
                    // AudioResult.empty() is compared by reference, so only that shared instance
                    // counts as no result; a null result is treated the same way.
                    if (audioResult != null && audioResult != AudioResult.empty()) {
                        if (audioResult.getSongTitle().length() > 0) {
                            // For example, item title "Radio" and song title "Live" give "Radio",
                            // two line separators, then "Live".
                            Audio269856.this.trackInfoTitle = item.title + lineSeparator + lineSeparator + audioResult.getSongTitle();
                        }
                        else {
                            Audio269856.this.trackInfoTitle = item.title;
                        }
                        // Any non-zero online value counts as online.
                        final boolean online = audioResult.online != 0;
                        String onlineStatus;
                        if (online) {
                            onlineStatus = Audio269856.this.getString(R.string.metadata_status_online);
                        }
                        else {
                            onlineStatus = Audio269856.this.getString(R.string.metadata_status_offline);
                        }
                        // Shoutcast block: online status, current and unique listeners,
                        // peak, max and bitrate, one per line.
                        Audio269856.this.trackInfoShoutcast = onlineStatus + lineSeparator + Audio269856.this.getString(R.string.metadata_current_listeners, audioResult.currentListeners, audioResult.uniqueListeners) + lineSeparator + Audio269856.this.getString(R.string.metadata_peak_listeners, audioResult.peakListeners) + lineSeparator + Audio269856.this.getString(R.string.metadata_max_listeners, audioResult.maxListeners) + lineSeparator + Audio269856.this.getString(R.string.metadata_bitrate, audioResult.bitrate);
                    }
                    else {
                        Audio269856.this.trackInfoTitle = item.title;
                        Audio269856.this.trackInfoShoutcast = "";
                    }
                    // This path never fills artist, album or year, so onPrepareDialog hides those
                    // sections.
                    Audio269856.this.trackInfoArtist = "";
                    Audio269856.this.trackInfoAlbum = "";
                    Audio269856.this.trackInfoYear = "";
                    Audio269856.this.trackInfoDescription = item.description;
                    // A fresh result starts the dialog at the top; a saved scroll is used only
                    // after recreation.
                    Audio269856.this.trackInfoScrollY = 0;
                    Audio269856.this.showingTrackInfo = true;
                    // showDialog(2) calls onPrepareDialog, which reads the fields set just before,
                    // so they must be set first.
                    Audio269856.this.showDialog(2);
                    Audio269856.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps whatever drawable is set and tints it with iconColor; SEQUENTIAL and any other
     * mode reset the shuffle drawable and tint it dimmedColor. A missing view is ignored.
     */
    private void updateShuffleIndicator(final ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.dimmedColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    imageButton.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.dimmedColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Updates the activity's list and the service's list separately, because they need not be the
     * same object, then redraws the indicator, saves the mode and shows message if it is
     * non-empty.
     */
    private void setShuffleMode(final ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist playlist;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        else {
            playlist = null;
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // The service list is shuffled only when hasSameOrder reports it is not already in
                // the activity list's order; with no activity list it is always shuffled.
                boolean sameOrder;
                if (this.playlist != null) {
                    sameOrder = playlist.hasSameOrder(this.playlist);
                }
                else {
                    sameOrder = false;
                }
                if (!sameOrder) {
                    playlist.shuffle();
                }
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        // Saved under PLAYLIST_MODE in the shared AudioActivity preferences, which getShuffleMode
        // reads before any playlist; commit writes synchronously.
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev706481.app753012.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one drawable in iconColor, ALL_TRACKS the plain repeat drawable
     * in iconColor, and OFF or any other mode the plain drawable in dimmedColor.
     */
    private void updateRepeatIndicator(final RepeatMode repeatMode) {
        final ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.dimmedColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.dimmedColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Sets the mode on the service and on the activity's playlist, redraws the indicator, saves
     * REPEAT_MODE in the shared preferences and shows message when it is non-empty; the options
     * menu passes null for no toast.
     */
    private void setRepeatMode(final RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev706481.app753012.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, so callers switch on which; back or a tap outside
     * goes to onCancelListener instead.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Pause is shown instead of play only when playing is true and the service is on this
     * activity's playlist. Playback of another list therefore never shows a pause button here.
     * Both buttons are looked up lazily and cached.
     */
    private void updateControls(final boolean playing) {
        final boolean showPause = playing && this.isPlayingCurrent();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // True when the cache holds a downloaded file for the given uri.
    private boolean hasCachedFile(final String uri) {
        // The cache's string for the uri is used as a file path; the check is false without a
        // cache service or for an empty uri.
        return this.cacheService != null && uri != null && uri.length() > 0 && new File(this.cacheService.getString(uri)).exists();
    }

    /**
     * False for a null uri or for the last stream whose status page was bad. This stops
     * onPrepareDialog from querying that stream again.
     */
    private boolean isNewHtml(final String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * Stores the request, explains the need for the system write-settings permission, and on OK
     * opens that settings screen for this package with request code 50. onActivityResult then
     * re-checks the permission and continues with setAsSound; every other answer clears the
     * pending request.
     */
    private void requestWriteSettings(final int pendingRequestCode, final int pendingPosition) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingPosition = pendingPosition;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    default: {
                        Audio269856.this.pendingRequestCode = -1;
                        Audio269856.this.pendingPosition = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev706481.app753012"));
                        Audio269856.this.startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio269856.this.pendingRequestCode = -1;
                        Audio269856.this.pendingPosition = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio269856.this.pendingRequestCode = -1;
                Audio269856.this.pendingPosition = -1;
            }
        });
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track selected.
    private void attachPlaylistToService(final Playlist newPlaylist) {
        // Nothing happens without both a service and a new list. When the service holds no list,
        // the new one is handed over directly.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service is still on the activity's previous list, the new list is handed
                // over as it is. Otherwise it is handed over only when it matches the service's
                // list, carrying the service's current track over.
                if (!servicePlaylist.sameAs(this.playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept only if it still points at the service's
                    // current item. Otherwise the item is searched in the new list, first as an
                    // item and then by uri; found at 4 gives index 4, and not found gives -1,
                    // which isValidIndex rejects, so the new list keeps its own index.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.isSame(servicePlaylist.getItem(trackIndex), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list takes the service's playback state, which savePreferences later
                // stores as playerState.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.errorCount = 0;
        }
    }

    /**
     * Empty or null messages are ignored.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * color of -1 derives the icon colour from the toolbar theme's text colour; any other value is
     * used as it is. The dimmed colour is derived from the icon colour and tints the shuffle and
     * repeat indicators until they are recoloured by mode. If the theme attribute resolves to 0,
     * the earlier colours stay.
     */
    private void applyThemeColor(final int color) {
        if (color == -1) {
            final int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                this.iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        }
        else {
            this.iconColor = color;
        }
        // dimmedColor falls back to iconColor when the toolbar theme attribute is missing.
        this.dimmedColor = this.iconColor;
        final int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.dimmedColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), this.iconColor);
        }
        final ImageView playIcon = (ImageView)this.findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseIcon = (ImageView)this.findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleText = (TextView)this.findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.iconColor);
        }
        final TextView currentTimeText = (TextView)this.findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.iconColor);
        }
        final ImageView prevIcon = (ImageView)this.findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextIcon = (ImageView)this.findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleIcon = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(this.dimmedColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIcon = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(this.dimmedColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeText = (TextView)this.findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.iconColor);
        }
    }

    /**
     * position is a playlist index and type a RingtoneManager sound type, which must be
     * TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM because getTypeName
     * throws for any other value on the error paths. External storage must be mounted. Live
     * streams are refused. On a device without a phone radio only the ringtone type is refused;
     * notification and alarm sounds still go to SetRingtoneService.
     */
    private void applySound(final int position, final int type) {
        // "mounted" is the state Environment reports when external storage is mounted for reading
        // and writing.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem audioItem = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(position)) {
                    audioItem = this.playlist.getItem(position);
                }
                if (audioItem != null) {
                    // The refusal toast names the sound type through getTypeName.
                    if (audioItem.trackType.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!this.isTelephonyDevice()) {
                        if (type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                        // SetRingtoneService receives the item, the playlist folder and the sound
                        // type; the telephony and non-telephony branches send the same intent once
                        // the ringtone case is ruled out.
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev706481.app753012.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev706481.app753012.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev706481.app753012.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                    else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev706481.app753012.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev706481.app753012.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev706481.app753012.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up once and caches it; the text is dropped when the layout has no total time
     * view.
     */
    private void setTotalTime(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Sets the current index, and when the adapter has an item there and the service exists, links
     * the service to this playlist and starts playback of that index. startService keeps playback
     * running after unbinding; bindService is added when no binding exists yet. Without a service
     * only the index changes.
     */
    private void playTrack(final int currentTrackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(currentTrackIndex);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem audioItem;
        if (playlistAdapter != null) {
            audioItem = (AudioItem)playlistAdapter.getItem(currentTrackIndex);
        }
        else {
            audioItem = null;
        }
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.errorCount = 0;
            this.audioService.setAutoResume(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev706481.app753012.extra.TRACK_INDEX", currentTrackIndex);
            this.startService(intent);
            // Dropping the cached title view makes updateSeekBar look it up again and refresh the
            // title from the service.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                this.updateSeekBar();
            }
        }
    }

    /**
     * Looks the view up once and caches it; the text is dropped when the layout has no current
     * time view.
     */
    private void setCurrentTime(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Accepts only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM and throws
     * IllegalArgumentException for anything else. Callers must therefore map request code 3 to
     * TYPE_ALARM before calling it.
     */
    private String getTypeName(final int type) {
        switch (type) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
            case RingtoneManager.TYPE_RINGTONE: {
                return this.getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return this.getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return this.getString(R.string.alarm_sound);
            }
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * statusText is stored even when the layout has no title view, so it can still be saved and
     * compared.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    /**
     * Builds a playlist shell with this activity's id, saved modes and class name, registers it as
     * the manager's current list, and asks the manager to fill it from the four resource arrays
     * and save it to the json file. The refresh item stays disabled until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status reaches PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev706481.app753012.Audio269856.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio269856_PlaylistManager.class);
        final PlaylistBuilder playlistBuilder = new PlaylistBuilder(this);
        playlistBuilder.id = "Audio269856/playlist_753012_706481_269856";
        playlistBuilder.source = PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = this.getShuffleMode();
        playlistBuilder.repeatMode = this.getRepeatMode();
        playlistBuilder.activityClassName = this.getClass().getName();
        // The shell goes through a static setter before startService, because the intent carries
        // only resource ids and the file name.
        Audio269856_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.mivorio.dev706481.app753012.PlaylistManager.extra.FILES_RES_ID", R.array.Audio269856_track_files);
        intent.putExtra("com.mivorio.dev706481.app753012.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio269856_track_titles);
        intent.putExtra("com.mivorio.dev706481.app753012.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio269856_track_descriptions);
        intent.putExtra("com.mivorio.dev706481.app753012.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio269856_track_types);
        intent.putExtra("com.mivorio.dev706481.app753012.PlaylistManager.extra.FILENAME", "Audio269856_playlist.json");
        intent.putExtra("com.mivorio.dev706481.app753012.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefresh();
    }

    /**
     * Creates the adapter on the first call and only swaps its playlist afterwards, restores the
     * first visible row saved by savePreferences, and then honours a pending start. Without a
     * recycler view nothing happens, including the pending start.
     */
    private void setupAdapter() {
        Label_0138: {
            if (this.recyclerView != null) {
                if (this.recyclerView.getAdapter() == null) {
                    this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio269856));
                    ((PlaylistAdapter)this.recyclerView.getAdapter()).setCache(this.cacheService);
                }
                else {
                    final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(this.playlist);
                    }
                }
                final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
                if (preferences != null) {
                    // Scroll position stored by savePreferences; 0 when nothing was saved.
                    final int listIndex = preferences.getInt("listIndex", 0);
                    if (this.layoutManager != null) {
                        this.layoutManager.scrollToPosition(listIndex);
                    }
                }
                // A pending start waits until playlist and service both exist; otherwise it stays
                // set for onServiceConnected.
                if (!this.pendingStart || this.playlist == null || this.audioService == null) {
                    break Label_0138;
                }
                final boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                // Track 0 starts when the service is stopped, or paused on another list. If the
                // service is playing, or paused on this list, nothing starts, yet the pending
                // start is still cleared.
                if (this.audioService.isStopped()) {
                    this.playTrack(0);
                }
                else if (this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }
                this.pendingStart = false;
            }
        }
    }

    /**
     * The preference value comes first, with OFF as the stored default, so the playlist and
     * service fallbacks run only when the preferences object is null. valueOf throws
     * IllegalArgumentException for a stored name that is not a RepeatMode. A stored "ONE_TRACK"
     * gives ONE_TRACK; nothing stored gives OFF.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev706481.app753012.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            repeatMode = RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode, reading PLAYLIST_MODE with SEQUENTIAL as the stored default.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev706481.app753012.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            shuffleMode = ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, plus the player state
     * and current index when a playlist exists. Nothing is saved before the layout manager exists;
     * setupAdapter reads listIndex back.
     */
    private void savePreferences() {
        if (this.layoutManager != null) {
            final int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            int listIndex;
            if (firstVisible != -1) {
                listIndex = firstVisible;
            }
            else {
                listIndex = 0;
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service's playlist matches this activity's playlist; many controls act on the
     * service only in that case.
     */
    private boolean isPlayingCurrent() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 the write-settings permission is granted at install, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager is treated as a phone.
     */
    private boolean isTelephonyDevice() {
        // "phone" is the telephony service name.
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }
        return true;
    }

    /**
     * Disables the refresh item while a refresh runs. Before the options menu exists there is no
     * item, so progressPending records the request and onCreateOptionsMenu replays it.
     */
    private void startRefresh() {
        if (this.refreshItem != null) {
            this.refreshItem.setEnabled(false);
            this.progressPending = false;
        }
        else {
            this.progressPending = true;
        }
    }

    /**
     * Re-enables the item and drops any queued request.
     */
    private void stopRefresh() {
        if (this.refreshItem != null) {
            this.refreshItem.setEnabled(true);
        }
        this.progressPending = false;
    }

    /**
     * The seek bar is looked up again on each call because onStop clears it. It is enabled only
     * while the service plays this activity's list and disabled otherwise.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrent()) {
                this.seekBar.setEnabled(true);
                // Before the player is prepared the bar only resets to 0; duration and times are
                // set once prepared.
                if (this.audioService.isPrepared()) {
                    // The bar's range is the service's duration, so bar progress and service
                    // positions share one unit and seekTo can take the progress as it is.
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                    final int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTime(TimeFormatter.format(duration));
                    }
                    else {
                        this.setTotalTime("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        // Starts the positionUpdater loop, which ends once the service no longer
                        // reports playing.
                        this.seekBar.postDelayed(this.positionUpdater, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                // A new listener is set on every call. Only user drags move playback, and only
                // while the service still plays this list; the time label follows the drag either
                // way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser && Audio269856.this.audioService != null) {
                            if (Audio269856.this.isPlayingCurrent()) {
                                Audio269856.this.audioService.seekTo(progress);
                            }
                            Audio269856.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                // Play and pause buttons follow the service state.
                this.updateControls(this.audioService.isPlaying());
            }
            else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Registers the activity's list as the manager's current one before the SAVE intent, which
     * carries only the file name.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev706481.app753012.Audio269856.PlaylistManager.action.SAVE", null, this, Audio269856_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev706481.app753012.PlaylistManager.extra.FILENAME", "Audio269856_playlist.json");
        Audio269856_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    @Override
    public final void onTrackSelected(final int position) {
        // A negative position is ignored.
        if (position >= 0) {
            this.playTrack(position);
            getEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Each action's group id tells onContextItemSelected what to do and its item id is the row
     * position, so the handler can look the track up again. Track info is offered only for a
     * non-null item, and ringtone only when ringtoneEnabled and a phone radio exists.
     */
    @Override
    public final void onCreateTrackContextMenu(final ContextMenu contextMenu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && this.isTelephonyDevice()) {
                contextMenu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio269856_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Audio269856.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes back from the write-settings screen opened by requestWriteSettings.
     * With the permission granted and a request still pending, setAsSound continues with the
     * storage check; a refusal clears the request. super runs for every code.
     */
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingPosition != -1) {
                    this.setAsSound(this.pendingRequestCode, this.pendingPosition);
                }
            }
            else {
                this.pendingRequestCode = -1;
                this.pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id; a null view is ignored.
     */
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                // Play links the service to this list and plays its current index, or 0 without a
                // list, with PLAYER_TYPE 0. Nothing happens before the service is bound.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.errorCount = 0;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int trackIndex;
                    if (this.playlist != null) {
                        trackIndex = this.playlist.getCurrentIndex();
                    }
                    else {
                        trackIndex = 0;
                    }
                    intent.putExtra("com.mivorio.dev706481.app753012.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev706481.app753012.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // When the service plays this list, prev and next go to the service; otherwise the
                // activity's list moves its own index and the rows are redrawn, with no playback.
                if (this.isPlayingCurrent()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (this.isPlayingCurrent()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.advance(AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles: SEQUENTIAL goes to SHUFFLE and anything else to SEQUENTIAL.
                if (this.getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setShuffleMode(ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                final RepeatMode repeatMode = this.getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                // step.
                switch (repeatMode) {
                    case ALL_TRACKS: {
                        this.setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case OFF: {
                        this.setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Context items carry the action in the group id and the playlist position in the item id. An
     * item id of -1, or a group not listed, goes to super; every listed group returns true whether
     * or not it acted. Groups 11 to 19 follow the same position-as-id rule.
     */
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        boolean contextMenuSelected;
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                case 1: {
                    // Groups 1 to 3 set a sound: without the system write-settings permission the
                    // request first goes through requestWriteSettings, otherwise straight to
                    // setAsSound.
                    if (this.ringtoneEnabled) {
                        if (this.canWriteSettings()) {
                            this.setAsSound(1, itemId);
                            break;
                        }
                        this.requestWriteSettings(1, itemId);
                    }
                    break;
                }
                case 2: {
                    if (this.notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.setAsSound(2, itemId);
                            break;
                        }
                        this.requestWriteSettings(2, itemId);
                    }
                    break;
                }
                case 3: {
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.setAsSound(3, itemId);
                            break;
                        }
                        this.requestWriteSettings(3, itemId);
                    }
                    break;
                }
                case 4: {
                    if (this.shareEnabled) {
                        Intent shareIntent = null;
                        if (this.playlist != null) {
                            final AudioItem audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null) {
                                String listeningText;
                                // An item without title or uri shares listening_to with the app's
                                // name instead.
                                if ((listeningText = this.getListeningText(audioItem)).length() == 0) {
                                    listeningText = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId));
                                }
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", listeningText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    break;
                }
                case 6: {
                    if (this.playlist != null) {
                        final AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioItem.trackType.isLiveStream();
                            this.gettingTrackInfo = audioItem;
                            // Showing dialog 3 triggers onPrepareDialog, which starts the lookup
                            // for gettingTrackInfo, so the field is set first.
                            this.showDialog(3);
                        }
                    }
                    break;
                }
                case 11: {
                    if (this.playlist != null) {
                        final AudioItem audioItem = this.playlist.getItem(itemId);
                        // Groups 11 and 12 download a downloadable, non-live track, with autoplay
                        // true and false; AudioCacheServiceReceiver plays autoplay downloads.
                        // Without a bound cache service a DOWNLOAD intent is sent instead.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(audioItem.uri, false, true);
                            }
                            else {
                                final Intent downloadIntent = new Intent("com.mivorio.dev706481.app753012.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev706481.app753012.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev706481.app753012.extra.AUTOPLAY", true);
                                this.startService(downloadIntent);
                            }
                            getEventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                case 12: {
                    if (this.playlist != null) {
                        final AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(audioItem.uri, false, false);
                                break;
                            }
                            final Intent downloadIntent = new Intent("com.mivorio.dev706481.app753012.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev706481.app753012.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev706481.app753012.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        }
                    }
                    break;
                }
                case 13: {
                    if (this.playlist != null && this.cacheService != null) {
                        final AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            // Cancelling needs the bound cache service; without it nothing
                            // happens.
                            this.cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                case 14: {
                    // Groups 14 and 15 both start the track at this position.
                    this.playTrack(itemId);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                case 15: {
                    this.playTrack(itemId);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                case 16: {
                    // Pause and stop apply only when the service plays this list and the position
                    // is its current track.
                    if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.errorCount = 0;
                        this.audioService.setAutoResume(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                }
                case 17: {
                    if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.errorCount = 0;
                        this.audioService.setAutoResume(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                }
                case 18: {
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed;
                        // Resetting the saved position seeks to 0 when this is the playing track
                        // and stores 0 under the item's key; for any other track only the stored
                        // value changes, which needs the cache service. Rows are redrawn when
                        // anything changed.
                        if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.errorCount = 0;
                            this.audioService.setAutoResume(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.putInt(this.playlist.getItemKey(itemId), 0);
                            }
                            changed = true;
                        }
                        else if (this.cacheService != null) {
                            this.cacheService.putInt(this.playlist.getItemKey(itemId), 0);
                            changed = true;
                        }
                        else {
                            changed = false;
                        }
                        if (changed) {
                            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    if (this.playlist != null) {
                        final AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            // Deletion goes through the bound cache service, or a DELETE intent
                            // when none is bound.
                            if (this.cacheService != null) {
                                this.cacheService.deleteAudio(audioItem.uri);
                                break;
                            }
                            final Intent deleteIntent = new Intent("com.mivorio.dev706481.app753012.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev706481.app753012.extra.FROM_URI", audioItem.uri);
                            this.startService(deleteIntent);
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(menuItem);
                }
            }
            contextMenuSelected = true;
        }
        else {
            contextMenuSelected = super.onContextItemSelected(menuItem);
        }
        return contextMenuSelected;
    }

    /**
     * Builds the controls and the list, restores the state saved by onSaveInstanceState, then
     * picks the playlist source. When the manager is not already loading, an expandable list is
     * loaded from the saved json file and any other list is built straight from the four resource
     * arrays. When a load is running, only the flags and refresh spinner are set up and
     * PlaylistManagerReceiver installs the list on arrival.
     */
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setToolbarTitle(R.string.Audio269856_activity_title);
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            // The controls bar is inflated from music_controls into the stub; if inflation gives
            // nothing the stub is hidden.
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its layout.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameResId == -1) {
            this.appNameResId = AppInfo.getAppNameResId(this);
        }
        boolean restoringTrackInfo = false;
        // Keys read here are the ones written by onSaveInstanceState.
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.gettingTrackInfo = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            // A lookup in progress, or a dialog being shown, marks track info as restoring.
            if (this.gettingTrackInfo != null) {
                restoringTrackInfo = true;
            }
            else {
                restoringTrackInfo = this.showingTrackInfo;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressPending = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        this.pendingStart = false;
        if (!Audio269856_PlaylistManager.isLoading(this)) {
            // Expandability is decided from the track types and files arrays.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio269856_track_types, R.array.Audio269856_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The age passed is DateUtils.DAY_IN_MILLIS, 86400000 ms, normally, and 0 when the
                // info dialog is shown or being restored.
                this.startPlaylistLoad(!this.showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                // A list that cannot be expanded is built here at once and never goes through the
                // manager.
                final PlaylistBuilder playlistBuilder = new PlaylistBuilder(this);
                playlistBuilder.id = "Audio269856/playlist_753012_706481_269856";
                final PlaylistBuilder resourceBuilder = playlistBuilder.addTracks(this, R.array.Audio269856_track_files, R.array.Audio269856_track_titles, R.array.Audio269856_track_descriptions, R.array.Audio269856_track_types);
                resourceBuilder.source = PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getShuffleMode();
                resourceBuilder.repeatMode = this.getRepeatMode();
                resourceBuilder.activityClassName = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.setupAdapter();
            }
        }
        else {
            if (bundle == null) {
                // On a fresh start during a running load the flags are recomputed; after
                // recreation they came from the bundle.
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio269856_track_types, R.array.Audio269856_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // An expansion already running keeps the refresh item disabled.
            if (Audio269856_PlaylistManager.isExpanding(this)) {
                this.startRefresh();
            }
        }
        // The hardware volume keys adjust playback volume.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.setupContentAds(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // "window" is the window service name; its display rotation is stored in lastRotation.
        final Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyThemeColor to take the icon colour from the toolbar theme.
        this.applyThemeColor(-1);
    }

    /**
     * Dialog 2 shows the track info and dialog 3 a cancellable spinner while it is fetched; other
     * ids go to super.
     */
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case 2: {
                // The view is kept so onPrepareDialog can fill it each time the dialog is shown.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio269856.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio269856.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // Cancelling stops the running task and clears the lookup state; with no
                        // task the dialog just closes.
                        if (Audio269856.this.trackInfoTask != null) {
                            Audio269856.this.trackInfoTask.cancel(true);
                            Audio269856.this.trackInfoTask = null;
                            Audio269856.this.gettingTrackInfo = null;
                            Audio269856.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
    }

    /**
     * Share is either forced into the action bar or removed. The refresh item is kept only when
     * the playlist can be expanded, and a spinner requested earlier starts now.
     */
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareAsAction) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                this.startRefresh();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Cancels a running lookup, stops the blinker and drops the service reference; unbinding is
     * done in onStop, which runs before onDestroy.
     */
    protected void onDestroy() {
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.gettingTrackInfo = null;
        if (this.blinker != null) {
            this.blinker.stop();
        }
        this.audioService = null;
    }

    /**
     * Returns true for items handled here; everything else also reaches super.
     */
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            default: {
                handled = false;
                break;
            }
            case R.id.refresh: {
                // Refresh saves the scroll position first, then rebuilds the list through the
                // manager.
                this.savePreferences();
                this.expandPlaylist();
                handled = true;
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            case R.id.repeat_mode_all: {
                // Repeat items need a playlist; without one they are passed on to super.
                if (this.playlist != null) {
                    this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                // The shuffle items leave handled false, so super.onOptionsItemSelected also runs
                // for them.
                this.setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.share: {
                // Share prefers the service's now-playing text when a track is prepared and adds
                // the item's uri if shareable; now-playing "Song" and uri "u" give listening_to of
                // "Song", a space, then "u". Without a prepared track the current item of the
                // activity's list is used, and empty text falls back to the app's name.
                String shareText = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.getListeningText(this.playlist.getCurrentItem());
                }
                String listeningText;
                if ((listeningText = shareText).length() == 0) {
                    listeningText = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId));
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", listeningText);
                this.startActivity(intent);
                handled = true;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saves scroll position and player state each time the activity leaves the foreground.
     */
    protected void onPause() {
        super.onPause();
        this.savePreferences();
        this.retainingInstance = false;
    }

    /**
     * For dialog 2, each section appears only when its text is non-empty, and its heading, divider
     * and text are hidden together otherwise. For dialog 3, the lookup for gettingTrackInfo starts
     * and ends in showTrackInfo.
     */
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title falls back to track_has_no_title.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    }
                    else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text is laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio269856.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        }
        else if (id == 3) {
            final AudioItem item = this.gettingTrackInfo;
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    // A stream whose last status page was bad is not queried again; the dialog
                    // shows title and description only.
                    if (this.isNewHtml(item.uri)) {
                        this.gettingTrackInfo = item;
                        // A live stream's status is fetched by StreamStatusTask, whose listener
                        // receives the result.
                        final StreamStatusTask.LoaderListener streamListener = new TrackInfoLoaderListener(this, item);
                        final StreamStatusTask shoutcastInfoTask = new StreamStatusTask(streamListener);
                        this.trackInfoTask = shoutcastInfoTask;
                        shoutcastInfoTask.execute(item.uri);
                    }
                    else {
                        this.showTrackInfo(item, AudioResult.empty());
                    }
                }
                else {
                    this.gettingTrackInfo = item;
                    // File tracks are read by MetadataLoadTask from a bundled asset, or by
                    // DownloadInfoTask from the uri otherwise, both reporting to the same
                    // listener.
                    final MetadataResultListener fileListener = new TrackInfoMetadataListener(this, item);
                    if (item.isAsset()) {
                        final MetadataLoadTask assetInfoTask = new MetadataLoadTask(fileListener);
                        this.trackInfoTask = assetInfoTask;
                        try {
                            final String uri = item.uri;
                            final String folder = this.playlist != null ? this.playlist.folder : null;
                            // For example, folder "audio" and uri "a.mp3" open "audio/a.mp3". A
                            // null or empty folder, or a playlist not loaded yet, opens the uri
                            // alone.
                            final String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetInfoTask.execute(this.getAssets().openFd(assetPath));
                        }
                        catch (IOException ex) {
                            // When the asset cannot be opened, state is cleared and the progress
                            // dialog is replaced through the handler by the item's title and
                            // description, as after a normal result.
                            ex.printStackTrace();
                            this.trackInfoTask = null;
                            this.gettingTrackInfo = null;
                            if (this.handler != null) {
                                this.handler.post(new TrackInfoFallbackTask(this, item));
                            }
                        }
                    }
                    else {
                        final DownloadInfoTask downloadInfoTask = new DownloadInfoTask(fileListener);
                        this.trackInfoTask = downloadInfoTask;
                        downloadInfoTask.execute(item.uri);
                    }
                }
            }
            else if (this.handler != null) {
                // With no item to look up, the progress dialog is removed and a toast shown.
                this.handler.post(new TrackInfoErrorTask(this));
            }
        }
    }

    /**
     * Checks the submenu items that match the saved shuffle and repeat modes each time the menu is
     * shown.
     */
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                final MenuItem shuffleChoice = shuffleMenu.findItem((this.getShuffleMode() == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleChoice != null) {
                    shuffleChoice.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                final RepeatMode repeatMode = this.getRepeatMode();
                int checkedId = 0;
                switch (repeatMode) {
                    default: {
                        checkedId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                    case OFF: {
                        checkedId = R.id.repeat_mode_off;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                }
                final MenuItem repeatChoice = repeatMenu.findItem(checkedId);
                if (repeatChoice != null) {
                    repeatChoice.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 come from setAsSound and map to sound types 1, 2 and 4. The pending
     * request is cleared whatever the outcome, including for codes passed to super.
     */
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case 3: {
                // An empty grantResults counts as refused.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.applySound(this.pendingPosition, RingtoneManager.TYPE_ALARM);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.applySound(this.pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                break;
            }
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.applySound(this.pendingPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingPosition = -1;
    }

    /**
     * For an expandable list, returning to the activity reloads it: EXPANDED status re-expands and
     * SAVED reloads the json with a one-day age.
     */
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.onRestart();
            final PlaylistStatus status = Audio269856_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    protected void onResume() {
        super.onResume();
    }

    /**
     * Records that the activity is being recreated with retained state; onPause clears it.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the lookup item, the bad-stream uri, every info dialog text, the flags and the status
     * text under the keys onCreate reads. The scroll position is taken from the live dialog view
     * only while it is shown.
     */
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.gettingTrackInfo != null) {
            bundle.putParcelable("GettingTrackInfo", this.gettingTrackInfo);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressPending);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Reads the player type, binds the audio service unless a binding exists or is in flight,
     * binds the cache service, registers the four receivers and refreshes the seek bar; onStop
     * undoes each step.
     */
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // The bind intent carries the START action and PLAYER_TYPE 0.
            final Intent intent = new Intent("com.mivorio.dev706481.app753012.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev706481.app753012.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, and onStop unbinds it every time.
        this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        if (this.cacheReceiver == null) {
            // Download results DOWNLOADED and ALREADY_IN_CACHE both reach
            // AudioCacheServiceReceiver.
            final IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev706481.app753012.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev706481.app753012.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addCategory("android.intent.category.DEFAULT");
            this.registerReceiver(this.cacheReceiver = new AudioCacheServiceReceiver(), cacheFilter);
        }
        if (this.audioServiceReceiver == null) {
            final IntentFilter audioFilter = new IntentFilter("com.mivorio.dev706481.app753012.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev706481.app753012.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev706481.app753012.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev706481.app753012.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev706481.app753012.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            if ((this.audioServiceReceiver = new AudioServiceReceiver()) != null) {
                this.registerReceiver(this.audioServiceReceiver, audioFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev706481.app753012.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev706481.app753012.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            if ((this.setRingtoneReceiver = new SetRingtoneReceiver()) != null) {
                this.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev706481.app753012.Audio269856.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev706481.app753012.Audio269856.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev706481.app753012.Audio269856.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev706481.app753012.Audio269856.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev706481.app753012.Audio269856.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            if ((this.playlistManagerReceiver = new PlaylistManagerReceiver()) != null) {
                this.registerReceiver(this.playlistManagerReceiver, playlistFilter);
            }
        }
        // On a first start the service is not bound yet, so the bar is disabled until
        // onServiceConnected calls updateSeekBar again.
        this.updateSeekBar();
    }

    /**
     * Saves an expandable list unless the manager is already saving, cancels the sync pass,
     * unbinds both services and unregisters all receivers. The cached title and seek bar views are
     * dropped so the next start looks them up again, and the refresh item is re-enabled.
     */
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio269856_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        this.unbindService(this.cacheConnection);
        this.cacheBound = false;
        if (this.cacheReceiver != null) {
            this.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefresh();
    }

    /**
     * toolbarColor of -1 means there is no toolbar colour, leaving the controls background as it
     * is. iconColor goes to applyThemeColor, where -1 means take the colour from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int iconColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColor(iconColor);
    }

    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /** Plays a track of this playlist once a download asked to play it is in the cache. */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        /**
         * For example, a download with AUTOPLAY true plays the track that indexOf finds for its
         * FROM_URI; a uri not in the list, AUTOPLAY false, or no playlist does nothing.
         */
        public void onReceive(final Context context, final Intent intent) {
            if (Audio269856.this.playlist != null && intent.getBooleanExtra("com.mivorio.dev706481.app753012.extra.AUTOPLAY", false)) {
                final int position = Audio269856.this.playlist.indexOf(intent.getStringExtra("com.mivorio.dev706481.app753012.extra.FROM_URI"));
                if (position != -1) {
                    Audio269856.this.playTrack(position);
                }
            }
        }
    }
    
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Ignores every broadcast unless the service plays this activity's list.
         */
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (Audio269856.this.isPlayingCurrent()) {
                if ("com.mivorio.dev706481.app753012.broadcast.STATE_CHANGED".equals(action)) {
                    final String state = intent.getStringExtra("com.mivorio.dev706481.app753012.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev706481.app753012.extra.PLAYER_TYPE", 0);
                    switch (PlaybackState.valueOf(state)) {
                        // Preparing shows the new title, the pause button and a reset time; the
                        // blinker stops and the time is made visible.
                        case Preparing: {
                            if (Audio269856.this.audioService != null) {
                                Audio269856.this.setTrackTitle(Audio269856.this.audioService.getNowPlayingText());
                            }
                            Audio269856.this.updateControls(true);
                            if (Audio269856.this.blinker != null && Audio269856.this.currentTimeView != null) {
                                Audio269856.this.blinker.stop();
                                Audio269856.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (Audio269856.this.seekBar != null) {
                                Audio269856.this.seekBar.setProgress(0);
                            }
                            Audio269856.this.setCurrentTime("0:00");
                            break;
                        }
                        case Stopped: {
                            if (Audio269856.this.seekBar == null) {
                                Audio269856.this.seekBar = (SeekBar)Audio269856.this.findViewById(R.id.seekbar);
                            }
                            if (Audio269856.this.seekBar != null) {
                                Audio269856.this.seekBar.setProgress(0);
                            }
                            Audio269856.this.setCurrentTime("0:00");
                            Audio269856.this.updateControls(false);
                            if (Audio269856.this.blinker != null && Audio269856.this.currentTimeView != null) {
                                Audio269856.this.blinker.stop();
                                Audio269856.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // The title is cleared on stop unless it already reads no_track.
                            if (Audio269856.this.statusText != null && !Audio269856.this.statusText.equals(Audio269856.this.getString(R.string.no_track))) {
                                Audio269856.this.setTrackTitle("");
                            }
                            break;
                        }
                        case Playing: {
                            Audio269856.this.updateSeekBar();
                            Audio269856.this.updateControls(true);
                            if (Audio269856.this.blinker != null && Audio269856.this.currentTimeView != null) {
                                Audio269856.this.blinker.stop();
                                Audio269856.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                        // Paused shows play and starts flashing the time.
                        case Paused: {
                            Audio269856.this.updateControls(false);
                            if (Audio269856.this.blinker != null) {
                                Audio269856.this.blinker.start();
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    // Rows are redrawn after every state change so the playing row updates.
                    final RecyclerView.Adapter adapter = Audio269856.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev706481.app753012.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio269856.this.seekBar != null) {
                        final int seekPosition = intent.getIntExtra("com.mivorio.dev706481.app753012.extra.SEEK_POSITION", 0);
                        Audio269856.this.seekBar.setProgress(seekPosition);
                        Audio269856.this.setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                }
                else if ("com.mivorio.dev706481.app753012.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text shows no_track; non-empty text is blanked while the service is
                    // stopped and the title is not no_track, matching the Stopped handling.
                    final String nowPlayingText = intent.getStringExtra("com.mivorio.dev706481.app753012.extra.NOW_PLAYING_TEXT");
                    String title;
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        title = nowPlayingText;
                        if (Audio269856.this.audioService != null && Audio269856.this.audioService.getState() == PlaybackState.Stopped && Audio269856.this.statusText != null && !Audio269856.this.statusText.equals(Audio269856.this.getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                    else {
                        title = Audio269856.this.getString(R.string.no_track);
                    }
                    Audio269856.this.setTrackTitle(title);
                }
                else if (!"com.mivorio.dev706481.app753012.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev706481.app753012.broadcast.ERROR".equals(action)) {
                    final String errorMessage = intent.getStringExtra("com.mivorio.dev706481.app753012.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio269856.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }
    
    /**
     * Reconciles the cache entries with the files on disk and with the service's playback.
     * doInBackground runs on a worker thread and reads the activity's fields through activity;
     * onPostExecute redraws the rows on the UI thread when an entry changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio269856 activity;
        
        @Override
        protected final Object doInBackground(final Object[] array) {
            boolean changed;
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                final boolean cachingEnabled = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    final boolean samePlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    // When the service is on another list, the current item is AudioItem.empty()
                    // rather than the service's item, so rows are not compared with a track from
                    // that other list.
                    final AudioItem currentItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = this.activity.playlist.size();
                    changed = false;
                    // The loop stops early once the task is cancelled.
                    for (int i = 0; i < size && !this.isCancelled(); ++i) {
                        final AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            final String uri = audioItem.uri;
                            final boolean isCurrent = audioItem.matches(currentItem);
                            if (this.activity.cacheService.hasItem(uri)) {
                                final CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                // A cached flag is cleared when caching is off or the file is
                                // missing.
                                if (cacheItem.cached && !(cachingEnabled && this.activity.hasCachedFile(uri))) {
                                    this.activity.cacheService.putBoolean(uri, false);
                                    changed = true;
                                }
                                final CacheStatus status = cacheItem.status;
                                // With auto download on, queued entries start downloading, live
                                // streams and non-downloadable items excepted. Otherwise a row
                                // marked playing or streaming that is not the service's current
                                // item is reset to STOPPED.
                                if (autoDownload && status == CacheStatus.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                                        this.activity.cacheService.download(audioItem.uri, false, false);
                                    }
                                }
                                else if ((status == CacheStatus.PLAYING || status == CacheStatus.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    this.activity.cacheService.putItemType(uri, CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's entry is set to STREAMING, PLAYING or PAUSED
                            // according to the service.
                            if (samePlaylist && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.putItemType(uri, CacheStatus.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        this.activity.cacheService.putItemType(uri, CacheStatus.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.putItemType(uri, CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a playback service only the cached flags are checked.
                    final int size = this.activity.playlist.size();
                    changed = false;
                    for (int j = 0; j < size && !this.isCancelled(); ++j) {
                        final AudioItem audioItem = this.activity.playlist.getItem(j);
                        if (audioItem != null) {
                            final String uri = audioItem.uri;
                            if (this.activity.cacheService.hasItem(uri) && this.activity.cacheService.getItem(uri).cached && !(cachingEnabled && this.activity.hasCachedFile(uri))) {
                                this.activity.cacheService.putBoolean(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else {
                if (this.activity.playlist != null) {
                    final AudioCacheService service = this.activity.cacheService;
                }
                changed = false;
            }
            return new Boolean(changed);
        }
        
        @Override
        protected final void onCancelled() {
        }
        
        @Override
        protected final void onPostExecute(final Object result) {
            // Rows are redrawn only when an entry changed and the task was not cancelled.
            final Boolean changed = (Boolean)result;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    /**
     * Reacts to the playlist manager: a loaded or expanded list replaces the activity's list, a
     * list that could not be loaded is expanded from resources, and an expansion error ends the
     * refresh. PLAYLIST_SAVED needs no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev706481.app753012.Audio269856.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is replaced: the service follows when it has no list or
                // its list matches the activity's old one.
                final boolean serviceFollows = Audio269856.this.audioService != null && (Audio269856.this.audioService.getPlaylist() == null || Audio269856.this.audioService.getPlaylist().matches(Audio269856.this.playlist));
                final RepeatMode repeatMode = Audio269856.this.getRepeatMode();
                final ShuffleMode shuffleMode = Audio269856.this.getShuffleMode();
                final Playlist loadedPlaylist = Audio269856_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio269856.this.playlist = loadedPlaylist;
                    // The saved preference modes override the modes stored in the loaded list.
                    Audio269856.this.playlist.repeatMode = repeatMode;
                    Audio269856.this.playlist.shuffleMode = shuffleMode;
                    Audio269856.this.attachPlaylistToService(Audio269856.this.playlist);
                    Audio269856.this.setupAdapter();
                    Audio269856.this.updateShuffleIndicator(Audio269856.this.getShuffleMode());
                    Audio269856.this.updateRepeatIndicator(Audio269856.this.getRepeatMode());
                    // The loaded list, now carrying the preference modes, is saved back through
                    // the manager.
                    Audio269856.this.savePlaylist();
                    if (serviceFollows) {
                        Audio269856.this.audioService.setPlaylist(Audio269856.this.playlist);
                        Audio269856.this.audioService.errorCount = 0;
                    }
                    // With the service now on this list the bar and time can be shown, and a
                    // paused service restarts the blinker.
                    Audio269856.this.updateSeekBar();
                    if (Audio269856.this.audioService != null && Audio269856.this.isPlayingCurrent() && Audio269856.this.audioService.getState() == PlaybackState.Paused) {
                        if (Audio269856.this.blinker != null) {
                            Audio269856.this.blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev706481.app753012.Audio269856.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio269856.this.expandPlaylist();
            } else if ("com.mivorio.dev706481.app753012.Audio269856.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean serviceFollows = Audio269856.this.audioService != null && (Audio269856.this.audioService.getPlaylist() == null || Audio269856.this.audioService.getPlaylist().matches(Audio269856.this.playlist));
                final RepeatMode repeatMode = Audio269856.this.getRepeatMode();
                final ShuffleMode shuffleMode = Audio269856.this.getShuffleMode();
                final Playlist loadedPlaylist = Audio269856_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio269856.this.playlist = loadedPlaylist;
                    Audio269856.this.playlist.repeatMode = repeatMode;
                    Audio269856.this.playlist.shuffleMode = shuffleMode;
                    Audio269856.this.attachPlaylistToService(Audio269856.this.playlist);
                    Audio269856.this.setupAdapter();
                    Audio269856.this.updateShuffleIndicator(Audio269856.this.getShuffleMode());
                    Audio269856.this.updateRepeatIndicator(Audio269856.this.getRepeatMode());
                    if (serviceFollows) {
                        Audio269856.this.audioService.setPlaylist(Audio269856.this.playlist);
                        Audio269856.this.audioService.errorCount = 0;
                    }
                }
                // The refresh ends whether or not a list arrived.
                Audio269856.this.stopRefresh();
            } else if (!"com.mivorio.dev706481.app753012.Audio269856.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if ("com.mivorio.dev706481.app753012.Audio269856.PlaylistManager.broadcast.ERROR".equals(action)) {
                    final String status = intent.getStringExtra("com.mivorio.dev706481.app753012.PlaylistManager.extra.STATUS");
                    if (status != null) {
                        // Only ERROR_EXPANDING ends the refresh; other error statuses change
                        // nothing here.
                        switch (PlaylistStatus.valueOf(status)) {
                            case ERROR_EXPANDING: {
                                Audio269856.this.stopRefresh();
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    }
                }
            }
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev706481.app753012.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev706481.app753012.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
