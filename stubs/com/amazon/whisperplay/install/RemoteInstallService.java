// Stand-in for Amazon WhisperPlay remote install written from the app's calls: there is no Fire TV here, so an install fails.
package com.amazon.whisperplay.install;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

public class RemoteInstallService {
    public interface FutureListener<V> {
        void futureIsNow(Future<V> future);
    }

    public interface AsyncFuture<V> extends Future<V> {
        void getAsync(FutureListener<V> listener);
    }

    static class Failed<V> extends CompletableFuture<V> implements AsyncFuture<V> {
        Failed() { completeExceptionally(new UnsupportedOperationException("No Fire TV install service here")); }

        @Override
        public void getAsync(FutureListener<V> listener) { listener.futureIsNow(this); }
    }

    public AsyncFuture<Void> installByASIN(String asin) { return new Failed<>(); }
}
