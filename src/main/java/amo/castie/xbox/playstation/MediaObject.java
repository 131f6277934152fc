package amo.castie.xbox.playstation;

// A media item handed from the media fragments to CastieGUI.
public class MediaObject {
    private final String location;
    private String title = "";
    private String desc = "";
    private String coverLocation = "";

    // No caller reads the flags or the type back.
    public MediaObject(String location, boolean isDirectory, boolean isPlaylist, boolean isLocal, int type) {
        this.location = location;
    }

    public String getLocation() { return location; }
    public String getItemURL() { return location; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title == null ? "" : title; }
    public String getDesc() { return desc; }
    public void setDesc(String desc) { this.desc = desc; }
    public String getCoverLocation() { return coverLocation; }
    public void setCoverLocation(String coverLocation) { this.coverLocation = coverLocation; }
    // The subtitle URL; none is known when the item is made.
    public String getSubinfo() { return ""; }
}
