// Stand-in for the Crashlytics kit that App.java hands to Fabric.with: does nothing.
package com.crashlytics.android;

/**
 * This kit is empty and reports no crashes, unlike the real Crashlytics kit.
 */
public class Crashlytics {

    public Crashlytics() {
    }
}
