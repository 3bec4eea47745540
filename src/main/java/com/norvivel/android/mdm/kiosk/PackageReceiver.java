/*
 * Reads the scheme-specific part of each received intent's data URI and does nothing more with it.
 */
package com.norvivel.android.mdm.kiosk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

public class PackageReceiver extends BroadcastReceiver {
    private static final HashMap<String, Long> lastSeenTimes = new HashMap<>();

    @Override
    public void onReceive(Context context, Intent intent) {
        intent.getData().getSchemeSpecificPart();
    }
}
