/*
 * Plain stand-in for Fabric (not served by any registry here): starting it does nothing, so that
 * LiveNetTV.onCreate runs.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static void with(Context context, Object... kits) {
    }
}
