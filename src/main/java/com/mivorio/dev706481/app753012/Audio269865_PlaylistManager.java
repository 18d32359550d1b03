/*
 * Runs playlist loading, expansion and saving on the single worker thread of an IntentService,
 * driven by LOAD, EXPAND, SAVE and CANCEL intent actions. Each step records a PlaylistStatus both
 * in a field and in private SharedPreferences, so the static query methods can read progress
 * through any ContextWrapper without the service instance. The loaded or expanded playlist is kept
 * in a static field that other code reads through getPlaylist, and outcomes are announced with
 * broadcasts that carry the filename, playlist id or status. CANCEL is handled in onStartCommand
 * on the calling thread, so it can flag the file or builder that the worker is using at that
 * moment.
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

public class Audio269865_PlaylistManager extends IntentService {
	/**
	 * Mirrors the last value written by setStatus; broadcastError and the not-loaded broadcast
	 * read it, so the status must be set before they are called.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the file operation in progress, replaced by each load or save, so that onStartCommand
	 * and onDestroy can mark it CANCELLED from another thread.
	 */
	private volatile Playlist.PlaylistFile fileStore;
	/**
	 * Holds the builder from the most recent expand so that it can be cancelled; it stays set
	 * after the expand finishes and is also checked after later loads.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives each service instance and is shared with getPlaylist and setPlaylist;
	 * it is assigned before the loaded or expanded broadcast goes out, so receivers can read it at
	 * once.
	 */
	private static Playlist currentPlaylist;
	
	public Audio269865_PlaylistManager() {
		super("Audio269865_PlaylistManager");
    }
	
	static Playlist getPlaylist() {
		return currentPlaylist;
	}
	
	static void setPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet; the stored string must be the name of a
	 * PlaylistStatus constant for valueOf to succeed.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = 
			context.getSharedPreferences("com.mivorio.dev706481.app753012.Audio269865.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			if (sharedPrefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	private void setStatus(PlaylistStatus status) 
	{
		this.status = status;
		// Uses commit rather than apply, so the write finishes before the next step and readStatus
		// callers see the new value right away.
		SharedPreferences sharedPrefs = getSharedPreferences("com.mivorio.dev706481.app753012.Audio269865.PlaylistManager", MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * Returns the playlist only when the file loads and is fresh; in every other case it returns
	 * null with the status set to ERROR_LOADING, STALE or NOT_FOUND, and after a cancel it leaves
	 * the status unchanged.
	 */
	private Playlist loadPlaylist(final String filename, final long expiryInterval) {
		Playlist playlist = null;

		fileStore = new Playlist.PlaylistFile();
		
		if (fileStore != null) {
			try {
				// Takes the time before the load, so the file's age is measured from when the
				// request started and not from when loading ended.
				final long now = System.currentTimeMillis();
				fileStore.load(this, filename);	
				
				if (!fileStore.isCancelled()) {
					if (fileStore.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					else {
						final long fileAge = now - fileStore.timestamp;
						// An interval of zero or less turns expiry off, and a negative age means a
						// timestamp in the future, which also counts as stale; with the default
						// interval of 86,400,000 ms, a file written 25 hours earlier has an age of
						// 90,000,000 ms and is STALE, so no playlist is built.
						if (expiryInterval > 0L && (fileAge < 0L || fileAge > expiryInterval)) {
							setStatus(PlaylistStatus.STALE);
						} else {
							playlist = fileStore.toPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
						}
					}
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Fails with ERROR_SAVING and an error broadcast when the playlist is null, the filename is
	 * null or empty, or the save throws; SAVED and the saved broadcast happen only after save
	 * returns.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean ok = false;

		if (playlist != null) {
			if (filename != null && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
				fileStore = new Playlist.PlaylistFile(playlist);
				if (fileStore != null) {
					try {
						fileStore.save(this, filename);
						ok = true;
						setStatus(PlaylistStatus.SAVED);
						
						Intent playlistSavedIntent = new Intent();
						playlistSavedIntent.setAction("com.mivorio.dev706481.app753012.Audio269865.PlaylistManager.broadcast.PLAYLIST_SAVED");
						playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						playlistSavedIntent.putExtra("com.mivorio.dev706481.app753012.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(playlistSavedIntent);
						
					} catch (IOException e) {
						e.printStackTrace();
						ok = false;
					}
				}
			}
		}		
		if (!ok) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Sends the current status field, so callers set the failure status first; the filename and
	 * playlist id extras are added only when they are not null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.mivorio.dev706481.app753012.Audio269865.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.mivorio.dev706481.app753012.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			errorIntent.putExtra("com.mivorio.dev706481.app753012.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			errorIntent.putExtra("com.mivorio.dev706481.app753012.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(errorIntent);
	}
	
    @Override
    public void onCreate() {
    	super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
        	final String action = intent.getAction();
			if ("com.mivorio.dev706481.app753012.Audio269865.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (fileStore != null) {
					fileStore.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
    	}
    	return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public void onDestroy() {
    	// A save in progress is left to finish; only a load or save that is not marked as saving
    	// gets cancelled when the service is destroyed.
    	if (status != PlaylistStatus.SAVING) {
	    	if (fileStore != null) {
	    		if (fileStore.isLoading() || fileStore.isSaving())
	    			fileStore.state = Playlist.PlaylistFile.FileState.CANCELLED;
	    	}
    	}
    	
    	if (expander != null) {
    		if (expander.isRunning() || expander.isPending()) {
    			expander.cancel();
    		}
    	}
		super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
	    	final String action = intent.getAction();

	    	if ("com.mivorio.dev706481.app753012.Audio269865.PlaylistManager.action.LOAD".equals(action)) {
	    		setStatus(PlaylistStatus.LOADING);
	    		
	    		final Playlist playlist;
	    		
 				final String filename = intent.getStringExtra("com.mivorio.dev706481.app753012.PlaylistManager.extra.FILENAME");
				// The default maximum age is 60*60*24*1000 = 86,400,000 ms, which is one day.
				final long expiryInterval = intent.getLongExtra("com.mivorio.dev706481.app753012.PlaylistManager.extra.MAX_AGE_MILLISECS", 60*60*24*1000L);
				
				if (filename == null || "".equals(filename)) {
		    		setStatus(PlaylistStatus.ERROR_LOADING);
		    		broadcastError(filename, null);
				}
				else {
		    		playlist = loadPlaylist(filename, expiryInterval);
		    		
					// Cancellation is checked after the load and wins over the load's own result,
					// even when a playlist was read; an expander left from an earlier expand that
					// was cancelled also counts.
					if (cancelled || (fileStore != null && fileStore.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if (playlist == null) {
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction("com.mivorio.dev706481.app753012.Audio269865.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is the one loadPlaylist left, such as STALE,
							// NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing was
							// loaded.
							notLoadedIntent.putExtra("com.mivorio.dev706481.app753012.PlaylistManager.extra.STATUS", status.name());
							notLoadedIntent.putExtra("com.mivorio.dev706481.app753012.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(notLoadedIntent);  
						}
						else {
							Intent playlistLoadedIntent = new Intent();
							playlistLoadedIntent.setAction("com.mivorio.dev706481.app753012.Audio269865.PlaylistManager.broadcast.PLAYLIST_LOADED");
							playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							playlistLoadedIntent.putExtra("com.mivorio.dev706481.app753012.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(playlistLoadedIntent);
						}
					}
				}
	    	}
	    	else if ("com.mivorio.dev706481.app753012.Audio269865.PlaylistManager.action.EXPAND".equals(action)) {
	    		setStatus(PlaylistStatus.EXPANDING);
	    		
	    		// Expansion builds a new playlist from the current one plus tracks from four
	    		// resource string arrays, keeping the source's id, title, times, author and
	    		// description.
	    		final Playlist source = currentPlaylist;
	    		final Playlist expanded;
	    		if (source != null) {
	    			final String playlistId = source.id;
					// Each resource id defaults to 0 when the extra is missing.
					final int filesArray = intent.getIntExtra("com.mivorio.dev706481.app753012.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesArray = intent.getIntExtra("com.mivorio.dev706481.app753012.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsArray = intent.getIntExtra("com.mivorio.dev706481.app753012.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int typesArray = intent.getIntExtra("com.mivorio.dev706481.app753012.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev706481.app753012.PlaylistManager.extra.FILENAME");
					// A missing filename is not the empty string, so a null filename with the flag
					// set still tries to save and ends in ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && 
							intent.getBooleanExtra("com.mivorio.dev706481.app753012.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	
		    		// A cancel that arrives before building starts returns at once, with no
		    		// builder created.
		    		if (cancelled) {
		    			expanded = null;
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING); 
						broadcastError(null, source.id);
						return;
		    		}
		    		else if (source != null) {
		    			Resources resources = getResources();
		    			if (resources != null) { 
		    				
		    				expander = new Playlist.PlaylistBuilder(this, source.id, source.title);
		    				if (expander != null) {
			    				final String[] files = resources.getStringArray(filesArray);
			    				final String[] titles = resources.getStringArray(titlesArray);
			    				final String[] descriptions = resources.getStringArray(descriptionsArray);
			    				final String[] types = resources.getStringArray(typesArray);
			    				final Playlist.PlaylistBuilder builder = expander;
			    				builder.lastModified = source.lastModified;
			    				builder.createdTime = source.createdTime;
			    				builder.author = source.author;
			    				builder.description = source.description;
			    				expanded = builder.addTracks(files, titles, descriptions, types).build();
		    				} else {
		    					expanded = null;
		    				}
		    			} else {
		    				expanded = null;
		    			} 	
		    		} else {
		    			expanded = null;
		    		}

					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
				    	if (expanded != null) {
				    		setStatus(PlaylistStatus.EXPANDED);
							Intent playlistExpandedIntent = new Intent();
							playlistExpandedIntent.setAction("com.mivorio.dev706481.app753012.Audio269865.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the shared one before the broadcast,
							// and saving, if requested, happens only after that broadcast.
							currentPlaylist = expanded;
							playlistExpandedIntent.putExtra("com.mivorio.dev706481.app753012.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
							sendBroadcast(playlistExpandedIntent);
							if (saveAfterExpanding) {
								savePlaylist(expanded, filename);
							}
				    	}
				    	else {
				    		setStatus(PlaylistStatus.ERROR_EXPANDING);
				    		broadcastError(null, playlistId);
				    	}
					}
	    		}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
	    	}
	    	else if ("com.mivorio.dev706481.app753012.Audio269865.PlaylistManager.action.SAVE".equals(action)) {
	    		// SAVING is set here even though savePlaylist sets it again, so the status changes
	    		// before the filename is checked.
	    		setStatus(PlaylistStatus.SAVING);
	    		final String filename = intent.getStringExtra("com.mivorio.dev706481.app753012.PlaylistManager.extra.FILENAME");
	    		savePlaylist(currentPlaylist, filename);
	    	}
	    	else if ("com.mivorio.dev706481.app753012.Audio269865.PlaylistManager.action.CANCEL".equals(action)) {
	    		// cancelling is handled in onStartCommand
	    	}
    	}
    }
}
