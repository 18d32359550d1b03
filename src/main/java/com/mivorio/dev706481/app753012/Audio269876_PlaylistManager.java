package com.mivorio.dev706481.app753012;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio269876_PlaylistManager extends IntentService {
    public final static String PREF_KEYS_PREFERENCES_NAME = "com.mivorio.dev706481.app753012.Audio269876.PlaylistManager";
    public final static String PREF_KEYS_STATUS = "STATUS";

    // 24 hours
    private final static long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000L;

    /**
     * Static, so it outlives each service instance for as long as the process lives. It is not
     * persisted.
     */
    private static Playlist currentPlaylist;

    /**
     * Written by the worker thread and read by broadcastError and onDestroy. The copy in
     * SharedPreferences is what readStatus returns to other components.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistFile storage;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;

    /**
     * The action to load a playlist from the file named in EXTRA_FILENAME.
     */
    private final static String ACTION_LOAD = "com.mivorio.dev706481.app753012.Audio269876.PlaylistManager.action.LOAD";

    /**
     * The playlist saved in the file named in EXTRA_FILENAME is available.
     * This is sent in response to action ACTION_LOAD. PlaylistManager will
     * have recorded the loaded playlist as the current playlist.
     */
    public final static String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev706481.app753012.Audio269876.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * The playlist saved in the file named in EXTRA_FILENAME is not available.
     * This is sent in response to action ACTION_LOAD. The PlaylistStatus that
     * describes the reason why the playlist was not loaded is in EXTRA_STATUS
     * and can also be read with PlaylistManager.readStatus().
     */
    public final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev706481.app753012.Audio269876.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * The action to expand the current playlist into a new playlist and make
     * that the current playlist.
     */
    public final static String ACTION_EXPAND = "com.mivorio.dev706481.app753012.Audio269876.PlaylistManager.action.EXPAND";

    /**
     * The current playlist has been expanded into a new playlist. This is sent
     * in response to action ACTION_EXPAND. The new playlist with the same
     * playlistId will have been made the current playlist. If requested, it is
     * saved afterwards.
     */
    public final static String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev706481.app753012.Audio269876.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * The action to save the current playlist with the file name in
     * EXTRA_FILENAME.
     */
    public final static String ACTION_SAVE = "com.mivorio.dev706481.app753012.Audio269876.PlaylistManager.action.SAVE";

    /**
     * The current playlist has been saved in the file named in EXTRA_FILENAME.
     * This is sent in response to ACTION_SAVE. Either, make a note of the file
     * name for future reference or ignore it.
     */
    public final static String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev706481.app753012.Audio269876.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * The action to cancel the any actions in progress.
     */
    public final static String ACTION_CANCEL = "com.mivorio.dev706481.app753012.Audio269876.PlaylistManager.action.CANCEL";

    /**
     * An error has occurred.
     */
    public final static String BROADCAST_ERROR = "com.mivorio.dev706481.app753012.Audio269876.PlaylistManager.broadcast.ERROR";

    /**
     * Intent Extra Keys.
     * <p>
     * PlaylistManager.extra.STATUS<br/>
     * When the broadcast {@value #BROADCAST_ERROR} or
     * {@value #BROADCAST_PLAYLIST_NOT_LOADED} is sent, then you can find more
     * information about the problem in the PlaylistStatus with this key. This
     * locate the PlaylistStatus by name().
     * <p>
     * PlaylistManager.extra.FILENAME<br/>
     * When the broadcast {@value #BROADCAST_ERROR} is sent, then you can find
     * the filename which was being loaded or saved, with this key.
     * <p>
     * PlaylistManager.extra.PLAYLIST_ID<br/>
     * When the broadcast {@value #BROADCAST_ERROR} is sent, then you can find
     * the playlist id of the playlist being expanded, with this key.
     * <p>
     * PlaylistManager.extra.MAX_AGE_MILLISECS<br/>
     * If this age in milliseconds is greater than zero, the playlist file is
     * only loaded if its age is not negative and not greater than this age.
     * Otherwise, the file is "stale" and it will not be loaded.
     */
    public final static String EXTRA_STATUS = "com.mivorio.dev706481.app753012.PlaylistManager.extra.STATUS";
    public final static String EXTRA_FILENAME = "com.mivorio.dev706481.app753012.PlaylistManager.extra.FILENAME";
    public final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev706481.app753012.PlaylistManager.extra.PLAYLIST_ID";
    public final static String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev706481.app753012.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev706481.app753012.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public final static String EXTRA_FILES_RES_ID = "com.mivorio.dev706481.app753012.PlaylistManager.extra.FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID = "com.mivorio.dev706481.app753012.PlaylistManager.extra.TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev706481.app753012.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev706481.app753012.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public Audio269876_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio269876_PlaylistManager");
    }

    static boolean isExpanding(final ContextWrapper context) {
        return Audio269876_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading and as saving, because expansion replaces the current playlist
     * and may save it afterwards.
     */
    static boolean isLoading(final ContextWrapper context) {
        PlaylistStatus currentStatus = Audio269876_PlaylistManager.readStatus(context);
        return currentStatus == PlaylistStatus.LOADING
                || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper context) {
        PlaylistStatus currentStatus = Audio269876_PlaylistManager.readStatus(context);
        return currentStatus == PlaylistStatus.SAVING
                || currentStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns the current playlist. It is possible that null is returned.
     * Check readStatus() for the state of the PlaylistManager.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * This static method is used to inspect the status of the PlaylistManager.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus statusToReturn = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                PREF_KEYS_PREFERENCES_NAME, Context.MODE_PRIVATE
        );
        if (prefs != null) {
            if (prefs.contains(PREF_KEYS_STATUS)) {
                // valueOf throws IllegalArgumentException for a name that is not a constant.
                // Renaming a PlaylistStatus constant breaks any status already stored under the
                // old name.
                statusToReturn = PlaylistStatus.valueOf(prefs.getString(
                        PREF_KEYS_STATUS, PlaylistStatus.UNKNOWN.name()
                ));
            }
        }
        return statusToReturn;
    }

    /**
     * Allows you to set a new current playlist. This method will be called for
     * you by the PlaylistManager when playlists are loaded or expanded (the new
     * expanded playlist will be made current).
     *
     * @param currentPlaylist
     */
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audio269876_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    private Playlist loadPlaylist(
            final String filename,
            long maxAgeMillisecs
    ) {
        Playlist loadedPlaylist = null;
        storage = new Playlist.PlaylistFile();
        if (storage != null) {
            try {
                // Load
                long timeNow = System.currentTimeMillis();
                storage.load(
                        this,
                        filename
                );
                // A cancelled load returns null without changing the status set by the caller; a
                // failed one sets ERROR_LOADING.
                if (!storage.isCancelled()
                        && !storage.isFailed()) {
                    boolean loadFile = true;
                    // For example, with the default maximum of 86,400,000 ms, a file stamped 25
                    // hours ago has an age of 90,000,000 ms and is STALE. A timestamp in the
                    // future gives a negative age and is also STALE. A maximum of zero or less
                    // turns the check off.
                    long age = timeNow - storage.timestamp;
                    if ((maxAgeMillisecs > 0)
                            && ((age < 0) || (age > maxAgeMillisecs))) {
                        updateStatus(PlaylistStatus.STALE);
                        loadFile = false;
                    }
                    if (loadFile) {
                        loadedPlaylist = storage.toPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                    }
                } else if (storage.isFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    private void savePlaylist(
            final Playlist playlist,
            final String filename
    ) {
        // A null playlist or a null or empty filename is reported as ERROR_SAVING without touching
        // storage.
        if ((playlist == null)
                || (filename == null)
                || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            updateStatus(PlaylistStatus.SAVING);
            storage = new Playlist.PlaylistFile(playlist);
            if (storage != null) {
                try {
                    storage.save(
                            this,
                            filename
                    );
                    // SAVED is recorded before the broadcast, so readStatus already reports it
                    // when listeners receive BROADCAST_PLAYLIST_SAVED.
                    updateStatus(PlaylistStatus.SAVED);
                    // Notify listeners of the saved playlist
                    Intent intentToBroadcast = new Intent();
                    intentToBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    intentToBroadcast.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(intentToBroadcast);
                } catch (IOException e) {
                    e.printStackTrace();
                    updateStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void updateStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(
                PREF_KEYS_PREFERENCES_NAME, Context.MODE_PRIVATE
        );
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_KEYS_STATUS, newStatus.name());
                // commit() writes synchronously, so a receiver that calls readStatus() after any
                // later broadcast sees this status.
                editor.commit();
            }
        }
    }

    private void broadcastError(
            final String filename,
            final String currentPlaylistId
    ) {
        // Notify listeners of the error
        Intent intentToBroadcast = new Intent();
        intentToBroadcast.setAction(BROADCAST_ERROR);
        intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status field is read here, so callers must call updateStatus before broadcastError.
        intentToBroadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intentToBroadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (currentPlaylistId != null) {
            intentToBroadcast.putExtra(EXTRA_PLAYLIST_ID, currentPlaylistId);
        }
        sendBroadcast(intentToBroadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish so the file is written completely. Only loads and
        // expansions are cancelled when the service is destroyed.
        if ((status != PlaylistStatus.SAVING)
                && (storage != null)
                && (storage.isLoading() || storage.isSaving())) {
            storage.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        if ((expander != null)
                && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS
                );
                if ((filename == null) || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation takes priority over the load result: a cancelled load reports
                    // CANCELLED_LOADING through BROADCAST_ERROR, even if a playlist was read.
                    if (!cancelled &&
                            ((storage == null) || !storage.isCancelled()) &&
                            ((expander == null) || !expander.isCancelled())
                            ) {
                        if (loadedPlaylist != null) {
                            // Notify listeners of the loaded playlist
                            if (loadedPlaylist != null) {
                                Intent intentToBroadcast = new Intent();
                                intentToBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The current playlist is set before the broadcast, so receivers
                                // calling getCurrentPlaylist() get the loaded playlist.
                                setCurrentPlaylist(loadedPlaylist);
                                intentToBroadcast.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(intentToBroadcast);
                            }
                        } else {
                            Intent intentToBroadcast = new Intent();
                            intentToBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status explains the failure, for example STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            intentToBroadcast.putExtra(EXTRA_STATUS, status.name());
                            intentToBroadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(intentToBroadcast);
                        }
                    } else {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                String filename = null;
                boolean saveAfterExpanding = false;
                Playlist expandedPlaylist = null;
                Playlist playlistToExpand = getCurrentPlaylist();
                if (playlistToExpand != null) {
                    // The id is captured before expansion so that error broadcasts can report it
                    // even when no expanded playlist is built.
                    String expandedPlaylistId = playlistToExpand.id;
                    // Get the tracks from resources
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename still passes this test. savePlaylist then rejects the
                    // null name with ERROR_SAVING after the EXPANDED broadcast has been sent.
                    saveAfterExpanding = (!"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistBuilder(
                                    this,
                                    playlistToExpand.id,
                                    playlistToExpand.title
                            );
                            if (expander != null) {
                                String[] filenames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Carry the playlist's own properties over to the expanded playlist
                                Playlist.PlaylistBuilder expanderFromPlaylist = expander;
                                expanderFromPlaylist.description = playlistToExpand.description;
                                expanderFromPlaylist.author = playlistToExpand.author;
                                expanderFromPlaylist.genre = playlistToExpand.genre;
                                expanderFromPlaylist.image = playlistToExpand.image;
                                // The expanded playlist keeps the id and title of the current
                                // playlist. Only its tracks come from the resource arrays.
                                expandedPlaylist = expanderFromPlaylist.addTracks(
                                        filenames, titles, descriptions, trackTypes
                                ).build();
                            }
                        }
                    }
                    // This is checked after building, so a cancel that arrives during addTracks or
                    // build discards the result as CANCELLED_EXPANDING.
                    if ((expander != null) && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandedPlaylistId);
                    } else if (expandedPlaylist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        // Notify listeners of the expanded playlist
                        if (expandedPlaylist != null) {
                            Intent intentToBroadcast = new Intent();
                            intentToBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced before the broadcast, so receivers
                            // see the expanded playlist.
                            setCurrentPlaylist(expandedPlaylist);
                            intentToBroadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(intentToBroadcast);
                        }
                        // The save runs only after the EXPANDED broadcast, so the status moves on
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            // Try to save the playlist if requested
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, expandedPlaylistId);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // If there is no current playlist, savePlaylist turns this into ERROR_SAVING and
                // sends BROADCAST_ERROR.
                updateStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Any cancellation is done in the onStartCommand(Intent, int, int) method.
            }
        }
    }

    /**
     * Called every time a client starts the service by calling
     * {@link Context#startService}. For an Intent with the
     * {@link #ACTION_CANCEL} action, PlaylistManager flags cancellation,
     * cancels the current load, save or expansion work and stops itself.
     */
    @Override
    public int onStartCommand(
            final Intent intent,
            int flags,
            int startId
    ) {
        // This runs on the main thread, while onHandleIntent runs on the single worker thread one
        // intent at a time. Cancellation is handled here so that it takes effect on the work
        // already running instead of waiting in the queue behind it. This is also why the fields
        // it writes are volatile.
        if ((intent != null)
                && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            // Should honour this straight away
            if (storage != null) {
                storage.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf() leads to onDestroy, which also stops any pending or running load or
            // expansion.
            stopSelf();
        }
        // The cancel intent is still passed on and queued, so onHandleIntent must treat
        // ACTION_CANCEL as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }
}
