// Stand-in for Connect SDK written from the app's calls: Fire TV is not supported here; discovery never creates one.
package com.connectsdk.service;

import com.connectsdk.core.Util;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.config.ServiceDescription;

public class FireTVService extends DeviceService {
    public FireTVService(ServiceDescription sd) { super(sd); }

    public void detectCastie(ResponseListener<Object> listener) {
        Util.postError(listener, new ServiceCommandError(0, "FireTV not supported"));
    }
}
