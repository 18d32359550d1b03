/*
 * Runs load, expand and save requests for a playlist on the service's worker thread, one intent at
 * a time, and reports each outcome as a broadcast. The last playlist that was loaded or expanded
 * is kept in a static field, so later expand and save requests act on whatever that field holds.
 * Each status change is also written to private shared preferences, so the static helpers at the
 * end can read progress from another component. A cancel intent is caught in onStartCommand,
 * before it is queued, and marks the loader and expander so the running operation can see it.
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

public class Audio269856_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance and can be read through the static accessors.
	 * In this class it is replaced only by a successful load or expand.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Set only by a cancel intent on the main thread and read on the worker thread, hence
	 * volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status. setStatus also persists it, and broadcastError reads it
	 * for the STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Load and save share this field, so onDestroy and cancel act on whichever of them ran last.
	 */
	private volatile Playlist.PlaylistFile playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;

	public Audio269856_PlaylistManager() {
		super("Audio269856_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Cancel any partial loading or saving
		if (status != PlaylistStatus.SAVING && this.playlistLoader != null && (this.playlistLoader.isLoading()|| playlistLoader.isSaving())) {
			// The SAVING check means a save that is under way is not cancelled when the service is
			// destroyed. A pending load is cancelled by setting its state directly.
			this.playlistLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
		// Cancel any partial expanding
		if (this.playlistExpander != null && (this.playlistExpander.isPending()|| this.playlistExpander.isRunning())) {
			this.playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Check if we should cancel the loading or saving operation
		if (intent != null
			&& "com.mivorio.dev706481.app753012.Audio269856.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			// Cancel
			cancelled = true;
			// If loading or saving then stop that
			if (this.playlistLoader != null) {
				this.playlistLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
			// If expanding then stop that
			if (this.playlistExpander != null) {
				this.playlistExpander.cancel();
			}
			// Stop ourselves
			stopSelf();
		}
		
		// A cancel intent is still passed to super, so it is queued too and later reaches
		// onHandleIntent, which ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev706481.app753012.Audio269856.PlaylistManager.action.LOAD".equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				// Get the filename
				final String filename = intent
					.getStringExtra("com.mivorio.dev706481.app753012.PlaylistManager.extra.FILENAME");
				// Get the maximum age, one day by default
				long maxAgeMilliSecs = intent
					.getLongExtra("com.mivorio.dev706481.app753012.PlaylistManager.extra.MAX_AGE_MILLISECS",
						      DateUtils.DAY_IN_MILLIS);
				// A missing or empty filename is rejected before any file access. For a null name
				// the error broadcast carries no FILENAME extra.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				} else {
					// Try and load the playlist
					final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Did we get a playlist?
					if (cancelled
						|| ((playlistLoader != null) && playlistLoader
							.isCancelled())
						|| ((playlistExpander != null) && playlistExpander
							.isCancelled())) {
						// The cancel checks come before the result check, so a playlist that loads
						// just before a cancel is dropped and currentPlaylist stays unchanged.
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} else if (playlist != null) {
						// Yes so broadcast loaded event
						if (playlist != null) {
							final Intent loadedIntent = new Intent();
							loadedIntent
								.setAction("com.mivorio.dev706481.app753012.Audio269856.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced only after the cancel check. Status
							// stays at whatever loadPlaylist set, which is FRESH on this path.
							currentPlaylist = playlist;
							loadedIntent
								.putExtra(
									"com.mivorio.dev706481.app753012.PlaylistManager.extra.FILENAME",
									filename);
							sendBroadcast(loadedIntent);
						}
					} else {
						// No so broadcast not loaded event
						final Intent notloadedIntent = new Intent();
						notloadedIntent
							.setAction("com.mivorio.dev706481.app753012.Audio269856.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notloadedIntent
							.addCategory(Intent.CATEGORY_DEFAULT);
						// This carries whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						notloadedIntent.putExtra(
							"com.mivorio.dev706481.app753012.PlaylistManager.extra.STATUS",
							status.name());
						notloadedIntent
							.putExtra(
								"com.mivorio.dev706481.app753012.PlaylistManager.extra.FILENAME",
								filename);
						sendBroadcast(notloadedIntent);
					}
				}
			} else if ("com.mivorio.dev706481.app753012.Audio269856.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				// Get the current playlist
				final Playlist playlist = currentPlaylist;
				// Check we got one
				if (playlist != null) {
					// Read the parameters
					final String id = playlist.id;
					// Each missing resource-id extra defaults to 0. The four ids select the string
					// arrays that are handed to addTracks together.
					final int filesResId = intent.getIntExtra(
						"com.mivorio.dev706481.app753012.PlaylistManager.extra.FILES_RES_ID",
						0);
					final int titlesResId = intent.getIntExtra(
						"com.mivorio.dev706481.app753012.PlaylistManager.extra.TITLES_RES_ID",
						0);
					final int descriptionsResId = intent
						.getIntExtra(
							"com.mivorio.dev706481.app753012.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							0);
					final int trackTypesResId = intent
						.getIntExtra(
							"com.mivorio.dev706481.app753012.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							0);
					final String filename = intent
						.getStringExtra("com.mivorio.dev706481.app753012.PlaylistManager.extra.FILENAME");
					// Example: with no FILENAME extra the filename is null, and !"".equals(null)
					// is true, so the flag can still be set. In that case savePlaylist rejects the
					// null name with ERROR_SAVING.
					final boolean saveAfterExpanding = (!""
						.equals(filename))
						&& (intent
							.getBooleanExtra(
								"com.mivorio.dev706481.app753012.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
								false));
					// Check we haven't been cancelled
					if (cancelled) {
						// A cancel that arrives before expansion starts returns here, before any
						// expander exists.
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, id);
						return;
					} else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The expanded playlist keeps the id, title, timestamps, description
							// and saved load count. Its tracks come only from the resource arrays.
							this.playlistExpander = new Playlist.PlaylistBuilder(this,
								playlist.id, playlist.title);
							if (this.playlistExpander != null) {
								// Get the files array
								String[] files = resources
									.getStringArray(filesResId);
								String[] titles = resources
									.getStringArray(titlesResId);
								String[] descriptions = resources
									.getStringArray(descriptionsResId);
								String[] trackTypes = resources
									.getStringArray(trackTypesResId);
								// Set the new playlist's properties
								this.playlistExpander.loadTimestamp = playlist.loadTimestamp;
								this.playlistExpander.lastModified = playlist.lastModified;
								this.playlistExpander.description = playlist.description;
								this.playlistExpander.savedLoadCount = playlist.savedLoadCount;
								// Add the tracks and finish expanding
								expandedPlaylist = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Check we haven't been cancelled
					if ((playlistExpander != null)
						&& (this.playlistExpander.isCancelled())) {
						// The expander's own cancelled state catches a cancel that arrives while
						// tracks are being added or built. The cancelled flag is not checked again
						// here.
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, id);
					} else if (expandedPlaylist != null) {
						// The optional save further down sets status again, to SAVING and then to
						// SAVED or ERROR_SAVING, so EXPANDED may not be the last stored status.
						this.setStatus(PlaylistStatus.EXPANDED);
						// Broadcast the event
						if (expandedPlaylist != null) {
							final Intent intentExpandedPlaylist = new Intent();
							intentExpandedPlaylist
								.setAction("com.mivorio.dev706481.app753012.Audio269856.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							intentExpandedPlaylist
								.addCategory(Intent.CATEGORY_DEFAULT);
							// The field is replaced before the broadcast is sent, so a receiver
							// that calls getCurrentPlaylist sees the expanded playlist.
							currentPlaylist = expandedPlaylist;
							intentExpandedPlaylist
								.putExtra(
									"com.mivorio.dev706481.app753012.PlaylistManager.extra.PLAYLIST_ID",
									expandedPlaylist.id);
							sendBroadcast(intentExpandedPlaylist);
						}
						if (saveAfterExpanding) {
							this.savePlaylist(expandedPlaylist, filename);
						}
					} else {
						// Reached when resources or the builder are null or when build returned
						// null.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, id);
					}
				} else {
					// There is no current playlist to expand, so the error carries neither a
					// filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			} else if ("com.mivorio.dev706481.app753012.Audio269856.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again and reports a null current playlist or a bad
				// filename as ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				// Get the filename
				final String filename = intent
					.getStringExtra("com.mivorio.dev706481.app753012.PlaylistManager.extra.FILENAME");
				// Save the playlist
				this.savePlaylist(currentPlaylist, filename);
			} else if ("com.mivorio.dev706481.app753012.Audio269856.PlaylistManager.action.CANCEL".equals(action)) {
				// Nothing to do here; cancelling is handled in onStartCommand()
			}
		}
	}

	/**
	 * Returns a playlist only when the file loads and is fresh; any other case returns null and
	 * leaves the reason in status. Example: with the default maxAge of 86,400,000 ms, a file
	 * stamped 90,000,000 ms ago is STALE. A timestamp in the future gives a negative age and is
	 * also STALE, and a maxAge of 0 or less turns the age check off.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistFile();
		if (playlistLoader != null) {
			try {
				// The time is taken before the load, so time spent reading the file is not counted
				// in the playlist's age.
				long millisNow = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A cancelled or failed load returns null; a cancelled one leaves status at LOADING.
				if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
					// Not loaded
					if (playlistLoader.isFailed()) {
						this.setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					long playlistAgeMs = millisNow - playlistLoader.timestamp;
					if (maxAgeMilliSecs > 0
						&& (playlistAgeMs < 0 || playlistAgeMs > maxAgeMilliSecs)) {
						this.setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.toPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException fne) {
				// FileNotFoundException is a subclass of IOException and is caught first, so a
				// missing file is NOT_FOUND and any other I/O failure is ERROR_LOADING.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader makes onDestroy and cancel target this save instead of an
			// earlier load.
			playlistLoader = new Playlist.PlaylistFile(playlist);
			if (playlistLoader == null) {
				return;
			} else {
				try {
					playlistLoader.save(this, filename);
					// The saved broadcast is sent only after save returns without an exception.
					this.setStatus(PlaylistStatus.SAVED);
					final Intent savedIntent = new Intent();
					savedIntent
						.setAction("com.mivorio.dev706481.app753012.Audio269856.PlaylistManager.broadcast.PLAYLIST_SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.mivorio.dev706481.app753012.PlaylistManager.extra.FILENAME",
						filename);
					sendBroadcast(savedIntent);
				} catch (IOException e) {
					e.printStackTrace();
					this.setStatus(PlaylistStatus.ERROR_SAVING);
					this.broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * The status is saved with commit(), which writes synchronously on the worker thread, so a
	 * getStatus call from another component that runs after this returns sees the new value.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		this.status = newStatus;
		final SharedPreferences settings = this
			.getSharedPreferences(
				"com.mivorio.dev706481.app753012.Audio269856.PlaylistManager",
				Context.MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				// The status is stored under its enum name, and getStatus turns it back into an
				// enum with valueOf.
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra comes from the field, so callers set the status before calling this.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction("com.mivorio.dev706481.app753012.Audio269856.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.mivorio.dev706481.app753012.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			errorIntent.putExtra("com.mivorio.dev706481.app753012.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra("com.mivorio.dev706481.app753012.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(errorIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = context
			.getSharedPreferences(
				"com.mivorio.dev706481.app753012.Audio269856.PlaylistManager",
				Context.MODE_PRIVATE);
		// Returns UNKNOWN until setStatus has written a value.
		if ((settings != null) && settings.contains("STATUS")) {
			status = PlaylistStatus.valueOf(settings
				.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as saving here and also as loading in isLoading, so both return true
		// during expansion.
		return (status == PlaylistStatus.SAVING) 
			|| (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) 
			|| (status == PlaylistStatus.EXPANDING);
	}
}
