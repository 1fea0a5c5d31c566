// Stand-in for Fabric / Crashlytics: a crash reporter is a service not rebuilt; no-op classes with
// only the members this app calls, so the code runs.
package com.crashlytics.android.answers;

import io.fabric.sdk.android.Kit;

public class Answers extends Kit {

    public Answers() {
    }
}
