// Stand-in for Connect SDK written from the app's calls: the device's volume, 0..1.
package com.connectsdk.service.capability;

import com.connectsdk.service.capability.listeners.ResponseListener;

public interface VolumeControl extends CapabilityMethods {
    interface VolumeListener extends ResponseListener<Float> {}

    VolumeControl getVolumeControl();

    void getVolume(VolumeListener listener);

    void setVolume(float volume, ResponseListener<Object> listener);
}
