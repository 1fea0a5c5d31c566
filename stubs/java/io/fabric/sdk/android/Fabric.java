// Stand-in for Fabric / Crashlytics: a crash reporter is a service not rebuilt; no-op classes with
// only the members this app calls, so the code runs.
package io.fabric.sdk.android;

import android.content.Context;

/** with() accepts the kits and does nothing with them. */
public final class Fabric {

    private Fabric() {
    }

    public static void with(Context context, Kit... kits) {
    }
}
