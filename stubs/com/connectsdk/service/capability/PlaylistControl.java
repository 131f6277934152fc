// Stand-in for Connect SDK written from the app's calls: next and previous item of a playlist on the device.
package com.connectsdk.service.capability;

import com.connectsdk.service.capability.listeners.ResponseListener;

public interface PlaylistControl extends CapabilityMethods {
    void next(ResponseListener<Object> listener);

    void previous(ResponseListener<Object> listener);
}
