/*
 * Runs playlist loading, expansion from string-array resources and saving on the IntentService
 * worker thread, one queued intent at a time, and reports each outcome by broadcast.
 * onHandleIntent dispatches on the action. A load fills the static currentPlaylist through
 * loadPlaylistFile. An expand builds a new playlist from the current one plus four resource arrays
 * and may then save it, and a save writes currentPlaylist to a file. Each step records a
 * PlaylistStatus both in a volatile field and in private shared preferences, so other components
 * can query progress through the static readStatus helpers. Cancellation arrives through
 * onStartCommand on the main thread, which flags the shared file and builder objects that the
 * worker checks once a load or build returns.
 */
package com.mivorio.dev706481.app753012;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio269849_PlaylistManager extends IntentService {
    
	/**
	 * Private preferences file holding the status name under the key STATUS; setStatus writes it
	 * and readStatus reads it.
	 */
	private static final String PREFERENCES_NAME = "com.mivorio.dev706481.app753012.Audio269849.PlaylistManager";

	/**
	 * LOAD and SAVE take EXTRA_FILENAME, and LOAD also takes EXTRA_MAX_AGE_MILLISECS. EXPAND takes
	 * the four resource-id extras plus an optional file name and save flag. CANCEL is acted on in
	 * onStartCommand.
	 */
	public static final String ACTION_LOAD = "com.mivorio.dev706481.app753012.Audio269849.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev706481.app753012.Audio269849.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev706481.app753012.Audio269849.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev706481.app753012.Audio269849.PlaylistManager.action.CANCEL";

	/**
	 * LOADED and SAVED carry the file name, NOT_LOADED carries the status and file name, and
	 * EXPANDED carries the new playlist id. ERROR carries the status plus whichever of file name
	 * or playlist id is known.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev706481.app753012.Audio269849.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev706481.app753012.Audio269849.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev706481.app753012.Audio269849.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev706481.app753012.Audio269849.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev706481.app753012.Audio269849.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_STATUS = "com.mivorio.dev706481.app753012.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.mivorio.dev706481.app753012.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev706481.app753012.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev706481.app753012.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev706481.app753012.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev706481.app753012.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev706481.app753012.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev706481.app753012.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev706481.app753012.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Mirrors the last status passed to setStatus; volatile because the worker thread writes it
	 * while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Volatile so the main-thread cancel paths in onStartCommand and onDestroy see the objects the
	 * worker thread is using.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	
	/**
	 * Set on the main thread by ACTION_CANCEL and read by the worker before or after a load or
	 * expand.
	 */
	private volatile boolean cancelled;

	/**
	 * Process-wide playlist: a successful load or expand replaces it, and expand and save read it.
	 */
	private static Playlist currentPlaylist;

	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns a playlist only when the file loads without cancel or failure and is fresh enough.
	 * Otherwise it returns null with the status left as STALE, NOT_FOUND or ERROR_LOADING, or left
	 * unchanged if the load was cancelled.
	 */
	private Playlist loadPlaylistFile(final String fileName, final long maxAgeMillisecs) {
		Playlist result = null;
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// Age is measured from the start of the load, not its end, so the time the load
				// takes is not counted.
				final long timeStarted = System.currentTimeMillis();
				playlistFile.load(this, fileName);
				if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
					final long ageMillisecs = timeStarted - playlistFile.timestamp;
					// A positive maxAge enables the check. With the default 86,400,000 ms and a
					// file stamped 90,000,000 ms before the start, the file is STALE and is not
					// converted. A timestamp after the start gives a negative age and is also
					// STALE. A maxAge of zero or less accepts any age.
					if (maxAgeMillisecs > 0 && ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = playlistFile.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (playlistFile.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Reads the persisted status, so it answers from any ContextWrapper even when the service is
	 * not running, and reports UNKNOWN when nothing was stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				// The stored name must match a PlaylistStatus constant, since valueOf throws
				// IllegalArgumentException otherwise.
				result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	/**
	 * A null playlist, a null or empty file name, or an IOException all fall through to
	 * ERROR_SAVING and an error broadcast. Only a completed save sends BROADCAST_PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if ((playlist != null) && (fileName != null) && (!"".equals(fileName))) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile == null) return;
			try {
				playlistFile.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);

				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, fileName);
				sendBroadcast(broadcast);
				return;

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * commit writes synchronously, so the static helpers reading the preferences see the new
	 * status as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status name, so callers set the status before calling this.
	 */
	private void broadcastError(final String fileName, final String playlistId) {
		Intent localBroadcast = new Intent();
		localBroadcast.setAction(Audio269849_PlaylistManager.BROADCAST_ERROR);
		localBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		localBroadcast.putExtra(Audio269849_PlaylistManager.EXTRA_STATUS, status.name());
		if (fileName != null) localBroadcast.putExtra(Audio269849_PlaylistManager.EXTRA_FILENAME, fileName);
		if (playlistId != null) localBroadcast.putExtra(Audio269849_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(localBroadcast);
	}

	/**
	 * These helpers read the persisted status rather than the field, so they reflect the last
	 * status written, even by an earlier service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	public Audio269849_PlaylistManager() {
		super("Audio269849_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A file in progress is marked cancelled unless the status is SAVING, which lets a running
		// save finish. A pending or running builder is cancelled regardless of status.
		if ((status != PlaylistStatus.SAVING) && (playlistFile != null) && (playlistFile.isLoading() || playlistFile.isSaving())) {
			playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
		if ((playlistBuilder != null) && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, so a cancel takes effect while the
		// worker thread is still busy with an earlier intent.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued here; onHandleIntent ignores it when it comes up.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
	        final String action = intent.getAction();
	
	        if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
	
				final String fileName = intent.getStringExtra(Audio269849_PlaylistManager.EXTRA_FILENAME);
				// The default maximum age is 24 hours, 86,400,000 ms.
				final long maxAgeMillisecs = intent.getLongExtra(Audio269849_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);

				if ((fileName != null) && (!"".equals(fileName))) {

					final Playlist result = loadPlaylistFile(fileName, maxAgeMillisecs);

					// if loading was cancelled then report the cancellation instead of a result
					if (cancelled || ((playlistFile != null) && playlistFile.isCancelled()) || ((playlistBuilder != null) && playlistBuilder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (result == null) {
						// Here the status is whatever loadPlaylistFile left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						Intent localBroadcast = new Intent();
						localBroadcast.setAction(Audio269849_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						localBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						localBroadcast.putExtra(Audio269849_PlaylistManager.EXTRA_STATUS, status.name());
						localBroadcast.putExtra(Audio269849_PlaylistManager.EXTRA_FILENAME, fileName);
						sendBroadcast(localBroadcast);
					} else {
						if (result != null) {
							Intent localBroadcast = new Intent();
							localBroadcast.setAction(Audio269849_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
							localBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast so a receiver
							// calling getPlaylist gets the new one.
							currentPlaylist = result;
							localBroadcast.putExtra(Audio269849_PlaylistManager.EXTRA_FILENAME, fileName);
							sendBroadcast(localBroadcast);
						}
					}
	
				} else {
					// A missing or empty file name fails at once without touching the file.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
	
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Read once into a local so the expansion works from one source even if another
				// thread calls setPlaylist meanwhile.
				Playlist sourcePlaylist = currentPlaylist;
				String playlistId = null;

				if (sourcePlaylist != null) {
					playlistId = sourcePlaylist.id;

					// Each array id defaults to 0, and getStringArray throws
					// Resources.NotFoundException for an id it cannot find, so callers supply all
					// four ids.
					final int filesResId = intent.getIntExtra(Audio269849_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(Audio269849_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(Audio269849_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(Audio269849_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(Audio269849_PlaylistManager.EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// The save flag is read unless the file name is the empty string; savePlaylist
					// still rejects a null name with ERROR_SAVING.
					if (!"".equals(fileName)) {
						saveAfterExpanding = intent.getBooleanExtra(Audio269849_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					Playlist result = null;

					// A cancel already received stops the expand before any resource array is
					// read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (sourcePlaylist != null) {
						// Load resource arrays
						Resources res = getResources();
						if (res != null) {
							playlistBuilder = new Playlist.PlaylistBuilder(this, sourcePlaylist.id, sourcePlaylist.title);
							if (playlistBuilder != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// copy previous attributes
								playlistBuilder.url = sourcePlaylist.url;
								playlistBuilder.version = sourcePlaylist.version;
								playlistBuilder.author = sourcePlaylist.author;
								playlistBuilder.sequenceNumber = sourcePlaylist.sequenceNumber;
								// expand to new playlist
								result = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// if the playlist builder was cancelled then report the cancellation instead of a result
					if ((playlistBuilder != null) && playlistBuilder.isCancelled()) {
						// Builder cancellation takes precedence over any result, so a cancelled
						// expand never replaces the current playlist.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						
					} else if (result != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (result != null) {
							Intent localBroadcast = new Intent();
							localBroadcast.setAction(Audio269849_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							localBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, as for a load.
							currentPlaylist = result;
							localBroadcast.putExtra(Audio269849_PlaylistManager.EXTRA_PLAYLIST_ID, result.id);
							sendBroadcast(localBroadcast);
						}
						if (saveAfterExpanding) {
							// The save runs within the same intent, after the expanded broadcast,
							// and sends its own SAVED or ERROR broadcast.
							savePlaylist(result, fileName);
						}

					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}

				} else {
					// With no current playlist, the error carries neither a file name nor a
					// playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again on valid input, or sets ERROR_SAVING when there
				// is no current playlist or file name.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(Audio269849_PlaylistManager.EXTRA_FILENAME));

			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
}
