/*
 * Immutable holder of the listener counts, bitrate and song title for one stream. The fields are
 * public and final, and the title is read through its getter.
 */
package com.mivorio.dev706481.app753012;

/**
 * A live stream's status as its server's /7.html page gives it. The screens compare a result with
 * empty() by identity to mean "no status".
 */
public final class AudioResult {
    /**
     * All zeros and an empty title. Because callers test for identity, a parsed result with these
     * same values still counts as a real status.
     */
    private static final AudioResult EMPTY = new AudioResult(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** The stream status: 0 when the server has no source, otherwise online. */
    public final int online;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /** In kbit/s. */
    public final int bitrate;
    private final String songTitle;

    /**
     * Package-private, so results are built only inside this package.
     */
    AudioResult(int currentListeners, int online, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The result that stands for no status. */
    public static AudioResult empty() {
        return EMPTY;
    }

    /** The song now playing, never null; empty when the server names none. */
    public String getSongTitle() {
        return songTitle;
    }
}
