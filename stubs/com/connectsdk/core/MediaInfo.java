// Stand-in for Connect SDK written from the app's calls: what to play and how to describe it.
package com.connectsdk.core;

public class MediaInfo {
    String url, mimeType, title, description, icon, artUrl;
    SubtitleInfo subtitleInfo;

    public String getUrl() { return url; }
    public String getMimeType() { return mimeType; }
    public String getTitle() { return title; }
    public String getDescription() { return description; }
    public String getIcon() { return icon; }
    public String getArtUrl() { return artUrl; }
    public SubtitleInfo getSubtitleInfo() { return subtitleInfo; }

    public static class Builder {
        final MediaInfo m = new MediaInfo();

        public Builder(String url, String mimeType) { m.url = url; m.mimeType = mimeType; }
        public Builder setTitle(String s) { m.title = s; return this; }
        public Builder setDescription(String s) { m.description = s; return this; }
        public Builder setIcon(String s) { m.icon = s; return this; }
        public Builder setArtUrl(String s) { m.artUrl = s; return this; }
        public Builder setDeviceID(String s) { return this; }
        public Builder setSubtitleInfo(SubtitleInfo s) { m.subtitleInfo = s; return this; }
        /**
         * Returns the builder's single MediaInfo, so later setters still change it; Connect SDK
         * builds a new object each call.
         */
        public MediaInfo build() { return m; }
    }
}
