// Stand-in for Connect SDK written from the app's calls: a subtitle track sent with the media.
package com.connectsdk.core;

public class SubtitleInfo {
    String url, mimeType, language, label;

    public String getUrl() { return url; }
    public String getMimeType() { return mimeType; }
    public String getLanguage() { return language; }
    public String getLabel() { return label; }

    public static class Builder {
        final SubtitleInfo s = new SubtitleInfo();

        public Builder(String url) { s.url = url; }
        public Builder setMimeType(String v) { s.mimeType = v; return this; }
        public Builder setLanguage(String v) { s.language = v; return this; }
        public Builder setLabel(String v) { s.label = v; return this; }
        public SubtitleInfo build() { return s; }
    }
}
