// Stand-in for Connect SDK written from the app's calls: one protocol that a device answers.
package com.connectsdk.service;

import com.connectsdk.core.Util;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.command.ServiceSubscription;
import com.connectsdk.service.config.ServiceDescription;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

public class DeviceService {
    /** Name of the receiver app on DIAL devices and Roku channels. */
    public static final String RECEIVER_APP = "Castie";

    public enum PairingType { NONE, FIRST_SCREEN, PIN_CODE, MIXED }

    ServiceDescription serviceDescription;
    final List<String> capabilities;

    public DeviceService(ServiceDescription sd, String... capabilities) {
        serviceDescription = sd;
        sd.setDevice(this);
        this.capabilities = Arrays.asList(capabilities);
    }

    public String getServiceName() { return serviceDescription.getServiceID(); }

    public ServiceDescription getServiceDescription() { return serviceDescription; }

    public void setServiceDescription(ServiceDescription sd) {
        serviceDescription = sd;
        sd.setDevice(this);
    }

    public List<String> getCapabilities() { return capabilities; }

    /** Ends one subscription, or all of this service's with null. */
    public void unsubscribe(ServiceSubscription<?> subscription) {}

    /** Checks the device again for the receiver app; true when getCastie() changed. */
    public boolean refresh() { return false; }

    /** refresh() with ask, the question to the device (an error counts as no): keeps its answer in getCastie(). */
    boolean refresh(Callable<Boolean> ask) {
        boolean was = serviceDescription.getCastie(), now;
        try {
            now = ask.call();
        } catch (Exception e) {
            now = false;
        }
        serviceDescription.setCastie(now);
        return was != now;
    }

    /** The last command given; the next one starts when it ends, so commands reach the device in the order given. */
    CompletableFuture<Void> lastCommand = CompletableFuture.completedFuture(null);

    /** Runs work in the background after the commands given before it and hands its result or error to the listener on the main thread. */
    @SuppressWarnings("unchecked")
    synchronized <T> void async(ResponseListener<T> listener, Callable<?> work) {
        lastCommand = lastCommand.thenRunAsync(() -> {
            try {
                Util.postSuccess(listener, (T) work.call());
            } catch (ServiceCommandError e) {
                Util.postError(listener, e);
            } catch (Exception e) {
                Util.postError(listener, new ServiceCommandError(0, e.toString()));
            }
        }, Util::runInBackground);
    }
}
