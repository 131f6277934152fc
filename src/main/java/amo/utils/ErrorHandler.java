package amo.utils;

import android.util.Log;

// Logs an uncaught exception, then hands it to the handler that was installed before.
public class ErrorHandler implements Thread.UncaughtExceptionHandler {
    private final Thread.UncaughtExceptionHandler previous;

    public ErrorHandler() {
        Thread.UncaughtExceptionHandler h = Thread.getDefaultUncaughtExceptionHandler();
        previous = h instanceof ErrorHandler ? ((ErrorHandler) h).previous : h;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        Log.e("Castie", "Uncaught in " + t.getName(), e);
        if (previous != null)
            previous.uncaughtException(t, e);
    }
}
