package amo.utils.yth2.model;

/** A caption track of a video. */
public class YTSubtitles {
    private final String languageCode, baseUrl;

    public YTSubtitles(String languageCode, String baseUrl) { this.languageCode = languageCode; this.baseUrl = baseUrl; }

    public String getLanguageCode() { return languageCode; }
    public String getBaseUrl() { return baseUrl; }
}
