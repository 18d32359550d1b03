/*
 * Playback moves through rows by play order. rowAt maps a place in the order to a row, using the
 * order array only in SHUFFLE mode, and positionInOrder maps the current row back to its place, so
 * previous and advance work alike in both modes. PlaylistBuilder collects tracks from a screen's
 * arrays, expanding feeds, and builds the instance. PlaylistFile saves an instance as JSON and
 * restores it, shuffling again on load because the order array is not stored. A builder or file
 * can be cancelled from another thread through its volatile flags while its worker reads.
 */
package com.mivorio.dev706481.app753012;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks with its cursor (the current row, -1 for none), its play order and
 * its shuffle and repeat modes. The screen and the playback service share one instance, so the
 * cursor moves for both.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistSource { AUTOMATIC }

    /** Why the cursor moves on: a user's next, or the end of the current track. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /**
     * One random generator shared by every shuffle.
     */
    private static final Random RANDOM = new Random();

    public final String id;
    public final String title;
    public String folder;
    public PlaylistSource source;
    public String activityClassName;
    /**
     * Setting this field reorders nothing: only shuffle() fills the order array, and rowAt reads
     * the mode at each move, so switching to SHUFFLE without calling shuffle() plays whatever
     * order the array last held.
     */
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** Details a manager carries over when it expands the playlist; saved with it. */
    public String description;
    public String author;
    public String image;
    public String url;
    public String genre;
    public int version;
    public int sequenceNumber;
    public int savedLoadCount;
    public long lastModified;
    public long createdTime;
    public long loadTimestamp;
    /** The service's state, copied in by the screens; a new list is not playing. */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    private final List<AudioItem> items;
    /** The rows in shuffled play order, set by shuffle(). */
    private int[] order;
    /**
     * Always -1 or a valid row: setCurrentIndex clamps, and previous and advance only store rows
     * taken from the order.
     */
    private int currentIndex = -1;

    Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        // Copied, so later changes to the caller's list do not reach the playlist.
        this.items = new ArrayList<>(items);
        this.order = new int[items.size()];
        // The order starts as the identity, for example {0, 1, 2} for three tracks, and shuffled
        // play follows it until shuffle() runs.
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    /** Whether the types array of a screen holds a feed, which only its manager can expand. */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        for (String token : context.getResources().getStringArray(typesResId)) {
            // Unknown tokens give null and are skipped; a single feed type is enough to answer
            // true.
            AudioItem.TrackType type = AudioItem.TrackType.fromToken(token);
            if (type != null && type.isExpandable()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before a screen hands a new list to the service. A playlist keeps no shared state
     * outside its instances, so there is nothing to make ready.
     */
    public static void prepare() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Makes the row current; an index outside the list leaves no current row. */
    public void setCurrentIndex(int index) {
        // For example, setCurrentIndex(5) on three rows leaves -1, and so does a negative index.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even when no row is current.
        return currentIndex != -1 && index == currentIndex;
    }

    /** Moves the cursor to the track before the current one in play order, wrapping at the start. */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        // With no current row the position is -1, so previous goes to the last place in the order,
        // as it does from place 0. With order {2, 0, 1} in SHUFFLE and row 0 current, place 1
        // leads to place 0, which is row 2.
        int position = positionInOrder();
        currentIndex = rowAt(position <= 0 ? items.size() - 1 : position - 1);
        return true;
    }

    /**
     * Moves the cursor to the next track in play order. A user's next wraps at the end; at the end
     * of a track ONE_TRACK keeps the track, ALL_TRACKS wraps, and OFF after the last track leaves
     * the cursor where it is and returns false.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // ONE_TRACK repeats only after a track ends and only when a row is current; a user's next
        // still moves on.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        int position = positionInOrder();
        // Only OFF stops at the last place after a track ends; ALL_TRACKS falls through and wraps.
        if (position == items.size() - 1 && reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.OFF) {
            return false;
        }
        // For example, with three rows this wraps from place 2 to place 0; with no current row the
        // position -1 also gives place 0, the first track in play order.
        currentIndex = rowAt((position + 1) % items.size());
        return true;
    }

    /** Puts the rows in a new random play order, the current row first. */
    public void shuffle() {
        // Collects every row except the current one; with no current row, all rows are shuffled.
        List<Integer> rows = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                rows.add(i);
            }
        }
        Collections.shuffle(rows, RANDOM);
        if (currentIndex != -1) {
            // Putting the current row at place 0 keeps the playing track in place and lets advance
            // go on through the newly shuffled rest; for example, four rows with row 2 current
            // give {2, a, b, c}.
            rows.add(0, currentIndex);
        }
        // rows holds exactly size() entries in both cases, matching the order array's length.
        for (int i = 0; i < order.length; i++) {
            order[i] = rows.get(i);
        }
    }

    /** Whether other has the same rows in the same play order. */
    public boolean hasSameOrder(Playlist other) {
        // Compares only the order arrays, not the tracks: two unshuffled lists of equal length
        // always match.
        return other != null && Arrays.equals(order, other.order);
    }

    /** Whether other is the same playlist (the same id), whatever it holds now. */
    public boolean matches(Playlist other) {
        // A null id matches only another null id.
        return other != null && (id == null ? other.id == null : id.equals(other.id));
    }

    /** Whether other is the same playlist with the same tracks in the same rows. */
    public boolean sameAs(Object other) {
        if (this == other) {
            return true;
        }
        // Requires the same id and the same length first; then each row must hold the same track
        // according to AudioItem.isSame.
        if (!(other instanceof Playlist) || !matches((Playlist) other) || ((Playlist) other).size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.isSame(items.get(i), ((Playlist) other).items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** The URI of the track at the row, the key of its cache entry; null for no row. */
    public String getItemKey(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** The first row holding the same track, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.isSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    /** The first row with this URI, or -1. */
    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null URI matches no row.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The row at this place of the play order: the shuffled order only while shuffle is on. */
    private int rowAt(int position) {
        // In SEQUENTIAL mode the place is the row itself, so the order array is ignored.
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    /** The current row's place in the play order, or -1. */
    private int positionInOrder() {
        // A linear search of the order; no row equals -1, so having no current row gives -1.
        for (int i = 0; i < items.size(); i++) {
            if (rowAt(i) == currentIndex) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Builds a playlist: on a screen from its four track arrays, in a playlist manager from their
     * strings on its worker thread, where a feed row expands into the feed's episodes.
     */
    public static class PlaylistBuilder {
        public String id;
        public String title;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;
        public String description;
        public String author;
        public String image;
        public String url;
        public String genre;
        public int version;
        public int sequenceNumber;
        public int savedLoadCount;
        public long lastModified;
        public long createdTime;
        public long loadTimestamp;
        private final Context context;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile because cancel() and the status checks run on other threads while addTracks
         * runs on a worker.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;

        public PlaylistBuilder(Context context) {
            this.context = context;
        }

        public PlaylistBuilder(Context context, String id, String title) {
            this.context = context;
            this.id = id;
            this.title = title;
        }

        /** Adds the tracks of a screen's four parallel arrays, given by resource id. */
        public PlaylistBuilder addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            // The titles, descriptions and types arrays are indexed by the rows of the files
            // array, so each must be at least as long as it.
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
        }

        /**
         * Adds one track per row of the four parallel arrays, a feed row's episodes in its place; a
         * row of unknown type is skipped. A cancel stops it before the next row or feed read.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // started is never reset, so isPending stays false after the first call, even one that
            // a cancel stopped.
            started = true;
            running = true;
            for (int i = 0; i < files.length && !cancelled; i++) {
                AudioItem.TrackType type = AudioItem.TrackType.fromToken(types[i]);
                if (type != null && type.isExpandable()) {
                    // A feed row is replaced by all of its episodes, in feed order; a feed that
                    // cannot be read adds nothing.
                    items.addAll(readFeed(files[i]));
                } else if (type != null) {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                }
            }
            // Also reached after a cancel; the tracks added so far are kept.
            running = false;
            return this;
        }

        /**
         * The tracks of an RSS feed (an asset path or an http(s) URL): one per item enclosure, with
         * the item's title and description. A feed that cannot be read gives none.
         */
        private List<AudioItem> readFeed(String feed) {
            List<AudioItem> tracks = new ArrayList<>();
            InputStream in = null;
            try {
                in = isUrl(feed) ? new URL(feed).openStream() : context.getAssets().open(feed);
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser detect it from the document.
                parser.setInput(in, null);
                String itemTitle = null, itemDescription = null, enclosure = null;
                boolean inItem = false;
                // A cancel ends the parse early and returns the episodes collected so far.
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                    // Only events whose namespace is empty get a name; any other event gives null
                    // and matches none of the tags below.
                    String name = "".equals(parser.getNamespace()) ? parser.getName() : null;
                    if (event == XmlPullParser.START_TAG && "item".equals(name)) {
                        inItem = true;
                        // The fields are reset at each item, so nothing carries over from the
                        // previous one.
                        itemTitle = itemDescription = enclosure = null;
                    } else if (event == XmlPullParser.START_TAG && inItem && "title".equals(name)) {
                        // nextText reads the element's text and leaves the parser on its end tag.
                        itemTitle = parser.nextText();
                    } else if (event == XmlPullParser.START_TAG && inItem && "description".equals(name)) {
                        itemDescription = parser.nextText();
                    } else if (event == XmlPullParser.START_TAG && inItem && "enclosure".equals(name)) {
                        // If an item has several enclosures, the last one's url wins.
                        enclosure = parser.getAttributeValue(null, "url");
                    } else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                        inItem = false;
                        // An item without an enclosure url is dropped; its title and description
                        // may be null.
                        if (enclosure != null) {
                            tracks.add(new AudioItem(enclosure, itemTitle, itemDescription,
                                    isUrl(enclosure) ? AudioItem.TrackType.REMOTE : AudioItem.TrackType.ASSET));
                        }
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                // A failure anywhere drops the episodes already read, so a broken feed gives none.
                tracks.clear();
            } finally {
                close(in);
            }
            return tracks;
        }

        private static boolean isUrl(String location) {
            return location.startsWith("http://") || location.startsWith("https://");
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Not yet adding tracks. */
        public boolean isPending() {
            return !started;
        }

        /** Adding tracks now. */
        public boolean isRunning() {
            return running;
        }

        public Playlist build() {
            // The constructor copies the list, so the built playlist keeps what had been added up
            // to this call.
            Playlist playlist = new Playlist(id, title, items);
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.activityClassName = activityClassName;
            playlist.description = description;
            playlist.author = author;
            playlist.image = image;
            playlist.url = url;
            playlist.genre = genre;
            playlist.version = version;
            playlist.sequenceNumber = sequenceNumber;
            playlist.savedLoadCount = savedLoadCount;
            playlist.lastModified = lastModified;
            playlist.createdTime = createdTime;
            playlist.loadTimestamp = loadTimestamp;
            // currentIndex is still -1 here, so all rows are shuffled.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * A playlist saved as JSON in the app's files folder: its tracks, its fields, its cursor and
     * the time of saving. The state is written from another thread to cancel a load.
     */
    public static class PlaylistFile {
        public enum FileState { IDLE, LOADING, SAVING, FAILED, CANCELLED }

        /**
         * Volatile so that a CANCELLED written by another thread is seen by the read loop in
         * load().
         */
        public volatile FileState state = FileState.IDLE;
        /** When the file was saved, in milliseconds since the epoch. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the named file. A missing file throws FileNotFoundException; a file that is not a
         * saved playlist leaves the state FAILED.
         */
        public void load(Context context, String filename) throws IOException {
            state = FileState.LOADING;
            InputStream in = null;
            try {
                in = context.openFileInput(filename);
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // The cancel state is checked between chunks of up to 8192 bytes; a cancel leaves
                // the playlist and timestamp as they were and the state CANCELLED.
                for (int n = in.read(buffer); n != -1 && state != FileState.CANCELLED; n = in.read(buffer)) {
                    text.write(buffer, 0, n);
                }
                if (state != FileState.CANCELLED) {
                    JSONObject json = new JSONObject(text.toString("UTF-8"));
                    // A missing timestamp, like any missing required key, throws JSONException,
                    // and the load ends FAILED.
                    timestamp = json.getLong("timestamp");
                    playlist = fromJson(json);
                }
            } catch (JSONException | IllegalArgumentException e) {
                state = FileState.FAILED;
            } finally {
                close(in);
                // Only a load still in LOADING reverts to IDLE; FAILED and CANCELLED stay for the
                // caller to read.
                if (state == FileState.LOADING) {
                    state = FileState.IDLE;
                }
            }
        }

        /** Writes the playlist to the named file, stamped with the time now. */
        public void save(Context context, String filename) throws IOException {
            state = FileState.SAVING;
            try {
                timestamp = System.currentTimeMillis();
                // Needs a playlist, either from the constructor or from an earlier load; the
                // timestamp is added to the object that toJson builds.
                byte[] data = toJson(playlist).put("timestamp", timestamp).toString().getBytes("UTF-8");
                // MODE_PRIVATE replaces any earlier file of that name.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                // JSON errors leave as IOException, so callers handle a single exception type.
                throw new IOException(e);
            } finally {
                if (state == FileState.SAVING) {
                    state = FileState.IDLE;
                }
            }
        }

        public Playlist toPlaylist(Context context) {
            // The playlist passed in or last loaded; after the no-argument constructor it is null
            // until a load succeeds.
            return playlist;
        }

        public boolean isLoading() {
            return state == FileState.LOADING;
        }

        public boolean isSaving() {
            return state == FileState.SAVING;
        }

        public boolean isFailed() {
            return state == FileState.FAILED;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                // putOpt leaves out null values, so an absent key stands for null, and text() and
                // value() read it back as null.
                tracks.put(new JSONObject().putOpt("uri", item.uri).putOpt("title", item.title)
                        .putOpt("description", item.description).putOpt("artist", item.artist)
                        .putOpt("album", item.album).putOpt("year", item.year).putOpt("trackType", name(item.trackType)));
            }
            return new JSONObject().put("tracks", tracks).putOpt("id", playlist.id).putOpt("title", playlist.title)
                    .putOpt("folder", playlist.folder).putOpt("source", name(playlist.source))
                    .putOpt("activityClassName", playlist.activityClassName)
                    .putOpt("shuffleMode", name(playlist.shuffleMode)).putOpt("repeatMode", name(playlist.repeatMode))
                    .put("currentIndex", playlist.currentIndex)
                    .putOpt("description", playlist.description).putOpt("author", playlist.author)
                    .putOpt("image", playlist.image).putOpt("url", playlist.url).putOpt("genre", playlist.genre)
                    .put("version", playlist.version).put("sequenceNumber", playlist.sequenceNumber)
                    .put("savedLoadCount", playlist.savedLoadCount).put("lastModified", playlist.lastModified)
                    .put("createdTime", playlist.createdTime).put("loadTimestamp", playlist.loadTimestamp);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray tracks = json.getJSONArray("tracks");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(text(track, "uri"), text(track, "title"), text(track, "description"),
                        value(AudioItem.TrackType.class, track, "trackType"));
                item.artist = text(track, "artist");
                item.album = text(track, "album");
                item.year = text(track, "year");
                items.add(item);
            }
            Playlist playlist = new Playlist(text(json, "id"), text(json, "title"), items);
            playlist.folder = text(json, "folder");
            playlist.source = value(PlaylistSource.class, json, "source");
            playlist.activityClassName = text(json, "activityClassName");
            playlist.shuffleMode = value(ShuffleMode.class, json, "shuffleMode");
            playlist.repeatMode = value(RepeatMode.class, json, "repeatMode");
            playlist.description = text(json, "description");
            playlist.author = text(json, "author");
            playlist.image = text(json, "image");
            playlist.url = text(json, "url");
            playlist.genre = text(json, "genre");
            // These counters and times are required: a missing one throws, and the load ends
            // FAILED.
            playlist.version = json.getInt("version");
            playlist.sequenceNumber = json.getInt("sequenceNumber");
            playlist.savedLoadCount = json.getInt("savedLoadCount");
            playlist.lastModified = json.getLong("lastModified");
            playlist.createdTime = json.getLong("createdTime");
            playlist.loadTimestamp = json.getLong("loadTimestamp");
            // Clamped by setCurrentIndex, so an index past the saved tracks becomes -1.
            playlist.setCurrentIndex(json.getInt("currentIndex"));
            // Shuffling after the cursor is restored keeps the saved current track at place 0 in
            // the new order.
            if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        private static String name(Enum<?> value) {
            return value == null ? null : value.name();
        }

        private static String text(JSONObject json, String name) {
            // isNull is true both for a missing key and for a JSON null.
            return json.isNull(name) ? null : json.optString(name);
        }

        private static <E extends Enum<E>> E value(Class<E> type, JSONObject json, String name) {
            // An unknown name throws IllegalArgumentException, which load() turns into FAILED.
            return json.isNull(name) ? null : Enum.valueOf(type, json.optString(name));
        }
    }

    /**
     * Closes without reporting errors; a null stream, as when opening failed, is skipped.
     */
    private static void close(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                // nothing more to read or write
            }
        }
    }
}
