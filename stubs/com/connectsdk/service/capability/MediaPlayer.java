// Stand-in for Connect SDK written from the app's calls: sends media to a device.
package com.connectsdk.service.capability;

import com.connectsdk.core.MediaInfo;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.sessions.LaunchSession;

public interface MediaPlayer extends CapabilityMethods {
    interface MediaInfoListener extends ResponseListener<MediaInfo> {}

    interface LaunchListener extends ResponseListener<MediaLaunchObject> {}

    class MediaLaunchObject {
        public LaunchSession launchSession;
        public MediaControl mediaControl;

        public MediaLaunchObject(LaunchSession launchSession, MediaControl mediaControl) {
            this.launchSession = launchSession;
            this.mediaControl = mediaControl;
        }
    }

    void getMediaInfo(MediaInfoListener listener);

    void displayImage(MediaInfo mediaInfo, LaunchListener listener);

    void playMedia(MediaInfo mediaInfo, boolean shouldLoop, LaunchListener listener);
}
