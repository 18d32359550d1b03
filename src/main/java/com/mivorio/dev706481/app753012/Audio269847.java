/*
 * Runs an Android screen that lists one playlist of audio tracks, plays them through a bound
 * AudioService and keeps per-track download state through a bound AudioCacheService. onCreate
 * builds the playlist from array resources when no track can expand, and otherwise asks
 * Audio269847_PlaylistManager to load or expand it. The results come back as broadcasts to
 * receivers that exist only between onStart and onStop. Playback commands go out as Intents to the
 * service class, and state changes return as broadcasts that redraw the controls only while
 * isPlayingCurrentPlaylist holds. Context-menu actions reach the ringtone, share, track-info and
 * cache flows, some of them through two permission steps whose pending choice is held in fields.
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
import android.support.v4.view.MenuItemCompat;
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
 * Acts as the click listener for the control bar and as both the selection and context-menu
 * listener of the PlaylistAdapter it creates in refreshPlaylistView.
 */
public class Audio269847 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackSelectListener, PlaylistAdapter.OnTrackContextListener {

    /**
     * Holds -1 until onCreate resolves it through AppInfo; the share paths pass it to
     * AppInfo.getAppName for the fallback text.
     */
    int appNameResId = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Keeps the refresh item in the options menu when true; onCreateOptionsMenu removes that item
     * otherwise. It is saved and restored with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * Result of Playlist.isExpandable for this screen's track arrays. It chooses between the
     * manager load path and the direct build in onCreate, and it gates the manager save in onStop
     * and the status check in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set by showRefreshAction when the refresh menu item does not exist yet, so that
     * onCreateOptionsMenu can repeat the call once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * The playlist shown in the list. onServiceConnected may replace it with the service's
     * matching instance, and the manager receiver replaces it with each loaded or expanded
     * playlist.
     */
    private Playlist playlist;
    /**
     * When true, onServiceConnected and refreshPlaylistView start track 0 and then clear it;
     * onCreate resets it to false.
     */
    private boolean refreshPending;
    /**
     * Non-null only while needRefreshAction kept the item in the menu; show and hide toggle its
     * enabled state instead of removing it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Looked up lazily by setTrackTitle. Setting it to null makes the next updatePlayerControls
     * call reload the title from the service.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Re-read on every updatePlayerControls call and cleared in onStop, so code that runs before
     * the next update must check it for null.
     */
    private SeekBar seekBar;
    /**
     * Each receiver field is non-null only between onStart and onStop; onStart's null checks keep
     * a receiver from being registered twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private int toolbarColor;
    /**
     * Set to true when the activity hands out its non-configuration instance and back to false in
     * every onPause.
     */
    private boolean retainingInstance;
    /**
     * Last text passed to setTrackTitle. It is saved across recreation and compared with the
     * no_track string before a stop clears the title.
     */
    private String statusText;
    /**
     * Holds -1 when nothing is pending, otherwise 1, 2 or 3 for ringtone, notification or alarm.
     * The same number is passed as the requestCode to requestPermissions, so
     * onRequestPermissionsResult can tell which sound to set.
     */
    private int pendingPermissionAction = -1;
    /**
     * Playlist index that goes with pendingPermissionAction; both are reset to -1 together after
     * every outcome.
     */
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private boolean cacheBound;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheStore cacheSession;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioCacheService cacheService;
    /**
     * Background pass started on each cache connection; onStop cancels it and drops the reference.
     */
    private CacheStateTask cacheStateTask;
    /**
     * True while dialog 2 (track info) is up. OK and cancel clear it. It is saved across
     * recreation so onPrepareDialog refills the dialog and onCreate loads the playlist without a
     * max age.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's text. onSaveInstanceState reads it from the view, and
     * onPrepareDialog restores it after layout.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the content of dialog 2 so that onPrepareDialog can refill it and
     * the bundle can carry it through recreation. showTrackInfo sets artist, album and year to
     * empty, which hides those sections.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while the progress dialog 3 is up. It is saved as a
     * parcelable so the lookup restarts after recreation, and cleared when the result arrives or
     * the lookup is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup task, which cancel paths stop with cancel(true).
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's URI in isNewBadHtml; when they are equal, onPrepareDialog
     * skips the status lookup and shows an empty result.
     */
    volatile String lastBadHtml;
    /**
     * Single reused Toast, so repeated messages replace the text on screen instead of queuing new
     * toasts.
     */
    private Toast toast = null;
    /**
     * Starting tint for the controls and indicators until applyThemeColor assigns the
     * theme-derived values.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound becomes true only once the connection arrives. bindRequested covers the gap
     * between bindService and that callback, so onStart does not bind twice and onStop still
     * unbinds a binding that is still pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags decide which context-menu and options-menu items are offered, and they are
     * checked again when an item is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuItemEnabled = true;
    /**
     * Visibility that the next blink tick applies to the current-time text.
     */
    private boolean blinkVisible = false;
    /**
     * Each tick shows or hides the current-time text and then flips blinkVisible, so successive
     * ticks alternate the two states. The timer runs while playback is paused and is stopped on
     * play, prepare, stop and destroy.
     */
    private ProgressBlinker blinkTimer = new ProgressBlinker(new Runnable() {
        @Override public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Static, so its value is shared by every instance of this screen.
     */
    private static boolean autoPlayEnabled = true;
    /**
     * Static checker shared by all instances; isParentReachable asks it about the "material"
     * parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Created with the activity, on the thread that builds it. Lookup callbacks post their dialog
     * work here so the dialog changes run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Connection to the player service. On connect it stores the service, redraws the controls,
     * starts the blink if paused and reconciles the displayed playlist with the service's.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder whose service reference yields the AudioService
            // instance.
            audioService = (AudioService) ((ServiceBinder) service).service.get();

            serviceBound = true;

            // Runs now because it depends on audioService, which was null until this line's
            // predecessor set it.
            updatePlayerControls();
            // Start blinking the current time if paused
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // If we have a playlist, sync it with the service and refresh
            if (playlist != null && audioService != null) {
                Playlist newPlaylist = audioService.getPlaylist();
                if (newPlaylist == null || newPlaylist.size() == 0) {
                    // The service has no tracks: attach ours to the service
                    audioService.setPlaylist(playlist);
                    // Every hand-over of a playlist resets the service's error counter and turns
                    // auto-resume off, here as in playTrack and the menu actions.
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                } else {
                    // Is it the same playlist as the one we have?
                    if (playlist.matches(newPlaylist)) {
                        // Adopting the service's instance lets the list and the player share one
                        // current index and one player state, instead of two copies that drift
                        // apart.
                        playlist = newPlaylist;
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(newPlaylist);
                        }
                    }
                }
                // Started here only when the service arrives after the playlist, which is the case
                // refreshPlaylistView could not handle.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // Indicators are refreshed from the stored preferences, whether or not any playlist
            // was reconciled.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps pointing at the old instance until
            // onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Connection to the cache service. On connect it opens this screen's cache file, hands the
     * cache to the list adapter and starts a CacheStateTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).service.get();

            cacheBound = true;

            // Selects the file that holds this screen's cache entries before any read or write
            // below.
            cacheService.switchCacheFile("Audio269847_cache.dat");
            // The rows offer the cache's actions, and a pass brings the entries up to date.
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setCache(cacheService);
            }
            // The task reads the activity's fields from its worker thread, so the activity must be
            // assigned before execute.
            cacheStateTask = new CacheStateTask();
            cacheStateTask.activity = Audio269847.this;
            cacheStateTask.execute();
        }

        @Override public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheSession = null;
        }
    };
    /**
     * Moves the seek bar and current time once, then re-posts itself after 1000 ms on the seek bar
     * while the service reports playing. It stops by itself once playback stops, and onStop
     * nulling seekBar also ends it at the next run.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    // A position of -1 means the service has none, and the time text then shows
                    // 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }
                    // If still playing, update again in a second
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one track. For title "Song", album "A" and year "1999" it yields
     * "Song (A, 1999)", with a space and the URI appended when the track has a shareable URI,
     * wrapped in the listening_to string. A track without a title falls back to the bare URI. An
     * empty result is returned unwrapped.
     */
    private String buildListeningText(AudioItem track) {
        String text = "";

        if (track != null) {
            // Emit track name (do we want an artist name here, too?)
            String trackName = track.title;
            // The parenthesis joins whichever of album, artist and year are non-empty, in that
            // order, with ", " between them. For example, artist "B" alone gives "Song (B)".
            if (trackName != null && trackName.length() > 0) {
                text += trackName;
                // If we have more info, add it in parenthesis
                String album = track.album;
                String artist = track.artist;
                String year = track.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                if (track.hasShareableUri()) {
                    // The text always holds the title at this point, so the space is always added
                    // before the URI.
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += track.uri;
                }
            } else {
                // Use the URI if there is one, otherwise nothing
                String url = track.uri;
                if (url == null || url.length() <= 0) {
                    // Produce nothing
                    text = "";
                } else {
                    text = track.uri;
                }
            }
        }
        // An empty text stays empty, so the caller can fall back to the app name.
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    /**
     * Second step of setting a sound: it needs WRITE_EXTERNAL_STORAGE. It records the action and
     * index first because the result arrives later in onRequestPermissionsResult, which reads
     * pendingTrackIndex.
     */
    private void requestSoundPermission(int permissionAction, int trackIndex) {
        pendingPermissionAction = permissionAction;
        pendingTrackIndex = trackIndex;
        // With the permission missing, the rationale dialog appears only when the system says one
        // should be shown, and otherwise the request goes straight out.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain the permission to the user
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request permission after user has reviewed the prompt
                                ActivityCompat.requestPermissions(Audio269847.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionAction);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining or dismissing discards the pending choice, so a later
                                // grant from elsewhere has nothing to act on.
                                pendingPermissionAction = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override public final void onCancel(DialogInterface dialog) {
                        pendingPermissionAction = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // Request permission immediately
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionAction);
            }
        } else {
            // Already have permission, set the sound directly
            switch (permissionAction) {
                // Maps action 1, 2 and 3 to the RingtoneManager type; any other code sets nothing
                // but still clears the pending fields.
                case 1:
                    setSoundFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSoundFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSoundFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Action is handled
            pendingPermissionAction = -1;
            pendingTrackIndex = -1;
        }
    }
    /**
     * Asks the playlist manager service to read this screen's saved playlist file. A max age of 0
     * is sent when onCreate must not rely on an age limit, and DAY_IN_MILLIS otherwise. The result
     * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Start the load process, don't wait for the result
        Intent intent = new Intent("com.mivorio.dev706481.app753012.Audio269847.PlaylistManager.action.LOAD", null, this, Audio269847_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev706481.app753012.PlaylistManager.extra.FILENAME", "Audio269847_playlist.json");
        intent.putExtra("com.mivorio.dev706481.app753012.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Called by the lookup listeners and fallback tasks with the fetched result. It clears the
     * task fields at once, then posts the dialog switch to the handler so the dialog work runs on
     * the handler's thread.
     */
    void showTrackInfo(final AudioItem item, final AudioResult result) {
        // And clean up
        trackInfoTask = null;
        pendingTrackItem = null;
        // Display it
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Dialog 3 is the progress dialog and dialog 2 is the info dialog. Removing 3
                    // first means the next lookup builds a fresh progress dialog.
                    removeDialog(3);
                    // Result could be null if a cancelation occurred
                    String title;
                    String stream;
                    // A null result or the shared empty result, compared by reference, shows only
                    // the item title and no stream section.
                    if (result == null || result == AudioResult.empty()) {
                        title = item.title;
                        stream = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            // With a song title the heading becomes two lines apart; for example,
                            // item "Radio" and song "X" give "Radio", a blank line, then "X".
                            title = item.title + lineSeparator + lineSeparator + result.getSongTitle();
                        } else {
                            title = item.title;
                        }
                        // A non-zero online flag selects the online wording. Each statistic then
                        // goes on its own line, with the bitrate last and no trailing separator.
                        stream = (result.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator;
                        stream += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator;
                        stream += getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator;
                        stream += getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator;
                        stream += getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    trackInfoTitle = title;
                    trackInfoShoutcast = stream;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // The description comes from the playlist item itself, not from the lookup
                    // result.
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The first showDialog(2) builds the dialog in onCreateDialog, and each call
                    // then refills it in onPrepareDialog from the fields set above.
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to the displayed playlist and the service's playlist, updates the
     * indicator, stores the mode under PLAYLIST_MODE and shows the message if one is given.
     */
    private void setPlaylistMode(Playlist.ShuffleMode playbackMode, String message) {
        // Change the mode in the playlist
        if (playlist != null) {
            playlist.shuffleMode = playbackMode;
            if (playbackMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // Get the service playlist and set the mode, too
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playbackMode;
            if (playbackMode == Playlist.ShuffleMode.SHUFFLE) {
                // No need to shuffle if it already has the same order as ours
                if (playlist == null || servicePlaylist.hasSameOrder(playlist) == false) {
                    servicePlaylist.shuffle();
                }
            }
        }
        // Change the UI indicator
        updateShuffleIndicator(playbackMode);
        // Save this as the new preference
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev706481.app753012.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playbackMode.name());
                editor.commit();
            }
        }
        // Echo a toast message
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies a repeat mode to the service and the displayed playlist, updates the indicator,
     * stores the mode under REPEAT_MODE and shows the message if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Set the playback mode in the service, too
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        // Set the playback mode in the current playlist
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // Change the UI indicator
        updateRepeatIndicator(repeatMode);
        // Save this as the new preference
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev706481.app753012.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        // Echo a toast message
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Tints the shuffle button inactive for SEQUENTIAL and active for SHUFFLE. The SHUFFLE case
     * keeps whatever drawable is already set and changes only the tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode playbackMode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (playbackMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Picks the icon and tint for the repeat button: OFF shows the plain repeat icon inactive,
     * ONE_TRACK the repeat-one icon active, and ALL_TRACKS the plain icon active.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Builds an OK/Cancel dialog. The single click listener tells the buttons apart by its which
     * argument, and the cancel listener covers back or outside taps that press neither button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancel) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                // The same listener handles both buttons
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancel)
                .create()
                .show();
    }

    /**
     * Shows either play or pause, never both. Playing is forced to false when the service is not
     * playing the displayed playlist, so the play button stays visible for a list the player is
     * not using.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URI that differs from lastBadHtml, and false for a null URI. While
     * lastBadHtml is null, every non-null URI counts as new.
     */
    private boolean isNewBadHtml(final String uri) {
        return uri != null && uri.equals(lastBadHtml) == false;
    }

    /**
     * Empty or null messages are dropped. Otherwise the one Toast is created on first use and has
     * its text replaced on each later call.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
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
     * Tints the playback controls. An argument of -1 derives the active color from the toolbar
     * theme's text color; if that theme attribute is 0, the active color keeps its previous value.
     * The inactive color is derived from the active one.
     */
    private void applyThemeColor(int newThemeColor) {
        if (newThemeColor == -1) {
            // We need to establish a new color based on the theme
            int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                Context themeContext = ThemeUtils.getThemedContext(this, toolbarThemeId);
                activeColor = ThemeUtils.getTextColor(themeContext);
            }
        } else {
            activeColor = newThemeColor;
        }

        // Set up inactive color for indicators and icons
        inactiveColor = activeColor;
        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            Context themeContext = ThemeUtils.getThemedContext(this, toolbarThemeId);
            inactiveColor = ThemeUtils.getInactiveColor(themeContext, activeColor);
        }

