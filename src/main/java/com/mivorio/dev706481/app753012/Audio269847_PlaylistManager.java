/*
 * A background service that runs LOAD, EXPAND and SAVE requests one at a time on a worker thread
 * for a single playlist held in a static field. LOAD reads a saved file through a PlaylistFile and
 * keeps it only when it is fresh; EXPAND rebuilds the current playlist with tracks from four
 * string-array resources and can save the result; SAVE writes the current playlist to a file. Each
 * step records a PlaylistStatus in a volatile field and also in shared preferences, so the static
 * helpers can report progress from any context. A CANCEL intent is handled in onStartCommand on
 * the main thread, where it flags the loader and expander that the worker is using.
 */
package com.mivorio.dev706481.app753012;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio269847_PlaylistManager extends IntentService {
    /**
     * Shared by every instance and kept for the life of the process; it is replaced only after a
     * successful load or expand.
     */
    private static Playlist currentPlaylist;

    /**
     * Holds the last status passed to setStatus; broadcastError reads it for the STATUS extra, so
     * callers set the status before they broadcast.
     */
    private volatile PlaylistStatus status;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and set this object's
     * state to CANCELLED while the worker thread is still using it.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by CANCEL and never reset, so any later LOAD or EXPAND in the same instance ends as
     * cancelled.
     */
    private volatile boolean cancelled;

    public Audio269847_PlaylistManager() {
        super("Audio269847_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
        this.cancelled = false;
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns a playlist only when the saved copy is fresh. Otherwise it returns null with status
     * STALE, NOT_FOUND or ERROR_LOADING (also for a file that is not a saved playlist). A cancelled
     * load returns null and leaves status unchanged.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;
        // The loader is stored in the field before load starts, so a CANCEL that arrives during
        // the read can mark it as cancelled.
        this.loader = new Playlist.PlaylistFile();
        if (this.loader != null) {
            try {
                // The time is taken before reading, so the age is measured from the start of the
                // load.
                final long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && !this.loader.isFailed()) {
                    // Example: timestamp 1000 and now 4000 give an age of 3000, which passes the
                    // one-day default. A timestamp later than now gives a negative age, which
                    // counts as STALE.
                    final long age = now - this.loader.timestamp;
                    // a max age of zero or less means the saved playlist never goes stale
                    if (maxAge <= 0L || (age >= 0L && age <= maxAge)) {
                        playlist = this.loader.toPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                    }
                    else {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (this.loader.isFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                // Read errors other than a missing file end up here and are reported as
                // ERROR_LOADING.
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status saved in preferences, not the instance field, so it works from an activity
     * even when no service is running. It returns UNKNOWN if no status was ever saved; a stored
     * name that matches no constant makes valueOf throw.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences statePrefs = context.getSharedPreferences("com.mivorio.dev706481.app753012.Audio269847.PlaylistManager", Context.MODE_PRIVATE);
        if (statePrefs != null && statePrefs.contains("STATUS")) {
            final String statusName = statePrefs.getString("STATUS", status.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    static void setPlaylist(final Playlist playlist) {
        Audio269847_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the write and goes straight to
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistFile(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                final Intent broadcast = new Intent();
                broadcast.setAction("com.mivorio.dev706481.app753012.Audio269847.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory("android.intent.category.DEFAULT");
                broadcast.putExtra("com.mivorio.dev706481.app753012.PlaylistManager.extra.FILENAME", filename);
                this.sendBroadcast(broadcast);
                // Returning here skips the error path below; only the success path sends
                // PLAYLIST_SAVED.
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached on bad arguments or when save throws IOException.
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so getStatus sees the new value as soon as this returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences statePrefs = this.getSharedPreferences("com.mivorio.dev706481.app753012.Audio269847.PlaylistManager", Context.MODE_PRIVATE);
        if (statePrefs != null) {
            final SharedPreferences.Editor editor = statePrefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is always present; FILENAME and PLAYLIST_ID are added only when non-null,
     * so receivers must check for them before use.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev706481.app753012.Audio269847.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.mivorio.dev706481.app753012.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            broadcast.putExtra("com.mivorio.dev706481.app753012.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.mivorio.dev706481.app753012.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.sendBroadcast(broadcast);
    }

    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Like the other helpers, this reads the saved status, so a status left behind when a process
     * dies still counts as busy.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus curStatus = getStatus(context);
        return curStatus == PlaylistStatus.LOADING || curStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus curStatus = getStatus(context);
        return curStatus == PlaylistStatus.SAVING || curStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A load or save is cancelled only if the status is not SAVING, so a save that is under
        // way is allowed to finish.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isLoading() || this.loader.isSaving())) {
            this.loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        // A pending or running expander is stopped so no build goes on after the service is gone.
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev706481.app753012.Audio269847.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev706481.app753012.PlaylistManager.extra.FILENAME");
                // The default max age is one day.
                final long maxAge = intent.getLongExtra("com.mivorio.dev706481.app753012.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename fails at once with ERROR_LOADING and never touches
                // the loader.
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = this.loadPlaylist(filename, maxAge);
                    // Any one of the three cancel signals overrides the result, so a playlist that
                    // loaded fine is still dropped and reported as CANCELLED_LOADING.
                    if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                        if (playlist != null) {
                            // Calls the static setter through the instance; this replaces the
                            // playlist for the whole process.
                            this.setPlaylist(playlist);
                            final Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev706481.app753012.Audio269847.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            broadcast.putExtra("com.mivorio.dev706481.app753012.PlaylistManager.extra.FILENAME", filename);
                            this.sendBroadcast(broadcast);
                        }
                        else {
                            final Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev706481.app753012.Audio269847.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            // STATUS tells receivers the reason: STALE, NOT_FOUND or ERROR_LOADING.
                            broadcast.putExtra("com.mivorio.dev706481.app753012.PlaylistManager.extra.STATUS", this.status.name());
                            broadcast.putExtra("com.mivorio.dev706481.app753012.PlaylistManager.extra.FILENAME", filename);
                            this.sendBroadcast(broadcast);
                        }
                    }
                    else {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            }
            else if ("com.mivorio.dev706481.app753012.Audio269847.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPANDING is saved before any checks, so isExpanding reports true during the
                // whole build, including the resource reads.
                this.setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = getPlaylist();
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // All four resource IDs must be supplied; the default 0 is never a valid
                    // Android resource ID.
                    final int filesId = intent.getIntExtra("com.mivorio.dev706481.app753012.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesId = intent.getIntExtra("com.mivorio.dev706481.app753012.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descsId = intent.getIntExtra("com.mivorio.dev706481.app753012.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int typeId = intent.getIntExtra("com.mivorio.dev706481.app753012.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev706481.app753012.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off. A missing (null) filename passes this
                    // check, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev706481.app753012.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist newPlaylist = null;
                    // A CANCEL received before the build starts ends with CANCELLED_EXPANDING and
                    // the old playlist's ID.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // The builder is stored in the field before tracks are added, so
                            // CANCEL and onDestroy can reach it mid-build.
                            this.expander = new Playlist.PlaylistBuilder(this, playlist.id, playlist.title);
                            if (this.expander != null) {
                                final String[] files = resources.getStringArray(filesId);
                                final String[] titles = resources.getStringArray(titlesId);
                                final String[] descs = resources.getStringArray(descsId);
                                final String[] types = resources.getStringArray(typeId);
                                final Playlist.PlaylistBuilder expander = this.expander;
                                // Author, url, description and image carry over from the current
                                // playlist; only the tracks come from resources.
                                expander.author = playlist.author;
                                expander.url = playlist.url;
                                expander.description = playlist.description;
                                expander.image = playlist.image;
                                // The four arrays are passed side by side, one entry per track, in
                                // the same order as their resource IDs.
                                newPlaylist = expander.addTracks(files, titles, descs, types).build();
                            }
                        }
                    }
                    // The cancel check comes before the success check, so a build cancelled late
                    // is reported as cancelled even if it returned a playlist.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                    else if (newPlaylist != null) {
                        // EXPANDED is set and broadcast before any save, so the status then moves
                        // on to SAVING and then SAVED or ERROR_SAVING.
                        this.setStatus(PlaylistStatus.EXPANDED);
                        if (newPlaylist != null) {
                            this.setPlaylist(newPlaylist);
                            final Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev706481.app753012.Audio269847.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            broadcast.putExtra("com.mivorio.dev706481.app753012.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                            this.sendBroadcast(broadcast);
                        }
                        if (saveAfterExpand) {
                            this.savePlaylist(newPlaylist, filename);
                        }
                    }
                    else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                }
                else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither a filename nor an ID.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else if ("com.mivorio.dev706481.app753012.Audio269847.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again itself, or moves to ERROR_SAVING if the playlist
                // is null or the filename is empty.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(getPlaylist(), intent.getStringExtra("com.mivorio.dev706481.app753012.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.mivorio.dev706481.app753012.Audio269847.PlaylistManager.action.CANCEL".equals(action)) {}
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // CANCEL is caught here, on the main thread, because onHandleIntent runs only after
        // earlier queued intents finish. By then a running load or expand would already be over.
        if (intent != null && "com.mivorio.dev706481.app753012.Audio269847.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        // The CANCEL intent is still passed on and queued; onHandleIntent ignores it in its empty
        // branch.
        return super.onStartCommand(intent, flags, startId);
    }
}
