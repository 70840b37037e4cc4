/*
 * Stand-in for the Backendless SDK's push receiver: hands each push broadcast to onMessage. See
 * com.backendless.Backendless.
 */
package com.backendless.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BackendlessBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The result is dropped here; the SDK shows a notification when onMessage returns true.
        onMessage(context, intent);
    }

    public boolean onMessage(Context context, Intent intent) {
        return true;
    }

    public void onError(Context context, String message) {
    }
}