        // Apply the new color to the controls
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Indicators are inactive from the start
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            // Use the inactive color instead of the active color
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            // Use the inactive color instead of the active color
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Sets one playlist item as ringtone, notification or alarm sound. The checks run in order:
     * external storage mounted, a playlist present, a valid index, not a live stream, and, for
     * ringtones only, a phone present. Each failure shows a long toast naming the reason; success
     * starts SetRingtoneService with the item, the playlist folder and the type.
     */
    private void setSoundFromItem(final int itemPosition, final int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemPosition)) {
                    item = playlist.getItem(itemPosition);
                }
                if (item != null) {
                    // Can't set live stream for ringtone, notification sound, or alarm sound
                    if (item.trackType.isLiveStream()) {
                        // getSoundTypeName throws for types other than the three RingtoneManager
                        // constants, which are the only ones callers pass.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // A device without a phone can still set notification and alarm sounds;
                        // only the ringtone type is refused there.
                        if (isPhoneAvailable() || type != RingtoneManager.TYPE_RINGTONE) {
                            // Get the ringtone set going
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev706481.app753012.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev706481.app753012.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev706481.app753012.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            // Tell them nicely that they can't set a ringtone due to lack of support for their situation
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    // Tell them nicely that we couldn't find the item
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // Tell them nicely that we can't get the external storage at the moment
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Caches the total-time view on first use, like setCurrentTime and setTrackTitle do for their
     * views.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            // Set the value
            totalTimeView.setText(text);
        }
    }

    /**
     * Makes a position current and starts it. The playlist index moves even when no service is
     * connected, but playback needs both an adapter item at that position and a bound service.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (playlistAdapter != null) ? (AudioItem) playlistAdapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                // Attach the current playlist to the service
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                audioService.setAutoResume(false);
                // Start the player
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev706481.app753012.extra.TRACK_INDEX", position);
                startService(intent);
                // Force a title update soon
                trackTitleView = null;
                if (serviceBound == false) {
                    // Bind the service, updatePlayerControls() will be called when the service connects
                    bindRequested = true;
                    // Binding with the same play Intent marks the bind as requested, so onStart
                    // does not bind again before the connection arrives.
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    // Player is already bound, but we need to update controls
                    updatePlayerControls();
                }
            }
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            // Set the value
            currentTimeView.setText(text);
        }
    }

    /**
     * Request code 50 comes back from the system write-settings screen opened by
     * requestWriteSettingsPermission. On a grant with a pending choice, the flow moves to the
     * storage permission step; otherwise the choice is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Permission was granted, proceed with the operation
                if (pendingPermissionAction != -1 && pendingTrackIndex != -1) {
                    requestSoundPermission(pendingPermissionAction, pendingTrackIndex);
                }
            } else {
                // Operation aborted
                pendingPermissionAction = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    /**
     * Handles the control bar buttons. Play, pause and stop do nothing without a connected
     * service. Previous and next go to the service only when it plays this playlist; otherwise
     * they move the list's own index.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Attach the current playlist to the service before starting to play
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Make sure to use the stored track index when launching
                    intent.putExtra("com.mivorio.dev706481.app753012.extra.TRACK_INDEX", ((playlist != null) ? playlist.getCurrentIndex() : 0));
                    // Player type 0 is sent as this screen's start value, matching the bind Intent
                    // built in onStart.
                    intent.putExtra("com.mivorio.dev706481.app753012.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // isPlayingCurrentPlaylist also guarantees audioService is non-null, which the
                // Intent below relies on.
                if (isPlayingCurrentPlaylist()) {
                    // Player is in sync with the displayed playlist, pass-through prev message
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // Player is either not playing or displays another playlist
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            // The whole list is redrawn because the old and new current rows both
                            // change their look.
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    // Player is in sync with the displayed playlist, pass-through next message
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // Player is either not playing or displays another playlist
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
                // Any mode other than SEQUENTIAL counts as on, so a click always switches between
                // the two modes.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Clicks cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
                // toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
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
                        // no change
                }
            }
        }
    }

    /**
     * Negative positions, such as a row no longer bound to the adapter, are ignored.
     */
    @Override public final void onTrackSelected(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds a row's menu. The group id encodes the action (6 info, 1 ringtone, 2 notification, 3
     * alarm, 4 share) and the item id carries the row position, which onContextItemSelected reads
     * back. Invalid positions produce an empty menu.
     */
    @Override public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                // The info entry is offered only when the row has an item; a missing item gets the
                // generic header instead.
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Only offer ringtones on devices with a phone
            if (ringtoneMenuEnabled && isPhoneAvailable()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches a row action by group id and uses the item id as the playlist position. An id of
     * -1 or an unknown group goes to the superclass. The groups handled here are the ones offered
     * by this screen's menu and by the cache actions of the list rows.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        int position = item.getItemId();

        if (position != -1) {
            switch (item.getGroupId()) {
                // The ringtone, notification and alarm groups first need permission to write
                // system settings, then storage permission. Both steps keep the same action code
                // and position.
                case 1:
                    // Set as ringtone
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    // Set as notification sound
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    // Set as alarm sound
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                // Shares the row's text from buildListeningText, falling back to the app name. A
                // missing item or playlist shows a toast and starts nothing.
                case 4:
                    // Share
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String text = buildListeningText(audioItem);
                                if (text.length() == 0) {
                                    String appName = AppInfo.getAppName(this, appNameResId);
                                    text = getString(R.string.listening_to, appName);
                                }
                                // Build the intent
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Shows the progress dialog; onPrepareDialog picks up pendingTrackItem and starts
                // the matching lookup.
                case 6:
                    // Track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.trackType.isLiveStream();
                            // Save note of the current item
                            pendingTrackItem = audioItem;
                            // Show dialog
                            showDialog(3);
                        }
                    }
                    break;
                // Groups 11 and 12 download a cacheable, non-live track. They call the bound cache
                // directly when it is connected, and otherwise start the cache service with the
                // URI and the autoplay flag.
                case 11:
                    // Download and play
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        // Can't cache live streams
                        if (track != null && track.isDownloadable() && track.trackType.isLiveStream() == false) {
                            if (cacheService != null) {
                                // With the third argument true, the finished download is meant to
                                // play; AudioCacheServiceReceiver starts playback when a broadcast
                                // carries the autoplay extra.
                                cacheService.download(track.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev706481.app753012.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev706481.app753012.extra.FROM_URI", track.uri);
                                intent.putExtra("com.mivorio.dev706481.app753012.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            // Only the download-and-play group makes these calls; the
                            // download-only group does not.
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    // Download without playing
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        // Can't cache live streams
                        if (track != null && track.isDownloadable() && track.trackType.isLiveStream() == false) {
                            if (cacheService != null) {
                                cacheService.download(track.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev706481.app753012.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev706481.app753012.extra.FROM_URI", track.uri);
                                intent.putExtra("com.mivorio.dev706481.app753012.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache; without a connection the request is dropped.
                case 13:
                    // Cancel the download
                    if (playlist != null && cacheService != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            cacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                // Both play groups start the row through playTrack.
                case 14:
                case 15:
                    // Play
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only on the row the service is playing from this same
                // playlist; other rows are ignored.
                case 16:
                    // Pause
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.errorCount = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    // Stop
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.errorCount = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Resets a row's saved position. The current playing row also seeks the player to
                // 0, and any row gets 0 stored in the cache under its item key when the cache is
                // bound. The list redraws only if something changed.
                case 18:
                    // Reset the play position
                    if (audioService != null && playlist != null) {
                        boolean notify = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            // Set position to zero in the currently playing audio
                            audioService.errorCount = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.putInt(playlist.getItemKey(position), 0);
                            }
                            notify = true;
                        } else if (cacheService != null) {
                            // Just set position to zero in the cache
                            cacheService.putInt(playlist.getItemKey(position), 0);
                            notify = true;
                        }
                        if (notify) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the row's audio from the cache, through the bound service or, without a
                // connection, through a DELETE Intent to the cache service.
                case 19:
                    // Delete from the cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteAudio(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev706481.app753012.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                // We only need the source URI to identify the item in the cache
                                intent.putExtra("com.mivorio.dev706481.app753012.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // This return skips result, so the superclass's answer goes back directly for
                // unknown groups.
                default:
                    // Not one of our items, so return the default
                    return super.onContextItemSelected(item);
            }
        } else {
            // Not one of our items, so return the default
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio269847_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Defers to the static checker, asking whether the "material" parent screen can be reached.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Sets up the screen in order: control bar inflation and click wiring, the list, restored
     * state, then the playlist path. The playlist is built directly when no track can expand,
     * loaded through the manager when it can, or awaited when the manager is already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set the toolbar title
        setToolbarTitle(R.string.Audio269847_activity_title);
        // Inflate the controls if they haven't been inflated yet
        final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            // Inflate them
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated layout keeps the id from its own layout file instead of
            // taking the stub's id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                // Hide the dummy view otherwise it will take up a small strip of space in the view
                stub.setVisibility(View.GONE);
            }
        }
        // Assign listeners after inflating
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        // Set up the recyclerView with its layout manager
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Resolved only once per instance; -1 marks it unresolved.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }
        // Read the state back if we have it
        boolean refreshAfterReload = false;
        if (savedInstanceState != null) {
            // These keys must match the ones written in onSaveInstanceState, or the restored
            // fields fall back to null, false or 0.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // An info dialog that was loading or showing makes the load below ask for a max age of
            // 0.
            refreshAfterReload = pendingTrackItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The title is restored from the saved text at once, before any service connection
                // can supply it.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            refreshAfterReload = false;
        }

        refreshPending = false;

        // Is the playlist manager already active?
        if (Audio269847_PlaylistManager.isLoadingOrExpanding(this) == false) {
            // If we have potentially expandable tracks, set the flag
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio269847_track_types, R.array.Audio269847_track_files);
            if (playlistExpandable) {
                // Load the saved playlist and refresh the manager if needed
                needRefreshAction = true;
                long maxAge = 0L;
                // Only set non-zero max age if we're not reloading and didn't have info displayed
                if (showingTrackInfo == false && refreshAfterReload == false) {
                    // Expiry is one day in milliseconds
                    maxAge = DateUtils.DAY_IN_MILLIS;
                }
                loadPlaylist(maxAge);
            } else {
                // Create the playlist for attachment
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // This id is also used by expandPlaylist, so playlists from either path compare as
                // the same list.
                builder.id = "Audio269847/playlist_753012_706481_269847";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio269847_track_files, R.array.Audio269847_track_titles, R.array.Audio269847_track_descriptions, R.array.Audio269847_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                // The modes come from the stored preferences, so a new playlist starts with the
                // user's last choice.
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.activityClassName = this.getClass().getName();
                playlist = trackBuilder.build();
                // Send it to the list
                refreshPlaylistView();
            }
        } else {
            // The manager is busy, so the playlist arrives later through playlistReceiver. Only a
            // fresh launch recomputes whether tracks can expand.
            if (savedInstanceState == null) {
                // We just launched, check for expandable tracks
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio269847_track_types, R.array.Audio269847_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Show the refresh indicator while the manager is expanding
            if (Audio269847_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Set the stream to music from media controls
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Set up the content ads
        AdHelper.setupContentAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Reads the display rotation once, at the end of setup.
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 asks for the theme-derived colors until onToolbarSwatchReady supplies its own.
        applyThemeColor(-1);
    }

    /**
     * Builds the managed dialogs: 2 is the track-info view, created once and refilled by
     * onPrepareDialog each time it is shown, and 3 is the indeterminate progress dialog shown
     * while a lookup runs.
     */
    @Override protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView because onPrepareDialog and
                // onSaveInstanceState read its child views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog =
                        new AlertDialog.Builder(this)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override public final void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override public final void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                })
                                .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running lookup. With no task running,
                // the dialog is only dismissed and not removed.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public final void onCancel(DialogInterface dialog) {
                        // Cancel the task
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            // Clear the note about current item
                            pendingTrackItem = null;
                            // Remove the dialog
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
    /**
     * Inflates the list menu. The share item stays when enabled and the refresh item only while
     * needRefreshAction holds. Once the refresh item exists, a refresh requested earlier through
     * startProgressWhenReady is applied.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuItemEnabled) {
            // Set up the share menu item
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Remove the share item
            menu.removeItem(R.id.share);
        }
        // Keep track of the menu icon
        if (needRefreshAction) {
            // The stored item lets show and hide disable and re-enable it while the manager works.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            // Take away the refresh action if we don't need it
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Show and return
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    /**
     * Cancels any lookup still running and stops the blink timer, then drops the service
     * reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancel any running track info task
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        // Stop blinking the current time, which would otherwise keep this activity
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        // Drop the service reference
        audioService = null;
    }

    /**
     * Handles the options menu. The shuffle items do not mark the event handled, so it also goes
     * to the superclass; repeat items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The share text comes from the service's now-playing text when a track is prepared,
            // with the shareable URI appended. Without a prepared track it comes from the
            // playlist's current item. If both give nothing, it falls back to the app name.
            case R.id.share:
                String message = "";
                // Get current track info if playing, otherwise, top track info
                if (audioService != null && audioService.isPrepared()) {
                    String trackName = audioService.getNowPlayingText();
                    // The service's no_track placeholder is not shared as a title.
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackName);
                    }
                    // If the track has a shareable URI, append it
                    AudioItem activeTrack = audioService.getCurrentItem();
                    if (activeTrack != null && activeTrack.hasShareableUri()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += activeTrack.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = buildListeningText(playlist.getCurrentItem());
                }
                // Fall back to the app name if we have no message yet
                if (message.length() == 0) {
                    String appName = AppInfo.getAppName(this, appNameResId);
                    message = getString(R.string.listening_to, appName);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            // The list position is saved before the manager rebuilds the playlist, so
            // refreshPlaylistView can scroll back to it.
            case R.id.refresh:
                // Queue up a playlist refresh
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }
        if (handled == false) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
    /**
     * Saves the list position and player state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Save the current list state
        savePlaylistState();
        retainingInstance = false;
    }
    /**
     * Fills managed dialogs before each show. For 2 each section appears only when its text is
     * non-empty, and an empty section hides its heading, divider and text. For 3 it starts the
     * lookup suited to the pending track.
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView textView = null;
                    // Title
                    textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    // Artist
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
                    // Album
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
                    // Year
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
                    // Shoutcast
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
                    // Description
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // Restore the scroll position once the view has been laid out
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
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
            // The field is read once so that the rest of this step works on one track, even if the
            // field is cleared meanwhile.
            final AudioItem thisTrackItem = pendingTrackItem;
            if (thisTrackItem != null) {
                // Live streams need to be mindful of the lastBadHtml tracker
                if (thisTrackItem.trackType.isLiveStream()) {
                    // If the URL is the same as the last one that didn't load, skip the lookup
                    if (isNewBadHtml(thisTrackItem.uri) == false) {
                        showTrackInfo(thisTrackItem, AudioResult.empty());
                    } else {
                        pendingTrackItem = thisTrackItem;
                        // This was a whole new URL, create a loader task listener
                        final StreamStatusTask.LoaderListener listener = new Audio269847_TrackInfoLoaderListener(this, thisTrackItem);
                        // Live streams get a StreamStatusTask on their URI; its listener later
                        // calls showTrackInfo.
                        StreamStatusTask statusTask = new StreamStatusTask(listener);
                        trackInfoTask = statusTask;
                        statusTask.execute(new String[] { thisTrackItem.uri });
                    }
                } else {
                    // Flag this item pending and create a listener/task
                    pendingTrackItem = thisTrackItem;
                    // Try to load metadata for this track
                    final MetadataResultListener listener = new Audio269847_TrackInfoMetadataListener(this, thisTrackItem);
                    // Read it from a static asset or from the remote URI
                    if (thisTrackItem.isAsset()) {
                        // Create the task object
                        MetadataLoadTask localTask = new MetadataLoadTask(listener);
                        trackInfoTask = localTask;
                        try {
                            // Prefix the playlist folder if there is one
                            String assetPath = thisTrackItem.uri;
                            // Assets of a playlist with a folder are addressed as "folder/uri",
                            // e.g. folder "music" and uri "a.mp3" give "music/a.mp3". A playlist
                            // still loading after recreation gives no folder.
                            final String folderName = playlist != null ? playlist.folder : null;
                            if (folderName != null && folderName.equals("") == false) {
                                assetPath = folderName + "/" + assetPath;
                            }
                            // openFd throws IOException for a missing asset or one that cannot be
                            // opened as a descriptor; the catch below then shows the fallback
                            // instead of a lookup.
                            AssetFileDescriptor afd = getAssets().openFd(assetPath);
                            // It's an asset, open it
                            localTask.execute(new AssetFileDescriptor[] { afd });
                        } catch (IOException e) {
                            e.printStackTrace();
                            // Clear this flag, we can't make progress on this item
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            // Show the empty result from a posted runnable
                            if (handler != null) {
                                handler.post(new Audio269847_TrackInfoFallbackTask(this, thisTrackItem));
                            }
                        }
                    } else {
                        // Create the task object and use the remote item URI
                        DownloadInfoTask remoteTask = new DownloadInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[] { thisTrackItem.uri });
                    }
                }
            } else {
                // Somehow pendingTrackItem was lost in transit, closing the dialog
                if (handler != null) {
                    // With no pending track the lookup cannot start, so a posted task closes out
                    // the progress dialog.
                    handler.post(new Audio269847_TrackInfoErrorTask(this));
                }
            }
        }
    }
    /**
     * Checks the shuffle and repeat sub-items that match the stored modes each time the menu
     * opens. A missing menu or sub-item is skipped.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set the shuffle mode menu to the current playlist state
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode playbackMode = getShuffleMode();
                MenuItem subItem;
                if (playbackMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    subItem = subMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    subItem = subMenu.findItem(R.id.shuffle_mode_on);
                }
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        // Set the repeat mode menu to the current playlist state
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                // OFF is the default, so a repeat mode outside the three cases checks the off
                // item.
                int subItemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        subItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        subItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subItemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem subItem = subMenu.findItem(subItemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        // Return just like the super would
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the action code recorded by requestSoundPermission. A grant sets the
     * matching sound for pendingTrackIndex, a denial or empty result sets nothing, and the pending
     * fields are cleared in every case, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted
                    setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted
                    setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted
                    setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Reset the pending members
        pendingPermissionAction = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return to the screen, an expandable playlist is checked against the manager. An EXPANDED
     * status triggers a new expansion, SAVED triggers a load with a one-day max age, and any other
     * status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // If the playlist is potentially expandable...
        if (playlistExpandable) {
            AdHelper.onRestart();
            // Check the manager's state
            PlaylistStatus playlistStatus = Audio269847_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (playlistStatus == PlaylistStatus.SAVED) {
                    // Load the saved playlist and refresh the manager if needed
                    loadPlaylist(DateUtils.DAY_IN_MILLIS);
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Recreation goes through here, so retainingInstance reads true until the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The activity is being recreated
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes what onCreate reads back: the pending lookup item, the info dialog's content and
     * scroll offset, and the refresh-menu and status flags.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keep the item whose info is being loaded
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        // Remember the last bad HTML page we loaded
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Track info has some special things we need to store
        if (showingTrackInfo && trackInfoView != null) {
            // Scroll position is always worth hanging on to
            View childView = trackInfoView.findViewById(R.id.scrollview);
            if (childView != null) {
                trackInfoScrollY = childView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // Store metadata so it can be restored
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // Need to know if we're showing the refresh action
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // Persisting the status is also a good idea
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds the player once per binding, and binds the cache on every
     * start. It registers the four receivers and then redraws the controls; the connection
     * callbacks redraw again once the services arrive.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Bind to the player, if needed
        if (serviceBound == false && bindRequested == false) {
            // Bind the service, updatePlayerControls() will be called when the service connects
            bindRequested = true;
            Intent serviceIntent = new Intent("com.mivorio.dev706481.app753012.audio.action.START", null,
                    this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev706481.app753012.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Bind to the cache, which opens this screen's cache file
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // We're now in the foreground, register broadcast listeners
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev706481.app753012.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev706481.app753012.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev706481.app753012.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev706481.app753012.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev706481.app753012.broadcast.ERROR");
            // Each filter adds CATEGORY_DEFAULT, so the broadcasts are expected to carry that
            // category.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        // Register the cache receiver
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev706481.app753012.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev706481.app753012.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, filter);
        }
        // Register ringtone receiver
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev706481.app753012.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev706481.app753012.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        // Register playlist receiver
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev706481.app753012.Audio269847.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev706481.app753012.Audio269847.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev706481.app753012.Audio269847.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev706481.app753012.Audio269847.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev706481.app753012.Audio269847.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        // Update the UI
        updatePlayerControls();
    }

    /**
     * Saves an expandable playlist through the manager unless it is already saving or expanding,
     * cancels the cache pass, unbinds both services and unregisters every receiver. View
     * references that updatePlayerControls reloads are cleared so the next start looks them up
     * again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Save any new or changed items in the playlist
        if (playlistExpandable) {
            // Only save when the manager isn't busy
            if (Audio269847_PlaylistManager.isSavingOrExpanding(this) == false) {
                // Persist the current manager playlist
                savePlaylistForManager();
            }
        }
        // Stop cacheStateTask if not yet finished
        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }
        // Unbind from the player, also while the binding is still pending
        if (serviceBound || bindRequested) {
            // Unbinding also while the bind is only requested keeps the connection from arriving
            // after the screen has stopped.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;
        // Stop receiving broadcasts
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        // Unregister ringtone receiver
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        // Unregister playlist receiver
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Reset the UI members that are looked up dynamically
        trackTitleView = null;
        seekBar = null;
        // Hide the refresh indicator
        hideRefreshAction();
    }

    /**
     * Receives the toolbar colors once they are known. A toolbar color other than -1 becomes the
     * control bar background, and the theme color is always passed to applyThemeColor, where -1
     * again means theme-derived.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int themeColor) {
        // The toolbarColor in this case is the default color of the toolbar, from the theme
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            // Set the inflated controls layout background color to the toolbarColor
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColor(themeColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * First step of setting a sound on systems that gate writing settings. After confirmation it
     * opens the system write-settings screen for this package with request code 50, and
     * onActivityResult continues from there.
     */
    private void requestWriteSettingsPermission(final int permissionAction, int trackIndex) {
        pendingPermissionAction = permissionAction;
        pendingTrackIndex = trackIndex;

        // Tell the user what's up and go grab it if they say OK
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev706481.app753012"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionAction = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override public final void onCancel(DialogInterface dialog) {
                pendingPermissionAction = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Shows the current playlist. The first call creates the adapter with this activity as both
     * row listeners, and later calls swap the playlist in. The scroll position saved under
     * "listIndex" is then restored.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                // First time through: assign the adapter
                PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio269847);
                // The cache may still be null here; the cache connection sets it on the adapter
                // when it arrives.
                playlistAdapter.setCache(cacheService);
                recyclerView.setAdapter(playlistAdapter);
            } else {
                // Not the first time through, trigger any changes
                PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }
            // Restore scroll position
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int savedIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(savedIndex);
                }
            }
            // Play the first track if a refresh is pending
            if (refreshPending && playlist != null && audioService != null) {
                boolean matchesService = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||: play if the service is stopped, or if it is paused on
                // a different playlist. For example, a paused service on this same playlist keeps
                // its place.
                boolean playIt = audioService.isStopped() || audioService.isPaused() && matchesService == false;
                if (playIt) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the service's current track. If
     * the service's playlist differs from the displayed one and does not match the new one, it
     * returns and leaves the service alone. Otherwise the index of the playing item is carried
     * over, looked up by item and then by URI when needed, and the player state is copied.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.sameAs(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Keep the current track selected in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only when it points at the item the
                    // service reports as current; otherwise the item is searched for in the new
                    // list.
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOf(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found in the new list (-1) leaves the new playlist's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            // Reached when the service had no playlist or the new list matched it, and in both
            // cases the service takes the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Reads the repeat mode stored under REPEAT_MODE, with OFF as the default name. Enum.valueOf
     * never returns null and throws on an unknown name, so the fallbacks below run only when
     * getSharedPreferences yields null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // First look in the preferences
        Playlist.RepeatMode playbackMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev706481.app753012.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            playbackMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        // If that fails, try the playlist
        if (playbackMode == null) {
            if (playlist != null) {
                playbackMode = playlist.repeatMode;
            } else if (audioService != null) {
                playbackMode = audioService.getRepeatMode();
            } else {
                playbackMode = Playlist.RepeatMode.OFF;
            }
        }
        return playbackMode;
    }

    /**
     * Same lookup as getRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as the default name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // First look in the preferences
        Playlist.ShuffleMode playbackMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev706481.app753012.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            playbackMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        // If that fails, try the playlist
        if (playbackMode == null) {
            if (playlist != null) {
                playbackMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playbackMode = audioService.getShuffleMode();
            } else {
                playbackMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playbackMode;
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to the string used in toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
        }
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, together with the
     * player state and current index when a playlist exists. They go in the activity's own
     * preferences, not the named file used for the modes.
     */
    private void savePlaylistState() {
        // Save current list state
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                // Set to top if the easy method didn't provide an answer
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
     * Records the text in statusText before touching the view, so the text survives even when the
     * view is not found.
     */
    private void setTrackTitle(String titleMsg) {
        // Set this in case we need it during a rotate
        statusText = titleMsg;
        // Populate the currently playing display
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            // Set the value
            trackTitleView.setText(titleMsg);
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the array resources. The builder sends only
     * the id, source and modes, through the manager's static slot. The manager saves the file
     * after expanding and answers with PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        // Start the manager to expand the current file list
        Intent intent = new Intent("com.mivorio.dev706481.app753012.Audio269847.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio269847_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio269847/playlist_753012_706481_269847";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = this.getClass().getName();
        Audio269847_PlaylistManager.setPlaylist(builder.build());
        // Use defined list resources to populate playlist with current metadata
        intent.putExtra("com.mivorio.dev706481.app753012.PlaylistManager.extra.FILES_RES_ID", R.array.Audio269847_track_files);
        intent.putExtra("com.mivorio.dev706481.app753012.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio269847_track_titles);
        intent.putExtra("com.mivorio.dev706481.app753012.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio269847_track_descriptions);
        intent.putExtra("com.mivorio.dev706481.app753012.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio269847_track_types);
        intent.putExtra("com.mivorio.dev706481.app753012.PlaylistManager.extra.FILENAME", "Audio269847_playlist.json");
        intent.putExtra("com.mivorio.dev706481.app753012.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Show the refresh indicator while expanding
        showRefreshAction();
    }

    /**
     * Re-enables the refresh item and cancels any deferred request to disable it.
     */
    private void hideRefreshAction() {
        // Hide the refreshing item
        if (refreshMenuItem != null) {
            refreshMenuItem.setEnabled(true);
        }
        startProgressWhenReady = false;
    }

    /**
     * Disables the refresh item while the manager works. Without the item yet, it leaves a request
     * for onCreateOptionsMenu to apply.
     */
    private void showRefreshAction() {
        // Turn on refreshing item if it's ready for us
        if (refreshMenuItem != null) {
            refreshMenuItem.setEnabled(false);
            // Flag this off, we've done our job
            startProgressWhenReady = false;
        } else {
            // Force the refresh to animate when ready
            startProgressWhenReady = true;
        }
    }

    /**
     * Redraws the seek bar, times, title and play/pause buttons from the service. The bar is
     * enabled only while the service plays the displayed playlist and disabled otherwise; the
     * times update only once a track is prepared.
     */
    private void updatePlayerControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Only show the "data" if the player is in sync with the current playlist
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                // Only update times if a track is loaded
                if (audioService.isPrepared()) {
                    int totalDuration = audioService.getDuration();
                    // The bar's range is the track length in milliseconds, so progress and seekTo
                    // values are milliseconds too.
                    seekBar.setMax(totalDuration);
                    // Set the title if unset
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // Get the seek position and update the UI
                    int milliseconds = audioService.getPosition();
                    if (milliseconds != -1) {
                        seekBar.setProgress(milliseconds);
                        setCurrentTime(TimeFormatter.format(milliseconds));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    // Update total time if known
                    int total = audioService.getDuration();
                    if (total != -1) {
                        setTotalTime(TimeFormatter.format(total));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Are we playing?
                    if (audioService.isPlaying()) {
                        // Starts the once-per-second updater loop; it ends by itself when playback
                        // stops.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Reset controls
                    seekBar.setProgress(0);
                }
                // Watch the seek bar for user interaction
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            // Tell the service to set the position
                            if (audioService != null) {
                                // Only set if we're displaying the current playlist
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Turn play/pause button hierarchy according to state
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Player unavailable or not in sync with current playlist, turn off controls until ready
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Hands the displayed playlist to the manager through its static slot, then starts SAVE to
     * write it to this screen's playlist file.
     */
    private void savePlaylistForManager() {
        // Start the manager to save the file list
        Intent intent = new Intent("com.mivorio.dev706481.app753012.Audio269847.PlaylistManager.action.SAVE", null, this, Audio269847_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev706481.app753012.PlaylistManager.extra.FILENAME", "Audio269847_playlist.json");
        // Attach the current playlist to the manager
        Audio269847_PlaylistManager.setPlaylist(playlist);
        // Save the playlist
        startService(intent);
    }

    /**
     * True only when a service is connected, a playlist is shown and the service's playlist
     * matches it. Most UI updates and control routing depend on this check.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists from API 23 on; older systems grant writing settings without
     * a runtime check.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Runtime check for permission has to be done on Marshmallow or newer
            result = Settings.System.canWrite(this);
        } else {
            // Assume it's true on older version
            result = true;
        }
        return result;
    }

    private boolean isPhoneAvailable() {
        // Ringtones are only offered if the phone is available on this device
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone being present; only an explicit
        // PHONE_TYPE_NONE hides ringtones.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Background pass over the playlist that brings the cache entries in line with the files and
     * the player. The caller must set activity before execute. doInBackground reads the activity's
     * fields from a worker thread and returns whether anything changed, and onPostExecute redraws
     * the list on the main thread when it did.
     */
    final class CacheStateTask extends AsyncTask {
        Audio269847 activity;
        CacheStateTask() {
        }
        @Override protected final void onCancelled() {
        }
        @Override protected final Object doInBackground(Object[] params) {
            boolean cacheChanged = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // autoDelete is read from CacheSettings.isCacheEnabled and controls whether a
                // cached file's existence is checked at all.
                final boolean autoDelete = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                // Is the audio service running?
                if (activity.audioService != null) {
                    // Get whether the service is playing the current playlist
                    boolean currentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // Obtain the current item if we're matching the playlist
                    AudioItem current = (currentPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    // Go through the playlist items, cleaning up old files or stopping current file if it changes
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String cacheKey = item.uri;
                            boolean currentItem = item.matches(current);
                            if (activity.cacheService.hasItem(cacheKey)) {
                                // It's in the cache, check item status and file existence
                                CacheItem cacheItem = activity.cacheService.getItem(cacheKey);
                                // A cached entry keeps its mark only when autoDelete is on and its
                                // expanded path still exists. With autoDelete off, exists stays
                                // false and every cached entry is unmarked.
                                if (cacheItem.cached) {
                                    boolean exists = false;
                                    if (autoDelete) {
                                        if (activity.cacheService != null) {
                                            // Quick check of file existence
                                            if (cacheKey != null && cacheKey.length() > 0) {
                                                // The cache maps the URI key to the stored file
                                                // path, which is checked on disk.
                                                String expandedPath = activity.cacheService.getString(cacheKey);
                                                File cacheFile = new File(expandedPath);
                                                exists = cacheFile.exists();
                                            }
                                        }
                                    }
                                    // Unmark the item unless auto delete is on and its file still exists
                                    if (exists == false) {
                                        activity.cacheService.putBoolean(cacheKey, false);
                                        // Indicate we've made a change to the cache
                                        cacheChanged = true;
                                    }
                                }
                                // If set to download automatically, start download if queued
                                final CacheItem.CacheStatus status = cacheItem.status;
                                // Queued entries start downloading only when auto-download is on
                                // and the track is downloadable and not live, without autoplay.
                                if (autoDownload && status == CacheItem.CacheStatus.QUEUED) {
                                    // Can't download live streams
                                    if (item.isDownloadable() && item.trackType.isLiveStream() == false) {
                                        // Start the download but don't autoplay it
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
                                    // Stop the item in the cache if it is not the current item of the current playlist
                                    if (currentItem == false || currentPlaylist == false) {
                                        activity.cacheService.putItemType(cacheKey, CacheItem.CacheStatus.STOPPED);
                                        // Indicate we've made a change to the cache
                                        cacheChanged = true;
                                    }
                                }
                            }
                            // Make sure the cache is aware of the player's state
                            if (currentPlaylist && currentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.putItemType(cacheKey, CacheItem.CacheStatus.STREAMING);
                                        // Indicate we've made a change to the cache
                                        cacheChanged = true;
                                    } else {
                                        activity.cacheService.putItemType(cacheKey, CacheItem.CacheStatus.PLAYING);
                                        // Indicate we've made a change to the cache
                                        cacheChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    // Let the cache know that we paused the item
                                    activity.cacheService.putItemType(cacheKey, CacheItem.CacheStatus.PAUSED);
                                    // Indicate we've made a change to the cache
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Just go through the playlist cleaning up old files
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String cacheKey = item.uri;
                            if (activity.cacheService.hasItem(cacheKey)) {
                                CacheItem cacheItem = activity.cacheService.getItem(cacheKey);
                                if (cacheItem.cached) {
                                    boolean exists = false;
                                    if (autoDelete) {
                                        if (activity.cacheService != null) {
                                            if (cacheKey != null && cacheKey.length() > 0) {
                                                // Quick check of file existence
                                                String expandedPath = activity.cacheService.getString(cacheKey);
                                                File cacheFile = new File(expandedPath);
                                                exists = cacheFile.exists();
                                            }
                                        }
                                    }
                                    // Unmark the item unless auto delete is on and its file still exists
                                    if (exists == false) {
                                        activity.cacheService.putBoolean(cacheKey, false);
                                        // Indicate we've made a change to the cache
                                        cacheChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return cacheChanged;
        }
        /**
         * The result is the Boolean from doInBackground; a cancelled task or one with no changes
         * leaves the list alone.
         */
        @Override protected final void onPostExecute(Object result) {
            // If we've successfully completed the task and made a change, notify the view adapter
            Boolean cacheChanged = (Boolean)result;
            if (isCancelled() == false && cacheChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /** Plays a track of this playlist once a download asked to play it is in the cache. */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            // Broadcasts without the autoplay extra are ignored, and a URI not in the displayed
            // playlist (index -1) starts nothing.
            if (playlist != null && intent.getBooleanExtra("com.mivorio.dev706481.app753012.extra.AUTOPLAY", false)) {
                int position = playlist.indexOf(intent.getStringExtra("com.mivorio.dev706481.app753012.extra.FROM_URI"));
                if (position != -1) {
                    playTrack(position);
                }
            }
        }
    }

    /**
     * Reflects player broadcasts in the UI. Every action is ignored unless the service plays the
     * displayed playlist. State changes redraw the controls and the list, position changes move
     * the bar, and text and error broadcasts set the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // If the current playlist is the one the player is playing, we need to manage UI bits here
            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev706481.app753012.broadcast.STATE_CHANGED".equals(action)) {
                    final String playbackState = intent.getStringExtra("com.mivorio.dev706481.app753012.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev706481.app753012.extra.PLAYER_TYPE", 0);
                    // The STATE extra must hold a PlaybackState name; Enum.valueOf throws on null
                    // or unknown names.
                    switch (AudioService.PlaybackState.valueOf(playbackState)) {
                        case Playing:
                            // Playing redraws the full controls, which also restarts the progress
                            // updater.
                            updatePlayerControls();
                            // Flip the play/pause buttons
                            updatePlayPauseButtons(true);
                            // Stop blinking current time
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        // Preparing shows the new title and the pause button and resets the time
                        // to 0:00 before the track length is known.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            // Flip the play/pause buttons
                            updatePlayPauseButtons(true);
                            // Stop blinking current time
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            // Freshen the UI
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        // Paused keeps the position and starts the blink that marks the paused
                        // time.
                        case Paused:
                            // Flip the play/pause buttons
                            updatePlayPauseButtons(false);
                            // Restart blinking the current time display
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            // Set current track time
                            setCurrentTime("0:00");
                            // Flip the play/pause buttons
                            updatePlayPauseButtons(false);
                            // Stop blinking current time
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            // Once stopped, the title is cleared unless it already shows the
                            // no_track placeholder.
                            if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                                setTrackTitle("");
                            }
                            break;
                    }
                    // Update any views on our list
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev706481.app753012.broadcast.POSITION_CHANGED".equals(action)) {
                    // Get the new position from the intent
                    if (seekBar != null) {
                        int pos = intent.getIntExtra("com.mivorio.dev706481.app753012.extra.SEEK_POSITION", 0);
                        // Set the seek bar position
                        seekBar.setProgress(pos);
                        // Set the current time
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                } else if ("com.mivorio.dev706481.app753012.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String titleMsg = intent.getStringExtra("com.mivorio.dev706481.app753012.extra.NOW_PLAYING_TEXT");
                    if (titleMsg != null && titleMsg.length() != 0) {
                        // A non-empty text that arrives while stopped is blanked unless the title
                        // shows the no_track placeholder, matching the Stopped handling above.
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                                titleMsg = "";
                            }
                        }
                    } else {
                        // Set to template "no track" when service sends empty string
                        titleMsg = getString(R.string.no_track);
                    }
                    // Set the title
                    setTrackTitle(titleMsg);
                } else if ("com.mivorio.dev706481.app753012.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do for a track change
                } else if ("com.mivorio.dev706481.app753012.broadcast.ERROR".equals(action)) {
                    // Set error message in the currently playing display
                    String errorMsg = intent.getStringExtra("com.mivorio.dev706481.app753012.extra.ERROR_MESSAGE");
                    if (errorMsg != null) {
                        setTrackTitle(errorMsg);
                    }
                }
            }
        }
    }

    /**
     * Takes playlists from the manager. LOADED and EXPANDED replace the displayed playlist, apply
     * the stored modes, sync the service and redraw. NOT_LOADED triggers an expansion, and an
     * expansion error re-enables the refresh item.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev706481.app753012.Audio269847.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Can we just replace the playlist the service is using?
                boolean mustReattach = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // Get any new options and apply them to the loaded playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist deserialized = Audio269847_PlaylistManager.getPlaylist();
                if (deserialized != null) {
                    playlist = deserialized;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Bring the service's playlist in line with the loaded one
                    syncServicePlaylist(playlist);
                    // Present the playlist
                    refreshPlaylistView();
                    // Update any playlist options
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Save updated options
                    savePlaylistForManager();
                    if (mustReattach) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    // Update any player bits we expose in the view
                    updatePlayerControls();
                    // Start blinking the current time if paused
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev706481.app753012.Audio269847.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing was loaded, expand the playlist instead
                expandPlaylist();
            } else if ("com.mivorio.dev706481.app753012.Audio269847.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Can we just replace the playlist the service is using?
                boolean mustReattach = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // Get any new options and apply them to the loaded playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist deserialized = Audio269847_PlaylistManager.getPlaylist();
                if (deserialized != null) {
                    playlist = deserialized;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Bring the service's playlist in line with the expanded one
                    syncServicePlaylist(playlist);
                    // Present the playlist
                    refreshPlaylistView();
                    // Update any playlist options
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (mustReattach) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                // Turn off progress indicator
                hideRefreshAction();
            } else if ("com.mivorio.dev706481.app753012.Audio269847.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once saved
            } else if ("com.mivorio.dev706481.app753012.Audio269847.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorStatus = intent.getStringExtra("com.mivorio.dev706481.app753012.PlaylistManager.extra.STATUS");
                if (errorStatus != null) {
                    // The STATUS extra must hold a PlaylistStatus name; only ERROR_EXPANDING
                    // changes the UI.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Turn off refresh spinner if an error occurs when expanding
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives the result broadcasts of SetRingtoneService; both the success and error actions end
     * without any visible change here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev706481.app753012.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // No user notification
            } else if ("com.mivorio.dev706481.app753012.SetRingtoneService.ERROR".equals(action)) {
                // No user notification
            }
        }
    }
}
