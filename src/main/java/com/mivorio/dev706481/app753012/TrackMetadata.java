/*
 * Immutable tag values built through Builder, whose chained setters collect fields and whose
 * build() copies them into a new instance.
 */
package com.mivorio.dev706481.app753012;

/**
 * The tags read from a track. Any field may be null when the file does not carry that tag.
 */
public final class TrackMetadata {
    /**
     * One shared instance with every field null; empty() always returns this same object.
     */
    private static final TrackMetadata EMPTY = new Builder().build();

    public final String title;
    public final String artist;
    public final String album;
    public final String year;
    public final String duration;
    public final String genre;

    private TrackMetadata(Builder builder) {
        this.title = builder.title;
        this.artist = builder.artist;
        this.album = builder.album;
        this.year = builder.year;
        this.duration = builder.duration;
        this.genre = builder.genre;
    }

    /** The tags of a track that could not be read: every field null. */
    public static TrackMetadata empty() {
        return EMPTY;
    }

    /**
     * Each setter returns the builder for chaining; setting a field twice keeps the last value.
     */
    public static final class Builder {
        private String title;
        private String artist;
        private String album;
        private String year;
        private String duration;
        private String genre;

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder artist(String artist) {
            this.artist = artist;
            return this;
        }

        public Builder album(String album) {
            this.album = album;
            return this;
        }

        public Builder year(String year) {
            this.year = year;
            return this;
        }

        public Builder duration(String duration) {
            this.duration = duration;
            return this;
        }

        public Builder genre(String genre) {
            this.genre = genre;
            return this;
        }

        /**
         * Copies the current fields, so later builder calls do not change a built object and the
         * builder can be reused.
         */
        public TrackMetadata build() {
            return new TrackMetadata(this);
        }
    }
}
