// Stand-in for Connect SDK written from the app's calls: one physical device and all the services it answers.
package com.connectsdk.device;

import com.connectsdk.core.Http;
import com.connectsdk.core.Util;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.capability.CapabilityMethods;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.capability.PlaylistControl;
import com.connectsdk.service.command.ServiceCommandError;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConnectableDevice {
    final String id, ipAddress, modelName;
    String friendlyName;
    final List<DeviceService> services = new CopyOnWriteArrayList<>();
    final List<ConnectableDeviceListener> listeners = new CopyOnWriteArrayList<>();
    /** Discovery round in which the device last answered. */
    public int lastSeen;

    public ConnectableDevice(String id, String ipAddress, String friendlyName, String modelName) {
        this.id = id;
        this.ipAddress = ipAddress;
        this.friendlyName = friendlyName;
        this.modelName = modelName;
    }

    public String getId() { return id; }
    public String getIpAddress() { return ipAddress; }
    public String getFriendlyName() { return friendlyName; }
    public void setFriendlyName(String name) { friendlyName = name; }
    public String getModelName() { return modelName; }

    public List<DeviceService> getServices() { return services; }

    public void addService(DeviceService service) { services.add(service); }

    public DeviceService getService(String name) {
        for (DeviceService s : services) if (s.getServiceName().equals(name)) return s;
        return null;
    }

    public String getConnectedServiceNames() {
        List<String> names = new ArrayList<>();
        for (DeviceService s : services) names.add(s.getServiceName());
        return String.join(", ", names);
    }

    public List<String> getCapabilities() {
        Set<String> caps = new LinkedHashSet<>();
        for (DeviceService s : services) caps.addAll(s.getCapabilities());
        return new ArrayList<>(caps);
    }

    public boolean hasCapability(String capability) { return getCapabilities().contains(capability); }

    public <T extends CapabilityMethods> T getCapability(Class<T> type) {
        for (DeviceService s : services) if (type.isInstance(s)) return type.cast(s);
        return null;
    }

    public MediaPlayer getMediaPlayer() { return getCapability(MediaPlayer.class); }
    public MediaControl getMediaControl() { return getCapability(MediaControl.class); }
    public PlaylistControl getPlaylistControl() { return getCapability(PlaylistControl.class); }

    public void addListener(ConnectableDeviceListener l) { if (!listeners.contains(l)) listeners.add(l); }
    public void removeListener(ConnectableDeviceListener l) { listeners.remove(l); }
    /** A copy, so callers may remove listeners while looping over it. */
    public List<ConnectableDeviceListener> getListeners() { return new ArrayList<>(listeners); }

    /** No device here asks for pairing. */
    public void setPairingType(DeviceService.PairingType pairingType) {}
    /**
     * setPairingType and sendPairingKey ignore their argument in this stub; Connect SDK passes
     * each on to the device's services.
     */
    public void sendPairingKey(String pairingKey) {}

    /** Ready when the device description still answers. */
    public void connect() {
        Util.runInBackground(() -> {
            ServiceCommandError error = null;
            try {
                // Connect SDK connects each service; this stub only GETs the first service's
                // description location, and with no services the code stays 0, so every listener
                // gets onConnectionFailed.
                int code = services.isEmpty() ? 0 : Http.request("GET", services.get(0).getServiceDescription().location, null).code;
                if (code != 200) error = new ServiceCommandError(code, "Device did not answer (HTTP " + code + ")");
            } catch (Exception e) {
                error = new ServiceCommandError(0, e.toString());
            }
            ServiceCommandError err = error;
            Util.runOnUI(() -> {
                for (ConnectableDeviceListener l : getListeners()) {
                    if (err == null) l.onDeviceReady(this);
                    else l.onConnectionFailed(this, err);
                }
            });
        });
    }

    public void disconnect() {
        // Only unsubscribe is called on each service here, not disconnect as in Connect SDK, yet
        // listeners still hear onDeviceDisconnected.
        for (DeviceService s : services) s.unsubscribe(null);
        Util.runOnUI(() -> {
            for (ConnectableDeviceListener l : getListeners()) l.onDeviceDisconnected(this);
        });
    }
}
