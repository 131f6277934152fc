/*
 * Immutable holder of a video's details as parse builds them: id, title, and length kept as text,
 * plus an optional Thumbnail wrapping a list of Item URLs.
 */
package amo.utils.yth2.model;

import java.util.List;

/** The video details of a watch page. */
public class YoutubeMeta {
    private final String videoId, title, lengthSeconds;
    private final Thumbnail thumbnail;

    public YoutubeMeta(String videoId, String title, String lengthSeconds, Thumbnail thumbnail) {
        this.videoId = videoId; this.title = title; this.lengthSeconds = lengthSeconds; this.thumbnail = thumbnail;
    }

    public String getVideoId() { return videoId; }
    public String getTitle() { return title; }
    /**
     * Kept as the page's text, not a number; parse puts "0" here when videoDetails has no
     * lengthSeconds.
     */
    public String getLengthSeconds() { return lengthSeconds; }
    /** The thumbnails, or null when the page has none. */
    public Thumbnail getThumbnail() { return thumbnail; }

    public static class Thumbnail {
        private final List<Item> thumbnails;

        public Thumbnail(List<Item> thumbnails) { this.thumbnails = thumbnails; }

        /**
         * The list given to the constructor, in page order; parse only builds a Thumbnail when
         * that list is non-empty.
         */
        public List<Item> getThumbnails() { return thumbnails; }

        public static class Item {
            private final String url;

            public Item(String url) { this.url = url; }

            public String getUrl() { return url; }
        }
    }
}
