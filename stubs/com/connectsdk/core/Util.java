// Stand-in for Connect SDK written from the app's calls: threads for callbacks and network work.
package com.connectsdk.core;

import android.os.Handler;
import android.os.Looper;

import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Util {
    static final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "connectsdk-bg");
        t.setDaemon(true);
        return t;
    });
    public static void runOnUI(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static void runInBackground(Runnable r) {
        runInBackground(r, false);
    }

    /**
     * r always leaves the caller's thread; Connect SDK's Util, unforced, runs it in place off the
     * main thread.
     */
    public static void runInBackground(Runnable r, boolean forceNewThread) {
        if (forceNewThread) new Thread(r).start();
        else pool.execute(r);
    }

    public static <T> void postSuccess(ResponseListener<T> l, T value) {
        if (l != null) runOnUI(() -> l.onSuccess(value));
    }

    public static void postError(ResponseListener<?> l, ServiceCommandError e) {
        if (l != null) runOnUI(() -> l.onError(e));
    }
}
