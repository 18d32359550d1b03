/*
 * Shows an audio playlist in a RecyclerView with player controls at the bottom, and drives
 * playback, downloads, sound setting and track info lookups through background services. The
 * playlist comes either straight from four resource arrays in onCreate or from
 * Audio269849_PlaylistManager, which is started with LOAD, SAVE or EXPAND intents and answers with
 * broadcasts; PlaylistManagerReceiver then adopts the result, and syncPlaylist hands it to the
 * bound AudioService. The playlist field, the AudioService and AudioCacheService references, and
 * the shuffle and repeat modes kept in the preferences file named after AudioActivity are read and
 * written across the menu, click and broadcast handlers. onStart binds both services and registers
 * four receivers, and onStop unbinds and unregisters them. Setting a sound first passes a
 * write-settings check and then a storage permission request, carrying the choice across both in
 * pendingRequestCode and pendingItemIndex.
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
 * Listens to its own control buttons through onClick, and to row taps and context menu requests
 * from PlaylistAdapter, which passes the row index back.
 */
public class Audio269849 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnTrackSelectListener, PlaylistAdapter.OnTrackContextListener {
    /**
     * Swatch colour applied as the background of the music controls bar; it stays 0 until
     * onToolbarSwatchReady receives a swatch other than -1.
     */
    private int toolbarColor;

    /**
     * True while the track info dialog (id 2) is open; it is saved across recreation, and when
     * restored as true, onCreate loads the playlist with a maximum age of 0 rather than a day.
     */
    boolean showingTrackInfo;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
     * saved in the instance state and shown again in onCreate; Stopped handling blanks it unless
     * it is the no_track text.
     */
    private String statusText;

    /**
     * The playlist this screen shows and plays; onServiceConnected may swap it for the service's
     * own instance when the two match, and the manager broadcasts replace it with a loaded or
     * expanded one.
     */
    private Playlist playlist;

    /**
     * Set when the cache service binds; rows, cancels and CacheUpdateTask go through it, while the
     * download and delete paths fall back to intents when it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    /**
     * Set in onServiceConnected and cleared only in onDestroy, so after onStop it can still point
     * at the last service while serviceBound is false.
     */
    private AudioService audioService;

    /**
     * Each receiver is created and registered in onStart only when null, and unregistered and
     * nulled in onStop, so each is registered at most once per start.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * True when the track resources need expanding by the playlist manager; it decides whether
     * onStop saves the playlist and whether onRestart reloads or expands it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or playlist refresh starts playback at track 0 and
     * clears the flag; onCreate resets it to false.
     */
    private boolean pendingPlaylistSync;

    /**
     * Views looked up lazily by the setters; trackTitleView is reset to null by playTrackAt and
     * onStop so that the next updateSeekBar takes the title from the service again.
     */
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;

    /**
     * Looked up anew by updateSeekBar and nulled in onStop, which also ends the progressUpdater
     * chain, since that runnable does nothing without a seek bar.
     */
    private SeekBar seekBar;

    /**
     * At most one of these is visible at a time, switched by updatePlayPauseButtons.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu entry, present only when needRefreshAction held at menu creation; it is
     * disabled while an expansion runs and re-enabled by stopRefreshAnimation.
     */
    private MenuItem refreshMenuItem;

    private CacheSession cacheHandle;

    /**
     * Records a request to show refresh progress made before the menu existed; onCreateOptionsMenu
     * applies it once the item is found, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh entry; set when the playlist is expandable and
     * saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Created with the activity on the main thread, so its posts run there; track info results and
     * fallbacks are posted through it before they touch dialogs.
     */
    private final Handler handler = new Handler();

    private static boolean sDefaultEnabled = true;

    /**
     * One checker shared by all instances of this screen, used by isParentReachable with the
     * "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Created lazily by showToast and then reused with its text replaced, so successive shuffle
     * and repeat messages use the same toast.
     */
    private Toast toast = null;

    /**
     * serviceBound is set when the audio service connects, bindRequested when bindService has been
     * called. onStart binds only when both are false, and onStop unbinds when either is true and
     * then clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Content view of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false in onPause.
     */
    private boolean retainingInstance;

    /**
     * -1 means the app name resource id has not been looked up yet; onCreate fills it, and share
     * messages use it for the app name fallback.
     */
    int appNameResId = -1;

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The display rotation recorded in onCreate; it stays -1 when no default display is returned.
     */
    private int displayRotation = -1;

    /**
     * Starting tints for the controls; applyThemeColors replaces both in onCreate and again when
     * the toolbar swatch is ready. The shuffle and repeat indicators use activeColor when their
     * mode is on and inactiveColor when it is off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    // Blinks the current time while playback is paused
    private ProgressBlinker blinkTimer = new ProgressBlinker(new Runnable() {
        @Override
        public void run() {
            // Each tick applies the current blinkVisible value and then flips it, so the time view
            // alternates between shown and hidden; with no time view cached, nothing changes, not
            // even the flag.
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
     * Starts false, so the first tick after the timer starts hides the time.
     */
    private boolean blinkVisible = false;

    /**
     * Scroll offset of the track info description, saved from the dialog's scroll view and
     * restored after the description text is set.
     */
    int trackInfoScrollY;
    /**
     * Track info dialog contents; showTrackInfoDialog fills them, onSaveInstanceState saves them
     * and onCreate restores them, so an open dialog shows the same text after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being looked up; a non-null value restored in onCreate marks a lookup
     * that was running, and it is cleared when the result arrives or the lookup is cancelled.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A stream URL compared by isNewHtml; a live stream whose URL equals it skips the status
     * lookup and is shown with an empty result. Being volatile, a write from another thread is
     * seen by the main thread.
     */
    volatile String lastBadHtml;

