// Stand-in for Fabric / Crashlytics: a crash reporter is a service not rebuilt; no-op classes with
// only the members this app calls, so the code runs.
package io.fabric.sdk.android;

/** The common type of the kits passed to Fabric.with. */
public abstract class Kit {
}
