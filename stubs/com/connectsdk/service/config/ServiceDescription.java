// Stand-in for Connect SDK written from the app's calls: where a device service answers and what was found on it.
package com.connectsdk.service.config;

import com.amazon.whisperplay.install.RemoteInstallService;
import com.connectsdk.service.DeviceService;

public class ServiceDescription {
    final String serviceID, ipAddress;
    final int port;
    /** Device description URL (SSDP LOCATION) and, for DIAL, the Application-URL. */
    public final String location;
    public String applicationURL;
    boolean castie;
    RemoteInstallService install;
    DeviceService device;

    public ServiceDescription(String serviceID, String ipAddress, int port, String location) {
        this.serviceID = serviceID;
        this.ipAddress = ipAddress;
        this.port = port;
        this.location = location;
    }

    public String getServiceID() { return serviceID; }
    public String getIpAddress() { return ipAddress; }
    public int getPort() { return port; }

    /** True when the receiver app was found on this service. */
    public boolean getCastie() { return castie; }
    public void setCastie(boolean castie) { this.castie = castie; }

    public RemoteInstallService getInstall() { return install; }
    public void setInstall(RemoteInstallService install) { this.install = install; }

    /** The service this description belongs to. */
    public DeviceService getDevice() { return device; }
    public void setDevice(DeviceService device) { this.device = device; }
}
