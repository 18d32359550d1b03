/*
 * Keeps a map of audio URIs to cache entries inside a service, exposes it through the CacheSession
 * methods, and turns download, delete, save and load requests into work done by other services.
 * Requests arrive as start intents or direct calls. FileDownloader, AudioCacheSaver and
 * AudioCacheLoader report back through broadcasts, which three inner receivers match against the
 * URI or file name in flight; the receivers update the map and re-announce the result under
 * AudioCache broadcast actions. Switching cache files is a chain: the current map is saved first,
 * and the saver receiver starts the load of the pending file when that save ends. Every status
 * change in the map is broadcast and also passed to the single registered listener.
 */
package com.mivorio.dev706481.app753012;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.mivorio.dev706481.app753012.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheSession {

    /**
     * Default file name for SAVE_CACHE and LOAD_CACHE when the intent carries no FILENAME extra or
     * an empty one.
     */
    private static final String SAVE_CACHE_FILE = "com.mivorio.dev706481.app753012_cache.dat";

    /**
     * Name of the file whose contents are in cache. It stays empty until a load completes; while
     * it is empty, onDestroy's final save does nothing and switchCacheFile loads directly instead
     * of saving first.
     */
    private String loadedFileName = "";
    /**
     * File to load once the save in progress ends. Only switchCacheFile sets it, and it is cleared
     * when that load starts.
     */
    private String pendingFileName = "";
    /**
     * Every assignment in this class stores an AudioCacheMap, which saveCache's cast depends on.
     * The whole map is replaced when a load finishes and set to null in onDestroy, after which the
     * delegating methods return their defaults.
     */
    private CacheSession cache = new AudioCacheMap();

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Names of the load and save in flight, or empty. Result broadcasts whose FILENAME differs are
     * ignored, and a second request for the same name is not started.
     */
    private String loadingFileName;
    private String savingFileName;
    private boolean loading;
    private boolean saving;

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind rather than onBind when clients bind again
        // after all have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        // The field initializer already creates a map, so this only replaces a missing map or the
        // shared EMPTY instance.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap();

        // Forwards each entry status change as a STATUS_CHANGE broadcast and to the listener set
        // through addListener. The listener field is read at each change, so a listener added
        // later still receives changes.
        cache.addListener(new CacheListener() {
            @Override
            public final void onItemChanged(String from, CacheStatus status) {
                broadcastStatusChange(from, status);
                if (listener != null)
                    listener.onItemChanged(from, status);
            }
        });

        // Each receiver is registered only while its field is null, and onDestroy nulls the fields
        // after unregistering, so registrations and unregistrations stay paired.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev706481.app753012.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev706481.app753012.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev706481.app753012.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev706481.app753012.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                registerAppReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.mivorio.dev706481.app753012.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.mivorio.dev706481.app753012.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.mivorio.dev706481.app753012.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, saverFilter);
                // A freshly registered saver receiver starts with no save in flight.
                saving = false;
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.mivorio.dev706481.app753012.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.mivorio.dev706481.app753012.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.mivorio.dev706481.app753012.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, loaderFilter);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From Tiramisu on, the receiver is registered as not exported, so broadcasts sent by
        // other apps do not reach it. Earlier releases lack that overload and use the plain one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }

    @Override
    public void onDestroy() {
        // The in-flight names are cleared before the final save because saveCache refuses a name
        // equal to savingFileName. Resetting it first lets the loaded file be saved even while an
        // earlier save of it was still running.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }
        // Saves under the loaded file name only; with nothing loaded the name is empty and
        // saveCache returns at once. The saver receiver is already unregistered here, so no SAVED
        // broadcast is re-sent for this save.
        saveCache(loadedFileName);
        // Detaching the forwarding listener stops broadcasts from a map the service no longer
        // holds.
        if (cache != null)
            cache.addListener(null);
        cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The action selects the request; actions not matched below lead to no work.
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev706481.app753012.AudioCache.action.START")) {
        } else if (action.equals("com.mivorio.dev706481.app753012.AudioCache.action.SAVE_CACHE")) {
            String name = intent.getStringExtra("com.mivorio.dev706481.app753012.extra.FILENAME");
            if (name == null || name.length() == 0)
                name = SAVE_CACHE_FILE;
            // Saves the current map under the given name, which need not match loadedFileName.
            saveCache(name);
        } else if (action.equals("com.mivorio.dev706481.app753012.AudioCache.action.LOAD_CACHE")) {
            String name = intent.getStringExtra("com.mivorio.dev706481.app753012.extra.FILENAME");
            if (name == null || name.length() == 0)
                name = SAVE_CACHE_FILE;
            loadCache(name);
        } else if (action.equals("com.mivorio.dev706481.app753012.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.mivorio.dev706481.app753012.AudioCache.action.DOWNLOAD")) {
            String from = intent.getStringExtra("com.mivorio.dev706481.app753012.extra.FROM_URI");
            // OVERWRITE and AUTOPLAY default to false when absent; a missing FROM_URI makes
            // download return false.
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev706481.app753012.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev706481.app753012.extra.AUTOPLAY", false);
            download(from, overwrite, autoplay);
        } else if (action.equals("com.mivorio.dev706481.app753012.AudioCache.action.DELETE")) {
            String from = intent.getStringExtra("com.mivorio.dev706481.app753012.extra.FROM_URI");
            deleteAudio(from);
        }
        // After killing the service, the system does not recreate it unless new start intents are
        // pending.
        return START_NOT_STICKY;
    }

    @Override
    public final boolean hasItem(String from) {
        // Reading the field once means the null check and the call use the same map, even if a
        // finished load or onDestroy replaces the field in between.
        CacheSession session = cache;
        return session != null ? session.hasItem(from) : false;
    }

    @Override
    public final boolean isCached(String from) {
        CacheSession session = cache;
        return session != null ? session.isCached(from) : false;
    }

    @Override
    public final CacheItem.CacheStatus getItemType(String from) {
        CacheSession session = cache;
        return session != null ? session.getItemType(from) : CacheItem.CacheStatus.NONE;
    }

    @Override
    public final String getString(String from) {
        CacheSession session = cache;
        return session != null ? session.getString(from) : "";
    }

    @Override
    public final String getUri(String from) {
        CacheSession session = cache;
        return session != null ? session.getUri(from) : "";
    }

    @Override
    public final String getCachePath(String from) {
        CacheSession session = cache;
        return session != null ? session.getCachePath(from) : "";
    }

    @Override
    public final CacheItem getItem(String from) {
        return cache != null ? cache.getItem(from) : CacheItem.empty();
    }

    @Override
    public final String getCacheFolder() {
        return cache != null ? cache.getCacheFolder() : "";
    }

    @Override
    public final void putInt(String from, int position) {
        if (cache != null)
            cache.putInt(from, position);
    }

    @Override
    public final void putItem(String from, int position, CacheStatus status) {
        if (cache != null)
            cache.putItem(from, position, status);
    }

    @Override
    public final void putItemType(String from, CacheStatus status) {
        if (cache != null)
            cache.putItemType(from, status);
    }

    @Override
    public final void putString(String from, String path) {
        if (cache != null)
            cache.putString(from, path);
    }

    @Override
    public final void putBoolean(String from, boolean cached) {
        if (cache != null)
            cache.putBoolean(from, cached);
    }

    final void loadCache(final String name) {
        if (name == null || name.length() <= 0 || cache == null)
            return;
        // A repeat request for the file already loading is ignored. Once that load ends,
        // loadingFileName is empty again, so the same name can be loaded once more.
        if (name.equals(loadingFileName))
            return;

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.mivorio.dev706481.app753012.extra.FILENAME", name);

        // The state is set before the loader starts, so its result broadcast is matched against
        // this name.
        loading = true;
        loadingFileName = name;
        startService(intent);
        // Clears a matching pending name so that a save finishing later does not load the same
        // file a second time.
        if (name.equals(pendingFileName))
            pendingFileName = "";
    }

    /**
     * Like loadCache, it ignores a request for the name already being saved and records the name
     * before the saver service starts.
     */
    private void saveCache(final String name) {
        if (name == null || name.length() <= 0 || cache == null)
            return;
        if (name.equals(savingFileName))
            return;

        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The whole map travels inside the intent. The cast to AudioCacheMap holds because that is
        // the only type ever stored in cache here.
        intent.putExtra("com.mivorio.dev706481.app753012.extra.AUDIO_CACHE", (AudioCacheMap) cache);
        intent.putExtra("com.mivorio.dev706481.app753012.extra.FILENAME", name);

        saving = true;
        savingFileName = name;
        startService(intent);
    }

    /**
     * Registered without a handler, this receiver runs on the main thread, the same thread as
     * onStartCommand, so its writes to the in-flight fields do not interleave with request
     * handling.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev706481.app753012.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String name = intent.getStringExtra("com.mivorio.dev706481.app753012.extra.FILENAME");
                // Results for any name other than the save in flight are dropped, including late
                // results from an earlier save.
                if (name != null && name.equals(savingFileName)) {
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.mivorio.dev706481.app753012.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.mivorio.dev706481.app753012.extra.FILENAME", name);
                    sendBroadcast(savedIntent);

                    saving = false;
                    savingFileName = "";

                    // The pending switch goes ahead whatever the save's outcome. This block is
                    // repeated in the CANCELLED and ERROR branches, so a save that fails still
                    // leads to loading the new file over the in-memory map.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        // loadCache already clears it when the names match; this also covers the
                        // case where loadCache returned early.
                        pendingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev706481.app753012.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String name = intent.getStringExtra("com.mivorio.dev706481.app753012.extra.FILENAME");
                if (name != null && name.equals(savingFileName)) {
                    broadcastCancelled(name);

                    saving = false;
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev706481.app753012.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String name = intent.getStringExtra("com.mivorio.dev706481.app753012.extra.FILENAME");
                if (name != null && name.equals(savingFileName)) {
                    broadcastError();

                    saving = false;
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev706481.app753012.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String name = intent.getStringExtra("com.mivorio.dev706481.app753012.extra.FILENAME");
                if (name != null && name.equals(loadingFileName)) {
                    loadedFileName = name;

                    // The map carried by the broadcast replaces the current one outright. Entries
                    // added since the load began are not merged in.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev706481.app753012.extra.AUDIO_CACHE");

                    if (name.equals(pendingFileName))
                        pendingFileName = "";

                    // The new map gets the same forwarding listener that onCreate installs, so
                    // status changes keep reaching broadcasts and the service listener.
                    cache.addListener(new CacheListener() {
                        @Override
                        public final void onItemChanged(String from, CacheStatus status) {
                            broadcastStatusChange(from, status);
                            if (listener != null)
                                listener.onItemChanged(from, status);
                        }
                    });

                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.mivorio.dev706481.app753012.AudioCache.broadcast.LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedIntent.putExtra("com.mivorio.dev706481.app753012.extra.FILENAME", name);
                    sendBroadcast(loadedIntent);

                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev706481.app753012.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String name = intent.getStringExtra("com.mivorio.dev706481.app753012.extra.FILENAME");
                if (name != null && name.equals(loadingFileName)) {
                    // Unlike the saver receiver, load results never start a pending file.
                    broadcastCancelled(name);

                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev706481.app753012.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String name = intent.getStringExtra("com.mivorio.dev706481.app753012.extra.FILENAME");
                if (name != null && name.equals(loadingFileName)) {
                    broadcastError();

                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * The name must not be null. Example: with "a.dat" loaded, switchCacheFile("b.dat") sets
     * pendingFileName to "b.dat" and saves "a.dat". The SAVED broadcast for "a.dat" then calls
     * loadCache("b.dat"), and the LOADED broadcast for that file makes "b.dat" the loaded file.
     */
    public final void switchCacheFile(String name) {
        if (name.length() > 0) {
            if (loadedFileName != null && loadedFileName.length() != 0) {
                if (!name.equals(loadedFileName)) {
                    pendingFileName = name;
                    // If a save of loadedFileName is already running, saveCache returns early, and
                    // the pending file loads when that earlier save ends.
                    saveCache(loadedFileName);
                } else {
                    // Asking for the file that is already loaded drops any earlier pending switch.
                    pendingFileName = "";
                }
            } else {
                // With nothing loaded there is nothing to save, so the requested file loads at
                // once.
                loadCache(name);
            }
        }
    }

    /**
     * Only entries still QUEUED or DOWNLOADING are cancelled. The entry becomes CANCELLED only
     * when FileDownloader's CANCELLED broadcast comes back through FileDownloaderReceiver.
     */
    public final void cancelDownload(String from) {
        if (cache == null || from == null || from.length() <= 0)
            return;
        CacheStatus status = cache.getItemType(from);
        if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING) {
            Intent intent = new Intent("com.mivorio.dev706481.app753012.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.mivorio.dev706481.app753012.extra.FROM_URI", from);
            startService(intent);
        }
    }

    /**
     * Returns true as soon as a cached entry is found, even when its path is empty or its file is
     * already gone, so true means the request was handled rather than that a file was removed. It
     * returns false for empty input, a disabled cache, or an entry that is not cached.
     */
    public final boolean deleteAudio(final String from) {
        boolean started = false;
        if (cache != null && from != null && from.length() > 0) {
            if (CacheSettings.isCacheEnabled()) {
                if (cache.isCached(from)) {
                    started = true;
                    final String path = cache.getString(from);
                    if (path != null && path.length() > 0) {
                        final File file = new File(path);
                        if (file.exists()) {
                            // The file is deleted in CacheDeleteTask. On success the callback
                            // marks the entry uncached and READY and broadcasts DELETED with the
                            // URI and path; on failure it broadcasts ERROR with a message built
                            // from the path.
                            CacheDeleteTask task = new CacheDeleteTask(new CacheDeleteTask.DeleteCallback() {
                                @Override
                                public void onDeleteResult(boolean success) {
                                    if (success) {
                                        cache.putBoolean(from, false);
                                        cache.putItemType(from, CacheItem.CacheStatus.READY);

                                        Intent intent = new Intent();
                                        intent.setAction("com.mivorio.dev706481.app753012.AudioCache.broadcast.DELETED");
                                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                                        intent.putExtra("com.mivorio.dev706481.app753012.extra.FROM_URI", from);
                                        intent.putExtra("com.mivorio.dev706481.app753012.extra.TO_PATH", path);
                                        sendBroadcast(intent);
                                    } else {
                                        String error = getString(R.string.unable_to_delete_file, path);

                                        Intent intent = new Intent();
                                        intent.setAction("com.mivorio.dev706481.app753012.AudioCache.broadcast.ERROR");
                                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                                        intent.putExtra("com.mivorio.dev706481.app753012.extra.ERROR_MESSAGE", error);
                                        intent.putExtra("com.mivorio.dev706481.app753012.extra.FILE", from);
                                        sendBroadcast(intent);
                                    }
                                }
                            });
                            task.execute(path);
                        } else {
                            // A file that is already missing is simply marked uncached and READY
                            // at once, with no DELETED broadcast.
                            cache.putBoolean(from, false);
                            cache.putItemType(from, CacheItem.CacheStatus.READY);
                        }
                    }
                }
            }
        }
        return started;
    }

    /**
     * Turns FileDownloader results into entry status changes and re-sent AudioCache broadcasts.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev706481.app753012.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev706481.app753012.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    // Broadcasts for URIs absent from the current map are ignored, including
                    // downloads started before a load replaced the map.
                    if (cache.hasItem(from)) {
                        String to = intent.getStringExtra("com.mivorio.dev706481.app753012.extra.TO_PATH");

                        cache.putItemType(from, CacheItem.CacheStatus.DOWNLOADING);

                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.mivorio.dev706481.app753012.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.mivorio.dev706481.app753012.extra.FROM_URI", from);
                        downloadingIntent.putExtra("com.mivorio.dev706481.app753012.extra.TO_PATH", to);
                        sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("com.mivorio.dev706481.app753012.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev706481.app753012.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (cache.hasItem(from)) {
                        String to = intent.getStringExtra("com.mivorio.dev706481.app753012.extra.TO_PATH");

                        // DOWNLOADED sets both the cached flag and the status. AUTOPLAY is passed
                        // through from the downloader, which received it from download.
                        cache.putBoolean(from, true);
                        cache.putItemType(from, CacheItem.CacheStatus.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev706481.app753012.extra.AUTOPLAY", false);

                        Intent downloadedIntent = new Intent();
                        downloadedIntent.setAction("com.mivorio.dev706481.app753012.AudioCache.broadcast.DOWNLOADED");
                        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadedIntent.putExtra("com.mivorio.dev706481.app753012.extra.FROM_URI", from);
                        downloadedIntent.putExtra("com.mivorio.dev706481.app753012.extra.TO_PATH", to);
                        downloadedIntent.putExtra("com.mivorio.dev706481.app753012.extra.AUTOPLAY", autoplay);
                        sendBroadcast(downloadedIntent);
                    }
                }
            } else if ("com.mivorio.dev706481.app753012.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev706481.app753012.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    // Cancellation only updates the status; no CANCELLED broadcast of its own is
                    // sent here.
                    if (cache.hasItem(from))
                        cache.putItemType(from, CacheItem.CacheStatus.CANCELLED);
                }
            } else if ("com.mivorio.dev706481.app753012.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev706481.app753012.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (cache.hasItem(from)) {
                        cache.putItemType(from, CacheItem.CacheStatus.ERROR);

                        String error = intent.getStringExtra("com.mivorio.dev706481.app753012.extra.ERROR_MESSAGE");
                        // With a message, the ERROR broadcast carries it together with the URI in
                        // FILE; without one, broadcastError sends an ERROR whose FILE is empty.
                        if (error != null && error.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.mivorio.dev706481.app753012.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.mivorio.dev706481.app753012.extra.ERROR_MESSAGE", error);
                            errorIntent.putExtra("com.mivorio.dev706481.app753012.extra.FILE", from);
                            sendBroadcast(errorIntent);
                        } else
                            broadcastError();
                    }
                }
            }
        }
    }

    /**
     * Returns true when the file is already cached or a download has been started. It returns
     * false for empty input, no map, or a disabled cache. The cached check runs before the enabled
     * check, so an existing file is still reported while caching is off.
     */
    public final boolean download(String from, boolean overwrite, boolean autoplay) {
        if (cache == null || from == null || from.length() <= 0)
            return false;
        if (!overwrite && cache.isCached(from)) {
            String to = cache.getString(from);
            // An entry marked cached whose file has vanished falls through and is downloaded
            // again.
            if (new File(to).exists()) {
                cache.putItemType(from, CacheItem.CacheStatus.READY);

                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev706481.app753012.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivorio.dev706481.app753012.extra.FROM_URI", from);
                intent.putExtra("com.mivorio.dev706481.app753012.extra.TO_PATH", to);
                intent.putExtra("com.mivorio.dev706481.app753012.extra.AUTOPLAY", autoplay);
                sendBroadcast(intent);
                return true;
            }
        }
        if (!CacheSettings.isCacheEnabled())
            return false;

        // The entry is QUEUED before the downloader starts; FileDownloaderReceiver later moves it
        // to DOWNLOADING, DOWNLOADED, CANCELLED or ERROR.
        cache.putItemType(from, CacheItem.CacheStatus.QUEUED);

        // Creates the cache folder before the downloader writes into it; mkdirs leaves an existing
        // folder as it is.
        new File(cache.getCacheFolder()).mkdirs();

        // The path is stored first and read back for TO_PATH, so the downloader and later isCached
        // and deleteAudio lookups all use the same value.
        String to = cache.getCachePath(from);
        cache.putString(from, to);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.mivorio.dev706481.app753012.extra.FROM_URI", from);
        intent.putExtra("com.mivorio.dev706481.app753012.extra.TO_PATH", cache.getString(from));
        // Requests audio types in the Accept header and hands FileDownloader text/html as an
        // unacceptable MIME type.
        intent.putExtra("com.mivorio.dev706481.app753012.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.mivorio.dev706481.app753012.extra.AUTOPLAY", autoplay);
        intent.putExtra("com.mivorio.dev706481.app753012.extra.OVERWRITE", overwrite);

        ArrayList<String> mimeTypes = new ArrayList<String>();
        mimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.mivorio.dev706481.app753012.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

        startService(intent);
        return true;
    }

    /**
     * FILE is empty, so receivers of this ERROR cannot tell which file failed; it is sent when no
     * message or file is known.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev706481.app753012.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev706481.app753012.extra.FILE", "");
        sendBroadcast(intent);
    }

    final void broadcastCancelled(String name) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev706481.app753012.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev706481.app753012.extra.FILENAME", name);
        sendBroadcast(intent);
    }

    /**
     * STATUS holds the enum constant's name, which receivers can turn back into a status with
     * CacheStatus.valueOf.
     */
    final void broadcastStatusChange(String file, CacheStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev706481.app753012.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev706481.app753012.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev706481.app753012.extra.FILE", file);
        sendBroadcast(intent);
    }

    private final Handler handler = new Handler();
    private CacheListener listener;

    /**
     * Holds a single listener: each call replaces the previous one, and null removes it. The map's
     * forwarding listener reads this field at every change.
     */
    @Override
    public final void addListener(CacheListener listener) {
        this.listener = listener;
    }
}
