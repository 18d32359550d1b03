package com.mivorio.dev706481.app753012;

import android.content.Context;
import android.content.res.Resources;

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

    private static final Random RANDOM = new Random();

    public final String id;
    public final String title;
    public String folder;
    public PlaylistSource source;
    public String activityClassName;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** The service's state, copied in by the screens; a new list is not playing. */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    private final List<AudioItem> items;
    /** The rows in shuffled play order, set by shuffle(). */
    private int[] order;
    private int currentIndex = -1;

    Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.items = new ArrayList<>(items);
        this.order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    /** Whether the types array of a screen holds a feed, which only its manager can expand. */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        for (String token : context.getResources().getStringArray(typesResId)) {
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
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return currentIndex != -1 && index == currentIndex;
    }

    /** Moves the cursor to the track before the current one in play order, wrapping at the start. */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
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
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        int position = positionInOrder();
        if (position == items.size() - 1 && reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.OFF) {
            return false;
        }
        currentIndex = rowAt((position + 1) % items.size());
        return true;
    }

    /** Puts the rows in a new random play order, the current row first. */
    public void shuffle() {
        List<Integer> rows = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                rows.add(i);
            }
        }
        Collections.shuffle(rows, RANDOM);
        if (currentIndex != -1) {
            rows.add(0, currentIndex);
        }
        for (int i = 0; i < order.length; i++) {
            order[i] = rows.get(i);
        }
    }

    /** Whether other has the same rows in the same play order. */
    public boolean hasSameOrder(Playlist other) {
        return other != null && Arrays.equals(order, other.order);
    }

    /** Whether other is the same playlist (the same id), whatever it holds now. */
    public boolean matches(Playlist other) {
        return other != null && (id == null ? other.id == null : id.equals(other.id));
    }

    /** Whether other is the same playlist with the same tracks in the same rows. */
    public boolean sameAs(Object other) {
        if (this == other) {
            return true;
        }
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
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The row at this place of the play order: the shuffled order only while shuffle is on. */
    private int rowAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    /** The current row's place in the play order, or -1. */
    private int positionInOrder() {
        for (int i = 0; i < items.size(); i++) {
            if (rowAt(i) == currentIndex) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Builds a playlist: on a screen from its four track arrays, in a playlist manager from their
     * strings.
     */
    public static class PlaylistBuilder {
        public String id;
        public String title;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;
        private final List<AudioItem> items = new ArrayList<>();

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Adds the tracks of a screen's four parallel arrays, given by resource id. */
        public PlaylistBuilder addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
        }

        /** Adds one track per row of the four parallel arrays; a row of unknown type is skipped. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int i = 0; i < files.length; i++) {
                AudioItem.TrackType type = AudioItem.TrackType.fromToken(types[i]);
                if (type != null) {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                }
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist(id, title, items);
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.activityClassName = activityClassName;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }
}
