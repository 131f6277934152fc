package amo.utils.yth2.model;

/** One stream of a video: its itag, direct URL, mime type and quality label. */
public class YTMedia {
    private final int itag;
    private final String url, mimeType, qualityLabel;

    public YTMedia(int itag, String url, String mimeType, String qualityLabel) {
        this.itag = itag; this.url = url; this.mimeType = mimeType; this.qualityLabel = qualityLabel;
    }

    public int getItag() { return itag; }
    public String getUrl() { return url; }
    public String getMimeType() { return mimeType; }
    public String getQualityLabel() { return qualityLabel; }
}
