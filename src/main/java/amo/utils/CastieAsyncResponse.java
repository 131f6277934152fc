package amo.utils;

// Answer of a CastieAsyncTask, delivered on the main thread.
public interface CastieAsyncResponse {
    void processFinish(String output);
}
