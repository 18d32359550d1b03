/*
 * Shows a list of audio tracks in a RecyclerView and drives playback through a bound AudioService,
 * sending it start intents with play, pause, stop, next and previous actions. The playlist is
 * either built straight from resource arrays or loaded and expanded by
 * Audio269876_PlaylistManager, which answers with broadcasts that replace the shared playlist
 * field and hand it on to the service. A second bound service, AudioCacheService, keeps download
 * records that a background CacheUpdateTask reconciles with the list, and the row context menu
 * uses it to download, delete or reset tracks. Shuffle and repeat modes are stored in one
 * preferences file and pushed into both the local playlist and the service's playlist. Setting a
 * track as a ringtone, notification or alarm sound goes through a write-settings step, then a
 * storage permission step, with the pending group and row carried in fields between the callbacks.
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
 * Acts as the click listener for every control-bar button and, through the two adapter interfaces,
 * receives row taps and builds each row's context menu, so all user actions come back to methods
 * of this class.
 */
public class Audio269876 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackSelectListener, PlaylistAdapter.OnTrackContextListener {
    /**
     * Read once in onCreate through AppInfo, then passed to AppInfo.getAppName when a share action
     * has no track text and falls back to the app name.
     */
    int appNameResId = -1;
    /**
     * Group id of a ringtone-type action waiting on a permission; -1 means nothing is pending. It
     * doubles as the request code for requestPermissions, so onRequestPermissionsResult can switch
     * on the same group constants.
     */
    private int pendingType = -1;
    /**
     * Row position that goes with pendingType; both are set together and reset to -1 together on
     * any cancel, refusal or completion.
     */
    private int pendingIndex = -1;
    /**
     * Replaced in onStart with the value read from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast is created lazily and reused, so quick repeated shuffle or repeat taps replace its
     * text instead of stacking new toasts.
     */
    private Toast toast = null;
    /**
     * Tint for controls and for shuffle/repeat indicators in their on state; applyTheme replaces
     * this starting value in onCreate and again when the toolbar swatch is ready.
     */
    private int activeColor = -536870913;
    /**
     * Tint for shuffle and repeat indicators in their off state, derived from activeColor in
     * applyTheme.
     */
    private int inactiveColor = -536870913;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * True between onServiceConnected and an unbind; onStop unbinds when either this or
     * serviceBinding is set and then clears both.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as a bind is requested, so onStart does not bind a second time while the first
     * connection is still on its way.
     */
    private boolean serviceBinding = false;
    private AudioService audioService;
    /**
     * The four show flags below gate both adding an item in onCreateTrackContextMenu and acting on
     * it in onContextItemSelected; all start true here.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareItem = true;

    /**
     * Flipped on each run of the blinker's runnable to alternate the current-time label's
     * visibility.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so it posts to the UI thread; showTrackInfo and
     * the track-info error paths use it to move work there.
     */
    private final Handler handler = new Handler();
    /**
     * Read from the default display in onCreate.
     */
    private int displayRotation = -1;

    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the "material" parent can be
     * reached from this activity.
     */
    private static MivorioActivity.ParentChecker appChecker = new MivorioActivity.ParentChecker();

    /**
     * Lowercases the fixed type name and adds a suffix, so it returns "audio_event".
     */
    private static String getEventName(){
        String activityType = "Audio";
        return activityType.toLowerCase() + "_event";
    }

