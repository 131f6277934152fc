// Stand-in for the Vungle mediation adapter's VungleExtrasBuilder: packs the request's Vungle options into a Bundle.
package com.vungle.mediation;

import android.os.Bundle;

public class VungleExtrasBuilder {
    private final Bundle extras = new Bundle();

    public VungleExtrasBuilder(String[] placements) {
        extras.putStringArray("placements", placements);
    }

    public VungleExtrasBuilder setBannerUniqueRequestID(String requestId) {
        extras.putString("requestId", requestId);
        return this;
    }

    public Bundle build() {
        return extras;
    }
}
