// Stand-in for Connect SDK written from the app's calls: a subtitle track sent with the media.
package com.connectsdk.core;

public class SubtitleInfo {
    String url, mimeType;

    public String getUrl() { return url; }
    public String getMimeType() { return mimeType; }

    public static class Builder {
        final SubtitleInfo s = new SubtitleInfo();

        public Builder(String url) { s.url = url; }
        public Builder setMimeType(String v) { s.mimeType = v; return this; }
        public Builder setLanguage(String v) { return this; }
        public Builder setLabel(String v) { return this; }
        public SubtitleInfo build() { return s; }
    }
}
