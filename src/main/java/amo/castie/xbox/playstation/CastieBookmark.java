package amo.castie.xbox.playstation;

// A saved bookmark: a web page, a media URL, a folder path or a dlna:// link.
public class CastieBookmark {
    private final String title;
    private final String url;
    private final String artUrl;

    public CastieBookmark(String title, String url, String artUrl, String date) {
        this.title = title;
        this.url = url;
        this.artUrl = artUrl;
    }

    public String getTitle() { return title; }
    public String getUrl() { return url; }
    public String getArtUrl() { return artUrl; }
}