    private int toolbarColor;
    /**
     * Each of the four receivers is created and registered in onStart only when its field is null,
     * and unregistered and nulled in onStop, so one started activity holds at most one
     * registration of each.
     */
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The runnable only changes the label when it has been looked up; while paused the blinker is
     * started, and every stop is followed by forcing the label VISIBLE so it is never left hidden.
     */
    private ProgressBlinker blinker = new ProgressBlinker(new Runnable() {
        @Override
        public void run() {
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
     * Stores the action and row, then takes one of three paths: storage permission missing with a
     * rationale to show, which opens an explanation dialog; missing without a rationale, which
     * asks the system directly; or already granted, which sets the sound at once. The first two
     * finish in onRequestPermissionsResult.
     */
    private void requestWritePermission(final int type, final int index) {
        this.pendingType = type;
        this.pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingType is the request code, so the result callback
                                        // receives the same group id, for example 2 for a
                                        // notification sound.
                                        ActivityCompat.requestPermissions(Audio269876.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    // Cancel and any other button fall through to the same reset,
                                    // so the pending action is dropped unless OK was pressed.
                                    default:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        });
            } else {
                // Here the type argument is the request code, which matches pendingType set above.
                ActivityCompat.requestPermissions(this,
                        new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        type);
            }
        } else {
            // Maps each group to its RingtoneManager type; GROUP_SET_AS_RINGTONE gives
            // TYPE_RINGTONE, and any other group id does nothing.
            switch(type) {
                case GROUP_SET_AS_RINGTONE:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case GROUP_SET_AS_NOTIFICATION:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case GROUP_SET_AS_ALARM:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The action has run synchronously here, so nothing remains pending.
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Builds the share text for a track. With a title, the fields that are present follow in
     * brackets, and the URL is added when the item allows showing it. Examples: title Song, artist
     * A, year 1999 gives "Song (A, 1999)". Title Song with only album B gives "Song (B)". No title
     * gives just the URL. A null item, or one with neither title nor URL, gives empty text; any
     * other text is wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                text = item.title;
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                if (item.hasShareableUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    @Override
    protected boolean isParentReachable() {
        // The result comes from the shared static checker, passed this activity and the "material"
        // key.
        return appChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The allowed parent activity class names come from a string-array resource rather than
        // code.
        return getResources().getStringArray(com.mivorio.dev706481.app753012.R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(com.mivorio.dev706481.app753012.R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio269876_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Runs when the playback service binds: it stores the service, refreshes the seek bar, starts
     * blinking if playback is paused, reconciles the playlists and finally repaints the shuffle
     * and repeat indicators from the saved modes.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service that get() resolves; the result is
            // cast to AudioService.
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            serviceBound = true;
            updateSeekBar();
            // A paused service when the screen appears makes the elapsed time blink straight away,
            // matching what the Paused broadcast would do.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            Playlist serviceList;
            // Reconciliation needs a local playlist; without one the service keeps whatever list
            // it has.
            if (playlist != null && audioService != null) {
                serviceList = audioService.getPlaylist();
                // A service with no list or an empty one is given this screen's playlist, with its
                // error count reset and auto-resume turned off.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.matches(serviceList)) {
                    playlist = serviceList;
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter pa = (PlaylistAdapter)recyclerView.getAdapter();
                    if (pa != null) {
                        pa.setPlaylist(serviceList);
                    }
                }
                // refreshOnConnect asks for the first track to start once the service is
                // available; it is cleared so the start happens once.
                if (refreshOnConnect) {
                    playTrack(0);
                    refreshOnConnect = false;
                }
            }
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference stays set until onDestroy, so
            // callers that test audioService for null can still reach it.
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    private AudioCacheService cacheService;
    private CacheUpdateTask cacheTask;
    private CacheStore cacheSession;
    /**
     * Runs when the cache service binds: it selects this screen's cache file, hands the service to
     * the adapter and starts a pass over the records.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheBound = true;
            cacheService.switchCacheFile("Audio269876_cache.dat");
            // The rows offer the cache's actions, and a pass brings the records up to date.
            PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
            if (pa != null) {
                pa.setCache(cacheService);
            }
            // A new task is made for each connection because an AsyncTask runs once; onStop
            // cancels the current one.
            cacheTask = new CacheUpdateTask();
            cacheTask.activity = Audio269876.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheService keeps its last value, so code that tests cacheService for null still
            // takes the direct path after a disconnect.
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Asks the playlist manager service to load the saved playlist file, accepting it only if it
     * is younger than maxAgeMillis. The answer comes back as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, and the second one makes PlaylistManagerReceiver rebuild the list with
     * expandPlaylist. onCreate passes one day, or 0 when a track-info dialog was open or loading.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev706481.app753012.Audio269876.PlaylistManager.action.LOAD", null, this, Audio269876_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev706481.app753012.PlaylistManager.extra.FILENAME", "Audio269876_playlist.json");
        intent.putExtra("com.mivorio.dev706481.app753012.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Inflated once in onCreateDialog and kept so onPrepareDialog can fill its fields and
     * onSaveInstanceState can read the scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the description area, saved only while the dialog is showing and applied in
     * onPrepareDialog after layout; showTrackInfo resets it to 0 for new content.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are what onPrepareDialog puts in the dialog; they are saved and
     * restored with the instance state so the dialog can be rebuilt with the same content after
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from showTrackInfo until the dialog's OK button or a cancel; onCreate uses it to pick a
     * zero max age when loading the playlist.
     */
    boolean showingTrackInfo;

    /**
     * Item whose information is being fetched: set before the loading dialog is shown, read in
     * onPrepareDialog to start the fetch, cleared when a result arrives, on cancel, on an asset
     * error and in onDestroy, and saved under "GettingTrackInfo" so a fetch in progress is
     * restarted after recreation.
     */
    AudioItem pendingItem;

    /**
     * The running fetch; the loading dialog's cancel listener and onDestroy cancel it, and
     * showTrackInfo clears it once a result has come.
     */
    TrackInfoTask trackInfoTask;

    /**
     * volatile makes a write from one thread visible to a read on another; it is restored from and
     * saved to the instance state and compared in isNewHtml.
     */
    volatile String lastHtml;

    /**
     * True when the track arrays describe a playlist that must be loaded or expanded through the
     * playlist manager; it decides whether onStop saves the list, onRestart reloads it and the
     * refresh menu item is offered.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track is started once the service and playlist are both available, in
     * onServiceConnected or bindList; each of those clears it.
     */
    private boolean refreshOnConnect;

    /**
     * True only for a non-null value that differs from lastHtml; with lastHtml null any non-null
     * uri gives true, and a null uri gives false.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastHtml));
    }

    /**
     * Called with a fetch result, possibly from another thread, so everything touching views is
     * posted to the handler. The task and pending item are cleared first so a later cancel or
     * onDestroy does not act on a finished fetch.
     */
    void showTrackInfo(final AudioItem item, final AudioResult result) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removing rather than dismissing drops the managed loading dialog, so the
                    // next request creates it afresh and its onPrepareDialog starts a new fetch.
                    removeDialog(DIALOG_LOADING_TRACK_INFO);

                    // AudioResult.empty() is compared by identity. That result and null both mean
                    // there is no stream data.
                    if (result != null && result != AudioResult.empty()) {
                        String cr = System.getProperty("line.separator");
                        // With stream data the song title goes under the item title after a blank
                        // line, for example "Radio", line break, line break, "Song"; without a
                        // song title only the item title is used.
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + cr + cr + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five status lines joined by the platform line separator: online or
                        // offline, current and unique listeners, peak listeners, maximum listeners
                        // and bitrate.
                        StringBuffer sb = new StringBuffer();
                        // Any non-zero online value counts as online.
                        sb.append(result.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
                        sb.append(cr).append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners));
                        sb.append(cr).append(getString(R.string.metadata_peak_listeners, result.peakListeners));
                        sb.append(cr).append(getString(R.string.metadata_max_listeners, result.maxListeners));
                        sb.append(cr).append(getString(R.string.metadata_bitrate, result.bitrate));
                        trackInfoShoutcast = sb.toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are emptied, so onPrepareDialog hides those three
                    // sections; only the description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // New content starts at the top; a saved non-zero offset only comes back
                    // through a recreation.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog runs onPrepareDialog, which copies the fields set above into the
                    // view; setting them must come before this call.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL and unknown modes restore the plain shuffle drawable with the inactive tint;
     * SHUFFLE keeps whatever drawable is set and only switches to the active tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to this screen's playlist, then to the service's playlist, then repaints
     * the indicator, stores the mode and shows the message if there is one. The menu path passes
     * null, so it changes the mode without a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist activePlaylist = null;
        if (audioService != null) {
            activePlaylist = audioService.getPlaylist();
        }
        // The service's list gets the same mode; on SHUFFLE it is shuffled again only when
        // hasSameOrder reports that its order differs from the local list that was just shuffled.
        if (activePlaylist != null) {
            activePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean createNew = true;
                if (playlist != null) {
                    createNew = !activePlaylist.hasSameOrder(playlist);
                }
                if (createNew) {
                    activePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // The same preferences file and key are read by getSavedShuffleMode; commit writes
        // synchronously, so the next read, for example in onPrepareOptionsMenu, sees the new mode.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev706481.app753012.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF and unknown modes show the plain repeat drawable inactive, ONE_TRACK the repeat-one
     * drawable active, and ALL_TRACKS the plain drawable active; the final tint wins each time.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service gets the mode first, then the local playlist; the indicator, the stored
     * "REPEAT_MODE" value and the optional toast follow the same pattern as setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev706481.app753012.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one click listener that tells them apart by the which argument; back or a
     * touch outside goes to the cancel listener instead.
     */
    private void showPermissionDialog(String msg,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows Pause only when playback is running and the service is playing this screen's playlist;
     * in every other case Play is shown. For example, a service playing another screen's list
     * leaves Play visible here. The buttons are looked up lazily because onStop does not clear
     * them.
     */
    private void updateControls(boolean isPlaying) {
        boolean playingPlaylist = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                // Hands the whole playlist to the service and plays from its current index, or
                // index 0 when there is no playlist; nothing happens until the service is bound.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                        int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                        Intent playAudioService = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        playAudioService.putExtra("com.mivorio.dev706481.app753012.extra.TRACK_INDEX", trackIndex);
                        playAudioService.putExtra("com.mivorio.dev706481.app753012.extra.PLAYER_TYPE", 0);
                        startService(playAudioService);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent pauseAudioService = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseAudioService);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent stopAudioService = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopAudioService);
                    }
                    break;
                // While the service plays this list, previous is the service's job; otherwise only
                // the local current index moves and the rows are redrawn, so a later Play starts
                // from the newly selected track.
                case R.id.prev:
                    if (isPlayingPlaylist()) {
                        // isPlayingPlaylist returning true guarantees audioService is not null
                        // here.
                        Intent prevAudioService = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(prevAudioService);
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
                    break;
                // Same split as previous: the service advances when it plays this list, otherwise
                // the local playlist advances with a MANUAL reason.
                case R.id.next:
                    if (isPlayingPlaylist()) {
                        Intent nextAudioService = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(nextAudioService);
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

                    break;
                // The toggle is based on the stored mode, not the playlist field: SEQUENTIAL turns
                // shuffle on and any other stored value turns it off.
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode mode = getSavedShuffleMode();
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                // Each tap moves one step through the cycle OFF, ONE_TRACK, ALL_TRACKS and back to
                // OFF, with a toast for the new mode.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode rmode = getSavedRepeatMode();
                    switch (rmode) {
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
                    break;
            }
        }
    }

    /**
     * True only when the service is bound, a local playlist exists and that playlist matches the
     * service's current one; most controls use it to decide between driving the service and only
     * moving the local selection.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * From Android 6.0 the write-settings grant must be checked with Settings.System.canWrite;
     * earlier releases have no such runtime check, so the result is true.
     */
    private boolean canWriteSettings() {
        boolean result = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    private boolean isWifiOnly() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Set by onCreateOptionsMenu when the refresh action is kept; startRefresh disables it while
     * an expansion runs and stopRefresh enables it again.
     */
    private MenuItem refreshMenuItem;

    /**
     * Records that a refresh started before the options menu existed, so onCreateOptionsMenu
     * disables the item when it is created; it is saved in the instance state too.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh action belongs in the menu, which follows playlistExpandable.
     */
    private boolean needRefreshAction;

    /**
     * With the menu item present it is disabled at once; otherwise the request is remembered until
     * onCreateOptionsMenu runs.
     */
    private void startRefresh() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setEnabled(false);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefresh() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setEnabled(true);
        }
        startProgressWhenReady = false;
    }

    /**
     * Builds an empty playlist carrying the id, the saved modes and this class name, makes it the
     * manager's current playlist, then asks the manager to expand it from the four track arrays
     * and save the result. The refresh item stays disabled until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev706481.app753012.Audio269876.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio269876_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio269876/playlist_753012_706481_269876";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.activityClassName = getClass().getName();
        // This local variable hides the playlist field; the field is only replaced when the
        // manager's PLAYLIST_EXPANDED broadcast arrives.
        Playlist playlist = builder.build();
        // The manager works on the playlist set here, so this must happen before the intent is
        // sent.
        Audio269876_PlaylistManager.setCurrentPlaylist(playlist);
        expandIntent.putExtra("com.mivorio.dev706481.app753012.PlaylistManager.extra.FILES_RES_ID", R.array.Audio269876_track_files);
        expandIntent.putExtra("com.mivorio.dev706481.app753012.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio269876_track_titles);
        expandIntent.putExtra("com.mivorio.dev706481.app753012.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio269876_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev706481.app753012.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio269876_track_types);
        expandIntent.putExtra("com.mivorio.dev706481.app753012.PlaylistManager.extra.FILENAME", "Audio269876_playlist.json");
        expandIntent.putExtra("com.mivorio.dev706481.app753012.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefresh();
    }

    /**
     * Looked up in onCreate without a null check and used directly by several handlers, so the
     * layout must contain R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored; any other tap starts that
     * track.
     */
    @Override
    public void onTrackSelected(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Every item uses the row position as its item id and the action as its group id, which
     * onContextItemSelected reads back. A row without an item still gets the sound and share
     * actions but no track-info item, and the ringtone action also needs isWifiOnly to return
     * true.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem track = playlist.getItem(position);
                if (track != null) {
                    menu.setHeaderTitle(track.title);
                    menu.add(GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (showRingtoneMenu  && isWifiOnly()) {
                    menu.add(GROUP_SET_AS_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
                if (showNotificationMenu) {
                    menu.add(GROUP_SET_AS_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }
                if (showAlarmMenu) {
                    menu.add(GROUP_SET_AS_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }
                if (showShareMenu) {
                    menu.add(GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Context-menu group ids; the three sound groups are also used as permission request codes, so
     * they must stay distinct from each other.
     */
    private static final int GROUP_SET_AS_RINGTONE = 1;
    private static final int GROUP_SET_AS_NOTIFICATION = 2;
    private static final int GROUP_SET_AS_ALARM = 3;
    private static final int GROUP_SHARE = 4;

    private static final int GROUP_TRACK_INFO = 6;

    /**
     * Groups 11 to 19 cover cache and playback actions on a row and follow the same convention of
     * the position as item id.
     */
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_REMOVE_FROM_QUEUE = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_PLAY_SINGLE = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_RESET_PLAYBACK_POSITION = 18;
    private static final int GROUP_DELETE = 19;

    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_LOADING_TRACK_INFO = 3;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The position comes from the item id set in onCreateTrackContextMenu; -1 goes to the
        // superclass.
        int position = item.getItemId();

        if (position != -1) {
            switch (item.getGroupId()) {
                // Each sound action first needs the write-settings grant; without it the settings
                // screen is opened and onActivityResult continues with the storage permission,
                // which in turn leads to setAsRingtone.
                case GROUP_SET_AS_RINGTONE:
                    {
                        if (showRingtoneMenu) {
                            if (canWriteSettings()) {
                                requestWritePermission(GROUP_SET_AS_RINGTONE, position);
                            } else {
                                requestSettingsPermission(GROUP_SET_AS_RINGTONE, position);
                            }
                        }
                    }
                    return true;
                case GROUP_SET_AS_NOTIFICATION:
                    {
                        if (showNotificationMenu) {
                            if (canWriteSettings()) {
                                requestWritePermission(GROUP_SET_AS_NOTIFICATION, position);
                            } else {
                                requestSettingsPermission(GROUP_SET_AS_NOTIFICATION, position);
                            }
                        }
                    }
                    return true;
                case GROUP_SET_AS_ALARM:
                    {
                        if (showAlarmMenu) {
                            if (canWriteSettings()) {
                                requestWritePermission(GROUP_SET_AS_ALARM, position);
                            } else {
                                requestSettingsPermission(GROUP_SET_AS_ALARM, position);
                            }
                        }
                        return true;
                    }
                // A missing playlist or item shows a toast and leaves text null, so no share
                // intent is sent; an item with no usable text falls back to the app name.
                case GROUP_SHARE:
                    {
                        if (showShareMenu) {
                            String text = null;
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(position);
                                if (audioItem != null) {
                                    text = describeItem(audioItem);
                                    // When describeItem gives nothing, the share text falls back
                                    // to the listening_to string with the app name.
                                    if (text.length() == 0) {
                                        text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (text != null) {
                                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                                startActivity(shareIntent);
                            }
                        }
                    }
                    return true;
                // Only records the item and shows the loading dialog; the fetch itself starts in
                // onPrepareDialog when that dialog is shown.
                case GROUP_TRACK_INFO:
                    {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                audioItem.trackType.isLiveStream();
                                pendingItem = audioItem;
                                showDialog(DIALOG_LOADING_TRACK_INFO);
                            }
                        }
                    }
                    return true;
                // Deletes directly when the cache service is bound; otherwise the same request
                // goes to the cache service as a start intent carrying the track's uri.
                case GROUP_DELETE:
                {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteAudio(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev706481.app753012.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev706481.app753012.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                }
                return true;
                // Only downloadable tracks that are not live streams are queued; the true last
                // argument and the AUTOPLAY extra both ask for playback when the file is cached,
                // which AudioCacheServiceReceiver then carries out.
                case GROUP_DOWNLOAD_AND_PLAY:
                {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent queueIntent = new Intent("com.mivorio.dev706481.app753012.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                queueIntent.putExtra("com.mivorio.dev706481.app753012.extra.FROM_URI", audioItem.uri);
                                queueIntent.putExtra("com.mivorio.dev706481.app753012.extra.AUTOPLAY", true);
                                startService(queueIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                return true;
                // Same checks as download-and-play, but with autoplay off, so the finished
                // download does not start playback.
                case GROUP_DOWNLOAD:
                {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev706481.app753012.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev706481.app753012.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev706481.app753012.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                }
                return true;
                // Needs the bound cache service; there is no intent fallback, so without a binding
                // the action is ignored.
                case GROUP_REMOVE_FROM_QUEUE:
                {
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                return true;
                case GROUP_PLAY:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
                case GROUP_PLAY_SINGLE:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
                // Pause and stop reach the service only when this playlist is the service's and
                // the row is its current track, so choosing them on another row does nothing.
                case GROUP_PAUSE:
                {
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                return true;
                case GROUP_STOP:
                {
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                return true;
                // For the current track of the playing list the service seeks to 0 and, if the
                // cache is bound, the stored position under the item key is set to 0; for any
                // other row only that stored position is reset. Rows are redrawn only when
                // something changed.
                case GROUP_RESET_PLAYBACK_POSITION:
                {
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.errorCount = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                String url = playlist.getItemKey(position);
                                cacheService.putInt(url, 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            String url = playlist.getItemKey(position);
                            cacheService.putInt(url, 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                return true;
                default:
                return super.onContextItemSelected(item);
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Stores the pending action and explains why the write-settings grant is needed; OK opens the
     * system screen for this package, and its result comes back to onActivityResult under
     * REQUEST_WRITE_SETTINGS.
     */
    private void requestSettingsPermission(final int type, final int index) {
        this.pendingType = type;
        this.pendingIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse("package:com.mivorio.dev706481.app753012"));
                                startActivityForResult(settingsIntent,
                                    REQUEST_WRITE_SETTINGS);
                                break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingType = -1;
                            pendingIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, in this activity's
     * private preferences, along with the player state and current index. For example, with row 7
     * at the top, 7 is stored and bindList later scrolls back to it.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    /**
     * Creates the adapter the first time, with this activity as context and as both listeners, and
     * on later calls only swaps in the current playlist. It then restores the saved scroll row
     * and, if a start on connect is pending, plays track 0 when the service is stopped or paused
     * on a different list.
     */
    private void bindList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter pa = new PlaylistAdapter(this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio269876);
                // cacheService may still be null here; onServiceConnected for the cache hands it
                // to the adapter once bound.
                pa.setCache(cacheService);
                recyclerView.setAdapter(pa);
            } else {
                PlaylistAdapter pa = (PlaylistAdapter)recyclerView.getAdapter();
                if (pa != null) {
                    pa.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (refreshOnConnect && playlist != null && audioService != null) {
                boolean isMatch = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isMatch)) {
                    playTrack(0);
                }
                refreshOnConnect = false;
            }
        }
    }

    /**
     * The stored name defaults to SEQUENTIAL when nothing was saved, so a fresh install reads
     * "SEQUENTIAL". Enum.valueOf never returns null, so the fallbacks below only run if the
     * preferences object is null.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev706481.app753012.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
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
     * Same lookup for the repeat mode, with OFF as the default stored name.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev706481.app753012.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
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
     * Null until onCreate builds it from resources or a manager broadcast delivers it; most
     * handlers check for null and show error_no_playlist or do nothing.
     */
    private Playlist playlist;

    /**
     * Inflates the control bar, wires the buttons and list, restores the saved track-info and
     * title state, starts loading or builds the playlist, and finally tints the controls;
     * applyTheme comes last because it looks up views inflated above.
     */
    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio269876_activity_title);

        // The control bar is inflated into the ViewStub at runtime; if inflation gives no view the
        // stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout.
            // onToolbarSwatchReady finds the control bar by R.id.music_controls.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Fixed size means adapter changes do not resize the RecyclerView, which avoids a full
        // relayout when rows are refreshed.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the app name id as not yet read.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // Set when a track-info fetch was still running before recreation; onPrepareDialog
        // restarts it from the restored pendingItem.
        boolean checkingForTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must match the one written in onSaveInstanceState.
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                checkingForTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The title line shown before recreation is put back at once, before the service
            // reports anything.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // No automatic start of the first track is requested on creation.
        refreshOnConnect = false;

        // If the manager isn't already loading, an expandable playlist is loaded through it and a
        // plain one is built directly from the four resource arrays and bound. If it is loading,
        // its broadcast will deliver the list, and on a fresh start only the expandable flags are
        // worked out.
        if (!Audio269876_PlaylistManager.isLoading(Audio269876.this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio269876_track_types,
                    R.array.Audio269876_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // One day is 86,400,000 ms; a zero age is used while track information is
                // involved.
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || checkingForTrackInfo) {
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio269876/playlist_753012_706481_269876";

                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                        R.array.Audio269876_track_files,
                        R.array.Audio269876_track_titles,
                        R.array.Audio269876_track_descriptions,
                        R.array.Audio269876_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getSavedShuffleMode();
                resourceBuilder.repeatMode = getSavedRepeatMode();
                resourceBuilder.activityClassName = getClass().getName();
                playlist = resourceBuilder.build();
                bindList();
            }
        } else {
            // After recreation these flags were restored from the saved state, so they are
            // recomputed only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio269876_track_types,
                        R.array.Audio269876_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already running keeps the refresh action disabled until it finishes.
            if (Audio269876_PlaylistManager.isExpanding(Audio269876.this)) {
                startRefresh();
            }
        }

        // Makes the volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.setupContentAds(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyTheme use the toolbar theme's text color until onToolbarSwatchReady
        // supplies one.
        applyTheme(-1);
    }

    /**
     * The result code is not used; canWriteSettings is checked directly. With the grant present
     * the saved action re-enters requestWritePermission for the storage step, otherwise the
     * pending action is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode){
            case REQUEST_WRITE_SETTINGS:
            {
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingIndex != -1) {
                        requestWritePermission(pendingType, pendingIndex);
                    }
                } else {
                    pendingType = -1;
                    pendingIndex = -1;
                }
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the group id passed earlier, and the row comes from pendingIndex. An
     * empty result array, as when the request is interrupted, sets nothing; the pending values are
     * cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case GROUP_SET_AS_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case GROUP_SET_AS_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case GROUP_SET_AS_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Empty or null messages show nothing; otherwise the shared toast's text is replaced and shown
     * again.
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
     * Request code for the write-settings screen; being final with a constant value, it can be
     * used as a case label in onActivityResult.
     */
    private final int REQUEST_WRITE_SETTINGS = 50;

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Moves the local current index, then, if the adapter has an item at that row and the service
     * is bound, hands the playlist to the service and starts it with the row as TRACK_INDEX.
     * Clearing titleView makes updateSeekBar look up the title label again and fill it with the
     * now-playing text.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter recyclerViewAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (recyclerViewAdapter != null) ? (AudioItem)recyclerViewAdapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoResume(false);

            Intent playAudioService = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playAudioService.putExtra("com.mivorio.dev706481.app753012.extra.TRACK_INDEX", position);
            startService(playAudioService);

            titleView = null;

            // Without a binding the play intent also binds, and onServiceConnected later refreshes
            // the controls; with a binding the seek bar is refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playAudioService, playbackConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private String statusText;

    /**
     * Keeps the text in statusText, which is saved with the instance state and compared against
     * no_track by the receivers.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Receives the service's broadcasts and acts on them only while the service plays this
     * screen's playlist. STATE_CHANGED updates controls, blinking, seek bar and title per state
     * and then redraws the rows. POSITION_CHANGED moves the bar, NOW_PLAYING_TEXT_CHANGED and
     * ERROR replace the title, and TRACK_CHANGED needs nothing here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                String stateName;
                if ("com.mivorio.dev706481.app753012.broadcast.STATE_CHANGED".equals(action)) {
                    stateName = intent.getStringExtra("com.mivorio.dev706481.app753012.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev706481.app753012.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Stopped resets the bar and time to zero, shows Play, stops blinking and
                        // blanks the title unless it already shows no_track.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updateControls(false);
                            if (blinker != null) {
                                if (currentTimeView != null) {
                                    blinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTitleText("");
                            }
                            break;
                        // Playing refreshes the seek bar, which restarts the once-a-second
                        // updater, and shows Pause with a steady time label.
                        case Playing:
                            updateSeekBar();
                            updateControls(true);
                            if (blinker != null) {
                                if (currentTimeView != null) {
                                    blinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        // Preparing shows the service's now-playing text, shows Pause and resets
                        // the time to zero for the new track.
                        case Preparing:
                            if (audioService != null) {
                                setTitleText(audioService.getNowPlayingText());
                            }
                            updateControls(true);
                            if (blinker != null) {
                                if (currentTimeView != null) {
                                    blinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        // Paused shows Play and starts the time label blinking.
                        case Paused:
                            updateControls(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // Rows show per-track playback state, so they are redrawn after every state
                    // change.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev706481.app753012.broadcast.POSITION_CHANGED".equals(action)) {
                    // Updates only an already found seek bar; onStop clears it, and updateSeekBar
                    // looks it up again.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev706481.app753012.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.mivorio.dev706481.app753012.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev706481.app753012.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track. A stopped service with a title other than
                    // no_track gets a blank title instead, which agrees with the Stopped handling.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    setTitleText(text);
                } else if ("com.mivorio.dev706481.app753012.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.mivorio.dev706481.app753012.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.mivorio.dev706481.app753012.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTitleText(message);
                    }
                }
            }
        }
    }

    /** Plays a track of this playlist once a download asked to play it is in the cache. */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (playlist != null && intent.getBooleanExtra("com.mivorio.dev706481.app753012.extra.AUTOPLAY", false)) {
                // The downloaded uri is looked up in this playlist; -1 means the track is not in
                // it, for example a download started from another list, so nothing plays.
                int position = playlist.indexOf(intent.getStringExtra("com.mivorio.dev706481.app753012.extra.FROM_URI"));
                if (position != -1) {
                    playTrack(position);
                }
            }
        }
    }

    /**
     * Reads the service position, moves the bar and label, and reposts itself a second later only
     * while the service is playing, so it stops by itself after a pause or stop. A position of -1
     * shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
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
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Looks up the seek bar again on each call and enables it only while the service plays this
     * playlist. When prepared, the bar's maximum becomes the duration and the current and total
     * times are shown, with -1 shown as "0:00". When not prepared the bar is set to zero.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is filled here only when titleView is null, which is the state
                    // after playTrack or onStop.
                    if (titleView == null) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only drags by the user seek the service, and only while this playlist is the one
                // playing; the time label follows the drag in either case.
                SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                };
                seekBar.setOnSeekBarChangeListener(listener);
                // The Play and Pause buttons are kept in step with the service each time the bar
                // is refreshed.
                updateControls(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Gives the text used in error toasts for each RingtoneManager type; any other value throws
     * IllegalArgumentException, and every caller here passes one of the three handled types.
     */
    private String getTypeLabel(int type) {
        String label;
        switch(type) {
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
     * Checks in order that external storage is mounted, that a playlist exists, that the row is
     * valid, that the track is not a live stream and the isWifiOnly condition for ringtones,
     * showing a toast at the first failure. When all pass, SetRingtoneService gets the item, the
     * playlist folder and the type.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if(!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG)
                    .show();
        } else if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)),
                            Toast.LENGTH_LONG)
                            .show();
                } else if (!isWifiOnly() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.mivorio.dev706481.app753012.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneIntent.putExtra("com.mivorio.dev706481.app753012.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("com.mivorio.dev706481.app753012.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(ringtoneIntent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ringtone results need no handling on this screen.
        }
    }

    /**
     * Handles the playlist manager's replies. Loaded or expanded lists replace the local playlist
     * with the saved modes applied, go to the service and the adapter, and refresh the indicators.
     * A failed load starts an expansion from the resource arrays, and an ERROR with
     * ERROR_EXPANDING status re-enables refresh.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean playingSamePlaylist = false;

            String action = intent.getAction();
            if ("com.mivorio.dev706481.app753012.Audio269876.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the local playlist is replaced: the service counts as playing
                // this list when it has no list or its list matches the old local one.
                if (audioService != null) {
                    if (audioService.getPlaylist() == null) {
                        playingSamePlaylist = true;
                    } else if (audioService.getPlaylist().matches(playlist)) {
                        playingSamePlaylist = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                // The manager keeps the loaded list in a static slot that is read here.
                Playlist newPlaylist = Audio269876_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    bindList();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    // A loaded list is written back through the manager; the expanded case skips
                    // this because expandPlaylist asked the manager to save after expanding.
                    savePlaylistToStorage();
                    // Only reached with a bound service, since playingSamePlaylist can only be set
                    // inside the audioService null check.
                    if (playingSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev706481.app753012.Audio269876.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too old file triggers a full rebuild from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev706481.app753012.Audio269876.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null) {
                    if (audioService.getPlaylist() == null) {
                        playingSamePlaylist = true;
                    } else if (audioService.getPlaylist().matches(playlist)) {
                        playingSamePlaylist = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist newList = Audio269876_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    bindList();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    if (playingSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                // The refresh action is enabled again even if the manager delivered no list.
                stopRefresh();
            } else if ("com.mivorio.dev706481.app753012.Audio269876.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev706481.app753012.Audio269876.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev706481.app753012.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefresh();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track selected in it.
    private void syncServicePlaylist(Playlist freshList) {
        if (audioService != null && freshList != null) {
            Playlist currentList = audioService.getPlaylist();
            if (currentList != null) {
                Playlist.prepare();
                // When the service's list is not the old local list it must at least match the
                // fresh one, or the service keeps its own list untouched. The current index is
                // then kept if it still points to the service's current item; otherwise the item
                // is searched for in the fresh list, first as an item and then by uri.
                if (!currentList.sameAs(playlist)) {
                    if (!currentList.matches(freshList)) {
                        return;
                    }
                    int currentTrackIndex = currentList.getCurrentIndex();
                    // Example: the service plays the item at index 3 of its list, while the fresh
                    // list holds that item at index 5; the fresh list's current index becomes 5.
                    if (currentTrackIndex == -1 || !AudioItem.isSame(currentList.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            currentTrackIndex = freshList.indexOf(current);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = freshList.indexOf(current.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }
                    // A search that finds nothing leaves the fresh list's index as it was.
                    if (freshList.isValidIndex(currentTrackIndex)) {
                        freshList.setCurrentIndex(currentTrackIndex);
                    }
                }
                // The fresh list takes the service's playback state so the rows show the right
                // state for its current track.
                freshList.playerState = audioService.getState();
            }
            audioService.setPlaylist(freshList);
            audioService.errorCount = 0;
        }
    }

    /**
     * The manager saves whatever playlist is set as current, so this screen's list is put there
     * before the SAVE request is sent; the file name matches the one used for loading.
     */
    private void savePlaylistToStorage() {
        Intent saveIntent = new Intent("com.mivorio.dev706481.app753012.Audio269876.PlaylistManager.action.SAVE", null, this, Audio269876_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev706481.app753012.PlaylistManager.extra.FILENAME", "Audio269876_playlist.json");
        Audio269876_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.mivorio.dev706481.app753012.R.menu.audio_list_options_menu, menu);
        // The share action is forced into the toolbar with its icon, or removed when sharing is
        // turned off.
        if (showShareItem) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh action exists only for an expandable playlist; a refresh requested before
        // the menu existed disables it now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefresh();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes; an unknown repeat
     * mode checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem modeItem = null;
                int modeId = (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                modeItem = shuffleMenu.findItem(modeId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                MenuItem item = null;
                int itemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                switch (repeatMode) {
                    default:
                        case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                item = repeatMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // Always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Shuffle entries report unhandled, so the superclass also receives the selection
            // after the mode is changed.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            // Repeat entries take effect only when a playlist exists; otherwise the selection goes
            // to the superclass unchanged.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            // The scroll row is saved first, then the playlist is rebuilt from the resource
            // arrays.
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopAudioService = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopAudioService);
                }
                handled = true;
                break;
            // With a prepared service the text is listening_to with the now-playing title, skipped
            // when it equals no_track, plus the item's uri when it is shareable. Otherwise the
            // playlist's current item is described by describeItem. Empty text falls back to the
            // app name.
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeItem(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll row and playback state are saved on every pause so bindList can restore them
        // later.
        savePosition();
        retainingInstance = false;
    }

    /**
     * Bindings and receivers were already released in onStop; this cancels any track-info fetch,
     * stops blinking and drops the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        if (blinker != null) {
            blinker.stop();
        }
        audioService = null;
    }

    /**
     * DIALOG_TRACK_INFO copies the saved fields into the inflated view, hiding the heading,
     * divider and text of each empty section. DIALOG_LOADING_TRACK_INFO starts the fetch for
     * pendingItem, so a loading dialog restored after recreation starts the fetch again.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // An empty title shows track_has_no_title instead of a blank line.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            tv.setText(trackInfoTitle);
                        } else {
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View view = trackInfoView.findViewById(R.id.artist_heading);
                    View divider = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    view = trackInfoView.findViewById(R.id.album_heading);
                    divider = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    view = trackInfoView.findViewById(R.id.year_heading);
                    divider = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    divider = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    view = trackInfoView.findViewById(R.id.description_heading);
                    divider = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text has been laid
                                // out; scrolling earlier would be limited by the old content
                                // height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
               break;
            case DIALOG_LOADING_TRACK_INFO:
                if (pendingItem != null) {
                    AudioItem audioItem = pendingItem;
                    // Live streams are queried with StreamStatusTask only when isNewHtml accepts
                    // the uri; otherwise the dialog opens at once with the empty result and no
                    // stream data.
                    if (audioItem.trackType.isLiveStream()) {
                        if (isNewHtml(audioItem.uri)) {
                            pendingItem = audioItem;
                            final LoaderResultListener resultListener = new LoaderResultListener(Audio269876.this, audioItem);
                            final StreamStatusTask loader = new StreamStatusTask(resultListener);
                            trackInfoTask = loader;
                            loader.execute(audioItem.uri);
                        } else {
                            showTrackInfo(audioItem, AudioResult.empty());
                        }
                    } else {
                        pendingItem = audioItem;
                        final TrackInfoResultListener resultListener = new TrackInfoResultListener(Audio269876.this, audioItem);
                        // Assets are read by MetadataLoadTask from an asset file descriptor; any
                        // other track gets a DownloadInfoTask on its uri. Both report to a
                        // TrackInfoResultListener tied to this activity and item.
                        if (audioItem.isAsset()) {
                            MetadataLoadTask metadataLoadTask = new MetadataLoadTask(resultListener);
                            trackInfoTask = metadataLoadTask;
                            try {
                                String assetUri = audioItem.uri;
                                String folder = playlist.folder;
                                // A non-empty playlist folder is prefixed, so folder "audio" with
                                // uri "a.mp3" opens "audio/a.mp3"; a null or empty folder leaves
                                // the uri as it is.
                                if (folder != null && !"".equals(folder)) {
                                    assetUri = folder + "/" + assetUri;
                                }
                                AssetFileDescriptor descriptor = getAssets().openFd(assetUri);
                                metadataLoadTask.execute(descriptor);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new AssetErrorHandler(Audio269876.this, audioItem));
                                }
                            }
                        } else {
                            DownloadInfoTask downloadInfoTask = new DownloadInfoTask(resultListener);
                            trackInfoTask = downloadInfoTask;
                            downloadInfoTask.execute(audioItem.uri);
                        }
                    }
                } else if (handler != null) {
                    handler.post(new NoTrackInfoHandler(Audio269876.this));
                }
                break;
        }
    }

    /**
     * The track-info view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState; OK
     * and cancel clear showingTrackInfo so a closed dialog is not saved as open.
     */
    @Override
    protected android.app.Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_LOADING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner stops the running fetch and removes the dialog, so the
                // next request creates it again and starts a new fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_LOADING_TRACK_INFO);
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Every key written here is read back in onCreate; the scroll offset is read from the view
     * only while the track-info dialog is open.
     */
    @Override
    public void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read again on each start.
        playerType = PodcastPreferences.getPlayerType(Audio269876.this);

        // The playback service is bound with a START action and player type 0 unless a binding
        // exists or is pending; the cache service is bound on every start because onStop always
        // unbinds it.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev706481.app753012.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev706481.app753012.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, BIND_AUTO_CREATE);
        }
        // The cache opens this screen's own cache file once bound.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        // The cache receiver hears both a finished download and a file that was already cached, so
        // a download-and-play request starts playback in either case.
        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev706481.app753012.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev706481.app753012.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, intentFilter);
        }
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev706481.app753012.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev706481.app753012.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev706481.app753012.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev706481.app753012.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev706481.app753012.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev706481.app753012.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev706481.app753012.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev706481.app753012.Audio269876.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev706481.app753012.Audio269876.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev706481.app753012.Audio269876.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev706481.app753012.Audio269876.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev706481.app753012.Audio269876.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // Refreshes the seek bar now; if the service is not yet bound the bar is disabled until
        // onServiceConnected refreshes it again.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is written to storage when the screen stops, unless the manager
        // is already saving.
        if (playlistExpandable) {
            if (!Audio269876_PlaylistManager.isSaving(this)) {
                savePlaylistToStorage();
            }
        }

        // The cache pass reads this activity's fields from a background thread, so it is cancelled
        // before the bindings are released.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // The playback connection is unbound only when a bind was requested, and both flags are
        // cleared so onStart binds again next time.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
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
        // Views are forgotten so they are looked up again after a restart; stopRefresh re-enables
        // the refresh item.
        titleView = null;
        seekBar = null;

        stopRefresh();
    }

    /**
     * Runs on a background thread after the cache binds. For each track, a cached record keeps its
     * cached flag only when caching is enabled and the file at the path stored under its url
     * exists; otherwise the flag is set false. With a bound service, queued tracks are downloaded
     * when auto-download is on and playing or streaming marks are moved to the track actually
     * playing. The result says whether any record changed.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audio269876 activity;

        @Override
        protected final Object doInBackground (Object[]params) {
            boolean autoSaved = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean prune = CacheSettings.isCacheEnabled();
                boolean autoQueue = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingSamePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When another playlist is playing, the current item is AudioItem.empty(), and
                    // each later use of isCurrentTrack is also guarded by playingSamePlaylist.
                    AudioItem currentItem = (playingSamePlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    // The cancel check on each item lets onStop end the pass between items.
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrentTrack = audioItem.matches(currentItem);
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem item = activity.cacheService.getItem(url);
                                if (item.cached) {
                                    boolean existing = false;
                                    if (prune && activity.cacheService != null) {
                                        String urlKey = url;
                                        if (urlKey != null && urlKey.length() > 0) {
                                            File file = new File(activity.cacheService.getString(urlKey));
                                            if (file.exists()) {
                                                existing = true;
                                            }
                                        }
                                    }
                                    if (!existing) {
                                        activity.cacheService.putBoolean(url, false);
                                        autoSaved = true;
                                    }
                                }
                                CacheItem.CacheStatus status = item.status;
                                // Auto-download re-queues a queued track only when it is
                                // downloadable and not a live stream.
                                if (autoQueue && status == CacheItem.CacheStatus.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                                        activity.cacheService.download(audioItem.uri, false, false);
                                    }
                                } else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
                                    if (!playingSamePlaylist || !isCurrentTrack) {
                                        activity.cacheService.putItemType(url, CacheItem.CacheStatus.STOPPED);
                                        autoSaved = true;
                                    }
                                }
                            }
                            // The current track is marked STREAMING or PLAYING while playback
                            // runs, or PAUSED while paused.
                            if (playingSamePlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.putItemType(url, CacheItem.CacheStatus.STREAMING);
                                        autoSaved = true;
                                    } else {
                                        activity.cacheService.putItemType(url, CacheItem.CacheStatus.PLAYING);
                                        autoSaved = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.putItemType(url, CacheItem.CacheStatus.PAUSED);
                                    autoSaved = true;
                                }
                            }
                        }
                    }
                } else {
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem item = activity.cacheService.getItem(url);
                                if (item.cached) {
                                    boolean existing = false;
                                    if (prune && activity.cacheService != null) {
                                        String urlKey = url;
                                        if (urlKey != null && urlKey.length() > 0) {
                                            File file = new File(activity.cacheService.getString(urlKey));
                                            if (file.exists()) {
                                                existing = true;
                                            }
                                        }
                                    }
                                    if (!existing) {
                                        activity.cacheService.putBoolean(url, false);
                                        autoSaved = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(autoSaved);
        }

        @Override
        protected final void onCancelled() {

        }

        /**
         * Runs on the UI thread; rows are redrawn only when the pass changed something and was not
         * cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean autoSaved = (Boolean)result;
            if (!isCancelled()) {
                if (autoSaved && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * A color of -1 takes the text color of the toolbar theme, leaving activeColor unchanged when
     * no theme attribute is set; any other value is used as given. inactiveColor is derived from
     * it through the theme, or equals it without a theme. Buttons, title and times get the active
     * tint, the shuffle and repeat indicators the inactive one.
     */
    private void applyTheme(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                Context themedContext = ThemeUtils.getThemedContext(this, themeId);
                activeColor = ThemeUtils.getTextColor(themedContext);
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context themedContext = ThemeUtils.getThemedContext(this, toolbarTheme);
            inactiveColor = ThemeUtils.getInactiveColor(themedContext, activeColor);
        }
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int tintColor, int titleTextColor) {
        // A tint of -1 leaves the control bar's background as it is; any other tint becomes its
        // background, found by the R.id.music_controls id that onCreate kept on the inflated bar.
        if (tintColor != -1) {
            toolbarColor = tintColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(titleTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Only expandable playlists are refreshed: an EXPANDED status starts a new expansion, a SAVED
     * status reloads the file accepting one day of age, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.onRestart();
            PlaylistStatus status = Audio269876_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }
}
