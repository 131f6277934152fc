// Stand-in for Connect SDK written from the app's calls: a Fire TV, asked for the receiver app with the probe GET /castie.
package com.connectsdk.service;

import com.connectsdk.core.Http;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.config.ServiceDescription;

public class FireTVService extends DeviceService {
    public FireTVService(ServiceDescription sd) { super(sd); }

    /** The receiver app is there when the TV answers GET /castie with 200. */
    @Override
    public boolean refresh() {
        return refresh(() -> Http.request("GET", "http://" + serviceDescription.getIpAddress() + ":" + serviceDescription.getPort() + "/castie", null).code == 200);
    }

    /** Asks the TV again; succeeds only when the receiver app is there. */
    public void detectCastie(ResponseListener<Object> listener) {
        async(listener, () -> {
            refresh();
            if (!serviceDescription.getCastie()) throw new ServiceCommandError(404, RECEIVER_APP + " is not installed");
            return RECEIVER_APP;
        });
    }
}
