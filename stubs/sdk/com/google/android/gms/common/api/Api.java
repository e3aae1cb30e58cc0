// Stand-in for Google Play services' com.google.android.gms.common.api.Api (an API token passed to
// GoogleApiClient.Builder.addApi).
package com.google.android.gms.common.api;

public final class Api {
    private final String mName;

    public Api(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
