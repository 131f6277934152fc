// Stand-in for Connect SDK written from the app's calls: DIAL (query and launch of the receiver app through the Application-URL).
package com.connectsdk.service;

import com.connectsdk.core.Http;
import com.connectsdk.core.MediaInfo;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.config.ServiceDescription;

public class DIALService extends DeviceService {
    public boolean castieFound;

    public DIALService(ServiceDescription sd) { super(sd); }

    String appUrl() {
        String u = serviceDescription.applicationURL;
        return (u.endsWith("/") ? u : u + "/") + RECEIVER_APP;
    }

    /** Installed means the app resource answers 200 with state running or stopped. */
    @Override
    public boolean refresh() {
        boolean changed = refresh(() -> {
            Http r = Http.request("GET", appUrl(), null);
            return r.code == 200 && r.body.matches("(?s).*<state>\\s*(running|stopped)\\s*</state>.*");
        });
        castieFound = serviceDescription.getCastie();
        return changed;
    }

    /** Starts the receiver app; the body is the media URL (empty with no media). */
    public void launchCastie(MediaInfo info, ResponseListener<Object> listener) {
        async(listener, () -> {
            Http r = Http.request("POST", appUrl(), info == null || info.getUrl() == null ? "" : info.getUrl(),
                    "Content-Type", "text/plain; charset=utf-8");
            if (r.code != 200 && r.code != 201) throw new ServiceCommandError(r.code, "DIAL launch failed: HTTP " + r.code);
            return r.body;
        });
    }
}
