/*
 * Plain stand-in for the Crashlytics kit (not served by any registry here); see
 * io.fabric.sdk.android.Fabric.
 */
package com.crashlytics.android;

public class Crashlytics {
}
