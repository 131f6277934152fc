// Stand-in for Connect SDK written from the app's calls: listeners of one subscription; it ends when none is left.
package com.connectsdk.service.command;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ServiceSubscription<T> {
    final List<T> listeners = new CopyOnWriteArrayList<>();
    /** Last value reported to these listeners (kept by the service). */
    public volatile Object last;

    public ServiceSubscription(T listener) {
        if (listener != null) listeners.add(listener);
    }

    public void removeListener(T listener) { listeners.remove(listener); }

    public List<T> getListeners() { return listeners; }
}
