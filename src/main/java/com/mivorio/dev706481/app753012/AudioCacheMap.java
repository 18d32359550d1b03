/*
 * Implements CacheSession over an insertion-ordered map from a source URI to a CacheItem. Reads
 * never add entries: an unknown URI answers false, NONE, an empty string or CacheItem.empty().
 * Every put goes through entry, which creates the record on first use, and only a real status
 * change is reported to the single listener. The stream form (writeTo and readFrom) and the parcel
 * form share one record layout, so each writer and its reader must change together.
 */
package com.mivorio.dev706481.app753012;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache index kept by AudioCacheService: URI to entry. It travels to AudioCacheSaver and back
 * from AudioCacheLoader as a parcel and is stored by them with writeTo/readFrom; the listener stays
 * with the service.
 */
public class AudioCacheMap implements CacheSession, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * LinkedHashMap keeps insertion order, so writeTo and the parcel list entries in the order
     * they were first added, and reading them back rebuilds that same order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    /**
     * Only one listener is held, and addListener replaces any earlier one. A loaded or unparcelled
     * map has none until one is added.
     */
    private CacheListener listener;

    public AudioCacheMap() {
    }

    @Override
    public boolean hasItem(String from) {
        return items.containsKey(from);
    }

    @Override
    public boolean isCached(String from) {
        CacheItem item = items.get(from);
        // An entry can exist without being cached, so hasItem and isCached can disagree.
        return item != null && item.cached;
    }

    @Override
    public CacheItem.CacheStatus getItemType(String from) {
        CacheItem item = items.get(from);
        return item != null ? item.status : CacheItem.CacheStatus.NONE;
    }

    @Override
    public String getString(String from) {
        CacheItem item = items.get(from);
        return item != null ? item.path : "";
    }

    @Override
    public String getUri(String from) {
        // Returns the key itself for a known URI, so the result only tells whether the URI is
        // known.
        return items.containsKey(from) ? from : "";
    }

    @Override
    public String getCachePath(String from) {
        try {
            // The file name is the lowercase hex of the MD5 digest of the URI's UTF-8 bytes: 16
            // bytes at two digits each through %02x, so always 32 characters (byte 0x0a becomes
            // "0a"). The path depends only on the URI, not on whether an entry exists.
            byte[] digest = MessageDigest.getInstance("MD5").digest(from.getBytes(StandardCharsets.UTF_8));
            StringBuilder name = new StringBuilder();
            for (byte b : digest)
                name.append(String.format("%02x", b));
            return new File(getCacheFolder(), name.toString()).getPath();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public CacheItem getItem(String from) {
        CacheItem item = items.get(from);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * No Context reaches the map, so the folder is taken from java.io.tmpdir, which Android sets to
     * the app's own cache folder when it starts the process.
     */
    @Override
    public String getCacheFolder() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    @Override
    public void putInt(String from, int position) {
        // Creates the entry if needed and sets only its position; the status stays as it is and no
        // listener is told.
        entry(from).position = position;
    }

    @Override
    public void putItem(String from, int position, CacheItem.CacheStatus status) {
        entry(from).position = position;
        // The position is stored before the status, so a listener that reads the item on
        // notification sees the new position.
        putItemType(from, status);
    }

    @Override
    public void putItemType(String from, CacheItem.CacheStatus status) {
        CacheItem item = entry(from);
        // Setting the status it already has does nothing, so the listener hears only real changes.
        // A new entry starts with whatever status CacheItem.empty() gives it.
        if (item.status != status) {
            item.status = status;
            if (listener != null)
                listener.onItemChanged(from, status);
        }
    }

    @Override
    public void putString(String from, String path) {
        entry(from).path = path;
    }

    @Override
    public void putBoolean(String from, boolean cached) {
        entry(from).cached = cached;
    }

    @Override
    public void addListener(CacheListener listener) {
        this.listener = listener;
    }

    /**
     * Stores the result of CacheItem.empty() under an unknown URI; callers then change the
     * returned item in place.
     */
    private CacheItem entry(String from) {
        CacheItem item = items.get(from);
        if (item == null) {
            item = CacheItem.empty();
            items.put(from, item);
        }
        return item;
    }

    void writeTo(DataOutputStream out) throws IOException {
        // Layout: a count, then for each entry the key, status name, cached flag, path and
        // position, in the order readFrom expects.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            // writeUTF throws UTFDataFormatException for a string whose encoded form exceeds 65535
            // bytes.
            out.writeUTF(e.getKey());
            out.writeUTF(item.status.name());
            out.writeBoolean(item.cached);
            out.writeUTF(item.path);
            out.writeInt(item.position);
        }
    }

    static AudioCacheMap readFrom(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        // A count of zero or less reads no records. Records go through entry, so a key seen twice
        // keeps one entry holding the later values.
        for (int i = in.readInt(); i > 0; i--) {
            CacheItem item = map.entry(in.readUTF());
            // valueOf throws IllegalArgumentException for an unknown status name, which
            // AudioCacheLoader reports as ERROR.
            item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
            item.cached = in.readBoolean();
            item.path = in.readUTF();
            item.position = in.readInt();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same field order as writeTo, with the flag written as the int 1 or 0; createFromParcel
        // must read in step with it.
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            dest.writeString(e.getKey());
            dest.writeString(item.status.name());
            dest.writeInt(item.cached ? 1 : 0);
            dest.writeString(item.path);
            dest.writeInt(item.position);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            AudioCacheMap map = new AudioCacheMap();
            for (int i = source.readInt(); i > 0; i--) {
                CacheItem item = map.entry(source.readString());
                item.status = CacheItem.CacheStatus.valueOf(source.readString());
                // Any nonzero int reads as true.
                item.cached = source.readInt() != 0;
                item.path = source.readString();
                item.position = source.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
