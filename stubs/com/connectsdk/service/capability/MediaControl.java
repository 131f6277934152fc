// Stand-in for Connect SDK written from the app's calls: transport control of the media playing on a device.
package com.connectsdk.service.capability;

import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceSubscription;

public interface MediaControl extends CapabilityMethods {
    String Position = "MediaControl.Position";
    String Duration = "MediaControl.Duration";

    enum PlayStateStatus { Unknown, Idle, Playing, Paused, Buffering, Finished }

    interface PlayStateListener extends ResponseListener<PlayStateStatus> {}

    /** Gets a Long in milliseconds. */
    interface DurationListener extends ResponseListener<Object> {}

    /** Gets a Long in milliseconds. */
    interface PositionListener extends ResponseListener<Object> {}

    MediaControl getMediaControl();

    void play(ResponseListener<Object> listener);

    void pause(ResponseListener<Object> listener);

    void stop(ResponseListener<Object> listener);

    void seek(long position, ResponseListener<Object> listener);

    void getDuration(DurationListener listener);

    void getPosition(PositionListener listener);

    ServiceSubscription<PlayStateListener> subscribePlayState(PlayStateListener listener);
}
