// Stand-in for Fabric / Crashlytics: a crash reporter is a service not rebuilt; no-op classes with
// only the members this app calls, so the code runs.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    public Crashlytics() {
    }
}
