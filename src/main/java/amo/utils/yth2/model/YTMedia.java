package amo.utils.yth2.model;

/** One stream of a video: its itag, direct URL and mime type. */
public class YTMedia {
    private final int itag;
    private final String url, mimeType;

    public YTMedia(int itag, String url, String mimeType) {
        this.itag = itag; this.url = url; this.mimeType = mimeType;
    }

    public int getItag() { return itag; }
    public String getUrl() { return url; }
    public String getMimeType() { return mimeType; }
}
