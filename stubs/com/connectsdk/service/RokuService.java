// Stand-in for Connect SDK written from the app's calls: a Roku (ECP), only to find the receiver channel.
package com.connectsdk.service;

import com.connectsdk.core.Http;
import com.connectsdk.core.Util;
import com.connectsdk.service.config.ServiceDescription;

public class RokuService extends DeviceService {
    public RokuService(ServiceDescription sd) { super(sd); }

    /** The receiver channel is installed when /query/apps lists it by name. */
    @Override
    public boolean refresh() {
        return refresh(() -> {
            Http r = Http.request("GET", "http://" + serviceDescription.getIpAddress() + ":" + serviceDescription.getPort() + "/query/apps", null);
            return r.code == 200 && r.body.matches("(?s).*<app\\b[^>]*>\\s*" + RECEIVER_APP + "\\s*</app>.*");
        });
    }

    /** Setting the description again asks the Roku again (the app does this while waiting for an install). */
    @Override
    public void setServiceDescription(ServiceDescription sd) {
        super.setServiceDescription(sd);
        Util.runInBackground(this::refresh);
    }
}