    /**
     * Each flag gates both its context menu entry and the matching branch in
     * onContextItemSelected; the ringtone entry also needs isMobileNetwork.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;

    /**
     * shareMenuEnabled gates the share context entry; shareActionVisible decides in
     * onCreateOptionsMenu whether the toolbar share action is always shown or removed.
     */
    private boolean shareMenuEnabled = true;
    private boolean shareActionVisible = true;

    /**
     * Builds the event name from the screen type: "Audio" lowercased plus "_event" gives
     * "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its user-facing label; any type other than ringtone,
     * notification or alarm throws IllegalArgumentException, so callers pass only those three.
     */
    private String getTypeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * gives an item, that the item is not a live stream and, for ringtones only, that
     * isMobileNetwork holds; the first failing check shows a long toast. When all pass,
     * SetRingtoneService is started with the item, the playlist folder and the type, and
     * SetRingtoneReceiver listens for its RINGTONE_SET and ERROR broadcasts.
     */
    private void setRingtoneForItem(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    // Live streams cannot be used as sounds; the type label fills the message, for
                    // example the alarm label for TYPE_ALARM.
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isMobileNetwork() && type == RingtoneManager.TYPE_RINGTONE) {
                        // Only the ringtone type is refused when isMobileNetwork is false;
                        // notification and alarm sounds still go ahead on such devices.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The item travels as an intent extra, so it has to be parcelable, which
                        // its restore with getParcelable in onCreate also requires.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev706481.app753012.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev706481.app753012.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivorio.dev706481.app753012.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // Reached when external storage is not mounted; getTypeLabel throws here too for a
            // type outside the three known ones.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Null or empty messages are dropped; the first real message creates the toast with empty
     * text, and every message then sets its text and shows it.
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
     * True when no TelephonyManager is available or the device reports any phone type other than
     * PHONE_TYPE_NONE; a device reporting PHONE_TYPE_NONE gives false and so cannot set ringtones
     * from this screen.
     */
    private boolean isMobileNetwork() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Delegates to the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Inflates audio_main, which has to provide the music_controls stub and the recycler; onCreate
     * uses the recycler without a null check.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Fixed type and localized title reported for this screen.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio269849_activity_title);
    }

    /**
     * Row taps arrive here with the row index; negative indices are ignored, others start that
     * track through playTrackAt.
     */
    @Override
    public final void onTrackSelected(int index) {
        if (index >= 0) {
            playTrackAt(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The group id carries the action and the item id carries the track index, which
     * onContextItemSelected reads back: 6 is track info, 1 ringtone, 2 notification, 3 alarm and 4
     * share. With no playlist or an invalid index the menu stays empty; an item lookup giving null
     * keeps the sound and share entries under a generic title but drops track info.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry uses the same isMobileNetwork test as setRingtoneForItem, so it
            // is not offered where that check would refuse it.
            if (ringtoneMenuEnabled && isMobileNetwork()) {
                menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, which may be a
     * different object, then updates the indicator, saves the mode and shows the message.
     * Shuffling happens only when the new mode is SHUFFLE; switching to SEQUENTIAL just changes
     * the flag and leaves the current order.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // This local shadows the field; from here on the activity's playlist is reached as
        // this.playlist.
        Playlist playlist = null;
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Check if we need to shuffle
                boolean shuffle = true;
                // The activity's list was shuffled just above, so the service's list is shuffled
                // only when hasSameOrder reports that its order differs from the activity's; when
                // it agrees, the two keep the same order.
                if (this.playlist != null) {
                    if (playlist.hasSameOrder(this.playlist)) {
                        shuffle = false;
                    }
                }
                if (shuffle) {
                    playlist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // The same preferences file and keys are read by loadShuffleMode and loadRepeatMode; the
        // enum name is stored and parsed back with valueOf, and commit writes synchronously.
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev706481.app753012.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // The options menu path passes null, so only the indicator clicks show a message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE only retints the current icon; SEQUENTIAL and anything else also reset the icon to
     * the plain shuffle drawable before tinting it with inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            switch (mode) {
                case SHUFFLE:
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service receives the mode through setRepeatMode while the activity's playlist takes it
     * as a field; the indicator, the saved preference and the message follow as in setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev706481.app753012.AudioActivity", Context.MODE_PRIVATE);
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
     * Each mode sets its own icon and final tint: ONE_TRACK shows the repeat-one icon in
     * activeColor, ALL_TRACKS the repeat icon in activeColor, and OFF or anything else the repeat
     * icon in inactiveColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * From Build.VERSION_CODES.M on, the write-settings grant is checked with
     * Settings.System.canWrite; earlier versions always report true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its button argument; the cancel
     * listener covers dismissal by back or an outside touch, which fires neither button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The sound choice carried across asynchronous permission steps: the request code is 1 for
     * ringtone, 2 for notification and 3 for alarm, and the index is the track row. -1 in either
     * means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * First stage for devices that need the write-settings grant. It stores the pending choice and
     * asks for confirmation; OK opens the system settings screen for this package with request
     * code 50, whose return in onActivityResult resumes the flow, while the negative button or a
     * dismissal clears the pending choice.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Send user to system settings screen
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI names this app, so the system screen opens on
                                // its own entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev706481.app753012"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Second stage, the storage permission. It stores the choice and, if the permission is already
     * granted, runs the matching setRingtoneForItem call at once and clears the choice. Otherwise
     * it requests the permission under the same request code, after a rationale dialog when the
     * system says one should be shown, and onRequestPermissionsResult finishes the job.
     */
    private void setRingtoneWithPermission(final int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio269849.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Request codes map to ringtone types; for example code 2, from the notification
            // entry, calls setRingtoneForItem with TYPE_NOTIFICATION. Any other code does nothing
            // here but still clears the pending choice.
            switch (requestCode) {
                case 1:
                    setRingtoneForItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneForItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneForItem(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Request code 50 is the return from the write-settings screen. The grant is read again with
     * canWriteSettings rather than from resultCode; when granted and a choice is pending, the flow
     * continues with the storage permission step, otherwise the choice is dropped. Every code, 50
     * included, is also passed to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1 to 3 come from setRingtoneWithPermission and run the matching sound type with the
     * stored index only when the first result is a grant; an empty result array counts as a
     * refusal. Every code, including those passed to super, clears the pending choice afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The item id is the track index set when the menu was built, and -1 goes to super. The group
     * id chooses the action; each handled group returns true even when its checks stop it from
     * doing anything, and unknown groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Set as ringtone
                    if (ringtoneMenuEnabled) {
                        // Devices needing the write-settings grant go through
                        // requestWriteSettingsPermission first; others go straight to the storage
                        // permission step.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2:
                    // Set as notification sound
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3:
                    // Set as alarm sound
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case 4:
                    // Share
                    if (shareMenuEnabled) {
                        // The share text comes from buildTrackLabel, falling back to the listening
                        // text with the app name when the track yields no label; a missing
                        // playlist or item shows a toast and starts nothing.
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(index);
                            if (track != null) {
                                String msg = buildTrackLabel(track);
                                if (msg.length() == 0) {
                                    msg = (getString(R.string.listening_to,
                                            AppInfo.getAppName(this, appNameResId)));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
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
                case 6:
                    // Track info
                    if (playlist != null) {
                        // trackInfoItem has to be set before showDialog, because onPrepareDialog
                        // for the progress dialog reads it to start the lookup.
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            track.trackType.isLiveStream();
                            trackInfoItem = track;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    // Download and play
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        // Only downloadable, non-live tracks are fetched. With the cache service
                        // bound it is called directly; otherwise a DOWNLOAD intent carrying the
                        // track URI and AUTOPLAY true starts the service, and
                        // AudioCacheServiceReceiver plays the track when a cache broadcast
                        // carrying AUTOPLAY true and its URI arrives.
                        if (track != null && track.isDownloadable() && !track.trackType.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false, true);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev706481.app753012.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev706481.app753012.extra.FROM_URI", track.uri);
                                intent.putExtra("com.mivorio.dev706481.app753012.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    // Download without playing
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        // Same as the previous group, but AUTOPLAY is false in the intent path,
                        // and AudioCacheServiceReceiver starts nothing for a broadcast without
                        // AUTOPLAY true.
                        if (track != null && track.isDownloadable() && !track.trackType.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false, false);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev706481.app753012.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev706481.app753012.extra.FROM_URI", track.uri);
                                intent.putExtra("com.mivorio.dev706481.app753012.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; when it is not bound this group
                    // does nothing.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            audioCacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                // Both groups play the chosen track through playTrackAt.
                case 14:
                case 15:
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause acts only when the service is playing this playlist and the chosen row is
                // its current track; the error count is reset and auto-resume turned off before
                // the pause intent is sent.
                case 16:
                    // Pause
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(
                                audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // Same conditions and resets as pause, sending the stop action instead.
                case 17:
                    // Stop
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(
                                audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // Stores 0 under the track's key in the cache; when the track is the service's
                // current one, the player also seeks to 0. Rows are redrawn only when something
                // changed, so with no cache service and a track that is not current, nothing
                // happens.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.errorCount = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.putInt(playlist.getItemKey(index), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.putInt(playlist.getItemKey(index), 0);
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
                }
                // Removes the track's download through the bound cache service, or through a
                // DELETE intent with the track URI when it is not bound.
                case 19:
                    // Delete download
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteAudio(track.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev706481.app753012.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev706481.app753012.extra.FROM_URI", track.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * The share action is forced to always show with its icon, or is removed entirely. The refresh
     * entry is kept only when needRefreshAction is set, and a spinner request made before the menu
     * existed is applied now; otherwise refreshMenuItem is cleared so the animation methods skip
     * it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                int showAsAction = MenuItem.SHOW_AS_ACTION_ALWAYS;
                shareMenuItem.setShowAsAction(showAsAction);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(showAsAction);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * A swatch of -1 means none and leaves the controls bar colour as it is; the title colour is
     * passed on to applyThemeColors either way.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int titleColor) {
        if (swatch != -1) {
            toolbarColor = swatch;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(titleColor);
    }

    /**
     * A titleColor of -1 takes the text colour of the toolbar theme as the active colour,
     * otherwise the title colour itself is used. The inactive colour starts equal to it and is
     * derived through getInactiveColor when the toolbar theme attribute resolves. Shuffle and
     * repeat are tinted inactive here; their update methods retint them by mode afterwards.
     */
    private void applyThemeColors(int titleColor) {
        // Example: onCreate passes -1, so when the toolbar_theme attribute resolves to 0
        // activeColor keeps its earlier value.
        if (titleColor == -1) {
            int id = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (id != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, id));
            }
        } else {
            activeColor = titleColor;
        }

        inactiveColor = activeColor;
        int id = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (id != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, id), activeColor);
        }

        ImageView view;
        view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tview;
        tview = (TextView) findViewById(R.id.track_title);
        if (tview != null) {
            tview.setTextColor(activeColor);
        }
        tview = (TextView) findViewById(R.id.time_current);
        if (tview != null) {
            tview.setTextColor(activeColor);
        }

        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        tview = (TextView) findViewById(R.id.time_total);
        if (tview != null) {
            tview.setTextColor(activeColor);
        }
    }

    /**
     * Disables the refresh entry while work runs; when the menu has not been created yet, the
     * request is recorded in startProgressWhenReady and onCreateOptionsMenu applies it.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setEnabled(false);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Re-enables the entry if present and always drops a recorded request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setEnabled(true);
        }
        startProgressWhenReady = false;
    }

    /**
     * Shuffle entries leave handled false, so super also sees them; repeat entries count as
     * handled only with a playlist. Refresh saves the scroll position and expands the playlist
     * again from resources, and stop sends the stop action when a service is known.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Example: a prepared service playing "Song" whose current item has a shareable URI
            // gives the listening text for "Song", a space, then the URI. The now-playing text is
            // skipped when empty or equal to no_track. Without a prepared service the playlist's
            // current item goes through buildTrackLabel, and an empty result falls back to the app
            // name.
            case R.id.share: {
                String msg = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    msg = buildTrackLabel(playlist.getCurrentItem());
                }
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The checked entries are set from the saved modes each time the menu is shown, so they follow
     * changes made through the indicator buttons too.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = loadShuffleMode();
                int itemId;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                } else {
                    itemId = R.id.shuffle_mode_on;
                }
                MenuItem modeItem = submenu.findItem(itemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = loadRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem modeItem = submenu.findItem(itemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Builds the controls, wires clicks and the list, restores saved state, then chooses where the
     * playlist comes from. If the manager is idle, an expandable playlist is requested with
     * loadPlaylist and arrives later by broadcast, while a plain one is built at once from four
     * resource arrays. If the manager is already busy, the flags are recomputed only on a fresh
     * start and the spinner restarts for an expansion.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio269849_activity_title);

        // Set up the player controls at the bottom of the window
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated layout keeps its own root id rather than taking one from the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons may already be cached, so the lookup runs only when they are missing; each
        // control found reports to onClick.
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

        ImageButton view = (ImageButton) findViewById(R.id.prev);
        if (view != null) {
            view.setOnClickListener(this);
        }
        view = (ImageButton) findViewById(R.id.next);
        if (view != null) {
            view.setOnClickListener(this);
        }

        view = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setOnClickListener(this);
        }
        view = (ImageButton) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setOnClickListener(this);
        }

        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // recyclerView is used without a null check here and in later methods, so the layout has
        // to contain R.id.recycler.
        recyclerView.setHasFixedSize(true);

        // Linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        boolean gotTrackInfo = false;

        // Every key read here has to match one written in onSaveInstanceState, including the
        // spelling of "LastBad7Html".
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null item means a lookup was under way when the state was saved.
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                gotTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once, before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingPlaylistSync = false;

        // When the manager is already loading or expanding, no new request is sent, and the
        // running one's broadcast delivers the playlist.
        if (!Audio269849_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio269849_track_types,
                    R.array.Audio269849_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: a fresh start passes DateUtils.DAY_IN_MILLIS as the maximum age;
                // restoring an open track info dialog or a running lookup passes 0.
                loadPlaylist(!showingTrackInfo && !gotTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // The builder id, source, modes and class name are the same ones expandPlaylist
                // gives the manager; refreshPlaylistView runs at once because no manager request
                // is made for this playlist.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio269849/playlist_753012_706481_269849";
                builder.addTracks(this, R.array.Audio269849_track_files,
                        R.array.Audio269849_track_titles,
                        R.array.Audio269849_track_descriptions,
                        R.array.Audio269849_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = loadShuffleMode();
                builder.repeatMode = loadRepeatMode();
                builder.activityClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // On recreation the saved flags are kept; only a fresh start recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio269849_track_types,
                        R.array.Audio269849_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already under way gets its spinner back after a restart.
            if (Audio269849_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Set up sound
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Request the ads
        AdHelper.setupContentAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Until the toolbar swatch arrives, theme colours tint the controls.
        applyThemeColors(-1);
    }

    /**
     * Enables the seek bar only while the service plays this playlist. With a prepared player it
     * sets the maximum to the duration, shows position and total time with -1 shown as 0:00, and
     * schedules progressUpdater one second later when playing. User drags seek the player only
     * while this playlist is playing but always update the shown time. It ends by matching the
     * play and pause buttons to the service.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only after the cached view was reset by
                    // playTrackAt or onStop.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTime(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress,
                                                          boolean fromUser) {
                                // Check if from user since updates the
                                // seekbar adds
                                // noise.
                                if (fromUser && audioService != null) {
                                    if (isPlayingThisPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTime(TimeFormatter.format(progress));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Looks the view up on first use and ignores the call when the layout lacks it.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * statusText is recorded before the view check, so the title is kept for saving even when the
     * view is missing.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * True for a non-null URL other than lastBadHtml; null gives false, and while lastBadHtml is
     * null any non-null URL counts as new.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Id 2 is the track info dialog, whose OK button and cancel both clear showingTrackInfo. Id 3
     * is the indeterminate progress dialog shown during a lookup; cancelling it while a task runs
     * cancels the task, clears the item and removes the dialog so it is built again next time.
     * Other ids go to super.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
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
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Receives a lookup result. The task and item are cleared at once; the dialog work is posted
     * to the handler, which removes the progress dialog, fills the info fields and shows dialog 2.
     */
    void showTrackInfoDialog(final AudioItem item, final AudioResult result) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String EOL = System.getProperty("line.separator");
                    // The empty result is compared by reference; a null or empty result keeps only
                    // the item title and leaves the stream section empty.
                    if (result != null && result != AudioResult.empty()) {
                        if (result.getSongTitle().length() > 0) {
                            // Example: title "Radio" and song title "Hits" give "Radio", two line
                            // separators, then "Hits".
                            trackInfoTitle = item.title + EOL + EOL + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines joined by line separators: online or offline, current and
                        // unique listeners, peak listeners, maximum listeners and bitrate; any
                        // nonzero online value counts as online.
                        trackInfoShoutcast = (result.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + EOL +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + EOL +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + EOL +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + EOL +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // This path has no artist, album or year, so onPrepareDialog hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * For id 2, fills the dialog from the track info fields: the title falls back to
     * track_has_no_title, and each of artist, album, year, stream status and description shows its
     * heading, line and text only when non-empty, otherwise all three are hidden. For id 3, starts
     * the lookup that suits the item's type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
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
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // Posted so the scroll runs after the text is laid out, restoring the
                            // saved offset.
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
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
        } else if (id == 3) {
            // Live streams get a StreamStatusTask on their URL unless it equals lastBadHtml, in
            // which case an empty result is shown at once. Other tracks get a MetadataLoadTask on
            // an asset file descriptor for packaged files, or a DownloadInfoTask on the URI
            // otherwise.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;
                        StreamStatusTask.LoaderListener listener = new Audio269849_TrackInfoLoaderListener(this, item);
                        StreamStatusTask task = new StreamStatusTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfoDialog(item, AudioResult.empty());
                    }
                } else {
                    trackInfoItem = item;
                    MetadataResultListener listener = new Audio269849_TrackInfoMetadataListener(this, item);
                    if (item.isAsset()) {
                        MetadataLoadTask task = new MetadataLoadTask(listener);
                        trackInfoTask = task;
                        try {
                            String url = item.uri;
                            String folder = playlist.folder;
                            // Example: folder "music" and URI "a.mp3" open "music/a.mp3"; a null
                            // or empty folder opens "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                // The title and description are posted so removeDialog runs after
                                // the current showDialog call has finished preparing this dialog.
                                handler.post(new Audio269849_TrackInfoFallbackTask(this, item));
                            }
                        }
                    } else {
                        DownloadInfoTask task = new DownloadInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                // With no item to look up, the progress dialog is closed straight away, again
                // through a post, and a toast says the track info could not be got.
                handler.post(new Audio269849_TrackInfoErrorTask(this));
            }
        }
    }

    /**
     * Cancels any running lookup, clears its item, stops the blinking and drops the service
     * reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        // The blinking time would otherwise keep running, and keep this activity.
        blinkTimer.stop();
        audioService = null;
    }

    /**
     * True only when a service is known, a playlist exists and the service's playlist matches it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Asks the manager to read the saved playlist file, passing maxAgeMillis as MAX_AGE_MILLISECS.
     * The answer comes as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
     * starts an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.mivorio.dev706481.app753012.Audio269849.PlaylistManager.action.LOAD", null, this,
                Audio269849_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev706481.app753012.PlaylistManager.extra.FILENAME",
                "Audio269849_playlist.json");
        intent.putExtra("com.mivorio.dev706481.app753012.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The playlist reaches the manager through setPlaylist before the service starts, because the
     * intent carries only the file name.
     */
    private void savePlaylist() {
        // PlaylistManagerReceiver takes no action on the manager's PLAYLIST_SAVED broadcast.
        Intent intent = new Intent(
                "com.mivorio.dev706481.app753012.Audio269849.PlaylistManager.action.SAVE", null, this,
                Audio269849_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev706481.app753012.PlaylistManager.extra.FILENAME",
                "Audio269849_playlist.json");
        Audio269849_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * The manager receives a playlist built without tracks but with this screen's id, source,
     * saved modes and class name, and the intent names the four resource arrays to fill it from,
     * the file to save to and SAVE_AFTER_EXPANDING. The spinner starts now and stops on
     * PLAYLIST_EXPANDED or an ERROR whose status is ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev706481.app753012.Audio269849.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio269849_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio269849/playlist_753012_706481_269849";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio269849_PlaylistManager.setPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev706481.app753012.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio269849_track_files);
        intent.putExtra("com.mivorio.dev706481.app753012.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio269849_track_titles);
        intent.putExtra("com.mivorio.dev706481.app753012.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio269849_track_descriptions);
        intent.putExtra("com.mivorio.dev706481.app753012.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio269849_track_types);
        intent.putExtra("com.mivorio.dev706481.app753012.PlaylistManager.extra.FILENAME",
                "Audio269849_playlist.json");
        intent.putExtra("com.mivorio.dev706481.app753012.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter once with the row layout and the cache, afterwards only swapping its
     * playlist. It then scrolls to the row saved by savePlaylistState and, when a sync is pending,
     * starts track 0 if the service is stopped or paused on another playlist.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio269849));
                ((PlaylistAdapter) recyclerView.getAdapter()).setCache(audioCacheService);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (pendingPlaylistSync && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
                pendingPlaylistSync = false;
            }
        }
    }

    /**
     * The flag is forced false unless the service plays this playlist; play is shown when it is
     * false and pause when it is true.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying && isPlayingThisPlaylist()) {
            isPlaying = true;
        } else {
            isPlaying = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stores the first fully visible row, 0 when none is fully visible, plus the player state and
     * current track when a playlist exists; nothing is stored without a layout manager.
     * getPreferences gives a file private to this activity, separate from the mode preferences.
     */
    private void savePlaylistState() {
        int index = -1;
        if (layoutManager != null) {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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
     * Reads the saved name, defaulting to OFF; valueOf throws IllegalArgumentException for a name
     * that is not a RepeatMode. The fallbacks to the playlist, then the service, then OFF apply
     * only when no preferences object is returned.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev706481.app753012.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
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
     * Same scheme for shuffle, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev706481.app753012.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Marks the index as current, takes the item from the adapter and, when both the item and the
     * service exist, hands the playlist to the service and sends the play action with TRACK_INDEX;
     * before the adapter exists nothing is sent. The title view cache is reset so the next seek
     * bar update refreshes the title. When not yet bound, the same intent is used to bind and the
     * connection callback updates the seek bar; otherwise it is updated now.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev706481.app753012.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    // Brings the service's playlist in line with the given playlist and hands it to the service
    private void syncPlaylist(Playlist playlist) {
        // Nothing happens without a service or playlist; when the service has no playlist, the
        // given one is handed over as is.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist differs from this.playlist, the given playlist takes
                // the service's current track: the service's current index is reused if that entry
                // is the service's current item, otherwise the item is searched, first as an item
                // and then by URI. An index that is not valid, such as -1, leaves the current
                // track unchanged.
                if (!servicePlaylist.sameAs(this.playlist)) {
                    // A service playlist that matches neither is left alone, and the given
                    // playlist is not handed over.
                    if (!servicePlaylist.matches(playlist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1
                            || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem serviceTrack = audioService.getCurrentItem();
                        if (serviceTrack != null) {
                            index = playlist.indexOf(serviceTrack);
                            if (index == -1) {
                                index = playlist.indexOf(serviceTrack.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The given playlist takes the service's playback state before it is handed over.
                playlist.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Every key written here is read back in onCreate. The item key is written only while a lookup
     * runs, so its absence restores null, and the scroll offset is read from the dialog only while
     * it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The list position and player state are saved each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();

        retainingInstance = false;
    }

    /**
     * Marks a retained instance before delegating.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds the audio service with the START action only when no binding exists or is pending,
     * while the cache service is bound on every start, as onStop always unbinds it. Each receiver
     * is registered once per start. The final updateSeekBar may find no service yet;
     * onServiceConnected calls it again.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev706481.app753012.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev706481.app753012.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache opens this screen's own cache file once bound.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        // Cache broadcasts for finished downloads and for files already cached go to
        // AudioCacheServiceReceiver.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev706481.app753012.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev706481.app753012.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, filter);
        }

        // Five playback broadcasts are received; AudioServiceReceiver acts on all but
        // TRACK_CHANGED.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev706481.app753012.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev706481.app753012.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev706481.app753012.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev706481.app753012.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev706481.app753012.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev706481.app753012.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev706481.app753012.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // All five manager results are received; PLAYLIST_SAVED reaches the receiver but takes no
        // branch.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev706481.app753012.Audio269849.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.mivorio.dev706481.app753012.Audio269849.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev706481.app753012.Audio269849.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.mivorio.dev706481.app753012.Audio269849.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev706481.app753012.Audio269849.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateSeekBar();
    }

    /**
     * Play hands the playlist to the service and plays its current index, or index 0 without a
     * playlist. Previous and next go to the service only when it plays this playlist; otherwise
     * they only move the playlist's current track and redraw the rows without playing. The shuffle
     * indicator toggles the saved mode, and the repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS
     * and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev706481.app753012.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev706481.app753012.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getPreviousAction(),
                            null, this, audioService.getClass());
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
                    Intent intent = new Intent(
                            audioService.getNextAction(),
                            null, this, audioService.getClass());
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
                Playlist.ShuffleMode mode = loadShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = loadRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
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

    /**
     * Saves an expandable playlist, cancels the cache pass, unbinds both services, unregisters the
     * receivers, forgets cached views and stops the spinner. The cache service is unbound
     * unconditionally, matching the unconditional bind in onStart.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on every stop, unless the manager is saving or expanding.
        if (playlistExpandable && !Audio269849_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        // A pending binding is unbound too. Unbinding resets both flags, so the next onStart binds
        // again.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        unbindService(cacheServiceConnection);
        cacheServiceBound = false;
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Forgetting these makes the next start look them up again, and a null seek bar ends the
        // progressUpdater chain.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Keeps the service reference, refreshes the seek bar and starts blinking for a paused
     * service. A non-empty service playlist that matches this screen's replaces the field, so both
     * share one object, while a missing or empty one is replaced by this screen's playlist. A
     * pending sync then starts track 0, and the indicators are redrawn from the saved modes.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            serviceBound = true;

            updateSeekBar();

            // A paused service starts the blink timer, as the Paused broadcast does.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist that does not match is left alone, and this screen
                // keeps its own list.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                }

                if (pendingPlaylistSync) {
                    playTrackAt(0);
                    pendingPlaylistSync = false;
                }
            }

            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        // Called when the connection with the service disconnects
        // unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheServiceBound = true;

            // Switches to this screen's cache file before the adapter and the update pass read
            // entries from the cache.
            audioCacheService.switchCacheFile("Audio269849_cache.dat");
            // The rows offer the cache's actions, and a pass brings the entries up to date.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }
            // The task is kept in a field so onStop can cancel it, and its activity is set before
            // execute because the pass reads everything through it.
            cacheUpdateTask = new CacheUpdateTask();
            cacheUpdateTask.activity = Audio269849.this;
            cacheUpdateTask.execute();
        }

        // Called when the connection with the service disconnects
        // unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheHandle = null;
        }
    };

    /**
     * Reposts itself every second while the service plays; the chain ends when playback stops, the
     * service is gone or onStop has nulled the seek bar. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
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
     * Every broadcast is ignored unless the service plays this playlist. STATE_CHANGED parses the
     * state name and updates title, buttons, blinking and seek bar: Preparing and Stopped reset
     * the time to 0:00, Playing restarts progress updates, Paused starts blinking, and the rows
     * are redrawn after each state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev706481.app753012.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev706481.app753012.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev706481.app753012.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // The title is blanked after a stop unless it already shows no_track;
                            // for example a title "Song A" becomes empty.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev706481.app753012.broadcast.POSITION_CHANGED".equals(action)) {
                    // POSITION_CHANGED moves the seek bar to the given position, 0 when the extra
                    // is missing.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev706481.app753012.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev706481.app753012.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text shows no_track. A non-empty text is blanked while the service
                    // is stopped and the current title is not no_track, so the blank title set on
                    // stop stays.
                    String status = intent.getStringExtra("com.mivorio.dev706481.app753012.extra.NOW_PLAYING_TEXT");
                    if (status != null && status.length() != 0) {
                        if (audioService != null
                                && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            status = "";
                        }
                    } else {
                        status = getString(R.string.no_track);
                    }
                    setTrackTitle(status);
                } else if (!"com.mivorio.dev706481.app753012.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev706481.app753012.broadcast.ERROR".equals(action)) {
                    // Only the ERROR action reaches this branch; TRACK_CHANGED takes none. The
                    // error message, when present, replaces the title.
                    String message = intent.getStringExtra("com.mivorio.dev706481.app753012.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * isPlaying is taken before the playlist is replaced: true when a service exists and either
     * has no playlist or its playlist matches this screen's. LOADED and EXPANDED adopt the
     * manager's playlist with the saved modes, sync it with the service and redraw the list;
     * LOADED also saves it again and updates the seek bar and blinking. NOT_LOADED starts an
     * expansion, and EXPANDED or an ERROR with ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isPlaying = true;
            if (audioService == null || (audioService.getPlaylist() != null
                    && !audioService.getPlaylist().matches(playlist))) {
                isPlaying = false;
            }
            String action = intent.getAction();

            if ("com.mivorio.dev706481.app753012.Audio269849.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                // getPlaylist hands over the playlist the manager left behind. A null result means
                // there is nothing to adopt, and the broadcast changes nothing.
                Playlist playlist = Audio269849_PlaylistManager.getPlaylist();
                if (playlist != null) {
                    Audio269849.this.playlist = playlist;
                    Audio269849.this.playlist.repeatMode = repeatMode;
                    Audio269849.this.playlist.shuffleMode = shuffleMode;
                    syncPlaylist(Audio269849.this.playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    savePlaylist();
                    // isPlaying is true only with a non-null audioService, so this call always has
                    // a service.
                    if (isPlaying) {
                        audioService.setPlaylist(Audio269849.this.playlist);
                        audioService.errorCount = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev706481.app753012.Audio269849.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev706481.app753012.Audio269849.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist playlist = Audio269849_PlaylistManager.getPlaylist();
                if (playlist != null) {
                    Audio269849.this.playlist = playlist;
                    Audio269849.this.playlist.repeatMode = repeatMode;
                    Audio269849.this.playlist.shuffleMode = shuffleMode;
                    syncPlaylist(Audio269849.this.playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    if (isPlaying) {
                        audioService.setPlaylist(Audio269849.this.playlist);
                        audioService.errorCount = 0;
                    }
                }
                // The spinner stops even when the manager handed over no playlist.
                stopRefreshAnimation();
            } else if (!"com.mivorio.dev706481.app753012.Audio269849.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.mivorio.dev706481.app753012.Audio269849.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reaches this branch; a status that is not a PlaylistStatus
                // name makes valueOf throw IllegalArgumentException, and statuses other than
                // ERROR_EXPANDING change nothing.
                String status = intent.getStringExtra("com.mivorio.dev706481.app753012.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus error = PlaylistStatus.valueOf(status);
                    switch (error) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev706481.app753012.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev706481.app753012.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /** Plays a track of this playlist once a download asked to play it is in the cache. */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without AUTOPLAY true, or whose URI is not in this playlist and so gives
            // -1, are ignored.
            if (playlist != null && intent.getBooleanExtra("com.mivorio.dev706481.app753012.extra.AUTOPLAY", false)) {
                int index = playlist.indexOf(intent.getStringExtra("com.mivorio.dev706481.app753012.extra.FROM_URI"));
                if (index != -1) {
                    playTrackAt(index);
                }
            }
        }
    }

    /**
     * Without a title, the URL alone is used, with no details. With a title, whichever of artist,
     * album and year are present follow in parentheses, separated by commas. Example: title
     * "Intro", artist "Band", album "Live" gives "Intro (Band, Live)", plus a space and the URL
     * when hasShareableUri is true. The result is wrapped in the listening text; an empty name
     * gives empty text.
     */
    private String buildTrackLabel(AudioItem item) {
        String name = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                String url = item.uri;
                // Without a title the URI itself is the whole label, and hasShareableUri is not
                // checked.
                if (url != null && url.length() > 0) {
                    name = item.uri;
                }
            } else {
                name = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Example: title "Intro" with only year "1999" gives "Intro (1999)"; with album
                // "Live" and year "1999" it gives "Intro (Live, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    name += " (";
                    if (hasArtist) {
                        name += artist;
                        if (hasAlbum) {
                            name += ", " + album;
                        }
                        if (hasYear) {
                            name += ", " + year;
                        }
                    } else if (hasAlbum) {
                        name += album;
                        if (hasYear) {
                            name += ", " + year;
                        }
                    } else if (hasYear) {
                        name += year;
                    }
                    name += ")";
                }
                if (item.hasShareableUri()) {
                    if (name.length() > 0) {
                        name += " ";
                    }
                    name += item.uri;
                }
            }
        }
        // The listening text wraps any non-empty label; an empty label is returned as is, and the
        // callers then fall back to the app name.
        return name.length() > 0 ? getString(R.string.listening_to, name) : name;
    }

    /**
     * The running cache pass, cancelled and cleared in onStop.
     */
    private CacheUpdateTask cacheUpdateTask;

    /**
     * For an expandable playlist, a manager status of EXPANDED starts a new expansion and SAVED
     * reloads the saved file with a maximum age of one day; other statuses leave the playlist as
     * it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.onRestart();

            PlaylistStatus status = Audio269849_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Walks the playlist off the main thread and brings cache entries in line with files and
     * playback. A cached entry whose file is not found is marked uncached; with the cache setting
     * off the file is not checked, so every cached entry is marked uncached. With a service,
     * queued tracks are downloaded when auto-download is on, PLAYING or STREAMING entries that are
     * not the service's current track become STOPPED, and the current track becomes STREAMING,
     * PLAYING or PAUSED.
     */
    final class CacheUpdateTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set before execute; the pass reads the playlist and both services through it.
         */
        Audio269849 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean notify = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cleanup = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean same = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    // When the service plays another playlist, currentItem is an empty item, so no
                    // track counts as current.
                    if (same) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int length = activity.playlist.size();
                    for (int i = 0; i < length; i++) {
                        // Checked once per track, so a cancel from onStop ends the pass between
                        // tracks.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String path = track.uri;
                            boolean currentSourceMatch = track.matches(currentItem);
                            if (activity.audioCacheService.hasItem(path)) {
                                CacheItem item = activity.audioCacheService.getItem(path);
                                // Example: a cached entry whose stored file name no longer exists
                                // on disk gets false, and notify is set so the rows are redrawn.
                                if (item.cached) {
                                    boolean exists = false;
                                    if (cleanup) {
                                        if (activity.audioCacheService != null) {
                                            if (path != null && path.length() > 0) {
                                                String fileName = activity.audioCacheService.getString(path);
                                                File file = new File(fileName);
                                                if (file.exists()) {
                                                    exists = true;
                                                }
                                            }
                                        }
                                    }
                                    if (!exists) {
                                        activity.audioCacheService.putBoolean(path, false);
                                        notify = true;
                                    }
                                }
                                CacheItem.CacheStatus status = item.status;
                                // The else branch runs for every other status, and also for QUEUED
                                // when auto-download is off.
                                if (autoDownload && status == CacheItem.CacheStatus.QUEUED) {
                                    if (track.isDownloadable()) {
                                        if (!track.trackType.isLiveStream()) {
                                            activity.audioCacheService.download(path, false, false);
                                        }
                                    }
                                } else {
                                    if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
                                        if (!same || !currentSourceMatch) {
                                            activity.audioCacheService.putItemType(path, CacheItem.CacheStatus.STOPPED);
                                            notify = true;
                                        }
                                    }
                                }
                            }
                            // Runs for tracks without a cache entry too, so the service's current
                            // track gets a status either way.
                            if (same && currentSourceMatch) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.putItemType(path, CacheItem.CacheStatus.STREAMING);
                                        notify = true;
                                    } else {
                                        activity.audioCacheService.putItemType(path, CacheItem.CacheStatus.PLAYING);
                                        notify = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.putItemType(path, CacheItem.CacheStatus.PAUSED);
                                    notify = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file check runs, and statuses are left as they
                    // are.
                    int length = activity.playlist.size();
                    for (int i = 0; i < length; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String path = track.uri;
                            if (activity.audioCacheService.hasItem(path)) {
                                CacheItem item = activity.audioCacheService.getItem(path);
                                if (item.cached) {
                                    boolean exists = false;
                                    if (cleanup) {
                                        if (activity.audioCacheService != null) {
                                            if (path != null && path.length() > 0) {
                                                String fileName = activity.audioCacheService.getString(path);
                                                File file = new File(fileName);
                                                if (file.exists()) {
                                                    exists = true;
                                                }
                                            }
                                        }
                                    }
                                    if (!exists) {
                                        activity.audioCacheService.putBoolean(path, false);
                                        notify = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }

            return new Boolean(notify);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A cancelled pass redraws nothing; otherwise rows are redrawn only when an entry
            // changed.
            if (!isCancelled()) {
                if (result && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
