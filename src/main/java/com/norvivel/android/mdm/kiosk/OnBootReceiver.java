/*
 * Logs the action of each broadcast it receives and takes no further action.
 */
package com.norvivel.android.mdm.kiosk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.util.AppLogger;

public class OnBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AppLogger.info("7PK-OBR", "boot received:"+intent.getAction());
    }
}
