// Stand-in for the Vungle mediation adapter's VungleExtrasBuilder: the stand-in ad service reads no options, so the Bundle is empty.
package com.vungle.mediation;

import android.os.Bundle;

public class VungleExtrasBuilder {
    public VungleExtrasBuilder(String[] placements) {
    }

    public VungleExtrasBuilder setBannerUniqueRequestID(String requestId) {
        return this;
    }

    public Bundle build() {
        return new Bundle();
    }
}
