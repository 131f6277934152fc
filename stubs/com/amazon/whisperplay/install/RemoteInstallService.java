// Stand-in for Amazon WhisperPlay remote install written from the app's calls: it asks the Fire TV at installUrl,
// and the stand-in Fire TV has no app store, so an install fails.
package com.amazon.whisperplay.install;

import com.connectsdk.core.Http;
import com.connectsdk.core.Util;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

public class RemoteInstallService {
    public interface FutureListener<V> {
        void futureIsNow(Future<V> future);
    }

    public interface AsyncFuture<V> extends Future<V> {
        void getAsync(FutureListener<V> listener);
    }

    static class Install<V> extends CompletableFuture<V> implements AsyncFuture<V> {
        @Override
        public void getAsync(FutureListener<V> listener) { whenComplete((v, e) -> listener.futureIsNow(this)); }
    }

    final String installUrl;

    /** installUrl: the TV's install address, to which the ASIN is added. */
    public RemoteInstallService(String installUrl) { this.installUrl = installUrl; }

    public AsyncFuture<Void> installByASIN(String asin) {
        Install<Void> f = new Install<>();
        Util.runInBackground(() -> {
            try {
                int code = Http.request("POST", installUrl + asin, "").code;
                if (code / 100 == 2) f.complete(null);
                else f.completeExceptionally(new IOException("Install refused: HTTP " + code));
            } catch (Exception e) {
                f.completeExceptionally(e);
            }
        });
        return f;
    }
}
