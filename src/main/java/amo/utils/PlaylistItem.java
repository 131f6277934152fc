package amo.utils;

// One entry of the play list; itemType is the mime type from Utils.getMime.
public class PlaylistItem {
    private final String title, description, itemUrl, playlistUrl, imageUrl, itemType;

    public PlaylistItem(String title, String description, String itemUrl, String playlistUrl, String imageUrl, String itemType) {
        this.title = title;
        this.description = description;
        this.itemUrl = itemUrl;
        this.playlistUrl = playlistUrl;
        this.imageUrl = imageUrl;
        this.itemType = itemType == null ? "" : itemType;
    }

    public String getTitle() { return title; }
    public String getDescription() { return description; }
    public String getItemUrl() { return itemUrl; }
    public String getPlaylistUrl() { return playlistUrl; }
    public String getImageUrl() { return imageUrl; }
    public String getItemType() { return itemType; }
    // No subtitle is known for a list entry.
    public String getSubtitle() { return ""; }
}
